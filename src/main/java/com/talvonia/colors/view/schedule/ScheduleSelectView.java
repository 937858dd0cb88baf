/*
 * Start screen of the schedule flow: a button that opens the year calendar and two daily schedule
 * rows, each with an on/off label. Clicks only forward to the attached CalendarView, either
 * showYearLayout or showDailySchedule with 1 or 2. The labels read the enabled flags from static
 * methods of the state ScheduleStore, at attach and whenever refresh is called. They do not change
 * at any other time.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.spled.talvonia.R;

public class ScheduleSelectView extends BaseScheduleView {

    private TextView dailyOneValueView;
    private TextView dailyTwoValueView;

    private CalendarView calendarView;
    private ScheduleStore eventStore;

    public ScheduleSelectView(Context context) {
        super(context);
        initViews(context);
    }

    public ScheduleSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ScheduleSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.lo_schedule_select, this);
        rootView.findViewById(R.id.id_create_calendar_btn).setOnClickListener(v -> onCreateClick(v));
        rootView.findViewById(R.id.id_daily_schedule_1).setOnClickListener(v -> onDailyOneClick(v));
        rootView.findViewById(R.id.id_daily_schedule_2).setOnClickListener(v -> onDailyTwoClick(v));
        dailyOneValueView = rootView.findViewById(R.id.id_daily_schedule_1_value);
        dailyTwoValueView = rootView.findViewById(R.id.id_daily_schedule_2_value);
    }

    private void onDailyTwoClick(View v) {
        openDailyTwo();
    }

    private void openDailyOne() {
        // 1 and 2 select which daily schedule the CalendarView shows, matching the two rows.
        calendarView.showDailySchedule(1);
    }

    private void onDailyOneClick(View v) {
        openDailyOne();
    }

    private void openDailyTwo() {
        calendarView.showDailySchedule(2);
    }

    private void onCreateClick(View v) {
        openCreateCalendar();
    }

    private void updateDailyOneText() {
        // Reads the static flag on each call and shows str_on or str_off.
        dailyOneValueView.setText(com.talvonia.colors.state.ScheduleStore.isDailyOneEnabled() ? R.string.str_on : R.string.str_off);
    }

    private void updateDailyTwoText() {
        dailyTwoValueView.setText(com.talvonia.colors.state.ScheduleStore.isDailyTwoEnabled() ? R.string.str_on : R.string.str_off);
    }

    private void openCreateCalendar() {
        calendarView.showYearLayout();
    }

    /**
     * The labels change only here; nothing in this view listens for schedule changes.
     */
    public void refresh() {
        updateDailyOneText();
        updateDailyTwoText();
    }

    public void attach(CalendarView callback, ScheduleStore calendarStore) {
        this.calendarView = callback;
        this.eventStore = calendarStore;

        // The labels are filled on attach; attach must come before any click, because calendarView
        // is used without a null check.
        refresh();
    }

}
