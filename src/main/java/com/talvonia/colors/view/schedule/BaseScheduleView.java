/*
 * Abstract FrameLayout base for schedule views that can report how tall its content wants to be.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseScheduleView extends FrameLayout {

    public BaseScheduleView(Context context) {
        super(context);
    }

    public BaseScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Measures with UNSPECIFIED width and height so nothing limits the content, then returns the
     * measured height; this overwrites the view's last measured size.
     */
    public int getViewHeight() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

}
