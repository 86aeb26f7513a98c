/*
 * Reads a process's cmdline, status and cgroup files to describe it as an app process, and rejects
 * names that don't look like app package names. The cmdline check runs first, so a process that is
 * not an app process fails before the other files are read.
 */
package com.solladex.applock.processes.models;

import java.io.IOException;

/**
 * An app process read from /proc/$pid: its name, user ID and whether it runs in the foreground.
 */
public class ProcessInfo
{
    public final int pid;
    /** The process name, up to the first NUL of /proc/$pid/cmdline, for example "com.example.app:remote". */
    public final String name;
    public final int uid;
    /** False when the "cpu" cgroup of the process is a background group such as /bg_non_interactive. */
    public final boolean foreground;

    /**
     * @param pid The process ID.
     * @throws IOException If a file of the process can't be read.
     * @throws InvalidProcessException If the process is no app process: its name is empty, a path
     * or has no dot, as daemons and kernel threads have.
     */
    public ProcessInfo(int pid) throws IOException, InvalidProcessException
    {
        this.pid = pid;
        String cmdline = ProcFile.readFile(String.format("/proc/%d/cmdline", pid));
        // Arguments in cmdline are separated by NUL; without a NUL the whole text is the name.
        int end = cmdline.indexOf('\0');
        name = (end >= 0 ? cmdline.substring(0, end) : cmdline).trim();
        if (name.isEmpty() || name.contains("/") || !name.contains("."))
        {
            throw new InvalidProcessException(pid);
        }
        uid = ProcStatus.forPid(pid).getUid();
        CgroupEntry cpu = Cgroup.forPid(pid).findEntry("cpu");
        // A process with no cpu cgroup entry counts as foreground.
        foreground = cpu == null || !cpu.group.endsWith("bg_non_interactive");
    }

    /**
     * @return The name up to a ':', which separates an app's secondary process names.
     */
    public String getPackageName()
    {
        // "com.example.app:remote" gives "com.example.app"; a name without ':' is returned whole.
        return name.split(":")[0];
    }

    public static class InvalidProcessException extends Exception
    {
        public InvalidProcessException(int pid)
        {
            super("Not an app process: " + pid);
        }
    }
}
