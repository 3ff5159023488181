package triple.a.atomic.art.particles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;

/** What the tests and the start command share: the phone's GL report, a browser, waiting. */
public class TestSupport {

    /** Makes the context's ActivityManager report OpenGL ES 2.0, as a phone does. */
    public static void reportGlEs2(Context context) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** No store app: only a browser handles the web page, and unhandled intents throw. */
    public static Intent onlyABrowserHandles(Activity activity, String webPage) {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(webPage));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        return web;
    }

    /** Runs the main looper until the condition holds, for at most the given real time. */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + millis + " ms");
            Thread.sleep(20);
        }
    }
}
