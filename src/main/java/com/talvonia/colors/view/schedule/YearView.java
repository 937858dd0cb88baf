/*
 * Draws the twelve months as a 3-column, 4-row grid of numbered cells and reports a tapped month
 * to the shared ScheduleStore. setUp must run before measuring, since it supplies the row count
 * and cell height that onMeasure uses to size cells and place the baseline. Cells the store marks
 * selected are filled, and the cell under a press gets a translucent overlay while the finger
 * stays on it.
 */
package com.talvonia.colors.view.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.InputChecker;

public class YearView extends View implements View.OnClickListener {
    private static final String TAG = "YearView";
    private ScheduleStore scheduleState;

    private Paint cellBackgroundPaint, titlePaint, highlightPaint;

    private RectF cellRect;

    private float titleBaseline;

    /**
     * cellRadius is half the side of the square drawn behind a month; cornerRadius rounds its
     * corners.
     */
    private int cellHeight, cellWidth, cellRadius, cornerRadius;

    private int rowCount;

    /**
     * pressed is set at touch-down and cleared by onClick; touching holds while the finger stays
     * on the down cell, and the overlay needs both. selectedIndex is the down cell, or -1 once the
     * tap no longer counts.
     */
    private boolean pressed, touching;
    private int selectedIndex;

    private int textColor;

    public YearView(Context context) {
        super(context);
        initPaints(context);
    }

    public YearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Redraws at once so the overlay appears as soon as the finger goes down.
     */
    private void markPressed() {
        pressed = true;
        invalidate();
    }

    private void initPaints(Context context) {
        textColor = ContextCompat.getColor(context, R.color.global_text_color_dark);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(textColor);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(ScheduleUtils.dpToPx(context, 22));

        cellBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cellBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.global_dim_main_color));


        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(0x33999999);

        cornerRadius = ScheduleUtils.dpToPx(context, 2.5f);
        cellRect = new RectF();
        setOnClickListener(this);
    }

    /**
     * highlighted draws the translucent press overlay, and selected draws the filled month background
     * with white text. The overlay is drawn after the fill so it sits on top. titlePaint is
     * shared, so its colour is reset on every call.
     */
    private void drawCell(Canvas canvas, int monthIndex, int dx, int dy, boolean highlighted, boolean selected) {
        float baseline = titleBaseline + dy;
        int centerX = dx + cellWidth / 2;
        int centerY = dy + cellHeight / 2;

        titlePaint.setColor(textColor);
        if (selected) {
            cellRect.set(centerX - cellRadius, centerY - cellRadius, centerX + cellRadius, centerY + cellRadius);
            canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, cellBackgroundPaint);
            titlePaint.setColor(Color.WHITE);
        }

        if (highlighted) {
            cellRect.set(centerX - cellRadius, centerY - cellRadius, centerX + cellRadius, centerY + cellRadius);
            canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, highlightPaint);
        }
        canvas.drawText(String.valueOf(monthIndex + 1), centerX, baseline, titlePaint);
    }

    /**
     * Points outside the grid snap to the nearest edge cell instead of giving -1. With 3 columns
     * and 4 rows the index always falls in 0..11. The grid starts after the start and top padding,
     * as onDraw draws it.
     */
    protected int getIndexAt(float x, float y) {
        int column = (int) (x - getPaddingStart()) / cellWidth;
        if (column < 0) {
            column = 0;
        } else if (column >= 3) {
            column = 2;
        }
        int row = (int) (y - getPaddingTop()) / cellHeight;
        if (row < 0) {
            row = 0;
        } else if (row >= rowCount) {
            row = rowCount - 1;
        }
        int index = row * 3 + column;
        if (index >= 0 && index < 12) {
            return index;
        } else {
            return -1;
        }
    }

    @Override
    public void onClick(View v) {
        // Raised by the superclass when the tap ends; selectedIndex is -1 if the tap lifted
        // elsewhere, so nothing is reported. The redraw clears the overlay, since the up event
        // itself does not redraw.
        this.pressed = false;
        if (-1 != selectedIndex) {
            scheduleState.notifyIndexClick(selectedIndex);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < rowCount; i++) {
            int rowStartIndex = i * 3;
            // Always 3 here: with 4 rows the last row starts at 9 and 12 - 9 = 3.
            int maxColumn = Math.min(3, 12 - rowStartIndex);

            for (int j = 0; j < maxColumn; j++) {
                int monthListIndex = rowStartIndex + j;
                int dx = j * this.cellWidth + getPaddingStart();
                int dy = i * this.cellHeight + getPaddingTop();
                // Overlay only while the finger is down and still on its starting cell.
                boolean highlight = this.touching && this.pressed && monthListIndex == this.selectedIndex;
                drawCell(canvas, monthListIndex, dx, dy, highlight, scheduleState.isSelected(monthListIndex));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // cellHeight comes from setUp; e.g. cellWidth 120 and cellHeight 100 give cellRadius 100 *
        // 45 / 100 = 45, so a 90 px square per cell.
        int width = InputChecker.resolveSize(widthMeasureSpec);
        cellWidth = (width - getPaddingStart() - getPaddingEnd()) / 3;
        cellRadius = Math.min(cellWidth, cellHeight) * 45 / 100;
        Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        titleBaseline = cellHeight / 2 - metrics.descent + (metrics.bottom - metrics.top) / 2f;
        // Height fits rowCount rows plus vertical padding, e.g. 4 * 100 + 20 = 420 with 10 px top
        // and bottom padding.
        setMeasuredDimension(width, getPaddingTop() + getPaddingBottom() + rowCount * cellHeight);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        // Multi-touch gestures return before the superclass, so no click follows.
        if (pointerCount > 1) return false;
        int index = getIndexAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                selectedIndex = index;
                markPressed();
                this.touching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: no lift follows, so the overlay goes now.
                this.touching = false;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                this.touching = false;
                // Lifting on a different cell drops the selection, so the click that follows
                // reports nothing.
                if (-1 == index || selectedIndex != index) {
                    selectedIndex = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                boolean wasTouching = this.touching;
                // touching tracks whether the finger is still on the down cell; redraws only when
                // that flips.
                this.touching = -1 != index && selectedIndex == index;
                if (wasTouching != this.touching) {
                    invalidate();
                }
                break;
        }
        // State changes come first so the click raised for an up event sees the final
        // selectedIndex.
        return super.onTouchEvent(event);
    }

    /**
     * Binds the store and fixes the grid at 4 rows; the store's cell height is read once here, so
     * later changes to it apply only after setUp runs again.
     */
    public void setUp(ScheduleStore state) {
        this.scheduleState = state;
        this.rowCount = 4;
        this.cellHeight = this.scheduleState.getCellHeight();
        invalidate();
    }
}
