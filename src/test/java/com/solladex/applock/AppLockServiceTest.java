/*
 * Robolectric tests of AppLockService and the two receivers. Setup grants usage access, saves
 * com.example.notes as the only locked package and runs AsyncTasks inline. startService goes
 * through StartServiceReceiver and then builds and starts the service; moveToFront adds one usage
 * event and advances the main looper by one second, so exactly one check runs. The install test
 * hands package broadcasts to InstallReceiver and checks the reloaded rows and the lock screen
 * that opens.
 */
package com.solladex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.solladex.applock.receiver.InstallReceiver;
import com.solladex.applock.receiver.StartServiceReceiver;
import com.solladex.applock.support.AppInfoItem;
import com.solladex.applock.support.AppLoader;
import com.solladex.applock.support.ListEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Collections;

/** Locking apps in the background, and the receivers that start it and follow installs. */
@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events start two seconds back, inside the service's ten-second event window, and each is one
     * millisecond later than the last, so the newest one added is the last move to the front.
     */
    private long eventTime = System.currentTimeMillis() - 2000;

    @Before
    public void allowUsageAccessAndLockNotes() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("applock_locked_packages_set", Collections.singleton("com.example.notes")).commit();
        // AsyncTasks run on the calling thread, so AppLoader's row loads finish before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void startService() {
        app.sendBroadcast(new Intent("com.solladex.applock.receiver").setClass(app, StartServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric startService only records the intent, so the service is built and
        // started here with that intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AppLockService.class, service).create().startCommand(0, 1);
    }

    /** Moves the package to the front, lets the service look, and returns the lock screen it opened. */
    private Intent moveToFront(String packageName) {
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usageStats).addEvent(packageName, eventTime++, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // One second lets checkTask run once, matching CHECK_INTERVAL_MILLIS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void locksALockedAppInFrontUntilUnlockedAndAgainAfterTheTimeout() {
        startService();
        // Other is not locked, so nothing opens.
        assertNull(moveToFront("com.example.other"));
        Intent lock = moveToFront("com.example.notes");
        assertEquals(MainActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("com.solladex.applock.isservice", false));

        // This app's own screen is in front, as it is after the lock screen opens, and it never
        // locks.
        assertNull(moveToFront(app.getPackageName()));
        // Notes coming after this app's screen, while Notes is pending, counts as unlocked.
        assertNull(moveToFront("com.example.notes"));
        assertNull(moveToFront("com.example.other"));
        // Back within the timeout after being left, Notes stays open.
        assertNull(moveToFront("com.example.notes"));
        assertNull(moveToFront("com.example.other"));
        // After 31 more seconds, Notes, left when Other came to the front, is past the timeout and
        // locks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(moveToFront("com.example.notes").getBooleanExtra("com.solladex.applock.isservice", false));
        assertNull(moveToFront("com.example.other"));
        // No unlock followed, so Notes locks again on its next arrival.
        assertTrue(moveToFront("com.example.notes").getBooleanExtra("com.solladex.applock.isservice", false));
    }

    @Test
    public void preventUninstallLocksTheInstaller() {
        // An uninstall activity with an ACTION_DELETE filter for package: URIs, so the service's
        // resolveActivity finds it as the installer.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Uninstall");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DELETE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        startService();
        // With the settings as they stand here, the installer is locked.
        assertTrue(moveToFront("com.android.packageinstaller").getBooleanExtra("com.solladex.applock.isservice", false));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prevent_uninstall_checkbox", false).commit();
        // Restarting reloads the settings with preventUninstall now off.
        startService();
        // Moving Other to the front first makes the installer's return a change of front, the only
        // case checkFront acts on.
        assertNull(moveToFront("com.example.other"));
        assertNull(moveToFront("com.android.packageinstaller"));
    }

    /**
     * Tells whether AppLoader's current rows include an app row for the package.
     */
    private static boolean hasRow(String packageName) {
        for (ListEntry row : AppLoader.getRows()) {
            if (row instanceof AppInfoItem && packageName.equals(((AppInfoItem) row).packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Robolectric registers manifest receivers without their data schemes, so it can't deliver a
     * package broadcast itself: the test checks that the manifest's filter takes it, then hands it
     * on as the system does.
     */
    private void deliver(Intent broadcast) {
        assertEquals(InstallReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);
        InstallReceiver.instance.onReceive(app, broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newAppReloadsRowsAndOpensTheLockScreenAndTheListScrollsToIt() throws Exception {
        // Twenty other apps are installed and loaded before Zoo.
        for (int i = 0; i < 20; i++) {
            TestApps.install("com.example.app" + i, "App " + i, false);
        }
        TestApps.loadRows();
        TestApps.install("com.example.zoo", "Zoo", false);
        // Zoo was installed after the rows were loaded, so a row for it after the broadcast shows
        // that the rows were reloaded.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zoo")));
        assertTrue(hasRow("com.example.zoo"));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("com.example.zoo", lock.getStringExtra("extra_installed_app_name"));

        // The lock intent, retargeted at AppListActivity, carries extra_installed_app_name into
        // the list screen.
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class, lock.setClass(app, AppListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView listView = (ListView) list.findViewById(R.id.list_view);
        // After two seconds, the last row of the list is expected to be visible.
        assertEquals(listView.getCount() - 1, listView.getLastVisiblePosition());

        shadowOf(app.getPackageManager()).deletePackage("com.example.zoo");
        // Removing a package also reloads the rows.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.zoo")));
        assertFalse(hasRow("com.example.zoo"));
        assertEquals(listView.getCount(), listView.getAdapter().getCount()); // not changed under the list on screen
    }
}
