/*
 * Turns a date or time string into a short relative label in Chinese. friendly_time uses toDate to
 * parse the input, then picks a label by comparing the time with now and with today's midnight.
 */
package com.veltavio.fastcheck.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringsUtils {

    /**
     * 以友好的方式显示时间：刚刚、n分钟前、n小时前、昨天、前天、n天前，更早的显示日期；
     * 无法解析时原样返回
     */
    public static String friendly_time(String sdate) {
        Date time = toDate(sdate);
        if (time == null) {
            return sdate == null ? "" : sdate;
        }
        // Times later than now give a negative difference and so also produce the "刚刚" label.
        Calendar now = Calendar.getInstance();
        long diff = now.getTimeInMillis() - time.getTime();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Times since today's midnight are labelled by elapsed minutes or hours, with the result
        // rounded down. For example, 3 h 59 min ago gives 3 hours.
        if (time.getTime() >= today.getTimeInMillis()) {
            if (diff < 60000L) {
                return "刚刚";
            }
            if (diff < 3600000L) {
                return diff / 60000L + "分钟前";
            }
            return diff / 3600000L + "小时前";
        }
        // Subtracting 1 ms puts an exact midnight into the later day. A time exactly 24 h before
        // today's midnight gives (86400000 - 1) / 86400000 + 1 = 1, which is yesterday. One
        // millisecond earlier gives 2.
        long days = (today.getTimeInMillis() - time.getTime() - 1) / 86400000L + 1;
        if (days == 1) {
            return "昨天";
        }
        if (days == 2) {
            return "前天";
        }
        // From 3 to 10 days the label is a day count; anything older shows the plain date.
        if (days <= 10) {
            return days + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(time);
    }

    private static Date toDate(String sdate) {
        if (sdate == null) {
            return null;
        }
        // The patterns are tried from longest to shortest. The parse(String) overload may ignore
        // trailing text, so a longer string can still match a shorter pattern.
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(p, Locale.CHINA).parse(sdate.trim());
            } catch (ParseException ignored) {
            }
        }
        try {
            // As a last resort, a plain number is read as epoch milliseconds.
            return new Date(Long.parseLong(sdate.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
