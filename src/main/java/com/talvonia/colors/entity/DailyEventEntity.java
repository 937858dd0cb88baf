/*
 * Holds one daily schedule entry: a schedule id, an on flag, a repetition value, start and off
 * times, and the pattern it plays. It has plain accessors only, with no range checks on any value.
 */
package com.talvonia.colors.entity;

public class DailyEventEntity {

    private int scheduleId;
    private boolean on;
    private int repetition;
    private TimeEntity startTime;
    private TimeEntity offTime;

    /**
     * patternId and pattern are set separately and neither setter updates the other, so a caller
     * that changes one must keep the other in step.
     */
    private int patternId;
    private PatternItemEntity pattern;

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setPattern(PatternItemEntity pattern) {
        this.pattern = pattern;
    }

    public void setStartTime(TimeEntity startTime) {
        this.startTime = startTime;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setPatternId(int patternId) {
        this.patternId = patternId;
    }

    public void setOffTime(TimeEntity offTime) {
        this.offTime = offTime;
    }

    public boolean isOn() {
        return on;
    }

    public TimeEntity getStartTime() {
        return startTime;
    }


    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

    public TimeEntity getOffTime() {
        return offTime;
    }

    public PatternItemEntity getPattern() {
        return pattern;
    }

    public int getPatternId() {
        return patternId;
    }

    public int getRepetition() {
        return repetition;
    }
}
