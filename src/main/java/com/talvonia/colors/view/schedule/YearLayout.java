/*
 * Wraps a YearView with a back button that returns to the schedule select screen through the
 * CalendarView. attach hands the ScheduleStore to the YearView and must run before Back is used.
 * refresh only invalidates the YearView, so it redraws from the store.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.spled.talvonia.R;

public class YearLayout extends BaseScheduleView {

    private YearView yearView;
    private CalendarView calendarView;

    public YearLayout(Context context) {
        super(context);
        initViews(context);
    }

    public YearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public YearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.lo_year_layout, this);
        yearView = rootView.findViewById(R.id.id_year_view);
        rootView.findViewById(R.id.id_back_btn).setOnClickListener(v -> onBackClick(v));
    }

    private void onBackClick(View v) {
        closeLayout();
    }

    private void closeLayout() {
        calendarView.showScheduleSelect(this);
    }

    public void refresh() {
        yearView.invalidate();
    }

    public void attach(CalendarView callback, ScheduleStore calendarStore) {
        // The store goes to the YearView first; the callback kept here is used by Back without a
        // null check.
        yearView.setUp(calendarStore);
        this.calendarView = callback;
    }

}
