// Stand-in for the RenderScript compiler's output for src/main/rs/engine_1.rs, which can't be
// compiled here: empty bitcode.
package triple.a.atomic.art.particles;

public class engine_1BitCode {

    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
