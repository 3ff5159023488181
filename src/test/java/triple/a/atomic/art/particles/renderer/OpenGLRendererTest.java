/*
 * Drives the particle renderer through surface creation, surface change and frames, using a
 * do-nothing GL10 and shadowed GLES20 calls, then reads what it pushed into the script's
 * allocations and globals. The first test swaps in a script subclass that counts kernel launches
 * and fakes their output, so settings can be followed into particle count, start positions, mode,
 * time step and colour, and into each frame's line draw, paused or not. The other tests check mode
 * pushes, y flipping of touches, CRLF shader reading and zero results from failed compiles or
 * links.
 */
package triple.a.atomic.art.particles.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;
import android.preference.PreferenceManager;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import triple.a.atomic.art.particles.PlayMode;
import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.ScriptC_engine_1;
import triple.a.atomic.art.particles.utils.FileUtils;
import triple.a.atomic.art.particles.utils.ShaderUtils;

@RunWith(RobolectricTestRunner.class)
public class OpenGLRendererTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each GL10 call returns null, so the proxy only serves as a non-null argument; a GL10 method
     * with a primitive return type would throw if called through it.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return null;
                }
            });

    /** The kernel can't run here: this one counts its launches and writes the first line end. */
    static class RecordingScript extends ScriptC_engine_1 {
        int launches;

        RecordingScript(RenderScript rs) {
            super(rs);
        }

        @Override
        public void forEach_update_particle_kernel(Allocation ain) {
            super.forEach_update_particle_kernel(ain);
            launches++;
            // copyFrom fills as many floats as the allocation holds, so the array covers 1000
            // particles × 2 line ends × 2 coordinates.
            float[] ends = new float[4000];
            ends[0] = 0.5f;
            get_scaled_position().copyFrom(ends);
        }
    }

    private static float[] read(Allocation allocation, int floats) {
        float[] values = new float[floats];
        allocation.copyTo(values);
        return values;
    }

    /**
     * The mode is stored as int bits; copyTo hands them back as floats, and floatToRawIntBits
     * recovers the int exactly.
     */
    private static int readMode(ScriptC_engine_1 script) {
        return Float.floatToRawIntBits(read(script.get_mode(), 2)[0]);
    }

    /** Keeps the vertex count of the last GL_LINES draw. */
    @Implements(GLES20.class)
    public static class LineCountingGLES20 extends ShadowGLES20 {
        static int lineVertices;

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Draws of any other primitive are dropped; the count is static, so it keeps its value
            // until the next line draw.
            if (mode == GLES20.GL_LINES) lineVertices = count;
        }
    }

    @Test
    @Config(shadows = LineCountingGLES20.class)
    public void feedsTheKernelFromSettingsAndDrawsItsLinesEachFrame() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("count.percentage", 0)
                .putInt("speed.percentage", 100).putBoolean("mono.color.mode", true).putInt("mono.color", 0xff123456).commit();
        OpenGLRenderer renderer = new OpenGLRenderer(context);
        RecordingScript script = new RecordingScript(RenderScript.create(context));
        // The script is set before onSurfaceCreated so that the renderer uses this recording
        // script from the start.
        ReflectionHelpers.setField(renderer, "mScript", script);
        renderer.setMode(PlayMode.MODE_ATTRACT_1);

        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 400, 800);
        // A count setting of 0 gives the lowest count, 1000 particles.
        assertEquals(1000, renderer.PARTICLE_COUNT);
        float[] positions = read(script.get_position(), 2000);
        for (int i = 0; i < 1000; i++) {
            assertTrue(positions[2 * i] >= 0 && positions[2 * i] <= 400);
            assertTrue(positions[2 * i + 1] >= 0 && positions[2 * i + 1] <= 800);
        }
        // Mode 1 was set before any surface existed and still reaches the script during surface
        // setup.
        assertEquals(1, readMode(script));
        // For 400×800 the diagonal is about 894.4; × 10 / 2238 ≈ 3.997, and × 1.5 ≈ 5.995.
        assertEquals(Math.sqrt(400 * 400 + 800 * 800) * 10 / 2238 * 1.5, script.get_dT(), 1e-3);
        assertEquals(400, script.get_width());
        assertEquals(800, script.get_height());
        // Frames go to the offscreen framebuffer; the host hands out framebuffer ids from 1.
        assertTrue((Integer) ReflectionHelpers.getField(renderer, "mFramebuffer") > 0);

        renderer.onDrawFrame(gl);
        assertEquals(1, script.launches);
        // Two line ends per particle; the turn angle counts from the surface change.
        assertEquals(2000, LineCountingGLES20.lineVertices);
        assertEquals(0, renderer.mAdditionalBuffer[0], 0.1);
        // The 0.5 that the recording kernel wrote into scaled_position shows that the draw buffer
        // is filled from it after the launch.
        assertEquals(0.5f, ((FloatBuffer) ReflectionHelpers.getField(renderer, "mDrawBuffer")).get(0), 0);
        // With mono colour mode on, the stored colour is the colour the particles get.
        assertEquals(0xff123456, (int) (Integer) ReflectionHelpers.callInstanceMethod(renderer, "getParticlesCurrentColor"));

        renderer.onPause();
        renderer.onDrawFrame(gl);
        // While paused, a frame still draws all 2000 line ends but launches no kernel, so the
        // count stays at 1.
        assertEquals(1, script.launches);
        // Two line ends per particle; the turn angle counts from the surface change.
        assertEquals(2000, LineCountingGLES20.lineVertices);
        assertEquals(0, renderer.mAdditionalBuffer[0], 0.1);
    }

    @Test
    public void setModeAfterTheSurfaceChangePushesItAndTouchesFlipY() {
        OpenGLRenderer renderer = new OpenGLRenderer(context);
        renderer.setMode(PlayMode.MODE_RELEASE_BROWNIAN_4);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 400, 800);
        // No script is injected here, so this is the script the renderer made itself.
        ScriptC_engine_1 script = ReflectionHelpers.getField(renderer, "mScript");
        assertEquals(4, readMode(script));
        renderer.setMode(PlayMode.MODE_RELEASE_STRAIGHT_3);
        // After the surface change, a new mode reaches the script at once.
        assertEquals(3, readMode(script));

        renderer.setForceCentre(new float[]{10, 30, 50, 800});
        float[] touches = read(script.get_touches(), 4);
        assertEquals(10, touches[0], 0);
        // Only y is flipped against the 800 px height: 800 − 30 = 770 and 800 − 800 = 0, while the
        // x values pass through unchanged.
        assertEquals(770, touches[1], 0);
        assertEquals(50, touches[2], 0);
        assertEquals(0, touches[3], 0);
    }

    /** GL whose every compile and link fails; the host's own reports success. */
    @Implements(GLES20.class)
    public static class FailingGLES20 extends ShadowGLES20 {
        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            params[offset] = 0;
        }

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            params[offset] = 0;
        }
    }

    @Test
    @Config(shadows = FailingGLES20.class)
    public void shadersAreReadAsCrlfLinesAndFailedCompileOrLinkGiveZero() {
        String vertex = FileUtils.readTextFromRaw(context, R.raw.vertex_shader);
        // Each line read from the raw file gets a CRLF ending, including the last one.
        assertTrue(vertex.startsWith("attribute vec2 a_Position;\r\n\r\nvoid main() {\r\n"));
        assertTrue(vertex.endsWith("}\r\n"));
        assertEquals(0, ShaderUtils.createShader(context, GLES20.GL_VERTEX_SHADER, R.raw.vertex_shader));
        // With both statuses forced to 0, a failed compile and a failed link each give 0 in place
        // of a handle.
        assertEquals(0, ShaderUtils.createProgram(1, 2));
    }
}
