/*
 * Parses optional start and end bounds and opens a date dialog seeded with the given time and
 * limited to those bounds. It can follow that with a 24-hour time dialog, then passes the result
 * to ResultHandler after clamping it into range. One shared Calendar carries the choice from the
 * date step to the time step.
 */
package com.veltavio.fastcheck.DatePicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期（可选时分）选择框，范围限定在开始和结束时间之间；结果为 yyyy-MM-dd HH:mm:ss，清除时为空串
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String time);
    }

    private final Context context;
    private final ResultHandler handler;
    private final Date startDate;
    private final Date endDate;
    private boolean showTime;
    private boolean loop = true;
    private DatePickerDialog dialog;

    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        this.context = context;
        this.handler = handler;
        this.startDate = parse(startDate);
        this.endDate = parse(endDate);
    }

    /**
     * Patterns are tried longest first. parse reads from the start of the text, so a date-only
     * string runs out before the hour in the first two patterns and matches the third. Null, or
     * text that fits none of them, yields null, which means no bound here and the current time in
     * show.
     */
    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p, Locale.CHINA).parse(time.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public void showSpecificTime(boolean show) {
        this.showTime = show;
    }

    public void setIsLoop(boolean isLoop) {
        this.loop = isLoop;
    }

    public void show(String time) {
        // Starts at now; a parsable time replaces it.
        final Calendar c = Calendar.getInstance();
        Date current = parse(time);
        if (current != null) {
            c.setTime(current);
        }
        dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Without time selection, hour and minute become 0, so the result is midnight.
                // With it, the current values are kept as the time dialog's starting point.
                // Seconds are always 0.
                c.set(year, month, day, showTime ? c.get(Calendar.HOUR_OF_DAY) : 0, showTime ? c.get(Calendar.MINUTE) : 0, 0);
                if (showTime) {
                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            c.set(Calendar.HOUR_OF_DAY, hour);
                            c.set(Calendar.MINUTE, minute);
                            deliver(c);
                        }
                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
                } else {
                    deliver(c);
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The date picker bounds whole days only; deliver enforces the exact time.
        if (startDate != null) {
            dialog.getDatePicker().setMinDate(startDate.getTime());
        }
        if (endDate != null) {
            dialog.getDatePicker().setMaxDate(endDate.getTime());
        }
        // Clearing reports an empty string instead of a time.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "清除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                handler.handle("");
            }
        });
        dialog.show();
    }

    private void deliver(Calendar c) {
        Date picked = c.getTime();
        // Example: the end bound is noon and the user picks 18:00 on that same day; after
        // clamping, endDate itself is delivered.
        if (startDate != null && picked.before(startDate)) {
            picked = startDate;
        }
        if (endDate != null && picked.after(endDate)) {
            picked = endDate;
        }
        handler.handle(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(picked));
    }
}
