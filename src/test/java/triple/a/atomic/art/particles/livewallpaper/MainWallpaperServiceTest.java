/*
 * Builds the live wallpaper service under Robolectric, creates its engine by hand and reads the
 * engine's private fields by reflection to check how it is wired. With GL ES 2 reported, the
 * engine holds a renderer in the release-Brownian mode, and that renderer is also the GL view's
 * renderer on the wallpaper's own surface. Without GL ES 2, neither the engine nor the view holds
 * a renderer.
 */
package triple.a.atomic.art.particles.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import triple.a.atomic.art.particles.PlayMode;
import triple.a.atomic.art.particles.TestSupport;
import triple.a.atomic.art.particles.renderer.OpenGLRenderer;

@RunWith(RobolectricTestRunner.class)
public class MainWallpaperServiceTest {

    private static WallpaperService.Engine createEngine(boolean glEs2) {
        MainWallpaperService service = Robolectric.buildService(MainWallpaperService.class).create().get();
        // The GL ES 2 report has to come before onCreateEngine, since the second test shows that
        // the engine's choice of renderer depends on it.
        if (glEs2) TestSupport.reportGlEs2(service);
        WallpaperService.Engine engine = service.onCreateEngine();
        // onCreate is called directly with the engine's own holder, which the GL view is later
        // expected to share.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    @Test
    public void engineRunsABrownianRendererOnTheWallpaperSurface() {
        WallpaperService.Engine engine = createEngine(true);
        OpenGLRenderer renderer = ReflectionHelpers.getField(engine, "mRenderer");
        assertEquals(PlayMode.MODE_RELEASE_BROWNIAN_4, renderer.getMode());
        GLSurfaceView view = ReflectionHelpers.getField(engine, "glSurfaceView");
        assertSame(renderer, ReflectionHelpers.getField(view, "mRenderer"));
        assertSame(engine.getSurfaceHolder(), view.getHolder());
        // An OpenGL ES 2.0 context, as checked, and touches reach the engine.
        assertEquals(2, (int) (Integer) ReflectionHelpers.getField(view, "mEGLContextClientVersion"));
        assertEquals(0, (Integer) ReflectionHelpers.getField(engine, "mWindowFlags") & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Hiding, showing and destroying the engine with a live renderer must finish without
        // throwing; nothing else is asserted about them.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        engine.onDestroy();
    }

    @Test
    public void withoutGlEs2TheEngineSetsNoRenderer() {
        WallpaperService.Engine engine = createEngine(false);
        assertNull(ReflectionHelpers.getField(engine, "mRenderer"));
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "glSurfaceView"), "mRenderer"));
    }
}
