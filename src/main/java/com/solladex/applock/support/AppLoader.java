/*
 * Builds the list of launchable apps on a background thread, split into a recommended section and
 * the rest. doInBackground queries and sorts the launcher activities, turns each one into an
 * AppInfoItem, and publishes the result to the static rows field. onPostExecute then runs on the
 * main thread and shows a toast if no rows were produced. rows, recommendedApps and the loaded
 * flag are static and shared by every instance, and loaded is set after each load attempt whether
 * or not it found apps.
 */
package com.solladex.applock.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solladex.applock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLoader extends AsyncTask<Boolean, Void, Boolean> {
    /**
     * labelNames and packageNames are matched by index: an app whose label equals entry i, or
     * whose package equals entry i, gets the subtext chosen for branch i below.
     */
    private final static ArrayList<String> labelNames;
    private final static ArrayList<String> packageNames;
    private final Context context;
    private static ArrayList<ListEntry> rows;
    private static ArrayList<AppInfoItem> recommendedApps;
    /**
     * Stays false until the first load attempt finishes, and becomes true even when that attempt
     * found no rows.
     */
    public static Boolean loaded;

    static {
        labelNames = new ArrayList<>();
        labelNames.add("Gallery");
        labelNames.add("Internet");
        labelNames.add("Messaging");
        labelNames.add("Mobile Hotspot");
        labelNames.add("Phone");
        labelNames.add("Photos");
        labelNames.add("Play Store");
        labelNames.add("Settings");

        packageNames = new ArrayList<>();
        packageNames.add("com.sec.android.gallery3d");
        packageNames.add("com.sec.android.sbrowser");
        packageNames.add("com.android.mms");
        packageNames.add("com.android.settings");
        packageNames.add("com.android.contacts");
        packageNames.add("com.android.plus");
        packageNames.add("com.android.vending");
        packageNames.add("com.android.settings");

        loaded = false;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        return loadApps(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showErrorIfFailed(result);
    }

    public AppLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the rows of the last finished load, so it may be empty before loading completes.
     */
    public static ArrayList<ListEntry> getRows() {
        // Creating the list lazily means callers never get null, even before any load has run.
        if (rows == null) {
            rows = new ArrayList<ListEntry>();
        }
        return rows;
    }

    protected Boolean loadApps(Boolean... params) {
        Boolean result = queryLauncherApps();
        loaded = true;
        return result;
    }

    protected void showErrorIfFailed(Boolean result) {
        // result is false only when the finished list has no rows at all.
        if (!result) {
            Toast.makeText(context, "Apps could not be loaded!", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean queryLauncherApps() {
        final PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Flag 0 asks for every matching activity with no extra filtering, so an app with several
        // launcher activities gives several rows.
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        // Items are added in this sorted order, so the sort also fixes the order inside both
        // sections.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        // A new list is filled here and only then put in place of the shared one, so that a screen
        // showing the rows never reads them while this thread changes them.
        ArrayList<ListEntry> newRows = new ArrayList<ListEntry>(apps.size());

        // The static list is reused across loads and cleared here, so entries from an earlier run
        // do not carry over.
        if (recommendedApps == null) {
            recommendedApps = new ArrayList<>();
        } else {
            recommendedApps.clear();
        }

        if (apps != null) {
            for (ResolveInfo app : apps) {
                final AppInfoItem item = new AppInfoItem(new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name));
                item.label = app.loadLabel(packageManager);
                item.icon = app.loadIcon(packageManager);
                item.packageName = app.activityInfo.applicationInfo.packageName;
                // Tests the FLAG_SYSTEM bit of the application flags, which picks the system or
                // installed subtext.
                boolean isSystemApp = (app.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                boolean isRecommendedApp = false;
                if (!recommendedApps.contains(item) && (labelNames.contains(item.label) || packageNames.contains(item.packageName))) {
                    isRecommendedApp = true;
                }
                if (isRecommendedApp) {
                    if (item.label.equals(labelNames.get(0)) || item.packageName.equals(packageNames.get(0))) {
                        item.subtext = getAppTypeLabel(isSystemApp);
                    }
                    if (item.label.equals(labelNames.get(1)) || item.packageName.equals(packageNames.get(1))) {
                        item.subtext = getAppTypeLabel(isSystemApp);
                    } else if (item.label.equals(labelNames.get(2)) || item.packageName.equals(packageNames.get(2))) {
                        item.subtext = getAppTypeLabel(isSystemApp);
                    } else if (item.label.equals(labelNames.get(3)) || item.packageName.equals(packageNames.get(3))) {
                        item.subtext = context.getResources().getString(R.string.settings);
                    } else if (item.label.equals(labelNames.get(4)) || item.packageName.equals(packageNames.get(4))) {
                        item.subtext = getAppTypeLabel(isSystemApp);
                    } else if (item.label.equals(labelNames.get(5)) || item.packageName.equals(packageNames.get(5))) {
                        item.subtext = getAppTypeLabel(isSystemApp);
                    } else if (item.label.equals(labelNames.get(6)) || item.packageName.equals(packageNames.get(6))) {
                        item.subtext = context.getResources().getString(R.string.play_store);
                    } else if (item.label.equals(labelNames.get(7)) || item.packageName.equals(packageNames.get(7))) {
                        item.subtext = context.getResources().getString(R.string.settings);
                    }
                    recommendedApps.add(item);
                } else if (!item.packageName.equals(context.getPackageName())) {
                    item.subtext = getAppTypeLabel(isSystemApp);
                    newRows.add(item);
                }
            }
        }

        // With recommended apps, the layout becomes header, recommended items, second header, then
        // the rest. For example, 2 recommended and 5 others give a header at 0, recommended at
        // 1–2, the second header at 3 and the others at 4–8. With no recommended apps, no headers
        // are added.
        if (!recommendedApps.isEmpty()) {
            newRows.add(0, new SectionHeaderItem(context.getResources().getString(R.string.recommended)));
            newRows.addAll(1, recommendedApps);
            newRows.add(recommendedApps.size() + 1, new SectionHeaderItem(context.getResources().getString(R.string.apps)));
        }

        rows = newRows;
        return !rows.isEmpty();
    }

    private String getAppTypeLabel(boolean isSystemApp) {
        // Resolves the label from resources on each call, so it follows the current locale.
        return (isSystemApp) ? context.getResources().getString(R.string.system_app) : context.getResources().getString(R.string.installed_app);
    }
}
