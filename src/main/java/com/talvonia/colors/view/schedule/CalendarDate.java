/*
 * Yearless month-and-day value ordered by month first, then day; the comparisons return false for
 * a null argument, and equality and hashing use both fields so instances work as set and map keys.
 */
package com.talvonia.colors.view.schedule;

import java.util.Objects;

public class CalendarDate {
    private int day, month;

    public CalendarDate(int month, int day) {
        this.month = month;
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    /**
     * Strict order where the month decides first: month 3 day 9 is before month 4 day 0, while
     * month 4 day 2 is not before month 4 day 2.
     */
    public boolean isBefore(CalendarDate other) {
        return null != other && (getMonth() < other.getMonth() ||
                (getMonth() == other.getMonth() && getDay() < other.getDay()));
    }

    public int getMonth() {
        return month;
    }

    public boolean isBeforeOrEqual(CalendarDate other) {
        return null != other && (getMonth() < other.getMonth() ||
                (getMonth() == other.getMonth() && getDay() <= other.getDay()));
    }

    public boolean isAfterOrEqual(CalendarDate other) {
        return null != other && (getMonth() > other.getMonth() ||
                (getMonth() == other.getMonth() && getDay() >= other.getDay()));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (null == other || getClass() != other.getClass()) return false;
        CalendarDate that = (CalendarDate) other;
        return day == that.day && month == that.month;
    }

    @Override
    public int hashCode() {
        return Objects.hash(day, month);
    }
}
