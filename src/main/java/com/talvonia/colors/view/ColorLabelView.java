/*
 * Frame holding a colored dot and a text label inflated from a layout, with the dot's background
 * tint and the label set from attributes or through the setters.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.spled.talvonia.R;

public class ColorLabelView extends FrameLayout {
    private View colorDot;
    private TextView labelView;

    public ColorLabelView(Context context) {
        super(context);
        initView(context, null);
    }

    public ColorLabelView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initView(c, attrs);
    }

    public ColorLabelView(Context c, AttributeSet attrs, int style) {
        super(c, attrs, style);
        initView(c, attrs);
    }

    private void initView(Context c, AttributeSet attrs) {
        // The layout is inflated into this frame, so the returned view is this frame and the
        // lookups search its children.
        View v = View.inflate(c, R.layout.lo_color_label, this);
        colorDot = v.findViewById(R.id.id_color_dot);
        labelView = v.findViewById(R.id.id_label);

        if (null != attrs) {
            TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.ColorLabelView, 0, 0);
            // Without a color attribute, the dot is dark gray.
            setColor(ta.getColor(R.styleable.ColorLabelView_clv_color, Color.DKGRAY));
            String label = ta.getString(R.styleable.ColorLabelView_clv_text);
            // A missing text attribute leaves the label as the layout defines it.
            if (null != label) labelView.setText(label);
            ta.recycle();
        }
    }

    public void setColor(int color) {
        ((GradientDrawable) colorDot.getBackground()).setColor(color);
    }

    public void setText(String text) {
        labelView.setText(text);
    }

    public void setTextColor(int color) {
        labelView.setTextColor(color);
    }
}
