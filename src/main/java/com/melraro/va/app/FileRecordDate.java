/*
 * Parcelable wrapper for a timestamp in seconds since the epoch, shown as yy-MM-dd in the default
 * time zone.
 */
package com.melraro.va.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileRecordDate implements Parcelable{
    private static final Calendar CALENDAR = Calendar.getInstance();
    private static final SimpleDateFormat FORMATER = new SimpleDateFormat("yy-MM-dd");

    public long mUTC;

    public FileRecordDate(long utc) {
        mUTC = utc;
    }

    protected FileRecordDate(Parcel in) {
        mUTC = in.readLong();
    }

    public static final Creator<FileRecordDate> CREATOR = new Creator<FileRecordDate>() {
        @Override
        public FileRecordDate createFromParcel(Parcel in) {
            return new FileRecordDate(in);
        }

        @Override
        public FileRecordDate[] newArray(int size) {
            return new FileRecordDate[size];
        }
    };

    @Override
    public String toString() {
        // Seconds are multiplied by 1000 for milliseconds; with a UTC default zone, mUTC 86400
        // formats as 70-01-02.
        CALENDAR.setTimeInMillis(mUTC * 1000L);
        return FORMATER.format(CALENDAR.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the long is written, and the Parcel constructor reads it back the same way.
        dest.writeLong(mUTC);
    }
}
