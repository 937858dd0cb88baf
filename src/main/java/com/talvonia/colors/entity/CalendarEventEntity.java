/*
 * Holds one calendar event: an effect id, start and off times as TimeEntity, start and off days as
 * CalendarDate, and an event id, with plain accessors and no validation.
 */
package com.talvonia.colors.entity;

import com.talvonia.colors.view.schedule.CalendarDate;

public class CalendarEventEntity {

    /**
     * Defaults to -1 rather than 0, so getEffectId returns -1 until setEffectId is called.
     */
    private int effectId = -1;
    private TimeEntity startTime;
    private TimeEntity offTime;

    private CalendarDate startDay;
    private CalendarDate offDay;

    /**
     * Unlike effectId, this defaults to 0 when never set.
     */
    private int eventId;

    public TimeEntity getStartTime() {
        return startTime;
    }


    public void setEffectId(int effectId) {
        this.effectId = effectId;
    }

    public void setStartTime(TimeEntity startTime) {
        this.startTime = startTime;
    }

    public void setStartDay(CalendarDate startDay) {
        this.startDay = startDay;
    }

    public TimeEntity getOffTime() {
        return offTime;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setOffTime(TimeEntity offTime) {
        this.offTime = offTime;
    }


    public void setOffDay(CalendarDate offDay) {
        this.offDay = offDay;
    }


    public CalendarDate getStartDay() {
        return startDay;
    }

    public CalendarDate getOffDay() {
        return offDay;
    }

    public int getEffectId() {
        return effectId;
    }

    public int getEventId() {
        return eventId;
    }
}
