package com.solladex.applock.processes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solladex.applock.processes.models.ProcessInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Debug logging helpers and a lister of launchable app processes.
 */
public class ProcessLister
{
    private static final String TAG = "AndroidProcesses";
    /**
     * debug is private and false, and nothing in this class sets it, so both logDebug methods log
     * nothing.
     */
    private static boolean debug = false;

    /**
     * Simple logging including information in debug mode.
     * @param msg The message to be displayed in logcat
     * @param args List of additional arguments to be supplied to the message param
     */
    public static void logDebug(String msg, Object... args)
    {
        if (debug)
        {
            // Formatting happens only when args are given, so a message containing '%' with no
            // args is logged unchanged.
            if (args.length != 0)
                msg = String.format(msg, args);
            Log.d(TAG, msg);
        }
    }


    /**
     * Logging including exception information in debug mode.
     * @param t The throwable exception used
     * @param msg The message to be displayed in logcat
     * @param args List of additional arguments to be supplied to the message param
     */
    public static void logDebug(Throwable t, String msg, Object... args)
    {
        if (debug)
        {
            if (args.length != 0)
                msg = String.format(msg, args);
            Log.d(TAG, msg, t);
        }
    }


    /**
     * Retrieve a list of all launchable processes.
     *
     * @param context The application context.
     * @return A list of all launchable processes.
     */
    public static List<ProcessInfo> getLaunchableProcesses(Context context)
    {
        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        File[] folders = new File("/proc").listFiles();
        PackageManager packageManager = context.getPackageManager();

        // Get all sub-folders in /proc
        for (File f : folders)
        {
            if (!f.isDirectory())
                continue; // Skip non-folders

            int pid = 0;
            try
            {
                // Only numeric folder names are process IDs. Names such as "self" fall into the
                // catch and are skipped.
                pid = Integer.parseInt(f.getName());
            }
            catch (NumberFormatException e)
            {
                continue; // This folder is not a PID folder.
            }

            try
            {
                ProcessInfo info = new ProcessInfo(pid);

                if (info.foreground)
                {
                    // UIDs 1000 to 9999 belong to the system. A ':' in the name marks an app's
                    // secondary process. Without a launch intent there is no activity to open.
                    if ((info.uid >= 1000 && info.uid <= 9999)
                            || info.name.contains(":")
                            || packageManager.getLaunchIntentForPackage(info.getPackageName())
                            == null)
                    {
                        continue; // Does not have a launchable activity or is not an app.
                    }

                    processes.add(info);
                }

            }
            catch (ProcessInfo.InvalidProcessException e)
            {
            }
            catch (IOException e)
            {
                // Read errors reach only the debug log, and that PID is left out of the result.
                logDebug(e, "Error reading from /proc/%d.", pid);
            }
        }

        return processes;
    }
}
