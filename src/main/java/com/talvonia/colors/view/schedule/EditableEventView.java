/*
 * Shows one calendar event in an editor panel and turns the user's edits into create, update or
 * delete requests on the attached event store. attach must run before any click or setter, because
 * every picker request goes through the CalendarView and every change goes through the
 * ScheduleStore. showEvent loads the dates, times and pattern into fields and labels. Picked
 * values come back through setLibrary, setStartTime and setOffTime, each of which shows the save
 * button again. saveEvent builds a fresh entity from the fields and chooses create or update by
 * the save button's current label, which showEvent set.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.spled.talvonia.R;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.entity.TimeEntity;

import lib.toast.styled.ToastHelper;

public class EditableEventView extends BaseScheduleView {

    /**
     * Short month labels, indexed by the zero-based month from CalendarDate.getMonth() when
     * showEvent builds the date range text.
     */
    private String[] monthNames;
    private CalendarView calendarView;
    private ScheduleStore eventStore;

    private TextView dateRangeView, libraryView, startTimeView;
    private TextView offTimeView;
    private Button nextButton;
    private Button deleteButton;

    /**
     * Id of the event being edited; saveEvent replaces it with a free id only when the event is
     * being created.
     */
    private int eventId;
    /**
     * Position of the chosen pattern in PatternStore, given to the library picker and read back by
     * saveEvent to get the effect id.
     */
    private int libraryIndex;
    /**
     * The editor's working values; the setters replace them, and saveEvent copies them into a new
     * entity.
     */
    private CalendarDate startDate, endDate;
    private TimeEntity startTime, offTime;

    public EditableEventView(Context context) {
        super(context);
        initViews(context);
    }

    public EditableEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EditableEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void openLibrary() {
        // Hands the CalendarView page id 3 together with the current libraryIndex.
        calendarView.showPickerForPage(3, libraryIndex);
    }

    private void initViews(Context context) {
        monthNames = context.getResources().getStringArray(R.array.month_short_name);
        View root = View.inflate(context, R.layout.lo_editable_event_view, this);
        dateRangeView = root.findViewById(R.id.id_date_range);
        root.findViewById(R.id.id_library).setOnClickListener(v -> onLibraryClick(v));
        root.findViewById(R.id.id_start_time).setOnClickListener(v -> onStartTimeClick(v));
        root.findViewById(R.id.id_off_time).setOnClickListener(v -> onOffTimeClick(v));
        libraryView = root.findViewById(R.id.id_library_value);
        startTimeView = root.findViewById(R.id.id_start_time_value);
        offTimeView = root.findViewById(R.id.id_off_time_value);

        nextButton = root.findViewById(R.id.id_next_btn);
        nextButton.setOnClickListener(v -> onSaveClick(v));

        deleteButton = root.findViewById(R.id.id_center_btn);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));

        root.findViewById(R.id.id_back_btn).setOnClickListener(v -> onBackClick(v));
    }

    private void onBackClick(View v) {
        closeEditor();
    }

    private void onEventSaved(CalendarEventEntity event) {
        // Hides save once an update is confirmed; any later edit through a setter shows it again.
        nextButton.setVisibility(View.INVISIBLE);
    }

    private void pickStartTime() {
        // Start and off time requests use different ids, 3 and 4, and each passes the current
        // value of its time.
        calendarView.showStartTimePicker(3, startTime);
    }

    private void onDeleteClick(View v) {
        deleteEvent();
    }

    private void pickOffTime() {
        calendarView.showOffTimePicker(4, offTime);
    }

    private void onSaveClick(View v) {
        saveEvent();
    }

    private void closeEditor() {
        // The delete button is hidden on leaving; showEvent shows it again only for existing
        // events.
        deleteButton.setVisibility(View.GONE);
        calendarView.showMonthView(this);
    }

    private void onOffTimeClick(View v) {
        pickOffTime();
    }

    private void saveEvent() {
        // A free id is fetched before every save, updates included, so when none is left (-1) both
        // creating and updating are refused with the max-events toast.
        int newEventId = com.talvonia.colors.state.ScheduleStore.findFreeEventId();
        if (-1 != newEventId) {
            PatternItemEntity pattern = PatternStore.getPatternAt(libraryIndex);
            // With no pattern at libraryIndex nothing is saved and no message is shown.
            if (null != pattern) {
                // A new entity is filled from the editor fields; the entity given to showEvent is
                // not changed here.
                CalendarEventEntity modified = new CalendarEventEntity();
                modified.setEventId(eventId);
                modified.setEffectId(pattern.getId());
                modified.setStartTime(startTime);
                modified.setOffTime(offTime);
                modified.setStartDay(startDate);
                modified.setOffDay(endDate);

                // Create or update is decided by the save button's label: showEvent sets
                // str_create for new events and str_save for existing ones, so changing either
                // text changes this branch.
                if (getContext().getString(R.string.str_create).equals(nextButton.getText().toString())) {
                    // Only a new event swaps the stored eventId for the free one.
                    modified.setEventId(newEventId);
                    eventStore.notifyEntityCreate(modified);
                } else {
                    // Only an update passes a callback, which hides the save button; a create gets
                    // no callback here.
                    eventStore.notifyEntityUpdate(modified, eventEntity -> onEventSaved(eventEntity));
                }
            }
        } else {
            ToastHelper.error(getContext(), R.string.str_max_event_amount, Toast.LENGTH_SHORT, true).show();
        }
    }

    private void onStartTimeClick(View v) {
        pickStartTime();
    }

    private void deleteEvent() {
        // Deletes by eventId alone; the editor does not close itself here.
        eventStore.notifyEntityDelete(eventId);
    }

    private void onLibraryClick(View v) {
        openLibrary();
    }

    private void updateStartTimeText() {
        // Hours are zero-based indexes on a 12-hour wheel, so +1 turns index 0 into 1 and 11 into
        // 12; for example, hour 6, minute 30 and PM show as 7, 30 and the PM label through
        // str_time_12.
        startTimeView.setText(getContext().getString(R.string.str_time_12, startTime.getHour() + 1, startTime.getMinute(), startTime.getAmOrPm().getLabel()));
    }

    private void updateOffTimeText() {
        offTimeView.setText(getContext().getString(R.string.str_time_12, offTime.getHour() + 1, offTime.getMinute(), offTime.getAmOrPm().getLabel()));
    }

    private void adjustOffTime() {
        // The off time is adjusted against the start time only for a single-day event (no end
        // date, or an end equal to the start); the label is refreshed in both cases.
        if (null == endDate || endDate.equals(startDate)) {
            ScheduleUtils.adjustOffTime(startTime, offTime);
        }
        updateOffTimeText();
    }

    /**
     * alreadyExists chooses the button setup: an existing event gets a red delete button and a
     * hidden save button until something is edited; a new event gets a visible create button and
     * no delete button.
     */
    public void showEvent(CalendarEventEntity event, boolean alreadyExists) {
        eventId = event.getEventId();

        if (alreadyExists) {
            deleteButton.setVisibility(VISIBLE);
            deleteButton.setText(R.string.str_delete);
            deleteButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorError));

            nextButton.setText(R.string.str_save);
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);

            nextButton.setText(R.string.str_create);
            nextButton.setVisibility(VISIBLE);
        }

        // A missing end date, or one equal to the start, gives a single-date label; days are
        // zero-based, so getDay() 0 is shown as 1.
        startDate = event.getStartDay();
        endDate = event.getOffDay();
        // Date Range
        if (null == endDate || endDate.equals(startDate)) {
            dateRangeView.setText(getContext().getString(R.string.str_date_range_single, monthNames[startDate.getMonth()], startDate.getDay() + 1));
        } else {
            dateRangeView.setText(getContext().getString(R.string.str_date_range, monthNames[startDate.getMonth()],
                    startDate.getDay() + 1, monthNames[endDate.getMonth()], endDate.getDay() + 1));
        }

        // These fields hold the entity's own TimeEntity objects, not copies, so any in-place
        // change to startTime or offTime also acts on the event that was passed in.
        startTime = event.getStartTime();
        offTime = event.getOffTime();
        // Start time
        startTimeView.setText(getContext().getString(R.string.str_time_12, startTime.getHour() + 1, startTime.getMinute(), startTime.getAmOrPm().getLabel()));
        // Off time
        offTimeView.setText(getContext().getString(R.string.str_time_12, offTime.getHour() + 1, offTime.getMinute(), offTime.getAmOrPm().getLabel()));

        // Effect Name
        libraryIndex = PatternStore.indexOfPattern(event.getEffectId());
        // New events from MonthLayout carry effect id -1, so the pattern may be null here; the
        // label is then left empty.
        PatternItemEntity pattern = PatternStore.getPatternAt(libraryIndex);
        libraryView.setText(null == pattern ? "" : pattern.getName());
        // The CalendarView is told about the pattern on every load, null included.
        calendarView.onPatternChanged(pattern);
    }

    /**
     * Must run before showEvent or any click, since both fields are used without null checks.
     */
    public void attach(CalendarView callback, ScheduleStore calendarStore) {
        this.calendarView = callback;
        this.eventStore = calendarStore;
    }

    /**
     * Stores the new pattern position and shows an empty label when no pattern is at that
     * position; save becomes visible again.
     */
    public void setLibrary(int location) {
        libraryIndex = location;
        PatternItemEntity pattern = PatternStore.getPatternAt(libraryIndex);
        libraryView.setText(null == pattern ? "" : pattern.getName());
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * On a single-day event the new off time goes through adjustOffTime against the start time
     * before its label is shown.
     */
    public void setOffTime(TimeEntity time) {
        this.offTime = time;
        adjustOffTime();
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * The start label is refreshed first, then the off-time check runs again, because on a
     * single-day event the off time is checked against the start.
     */
    public void setStartTime(TimeEntity time) {
        this.startTime = time;
        updateStartTimeText();
        adjustOffTime();
        nextButton.setVisibility(View.VISIBLE);
    }

}
