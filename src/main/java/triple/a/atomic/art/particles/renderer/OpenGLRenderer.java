/*
 * Renders particles for a GLSurfaceView. A RenderScript kernel moves them, and OpenGL ES draws
 * them as lines into an offscreen framebuffer that keeps fading trails and is blitted to the
 * screen. The constructor reads settings. The first onSurfaceChanged calls init to build buffers
 * and allocations, and every onSurfaceChanged reseeds positions, velocities, mode and force
 * centres. Each frame draws the segments computed the frame before, darkens the image with a
 * translucent quad, runs the kernel and stores its output for the next frame. setMode and
 * setForceCentre feed the kernel between frames.
 */
package triple.a.atomic.art.particles.renderer;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES31;
import android.opengl.GLSurfaceView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import triple.a.atomic.art.particles.PlayMode;
import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.ScriptC_engine_1;
import triple.a.atomic.art.particles.settings.Settings;
import triple.a.atomic.art.particles.utils.ShaderUtils;

public class OpenGLRenderer implements GLSurfaceView.Renderer {

    private static final Random random = new Random();
    /**
     * Two triangles covering clip space from -1 to 1, drawn each frame as the fading overlay.
     */
    private static final float[] overlayCoordinates = {
            -1, -1,
            -1, 1,
            1, 1,
            1, 1,
            1, -1,
            -1, -1,
    };
    /**
     * Replaced in the constructor by the Settings value; every per-particle buffer and allocation
     * in init is sized from it.
     */
    int PARTICLE_COUNT = 12000;
    /**
     * Milliseconds for the angle in additionalBuffer[0] to make one full turn.
     */
    final float ROTATION_PERIOD = 50000;

    private int aPositionLocation;
    private int uColorLocation;

    private Allocation velocityAllocation;
    private Allocation mPositionAllocation;
    private Allocation mAdditionalBufferAllocation;

    private float width;
    private float height;
    /**
     * Time origin of that angle, reset on every surface change.
     */
    private long mRotationLastMillis = 0;

    private FloatBuffer mDrawBuffer;

    private PlayMode mMode;
    private boolean isMonoColorMode = false;
    private int monoColor;
    private Allocation mModeAllocation;
    private float[] particleXY;
    private Context mContext;
    private RenderScript mRs;

    private ScriptC_engine_1 mScript;
    /**
     * Makes init run only on the first onSurfaceChanged.
     */
    private boolean onceInitialized;
    private Allocation mParticlesIdAllocation;
    private int mProgramId;
    private long mLastMillis = 0;
    /**
     * Start of the current hue cycle, moved forward once COLOR_PERIOD has passed.
     */
    long mPeriodStartMillis;
    int COLOR_PERIOD = 12000;
    private float[] hsv;
    /**
     * Kernel output of two points per particle, the two ends of its line, four floats in all.
     */
    private float[] particleXY_ALL;
    private int mSpeedPercentage = 100;
    private int mFramebuffer;
    private int mTargetTexture;
    private int mFramebufferWidth;
    private int mFramebufferHeight;
    float[] mAdditionalBuffer;
    /**
     * Alpha of the black overlay. Each frame multiplies the image by 1 - tailValue, so 0.1 keeps
     * 90% and higher values give shorter trails.
     */
    private float tailValue;
    /**
     * Cleared by onPause and set by onResume; while false, onDrawFrame returns at once.
     */
    private boolean isAllowedToDraw;

    public OpenGLRenderer(Context context) {

        mContext = context;
        mRs = RenderScript.create(context);
        mScript = new ScriptC_engine_1(mRs);
        isAllowedToDraw = true;

        Settings settings = new Settings(context);
        PARTICLE_COUNT = settings.getParticlesCount();
        tailValue = settings.getParticlesTail();
        setColorMode(settings.isParticlesMonoColorMode());
        setMonoColor(settings.getParticlesMonoColor());
        setSpeedPercentage(settings.getParticlesSpeedPercentage());
    }

    public void onPause() {
        isAllowedToDraw = false;
    }

    public void onResume() {
        isAllowedToDraw = true;
    }

    /**
     * Before init, mModeAllocation is null, so only mMode is stored and onSurfaceChanged uploads
     * it later. Because onSurfaceChanged reads mMode, it must be set before the first surface
     * change. After init, the value goes to the kernel at once as the first of two ints.
     */
    public void setMode(PlayMode mode) {
        mMode = mode;
        if (mModeAllocation != null) {
            mModeAllocation.copyFrom(new int[]{mMode.getModeIntValue(), 0});
            mScript.set_mode(mModeAllocation);
        }
    }

    public void setColorMode(boolean colorMode) {
        isMonoColorMode = colorMode;
    }

    public void setMonoColor(int color) {
        monoColor = color;
    }

    public PlayMode getMode() {
        return mMode;
    }

    /**
     * Gives the framebuffer size fixed at the first init, not the current surface size.
     */
    public float getWidth() {
        return mFramebufferWidth;
    }

    public float getHeight() {
        return mFramebufferHeight;
    }

    public void setSpeedPercentage(int percentage) {
        mSpeedPercentage = percentage;
    }

    /**
     * Makes an empty RGBA texture used as the framebuffer's colour target, then unbinds it.
     * Minification is nearest and magnification is linear.
     */
    private int createTargetTexture(GL10 gl, int width, int height) {
        int texture;
        int[] textures = new int[1];

        gl.glGenTextures(1, textures, 0);
        texture = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        return texture;
    }

    /**
     * Attaches the texture as colour and a 16-bit depth renderbuffer, checks completeness, then
     * unbinds and returns the framebuffer id.
     */
    private int createFrameBuffer(GL10 gl, int width, int height, int targetTexture) {
        int[] renderBuffers = new int[1];
        int renderBuffer;
        int frameBuffer;
        int[] frameBuffers = new int[1];

        GLES20.glGenRenderbuffers(1, renderBuffers, 0);
        renderBuffer = renderBuffers[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffer);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, GLES20.GL_NONE);

        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        frameBuffer = frameBuffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, targetTexture, 0);

        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffer);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {

            System.exit(0);
            throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE);
        return frameBuffer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        hsv = new float[3];
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
        int vertexShader = ShaderUtils.createShader(mContext, GLES20.GL_VERTEX_SHADER, R.raw.vertex_shader);
        int fragmentShader = ShaderUtils.createShader(mContext, GLES20.GL_FRAGMENT_SHADER, R.raw.fragment_shader);
        // The program stays current from here on; init and onDrawFrame set its uniforms without
        // binding it again.
        mProgramId = ShaderUtils.createProgram(vertexShader, fragmentShader);
        GLES20.glUseProgram(mProgramId);

        // Moves the hue cycle back by a random 0 to COLOR_PERIOD ms, so each surface starts at a
        // random hue; for example, 3000 ms gives 3000 * 360 / 12000 = 90 degrees.
        long randomPart = (long) (new Random().nextFloat()*COLOR_PERIOD);
        mPeriodStartMillis = System.currentTimeMillis() - randomPart;
        Log.i("tags", " random part  " + randomPart);
    }

    /**
     * Runs once, after onSurfaceCreated. mDrawBuffer holds two points of two floats, four bytes
     * each, per particle; 12000 particles give 192000 bytes.
     */
    private void init(GL10 gl, int width, int height) {
        //create vertex buffer
        mDrawBuffer = ByteBuffer
                .allocateDirect(PARTICLE_COUNT * 2 * 2 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // mFramebufferWidth is zero only before this, so the texture and framebuffer are made
        // once, at the first surface size.
        if (mFramebufferWidth == 0) {
            mFramebufferWidth = width;
            mFramebufferHeight = height;
            mTargetTexture = createTargetTexture(gl, mFramebufferWidth, mFramebufferHeight);
            mFramebuffer = createFrameBuffer(gl, mFramebufferWidth, mFramebufferHeight, mTargetTexture);

        }
        // The long products keep the squares from overflowing int. dT scales with the diagonal
        // against 2238 px and with speed. A 1080x1920 surface has a diagonal of about 2203, so
        // coef is about 9.84, and at 100% speed dT is 9.84 * 1.5, about 14.8.
        double diag = Math.sqrt(1l*width * width + 1l * height * height);
        float coef = (float) (diag * 10.0 / 2238.0);
        mScript.set_dT(coef * (0.5f + mSpeedPercentage / 100f));

        uColorLocation = GLES20.glGetUniformLocation(mProgramId, "u_Color");
        GLES20.glUniform4f(uColorLocation, 0.0f, 0.0f, 1.0f, 1.0f);
        aPositionLocation = GLES20.glGetAttribLocation(mProgramId, "a_Position");
        // The attribute reads straight from mDrawBuffer, two floats per vertex, so whatever is
        // last written there is what the next draw call uses.
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mDrawBuffer);
        GLES20.glEnableVertexAttribArray(aPositionLocation);
        particleXY = new float[PARTICLE_COUNT * 2];
        // particleXY holds one point per particle, for seeding; particleXY_ALL holds the kernel's
        // two points per particle.
        particleXY_ALL = new float[PARTICLE_COUNT * 2 * 2];
        mScript.set_width(width);
        mScript.set_height(height);

        mPositionAllocation = Allocation.createSized(
                mRs,
                Element.F32_2(mRs),
                PARTICLE_COUNT);
        // Two F32_2 per particle, matching particleXY_ALL and the PARTICLE_COUNT * 2 line
        // vertices.
        mScript.set_scaled_position(
                Allocation.createSized(
                        mRs,
                        Element.F32_2(mRs),
                        PARTICLE_COUNT * 2));
        // One int2; only the first int is set from the PlayMode, and the second is always written
        // as 0.
        mModeAllocation = Allocation.createSized(
                mRs,
                Element.I32_2(mRs),
                1);


        // Two floats: [0] is the rotation angle, and [1] is 1 after a surface change and 0 from
        // the second frame on.
        mAdditionalBufferAllocation = Allocation.createSized(
                mRs,
                Element.F32(mRs),
                2);
        velocityAllocation = Allocation.createSized(
                mRs,
                Element.F32_2(mRs),
                PARTICLE_COUNT);
        mParticlesIdAllocation = Allocation.createSized(
                mRs,
                Element.U32(mRs),
                PARTICLE_COUNT);

        // Ids 0 to PARTICLE_COUNT - 1 form the kernel's iteration domain, so there is one kernel
        // call per particle per frame.
        int[] toAlloc = new int[PARTICLE_COUNT];
        for (int i = 0; i < PARTICLE_COUNT; i++)
            toAlloc[i] = i;
        mParticlesIdAllocation.copyFrom(toAlloc);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i("tags", "OnSurface Changed");

        // Later calls with another size keep the first buffers, framebuffer and kernel width and
        // height, but positions below are reseeded over the new size.
        if (!onceInitialized) {
            onceInitialized = true;
            init(gl, width, height);
        }
        // Restarts the rotation angle at zero.
        mRotationLastMillis = System.currentTimeMillis();
        gl.glViewport(0, 0, width, height);
        this.width = width;
        this.height = height;

        // Positions are spread evenly over the current surface, and every velocity starts at zero.
        float[] velocities = new float[PARTICLE_COUNT * 2];
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            particleXY[i * 2] = random.nextFloat() * this.width;
            particleXY[i * 2 + 1] = random.nextFloat() * this.height;
            velocities[i * 2] = 0;
            velocities[i * 2 + 1] = 0;
        }
        mPositionAllocation.copyFrom(particleXY);
        mScript.set_position(mPositionAllocation);

        int[] mode = new int[2];
        // mMode must be non-null here.
        mode[0] = mMode.getModeIntValue();
        mModeAllocation.copyFrom(mode);
        mScript.set_mode(mModeAllocation);

        mAdditionalBuffer = new float[2];
        mAdditionalBuffer[0] = (float) Math.PI;
        mAdditionalBuffer[1] = 1;
        mAdditionalBufferAllocation.copyFrom(mAdditionalBuffer);
        mScript.set_additionalBuffer(mAdditionalBufferAllocation);

        velocityAllocation.copyFrom(velocities);
        mScript.set_velocity(velocityAllocation);

        // The second glBlendFunc replaces the first, so lines add up and overlaps grow brighter.
        GLES20.glEnable(GL10.GL_BLEND);
        GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        GLES20.glLineWidth(3f);
        // Sets three initial force centres at 0°, 120° and 240° around the centre of the surface.
        // The radius is the shorter side divided by 1.6 to 2.6, for example 1080/2.0 = 540.
        setForceCentre(touchInitMode1(width, height));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!isAllowedToDraw)
            return;
        // Paces frames: under 25 ms since the last frame it sleeps 30 - delta, for example 20 ms
        // after 10 ms. The first frame sees mLastMillis as 0 and does not sleep.
        long delta = System.currentTimeMillis() - mLastMillis;

        mLastMillis = System.currentTimeMillis();
        if (delta < 25) {
            try {
                Thread.sleep(30-delta);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mDrawBuffer.position(0);
        // Drawing goes into the offscreen framebuffer, which is never cleared, so earlier frames
        // stay and fade.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);

        int particlesCurrentColor = getParticlesCurrentColor();

        // With ONE, ONE blending, the 0.9 alpha has no effect on how the lines add up.
        GLES20.glUniform4f(uColorLocation,
                Color.red(particlesCurrentColor) / 255.0f,
                Color.green(particlesCurrentColor) / 255.0f,
                Color.blue(particlesCurrentColor) / 255.0f, 0.9f);

        // The angle grows by 2π every ROTATION_PERIOD ms from the last surface change.
        mAdditionalBuffer[0] = (float) (2 * Math.PI * (System.currentTimeMillis() - mRotationLastMillis) / ROTATION_PERIOD);

        // Uploaded before the kernel runs later this frame; for example, 12500 ms after the
        // surface change the angle is π/2.
        mAdditionalBufferAllocation.copyFrom(mAdditionalBuffer);
        mScript.set_additionalBuffer(mAdditionalBufferAllocation);
        // Cleared after the upload, so the kernel sees 1 only on the first frame after a surface
        // change.
        mAdditionalBuffer[1] = 0;
        // Draws from the vertex data written at the end of the previous frame: two line ends per
        // particle.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, PARTICLE_COUNT * 2);

        // Overwrites the first 12 floats with the overlay quad; the lines are already drawn, so
        // their data is no longer needed.
        mDrawBuffer.position(0);
        mDrawBuffer.put(overlayCoordinates);
        // With black colour, the result is dst * (1 - tailValue), which fades the trails.
        GLES20.glBlendFunc(GL10.GL_ONE,GL10.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniform4f(uColorLocation, 0.0f, 0.0f, 0.0f, tailValue);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        mDrawBuffer.position(0);
        // The kernel writes each particle's new pair of points into scaled_position.
        mScript.forEach_update_particle_kernel(mParticlesIdAllocation);

        mScript.get_scaled_position().copyTo(particleXY_ALL);

        mDrawBuffer.position(0);
        // These become the lines drawn at the start of the next frame, so what is shown lags the
        // kernel by one frame.
        mDrawBuffer.put(particleXY_ALL);

        // Copies the accumulated image to the default framebuffer pixel for pixel, at the first
        // surface size; glBlitFramebuffer is an ES 3.0 call.
        GLES20.glBindFramebuffer(GLES31.GL_READ_FRAMEBUFFER, mFramebuffer);
        GLES20.glBindFramebuffer(GLES31.GL_DRAW_FRAMEBUFFER, 0);

        GLES31.glBlitFramebuffer(0, 0, mFramebufferWidth, mFramebufferHeight,
                0, 0, mFramebufferWidth, mFramebufferHeight,
                GLES31.GL_COLOR_BUFFER_BIT, GLES31.GL_LINEAR);
    }

    /**
     * Mono mode returns the set colour. Otherwise the hue is 360 * elapsed / COLOR_PERIOD in long
     * arithmetic, cut to whole degrees; for example, 6000 ms gives 180.
     */
    private int getParticlesCurrentColor() {
        if (isMonoColorMode) {
            return monoColor;
        }
        if (System.currentTimeMillis() - mPeriodStartMillis > COLOR_PERIOD)
            mPeriodStartMillis = System.currentTimeMillis();

        hsv[0] = (360 * (System.currentTimeMillis() - mPeriodStartMillis)) / COLOR_PERIOD;
        hsv[1] = .9f;
        hsv[2] = 1.0f;

        return Color.HSVToColor(hsv);
    }

    /**
     * Each y becomes height - y, using the height from the last onSurfaceChanged; for example, y =
     * 200 on a 1920 surface becomes 1720. A new allocation with one F32_2 per point replaces the
     * kernel's touches.
     */
    public void setForceCentre(float[] value) {
        float[] inverted = new float[value.length];

        for (int i = 0; i < value.length / 2; i++) {
            inverted[i * 2] = value[i * 2];
            inverted[i * 2 + 1] = height - value[i * 2 + 1];
        }

        Allocation touches = Allocation.createSized(
                mRs,
                Element.F32_2(mRs),
                value.length / 2);
        touches.copyFrom(inverted);
        mScript.set_touches(touches);
    }

    public float[] touchInitMode1(int width,int height) {
        float[] touch = new float[6];
        // These halves use integer division, so odd sizes round down.
        float width_h = width/2;
        float height_h = height/2;
        float radius = (width < height)?width:height;
        radius = radius/(new Random().nextFloat()+1.6f);
        for(int i=0;i<3;i++)
        {

            // For 1080x1920 with a divisor of 2.0, the radius is 540 and the centres are (1080,
            // 960), (270, 1427.7) and (270, 492.3).
            touch[i*2] = (float) (width_h+radius*Math.cos(2*Math.PI*i/3));
            touch[i*2+1] = (float) (height_h+ radius*Math.sin(2*Math.PI*i/3));
        }

        return touch;
    }

    /**
     * Returns six points, with only the first set to the surface centre; the other five stay at
     * (0, 0).
     */
    public float[] touchInitMode1() {
        float[] touch = new float[12];
        touch[0] = width / 2;
        touch[1] = height / 2;
        return touch;
    }
}
