/*
 * Full-screen wheel for picking one string, with the reply tagged by a page id. attach sets that
 * id, and setData fills the wheel and its starting position. OK sends the page id, the wheel index
 * and the chosen string to the ValuePickListener, and Back sends a cancel with the page id.
 * Without a listener, both buttons do nothing.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.aigestudio.wheelpicker.WheelPicker;
import com.spled.talvonia.R;

import java.util.List;

/**
 * Wheel picker for one string value; pageId tells the listener which field asked.
 */
public class SinglePickerView extends BaseScheduleView {

    private CalendarView calendarView;
    private ValuePickListener valueListener;
    private WheelPicker wheelPicker;
    /**
     * Stays -1 until attach is called; every reply carries this value unchanged.
     */
    private int pageId = -1;

    public SinglePickerView(Context context) {
        super(context);
        initViews(context);
    }

    public SinglePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SinglePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void cancelPick() {
        if (null != valueListener) {
            valueListener.onPickCancelled(pageId);
        }
    }

    private void initViews(Context context) {
        View root = View.inflate(context, R.layout.lo_single_picker, this);
        wheelPicker = root.findViewById(R.id.id_picker);

        Button nextButton = root.findViewById(R.id.id_next_btn);
        nextButton.setText(R.string.str_ok);
        nextButton.setVisibility(VISIBLE);

        root.findViewById(R.id.id_back_btn).setOnClickListener(v -> onBackClick(v));
        nextButton.setOnClickListener(v -> onOkClick(v));
    }

    private void onOkClick(View v) {
        confirmValue();
    }

    private void confirmValue() {
        if (null != valueListener) {
            // Both the index and the text are read when OK is pressed, from the wheel's position
            // at that moment.
            valueListener.onValuePicked(pageId, wheelPicker.getCurrentItemPosition(), getCurValue());
        }
    }

    private void onBackClick(View v) {
        cancelPick();
    }

    private String getCurValue() {
        // The cast to String holds because setData, the only place in this class that fills the
        // wheel, takes a List<String>.
        return (String) wheelPicker.getData().get(wheelPicker.getCurrentItemPosition());
    }

    public void attach(int pageId, CalendarView callback) {
        this.pageId = pageId;
        this.calendarView = callback;
    }

    public void setData(List<String> values, int selectedIndex) {
        // The data is set before the selection, so the index refers to the new list.
        wheelPicker.setData(values);
        wheelPicker.setSelectedItemPosition(selectedIndex);
    }

    public void setOnValuePickedListener(ValuePickListener listener) {
        this.valueListener = listener;
    }

    public interface ValuePickListener {

        /**
         * wheelIndex is the position in the list given to setData, and value is the text at that
         * position.
         */
        void onValuePicked(int pageId, int wheelIndex, String value);

        void onPickCancelled(int pageId);

    }

}
