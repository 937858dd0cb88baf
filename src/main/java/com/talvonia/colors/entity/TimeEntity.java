/*
 * Stores a clock time in 12-hour form: a zero-based hour index, a minute and an AM/PM value. The
 * two-argument constructor converts a 24-hour hour into that index, while the three-argument one
 * stores its arguments as given. equals and hashCode compare all three fields, so two times match
 * only when index, minute and half agree.
 */
package com.talvonia.colors.entity;

import java.util.Objects;

public class TimeEntity {

    private int hour;
    private int minute;
    private AmOrPm amOrPm;

    public TimeEntity() {

    }

    // Converts a 0-23 hour into the 0-based 12-hour index used here
    public TimeEntity(int hour, int minute) {
        int hourIndex = 0;
        // Midnight maps to index 11 AM, which reads as 12 AM.
        if (hour == 0) {
            hourIndex = 11;
            this.amOrPm = AmOrPm.AM;
        } else if (hour > 12) {
            amOrPm = AmOrPm.PM;
            // 13 becomes index 0 PM, which is 1 PM; 23 becomes index 10 PM, which is 11 PM.
            hourIndex = hour - 12 - 1;
        } else if (hour == 12) {
            // Noon maps to index 11 PM, which reads as 12 PM.
            amOrPm = AmOrPm.PM;
            hourIndex = 11;
        } else {
            // Hours 1 to 11 drop by one, so 9 becomes index 8 AM; negative input also lands here,
            // because no range is checked.
            amOrPm = AmOrPm.AM;
            hourIndex = hour - 1;
        }

        this.hour = hourIndex;
        this.minute = minute;
    }

    /**
     * Expects the hour already as the zero-based index, so TimeEntity(13, 0) equals TimeEntity(0,
     * 0, PM), not TimeEntity(1, 0, PM).
     */
    public TimeEntity(int hour, int minute, AmOrPm amOrPm) {
        this.hour = hour;
        this.minute = minute;
        this.amOrPm = amOrPm;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setAmOrPm(AmOrPm amOrPm) {
        this.amOrPm = amOrPm;
    }

    public int getMinute() {
        return minute;
    }

    public AmOrPm getAmOrPm() {
        return amOrPm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TimeEntity that = (TimeEntity) o;
        return hour == that.hour &&
                minute == that.minute &&
                amOrPm == that.amOrPm;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute, amOrPm);
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public enum AmOrPm {
        AM(0, "AM"), PM(1, "PM");

        String label;
        int code;

        AmOrPm(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }
    }
}
