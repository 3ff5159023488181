/*
 * Shows a loading, failed or loaded screen while a background thread polls the rewarded-ad status
 * from ActivitySettings, then reports the user's choice to the caller as RESULT_OK or
 * RESULT_CANCELED. onCreate shows the loading layout and starts AdsStatusChecker. The checker
 * polls about once a second for up to roughly eight seconds. It then posts the final status in a
 * Message to the handler, which swaps the layout. The loaded layout wires the unlock and cancel
 * buttons and builds its text from the caller's EXTRA_FEATURE_NAME.
 */
package triple.a.atomic.art.particles.activity.settings.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.activity.settings.ActivitySettings;

public class ActivityRewardedSettingsAds extends Activity implements View.OnClickListener {
    /**
     * Intent extra key read in setContentViewLoaded; the caller puts the feature name here, and it
     * is shown between the unlock and feature strings.
     */
    public static final String EXTRA_FEATURE_NAME = "feature.name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewLoading();
        // Polling sleeps, so it runs off the main thread. handler is a field set when the activity
        // is constructed, so it already exists when this thread posts to it.
        new Thread(new AdsStatusChecker()).start();
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            RewardedAdsStatus rewardedAdsStatus = (RewardedAdsStatus) message.obj;

            // Every layout switch happens here, on the handler's thread, because the checker
            // thread only sends a Message.
            switch (rewardedAdsStatus) {
                case FAILED:
                    setContentViewFailed();
                    break;
                case LOADING:
                    setContentViewLoading();
                    break;
                case LOADED:
                    setContentViewLoaded();
                    break;
            }

            return false;
        }
    });

    public void setContentViewFailed() {
        setContentView(R.layout.activity_show_ads_part_failed);
    }

    public void setContentViewLoading() {
        setContentView(R.layout.activity_show_ads_part_loading);
    }

    public void setContentViewLoaded() {
        setContentView(R.layout.activity_show_ads_part_loaded);
        findViewById(R.id.unlock).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // getStringExtra gives null when the extra is missing, and String.format then prints the
        // text "null".
        String featureName = getIntent().getStringExtra(EXTRA_FEATURE_NAME);

        String unlock = getResources().getString(R.string.unlock);
        String feature = getResources().getString(R.string.feature);

        ((TextView) findViewById(R.id.feature_info)).setText(String.format("%s %s %s", unlock, featureName, feature));
    }

    @Override
    public void onClick(View v) {
        // Both buttons set a result and close the activity, so the caller sees RESULT_OK only
        // after unlock is pressed.
        switch (v.getId()) {
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.unlock:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private class AdsStatusChecker implements Runnable {

        @Override
        public void run() {
            long startTimestamp = System.currentTimeMillis();
            RewardedAdsStatus rewardedAdsStatus;
            long elapsed;

            // The status is read before each one-second sleep, so the loop always waits at least
            // once. A status stuck at LOADING is read at about 0, 1000, ..., 7000 ms, eight reads,
            // and the loop exits when elapsed reaches 8000.
            do {
                rewardedAdsStatus = ActivitySettings.getRewardedAdsStatus();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                elapsed = System.currentTimeMillis() - startTimestamp;
            } while (rewardedAdsStatus == RewardedAdsStatus.LOADING && elapsed < 8000);

            // Still LOADING after the wait counts as failed; a status read as LOADED stays.
            if (rewardedAdsStatus == RewardedAdsStatus.LOADING)
                rewardedAdsStatus = RewardedAdsStatus.FAILED;

            Message message = new Message();
            message.obj = rewardedAdsStatus;
            handler.sendMessage(message);
        }
    }
}
