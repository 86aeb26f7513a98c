/*
 * Polls the front package about once a second on the main thread and opens the lock screen when a
 * locked app newly comes to the front. onStartCommand reloads AppLockSettings, finds the package
 * of the uninstall screen and restarts the self-posting checkTask. checkFront gets the front app
 * from findFrontPackage, which reads usage events from Android N on and the process list before
 * that. The unlocked map and pendingPackage carry state from one check to the next: a locked app
 * is let through once right after this app's screens, or if it was left no longer than the lock
 * timeout ago.
 */
package com.solladex.applock;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.solladex.applock.processes.ProcessLister;
import com.solladex.applock.processes.models.ProcessInfo;
import com.solladex.applock.support.AppLockSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the app in front about once a second. When a locked app comes to the front, it opens
 * MainActivity with "com.solladex.applock.isservice", which asks for the pattern or passcode. The
 * unlock shows as the front passing from this app's screens to the locked app, which is then not
 * asked for again until it has been left for longer than the lock timeout.
 */
public class AppLockService extends Service {
    private static final long CHECK_INTERVAL_MILLIS = 1000;
    /** How far back the usage events are searched for the last move to the front. */
    private static final long EVENT_WINDOW_MILLIS = 10000;

    /**
     * Created on the thread that creates the service, so every check runs there; the loop stops
     * only through removeCallbacks.
     */
    private final Handler handler = new Handler();
    /** Unlocked packages, with the time they were last in front or left. */
    private final Map<String, Long> unlocked = new HashMap<String, Long>();
    /**
     * The package seen in front at the last check; only a change from it is acted on.
     */
    private String frontPackage;
    /**
     * The locked app the lock screen was last opened for; it is let through when it comes right
     * after this app's own screens.
     */
    private String pendingPackage;
    /**
     * Package of the activity that handles ACTION_DELETE for this app, or null if none resolves;
     * it counts as locked while preventUninstall is set.
     */
    private String installerPackage;

    /**
     * Reposts itself after every check, so there is one check about every CHECK_INTERVAL_MILLIS
     * until the callbacks are removed.
     */
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            checkFront();
            handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are reloaded on every start, so sending the start broadcast again applies a
        // changed lock list or changed options.
        AppLockSettings.load(this);
        ResolveInfo installer = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())), 0);
        installerPackage = installer != null ? installer.activityInfo.packageName : null;
        // Removing first keeps a repeated start from running two check loops at once.
        handler.removeCallbacks(checkTask);
        handler.post(checkTask);
        // START_STICKY has the system recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkFront() {
        String front = findFrontPackage();
        // A null result (nothing found) and an unchanged front are ignored, so the lock screen
        // opens once per arrival and not every second.
        if (front == null || front.equals(frontPackage)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        String previous = frontPackage;
        frontPackage = front;
        // Stamps the time an unlocked app is left; the timeout counts from this moment.
        if (unlocked.containsKey(previous)) {
            unlocked.put(previous, now);
        }
        // This app's own screens never lock, and pendingPackage is kept while they are in front so
        // that the unlock can be recognised.
        if (front.equals(getPackageName()) || !isLocked(front)) {
            return;
        }
        Long left = unlocked.get(front);
        boolean justUnlocked = front.equals(pendingPackage) && getPackageName().equals(previous);
        // Example with a 30 s timeout: Notes left at 100 000 ms and back at 120 000 ms gives 20
        // 000 ≤ 30 000, so it stays open; coming back at 131 000 ms locks it.
        if (justUnlocked || (left != null && now - left <= AppLockSettings.lockTimeoutSeconds * 1000L)) {
            unlocked.put(front, now);
            pendingPackage = null;
            return;
        }
        // With the entry gone, leaving for the lock screen stamps nothing, so an old entry can't
        // let the app back in within the timeout without the pattern.
        unlocked.remove(front);
        pendingPackage = front;
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.solladex.applock.isservice", true);
        startActivity(intent);
    }

    private boolean isLocked(String packageName) {
        return AppLockSettings.lockedPackages.contains(packageName)
                || (AppLockSettings.preventUninstall && packageName.equals(installerPackage));
    }

    private String findFrontPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return AppLockSettings.hasUsageStatsPermission(this) ? lastMovedToFront() : null;
        }
        String front = null;
        // Before N, the first locked launchable process is returned; if none is locked, the last
        // one listed is returned, or null for an empty list.
        for (ProcessInfo process : ProcessLister.getLaunchableProcesses(this)) {
            front = process.getPackageName();
            if (isLocked(front)) {
                break;
            }
        }
        return front;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private String lastMovedToFront() {
        UsageStatsManager usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Only the last EVENT_WINDOW_MILLIS are searched; with no move to the front in that span
        // the result is null and checkFront does nothing.
        UsageEvents events = usageStats.queryEvents(now - EVENT_WINDOW_MILLIS, now);
        // One Event object is reused; getNextEvent fills it in place.
        UsageEvents.Event event = new UsageEvents.Event();
        String front = null;
        while (events.getNextEvent(event)) {
            // The last MOVE_TO_FOREGROUND the iterator gives is kept.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                front = event.getPackageName();
            }
        }
        return front;
    }
}
