/*
 * Hosts the schedule editor as a stack of panels inside one FrameLayout and switches between them
 * with a combined slide, fade and height animation. Child panels call back into this view to open
 * pickers. Picker results return to the panel that opened them by a numeric page id, and the
 * single picker and the time picker each use their own set of ids. A same-package ScheduleStore
 * holds the month dial's marks and is rebuilt from the event list in state.ScheduleStore. Storing
 * events is handed to an optional CalendarEventDelegate, and setupListeners must run after
 * construction before the panels are used.
 */
package com.talvonia.colors.view.schedule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.spled.talvonia.R;
import com.talvonia.colors.callback.ValueConsumer;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.DailyEventEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.entity.TimeEntity;

import java.util.List;

public class CalendarView extends FrameLayout implements SinglePickerView.ValuePickListener,
        TimePickerView.TimePickListener, ScheduleStore.EventListener, ScheduleStore.IndexClickListener, ScheduleStore.ChangeListener {

    private ScheduleSelectView scheduleSelectView;
    private EditableEventView editableEventView;
    private DailyScheduleView dailyScheduleView;
    private SinglePickerView singlePickerView;
    private TimePickerView timePickerView;
    private YearLayout yearLayout;
    private MonthLayout monthLayout;
    /**
     * Dial model shared with the year, month, select and editable-event panels through attach; it
     * reports index clicks, event edits and changes back to this view.
     */
    private ScheduleStore scheduleStore;
    /**
     * Optional; every forwarding method checks it for null, so without a delegate saves, deletes
     * and creates go nowhere and their completion callbacks never run.
     */
    private CalendarEventDelegate delegate;
    /**
     * Slide distance in pixels, read from the measured width when the window gains focus; until
     * then it is 0 and panel transitions only fade and resize.
     */
    private int panelWidth;

    public CalendarView(Context context) {
        super(context);
        initViews(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Blends the two content heights linearly by the animator's fraction and adds vertical
     * padding, e.g. from 400 to 600 at fraction 0.25 gives 450 plus padding. Setting the layout
     * params on each frame makes this view lay out again.
     */
    private void resizeHeight(final int from, final int to, ValueAnimator animator) {
        float fraction = (float) animator.getAnimatedValue();
        ViewGroup.LayoutParams params = getLayoutParams();
        int targetHeight = (int) (from * (1.0f - fraction) + to * fraction);
        params.height = targetHeight + getPaddingTop()+getPaddingBottom();
        setLayoutParams(params);
    }

    /**
     * The dial store is built and given its cell height and listeners before inflation, so it
     * exists when the panels are found; the panels are only attached to it later in
     * setupListeners.
     */
    private void initViews(Context context) {
        scheduleStore = new ScheduleStore();
        scheduleStore.setCellHeight(ScheduleUtils.dpToPx(context, 80.0f));
        scheduleStore.setIndexClickListener(this);
        scheduleStore.setEventListener(this);
        scheduleStore.setChangeListener(this);

        View.inflate(context, R.layout.lo_calendar_view, this);
        scheduleSelectView = findViewById(R.id.id_schedule_select);
        yearLayout = findViewById(R.id.id_year_lo);
        monthLayout = findViewById(R.id.id_month_lo);
        editableEventView = findViewById(R.id.id_editable_event_view);
        singlePickerView = findViewById(R.id.id_single_picker_view);
        timePickerView = findViewById(R.id.id_time_picker_view);
        dailyScheduleView = findViewById(R.id.id_daily_schedule);
    }

    private void showPanel(View outPanel, final BaseScheduleView inPanel) {
        transitionPanel(outPanel, inPanel, false);
    }

    /**
     * Runs five animators together for 300 ms under one accelerate-decelerate curve: the height
     * goes from the outgoing panel's measured height to the incoming panel's reported height, the
     * two panels cross-fade, and both slide sideways. Forward moves the old panel left and brings
     * the new one in from the right, and reverse does the opposite. Callers make the incoming
     * panel VISIBLE first, and the outgoing one is set GONE only when the whole set ends.
     */
    private void transitionPanel(final View outPanel, final BaseScheduleView inPanel, boolean reverse) {
        int fromHeight = outPanel.getMeasuredHeight();
        int toHeight = inPanel.getViewHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(animation -> resizeHeight(fromHeight, toHeight, animation));

        ObjectAnimator outAlpha = ObjectAnimator.ofFloat(outPanel, "alpha", 1.0f, 0.0f);
        ObjectAnimator inAlpha = ObjectAnimator.ofFloat(inPanel, "alpha", 0.0f, 1.0f);

        ObjectAnimator outTrans;
        ObjectAnimator inTrans;
        if (reverse) {
            outTrans = ObjectAnimator.ofFloat(outPanel, "translationX", 0.0f, panelWidth);
            inTrans = ObjectAnimator.ofFloat(inPanel, "translationX", -panelWidth, 0.0f);
        } else {
            outTrans = ObjectAnimator.ofFloat(outPanel, "translationX", 0.0f, -panelWidth);
            inTrans = ObjectAnimator.ofFloat(inPanel, "translationX", panelWidth, 0.0f);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(valueAnimator, outAlpha, outTrans, inAlpha, inTrans);
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                outPanel.setVisibility(GONE);
            }
        });
        animatorSet.start();
    }

    private void showPanelReverse(View outPanel, BaseScheduleView inPanel) {
        transitionPanel(outPanel, inPanel, true);
    }

    /**
     * Marks every month index an event touches. When the off day falls in an earlier month the
     * range wraps the year: start 10 and off month 1 make offMonth 13, and the loop visits 10, 11,
     * 12 and 13, which i % 12 turns into 10, 11, 0 and 1. Without an off day only the start month
     * is marked.
     */
    private void markEventOnDial(CalendarEventEntity entity) {
        int start = entity.getStartDay().getMonth();
        scheduleStore.selectIndex(start);
        scheduleStore.addEvent(start, entity);
        CalendarDate offDay = entity.getOffDay();
        if (null != offDay) {
            int offMonth = offDay.getMonth();
            if (offMonth < start) {
                offMonth += 12;
            }

            for (int i = start; i <= offMonth; ++i) {
                int index = i % 12;
                scheduleStore.selectIndex(index);
                scheduleStore.addEvent(index, entity);
            }
        }
    }

    /**
     * The dial is cleared before re-marking because markEventOnDial only adds, so events no longer
     * stored in state.ScheduleStore disappear.
     */
    private void refreshEvents() {
        scheduleStore.clear();
        if (com.talvonia.colors.state.ScheduleStore.hasCalendarEvents()) {
            for (CalendarEventEntity entity : com.talvonia.colors.state.ScheduleStore.getCalendarEvents()) {
                markEventOnDial(entity);
            }
        }
    }

    /**
     * Used as the delete completion: it rebuilds the dial from stored events, then slides back
     * from the event editor to a refreshed year view.
     */
    private void refreshAndRedraw() {
        refreshEvents();
        showYearView(editableEventView);
    }

    private void showMonthPicker(int index) {
        monthLayout.setVisibility(VISIBLE);
        monthLayout.setCurrentItem(index);
        showPanel(yearLayout, monthLayout);
    }

    /**
     * Must follow construction because the panels receive this view and the dial store here;
     * refreshEvents runs first so the dial already holds stored events when they attach.
     */
    public void setupListeners() {
        refreshEvents();
        scheduleSelectView.attach(this, scheduleStore);
        yearLayout.attach(this, scheduleStore);
        monthLayout.attach(this, scheduleStore);
        singlePickerView.setOnValuePickedListener(this);
        timePickerView.setOnTimePickedListener(this);
        editableEventView.attach(this, scheduleStore);
    }

    @Override
    public void onIndexClick(int index) {
        showMonthPicker(index);
    }

    /**
     * The picker is filled with pattern names and bound to pageId before the switch. The id then
     * decides which panel slides out, and onValuePicked or onPickCancelled later uses the same id
     * to return there.
     */
    public void showPickerForPage(int pageId, int index) {
        List<String> names = PatternStore.getPatternNames();
        singlePickerView.setVisibility(VISIBLE);
        singlePickerView.setData(names, index);
        singlePickerView.attach(pageId, this);
        BaseScheduleView outPanel;
        switch (pageId) {
            // library of a calendar event
            case 3:
                outPanel = editableEventView;
                break;
            // library of daily schedule 1 / 2
            case 2:
            case 5:
                outPanel = dailyScheduleView;
                break;
            default:
                return;
        }
        showPanel(outPanel, singlePickerView);
    }

    /**
     * For page 3 the chosen index is passed to the event editor as is, and the delegate is told of
     * the pattern at that index in PatternStore; pages 2 and 5 resolve the pattern before handing
     * it to the daily view.
     */
    @Override
    public void onValuePicked(int pageId, int value, String text) {
        switch (pageId) {
            case 2:
            case 5:
                PatternItemEntity pattern = PatternStore.getPatternAt(value);
                dailyScheduleView.setLibrary(pattern);
                showDailyScheduleView(singlePickerView);
                break;
            case 3:
                editableEventView.setLibrary(value);
                showEditableEventView(singlePickerView);
                onPatternChanged(PatternStore.getPatternAt(value));
                break;
            // repetition of daily schedule 1 / 2
            case 1:
            case 4:
                dailyScheduleView.setRepetition(value);
                showDailyScheduleView(singlePickerView);
                break;
        }
    }

    /**
     * Only the daily schedule view uses the list picker, so it is always the panel that slides
     * out; the page id given here (1 or 4 for repetition) steers the result in onValuePicked.
     */
    public void showListPicker(int pageId, int value, List<String> textList) {
        singlePickerView.setVisibility(VISIBLE);
        singlePickerView.setData(textList, value);
        showPanel(dailyScheduleView, singlePickerView);
        singlePickerView.attach(pageId, this);
    }

    /**
     * Time-picker page ids form their own set, separate from the single picker's: 1 and 5 are the
     * daily schedules' start times, 2 and 6 (in showOffTimePicker) their off times, and 3 and 4 an
     * event's start and off time.
     */
    public void showStartTimePicker(int pageId, TimeEntity time) {
        timePickerView.setVisibility(VISIBLE);
        timePickerView.setTitle(getContext().getString(R.string.str_start_time));
        timePickerView.attach(pageId, this, time);
        BaseScheduleView outPanel;
        switch (pageId) {
            // start time of daily schedule 1 / 2
            case 1:
            case 5:
                outPanel = dailyScheduleView;
                break;
            // start time of a calendar event
            case 3:
                outPanel = editableEventView;
                break;
            default:
                return;
        }
        showPanel(outPanel, timePickerView);
    }

    public void showScheduleSelect(View outPanel) {
        scheduleSelectView.setVisibility(VISIBLE);
        scheduleSelectView.refresh();
        showPanelReverse(outPanel, scheduleSelectView);
    }

    /**
     * The second argument is true unless the event's effect id is -1.
     */
    public void showEditableEvent(CalendarEventEntity entity) {
        editableEventView.showEvent(entity, -1 != entity.getEffectId());
        editableEventView.setVisibility(VISIBLE);
        showPanel(monthLayout, editableEventView);
    }

    /**
     * Forwards the edit unchanged; the dial is not marked again on this path.
     */
    @Override
    public void onEntityUpdate(CalendarEventEntity entity, ValueConsumer<CalendarEventEntity> valueConsumer) {
        if (null != delegate) {
            delegate.onUpdateRequested(entity, valueConsumer);
        }
    }

    public void onDailySave(DailyEventEntity entity, Runnable saved) {
        if (null != delegate) {
            delegate.onDailyUpdateRequested(entity, saved);
        }
    }

    public void onPatternChanged(PatternItemEntity pattern) {
        if (null != delegate) {
            delegate.onPatternSelected(pattern);
        }
    }

    public void onDailyToggle(boolean intersects) {
        if (null != delegate) {
            delegate.showIntersectResult(intersects);
        }
    }

    public void showYearLayout() {
        yearLayout.setVisibility(VISIBLE);
        showPanel(scheduleSelectView, yearLayout);
    }

    public void showDailySchedule(int dailyIndex) {
        dailyScheduleView.attach(this, dailyIndex);
        dailyScheduleView.setVisibility(VISIBLE);
        showPanel(scheduleSelectView, dailyScheduleView);
    }

    public void showOffTimePicker(int pageId, TimeEntity time) {
        timePickerView.setVisibility(VISIBLE);
        timePickerView.setTitle(getContext().getString(R.string.str_off_time));
        timePickerView.attach(pageId, this, time);
        BaseScheduleView outPanel;
        switch (pageId) {
            // off time of daily schedule 1 / 2
            case 2:
            case 6:
                outPanel = dailyScheduleView;
                break;
            // off time of a calendar event
            case 4:
                outPanel = editableEventView;
                break;
            default:
                return;
        }
        showPanel(outPanel, timePickerView);
    }

    public void showDailyScheduleView(View outPanel) {
        dailyScheduleView.setVisibility(VISIBLE);
        showPanelReverse(outPanel, dailyScheduleView);
    }

    /**
     * The dial is marked at once, before the delegate is asked to store the event; then the month
     * selection is cleared and the view returns to the year panel.
     */
    @Override
    public void onEntityCreate(CalendarEventEntity entity) {
        markEventOnDial(entity);
        if (null != delegate) {
            delegate.onCreateRequested(entity);
        }

        monthLayout.clearSelection();
        showYearView(editableEventView);
    }

    public void onDelegateSave() {
        if (null != delegate) {
            delegate.onNewEventRequested();
        }
    }

    @Override
    public void onPickCancelled(int pageId) {
        switch (pageId) {
            case 2:
            case 5:
                showDailyScheduleView(singlePickerView);
                break;
            case 1:
            case 4:
                showDailyScheduleView(singlePickerView);
                break;
            case 3:
                showEditableEventView(singlePickerView);
                break;
        }
    }

    /**
     * Sends the picked time to the field that matches the page id, then slides the picker out in
     * reverse back to that panel.
     */
    @Override
    public void onTimePicked(int pageId, TimeEntity time) {
        switch (pageId) {
            case 1:
            case 5:
                dailyScheduleView.setDailyScheduleStartTime(time);
                showDailyScheduleView(timePickerView);
                break;
            case 2:
            case 6:
                dailyScheduleView.setDailyScheduleOffTime(time);
                showDailyScheduleView(timePickerView);
                break;
            case 3:
                editableEventView.setStartTime(time);
                showEditableEventView(timePickerView);
                break;
            case 4:
                editableEventView.setOffTime(time);
                showEditableEventView(timePickerView);
                break;
        }
    }

    public void showEditableEventView(View outPanel) {
        editableEventView.setVisibility(VISIBLE);
        showPanelReverse(outPanel, editableEventView);
    }

    @Override
    public void onChanged() {
        if (null != delegate) {
            delegate.showContainSchedule();
        }
    }

    @Override
    public void onTimePickCancelled(int pageId) {
        switch (pageId) {
            case 1:
            case 5:
            case 2:
            case 6:
                showDailyScheduleView(timePickerView);
                break;
            case 3:
            case 4:
                showEditableEventView(timePickerView);
                break;
        }
    }

    /**
     * The year layout is refreshed before it slides in, so marks made since it was last shown
     * appear.
     */
    public void showYearView(View outPanel) {
        yearLayout.setVisibility(VISIBLE);
        yearLayout.refresh();
        showPanelReverse(outPanel, yearLayout);
    }

    /**
     * The dial is rebuilt only when the delegate runs the callback, so a delete that never
     * completes leaves the marks unchanged.
     */
    @Override
    public void onEntityDelete(int eventId) {
        if (null != delegate) {
            delegate.onDeleteRequested(eventId, () -> CalendarView.this.refreshAndRedraw());
        }
    }

    /**
     * The month selection is cleared on every return to this panel.
     */
    public void showMonthView(View outPanel) {
        monthLayout.setVisibility(VISIBLE);
        monthLayout.clearSelection();
        showPanelReverse(outPanel, monthLayout);
    }

    /**
     * Width is read again on each focus gain, so a size change is picked up the next time the
     * window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            panelWidth = getMeasuredWidth();
        }
    }

    public void setCalendarEventDelegate(CalendarEventDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The callbacks that take a Runnable or ValueConsumer let the host finish its storage work
     * before the view goes on. showIntersectResult receives true when a daily schedule clashes
     * with the other one.
     */
    public interface CalendarEventDelegate {
        void onUpdateRequested(CalendarEventEntity entity, ValueConsumer<CalendarEventEntity> consumer);
        void onDeleteRequested(int id, Runnable ok);
        void onCreateRequested(CalendarEventEntity entity);
        void onNewEventRequested();
        void onPatternSelected(PatternItemEntity pattern);
        void onDailyUpdateRequested(DailyEventEntity entity, Runnable saved);
        void showIntersectResult(boolean intersects);
        void showContainSchedule();
    }
}
