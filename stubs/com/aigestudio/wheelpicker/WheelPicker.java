package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wheel picker library (not served by any registry): shows the selected item;
 * a tap moves to the next one.
 */
public class WheelPicker extends TextView {

    private List data = new ArrayList();
    private int position;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (!data.isEmpty()) {
                setSelectedItemPosition((position + 1) % data.size());
            }
        });
    }

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        setSelectedItemPosition(position);
    }

    public List getData() {
        return data;
    }

    public void setSelectedItemPosition(int position) {
        this.position = data.isEmpty() ? 0 : Math.max(0, Math.min(position, data.size() - 1));
        setText(data.isEmpty() ? "" : String.valueOf(data.get(this.position)));
    }

    public int getCurrentItemPosition() {
        return position;
    }
}
