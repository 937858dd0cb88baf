/*
 * Month screen for picking a date range and turning it into a new event, or for opening an
 * existing event. The pager shows the months and reports the visible month, which sets the header
 * text. Taps reach onEntityClick through the ScheduleStore listener set in attach: an event opens
 * its editor, and null means the range selection changed. The selected range is kept in the
 * ScheduleStore, and createEvent goes ahead only when no stored event starts inside it. attach
 * must run before the pager shows pages or any button is used.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.spled.talvonia.R;
import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.TimeEntity;

import java.util.Set;

public class MonthLayout extends BaseScheduleView implements MonthViewPager.OnMonthChangedListener, ScheduleStore.ScheduleListener {

    /**
     * Full month names, indexed by the zero-based month the pager reports.
     */
    private String[] monthNames;
    private CalendarView calendarView;
    private ScheduleStore eventStore;

    private MonthViewPager monthPager;
    private TextView monthNameView;
    private View nextButton;

    public MonthLayout(Context context) {
        super(context);
        initViews(context);
    }

    public MonthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MonthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        monthNames = context.getResources().getStringArray(R.array.month_name);
        View rootView = View.inflate(context, R.layout.lo_month_layout, this);
        monthPager = rootView.findViewById(R.id.id_month_view);
        monthPager.setOnMonthChangedListener(this);
        monthNameView = rootView.findViewById(R.id.id_month_name_tv);
        nextButton = rootView.findViewById(R.id.id_next_btn);
        // Next stays hidden until onEntityClick(null) reports a range selection.
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(v -> onNextClick(v));
        rootView.findViewById(R.id.id_clear).setOnClickListener(v -> onClearClick(v));
        rootView.findViewById(R.id.id_back_btn).setOnClickListener(v -> onBackClick(v));
    }

    private void onBackClick(View v) {
        closeCalendar();
    }

    /**
     * Returns false when any stored event's start day falls inside startDay..offDay, scanning only
     * the months the range spans; a null off day counts as free without any check.
     */
    private boolean isRangeFree(CalendarDate startDay, CalendarDate offDay) {
        if (null == offDay) {
            return true;
        }
        int startIndex = startDay.getMonth();
        int offIndex = offDay.getMonth();
        // A range ending before its start wraps into the next year
        if (offDay.isBefore(startDay)) {
            offIndex += 12;
        }
        // Example for November to February: startIndex 10, offIndex 1 becomes 13, so indexes 10 to
        // 13 are scanned, and index % 12 maps them to months 10, 11, 0 and 1.
        for (int index = startIndex; index <= offIndex; index++) {
            int monthIndex = index % 12;
            Set<CalendarEventEntity> events = eventStore.getEventsAt(monthIndex);
            // Months whose event set is null or empty are skipped.
            if (null == events || events.isEmpty()) {
                continue;
            }
            for (CalendarEventEntity item : events) {
                // Only each event's start day is tested against the range, not its end.
                if (ScheduleUtils.isInRange(item.getStartDay(), startDay, offDay)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshPages() {
        for (int index = 0; index < monthPager.getChildCount(); index++) {
            // Invalidating each page makes the loaded month views redraw the selection stored in
            // eventStore.
            monthPager.getChildAt(index).invalidate();
        }
    }

    private void onClearClick(View v) {
        resetSelection();
    }

    private void closeCalendar() {
        // The selection is cleared before leaving, so the next visit starts with no range.
        clearSelection();
        calendarView.showYearView(this);
    }

    private void onNextClick(View v) {
        createEvent();
    }

    private void resetSelection() {
        clearSelection();
    }

    private void createEvent() {
        CalendarDate startDay = eventStore.getRangeStart();
        CalendarDate offDay = eventStore.getRangeEnd();
        if (isRangeFree(startDay, offDay)) {
            // With a free range but no start day, nothing happens.
            if (null != startDay) {
                CalendarEventEntity event = new CalendarEventEntity();
                event.setStartDay(startDay);
                event.setOffDay(offDay);
                // New events start with effect id -1 and times 0:00 AM and 0:01 AM (hour index 0
                // is shown as 1 in the editor), so the off time is one minute after the start.
                event.setEffectId(-1);
                event.setStartTime(new TimeEntity(0, 0, TimeEntity.AmOrPm.AM));
                event.setOffTime(new TimeEntity(0, 1, TimeEntity.AmOrPm.AM));
                // The entity has no event id yet; the editor assigns a free one when it is
                // created.
                calendarView.showEditableEvent(event);
            }
        } else {
            // An overlapping range only calls notifyChanged on the store; no message is shown
            // here.
            eventStore.notifyChanged();
        }
    }

    public void clearSelection() {
        // Both ends are reset in the store, which the month pages read, so the pages are redrawn
        // afterwards.
        eventStore.setRangeStart(null);
        eventStore.setRangeEnd(null);
        refreshPages();
        nextButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onMonthChanged(int month) {
        monthNameView.setText(monthNames[month]);
    }

    @Override
    public void onEntityClick(CalendarEventEntity event) {
        // A non-null event opens its editor; null means the selection changed, so the pages redraw
        // and Next becomes usable.
        if (null != event) {
            calendarView.showEditableEvent(event);
        } else {
            refreshPages();
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    public void attach(CalendarView callback, ScheduleStore calendarStore) {
        this.calendarView = callback;
        this.eventStore = calendarStore;
        // setUp calls notifyMonthChanged(0), so the header shows the name for month 0 as soon as
        // the layout is attached.
        monthPager.setUp(eventStore);
        eventStore.setEntityClickListener(this);
    }

    public void setCurrentItem(int item) {
        // The pager takes a month index, not a page position: the first call jumps deep into the
        // pages, and later calls move forward to the next page for that month.
        monthPager.setCurrentItem(item);
    }

}
