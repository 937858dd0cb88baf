/*
 * Shared state for the schedule views: the range being picked, events grouped by month, the set of
 * selected month indices, the cell height and listener hooks. Views read it while drawing and
 * write to it on taps; it triggers no redraw itself. Every notify method forwards to its listener
 * and does nothing when that listener is unset.
 */
package com.talvonia.colors.view.schedule;

import android.util.SparseArray;

import com.talvonia.colors.callback.ValueConsumer;
import com.talvonia.colors.entity.CalendarEventEntity;

import java.util.HashSet;
import java.util.Set;

final class ScheduleStore {


    /**
     * A null rangeEnd means only the start is picked, which MonthView shows as a one-day range.
     */
    private CalendarDate rangeStart, rangeEnd;

    /**
     * Month indices marked by selectIndex; YearView fills these cells.
     */
    private Set<Integer> months = new HashSet<>(12);

    private EventListener eventListener;
    private IndexClickListener indexClickListener;
    private ScheduleListener entityClickListener;

    /**
     * Event sets keyed by month; a month gets its set only on its first addEvent.
     */
    private SparseArray<Set<CalendarEventEntity>> calendarData = new SparseArray<>(12);
    private int cellWidth, cellHeight;
    private int currentMonth;

    private ChangeListener changeListener;

    public int getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    /**
     * Duplicate items are dropped by the HashSet according to CalendarEventEntity's equals and
     * hashCode.
     */
    public void addEvent(int month, CalendarEventEntity item) {
        Set<CalendarEventEntity> monthEvents = calendarData.get(month);
        if (monthEvents == null) {
            monthEvents = new HashSet<>();
            calendarData.put(month, monthEvents);
        }
        monthEvents.add(item);
    }

    public void notifyEntityClick(CalendarEventEntity entity) {
        if (null != entityClickListener) entityClickListener.onEntityClick(entity);
    }

    public void notifyEntityUpdate(CalendarEventEntity entity, ValueConsumer<CalendarEventEntity> callback) {
        if (null != eventListener) eventListener.onEntityUpdate(entity, callback);
    }

    public void setRangeStart(CalendarDate start) {
        this.rangeStart = start;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void setEntityClickListener(ScheduleListener listener) {
        this.entityClickListener = listener;
    }

    public void setIndexClickListener(IndexClickListener listener) {
        this.indexClickListener = listener;
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    public CalendarDate getRangeStart() {
        return rangeStart;
    }

    public void setCellWidth(int width) {
        this.cellWidth = width;
    }

    public void setCurrentMonth(int month) {
        this.currentMonth = month;
    }

    public void notifyEntityCreate(CalendarEventEntity newEvent) {
        if (null != eventListener) eventListener.onEntityCreate(newEvent);
    }

    public void setRangeEnd(CalendarDate end) {
        this.rangeEnd = end;
    }

    public CalendarDate getRangeEnd() {
        return rangeEnd;
    }

    public void notifyIndexClick(int index) {
        if (null != indexClickListener) indexClickListener.onIndexClick(index);
    }

    /**
     * Empties events and selected months but keeps the range, cell size and listeners.
     */
    public void clear() {
        months.clear();
        calendarData.clear();
    }

    public void selectIndex(int index) {
        months.add(index);
    }

    /**
     * Returns the stored set itself, or null for a month with no events, which callers check
     * before iterating.
     */
    public Set<CalendarEventEntity> getEventsAt(int index) {
        return calendarData.get(index);
    }

    public void notifyChanged() {
        if (null != changeListener) changeListener.onChanged();
    }

    public boolean isSelected(int index) {
        return months.contains(index);
    }

    public void notifyEntityDelete(int eventId) {
        if (null != eventListener) eventListener.onEntityDelete(eventId);
    }

    public interface EventListener {
        void onEntityUpdate(CalendarEventEntity newEntity, ValueConsumer<CalendarEventEntity> callback);

        void onEntityCreate(CalendarEventEntity newEntity);

        void onEntityDelete(int eventId);
    }

    public interface ScheduleListener {
        void onEntityClick(CalendarEventEntity entity);
    }

    public interface IndexClickListener {
        void onIndexClick(int index);
    }

    public interface ChangeListener {
        void onChanged();
    }

}
