// Stand-in for the RenderScript support library's ScriptC (not served here): the compiled script's
// bitcode is taken and not loaded.
package android.support.v8.renderscript;

public class ScriptC extends Script {

    protected ScriptC(RenderScript rs, String resName, byte[] bitcode32, byte[] bitcode64) {
    }
}
