/*
 * Sets up the world the loader reads. install registers a package with a launcher activity on
 * Robolectric's package manager, and loadRows runs AppLoader to the end, the way MainActivity
 * loads its rows.
 */
package com.solladex.applock;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.solladex.applock.support.AppLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Launcher apps on Robolectric's package manager, and the app rows loaded from them. */
public final class TestApps {
    /**
     * Adds the package, an activity named package + ".Main", and a MAIN/LAUNCHER filter on that
     * activity, so launcher-activity queries find it. With system true the app carries
     * FLAG_SYSTEM.
     */
    public static void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    /** Loads the rows as MainActivity does, and waits for the loader. */
    static void loadRows() throws Exception {
        // get() blocks until the background work is done.
        new AppLoader(RuntimeEnvironment.getApplication()).execute(false).get();
        // Running the main looper lets the result step that is posted to it run too.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
