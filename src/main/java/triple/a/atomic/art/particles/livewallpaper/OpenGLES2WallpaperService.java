/*
 * Runs a subclass-supplied OpenGL ES 2 renderer as a live wallpaper engine and steers it by touch.
 * onCreate checks the device's GL ES version and only then creates and attaches the renderer.
 * onTouchEvent maps each touch phase to a play mode and passes touch points as force centres. A
 * press switches to MODE_RELEASE_ROTATE_2 at the finger. Events more than 100 ms after the press
 * switch to MODE_ATTRACT_1, with every pointer as a centre. ACTION_UP sets MODE_RELEASE_STRAIGHT_3
 * for 100 ms, then MODE_RELEASE_BROWNIAN_4.
 */
package triple.a.atomic.art.particles.livewallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

import triple.a.atomic.art.particles.PlayMode;
import triple.a.atomic.art.particles.renderer.OpenGLRenderer;

public abstract class OpenGLES2WallpaperService extends GLWallpaperService {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new OpenGLES2Engine();
    }

    /**
     * Called once per engine from onCreate; the result is cast to OpenGLRenderer, so
     * implementations must return that type.
     */
    abstract GLSurfaceView.Renderer getNewRenderer();

    class OpenGLES2Engine extends GLEngine {

        private Random mRandom;
        private OpenGLRenderer mRenderer;
        private long mLastDownMillis;

        /**
         * Last down position per pointer id, two floats each, at index id * 2 and id * 2 + 1.
         */
        private float[] oldXYTouch = new float[20];

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.i("tags", "created");
            mRandom = new Random();
            setTouchEventsEnabled(true);
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES
            // 2.0. When the check fails, no renderer is created.
            final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
            if (supportsEs2) {
                setEGLContextClientVersion(2);
                // Asks to keep the EGL context across pauses, so the GL objects the renderer
                // builds once need not be rebuilt on resume.
                setPreserveEGLContextOnPause(true);
                mRenderer = (OpenGLRenderer) getNewRenderer();
                setRenderer(mRenderer);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.i("tags", "destroyed");
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            boolean touchProcessingNeeded = true;
            int eventCount = event.getPointerCount();
            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);

            int maskedAction = event.getActionMasked();

            // Only ACTION_UP leaves the shared path below. Moves, extra pointers going down or up,
            // and the first press itself all go on to set force centres.
            switch (maskedAction) {
                case MotionEvent.ACTION_UP:
                    touchProcessingNeeded = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    oldXYTouch[pointerId * 2] = event.getX(pointerIndex);
                    oldXYTouch[pointerId * 2 + 1] = event.getY(pointerIndex);
                    // getX() without an index reads pointer 0, which on ACTION_DOWN is the only
                    // pointer.
                    float[] xy = new float[]{event.getX(), event.getY()};
                    mRenderer.setForceCentre(xy);
                    mRenderer.setMode(PlayMode.MODE_RELEASE_ROTATE_2);
                    mLastDownMillis = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    oldXYTouch[pointerId * 2] = event.getX(pointerIndex);
                    oldXYTouch[pointerId * 2 + 1] = event.getY(pointerIndex);
                    break;
            }

            if (touchProcessingNeeded) {
                // Every current pointer becomes a force centre; for example, two fingers give four
                // floats and two centres.
                float[] values = new float[event.getPointerCount() * 2];
                for (int i = 0; i < eventCount; i++) {
                    values[i * 2] = event.getX(i);
                    values[i * 2 + 1] = event.getY(i);
                }
                // The press event itself comes within 100 ms of mLastDownMillis, so it keeps the
                // rotate mode. Only later events switch to attraction.
                if (System.currentTimeMillis() - mLastDownMillis > 100) {
                    mRenderer.setMode(PlayMode.MODE_ATTRACT_1);
                }

                mRenderer.setForceCentre(values);

            } else {
                // The lift point becomes the single centre. The straight release mode lasts for
                // the 100 ms sleep, which holds up this touch callback, and then Brownian mode is
                // set.
                float[] xy = new float[]{event.getX(), event.getY()};
                mRenderer.setForceCentre(xy);
                mRenderer.setMode(PlayMode.MODE_RELEASE_STRAIGHT_3);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mRenderer.setMode(PlayMode.MODE_RELEASE_BROWNIAN_4);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
