package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.TypedValue;

import com.talvonia.colors.comm.AsciiEncoder;
import com.talvonia.colors.entity.TimeEntity;

/**
 * Size, date and time helpers for the schedule views.
 */
final class ScheduleUtils {

    /**
     * Days of each month of a year-less calendar; February keeps its 29th.
     */
    private static final int[] DAYS_IN_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private ScheduleUtils() {
    }

    static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Month index 0-11.
     */
    static int getDaysInMonth(int month) {
        // A month outside 0-11 throws ArrayIndexOutOfBoundsException.
        return DAYS_IN_MONTH[month];
    }

    /**
     * True when day lies from start to end, both included. An end before the start wraps past
     * December: Nov 20 to Feb 3 holds Jan 5.
     */
    static boolean isInRange(CalendarDate day, CalendarDate start, CalendarDate end) {
        // When start and end are equal this is not true, so the range holds just that one day.
        if (end.isBefore(start)) {
            return day.isAfterOrEqual(start) || day.isBeforeOrEqual(end);
        }
        return day.isAfterOrEqual(start) && day.isBeforeOrEqual(end);
    }

    /**
     * Moves an off time that falls earlier in the day than the start time up to the start time,
     * in place.
     */
    static void adjustOffTime(TimeEntity start, TimeEntity off) {
        // For example, a start at index 1 PM is 14*60 = 840 minutes. An off time at index 0 PM
        // (780) is raised to match it.
        if (minuteOfDay(off) < minuteOfDay(start)) {
            off.setHour(start.getHour());
            off.setMinute(start.getMinute());
            off.setAmOrPm(start.getAmOrPm());
        }
    }

    /**
     * Index 4 PM with minute 30 gives 17 * 60 + 30 = 1050. Index 11 AM, minute 0 gives 0.
     */
    private static int minuteOfDay(TimeEntity time) {
        return AsciiEncoder.packTime(time.getHour(), time.getAmOrPm()) * 60 + time.getMinute();
    }
}
