/*
 * Parses one cgroup line into its numeric ID, subsystem list and group path, and carries it
 * through a Parcel. The constructor that takes a line is the only public way to build one; the
 * private Parcel constructor and CREATOR rebuild it from what writeToParcel wrote.
 */
package com.solladex.applock.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of /proc/$pid/cgroup: "id:subsystems:group", for example "3:cpu,cpuacct:/bg_non_interactive".
 */
public final class CgroupEntry implements Parcelable
{
    public final int id;
    /** Comma-separated subsystem names, for example "cpu,cpuacct". */
    public final String subsystems;
    /** The group's path, for example "/bg_non_interactive". */
    public final String group;

    /**
     * @param line One line of the cgroup file.
     * @throws IllegalArgumentException If the line is not of the form "id:subsystems:group".
     */
    public CgroupEntry(String line)
    {
        // The limit of 3 keeps any further ':' inside the group path and keeps an empty trailing
        // group as "".
        String[] fields = line.split(":", 3);
        if (fields.length != 3)
        {
            throw new IllegalArgumentException("Not a cgroup line: " + line);
        }
        // A non-numeric ID throws NumberFormatException, which is also an
        // IllegalArgumentException.
        id = Integer.parseInt(fields[0]);
        subsystems = fields[1];
        group = fields[2];
    }

    private CgroupEntry(Parcel in)
    {
        // Reads in the order writeToParcel writes: the int first, then the two strings.
        id = in.readInt();
        subsystems = in.readString();
        group = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeString(subsystems);
        dest.writeString(group);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator<CgroupEntry> CREATOR =
            new Parcelable.Creator<CgroupEntry>() {
                @Override
                public CgroupEntry createFromParcel(Parcel in) {
                    return new CgroupEntry(in);
                }

                @Override
                public CgroupEntry[] newArray(int size) {
                    return new CgroupEntry[size];
                }
            };
}
