/*
 * Hands a GLSurfaceView the wallpaper engine's SurfaceHolder, so GLSurfaceView's EGL setup and
 * render thread draw straight into the wallpaper surface. A subclass engine configures the view
 * through the protected setters after onCreate. It must set the EGL client version before the
 * renderer, because GLSurfaceView rejects a version change once a renderer is set. After that,
 * visibility changes pause and resume rendering, and onDestroy ends the render thread.
 */
package triple.a.atomic.art.particles.livewallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Runs a GLSurfaceView on each engine's own SurfaceHolder, so a GLSurfaceView.Renderer draws the
 * wallpaper. The view is paused while the wallpaper is hidden.
 */
public abstract class GLWallpaperService extends WallpaperService {

    public class GLEngine extends Engine {

        private WallpaperGLSurfaceView glSurfaceView;
        /**
         * Stays false until setRenderer. GLSurfaceView has no render thread before that, so
         * pausing or resuming it earlier would fail.
         */
        private boolean rendererHasBeenSet;

        /**
         * Draws into the engine's surface instead of one of its own.
         */
        class WallpaperGLSurfaceView extends GLSurfaceView {

            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            void onDestroy() {
                // The view is never attached to a window, so the detach hook that stops
                // GLSurfaceView's render thread is called by hand.
                super.onDetachedFromWindow();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Built only here, so every setter and callback below needs onCreate to have run
            // first.
            glSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (rendererHasBeenSet) {
                if (visible) {
                    glSurfaceView.onResume();
                } else {
                    glSurfaceView.onPause();
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glSurfaceView.onDestroy();
        }

        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            glSurfaceView.setRenderer(renderer);
            rendererHasBeenSet = true;
        }

        protected void setEGLContextClientVersion(int version) {
            glSurfaceView.setEGLContextClientVersion(version);
        }

        protected void setPreserveEGLContextOnPause(boolean preserve) {
            glSurfaceView.setPreserveEGLContextOnPause(preserve);
        }
    }
}
