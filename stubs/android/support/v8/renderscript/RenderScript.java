// Stand-in for the RenderScript support library's context (not served here, and its runtime can't
// run here): it holds nothing.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
