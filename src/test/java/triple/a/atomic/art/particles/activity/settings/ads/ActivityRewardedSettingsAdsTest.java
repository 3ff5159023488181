/*
 * Opens ActivityRewardedSettingsAds for a feature named "Speed" with a chosen static rewarded-ad
 * status, then waits in real time for the screen to leave its loading text. A LOADED status leads
 * to the unlock layout, whose unlock and cancel buttons finish with RESULT_OK and RESULT_CANCELED.
 * A FAILED status, or a LOADING status that persists, leads to the failed text.
 */
package triple.a.atomic.art.particles.activity.settings.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static triple.a.atomic.art.particles.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import triple.a.atomic.art.particles.R;
import triple.a.atomic.art.particles.activity.settings.ActivitySettings;

@RunWith(RobolectricTestRunner.class)
public class ActivityRewardedSettingsAdsTest {

    private static ActivityRewardedSettingsAds openWith(RewardedAdsStatus status) {
        // The status is static and is set before the build, so the screen sees it once it starts.
        ActivitySettings.setRewardedAdsStatus(status);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRewardedSettingsAds.class)
                .putExtra(ActivityRewardedSettingsAds.EXTRA_FEATURE_NAME, "Speed");
        return Robolectric.buildActivity(ActivityRewardedSettingsAds.class, intent).setup().get();
    }

    /** Waits for the status checker's message and returns the shown text. */
    private static String shownText(ActivityRewardedSettingsAds activity, long millis) throws Exception {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final String loading = activity.getString(R.string.loading);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once the content's first child is no longer a TextView holding the
                // loading text.
                TextView first = content.getChildAt(0) instanceof TextView ? (TextView) content.getChildAt(0) : null;
                return first == null || !first.getText().toString().equals(loading);
            }
        }, millis);
        TextView info = activity.findViewById(R.id.feature_info);
        // The unlock layout carries feature_info; otherwise the first child of the content holds
        // the shown text.
        return info != null ? info.getText().toString() : ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void loadedOffersTheUnlockAndReportsTheChoice() throws Exception {
        ActivityRewardedSettingsAds unlock = openWith(RewardedAdsStatus.LOADED);
        // The feature name from the extra is built into the offer text.
        assertEquals("unlock Speed feature", shownText(unlock, 3000));
        unlock.findViewById(R.id.unlock).performClick();
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        ActivityRewardedSettingsAds cancel = openWith(RewardedAdsStatus.LOADED);
        shownText(cancel, 3000);
        cancel.findViewById(R.id.cancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }

    @Test
    public void failedAndLoadingPastEightSecondsShowTheFailedLayout() throws Exception {
        ActivityRewardedSettingsAds failed = openWith(RewardedAdsStatus.FAILED);
        assertEquals(failed.getString(R.string.failed), shownText(failed, 3000));

        ActivityRewardedSettingsAds stillLoading = openWith(RewardedAdsStatus.LOADING);
        // Right after setup, a LOADING status still shows the loading text.
        assertEquals(failed.getString(R.string.loading), ((TextView) ((ViewGroup) stillLoading.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // Up to 12 s of real time is allowed for a status still LOADING to turn into the failed
        // text.
        assertEquals(failed.getString(R.string.failed), shownText(stillLoading, 12000));
    }
}
