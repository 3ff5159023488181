/*
 * Hosts the full-screen particle view. It builds a GLSurfaceView with an OpenGLRenderer and turns
 * touch gestures into force centres and play modes for that renderer. Two ad flows run alongside
 * it: a delayed interstitial that pauses rendering until the user taps the start-again button, and
 * a rewarded video behind a gift icon whose reward unlocks one locked setting through
 * RewardedSettingsManager. On the gift click, the key of the offered feature is stored in that
 * manager, and onRewarded reads it back, so that order must hold. Returning from settings with
 * RESULT_OK rebuilds the surface and the renderer.
 */
package triple.a.atomic.art.particles.activity.particles;

import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import triple.a.atomic.art.particles.PlayMode;
import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.RateBar;
import triple.a.atomic.art.particles.activity.settings.ActivitySettings;
import triple.a.atomic.art.particles.activity.settings.ads.ActivityRewardedSettingsAds;
import triple.a.atomic.art.particles.activity.settings.ads.RewardedAdsStatus;
import triple.a.atomic.art.particles.renderer.OpenGLRenderer;
import triple.a.atomic.art.particles.settings.RewardedSettingsManager;

public class ActivityParticles extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener, RewardedVideoAdListener {

    /**
     * Request codes let onActivityResult tell which child activity returned.
     */
    public static final int REQUEST_CODE_CHANGE_SETTINGS = 200;
    public static final int REQUEST_CODE_SHOW_REWARDED_ADS = 2001;

    private static final Random generator = new Random();
    private InterstitialAd interstitial;
    /**
     * Mode the user cycles with an eight-finger tap; touch gestures set other modes on the
     * renderer directly without changing this field.
     */
    private PlayMode mMode;
    /**
     * Time of the last first-finger down, used to tell a short tap from a held touch.
     */
    private long mLastDownMillis;
    /**
     * Set in onResume and cleared in onPause; the delayed ad thread loads an interstitial only
     * while it is true.
     */
    private boolean mIsOnFocus;
    private Vibrator vibrator;
    private RewardedSettingsManager rewardedSettingsManager;


    GLSurfaceView glSurfaceView;
    OpenGLRenderer openGLRenderer;
    float pointRadius;
    boolean isClosedAds = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without OpenGL ES 2.0 the activity ends before any layout, ads or renderer are created.
        if (!supportES2()) {
            Toast.makeText(this, "OpenGL ES 2.0 is not supported", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_particles);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        rewardedSettingsManager = new RewardedSettingsManager(this);
        // try load new gift
        scheduleNewGiftIfPossible(rewardedSettingsManager);
        // set initial playing mode
        mMode = PlayMode.MODE_RELEASE_BROWNIAN_4;

        // prepar interstitial
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A loaded interstitial is not shown at once: rendering pauses and the start-again
                // button appears, and tapping that button shows the ad and resumes rendering.
                openGLRenderer.onPause();
                findViewById(R.id.start_again_button).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failed load retries after another 30 seconds, if the activity is in focus by
                // then.
                showAds(30000l);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // isClosedAds becomes true after the first close, so only that close queues a
                // follow-up load two minutes later.
                if(!isClosedAds){
                    showAds(120000l);
                }
                isClosedAds = true;
            }
        });

        // schedule interstitial loading
        showAds(30000l);


        // Converts 15 dp to pixels with the screen density; for example, a density of 2.0 gives 30
        // px.
        pointRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        findViewById(R.id.start_again_button).setOnClickListener(this);

        // setEGLContextClientVersion must run before setRenderer so that the GL context is created
        // for ES 2.
        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);

        ((LinearLayout) findViewById(R.id.gl_surface_view_wrapper)).addView(glSurfaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        openGLRenderer = new OpenGLRenderer(this);
        // The renderer starts in mMode, which is MODE_RELEASE_BROWNIAN_4 at this point.
        openGLRenderer.setMode(mMode);
        glSurfaceView.setRenderer(openGLRenderer);
        // Touches are read from control_layout, and onTouch returns true for every event, so it
        // receives the whole gesture.
        findViewById(R.id.control_layout).setOnTouchListener(this);

        // set on click listener to extension icon
        findViewById(R.id.extension_gift_view).setOnClickListener(this);
    }

    /**
     * Despite its name, it only schedules a load. A new thread sleeps for forTimeMillis, and if
     * the activity is focused by then it posts the load to the UI thread. Display happens later
     * via onAdLoaded and the start-again button, and each call starts its own thread.
     */
    public void showAds(final long forTimeMillis) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(forTimeMillis);
                } catch (InterruptedException e) {
                    // An interrupt just ends the wait early; the focus check still runs.
                    e.printStackTrace();
                }
                if (mIsOnFocus) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitial.loadAd(adRequest);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private boolean supportES2() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0 and
        // any higher version also passes.
        return (configurationInfo.reqGlEsVersion >= 0x20000);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int indexTouch = 0;
        // attract defaults to true, so every action except ACTION_UP, including moves and extra
        // pointers, takes the attract path below.
        boolean attract = true;
        int pointerCount = event.getPointerCount();
        int index = event.getActionIndex();
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN: {

                // The pointer count includes the new pointer, so an eighth finger landing while
                // seven are down cycles the mode once.
                if (event.getPointerCount() == 8) {
                    initNextMode();
                }

                break;
            }
            case MotionEvent.ACTION_DOWN: {

                float[] forceCentre = new float[2];
                forceCentre[0] = event.getX();
                forceCentre[1] = event.getY();

                openGLRenderer.setForceCentre(forceCentre);
                // First finger down gives a single centre at the touch point with the rotate mode.
                // The else branch below still runs for this event, but under 100 ms have passed,
                // so ATTRACT is not set yet.
                openGLRenderer.setMode(PlayMode.MODE_RELEASE_ROTATE_2);

                mLastDownMillis = System.currentTimeMillis();
                attract = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                attract = false;
                break;
            }
        }

        if (!attract) {
            // On lift, the renderer gets a straight release at the lift point for 100 ms and then
            // Brownian; the sleep holds the calling thread for that time.
            float[] forceCentre = new float[2];
            forceCentre[0] = event.getX();
            forceCentre[1] = event.getY();

            openGLRenderer.setForceCentre(forceCentre);
            openGLRenderer.setMode(PlayMode.MODE_RELEASE_STRAIGHT_3);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            openGLRenderer.setMode(PlayMode.MODE_RELEASE_BROWNIAN_4);
        } else {
            // Coordinates are packed as x,y pairs in pointer order; two fingers give [x0, y0, x1,
            // y1].
            float[] forceCentres = new float[2 * event.getPointerCount()];
            for (indexTouch = 0; indexTouch < pointerCount; indexTouch++) {
                forceCentres[2 * indexTouch] = event.getX(indexTouch);
                forceCentres[2 * indexTouch + 1] = event.getY(indexTouch);
            }

            // if attracting for more than 100ms set mode attract
            if (System.currentTimeMillis() - mLastDownMillis > 100) {
                openGLRenderer.setMode(PlayMode.MODE_ATTRACT_1);
            }
            // Sent on every event other than ACTION_UP, so the centres follow moving fingers.
            openGLRenderer.setForceCentre(forceCentres);
        }

        return true;
    }

    public void initNextMode() {
        // Stores the new mode so the next eight-finger tap continues from it.
        mMode = getNextMode();
        openGLRenderer.setMode(mMode);
    }

    public PlayMode getNextMode() {
        // The int value is used as an index into values(), which holds because each mode's int
        // code equals its position.
        int iterator = mMode.getModeIntValue();
        int max = PlayMode.values().length;

        do {
            // Steps forward and wraps to 0, skipping MODE_AUTO_0: from BROWNIAN_4 (4) the index
            // wraps to 0, that mode is skipped, and the result is ATTRACT_1.
            if (iterator < max - 1) {
                iterator += 1;
            } else {
                iterator = 0;
            }
        } while (PlayMode.values()[iterator] == PlayMode.MODE_AUTO_0);

        return PlayMode.values()[iterator];
    }

    public PlayMode getRandomMode() {
        PlayMode randomMode;
        do {
            // Redraws until the pick differs from mMode and is not MODE_AUTO_0; of the five modes,
            // at least three qualify, so the loop ends.
            randomMode = PlayMode.values()[generator.nextInt(PlayMode.values().length)];
        } while (randomMode == mMode || randomMode == PlayMode.MODE_AUTO_0);
        return randomMode;
    }

    @Override
    public void onBackPressed() {
        // RateBar.show returns true when it opened its dialog; the activity then stays open, and
        // only the dialog's cancel button finishes it.
        boolean isDialogShowed = new RateBar(this).show();
        if (!isDialogShowed) finish();
    }

    public void openSettings(View v) {
        startActivityForResult(new Intent(this, ActivitySettings.class), REQUEST_CODE_CHANGE_SETTINGS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsOnFocus = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsOnFocus = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled child activities change nothing, so settings count as changed only when the
        // settings screen returns RESULT_OK.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_CHANGE_SETTINGS:
                resetAllByApplyingNewSettings();
                break;

            case REQUEST_CODE_SHOW_REWARDED_ADS:
                // show the rewarded video ad
                rewardedVideoAd.show();
                // hide gift
                findViewById(R.id.extension_gift_view).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.start_again_button:
                v.setVisibility(View.GONE);
                // The button is hidden even when no ad is loaded, and rendering resumes in both
                // cases.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
                openGLRenderer.onResume();
                break;
            case R.id.extension_gift_view:
                if (rewardedVideoAd.isLoaded()) {
                    // Takes only the first key the map yields; its value is the feature name
                    // passed to the rewarded screen.
                    Map<String, String> lockedFeatureExtraKeys = rewardedSettingsManager.getLockedFeatureExtraKeys();
                    String featureKey = null;
                    for (String key : lockedFeatureExtraKeys.keySet()) {
                        featureKey = key;
                        break;
                    }
                    // An empty map means nothing is left to unlock, so the icon is hidden and no
                    // activity is started.
                    if (featureKey == null) {
                        v.setVisibility(View.GONE);
                        return;
                    }


                    Intent intent = new Intent(this, ActivityRewardedSettingsAds.class);
                    // Saved here so that onRewarded, which arrives later through the ad callback,
                    // knows which key to unlock and which name to toast.
                    rewardedSettingsManager.setLastRequestedFeatureExtraKey(featureKey);
                    rewardedSettingsManager.setLastRequestedFeatureName(lockedFeatureExtraKeys.get(featureKey));
                    intent.putExtra(ActivityRewardedSettingsAds.EXTRA_FEATURE_NAME, lockedFeatureExtraKeys.get(featureKey));
                    startActivityForResult(intent, REQUEST_CODE_SHOW_REWARDED_ADS);

                } else {
                    // The gift was tapped before a video was ready; the icon hides and a fresh
                    // load is requested, which shows the icon again through
                    // onRewardedVideoAdLoaded.
                    v.setVisibility(View.GONE);
                    scheduleNewGiftIfPossible(rewardedSettingsManager);
                }
                break;
        }


    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Vibrates for 250 ms and shows the gift icon.
        lazyVibrate();
        findViewById(R.id.extension_gift_view).setVisibility(View.VISIBLE);
        // The describe screen waits for this shared status before it offers the unlock.
        ActivitySettings.setRewardedAdsStatus(RewardedAdsStatus.LOADED);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        findViewById(R.id.extension_gift_view).setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        findViewById(R.id.extension_gift_view).setVisibility(View.GONE);
        // After the video closes, another gift is loaded if any feature is still locked.
        scheduleNewGiftIfPossible(rewardedSettingsManager);

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Unlocks the key saved at gift-click time, then schedules the next gift for the remaining
        // locked features.
        rewardedSettingsManager.unlockRewardedSetting(rewardedSettingsManager.getLastRequestedFeatureExtraKey());
        scheduleNewGiftIfPossible(rewardedSettingsManager);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.settings_shake_anim);
        findViewById(R.id.settings_view).startAnimation(anim);

        Toast.makeText(this, rewardedSettingsManager.getLastRequestedFeatureName(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Failure is only recorded in the shared status; the gift icon is left as it was.
        ActivitySettings.setRewardedAdsStatus(RewardedAdsStatus.FAILED);
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    private void loadRewardedVideoAd() {
        rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }

    /**
     * Replaced on each scheduleNewGiftIfPossible call that finds a locked feature; it stays null
     * if none was ever locked.
     */
    private RewardedVideoAd rewardedVideoAd;

    private void lazyVibrate() {
        // The vibrator service is looked up on first use and then reused.
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(250);
    }

    /**
     * Load a new rewarded video gift if any feature is still locked.
     *
     * @param rsm manager holding the locked rewarded features
     */
    private void scheduleNewGiftIfPossible(RewardedSettingsManager rsm) {
        Map<String, String> lockedFeatureExtraKeys = rsm.getLockedFeatureExtraKeys();
        // With no locked feature nothing loads, so onRewardedVideoAdLoaded cannot show the gift
        // icon again.
        if (lockedFeatureExtraKeys.keySet().size() > 0) {

            // The listener is set before loadAd so the load's callbacks reach this activity.
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(this);
            loadRewardedVideoAd();

        }
    }

    /**
     * Reset all state active values and recreate renderer.
     * Method is generally expected to be called after settings change
     */
    private void resetAllByApplyingNewSettings() {
        // The old renderer is paused before it is dropped; a fresh GLSurfaceView is needed because
        // a view accepts setRenderer only once.
        openGLRenderer.onPause();
        openGLRenderer = null;
        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);

        ((LinearLayout) findViewById(R.id.gl_surface_view_wrapper)).removeAllViews();
        ((LinearLayout) findViewById(R.id.gl_surface_view_wrapper)).addView(glSurfaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        openGLRenderer = new OpenGLRenderer(this);
        // The new renderer keeps the mode the user last cycled to.
        openGLRenderer.setMode(mMode);
        glSurfaceView.setRenderer(openGLRenderer);

        // clear the live wallpaper if it belongs to this app
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        // A null WallpaperInfo means no live wallpaper is set; only a live wallpaper from this
        // same package is cleared.
        if (wallpaperInfo != null && wallpaperInfo.getPackageName().equals(getPackageName())) {
            try {
                // A failed clear is only logged, and the reset still completes.
                wallpaperManager.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
