/*
 * Holds the full text of one /proc file, read when the object is built, and passes it through a
 * Parcel as a single string. Subclasses call one of the two constructors; readFile is also used on
 * its own by ProcessInfo.
 */
package com.solladex.applock.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The whole text of one file under /proc, read once.
 */
public abstract class ProcFile implements Parcelable
{
    /** The text of the file as it was read. */
    public final String content;

    /**
     * Reads the whole file.
     * @param path The path of the file.
     * @throws IOException If the file can't be read.
     */
    protected ProcFile(String path) throws IOException
    {
        content = readFile(path);
    }

    /**
     * Resurrect a parcelled ProcFile.
     * @param in The parcel that writeToParcel wrote.
     */
    protected ProcFile(Parcel in)
    {
        content = in.readString();
    }

    static String readFile(String path) throws IOException
    {
        // FileReader decodes with the platform default charset.
        Reader reader = new FileReader(path);
        try
        {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            // Reads in chunks of 1024 chars until read returns -1 at the end of the file.
            for (int count; (count = reader.read(buffer)) != -1; )
            {
                text.append(buffer, 0, count);
            }
            return text.toString();
        }
        finally
        {
            // Closing in finally also runs when a read throws.
            reader.close();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(content);
    }
}
