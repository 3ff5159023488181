/*
 * Builds OpenGL ES 2.0 shader programs: createShader loads source text from a raw resource through
 * FileUtils and compiles it, and createProgram links a vertex and a fragment shader. Both return 0
 * when creation, compiling or linking fails, deleting the failed object first, so callers check
 * for 0.
 */
package triple.a.atomic.art.particles.utils;

import android.content.Context;
import android.opengl.GLES20;

public class ShaderUtils {

    /**
     * The attached shaders are not deleted here; the caller still owns them.
     */
    public static int createProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();

        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    public static int createShader(Context context, int shaderType, int shaderId) {
        String readShader = FileUtils.readTextFromRaw(context, shaderId);
        return createShader(readShader, shaderType);
    }

    /**
     * Like every GLES20 call, this needs a current GL context on the calling thread.
     */
    static int createShader(String shaderCode, int shaderType) {
        int shader = GLES20.glCreateShader(shaderType);

        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

            if (compiled[0] == 0) {
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
