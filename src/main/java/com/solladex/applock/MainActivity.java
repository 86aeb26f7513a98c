/*
 * Entry activity that starts the ad SDKs, begins loading the app rows, registers receivers for
 * screen-on and package events, and puts an unlock step in front of AppListActivity. On resume it
 * reads the unlock mode from default preferences. Mode "0" starts LockPatternActivity to create a
 * pattern or to compare against the static pattern, and mode "1" hands off to PasscodeActivity.
 * onActivityResult counts attempts in the static attemptCount, which blocks a second launch on the
 * next resume and is reset on pause. On success, openAppList waits for AppLoader.loaded before
 * launching the list.
 */
package com.solladex.applock;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solladex.applock.receiver.InstallReceiver;
import com.solladex.applock.receiver.StartServiceReceiver;
import com.solladex.applock.support.AppLoader;
import com.solladex.applock.support.AppLockSettings;
import com.solladex.applock.support.PatternPrefs;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class MainActivity extends Activity {
    /**
     * Request codes that tell the two LockPatternActivity uses apart in onActivityResult.
     */
    private static final int PATTERN_COMPARE = 2;
    private static final int PATTERN_CREATE = 1;
    /**
     * RESULT_FIRST_USER is 1, so this result code is 2 and does not overlap RESULT_OK or
     * RESULT_CANCELED.
     */
    private static final int RESULT_FORGOT_PATTERN = RESULT_FIRST_USER + 1;

    /**
     * onActivityResult runs before onResume, so an increment there stops onResume from launching
     * the pattern screen again: after a successful compare the count is 1, and 1 < 1 fails.
     */
    public static int attemptCount;
    /**
     * Stays null until savePattern runs in this process, and is the value passed to the compare
     * screen.
     */
    private static char[] pattern = null;
    /**
     * Package-private so that AppListActivity can show the same interstitial.
     */
    static InterstitialAd interstitialAd;
    /** Checks made so far for the app rows to finish loading before the list opens. */
    private int loadChecks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);

        StartAppAd.disableSplash();
        StartAppAd.disableAutoInterstitial();

        setContentView(R.layout.activity_main);

        // default wallpaper
        WallpaperManager wm = WallpaperManager.getInstance(this);
        // The system wallpaper is kept as the default background for the other screens.
        AppLockSettings.backgroundDrawable = wm.getDrawable();

        // Counts the attempts
        attemptCount = 0;

        // Get List Rows Data
        if (AppLoader.getRows() == null || AppLoader.getRows().isEmpty()) {
            new AppLoader(this).execute(false);
        }
        PatternPrefs.SavedPatternSettings.setAutoSaveEnabled(this, true);

        // Broadcast Listeners
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Both receivers are registered here and unregistered in onDestroy, so each create must be
        // matched by a destroy.
        registerReceiver(StartServiceReceiver.instance, screenOnFilter);

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(InstallReceiver.instance, packageFilter);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("D9865BCC51E554456E1471C8FB84640C").addTestDevice("60F7C7D05C7864FA86A40E80A1DBDECB")
                .addTestDevice("22C33CD23A0AA9B6FD6F42DAC46BAD1B").build();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent myIntent = getIntent();
        // Set by AppListActivity.onBackPressed, so going back from the list closes this activity
        // instead of asking to unlock again.
        if (myIntent.getBooleanExtra("finish_activity", false)) {
            finish();
        } else {
            AppLockSettings.load(this);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An unset preference yields "0", which selects pattern mode.
            AppLockSettings.unlockModeIndex = prefs.getString("unlock_mode_index", "0");

            sendReceiverBroadcast();

            if (AppLockSettings.unlockModeIndex.equals("0") && (attemptCount < 1)) {
                // With no pattern yet created, the create flow runs; otherwise the stored pattern
                // is compared.
                if (!AppLockSettings.createPattern) {
                    startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), PATTERN_CREATE);
                } else {
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
                    intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
                    startActivityForResult(intent, PATTERN_COMPARE);
                }
            } else if (AppLockSettings.unlockModeIndex.equals("1")) {
                Intent intent = new Intent(this, PasscodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The service flag is copied first and then all of this intent's extras are
                // forwarded, so PasscodeActivity sees the same launch context.
                intent.putExtra("com.solladex.applock.isservice", getIntent().getBooleanExtra("com.solladex.applock.isservice", false));
                intent.putExtras(getIntent());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(StartServiceReceiver.instance);
        unregisterReceiver(InstallReceiver.instance);
    }

    @Override
    public void onPause() {
        super.onPause();
        attemptCount = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PATTERN_CREATE:
                // A cancelled creation leaves attemptCount at 0, so the next resume offers
                // creation again.
                if (resultCode == RESULT_OK) {
                    attemptCount++;
                    char[] savedPattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                    savePattern(savedPattern);

                    openAppList();
                }
                break;
            case PATTERN_COMPARE:
                // Every compare result counts as an attempt before the switch; only a cancel sets
                // it back to 0 so the next resume asks again.
                attemptCount++;
                switch (resultCode) {
                    case RESULT_OK:
                        openAppList();
                        break;
                    case RESULT_CANCELED:
                        attemptCount = 0; // Reset the value
                        break;
                    case RESULT_FORGOT_PATTERN:
                        finish();
                        break;
                }
                break;
            default:
                // Any other request code closes the activity.
                finish();
        }
    }

    private void openAppList() {
        boolean isServiceCall = getIntent().getBooleanExtra("com.solladex.applock.isservice", false);
        boolean isFinish = getIntent().getBooleanExtra("finish_activity", false);

        // When the lock was raised for the service, or the activity is being closed, a successful
        // unlock only finishes and the list is not opened.
        if (isServiceCall || isFinish) {
            finish();
        } else if (!AppLoader.loaded && loadChecks++ < 300) {
            // At most 300 checks of 100 ms each, which is 30 s, posted so that the screen is not
            // held up. The list opens even if loading has not finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openAppList();
                }
            }, 100);
        } else {
            Intent myIntent = new Intent(this, AppListActivity.class);
            // Forwarding the extras lets extra_installed_app_name reach AppListActivity, which
            // uses it to scroll.
            myIntent.putExtras(getIntent());
            startActivity(myIntent);
        }
    }

    private void sendReceiverBroadcast() {
        Intent intent = new Intent("com.solladex.applock.receiver");
        intent.setClass(this, StartServiceReceiver.class);
        sendBroadcast(intent);
    }

    // keeps the new pattern and marks it as created
    private void savePattern(char[] pattern) {
        // The pattern itself is kept only in this static field, while the create_pattern flag is
        // committed through the shared preferences editor.
        MainActivity.pattern = pattern;
        AppLockSettings.prefsEditor.putBoolean("create_pattern", true);
        AppLockSettings.prefsEditor.commit();
    }
}
