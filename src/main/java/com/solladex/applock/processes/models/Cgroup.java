package com.solladex.applock.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An in-memory copy of /proc/$pid/cgroup.
 */
public final class Cgroup
        extends ProcFile
{
    /** A list of each entry in the Cgroup for the PID specified. */
    public final ArrayList<CgroupEntry> entries;

    /**
     * A Cgroup read from the given file.
     * @param path The path of the cgroup file.
     * @throws IOException If there's an error reading the /proc/$pid/cgroup file.
     */
    private Cgroup(String path) throws IOException
    {
        super(path);

        // Each line looks like "3:cpu,cpuacct:/bg_non_interactive". Lines CgroupEntry rejects are
        // dropped, so entries can be shorter than lines.
        String[] lines = content.split("\n");
        entries = new ArrayList<CgroupEntry>();

        for (String line : lines)
        {
            try
            {
                entries.add(new CgroupEntry(line));
            }
            catch (Exception e)
            {
                // Ignored, skip this entry.
            }
        }
    }


    /**
     * Resurrect a parcelled Cgroup.
     * @param in The parcel to resurrect the Cgroup from.
     */
    private Cgroup(Parcel in)
    {
        super(in);
        // The read order must match writeToParcel: superclass data first, then the entries list.
        this.entries = in.createTypedArrayList(CgroupEntry.CREATOR);
    }


    /**
     * Read in /proc/$pid/cgroup for a given PID.
     * @param pid PID of the Cgroup.
     * @return The Cgroup object of the PID passed in.
     * @throws IOException If there's an error reading the /proc/$pid/cgroup file.
     */
    public static Cgroup forPid(int pid) throws IOException
    {
        return new Cgroup(String.format("/proc/%d/cgroup", pid));
    }


    /**
     * Find a Cgroup entry with the given name/subsystem.
     * @param name The Cgroup entry name/subsystem to find.
     * @return The Cgroup entry with the given name/subsystem, or null if none found.
     */
    public CgroupEntry findEntry(String name)
    {
        for (CgroupEntry entry : entries)
        {
            // subsystems is comma-separated, so "cpu" matches an entry listing "cpu,cpuacct". Only
            // exact names match, and the first matching entry in file order wins.
            for (String subsystem : entry.subsystems.split(","))
            {
                if (subsystem.equals(name))
                {
                    return entry;
                }
            }
        }

        return null;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Written after the superclass data, in the order the Parcel constructor reads it back.
        dest.writeTypedList(entries);
    }


    public static final Parcelable.Creator<Cgroup> CREATOR =
            new Parcelable.Creator<Cgroup>() {
                @Override
                public Cgroup createFromParcel(Parcel in) {
                    return new Cgroup(in);
                }

                @Override
                public Cgroup[] newArray(int size) {
                    return new Cgroup[size];
                }
            };
}
