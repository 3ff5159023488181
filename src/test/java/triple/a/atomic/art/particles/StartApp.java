/*
 * Finds the launcher activity through the package manager's launch intent rather than by naming a
 * class, so it follows whatever the manifest declares. NATIVE graphics mode lets decor.draw render
 * real pixels into the bitmap. Each stage prints one line before the next begins.
 */
package triple.a.atomic.art.particles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import triple.a.atomic.art.particles.livewallpaper.MainWallpaperService;
import triple.a.atomic.art.particles.renderer.OpenGLRenderer;

/**
 * The start command (`mvn -B test -Dtest=StartApp`): does the phone's part under Robolectric. It
 * reports OpenGL ES 2.0, launches the manifest's launcher activity, saves its screen as
 * target/particles-screen.png, then starts the live wallpaper service and its engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch);
        // Set on the built but not yet created activity, because creation checks the GL version
        // and without ES 2.0 the activity finishes.
        TestSupport.reportGlEs2(controller.get());
        Activity activity = controller.setup().get();
        ViewGroup wrapper = activity.findViewById(R.id.gl_surface_view_wrapper);
        System.out.println("Started " + activity.getClass().getName() + ", "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
                + ", in gl_surface_view_wrapper: " + wrapper.getChildAt(0).getClass().getName());

        View decor = activity.getWindow().getDecorView();
        // Uses the decor size after setup; createBitmap throws if either dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Resolved against the working directory, so the target directory must already exist.
        File png = new File("target/particles-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved its screen as " + png.getAbsolutePath());

        MainWallpaperService service = Robolectric.buildService(MainWallpaperService.class).create().get();
        // The service is a separate context, so it gets its own GL report.
        TestSupport.reportGlEs2(service);
        MainWallpaperService.Engine engine = service.onCreateEngine();
        // onCreateEngine does not call onCreate, so it is called here with the engine's own
        // holder, as the system would do when attaching the engine.
        engine.onCreate(engine.getSurfaceHolder());
        // Reads the engine's private mRenderer field, so renaming that field breaks this line.
        OpenGLRenderer openGLRenderer = ReflectionHelpers.getField(engine, "mRenderer");
        System.out.println("Started " + service.getClass().getName() + " with engine "
                + engine.getClass().getName() + " running " + openGLRenderer.getClass().getName()
                + " in mode " + openGLRenderer.getMode());
    }
}
