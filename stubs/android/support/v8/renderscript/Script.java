// Stand-in for the RenderScript support library's Script (not served here, and its runtime can't
// run here): globals are not sent anywhere and kernels don't run.
package android.support.v8.renderscript;

public class Script {

    public static final class FieldID {
    }

    public static final class KernelID {
    }

    public static final class LaunchOptions {
    }

    protected void setVar(int index, Allocation v) {
    }

    protected void setVar(int index, float v) {
    }

    protected void setVar(int index, int v) {
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID();
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID();
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
    }
}
