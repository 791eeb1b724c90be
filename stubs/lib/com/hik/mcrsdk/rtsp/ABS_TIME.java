// Stand-in for the absolute-time struct of Hikvision's native RTSP SDK (com.hik.mcrsdk.rtsp.ABS_TIME).
package com.hik.mcrsdk.rtsp;

import java.util.Calendar;

public class ABS_TIME {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /** Milliseconds since the epoch in the default time zone (month counts from 1). */
    public long toMillis() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }
}
