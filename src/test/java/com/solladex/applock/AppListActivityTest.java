/*
 * Robolectric tests of AppListActivity: the rows built from two test apps, tapping rows to lock
 * and unlock, the usage-access prompt, the menu's links, and when the rate dialog shows. Each test
 * drives a real activity through Robolectric.buildActivity and reads the started activities and
 * services from shadows. installApps runs before every test, so each one starts with the same two
 * apps and loaded rows.
 */
package com.solladex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solladex.applock.support.AppLockSettings;
import com.solladex.applock.support.RateDialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app list, its menu and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Settings ends up under "Recommended" and Notes under "Apps", as the first test asserts.
     */
    @Before
    public void installApps() throws Exception {
        TestApps.install("com.android.settings", "Settings", true);
        TestApps.install("com.example.notes", "Notes", false);
        TestApps.loadRows();
    }

    /**
     * Builds the row view straight from the adapter, with no view to reuse, so row text can be
     * read without the list being laid out.
     */
    static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRecommendedThenOtherAppsAndATapLocksAndPauseSaves() {
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list_view);
        // Four rows: the two separators and one row for each app.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Recommended", text(list, 0, R.id.separator));
        assertEquals("Settings", text(list, 1, R.id.item_text));
        assertEquals("Settings", text(list, 1, R.id.item_subtext));
        assertEquals("Apps", text(list, 2, R.id.separator));
        assertEquals("Notes", text(list, 3, R.id.item_text));
        assertEquals("Installed app", text(list, 3, R.id.item_subtext));

        // The arguments are the view (none), the position and the id; position 3 is the Notes row.
        list.performItemClick(null, 3, 3);
        assertTrue(AppLockSettings.lockedPackages.contains("com.example.notes"));
        // Position 2 is the "Apps" separator; the saved count of 1 below shows that tapping it
        // locks nothing.
        list.performItemClick(null, 2, 2);
        // Pausing saves the locked set to the default preferences and, once the main looper has
        // run, starts AppLockService.
        controller.pause();
        assertEquals(1, AppLockSettings.readLockedPackages(PreferenceManager.getDefaultSharedPreferences(context)).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppLockService.class.getName(), shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());

        controller.resume();
        // A second tap on the same row unlocks it again.
        list.performItemClick(null, 3, 3);
        assertFalse(AppLockSettings.lockedPackages.contains("com.example.notes"));
    }

    @Test
    public void withoutUsageAccessATapAsksForIt() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED leaves the app without usage access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.list_view)).performItemClick(null, 3, 3);
        // Without usage access, the tap locks nothing and shows a dialog instead.
        assertFalse(AppLockSettings.lockedPackages.contains("com.example.notes"));
        // The dialog's positive button opens the system's usage access settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuItemsOpenSettingsStoreAndShare() {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_more_games));
        assertEquals("market://search?q=pub:solladex", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Share opens a chooser, and the shared text sits in the wrapped intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("App Lock: https://play.google.com/store/apps/details?id=com.solladex.applock", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_pro));
        assertEquals("market://details?id=com.solladex.applock.paid", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Starts one activity and returns the dialog it showed, or null; resetting ShadowDialog keeps
     * an earlier dialog from being returned for a later launch.
     */
    private Dialog launch() {
        Robolectric.buildActivity(AppListActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        return dialog;
    }

    @Test
    public void ratePromptOnTheThirdLaunchLaterCountsAgainNeverStops() {
        assertNull(launch());
        assertNull(launch());
        // The third launch shows the prompt.
        Dialog dialog = launch();
        // "Later" closes it and the count starts again, so the next prompt comes on the sixth
        // launch.
        dialog.findViewById(R.id.button_later).performClick();
        assertFalse(dialog.isShowing());
        assertNull(launch());
        assertNull(launch());
        // "Happy" opens the store page, and after it the prompt never shows again.
        launch().findViewById(R.id.button_happy).performClick();
        assertEquals("market://details?id=com.solladex.applock",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        for (int i = 0; i < 3; i++) {
            assertNull(launch());
        }
    }

    @Test
    public void ratePromptNotAfterADayAndSadSendsFeedback() {
        SharedPreferences rater = context.getSharedPreferences("apprater", 0);
        // The first launch is recorded 25 hours back: 25 × 3600 × 1000 = 90 000 000 ms.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        // With that date, the third launch shows no prompt.
        for (int i = 0; i < 3; i++) {
            assertNull(launch());
        }
        // The dialog is shown directly to reach its sad button.
        RateDialogHelper.getInstance().showRateDialog(context, rater.edit());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sad).performClick();
        // "Sad" starts a mailto: intent for feedback.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().startsWith("mailto:"));
    }
}
