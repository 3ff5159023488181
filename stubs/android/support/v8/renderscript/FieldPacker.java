// Stand-in for the RenderScript support library's FieldPacker (not served here): the app packs
// nothing with it.
package android.support.v8.renderscript;

public class FieldPacker {
}
