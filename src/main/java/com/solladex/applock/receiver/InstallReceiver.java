/*
 * Handles boot and package broadcasts. Boot is handed to StartServiceReceiver; every other
 * broadcast reloads the app rows through AppLoader, and a fresh install also opens MainActivity
 * with the new package's name.
 */
package com.solladex.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solladex.applock.MainActivity;
import com.solladex.applock.support.AppLoader;

/**
 * Reloads the app rows when a package is added or removed. A newly installed app opens the lock
 * screen, which then scrolls the list to it. At boot it starts the lock service.
 */
public class InstallReceiver extends BroadcastReceiver {
    /**
     * Shared instance, also called directly to hand on a broadcast.
     */
    public static final InstallReceiver instance = new InstallReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            StartServiceReceiver.instance.onReceive(context, intent);
            return;
        }
        new AppLoader(context).execute(false);

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            Intent lockIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The data URI is "package:<name>", so the scheme-specific part is the package name,
            // for example "com.example.zoo".
            lockIntent.putExtra("extra_installed_app_name", intent.getData().getSchemeSpecificPart());
            context.startActivity(lockIntent);
        }
    }
}
