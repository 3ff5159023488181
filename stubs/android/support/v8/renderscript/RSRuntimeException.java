// Stand-in for the RenderScript support library's RSRuntimeException (not served here).
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
