/*
 * A Robolectric test of SettingsActivity. It checks the preference count and the summaries the
 * list preferences show for their values, and calls the preferences' listeners directly rather
 * than clicking rows. It follows the intents that the pattern and passcode entries start, and the
 * Up navigation to the parent activity.
 */
package com.solladex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.NavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The settings screen: its preferences, list summaries, the pattern and passcode entries, and Up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showsThePreferencesWithSummariesAndOpensPatternAndPasscode() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Ten rows in the preference list adapter.
        assertEquals(10, settings.getListView().getAdapter().getCount());
        assertEquals("Pattern", settings.findPreference("unlock_mode_index").getSummary());
        assertEquals("30 seconds", settings.findPreference("lock_timeout_index").getSummary());
        assertEquals("3", settings.findPreference("alarm_count_index").getSummary());

        ListPreference mode = (ListPreference) settings.findPreference("unlock_mode_index");
        // Calling the change listener directly with "1" reports the change as accepted, and the
        // summary follows the new value.
        assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "1"));
        assertEquals("Passcode", mode.getSummary());

        click(settings.findPreference("create_pattern"));
        Intent pattern = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, pattern.getAction());
        click(settings.findPreference("change_passcode"));
        Intent passcode = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), passcode.getComponent().getClassName());
        assertTrue(passcode.getBooleanExtra("change_passcode", false));

        // The home item is handled, and the declared parent of the screen is AppListActivity.
        assertTrue(settings.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)));
        assertEquals(AppListActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
    }

    private static void click(Preference preference) {
        // Calls the listener directly, so this needs the preference to have one set, or it throws
        // a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
