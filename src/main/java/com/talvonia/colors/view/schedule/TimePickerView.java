/*
 * Three-wheel picker for a 12-hour time that reports a TimeEntity back together with a page id.
 * initViews fills the hour, minute and AM/PM wheels once. attach sets the page id and moves the
 * wheels to a given time. OK builds a TimeEntity from the three wheel positions and Back sends a
 * cancel, each only when a listener is set. Wheel positions and TimeEntity fields use the same
 * zero-based numbering, so no conversion is done in either direction.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.spled.talvonia.R;
import com.talvonia.colors.entity.TimeEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TimePickerView extends BaseScheduleView {

    private WheelPicker hourPicker, minutePicker, amPmPicker;
    private TextView titleView;
    private TimePickListener pickListener;
    private int pageId = -1;
    private CalendarView calendarView;

    public TimePickerView(Context context) {
        super(context);
        initViews(context);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void cancelPick() {
        if (null != pickListener) {
            pickListener.onTimePickCancelled(pageId);
        }
    }

    private void initViews(Context context) {
        View root = View.inflate(context, R.layout.lo_time_picker_view, this);
        titleView = root.findViewById(R.id.id_title);
        hourPicker = root.findViewById(R.id.id_picker_h);
        minutePicker = root.findViewById(R.id.id_picker_m);
        amPmPicker = root.findViewById(R.id.id_am_pm);
        // The wheels list the 12-hour index (shown from 1), the minute and AM/PM in TimeEntity's order.
        List<String> hours = new ArrayList<>(), minutes = new ArrayList<>();
        // One 60-step loop fills both lists: hours take the first 12 steps, shown as 1 to 12, and
        // minutes take all 60, shown as 00 to 59; for example, i = 0 adds hour "1" and minute
        // "00".
        for (int i = 0; i < 60; i++) {
            if (i < 12) hours.add(String.valueOf(i + 1));
            minutes.add(String.format(Locale.US, "%02d", i));
        }
        hourPicker.setData(hours);
        minutePicker.setData(minutes);
        // AM is listed first and PM second; these positions must match the AmOrPm codes, because
        // attach selects by getCode and confirmTime compares against it.
        amPmPicker.setData(Arrays.asList(TimeEntity.AmOrPm.AM.getLabel(), TimeEntity.AmOrPm.PM.getLabel()));

        Button nextButton = root.findViewById(R.id.id_next_btn);
        nextButton.setText(R.string.str_ok);
        nextButton.setVisibility(VISIBLE);

        root.findViewById(R.id.id_back_btn).setOnClickListener(v -> onBackClick(v));
        nextButton.setOnClickListener(v -> onOkClick(v));
    }

    private void onOkClick(View v) {
        confirmTime();
    }

    private void confirmTime() {
        if (null != pickListener) {
            int amOrPm = amPmPicker.getCurrentItemPosition();
            // Positions map straight to fields: hour position 6, minute 30 and a non-AM position
            // give TimeEntity(6, 30, PM), which the editor shows as 7:30; any position other than
            // AM's code gives PM.
            pickListener.onTimePicked(pageId, new TimeEntity(hourPicker.getCurrentItemPosition(), minutePicker.getCurrentItemPosition(),
                    amOrPm == TimeEntity.AmOrPm.AM.getCode() ? TimeEntity.AmOrPm.AM : TimeEntity.AmOrPm.PM));
        }
    }

    private void onBackClick(View v) {
        cancelPick();
    }

    public void attach(int pageId, CalendarView callback, TimeEntity time) {
        this.pageId = pageId;
        this.calendarView = callback;

        // time must be non-null; its hour index (0 to 11) and minute (0 to 59) are used directly
        // as wheel positions.
        hourPicker.setSelectedItemPosition(time.getHour());
        minutePicker.setSelectedItemPosition(time.getMinute());
        amPmPicker.setSelectedItemPosition(time.getAmOrPm().getCode());
    }

    public void setOnTimePickedListener(TimePickListener listener) {
        this.pickListener = listener;
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public interface TimePickListener {

        /**
         * time is a new entity built from the wheels each time OK is pressed.
         */
        void onTimePicked(int pageId, TimeEntity time);

        void onTimePickCancelled(int pageId);

    }

}
