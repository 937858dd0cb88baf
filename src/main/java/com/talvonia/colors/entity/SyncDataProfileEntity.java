/*
 * Carries two lists of integer ids, one for patterns and one for schedules. Both are null until
 * set, and each getter returns the stored list itself.
 */
package com.talvonia.colors.entity;

import java.util.List;

public class SyncDataProfileEntity {

    private List<Integer> patternIdList;
    private List<Integer> scheduleIdList;

    public List<Integer> getPatternIdList() {
        return patternIdList;
    }

    public void setPatternIdList(List<Integer> patternIdList) {
        this.patternIdList = patternIdList;
    }

    public List<Integer> getScheduleIdList() {
        return scheduleIdList;
    }

    public void setScheduleIdList(List<Integer> scheduleIdList) {
        this.scheduleIdList = scheduleIdList;
    }
}
