/*
 * Decides whether to show a rating prompt and shows it. It keeps a capped request counter and an
 * allowed flag in the default shared preferences, so both survive restarts. show() bumps the
 * counter and opens the dialog only from the third request on, and only while the flag is set. The
 * dialog's rate and never buttons clear the flag for good, while cancel closes the host activity.
 */
package triple.a.atomic.art.particles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class RateBar {

    /**
     * Preference keys; the counter is read with default 0 and the flag with default true, so a
     * fresh install starts counting and is allowed to prompt.
     */
    private static String DIALOG_OPEN_REQUEST_COUNT = "dialog.open.count";
    private static String DIALOG_IS_ALLOWED_TO_OPEN = "is.allowed.to.open.dialog";
    
    private Activity activity;
    SharedPreferences sp;
    
    public RateBar(Activity activity) {
        this.activity = activity;
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public boolean show() {
        boolean isAllowedToOpenDialog = sp.getBoolean(DIALOG_IS_ALLOWED_TO_OPEN, true);
        int currentCount = sp.getInt(DIALOG_OPEN_REQUEST_COUNT, 0);
        // increase open request count
        if(currentCount < 10) {
            // The stored count stops growing at 10; the test below still uses the value read
            // before this write.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(DIALOG_OPEN_REQUEST_COUNT, currentCount + 1);
            editor.commit();
        }

        // Trace with fresh preferences: calls see 0, 1, then 2, so the first two return false and
        // the third opens the dialog; true tells the caller a dialog is now up.
        if (isAllowedToOpenDialog && currentCount > 1) {
            showDialog();
            return true;
        }
        return false;
    }

     private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.rate_title));
        builder.setMessage(activity.getResources().getString(R.string.rate_text));
        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tries the store app's market scheme first and falls back to the web page when no
                // activity handles it; in both cases the flag is cleared afterwards.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
                SharedPreferences.Editor editor2 = sp.edit();
                editor2.putBoolean(DIALOG_IS_ALLOWED_TO_OPEN, false);
                editor2.commit();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor2 = sp.edit();
                editor2.putBoolean(DIALOG_IS_ALLOWED_TO_OPEN, false);
                editor2.commit();
            }
        });
        builder.show();
    }
}
