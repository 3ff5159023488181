/*
 * Drives ActivityParticles through Robolectric: the GL ES 2.0 check, touch gestures that set the
 * renderer's play mode, the interstitial pause, the back button and rate dialog, the settings
 * result with live-wallpaper clearing, and the gift that unlocks a feature. Several checks read
 * private fields through ReflectionHelpers, so renaming those fields in the activity or renderer
 * breaks the tests. Preferences written in one test, such as the rate count, carry across the
 * activities that test opens.
 */
package triple.a.atomic.art.particles.activity.particles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static triple.a.atomic.art.particles.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import triple.a.atomic.art.particles.PlayMode;
import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.TestSupport;
import triple.a.atomic.art.particles.activity.settings.ActivitySettings;
import triple.a.atomic.art.particles.activity.settings.ads.ActivityRewardedSettingsAds;
import triple.a.atomic.art.particles.activity.settings.ads.RewardedAdsStatus;
import triple.a.atomic.art.particles.livewallpaper.MainWallpaperService;
import triple.a.atomic.art.particles.renderer.OpenGLRenderer;
import triple.a.atomic.art.particles.settings.RewardedSettingsManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityParticlesTest {

    /**
     * The four unlock keys; the gift test expects the first of them to be unlocked first.
     */
    private static final String[] FEATURES = {"extra.unlocked.particles.count", "extra.unlocked.tail",
            "extra.unlocked.speed", "extra.unlocked.color"};

    private ActivityParticles open() {
        ActivityController<ActivityParticles> controller = Robolectric.buildActivity(ActivityParticles.class);
        // The GL report must be in place before setup, since creation checks it and otherwise
        // finishes the activity.
        TestSupport.reportGlEs2(controller.get());
        return controller.setup().get();
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds an event with pointer ids 0 to n-1, pointer i at (10i+5, 20i+5); for two pointers
     * that is (5, 5) and (15, 25).
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * i + 5;
            coords[i].y = 20 * i + 5;
        }
        long now = SystemClock.uptimeMillis();
        // Down time equals event time. metaState, buttonState, deviceId, edgeFlags, source and
        // flags are zero, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void opensTheParticleViewAndWithoutGlEs2ToastsAndFinishes() {
        // Calling create alone, with no GL report, is enough to take the unsupported path.
        ActivityParticles unsupported = Robolectric.buildActivity(ActivityParticles.class).create().get();
        assertTrue(unsupported.isFinishing());
        assertEquals("OpenGL ES 2.0 is not supported", ShadowToast.getTextOfLatestToast());

        ActivityParticles activity = open();
        LinearLayout wrapper = activity.findViewById(R.id.gl_surface_view_wrapper);
        assertTrue(wrapper.getChildAt(0) instanceof GLSurfaceView);
        // Reads GLSurfaceView's private client-version field to confirm that an ES 2 context was
        // requested.
        assertEquals(2, (int) (Integer) ReflectionHelpers.getField(wrapper.getChildAt(0), "mEGLContextClientVersion"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.start_again_button).getVisibility());
    }

    @Test
    public void touchesSetTheRendererModes() throws Exception {
        ActivityParticles activity = open();
        View control = activity.findViewById(R.id.control_layout);

        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        assertEquals(PlayMode.MODE_RELEASE_ROTATE_2, activity.openGLRenderer.getMode());
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1));
        assertEquals(PlayMode.MODE_RELEASE_ROTATE_2, activity.openGLRenderer.getMode());
        // Real time passes before the two-finger move; the switch to attract is expected only
        // after this pause.
        Thread.sleep(150);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
        assertEquals(PlayMode.MODE_ATTRACT_1, activity.openGLRenderer.getMode());
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        // Lifting the last finger leaves the renderer in Brownian mode, the starting point for the
        // stepping below.
        assertEquals(PlayMode.MODE_RELEASE_BROWNIAN_4, activity.openGLRenderer.getMode());

        // The eighth finger steps the mode: Brownian, attract, rotate, straight.
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        // ACTION_POINTER_DOWN (5) with pointer index 7 shifted into bits 8 and up: 5 | 0x700 gives
        // 0x705.
        int eighthDown = MotionEvent.ACTION_POINTER_DOWN | (7 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int i = 0; i < 3; i++) control.dispatchTouchEvent(touch(eighthDown, 8));
        assertEquals(PlayMode.MODE_RELEASE_STRAIGHT_3, activity.openGLRenderer.getMode());
    }

    @Test
    public void nextModeWrapsAndSkipsAutoAndRandomModeIsNeverCurrentOrAuto() {
        ActivityParticles activity = open();
        // The activity starts in Brownian mode, the last one.
        assertEquals(PlayMode.MODE_ATTRACT_1, activity.getNextMode());
        // The random choice is sampled 100 times because a single draw could miss a wrong result.
        for (int i = 0; i < 100; i++) {
            PlayMode mode = activity.getRandomMode();
            assertNotEquals(PlayMode.MODE_RELEASE_BROWNIAN_4, mode);
            assertNotEquals(PlayMode.MODE_AUTO_0, mode);
        }
    }

    @Test
    public void loadedInterstitialPausesRenderingUntilStartAgainShowsIt() throws Exception {
        final ActivityParticles activity = open();
        final View startAgain = activity.findViewById(R.id.start_again_button);
        activity.showAds(0);
        // Waits up to 5 s of real time, idling the main looper, for the ad load to reveal the
        // start-again button.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return startAgain.getVisibility() == View.VISIBLE;
            }
        }, 5000);
        // While the loaded ad waits, the renderer's private draw flag is off.
        assertFalse((Boolean) ReflectionHelpers.getField(activity.openGLRenderer, "isAllowedToDraw"));

        startAgain.performClick();
        assertEquals(View.GONE, startAgain.getVisibility());
        assertTrue((Boolean) ReflectionHelpers.getField(activity.openGLRenderer, "isAllowedToDraw"));
        // The ad was shown and closed once.
        assertTrue(activity.isClosedAds);
        // Once shown, the interstitial no longer reports a loaded ad.
        assertFalse(((InterstitialAd) ReflectionHelpers.getField(activity, "interstitial")).isLoaded());
    }

    @Test
    public void backFinishesTwiceThenTheRateDialogDecides() {
        ActivityParticles first = open();
        // The first two back presses finish at once. The rate dialog's open count, kept in
        // preferences across the three activities, is still under three.
        first.onBackPressed();
        assertTrue(first.isFinishing());
        ActivityParticles second = open();
        second.onBackPressed();
        assertTrue(second.isFinishing());

        ActivityParticles third = open();
        third.onBackPressed();
        assertFalse(third.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The neutral button closes the dialog and lets the third activity finish.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(third.isFinishing());
    }

    /** Records the wallpaper service's calls; Robolectric's own service ignores clearWallpaper. */
    private static List<String> recordWallpaperService(Context context) {
        final List<String> calls = new ArrayList<>();
        // Called first so that WallpaperManager's static sGlobals exists before its service field
        // is swapped.
        WallpaperManager.getInstance(context);
        Object globals = ReflectionHelpers.getStaticField(WallpaperManager.class, "sGlobals");
        // Every call on the proxy is recorded by method name and returns null. That suits void and
        // object results; a call with a primitive result would throw.
        ReflectionHelpers.setField(globals, "mService", Proxy.newProxyInstance(IWallpaperManager.class.getClassLoader(),
                new Class<?>[]{IWallpaperManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return null;
                    }
                }));
        return calls;
    }

    @Test
    public void newSettingsBuildANewRendererAndClearOurLiveWallpaper() throws Exception {
        ActivityParticles activity = open();
        activity.findViewById(R.id.settings_view).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivitySettings.class.getName(), settings.intent.getComponent().getClassName());
        // Installed after the settings click, so only calls made while handling the results below
        // are recorded.
        List<String> wallpaperCalls = recordWallpaperService(activity);

        OpenGLRenderer before = activity.openGLRenderer;
        // RESULT_CANCELED leaves the renderer in place, while each RESULT_OK below rebuilds it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertSame(before, activity.openGLRenderer);

        // No live wallpaper: a new renderer, nothing cleared.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        assertNotSame(before, activity.openGLRenderer);
        assertEquals(Collections.emptyList(), wallpaperCalls);

        // The wallpaper picker's part: this app's service becomes the live wallpaper.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(activity).setWallpaperComponent(new ComponentName(activity, MainWallpaperService.class));
        // A count percentage of 0 is expected to give a renderer with 1000 particles.
        preferences(activity).edit().putInt("count.percentage", 0).commit();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1000, (int) (Integer) ReflectionHelpers.getField(activity.openGLRenderer, "PARTICLE_COUNT"));
        LinearLayout wrapper = activity.findViewById(R.id.gl_surface_view_wrapper);
        // Still one child: the new GL view replaces the old one in the wrapper rather than being
        // added beside it.
        assertEquals(1, wrapper.getChildCount());
        // Only with this app's service set as the live wallpaper does the result clear it, and it
        // does so once.
        assertEquals(Collections.singletonList("clearWallpaper"), wallpaperCalls);
    }

    @Test
    public void giftUnlocksTheFirstLockedFeature() {
        ActivityParticles activity = open();
        View gift = activity.findViewById(R.id.extension_gift_view);
        assertEquals(View.VISIBLE, gift.getVisibility());
        // Showing the gift vibrates for 250 ms.
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The rewarded-ad status lives in a static on ActivitySettings and reads LOADED once the
        // gift is shown.
        assertEquals(RewardedAdsStatus.LOADED, ActivitySettings.getRewardedAdsStatus());

        gift.performClick();
        ShadowActivity.IntentForResult describe = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityRewardedSettingsAds.class.getName(), describe.intent.getComponent().getClassName());
        assertEquals("Particles count", describe.intent.getStringExtra("feature.name"));

        shadowOf(activity).receiveResult(describe.intent, Activity.RESULT_OK, null);
        // A RESULT_OK from the describe screen unlocks the first locked key,
        // "extra.unlocked.particles.count".
        assertFalse(new RewardedSettingsManager(activity).getLockedFeatureExtraKeys().containsKey(FEATURES[0]));
        assertEquals("Particles count", ShadowToast.getTextOfLatestToast());
        // The settings view is given an animation after the unlock.
        assertNotNull(activity.findViewById(R.id.settings_view).getAnimation());
    }

    @Test
    public void giftHidesWhenNothingIsLockedAndNoAdLoadsThen() {
        ActivityParticles activity = open();
        SharedPreferences.Editor editor = preferences(activity).edit();
        // Unlocking everything after the activity has opened means the click finds nothing locked,
        // hides the gift and starts no screen.
        for (String feature : FEATURES) editor.putBoolean(feature, true);
        editor.commit();
        View gift = activity.findViewById(R.id.extension_gift_view);
        gift.performClick();
        assertEquals(View.GONE, gift.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ActivityParticles unlocked = open();
        // With all features unlocked before opening, the gift is hidden from the start.
        assertEquals(View.GONE, unlocked.findViewById(R.id.extension_gift_view).getVisibility());
    }
}
