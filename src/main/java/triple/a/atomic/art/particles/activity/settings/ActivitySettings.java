/*
 * Settings screen for the particle live wallpaper: it loads a Settings object, shows its values in
 * three curved seek bars, a switch and a color bar, and writes each change back into that object
 * as the listener callbacks fire. A snapshot taken at start lets back or exit compare it with the
 * edited values and either finish at once or ask whether to save. Four controls sit under lock
 * layouts. Clicking one records which feature was chosen and opens the reward screen; when that
 * screen returns RESULT_OK, a rewarded video plays, and its reward stores a boolean in default
 * SharedPreferences and hides the matching lock layout. A static status field tracks the video's
 * load state, so a failed or already used load is retried on the next lock click.
 */
package triple.a.atomic.art.particles.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.activity.settings.ads.ActivityRewardedSettingsAds;
import triple.a.atomic.art.particles.activity.settings.ads.RewardedAdsStatus;
import triple.a.atomic.art.particles.livewallpaper.MainWallpaperService;
import triple.a.atomic.art.particles.settings.RewardedFeature;
import triple.a.atomic.art.particles.settings.Settings;
import triple.a.atomic.art.particles.utils.ObjectCloner;
import triple.a.atomic.art.particles.widgets.CurvedColorBar;
import triple.a.atomic.art.particles.widgets.CurvedSeekBar;

/**
 * Registers itself as the listener for every control and for the rewarded video, so all callbacks
 * arrive in this one instance and share its fields.
 */
public class ActivitySettings extends Activity implements

        CurvedSeekBar.OnCurvedSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        CurvedColorBar.OnColorBarChangeListener,
        View.OnClickListener,
        RewardedVideoAdListener {

    ////////////////////////////////////////// MEMBERS

    private static final int REQUEST_CODE_SHOW_ADS = 100;
    /**
     * Static, so the status is shared by every instance of this screen and outlives activity
     * recreation; it starts as LOADING before any load has been requested.
     */
    private static RewardedAdsStatus REWARDED_ADS_STATUS = RewardedAdsStatus.LOADING;

    private ScrollView scrollView;
    private CurvedSeekBar particlesCountSeekBar, particlesTailSeekBar, particlesSpeedSeekBar;
    private SwitchCompat particlesMonoColorModeSwitch;
    private CurvedColorBar particlesColorSeekBar;
    /**
     * Working copy that the listeners mutate in place as the user edits.
     */
    private Settings settings;
    /**
     * Snapshot of settings taken in onCreate; if it cannot be made, the activity finishes, so
     * later code can rely on it being non-null.
     */
    private Settings initialSettings;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Each EXTRA_UNLOCKED_* value is also the SharedPreferences key for that feature's unlock flag,
     * read in tryToUnlockAllLayouts().
     */
    @RewardedFeature(
            featureNameResourceId = R.string.particles_count
    )
    public final String EXTRA_UNLOCKED_PARTICLES_COUNT = "extra.unlocked.particles.count";

    @RewardedFeature(
            featureNameResourceId = R.string.tail_length
    )
    public final String EXTRA_UNLOCKED_TAIL = "extra.unlocked.tail";

    @RewardedFeature(
            featureNameResourceId = R.string.speed
    )
    public final String EXTRA_UNLOCKED_SPEED = "extra.unlocked.speed";

    @RewardedFeature(
            featureNameResourceId = R.string.one_color
    )
    public final String EXTRA_UNLOCKED_COLOR = "extra.unlocked.color";

    /**
     * Set in onClick before the reward screen opens and kept across recreation; onRewarded() writes
     * its value as the preference key, so it must hold one of the EXTRA_UNLOCKED_* values by then.
     */
    private String selectedToUnlockFeatureExtraCode; // Variable for storing extra code
    /**
     * Bundle key under which the chosen feature code survives recreation.
     */
    private static final String STATE_SELECTED_FEATURE = "selected.feature";

    ////////////////////////////////////////// METHODS

    ///////// OVERRIDE

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (savedInstanceState != null) {
            // Restores the chosen feature, for example when the activity is recreated while the
            // reward screen or video is in front, so onRewarded still knows which key to write.
            selectedToUnlockFeatureExtraCode = savedInstanceState.getString(STATE_SELECTED_FEATURE);
        }
        settings = new Settings(this);
        // Order matters here: views must be found before they are filled from settings. Values are
        // set before listeners are attached, so setChecked on the switch does not call back into
        // settings during setup.
        findViews();
        initializeViewsBySettings();
        initializeListeners();
        showAnimations();

        // Must be set before tryToUnlockAllLayouts below and before onRewarded writes through
        // editor.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        // Taken after settings is built and before the user can edit anything, so the snapshot
        // holds the stored values.
        tryToCreateInitialSettingsCopy();

        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.live_wallpaper_anim);

        findViewById(R.id.live_wallpaper_image_view).startAnimation(myAnim);

        // Hides the lock layouts of unlocked features; ads are only needed while something is still locked
        if (!tryToUnlockAllLayouts())
        {
            // Ads initializing
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

            // The ad object is created only on this branch, that is, when at least one feature is
            // still locked.
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(this);
            loadRewardedVideoAd();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the chosen feature so a recreated instance can restore it in onCreate.
        outState.putString(STATE_SELECTED_FEATURE, selectedToUnlockFeatureExtraCode);
    }

    public void openLiveWallpaper(View v) {
        Intent intent = new Intent();
        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, MainWallpaperService.class));
        // Request code 0 matches no case in onActivityResult, so the result of the wallpaper
        // chooser is ignored.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the screen closes either directly or through the save
        // dialog.
        saveSettingsOrFinish();
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.settings_dialog_title));
        builder.setMessage(getResources().getString(R.string.settings_dialog_text));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The only place where edits are persisted; the result RESULT_OK tells the caller
                // that settings changed.
                settings.saveSettings();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Cancel closes without calling saveSettings, so the edits made on this screen are
                // dropped.
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        });

        builder.show();
    }

    /////////////////////// CURVED SEEK BARS

    @Override
    public void onProgressReleased(CurvedSeekBar curvedSeekBar, int value) {
        // Settings are updated only when the thumb is released, not on every progress step,
        // because onProgress ignores changes.
        switch (curvedSeekBar.getId()) {
            case R.id.particles_count_seek_bar:
                settings.setParticlesCountSeekBarValue(value);
                break;

            case R.id.particles_tail_seek_bar:
                settings.setParticlesTailSeekBarValue(value);
                break;

            case R.id.particles_speed_seek_bar:
                settings.setParticlesSpeedSeekBarValue(value);
                break;

                default:break;
        }
    }

    @Override
    public void onProgress(CurvedSeekBar curvedSeekBar, int progress) {
        // unused
    }

    /////////////////////// COLOR BAR

    @Override
    public void onColorChanged(CurvedColorBar curvedColorBar, int newColor) {
        // The color is stored whether or not mono color mode is on; the switch only toggles the
        // mode flag.
        settings.setParticlesMonoColor(newColor);
        Log.i("tags", newColor + "");
    }

    /////////////////////// SWITCHES

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean newIsChecked) {
        settings.setParticlesMonoColorMode(newIsChecked);
    }

    /////////////////////// VIEWS

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_view:
                saveSettingsOrFinish();
                break;

            case R.id.particles_count_lock_layout:
                // The code is recorded before the reward screen opens because onRewarded later
                // uses it as the preference key for the unlock flag.
                setSelectedToUnlockFeatureExtraCode(EXTRA_UNLOCKED_PARTICLES_COUNT);
                openUnlockFeatureActivityByFeatureExtraCode(EXTRA_UNLOCKED_PARTICLES_COUNT);
                break;

            case R.id.tail_lock_layout:
                setSelectedToUnlockFeatureExtraCode(EXTRA_UNLOCKED_TAIL);
                openUnlockFeatureActivityByFeatureExtraCode(EXTRA_UNLOCKED_TAIL);
                break;

            case R.id.speed_lock_layout:
                setSelectedToUnlockFeatureExtraCode(EXTRA_UNLOCKED_SPEED);
                openUnlockFeatureActivityByFeatureExtraCode(EXTRA_UNLOCKED_SPEED);
                break;

            case R.id.color_lock_layout:
                setSelectedToUnlockFeatureExtraCode(EXTRA_UNLOCKED_COLOR);
                openUnlockFeatureActivityByFeatureExtraCode(EXTRA_UNLOCKED_COLOR);
                break;

            // Opens the store page for the given package through openMarketByPackageName.
            case R.id.other_apps_galaxy_particles:
                openMarketByPackageName("com.particle.flow.galaxy.particles");
                break;

            default:
                break;
        }

    }


    /////////////////////// REWARDED VIDEO
    // GETTERS AND SETTERS
    public String getSelectedToUnlockFeatureExtraCode() {
        return selectedToUnlockFeatureExtraCode;
    }

    public void setSelectedToUnlockFeatureExtraCode(String selectedToUnlockFeatureExtraCode) {
        this.selectedToUnlockFeatureExtraCode = selectedToUnlockFeatureExtraCode;
    }

    private void openUnlockFeatureActivityByFeatureExtraCode(String featureExtraCode) {
        String featureName;

        // Switching on these fields works because final fields initialized with string literals
        // are compile-time constants. The name passed on is read from the on-screen label, so it
        // matches what the user sees; the default case falls back to the tail label.
        switch (featureExtraCode)
        {
            case EXTRA_UNLOCKED_PARTICLES_COUNT:
                featureName = ((TextView) findViewById(R.id.particles_count_text_view)).getText().toString();
                break;

            case EXTRA_UNLOCKED_TAIL:
                featureName = ((TextView) findViewById(R.id.tail_length_text_view)).getText().toString();
                break;

            case EXTRA_UNLOCKED_SPEED:
                featureName = ((TextView) findViewById(R.id.speed_text_view)).getText().toString();
                break;

            case EXTRA_UNLOCKED_COLOR:
                featureName = ((TextView) findViewById(R.id.mono_color_text_view)).getText().toString();
                break;

                default:
                    featureName = ((TextView) findViewById(R.id.tail_length_text_view)).getText().toString();

        }

        // If the last load failed or a reward was already used, a new load starts now, so a video
        // may be ready by the time the reward screen returns.
        if (getRewardedAdsStatus() == RewardedAdsStatus.FAILED)
        {
            loadRewardedVideoAd();
        }

        Intent rewardActivityIntent = new Intent(this, ActivityRewardedSettingsAds.class);
        rewardActivityIntent.putExtra(ActivityRewardedSettingsAds.EXTRA_FEATURE_NAME, featureName);
        // The reward screen's result comes back to onActivityResult under REQUEST_CODE_SHOW_ADS.
        startActivityForResult(rewardActivityIntent, REQUEST_CODE_SHOW_ADS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled reward screen does nothing; only RESULT_OK with the ads request code goes on
        // to play the video.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode)
        {
            case REQUEST_CODE_SHOW_ADS:
                showRewardedAds();
        }
    }

    private void showRewardedAds() {
        // If no video has loaded yet, nothing is shown, no reward fires and the feature stays
        // locked until the next attempt.
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Marks the video as ready; openUnlockFeatureActivityByFeatureExtraCode reloads only when
        // the status is FAILED.
        setRewardedAdsStatus(RewardedAdsStatus.LOADED);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Saving unlocking
        editor.putBoolean(getSelectedToUnlockFeatureExtraCode(), true);
        // commit writes synchronously, so the flag is already stored when tryToUnlockAllLayouts
        // reads the preferences back just below.
        editor.commit();

        // Now trying to unlock
        tryToUnlockAllLayouts();

        // A video can be shown once per load, so after a reward the status is set to FAILED; the
        // next lock click then requests a fresh video.
        setRewardedAdsStatus(RewardedAdsStatus.FAILED);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // With FAILED set, the next lock click calls loadRewardedVideoAd again instead of waiting.
        setRewardedAdsStatus(RewardedAdsStatus.FAILED);
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    private void loadRewardedVideoAd() {
        // Status goes to LOADING before the request, so a click during loading does not start a
        // second load.
        setRewardedAdsStatus(RewardedAdsStatus.LOADING);
        rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }

    // Rewarded ads status
    public static RewardedAdsStatus getRewardedAdsStatus() {
        // Public and static, so other classes can read the load state without a reference to this
        // activity.
        return REWARDED_ADS_STATUS;
    }

    public static void setRewardedAdsStatus(RewardedAdsStatus rewardedAdsStatus) {
        REWARDED_ADS_STATUS = rewardedAdsStatus;
    }

    ///////// NON-STATIC METHODS

    private void initializeViewsBySettings() {
        // Puts each stored value into its control so the screen opens showing the current
        // configuration.
        particlesCountSeekBar.setProgress(settings.getParticlesCountSeekBarValue());
        particlesTailSeekBar.setProgress(settings.getParticlesTailSeekBarValue());
        particlesSpeedSeekBar.setProgress(settings.getParticlesSpeedSeekBarValue());
        particlesMonoColorModeSwitch.setChecked(settings.isParticlesMonoColorMode());
        particlesColorSeekBar.updateColor(settings.getParticlesMonoColor());
    }

    private void initializeListeners() {
       // Lock layouts get click listeners even when hidden; a hidden layout simply receives no
       // clicks.
       initializeRewardedLockLayoutListener();
       findViewById(R.id.exit_view).setOnClickListener(this);
       particlesCountSeekBar.setOnCurvedSeekBarChangeListener(this);
       particlesTailSeekBar.setOnCurvedSeekBarChangeListener(this);
       particlesSpeedSeekBar.setOnCurvedSeekBarChangeListener(this);
       particlesMonoColorModeSwitch.setOnCheckedChangeListener(this);
       particlesColorSeekBar.setOnColorBarChangeListener(this);
       findViewById(R.id.other_apps_galaxy_particles).setOnClickListener(this);
    }

    private void initializeRewardedLockLayoutListener() {
        findViewById(R.id.particles_count_lock_layout).setOnClickListener(this);
        findViewById(R.id.tail_lock_layout).setOnClickListener(this);
        findViewById(R.id.speed_lock_layout).setOnClickListener(this);
        findViewById(R.id.color_lock_layout).setOnClickListener(this);
    }

    private void findViews() {
        scrollView = findViewById(R.id.scroll_view);
        particlesCountSeekBar = findViewById(R.id.particles_count_seek_bar);
        particlesTailSeekBar = findViewById(R.id.particles_tail_seek_bar);
        particlesSpeedSeekBar = findViewById(R.id.particles_speed_seek_bar);
        particlesMonoColorModeSwitch = findViewById(R.id.particles_mono_color_mode_switch);
        particlesColorSeekBar = findViewById(R.id.particles_color_seek_bar);
    }

    private void saveSettingsOrFinish() {
        // Compares the working settings with the snapshot through Settings.equals; when they are
        // equal there is nothing to save, so the screen closes without a dialog.
        if (initialSettings.equals(settings)) {
            finish();
        } else {
            showDialog();
        }
    }

    private boolean tryToUnlockAllLayouts() {
        // Starts true, and any feature still locked sets it to false, so the result is true only
        // when all four flags are stored.
        boolean unlocked = true;

        boolean particles_count = sharedPreferences.getBoolean(EXTRA_UNLOCKED_PARTICLES_COUNT, false);
        boolean tail = sharedPreferences.getBoolean(EXTRA_UNLOCKED_TAIL, false);
        boolean speed = sharedPreferences.getBoolean(EXTRA_UNLOCKED_SPEED, false);
        boolean color = sharedPreferences.getBoolean(EXTRA_UNLOCKED_COLOR, false);

        // Example: with count and tail unlocked but speed locked, the count and tail lock layouts
        // are hidden, speed and color stay visible, and false is returned, so onCreate sets up
        // ads.
        if (particles_count) findViewById(R.id.particles_count_lock_layout).setVisibility(View.GONE);
        else unlocked = false;

        if (tail) findViewById(R.id.tail_lock_layout).setVisibility(View.GONE);
        else unlocked = false;

        if (speed) findViewById(R.id.speed_lock_layout).setVisibility(View.GONE);
        else unlocked = false;

        if (color) findViewById(R.id.color_lock_layout).setVisibility(View.GONE);
        else unlocked = false;

        return unlocked;
    }

    private void tryToCreateInitialSettingsCopy() {
        try {
            // The snapshot must be a separate object; since the listeners mutate settings in
            // place, a shared reference would always compare equal and the save dialog would never
            // appear.
            initialSettings = ObjectCloner.deepCopy(settings);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A failed copy leaves the snapshot null, and finishing here keeps saveSettingsOrFinish
        // from calling equals on null.
        if (initialSettings == null) {
            finish();
        }
    }

    private void openMarketByPackageName(String name) {
        // Tries the store app's market scheme first; if no app handles it, the same page is opened
        // as a web URL in the catch block.
        Uri uri = Uri.parse("market://details?id=" + name);

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + name)));
        }
    }

    private void showAnimations() {
        // After a 1000 ms delay the scroll view jumps to its bottom, giving the layout time to be
        // measured before scrolling.
        scrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 1000);
    }
}
