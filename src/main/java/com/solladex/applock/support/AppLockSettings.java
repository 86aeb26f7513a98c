/*
 * Keeps the app's lock settings in static fields read from the default shared preferences, so
 * other classes read them directly. load must run before the other members are used. It sets prefs
 * and prefsEditor, which save writes through, and it fills lockedPackages, which app rows check.
 * Helpers also give a package name segment, apply the screen background, and check for or ask for
 * usage-stats access on Android N and later.
 */
package com.solladex.applock.support;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.solladex.applock.AlarmController;
import com.solladex.applock.R;

import java.util.HashSet;
import java.util.Set;

public class AppLockSettings {

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static String unlockModeIndex;
    public static String alarmCountIndex;
    public static boolean preventUninstall;
    public static boolean vibrate;
    public static boolean sound;
    public static boolean alarm;
    /**
     * Starts true, so applyBackground uses the primary color until load reads the stored choice.
     */
    public static boolean backgroundEnabled = true;
    public static boolean secureMode;
    public static int lockTimeoutSeconds;
    public static Set<String> lockedPackages;
    public static Drawable backgroundDrawable;
    public static boolean createPattern;
    public static AlarmController alarmController;

    public static void load(final Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        // The mode, alarm count and timeout are stored as strings and are read with string
        // defaults.
        unlockModeIndex = prefs.getString("unlock_mode_index", "0");
        preventUninstall = prefs.getBoolean("prevent_uninstall_checkbox", true);
        vibrate = prefs.getBoolean("vibrate_checkbox", true);
        sound = prefs.getBoolean("sound_checkbox", true);
        alarm = prefs.getBoolean("alarm_checkbox", true);
        backgroundEnabled = prefs.getBoolean("background_checkbox", true);
        alarmCountIndex = prefs.getString("alarm_count_index", "3");
        createPattern = prefs.getBoolean("create_pattern", false);
        // parseInt throws NumberFormatException if the stored string is not a whole number.
        lockTimeoutSeconds = Integer.parseInt(prefs.getString("lock_timeout_index", "30"));
        lockedPackages = readLockedPackages(prefs);
    }

    public static void save() {
        // Writes the current set over the stored one. commit blocks until the write finishes, on
        // whichever thread calls save.
        prefsEditor.putStringSet("applock_locked_packages_set", lockedPackages);
        prefsEditor.commit();
    }

    public static Set<String> readLockedPackages(final SharedPreferences prefs) {
        // Copies the set, because the set that SharedPreferences returns must not be changed in
        // place. The copy can be edited freely and later saved.
        return new HashSet<>(prefs.getStringSet("applock_locked_packages_set", new HashSet<String>()));
    }

    public static String getPackageSegment(Context context) {
        String packageName = context.getPackageName();
        // Expects "com." followed by a segment and another dot. For example,
        // "com.solladex.applock" yields "solladex".
        String afterCom = packageName.substring(packageName.indexOf("com.") + 4);
        // If "com." is absent, indexOf gives -1 and the cut starts at index 3. If no dot follows
        // the segment, substring throws.
        return afterCom.substring(0, afterCom.indexOf("."));
    }

    public static void applyBackground(Context c, ViewGroup v) {
        // When backgroundEnabled is false, backgroundDrawable is shown. setBackground exists only
        // from Jelly Bean, so older versions use setBackgroundDrawable. When it is true, the
        // primary color is used.
        if (!AppLockSettings.backgroundEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackgroundDrawable(AppLockSettings.backgroundDrawable);
            } else {
                v.setBackground(AppLockSettings.backgroundDrawable);
            }
        } else {
            v.setBackgroundColor(ContextCompat.getColor(c, R.color.primary));
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        // MODE_DEFAULT means the app-op has no explicit setting, so the granted state of the
        // manifest permission decides instead.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    public static boolean needsUsageAccessPrompt(Context context) {
        // The version test runs first, so hasUsageStatsPermission is only reached on Android N and
        // later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !hasUsageStatsPermission(context);
    }

    public static void showUsageAccessDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(context.getString(R.string.allow_usage_tracking))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog has only an OK button, which opens the system screen where
                        // usage access is granted.
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        context.startActivity(intent);
                    }
                }).show();
    }
}
