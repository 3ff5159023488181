/*
 * Live wallpaper service that inherits all engine and touch handling and supplies an
 * OpenGLRenderer that starts in MODE_RELEASE_BROWNIAN_4, the mode the engine also returns to after
 * a finger lifts.
 */
package triple.a.atomic.art.particles.livewallpaper;

import android.opengl.GLSurfaceView;

import triple.a.atomic.art.particles.PlayMode;
import triple.a.atomic.art.particles.renderer.OpenGLRenderer;

public class MainWallpaperService extends OpenGLES2WallpaperService {
    @Override
    GLSurfaceView.Renderer getNewRenderer() {
        OpenGLRenderer renderer = new OpenGLRenderer(this);
        renderer.setMode(PlayMode.MODE_RELEASE_BROWNIAN_4);
        return renderer;
    }
}
