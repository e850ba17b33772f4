/*
 * Helpers that read fields from dates, format timestamps and durations, and pick a display pattern
 * by comparing two times. The Calendar and SimpleDateFormat calls use the default time zone and
 * locale. Duration text comes from app string resources read through MeetApp's context.
 */
package com.dg.newmeet.utils;

import android.provider.Settings;

import com.dg.newmeet.MeetApp;
import com.videochat.livechat.wemeet.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static int getHourOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
    /**
     * Example: 3725 seconds gives hours 1 and a remainder of 125, so 2 minutes and 5 seconds,
     * formatted with call_duration_str; under an hour, call_duration_str1 receives only minutes
     * and seconds.
     */
    public static String formatCallDuration(long seconds) {
        long hours = seconds / 3600;
        long rest = seconds % 3600;
        long minutes = rest / 60;
        long secs = rest % 60;
        if (hours > 0) {
            return String.format(MeetApp.getAppContext().getString(R.string.call_duration_str), hours, minutes, secs);
        }
        return String.format(MeetApp.getAppContext().getString(R.string.call_duration_str1), minutes, secs);
    }
    /**
     * A different year gives a full date pattern, the same calendar day gives a time-only pattern,
     * and any other day in the same year gives month-day.
     */
    public static String getDatePattern(long time, long otherTime) {
        String hourPattern;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTimeInMillis(otherTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int otherYear = otherCalendar.get(Calendar.YEAR);
        int otherMonth = otherCalendar.get(Calendar.MONTH);
        int otherDay = otherCalendar.get(Calendar.DAY_OF_MONTH);
        if (otherYear != year) {
            return "yyyy-" + "MM-dd";
        }
        // The years already match at this point, so equal month and day mean the same calendar
        // day.
        if (otherMonth == month && otherDay == day) {
            if (is24HourFormat()) {
                hourPattern = "HH";
            } else {
                hourPattern = "hh";
            }
            return hourPattern + ":mm";
        }
        return "MM-dd";
    }

    public static boolean is24HourFormat() {
        String string = Settings.System.getString(MeetApp.getAppContext().getContentResolver(), Settings.System.TIME_12_24);
        // Any value other than "24", including null when the setting is unset, counts as 12-hour.
        if ("24".equals(string)) {
            return true;
        }
        return false;
    }

    public static String formatTimestamp(long time, String pattern) {
        // A new formatter is built on each call, using the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static boolean isFuture(long time) {
        Date date = new Date(time);
        Date now = new Date(System.currentTimeMillis());
        int comparison = date.getTime() > now.getTime() ? 1 : (date.getTime() == now.getTime() ? 0 : -1);
        // A time equal to the current millisecond counts as not in the future; only a strictly
        // later time returns true.
        if (comparison <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Two calendars match when they fall on the same day of the same year and era.
     */
    public static boolean isSameDay(Calendar calendar, Calendar calendar2) {
        if (calendar == null || calendar2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        } else if (calendar.get(Calendar.ERA) == calendar2.get(Calendar.ERA) && calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) {
            return true;
        } else {
            return false;
        }
    }
    public static String formatDate(long time, String pattern) {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.getCalendar().get(Calendar.YEAR);
        return simpleDateFormat.format(date);
    }
    public static int getMinuteOfHour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }
    /**
     * Example: 3725 seconds gives 1, 2 and 5 for duration_smp_hms; 125 seconds gives 2 and 5 for
     * duration_smp_ms.
     */
    public static String formatDuration(long seconds) {
        int hours = (int) (seconds / 3600);
        int minutes = (int) ((seconds % 3600) / 60);
        int secs = (int) (seconds % 60);
        if (hours > 0) {
            return MeetApp.getAppContext().getString(R.string.duration_smp_hms, hours, minutes, secs);
        }
        return MeetApp.getAppContext().getString(R.string.duration_smp_ms, minutes, secs);
    }
}
