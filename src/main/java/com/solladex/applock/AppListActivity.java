/*
 * Shows the app rows loaded by AppLoader as a list in which each tap toggles a row's selection,
 * and writes the selection back when the screen is left. On create it colors the status and action
 * bars, applies the saved background and loads a banner ad. If the rate dialog is not due, it also
 * shows MainActivity's shared interstitial when that is loaded, or a StartApp splash otherwise.
 * Every resume reloads settings, rebuilds the adapter from AppLoader's rows and may scroll to a
 * package named in the launch intent. Every pause saves settings and notifies
 * StartServiceReceiver, and Back sends control to MainActivity with a flag that makes it close.
 */
package com.solladex.applock;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solladex.applock.receiver.StartServiceReceiver;
import com.solladex.applock.support.AppLoader;
import com.solladex.applock.support.AppLockSettings;
import com.solladex.applock.support.ListEntry;
import com.solladex.applock.support.RateDialogHelper;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;

public class AppListActivity extends AppCompatActivity {
    private AppListAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStatusBarColor();
        setContentView(R.layout.activity_app_list);
        applyActionBarColor();

        AppLockSettings.applyBackground(this, (RelativeLayout) findViewById(R.id.applist_activity_layout));

        AdView adMobView = (AdView) findViewById(R.id.adMobView);
        // Requests from the emulator and the listed device IDs are treated as test devices, so
        // those devices receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("D9865BCC51E554456E1471C8FB84640C").addTestDevice("60F7C7D05C7864FA86A40E80A1DBDECB")
                .addTestDevice("22C33CD23A0AA9B6FD6F42DAC46BAD1B").build();

        adMobView.loadAd(adRequest);

        // Automatic splash and interstitial display are turned off so that StartApp ads appear
        // only where this class calls for them.
        StartAppAd.disableSplash();
        StartAppAd.disableAutoInterstitial();

        // An ad is shown only when the rate dialog is not due, so the ad and the dialog are not
        // both raised at start.
        if (!RateDialogHelper.getInstance().shouldShowRateDialog(this)) {
            // The interstitial is a static field set in MainActivity.onCreate, so it is null if
            // that has not run in this process; it is also skipped until loading has finished.
            if (MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
                MainActivity.interstitialAd.show();
            } else {
                try {
                    // A failing splash is caught and printed so that it cannot abort onCreate.
                    StartAppAd.showSplash(this, savedInstanceState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are reloaded on every resume, so the rows read the most recently saved state.
        AppLockSettings.load(this);

        // Retrieve Loaded Rows
        ArrayList<ListEntry> rows = AppLoader.getRows();

        listView = (ListView) findViewById(R.id.list_view);
        // The adapter is rebuilt on each resume from the shared row list that AppLoader filled, so
        // the list is not cached across pauses.
        adapter = new AppListAdapter(this, R.layout.row_list, rows);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap changes only the adapter's selection; it is persisted when onPause calls
                // AppLockSettings.save.
                adapter.toggleSelection(position);
            }
        });

        adapter.notifyDataSetChanged();

        // now scroll it to the installed app name
        String installedAppName = getIntent().getStringExtra("extra_installed_app_name");
        if (installedAppName != null && !installedAppName.isEmpty()) {
            // The extra is looked up as a package in the adapter, and the returned position is
            // scrolled to an offset of 0, which puts that row at the top of the list.
            int index = adapter.getPositionOfPackage(installedAppName);
            listView.smoothScrollToPositionFromTop(index, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Settings are written before StartServiceReceiver is notified, so the saved selection is
        // in place when the broadcast goes out.
        AppLockSettings.save();
        sendReceiverBroadcast();
    }

    @Override
    public void onBackPressed() {
        // This does not simply pop the screen. CLEAR_TOP removes the activities above an existing
        // MainActivity in the task, and the finish_activity extra makes MainActivity.onResume call
        // finish.
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("finish_activity", true);
        startActivity(myIntent);
    }

    private void sendReceiverBroadcast() {
        Intent intent = new Intent("com.solladex.applock.receiver");
        // Naming the receiver class makes the broadcast explicit, so it reaches only
        // StartServiceReceiver.
        intent.setClass(this, StartServiceReceiver.class);
        sendBroadcast(intent);
    }

    private void applyStatusBarColor() {
        // Only for API 21+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }
    }

    private void applyActionBarColor() {
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the theme has none, in which case no color is set.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primary)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection in Action bar
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                // Settings opens first and the ad is then shown over it, using the interstitial if
                // loaded and StartApp otherwise.
                if (MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
                    MainActivity.interstitialAd.show();
                } else {
                    StartAppAd.showAd(this);
                }
                return false;

            case R.id.action_more_games:
                // Builds a Play Store search for the publisher name that
                // AppLockSettings.getPackageSegment derives from this context.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + AppLockSettings.getPackageSegment(this)));
                startActivity(intent);
                return false;

            case R.id.action_share:
                // The app's label becomes the prefix of the shared text, followed by the store
                // link built from this package name.
                String title = getString(getApplicationInfo().labelRes);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, title + ": https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(sharingIntent, ""));
                return super.onOptionsItemSelected(item);

            case R.id.action_pro:
                // Opens the store listing for the paid package.
                Uri uri = Uri.parse("market://details?id=com.solladex.applock.paid");
                Intent intentPro = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intentPro);
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
