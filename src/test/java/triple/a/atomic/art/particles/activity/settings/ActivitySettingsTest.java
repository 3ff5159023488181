/*
 * Checks ActivitySettings against the default shared preferences it reads and writes. Stored
 * values fill the bars and the switch. A change on exit or back asks a dialog: its positive button
 * saves with RESULT_OK, and its negative button saves nothing with RESULT_CANCELED. A lock opens
 * the rewarded describe screen, whose RESULT_OK writes the matching unlock key. The rewarded-ad
 * status is static on ActivitySettings, so tests set and read it directly.
 */
package triple.a.atomic.art.particles.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.TestSupport;
import triple.a.atomic.art.particles.activity.settings.ads.ActivityRewardedSettingsAds;
import triple.a.atomic.art.particles.activity.settings.ads.RewardedAdsStatus;
import triple.a.atomic.art.particles.livewallpaper.MainWallpaperService;
import triple.a.atomic.art.particles.widgets.CurvedColorBar;
import triple.a.atomic.art.particles.widgets.CurvedSeekBar;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    /**
     * The application's default preferences are the same store the activity uses, so values
     * written here are seen when it opens.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private ActivitySettings open() {
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    /**
     * Unlocks all four features so that no lock covers a control and no rewarded ad load is
     * started.
     */
    private void unlockAll() {
        preferences.edit().putBoolean("extra.unlocked.particles.count", true).putBoolean("extra.unlocked.tail", true)
                .putBoolean("extra.unlocked.speed", true).putBoolean("extra.unlocked.color", true).commit();
    }

    /** A finger lifted at the middle of the count bar. */
    private static void releaseCountAtMiddle(ActivitySettings activity) {
        View bar = activity.findViewById(R.id.particles_count_seek_bar);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at x = width / 2, y = 5; on the bar's 0 to 100 scale this moves the stored
        // 30 to 50.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
    }

    private static AlertDialog latestDialog() {
        // Idles the main looper first so that a dialog posted by the click is showing; returns
        // null if no dialog was created.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsStoredValuesAndOkSavesAChange() {
        preferences.edit().putInt("count.percentage", 30).putInt("tail.percentage", 40).putInt("speed.percentage", 60)
                .putBoolean("mono.color.mode", true).putInt("mono.color", 0xff00ff00).commit();
        unlockAll();
        ActivitySettings activity = open();
        assertEquals(30, ((CurvedSeekBar) activity.findViewById(R.id.particles_count_seek_bar)).getProgress());
        assertEquals(40, ((CurvedSeekBar) activity.findViewById(R.id.particles_tail_seek_bar)).getProgress());
        assertEquals(60, ((CurvedSeekBar) activity.findViewById(R.id.particles_speed_seek_bar)).getProgress());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.particles_mono_color_mode_switch)).isChecked());
        assertEquals(0xff00ff00, ((CurvedColorBar) activity.findViewById(R.id.particles_color_seek_bar)).getColor());

        releaseCountAtMiddle(activity);
        // The count changed from 30 to 50, so exit asks before saving.
        activity.findViewById(R.id.exit_view).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The middle release is stored as 50 only after the positive button.
        assertEquals(50, preferences.getInt("count.percentage", -1));
    }

    @Test
    public void noChangeClosesWithoutDialogAndCancelStoresNothing() {
        unlockAll();
        ActivitySettings unchanged = open();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        // Unchanged values make back finish directly, and the null shows that no dialog was
        // created in this test.
        assertNull(latestDialog());

        ActivitySettings changed = open();
        ((SwitchCompat) changed.findViewById(R.id.particles_mono_color_mode_switch)).setChecked(true);
        changed.onBackPressed();
        assertFalse(changed.isFinishing());
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
        // Cancel leaves the key absent, not just at its old value.
        assertFalse(preferences.contains("mono.color.mode"));
    }

    @Test
    public void aLockOpensTheDescribeScreenAndTheRewardUnlocksIt() {
        ActivitySettings activity = open();
        // Opening with features still locked leaves the static status LOADED.
        assertEquals(RewardedAdsStatus.LOADED, ActivitySettings.getRewardedAdsStatus());
        View lock = activity.findViewById(R.id.tail_lock_layout);
        lock.performClick();
        ShadowActivity.IntentForResult describe = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityRewardedSettingsAds.class.getName(), describe.intent.getComponent().getClassName());
        assertEquals("Tail length", describe.intent.getStringExtra("feature.name"));

        // A cancelled describe screen leaves the tail lock in place.
        shadowOf(activity).receiveResult(describe.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, lock.getVisibility());

        shadowOf(activity).receiveResult(describe.intent, Activity.RESULT_OK, null);
        assertTrue(preferences.getBoolean("extra.unlocked.tail", false));
        assertEquals(View.GONE, lock.getVisibility());
        // Only the chosen lock goes; the speed lock stays.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_lock_layout).getVisibility());
    }

    @Test
    public void theChosenLockOutlivesRecreationWhileTheDescribeScreenIsOpen() {
        // Clicks a lock, then recreates the activity before the result comes back. The new
        // instance must still know that the speed lock was chosen, so that choice has to survive
        // recreation.
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        controller.get().findViewById(R.id.speed_lock_layout).performClick();
        ShadowActivity.IntentForResult describe = shadowOf(controller.get()).getNextStartedActivityForResult();
        ActivitySettings recreated = controller.recreate().get();
        shadowOf(recreated).receiveResult(describe.intent, Activity.RESULT_OK, null);
        assertTrue(preferences.getBoolean("extra.unlocked.speed", false));
        assertEquals(View.GONE, recreated.findViewById(R.id.speed_lock_layout).getVisibility());
    }

    @Test
    public void withAllUnlockedNoLockShowsAndNoAdLoads() {
        unlockAll();
        // Set to FAILED before opening; it stays FAILED because no ad load starts when everything
        // is unlocked.
        ActivitySettings.setRewardedAdsStatus(RewardedAdsStatus.FAILED);
        ActivitySettings activity = open();
        assertEquals(RewardedAdsStatus.FAILED, ActivitySettings.getRewardedAdsStatus());
        for (int id : new int[]{R.id.particles_count_lock_layout, R.id.tail_lock_layout, R.id.speed_lock_layout, R.id.color_lock_layout}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveWallpaperAsksTheSystemToSetOurService() {
        ActivitySettings activity = open();
        activity.findViewById(R.id.live_wallpaper_image_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The live-wallpaper button sends the system's change-live-wallpaper action, naming this
        // app's service as the component.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(activity, MainWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void otherAppsOpensTheStoreOrTheWebPage() {
        ActivitySettings activity = open();
        View otherApps = activity.findViewById(R.id.other_apps_galaxy_particles);
        otherApps.performClick();
        // With default resolution the market URI is started.
        assertEquals(Uri.parse("market://details?id=com.particle.flow.galaxy.particles"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Now only a browser resolves the web page and unresolved intents throw, so the store link
        // falls back to the web page.
        Intent web = TestSupport.onlyABrowserHandles(activity,
                "http://play.google.com/store/apps/details?id=com.particle.flow.galaxy.particles");
        otherApps.performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
