/*
 * Builds the lock app's settings screen as one flat list inside a layout with a background and a
 * banner ad, using the AppCompat action bar from AppCompatPreferenceActivity. onCreate colours the
 * status bar and action bar, and onPostCreate then sets the layout, applies the background, adds
 * the preference groups and loads the ad. List preferences show their chosen entry as the summary
 * through the shared summaryUpdater, and two click listeners open the pattern and passcode
 * screens. Settings are reloaded into AppLockSettings on pause and on back, so other screens see
 * the changes.
 */
package com.solladex.applock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solladex.applock.support.AppLockSettings;

public class SettingsActivity extends AppCompatPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyStatusBarColor();
		setupActionBar();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final int id = item.getItemId();
		// The up arrow goes to default handling first; NavUtils navigates up to the parent
		// activity only if that handling returns false.
		if (id == android.R.id.home) {

			if (!super.onMenuItemSelected(featureId, item)) {
				NavUtils.navigateUpFromSameTask(this);
			}
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void applyStatusBarColor() {
		// The status bar colour needs API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set
		// for setStatusBarColor to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
		}
	}

	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// Sets the existing title again, wrapped in a white colour span across its whole
			// length.
			Spannable text = new SpannableString(actionBar.getTitle());
			text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			actionBar.setTitle(text);
			actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primary)));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The layout is set here, after the delegate's post-create step, and must come before the
		// findViewById calls below that look up settingsLayout and adMobView.
		setContentView(R.layout.activity_settings);
		AppLockSettings.applyBackground(this, (RelativeLayout) findViewById(R.id.settingsLayout));
		addPreferences();
		final AdView mAdView = (AdView) findViewById(R.id.adMobView);
		mAdView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("D905B4E614F35E01AC5B3033DA5BA269")
				.addTestDevice("600A8EF6C98B4C13B8FB8545D03542B2").addTestDevice("22621B0837A68220FFDAACA38039B7DF").build());
	}

	private void addPreferences() {
		// Groups appear in the order they are added; each list key gets its summary bound right
		// after its group is added, because findPreference needs the preference to exist.
		if (isSimplePreferences(this)) {
			addPreferencesFromResource(R.xml.pref_unlock_mode);
			bindPreferenceSummary(findPreference("unlock_mode_index"));
			addPreferencesFromResource(R.xml.pref_create_pattern);
			findPreference("create_pattern").setOnPreferenceClickListener(openPatternListener);
			addPreferencesFromResource(R.xml.pref_change_passcode);
			findPreference("change_passcode").setOnPreferenceClickListener(openPasscodeListener);
			addPreferencesFromResource(R.xml.pref_lock_timeout);
			bindPreferenceSummary(findPreference("lock_timeout_index"));
			addPreferencesFromResource(R.xml.pref_prevent_uninstall);
			addPreferencesFromResource(R.xml.pref_background);
			addPreferencesFromResource(R.xml.pref_vibrate);
			addPreferencesFromResource(R.xml.pref_sound);
			addPreferencesFromResource(R.xml.pref_alarm);
			addPreferencesFromResource(R.xml.pref_alarm_count);
			bindPreferenceSummary(findPreference("alarm_count_index"));
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// isSimplePreferences always returns true, so this is always false and the single list is
		// used.
		return isLargeScreen(this) && !isSimplePreferences(this);
	}

	private static boolean isLargeScreen(Context context) {
		// Masks the size bits of screenLayout and compares them with XLARGE, the largest size
		// constant.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static boolean isSimplePreferences(Context context) {
		return true;
	}

	/**
	 * Calls the listener once with the stored value so the summary is right from the start; a
	 * missing key reads as an empty string, and if no entry has that value the summary is cleared.
	 */
	private static void bindPreferenceSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryUpdater);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
		summaryUpdater.onPreferenceChange(preference, prefs.getString(preference.getKey(), ""));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Reloads AppLockSettings before leaving so the changed preferences take effect.
		AppLockSettings.load(this);
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLockSettings.load(this);
	}

	private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference list = (ListPreference) preference;
				int index = list.findIndexOfValue(stringValue);

				// Shows the label for the chosen value, e.g. the third entry when the value is
				// third in the values list; an index of -1 clears the summary.
				preference.setSummary(index >= 0 ? list.getEntries()[index] : null);

			} else {
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be saved.
			return true;
		}
	};

	Preference.OnPreferenceClickListener openPatternListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Opens pattern creation in create mode, marked as not started by the service.
			Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, SettingsActivity.this, LockPatternActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.solladex.applock.isservice", false);
			intent.putExtra("create_pattern", true);
			startActivity(intent);
			// Returns false, so the click is not reported as handled.
			return false;
		}
	};

	Preference.OnPreferenceClickListener openPasscodeListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(SettingsActivity.this, PasscodeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.solladex.applock.isservice", false);
			// change_passcode makes PasscodeActivity start by choosing a new code instead of
			// asking for the saved one.
			intent.putExtra("change_passcode", true);
			startActivity(intent);
			return false;
		}
	};

}
