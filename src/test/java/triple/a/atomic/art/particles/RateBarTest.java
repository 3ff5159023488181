/*
 * Exercises RateBar against the default shared preferences, where "dialog.open.count" counts show
 * calls and "is.allowed.to.open.dialog" turns the dialog on or off. show returns false for the
 * first two calls and true from the third. The positive button opens the store page, falling back
 * to the web page when only a browser resolves, and both the positive and negative buttons stop
 * later dialogs.
 */
package triple.a.atomic.art.particles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateBarTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void press(int button) {
        // Clicks a button of the most recent dialog, then idles the main looper so that work
        // posted by the click runs before the assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsFromTheThirdCallAndTheCountStopsAtTen() {
        RateBar rateBar = new RateBar(activity);
        assertFalse(rateBar.show());
        assertFalse(rateBar.show());
        // Calls three to twelve all show the dialog, yet the stored count ends at 10, not 12.
        for (int i = 0; i < 10; i++) assertTrue(rateBar.show());
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(activity).getInt("dialog.open.count", -1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rateOpensTheStoreOrTheWebPageAndStopsTheDialog() {
        RateBar rateBar = new RateBar(activity);
        rateBar.show();
        rateBar.show();
        assertTrue(rateBar.show());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(rateBar.show());

        // Writes the flag back directly so the next show is allowed again; the count is already
        // past two, so the dialog shows at once.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is.allowed.to.open.dialog", true).commit();
        Intent web = TestSupport.onlyABrowserHandles(activity,
                "http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        assertTrue(rateBar.show());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void neverStopsTheDialogAndKeepsTheActivity() {
        RateBar rateBar = new RateBar(activity);
        rateBar.show();
        rateBar.show();
        assertTrue(rateBar.show());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rateBar.show());
        assertFalse(activity.isFinishing());
    }
}
