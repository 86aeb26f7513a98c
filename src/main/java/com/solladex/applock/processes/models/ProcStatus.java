package com.solladex.applock.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

/**
 * An in-memory copy of /proc/$pid/status.
 */
public final class ProcStatus
        extends ProcFile {
    private static final String VALUE_SEPARATOR = ":";


    /**
     * A ProcStatus read from the given file.
     *
     * @param path The path of the status file.
     * @throws IOException If there's an error reading the /proc/$pid/status file.
     */
    private ProcStatus(String path) throws IOException {
        super(path);
    }


    /**
     * Resurrect a parcelled ProcStatus.
     *
     * @param in The Parcel to resurrect the ProcStatus from.
     */
    private ProcStatus(Parcel in) {
        super(in);
    }


    /**
     * Reads in /proc/$pid/status for a given PID.
     *
     * @param pid The PID of the ProcStatus.
     * @return The ProcStatus object of the PID passed in.
     * @throws IOException If there's an error reading the /proc/$pid/status file.
     */
    public static ProcStatus forPid(int pid) throws IOException {
        return new ProcStatus(String.format("/proc/%d/status", pid));
    }


    /**
     * Gets the value for a given key in /proc/$pid/status.
     *
     * @param keyName Name of the key to get the value for.
     * @return An String with the value for the given key, or null if the key is not present.
     */
    public String getValue(String keyName) {
        for (String line : content.split("\n")) {
            // The key must match the line start exactly, including case. The appended ':' keeps a
            // key like "Vm" from matching "VmRSS:".
            if (line.startsWith(keyName + VALUE_SEPARATOR)) {
                // For example, "Uid:\t10057\t10057" gives "10057\t10057". A line holding only the
                // key has no second element and throws ArrayIndexOutOfBoundsException.
                return line.split(keyName + VALUE_SEPARATOR)[1].trim();
            }
        }

        return null;
    }


    /**
     * Returns the user ID for the process, the first value of the "Uid" line.
     *
     * @return The user ID of the process, or -1 if it cannot be read.
     */
    public int getUid() {
        int uid = -1;

        try {
            // The first number is the real UID. A missing Uid line (null) or a non-numeric value
            // both end in the catch and give -1.
            uid = Integer.parseInt(getValue("Uid").split("\\s+")[0]);
        } catch (Exception e) {
            // Leave uid at default (-1)
        }

        return uid;
    }


    public static final Parcelable.Creator<ProcStatus> CREATOR =
            new Parcelable.Creator<ProcStatus>() {
                @Override
                public ProcStatus createFromParcel(Parcel in) {
                    return new ProcStatus(in);
                }

                @Override
                public ProcStatus[] newArray(int size) {
                    return new ProcStatus[size];
                }
            };
}
