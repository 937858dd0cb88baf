/*
 * Draws one month as a grid of five-day rows and turns taps into range selection or event clicks
 * through a shared ScheduleStore. Selection and events share four cell codes: 1 range start, 2
 * single day, 3 range end, 4 inside. onDraw asks for a day's selection code first and falls back
 * to its event code. onTouchEvent records the pressed cell, and onClick, raised by the superclass
 * when the tap ends, reads it to update the store.
 */
package com.talvonia.colors.view.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.spled.talvonia.R;
import com.talvonia.colors.entity.CalendarEventEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MonthView extends View implements View.OnClickListener {
    private static final String TAG = "e";

    private Paint numberPaint, dayTextPaint, eventPaint, rangePaint;

    private int cellWidth, radius, cellHeight;
    private int rowCount;
    private int dayCount;
    private int contentHeight;


    private float textBaseline;
    /**
     * pressedIndex is the day index under the finger at touch-down, or -1 once the tap no longer
     * counts.
     */
    private boolean pressed;
    private int pressedIndex = -1;

    private ScheduleStore scheduleState;

    private List<CalendarDate> days;
    private int month = -1;

    public MonthView(Context context, ScheduleStore calendarData, int month, int cellHeight) {
        super(context);
        init(context, calendarData, month, cellHeight);
    }

    /**
     * Looks only at this month's events and returns the code for the first one in set order
     * touching the day: 2 for a one-day event's start (no end, or end equal to start), 1 for a
     * longer event's start, 3 for its end, 4 inside, else 0.
     */
    private int getEventState(CalendarDate day) {
        Set<CalendarEventEntity> events = scheduleState.getEventsAt(month);
        if (null != events && !events.isEmpty()) {
            for (CalendarEventEntity event : events) {
                CalendarDate eventStart = event.getStartDay();
                CalendarDate eventEnd = event.getOffDay();
                int state = 0;
                if (day.equals(eventStart)) {
                    state = null == eventEnd || eventEnd.equals(eventStart) ? 2 : 1;
                } else if (day.equals(eventEnd))
                    state = 3;
                else if (isInRange(day, eventStart, eventEnd))
                    state = 4;
                if (state != 0) return state;
            }
        }

        return 0;
    }

    private void init(Context context, ScheduleStore calendarData, int month, int cellHeight) {
        this.scheduleState = calendarData;
        this.month = month;
        // For rowCount below, 31 days give 31 / 5 = 6 full rows plus one for the remainder, so 7
        // rows; 30 days give 6.
        this.dayCount = ScheduleUtils.getDaysInMonth(this.month);

        // Five days per row, rounded up
        this.rowCount = dayCount / 5 + ((dayCount % 5) == 0 ? 0 : 1);


        // Days are zero-based and drawn as day + 1, so a cell index is used directly as the day
        // value.
        this.days = new ArrayList<>(dayCount);
        for (int i = 0; i < dayCount; i++) {
            CalendarDate day = new CalendarDate(this.month, i);
            days.add(day);
        }

        // Setup cell height

        this.cellHeight = cellHeight;
        contentHeight = this.cellHeight * rowCount;


        dayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        dayTextPaint.setColor(ContextCompat.getColor(context, R.color.global_text_color_dark));
        dayTextPaint.setFakeBoldText(true);
        dayTextPaint.setTextAlign(Paint.Align.CENTER);
        dayTextPaint.setTextSize(ScheduleUtils.dpToPx(context, 18));

        Paint.FontMetrics fontMetrics = dayTextPaint.getFontMetrics();
        // Vertically centres text in a cell; e.g. cellHeight 100, descent 10 and bottom minus top
        // 60 give 50 - 10 + 30 = 70.
        textBaseline = this.cellHeight / 2 - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2;

        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setFakeBoldText(true);
        numberPaint.setTextSize(ScheduleUtils.dpToPx(context, 18));

        rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangePaint.setStyle(Paint.Style.FILL);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.global_main_color));

        eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eventPaint.setStyle(Paint.Style.FILL);
        eventPaint.setColor(ContextCompat.getColor(context, R.color.global_dim_main_color));

        setOnClickListener(this);
    }


    /**
     * The band is 2 * radius tall: 1 runs from the centre to the right edge plus a circle, joining
     * the next cell, 4 spans the cell, 3 runs from the left edge to the centre plus a circle, and
     * 2 is only a circle.
     */
    private void drawDayBackground(Canvas canvas, Paint paint, CalendarDate day, int dx, float baseline, int cellCenterX, int cellCenterY, int selectionState) {
        switch (selectionState) {
            case 1:
            case 2:
                //Handle extended and single day range start
                if (selectionState == 1) {
                    canvas.drawRect(cellCenterX, cellCenterY - radius, dx + cellWidth, cellCenterY + radius, paint);
                }
                canvas.drawCircle(cellCenterX, cellCenterY, radius, paint);
                break;
            case 4:
                canvas.drawRect(dx, cellCenterY - radius, dx + cellWidth, cellCenterY + radius, paint);
                break;
            case 3:
                //Handle extended range end
                canvas.drawRect(dx, cellCenterY - radius, cellCenterX, cellCenterY + radius, paint);
                canvas.drawCircle(cellCenterX, cellCenterY, radius, paint);
                break;
        }
        canvas.drawText(String.valueOf(day.getDay() + 1), cellCenterX, baseline, numberPaint);
    }


    /**
     * dx and dy are the cell's top-left corner; a day with neither selection nor event gets plain
     * text and no background.
     */
    private void drawDay(Canvas canvas, CalendarDate day, int dx, int dy) {
        float baseline = textBaseline + dy;
        int cellCenterX = dx + cellWidth / 2, cellCenterY = dy + cellHeight / 2;
        //Pick appropriate paint using selection status
        int selectionState = getSelectionState(day);
        Paint paint;
        if (selectionState != 0) {
            paint = rangePaint;
        } else {
            selectionState = getEventState(day);
            if (selectionState != 0) {
                paint = eventPaint;
            } else {
                //Draw default state
                canvas.drawText(String.valueOf(day.getDay() + 1), cellCenterX, baseline, dayTextPaint);
                return;
            }
        }

        drawDayBackground(canvas, paint, day, dx, baseline, cellCenterX, cellCenterY, selectionState);
    }

    private boolean isInRange(CalendarDate day, CalendarDate rangeStart, CalendarDate rangeEnd) {
        return rangeEnd != null ? ScheduleUtils.isInRange(day, rangeStart, rangeEnd) : day.equals(rangeStart);
    }

    private CalendarEventEntity findEvent(CalendarDate pickDate) {
        Set<CalendarEventEntity> events = scheduleState.getEventsAt(month);
        if (null != events && !events.isEmpty()) {
            for (CalendarEventEntity event : events) {
                CalendarDate start = event.getStartDay(), end = event.getOffDay();
                if (pickDate.equals(start) || pickDate.equals(end) || isInRange(pickDate, start, end))
                    return event;
            }
        }
        return null;
    }

    /**
     * Start is tested first, so a start with any end reads 1 and without one reads 2; with no end,
     * only the start day counts as selected.
     */
    private int getSelectionState(CalendarDate day) {
        return isRangeStart(day) ? scheduleState.getRangeEnd() != null ? 1 : 2 : isRangeEnd(day) ? 3 : isInSelectedRange(day) ? 4 : 0;
    }

    private boolean isRangeStart(CalendarDate day) {
        CalendarDate rangeStart = scheduleState.getRangeStart();
        return rangeStart != null && rangeStart.equals(day);
    }

    private boolean isRangeEnd(CalendarDate day) {
        CalendarDate rangeEnd = scheduleState.getRangeEnd();
        return rangeEnd != null && rangeEnd.equals(day);
    }

    private boolean isInSelectedRange(CalendarDate day) {
        CalendarDate rangeStart = scheduleState.getRangeStart();
        CalendarDate rangeEnd = scheduleState.getRangeEnd();
        return rangeEnd != null ? ScheduleUtils.isInRange(day, rangeStart, rangeEnd) : day.equals(rangeStart);
    }

    /**
     * Column is clamped to 0..4 and row to 0..rowCount - 1; cells past the last day give -1, e.g.
     * with 31 days, row 6, column 3 is index 33, so -1.
     */
    protected int getIndexAt(float x, float y) {
        int dayColumnId = (int) x / cellWidth;
        if (dayColumnId < 0) {
            dayColumnId = 0;
        } else if (dayColumnId >= 5) {
            dayColumnId = 4;
        }
        int dayRowId = (int) y / cellHeight;
        if (dayRowId < 0) {
            dayRowId = 0;
        } else if (dayRowId >= this.rowCount) {
            dayRowId = this.rowCount - 1;
        }

        int index = dayRowId * 5 + dayColumnId;
        if (index >= 0 && index < this.days.size()) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * An event day reports its event only while no range start is set, and never joins a range.
     * With a start set, another day becomes the end; tapping the start again, or any day with no
     * start, begins a new range there and clears the end. Range changes notify with null.
     */
    @Override
    public void onClick(View v) {
        Log.i(TAG, "===> onClick: " + this.pressedIndex);
        if (-1 != this.pressedIndex) {
            CalendarDate rangeStart = scheduleState.getRangeStart();
            CalendarEventEntity event = findEvent(new CalendarDate(this.month, pressedIndex));
            if (event != null) {
                if (rangeStart == null)
                    scheduleState.notifyEntityClick(event);
                return;
            }
            if (rangeStart != null) {
                CalendarDate pickDate = new CalendarDate(this.month, pressedIndex);
                if (!rangeStart.equals(pickDate)) {
                    scheduleState.setRangeEnd(pickDate);
                    scheduleState.notifyEntityClick(null);
                    return;
                }
            }
            scheduleState.setRangeStart(new CalendarDate(this.month, pressedIndex));
            scheduleState.setRangeEnd(null);
            scheduleState.notifyEntityClick(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on each draw; e.g. 500 px wide with no padding gives cellWidth 100, and with
        // cellHeight 60 the radius is 60 / 5 * 2 = 24.
        cellWidth = (this.getWidth() - getPaddingStart() - getPaddingEnd()) / 5;
        radius = Math.min(cellWidth, cellHeight) / 5 * 2;


        for (int i = 0; i < this.rowCount; i++) {
            // The last row may be short: 31 days on row 6 draw min(5, 31 - 30) = 1 cell.
            for (int j = 0, colCount = Math.min(5, this.dayCount - i * 5); j < colCount; j++) {
                CalendarDate day = this.days.get(i * 5 + j);
                int dx = j * this.cellWidth + getPaddingStart();
                int dy = i * this.cellHeight + getPaddingTop();
                drawDay(canvas, day, dx, dy);
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly rowCount * cellHeight; the width spec passes through
        // unchanged.
        super.onMeasure(widthMeasureSpec, rowCount != 0 ? MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        // Multi-touch gestures return before reaching the superclass, so they raise no click.
        if (count > 1) return false;

        int position = this.getIndexAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.pressedIndex = position;
                this.pressed = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                this.pressed = false;
                // Lifting on another cell or outside the days clears pressedIndex, so the click
                // that follows does nothing.
                if (-1 == position || this.pressedIndex != position) {
                    this.pressedIndex = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                boolean lastPressed = this.pressed;
                this.pressed = -1 != position && this.pressedIndex == position;

                if (this.pressed != lastPressed) {
                    invalidate();
                }
                break;
        }
        // State is updated first so a click the superclass raises for this event sees the final
        // pressedIndex.
        return super.onTouchEvent(event);
    }
}
