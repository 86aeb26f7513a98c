/*
 * Decides when to ask the user to rate the app, and shows the dialog that asks.
 * shouldShowRateDialog counts launches in the private "apprater" preferences. Once enough launches
 * have happened, it shows showRateDialog, passing the same editor, and the dialog's buttons record
 * the user's choice through that editor. The sad button opens a feedback email and the happy
 * button opens the store listing; both of these, like the never button, stop all later prompts.
 * The later button resets the launch count.
 */
package com.solladex.applock.support;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solladex.applock.R;

public class RateDialogHelper {

    /**
     * getInstance creates this on its first call and returns the same object after that.
     */
    public static RateDialogHelper instance = null;

    public static RateDialogHelper getInstance() {
        if (instance == null) {
            instance = new RateDialogHelper();
        }

        return instance;
    }

    public static void sendFeedbackEmail(final Context context) {
        final Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        String subject = context.getResources().getString(R.string.app_name) + " (" + context.getPackageName() + ")";
        String uri = "mailto:feedback@mail.example?subject=" + subject + "&body=";
        emailIntent.setData(Uri.parse(uri));
        // startActivity throws ActivityNotFoundException if no app handles mailto links.
        context.startActivity(emailIntent);
    }

    public boolean shouldShowRateDialog(Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Once this flag is set, the method returns before counting, so both counting and
        // prompting stop.
        if (prefs.getBoolean("dontshowagain", false)) {
            return false;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is stored yet, so the current time becomes the first launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        long MILLIS_UNTIL_PROMPT = 86400000;
        long TIMES_UNTIL_PROMPT = 3;

        // Prompt once enough launches happened within a day of the first launch
        if (launch_count >= TIMES_UNTIL_PROMPT) {
            // Example: with the count at 3 and the first launch no more than 86,400,000 ms (one
            // day) ago, the dialog shows. Nothing here resets the first-launch date, so once that
            // day has passed this test fails on every later launch.
            if (System.currentTimeMillis() <= date_firstLaunch + MILLIS_UNTIL_PROMPT) {
                showRateDialog(mContext,editor);
                // Commits the new count now. The dialog's buttons reuse this same editor and
                // commit again when pressed.
                editor.commit();
                return true;
            }
        }

        editor.commit();
        return false;
    }

    public void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final String packageName = context.getPackageName();
        final Dialog dialog = new Dialog(context);
        // requestWindowFeature must be called before setContentView, or Android throws.
        // setFeatureDrawableResource then fills the left icon requested here.
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.rate_layout);
        dialog.setTitle(context.getString(context.getApplicationInfo().labelRes));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, context.getApplicationInfo().icon);

        final ImageButton emotionSadBtn = (ImageButton) dialog.findViewById(R.id.button_sad);
        emotionSadBtn.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                sendFeedbackEmail(context);
                if(editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.feedback_string), Toast.LENGTH_LONG).show();
            }
        });

        final ImageButton emotionHappyBtn = (ImageButton) dialog.findViewById(R.id.button_happy);
        emotionHappyBtn.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // A market: URI needs a store app to handle it; without one, startActivity throws.
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                context.startActivity(rateIntent);
                if(editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.rate_question), Toast.LENGTH_LONG).show();
            }
        });

        final Button cancelButton = (Button) dialog.findViewById(R.id.button_later);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                if (editor != null) {
                    // After the count is reset, counting starts again from 1, so the dialog can
                    // show again on the third launch after this, and still only within a day of
                    // the first launch.
                    editor.putLong("launch_count", 0);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        final Button neverButton = (Button) dialog.findViewById(R.id.button_never);
        neverButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
