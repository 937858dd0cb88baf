/*
 * Draws a filled circle, white by default, with an optional light-gray outline, sized to the
 * largest circle that fits inside the padding. The fill color doubles as the view's color value
 * through getColor and setColor, and the outline can be turned on by attribute or by
 * setStrokeVisible.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.InputChecker;

public class ColorBlockBgView extends View {
    private Paint fillCirclePaint;
    private float cx, cy;
    private int radiusPx;


    private Paint strokeCirclePaint;
    private boolean drawStrokeCircle;

    public ColorBlockBgView(Context c) {
        super(c);
        initPainters(c, null);
    }

    public ColorBlockBgView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initPainters(c, attrs);
    }

    public ColorBlockBgView(Context c, AttributeSet attrs, int style) {
        super(c, attrs, style);
        initPainters(c, attrs);
    }

    private void initPainters(Context c, AttributeSet attrs) {
        // The outline is off unless the attribute turns it on; with no attributes, the attribute
        // read is skipped.
        drawStrokeCircle = false;
        if (null != attrs) {
            TypedArray t = c.obtainStyledAttributes(attrs, R.styleable.ColorBlockBgView, 0, 0);
            drawStrokeCircle = t.getBoolean(R.styleable.ColorBlockBgView_cbb_stroke_visible, false);
            t.recycle();
        }

        fillCirclePaint = new Paint();
        fillCirclePaint.setAntiAlias(true);
        fillCirclePaint.setColor(Color.WHITE);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        strokeCirclePaint = new Paint();
        strokeCirclePaint.setAntiAlias(true);
        strokeCirclePaint.setColor(Color.LTGRAY);
        strokeCirclePaint.setStyle(Paint.Style.STROKE);
        // A 1.5dp stroke, also used to inset the outline circle.
        strokeCirclePaint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
    }

    public void setStrokeVisible(boolean drawStroke) {
        // No invalidate here, so the change shows on the next redraw.
        drawStrokeCircle = drawStroke;
    }

    public int getColor() {
        return fillCirclePaint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(cx, cy, radiusPx, fillCirclePaint);
        if (drawStrokeCircle) {
            // The radius is reduced by half the stroke width so that the outline's outer edge
            // meets the fill's edge instead of spilling past it.
            canvas.drawCircle(cx, cy, radiusPx - strokeCirclePaint.getStrokeWidth() / 2f,
                    strokeCirclePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = InputChecker.resolveSize(widthMeasureSpec);
        int h = InputChecker.resolveSize(heightMeasureSpec);

        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();
        final int pr = getPaddingRight();
        final int pl = getPaddingLeft();

        // Both sides shrink by their padding before the radius is chosen.
        w = w - pl - pr;
        h = h - pt - pb;

        // Half of the smaller padded side, falling back to the width when the height is 0 or less.
        // For example, 100 by 80 gives 40.
        radiusPx = h <= 0 || w <= h ? w / 2 : h / 2;
        // The centre is offset by the left and top padding, so the circle starts inside them.
        cx = pl + radiusPx;
        cy = pt + radiusPx;

        // The measured size is the diameter without padding; 120 wide with 10 padding on each side
        // and a tall height gives a radius of 50 and a 100 by 100 view.
        setMeasuredDimension(2 * radiusPx, 2 * radiusPx);
    }

    public void setColor(int color) {
        fillCirclePaint.setColor(color);
        invalidate();
    }
}
