/*
 * Loads one stored daily schedule into editable fields and lets the user change them through
 * pickers opened on CalendarView. It checks the result against the other daily schedule before
 * enabling or saving. Each picker request carries a page id derived from dailyIndex, and
 * CalendarView returns the value through setRepetition, setLibrary or the setDailySchedule*Time
 * methods. The conflict checks combine stored values from state.ScheduleStore with this view's
 * unsaved fields. attach must run before any other public method, since it sets calendarView and
 * dailyIndex.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.spled.talvonia.R;
import com.suke.widget.SwitchButton;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;
import com.talvonia.colors.entity.DailyEventEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.entity.TimeEntity;
import com.talvonia.colors.comm.AsciiEncoder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Edits one of the two daily schedules, chosen by dailyIndex 1 or 2. Edits stay in fields, and a
 * visible Save button marks them unsaved. They reach state.ScheduleStore only through
 * saveDailyEvent. The switch is the exception: it persists at once while nothing is unsaved.
 */
public class DailyScheduleView extends BaseScheduleView {

    /**
     * Names indexed by repetition value; the list size also bounds setRepetition.
     */
    private List<String> repetitionNames;
    private SwitchButton scheduleSwitch;
    private TextView repetitionText;
    private TextView libraryText;
    private TextView startTimeText;
    private TextView offTimeText;
    private TextView titleText;
    private Button nextButton;
    private CalendarView calendarView;
    private PatternItemEntity pattern;
    private TimeEntity startTime;
    private TimeEntity offTime;
    private int repetition;
    private int dailyIndex;

    public DailyScheduleView(Context context) {
        super(context);
        initViews(context);
    }

    public DailyScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DailyScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    // type 1 sets the start time, type 2 the off time
    private void applyTime(int type, TimeEntity time) {
        // A start time with repetition 0 runs adjustOffTime on the current off time and refreshes
        // its label; with any other repetition the off time is left as is. An off time is stored,
        // adjusted only when repetition is 0, then shown. The result of adjustOffTime is not read,
        // so any change reaches the label only through the offTime object itself.
        if (1 == type) {
            setStartTime(time);
            if (0 != repetition) {
                return;
            }
            ScheduleUtils.adjustOffTime(startTime, offTime);
        } else if (2 == type) {
            offTime = time;
            if (0 == repetition) {
                ScheduleUtils.adjustOffTime(startTime, offTime);
            }
        } else {
            return;
        }

        setOffTime(offTime);
    }

    /**
     * Every row click hands off to CalendarView through a picker or back to the select panel, and
     * the Save button is the only path to saveDailyEvent.
     */
    private void initViews(Context context) {
        repetitionNames = Arrays.asList(getResources().getStringArray(R.array.repetition_name));

        View view = View.inflate(context, R.layout.lo_daily_schedule, this);
        view.findViewById(R.id.id_repetition).setOnClickListener((v)-> onRepetitionClick(v));
        view.findViewById(R.id.id_library).setOnClickListener((v) -> onLibraryClick(v));
        view.findViewById(R.id.id_start_time).setOnClickListener((v) -> onStartTimeClick(v));
        view.findViewById(R.id.id_off_time).setOnClickListener((v) -> onOffTimeClick(v));
        view.findViewById(R.id.id_back_btn).setOnClickListener((v) -> onBackClick(v));
        scheduleSwitch = view.findViewById(R.id.id_daily_schedule_switch);
        scheduleSwitch.setOnCheckedChangeListener((v, on) -> onSwitchChanged(v, on));
        repetitionText = view.findViewById(R.id.id_repetition_value);
        libraryText = view.findViewById(R.id.id_library_value);
        startTimeText = view.findViewById(R.id.id_start_time_value);
        offTimeText = view.findViewById(R.id.id_off_time_value);
        titleText = view.findViewById(R.id.id_title);
        nextButton = view.findViewById(R.id.id_next_btn);
        nextButton.setOnClickListener((v) -> onNextClick(v));
    }

    private void onNextClick(View v) {
        saveDailyEvent();
    }

    private void onSwitchChanged(SwitchButton view, boolean enabled) {
        applySwitch(enabled);
    }

    /**
     * Runs after the delegate reports the save. Save is hidden first, so later switch changes take
     * the immediate path in applySwitch. The entity is then written to state.ScheduleStore, and an
     * invalid schedule is reported as an intersection and the switch turned off, which matches the
     * entity already saved as off.
     */
    private void onDailySaved(DailyEventEntity entity, boolean scheduleValid) {
        nextButton.setVisibility(INVISIBLE);
        setDailyData(entity);
        calendarView.onDailyToggle(!scheduleValid);
        if (!scheduleValid) {
            scheduleSwitch.setChecked(false);
        }
    }

    /**
     * Acts only while Save is hidden; while edits are pending, the switch is only read later by
     * isScheduleValid. Turning on is checked against the other schedule as if this one were
     * enabled, and turning off is stored without a check.
     */
    private void applySwitch(boolean enabled) {
        if (!nextButton.isShown()) {
            if (enabled) {
                // dailyIndex 1 maps to check index 3 and any other value to 4, which forces this
                // schedule's enabled flag on for the check.
                boolean available = isTimeConflictFree(dailyIndex == 1 ? 3 : 4);
                if (available) {
                    setDailyScheduleOn(true);
                    calendarView.onDelegateSave();
                } else {
                    // SwitchButton refuses a state change from inside its own listener, so the
                    // reset waits for the next frame.
                    scheduleSwitch.post(() -> scheduleSwitch.setChecked(false));
                    // Reported as an intersection so the delegate can show the clash.
                    calendarView.onDailyToggle(true);
                }
            } else {
                setDailyScheduleOn(false);
            }
        }
    }

    // index 3 treats daily schedule 1 as enabled, index 4 daily schedule 2
    private boolean isTimeConflictFree(int index) {
        // Starts from both stored schedules, forces the one named by index on, and returns true if
        // the other is off. This schedule's stored times and repetition are then replaced by the
        // fields being edited, so the unsaved values are the ones checked.
        boolean dailyOneOn = ScheduleStore.isDailyOneEnabled();
        int repetition1 = ScheduleStore.getDailyOneRepetition();
        TimeEntity time1Start = ScheduleStore.getDailyOneStart();
        TimeEntity time1End = ScheduleStore.getDailyOneEnd();
        boolean dailyTwoOn = ScheduleStore.isDailyTwoEnabled();
        int repetition2 = ScheduleStore.getDailyTwoRepetition();
        TimeEntity time2Start = ScheduleStore.getDailyTwoStart();
        TimeEntity time2End = ScheduleStore.getDailyTwoEnd();
        if (3 == index) {
            dailyOneOn = true;
        } else if (4 == index) {
            dailyTwoOn = true;
        }

        if (!dailyOneOn || !dailyTwoOn) {
            return true;
        }

        if (1 == dailyIndex) {
            time1Start = startTime;
            time1End = offTime;
            repetition1 = repetition;
        } else if (2 == dailyIndex) {
            time2Start = startTime;
            time2End = offTime;
            repetition2 = repetition;
        }

        // A weekday rule that rules out a shared day ends the check before any time comparison.
        if (isDayAllowed(repetition1, repetition2)) {
            return true;
        }
        // time1 start is in time2's duration
        boolean conflict = isTimeOverlap(time1Start, time2Start, time2End, 2);
        if (conflict) {
            return false;
        }
        // time1 off is in time2's duration
        conflict = isTimeOverlap(time1End, time2Start, time2End, 1);
        if (conflict) {
            return false;
        }
        // time1 duration contains time2's duration
        conflict = isRangeOverlap(time1Start, time1End, time2Start, time2End);
        if (conflict) {
            return false;
        }

        return true;
    }

    /**
     * Maps Calendar's DAY_OF_WEEK (Sunday 1 to Saturday 7) to Monday 1 to Sunday 7, so Sunday
     * becomes 7 and Friday's 6 becomes 5. Repetitions 2 and 3 together always pass, 2 with 0
     * passes only on days 6 and 7, and 3 with 0 only on days 1 to 5. Every other pair, equal
     * values included, returns false and leaves the decision to the time comparisons. The result
     * depends on the day the check runs.
     */
    private boolean isDayAllowed(int repetition1, int repetition2) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day = 7;
        } else {
            day--;
        }

        if (repetition1 == 2 && repetition2 == 3) {
            return true;
        }
        if (repetition1 == 3 && repetition2 == 2) {
            return true;
        }

        if (repetition1 == 2 && repetition2 == 0 && (day == 6 || day == 7)) {
            return true;
        }
        if (repetition2 == 2 && repetition1 == 0 && (day == 6 || day == 7)) {
            return true;
        }

        if (repetition1 == 3 && repetition2 == 0 && (day >= 1 && day <= 5)) {
            return true;
        }
        if (repetition2 == 3 && repetition1 == 0 && (day >= 1 && day <= 5)) {
            return true;
        }

        return false;
    }

    /**
     * Strictly later: equal times return false, so a range whose start equals its end is never
     * treated as crossing midnight.
     */
    private boolean isAfter(int hour, int minute, int hour2, int minute2) {
        if (hour > hour2 || (hour == hour2 && minute > minute2)) {
            return true;
        }
        return false;
    }

    /**
     * Turns each time into minutes as hour times 60 plus minute, taking hours from
     * AsciiEncoder.packTime. A range whose start is after its end crosses midnight: its end moves
     * up 24 h, and so does a probe time earlier than its start. With hours 22 to 2 and a probe at
     * 1:00, the values are 1320, 1560 and 1500, so the probe falls inside.
     */
    private boolean isTimeOverlap(TimeEntity time, TimeEntity timeStart, TimeEntity timeEnd, int compareType) {
        int hour = AsciiEncoder.packTime(time.getHour(), time.getAmOrPm());
        int minute = time.getMinute();
        int startHour = AsciiEncoder.packTime(timeStart.getHour(), timeStart.getAmOrPm());
        int startMinute = timeStart.getMinute();
        int endHour = AsciiEncoder.packTime(timeEnd.getHour(), timeEnd.getAmOrPm());
        int endMinute = timeEnd.getMinute();
        if (isAfter(startHour, startMinute, endHour, endMinute)) {
            endHour += 24;
            if (isAfter(startHour, startMinute, hour, minute)) {
                hour += 24;
            }
        }

        int totalMinuteTime = hour*60+minute;
        int totalMinuteTimeStart = startHour*60+startMinute;
        int totalMinuteTimeEnd = endHour*60+endMinute;

        // Type 1 tests (start, end], type 2 tests [start, end), and any other type the open
        // interval. Callers use 2 for a start time and 1 for an off time, so ranges that only
        // touch at an edge pass these two checks.
        if (1 == compareType) {
            return totalMinuteTime > totalMinuteTimeStart && totalMinuteTime <= totalMinuteTimeEnd;
        }

        if (2 == compareType) {
            return totalMinuteTime >= totalMinuteTimeStart && totalMinuteTime < totalMinuteTimeEnd;
        }

        return totalMinuteTime > totalMinuteTimeStart && totalMinuteTime < totalMinuteTimeEnd;
    }

    /**
     * True only when range 1 contains range 2, edges included. Each range that crosses midnight
     * has its end moved up 24 h on its own, so 23:00–01:00 becomes minutes 1380 to 1500. When range
     * 1 crosses midnight, a range 2 starting before range 1 lies in its after-midnight part and
     * moves up 24 h as a whole.
     */
    private boolean isRangeOverlap(TimeEntity time1Start, TimeEntity time1End, TimeEntity time2Start, TimeEntity time2End) {
        int hour = AsciiEncoder.packTime(time1Start.getHour(), time1Start.getAmOrPm());
        int minute = time1Start.getMinute();
        int hour2 = AsciiEncoder.packTime(time1End.getHour(), time1End.getAmOrPm());
        int minute2 = time1End.getMinute();
        int hour3 = AsciiEncoder.packTime(time2Start.getHour(), time2Start.getAmOrPm());
        int minute3 = time2Start.getMinute();
        int hour4 = AsciiEncoder.packTime(time2End.getHour(), time2End.getAmOrPm());
        int minute4 = time2End.getMinute();
        if (isAfter(hour, minute, hour2, minute2)) {
            hour2 += 24;
            if (isAfter(hour, minute, hour3, minute3)) {
                hour3 += 24;
                hour4 += 24;
            }
        }

        if (isAfter(hour3, minute3, hour4, minute4)) {
            hour4 += 24;
        }

        if ((hour*60+minute <= hour3*60+minute3) && (hour2*60+minute2 >= hour4*60+minute4)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the entity from the edited fields, so pattern must be set because its id is read. The
     * switch state is kept only when the combined schedules pass isScheduleValid; otherwise the
     * entity is stored as off. state.ScheduleStore changes only in onDailySaved, after the
     * delegate runs the callback.
     */
    private void saveDailyEvent() {
        DailyEventEntity entity = new DailyEventEntity();
        entity.setScheduleId(dailyIndex);
        entity.setStartTime(startTime);
        entity.setOffTime(offTime);
        entity.setPatternId(pattern.getId());
        entity.setPattern(pattern);
        entity.setRepetition(repetition);
        boolean scheduleValid = isScheduleValid();
        entity.setOn(scheduleValid ? scheduleSwitch.isChecked() : false);
        calendarView.onDailySave(entity, () -> onDailySaved(entity, scheduleValid));
    }

    private void onBackClick(View v) {
        showScheduleSelect();
    }

    private void onOffTimeClick(View v) {
        showOffTimePicker();
    }

    /**
     * Any dailyIndex other than 1 or 2 reads as off; the other getters likewise fall back to null
     * or 0.
     */
    private boolean isDailyScheduleOn() {
        if (1 == dailyIndex) {
            return ScheduleStore.isDailyOneEnabled();
        } else if (2 == dailyIndex) {
            return ScheduleStore.isDailyTwoEnabled();
        }

        return false;
    }

    private void showScheduleSelect() {
        calendarView.showScheduleSelect(this);
    }

    private void onStartTimeClick(View v) {
        showStartTimePicker();
    }

    private void onLibraryClick(View v) {
        showLibraryPicker();
    }

    private void onRepetitionClick(View v) {
        showRepetitionList();
    }

    /**
     * These page ids must match the switches in CalendarView: repetition 1/4, library 2/5, start
     * 1/5 and off 2/6 for daily schedule 1/2. Single-picker and time-picker ids are separate sets,
     * so 1 and 2 appear again with a different meaning. The current repetition is passed as the
     * preselected index.
     */
    private void showRepetitionList() {
        int pageId = 1 == dailyIndex ? 1 : 4;
        calendarView.showListPicker(pageId, repetition, repetitionNames);
    }

    private void showLibraryPicker() {
        // A missing pattern passes -1 to PatternStore.indexOfPattern.
        int patternId = null != pattern ? pattern.getId() : -1;
        int pageId = 1 == dailyIndex ? 2 : 5;
        calendarView.showPickerForPage(pageId, PatternStore.indexOfPattern(patternId));
    }

    private void showStartTimePicker() {
        int pageId = 1 == dailyIndex ? 1 : 5;
        calendarView.showStartTimePicker(pageId, startTime);
    }

    private void showOffTimePicker() {
        int pageId = 1 == dailyIndex ? 2 : 6;
        calendarView.showOffTimePicker(pageId, offTime);
    }

    private PatternItemEntity getDailyPattern() {
        if (1 == dailyIndex) {
            return ScheduleStore.getDailyOnePattern();
        } else if (2 == dailyIndex) {
            return ScheduleStore.getDailyTwoPattern();
        }

        return null;
    }

    private int getDailyRepetition() {
        if (1 == dailyIndex) {
            return ScheduleStore.getDailyOneRepetition();
        } else if (2 == dailyIndex) {
            return ScheduleStore.getDailyTwoRepetition();
        }

        return 0;
    }

    /**
     * Uses the stored repetition as a list index, so it must lie within the range of
     * repetition_name.
     */
    private String getDailyRepetitionName() {
        return repetitionNames.get(getDailyRepetition());
    }

    private TimeEntity getDailyScheduleOffTime() {
        if (1 == dailyIndex) {
            return ScheduleStore.getDailyOneEnd();
        } else if (2 == dailyIndex) {
            return ScheduleStore.getDailyTwoEnd();
        }
        return null;
    }

    private TimeEntity getDailyScheduleStartTime() {
        if (1 == dailyIndex) {
            return ScheduleStore.getDailyOneStart();
        } else if (2 == dailyIndex) {
            return ScheduleStore.getDailyTwoStart();
        }
        return null;
    }

    /**
     * Same comparison as isTimeConflictFree, but this schedule's enabled flag comes from the
     * switch instead of being forced on, so a save with the switch off passes.
     */
    private boolean isScheduleValid() {
        boolean dailyOneOn = ScheduleStore.isDailyOneEnabled();
        int repetition1 = ScheduleStore.getDailyOneRepetition();
        TimeEntity time1Start = ScheduleStore.getDailyOneStart();
        TimeEntity time1End = ScheduleStore.getDailyOneEnd();
        boolean dailyTwoOn = ScheduleStore.isDailyTwoEnabled();
        int repetition2 = ScheduleStore.getDailyTwoRepetition();
        TimeEntity time2Start = ScheduleStore.getDailyTwoStart();
        TimeEntity time2End = ScheduleStore.getDailyTwoEnd();
        if (1 == dailyIndex) {
            dailyOneOn = scheduleSwitch.isChecked();
            time1Start = startTime;
            time1End = offTime;
            repetition1 = repetition;
        } else if (2 == dailyIndex) {
            dailyTwoOn = scheduleSwitch.isChecked();
            time2Start = startTime;
            time2End = offTime;
            repetition2 = repetition;
        }

        if (!dailyOneOn || !dailyTwoOn) {
            return true;
        }

        if (isDayAllowed(repetition1, repetition2)) {
            return true;
        }
        // time1 start is in time2's duration
        boolean conflict = isTimeOverlap(time1Start, time2Start, time2End, 2);
        if (conflict) {
            return false;
        }
        // time1 off is in time2's duration
        conflict = isTimeOverlap(time1End, time2Start, time2End, 1);
        if (conflict) {
            return false;
        }
        // time1 duration contains time2's duration
        conflict = isRangeOverlap(time1Start, time1End, time2Start, time2End);
        if (conflict) {
            return false;
        }

        return true;
    }

    private void setDailyData(DailyEventEntity entity) {
        if (1 == dailyIndex) {
            ScheduleStore.setDailyEventOne(entity);
        } else if (2 == dailyIndex) {
            ScheduleStore.setDailyEventTwo(entity);
        }
    }

    private void setDailyScheduleOn(boolean on) {
        if (1 == dailyIndex) {
            ScheduleStore.setDailyOneEnabled(on);
        } else if (2 == dailyIndex) {
            ScheduleStore.setDailyTwoEnabled(on);
        }
    }

    public void updateTitle() {
        // dailyIndex 2 gets the second title, and any other value the first.
        int titleResId = 2 == dailyIndex ? R.string.str_daily_schedule_2 : R.string.str_daily_schedule_1;
        titleText.setText(titleResId);
    }

    /**
     * Null shows an empty label. The delegate is told of every pattern set here, including the
     * stored one that attach loads.
     */
    public void setPattern(PatternItemEntity pattern) {
        this.pattern = pattern;
        String text = null != this.pattern ? this.pattern.getName() : "";
        libraryText.setText(text);
        calendarView.onPatternChanged(this.pattern);
    }

    /**
     * The label shows getHour() + 1, so a stored hour of 0 shows as 1.
     */
    public void setStartTime(TimeEntity time) {
        startTime = time;
        startTimeText.setText(getContext().getString(R.string.str_time_12,
                startTime.getHour()+1, startTime.getMinute(), startTime.getAmOrPm().getLabel()));
    }

    /**
     * Save is hidden before the stored values load, so the loaded state counts as saved.
     * repetition is set directly rather than through setRepetition, which would show Save and
     * adjust the off time.
     */
    public void attach(CalendarView calendarView, int dailyIndex) {
        this.calendarView = calendarView;
        this.dailyIndex = dailyIndex;
        nextButton.setText(R.string.str_save);
        nextButton.setVisibility(INVISIBLE);
        updateTitle();

        scheduleSwitch.setChecked(isDailyScheduleOn());
        repetition = getDailyRepetition();
        repetitionText.setText(getDailyRepetitionName());
        setPattern(getDailyPattern());
        setStartTime(getDailyScheduleStartTime());
        setOffTime(getDailyScheduleOffTime());
    }

    public void setOffTime(TimeEntity time) {
        offTime = time;
        offTimeText.setText(getContext().getString(R.string.str_time_12,
                offTime.getHour()+1, offTime.getMinute(), offTime.getAmOrPm().getLabel()));
    }

    /**
     * Picker results mark the form unsaved by showing Save before the value is applied.
     */
    public void setDailyScheduleOffTime(TimeEntity time) {
        nextButton.setVisibility(VISIBLE);
        applyTime(2, time);
    }

    public void setDailyScheduleStartTime(TimeEntity time) {
        nextButton.setVisibility(VISIBLE);
        applyTime(1, time);
    }

    public void setLibrary(PatternItemEntity pattern) {
        nextButton.setVisibility(VISIBLE);
        setPattern(pattern);
    }

    /**
     * The modulo keeps the index inside the name list: with four names, a value of 5 becomes 1.
     * The off-time adjustment tests the raw value, so only a pick of exactly 0 triggers it.
     */
    public void setRepetition(int value) {
        nextButton.setVisibility(VISIBLE);
        repetition = value % repetitionNames.size();
        repetitionText.setText(repetitionNames.get(repetition));
        if (0 == value) {
            ScheduleUtils.adjustOffTime(startTime, offTime);
            setOffTime(offTime);
        }
    }
}
