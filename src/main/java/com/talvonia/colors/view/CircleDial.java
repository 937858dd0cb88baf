/*
 * Draws a circular dial made of a ring of thin segments, a fixed band of nine colored arcs, and an
 * inner track whose arc and thumb icon follow the current angle. The angle is held in degrees
 * clockwise from 12 o'clock. It changes when the user drags on the inner track, or through
 * stepAngle or setAngleFromIndex. Every path ends in setAngle, which turns the angle into a 0–100
 * progress and goes through setProgress to the OnChangeListener. onMeasure computes the centre,
 * the radii and every bounds rectangle that onDraw and the touch test read, so it has to run
 * before either. In notScrollMode all segments draw as active, the inner track is a full ring with
 * no thumb, touches are ignored and getCurMode reports 252.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.Logger;

public class CircleDial extends View {
    /**
     * Distance (40dp) from the segment ring bounds in to the inner track bounds.
     */
    private float dialInset;
    /**
     * Both are read as dimensions but drawn as degrees: segment i starts at i * (segmentSweep +
     * segmentGap) and spans segmentSweep.
     */
    private float segmentGap;
    private float segmentSweep;
    private float strokeWidth, activeStrokeWidth;
    private int inactiveColor, activeColor;

    private Paint backgroundPaint, colorArcPaint;
    private RectF colorArcBounds;

    private Paint activePaint, inactivePaint;


    /**
     * Number of segments that fit in 360 degrees; with the 1/1 defaults it is 360 / 2 = 180, one
     * per 2-degree angle step, so angle / 2 indexes a segment.
     */
    private int segmentCount;

    private float baseStrokeWidth;
    /**
     * colorArcGap is the clearance split on both sides of the color band; innerPadding sets the
     * half-width of the touch band around the inner track; iconHalfSize is half the thumb icon's
     * edge.
     */
    private float colorArcGap, innerPadding, iconHalfSize;

    /**
     * Pixels accepted beyond the touch band on each side in isTouchOnRing.
     */
    private float touchSlop = 60;

    private Paint ringPaint, thumbPaint;
    /**
     * After onMeasure, innerRadius and outerRadius bound the touch band: the inner track radius
     * minus and plus innerPadding.
     */
    private float innerRadius;
    private int ringWidth = 5;

    /**
     * Touch and step paths keep this even and within 0..360; 360 can come from a touch, and
     * readers treat it as segment index 0.
     */
    private int angle = 0;
    private int maxProgress = 100;
    private int progress;

    private boolean dragging;
    /**
     * Set by setAngle so that the setProgress it calls does not convert progress back into an
     * angle and call setAngle again.
     */
    private boolean notScrollMode = false, skipAngleSync = false;

    /**
     * dialBounds is the path of the normal segments, arcBounds the larger path of the active
     * segment, innerBounds the inner track, and outerBounds sizes the background disc.
     */
    private RectF dialBounds;
    private RectF innerBounds;
    private RectF arcBounds;

    private Bitmap thumbBitmap;
    private RectF thumbBounds;

    private RectF outerBounds;

    private float outerRadius;
    private int centerX;
    private int centerY;
    private OnChangeListener changeListener;

    /**
     * Paired by index with segmentStarts and segmentEnds; the loop in onDraw walks this array's
     * length.
     */
    private int[] segmentColorIds = {
            R.color.effect_category_1,
            R.color.effect_category_4,
            R.color.effect_category_7,
            R.color.effect_category_2,
            R.color.effect_category_5,
            R.color.effect_category_8,
            R.color.effect_category_3,
            R.color.effect_category_6,
            R.color.effect_category_9
    };

    /**
     * Color band limits in segment units of 2 degrees, so 0..180 spans the full circle; each start
     * sits half a unit before the previous end, so neighbouring arcs overlap by 1 degree.
     */
    private static final float[] segmentStarts = {
            0f, 8.5f, 19.5f, 33.5f, 60.5f, 87.5f, 121.5f, 150.5f, 172.5f
    };
    private static final float[] segmentEnds = {
            9f, 20f, 34f, 61f, 88f, 122f, 151f, 173f, 180f
    };

    public CircleDial(Context ctx) {
        this(ctx, null, 0);
    }

    public CircleDial(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public CircleDial(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        readAttributes(ctx.obtainStyledAttributes(attrs, R.styleable.CircleDial, defStyle, 0));
    }

    /**
     * Besides reading attributes, this allocates every paint and rectangle that onMeasure and
     * onDraw use, so it must finish before the first layout.
     */
    private void readAttributes(TypedArray attrs) {
        final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        segmentGap = attrs.getDimension(R.styleable.CircleDial_cd_segment_gap, 1f);
        segmentSweep = attrs.getDimension(R.styleable.CircleDial_cd_segment_sweep, 1f);
        strokeWidth = attrs.getDimension(R.styleable.CircleDial_cd_stroke_width, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11f, dm));
        inactiveColor = attrs.getColor(R.styleable.CircleDial_cd_inactive_color, 0xFFA0A0A2);
        activeColor = attrs.getColor(R.styleable.CircleDial_cd_active_color, 0xFFA3A3A3);
        activeStrokeWidth = attrs.getDimension(R.styleable.CircleDial_cd_active_stroke_width, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, dm));

        // The thumb attribute must be a BitmapDrawable for the cast; with no thumb attribute,
        // thumbBitmap stays null and onDraw skips the icon.
        final BitmapDrawable thumbDrawable = (BitmapDrawable) attrs.getDrawable(R.styleable.CircleDial_cd_thumb);
        if (thumbDrawable != null) thumbBitmap = thumbDrawable.getBitmap();
        // The TypedArray is released here, so all attribute reads must come before this call.
        attrs.recycle();

        dialBounds = new RectF();
        innerBounds = new RectF();
        arcBounds = new RectF();
        outerBounds = new RectF();
        colorArcBounds = new RectF();

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setStrokeWidth(strokeWidth);
        activePaint.setColor(ContextCompat.getColor(getContext(), R.color.global_main_color2));

        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setColor(inactiveColor);
        inactivePaint.setStrokeWidth(strokeWidth);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm));
        thumbPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(ContextCompat.getColor(getContext(), R.color.global_main_color2));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ContextCompat.getColor(getContext(), R.color.circular_seek_bar_second_dark_color));

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.circular_seek_bar_second_color));

        colorArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorArcPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm));
        colorArcPaint.setStyle(Paint.Style.STROKE);

        // Integer truncation: with a gap of 1.5 and a sweep of 2, 360 / 3.5 = 102.8 gives 102
        // segments.
        segmentCount = (int) (360 / (segmentGap + segmentSweep));

        // Kept apart from strokeWidth for onMeasure, which insets the outer radius by it.
        baseStrokeWidth = strokeWidth;

        thumbBounds = new RectF();

        colorArcGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        innerPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, dm);
        iconHalfSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, dm);
        dialInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
    }

    private boolean isTouchOnRing(float x, float y) {
        // Euclidean distance of the touch from the centre; a press counts only if it falls inside
        // the band set at the end of onMeasure, widened by touchSlop on both sides.
        final float distance = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
        return distance < outerRadius + touchSlop && distance > innerRadius - touchSlop;
    }

    private void updateAngleFromTouch(float x, float y) {
        // Passing (dx, -dy) to atan2 gives degrees clockwise from straight up in screen
        // coordinates: a touch right of centre gives 90, below gives 180, and left gives -90.
        final float deg = (float) Math.toDegrees(Math.atan2(x - centerX, centerY - y)) % 360;
        // Negative results are wrapped, so -90 becomes 270.
        final float clamped = deg < 0 ? deg + 360 : deg;
        // Snaps to the nearest even degree: 91 gives round(45.5) * 2 = 92, and 359 gives 360.
        final int stepped = Math.round(clamped / 2) * 2;
        setAngle(stepped);
        invalidate();
    }

    /**
     * UNSPECIFIED yields 0, so the dial measures as zero-sized unless the parent gives a bound.
     */
    private int resolveMeasureSize(int spec) {
        final int mode = MeasureSpec.getMode(spec);
        final int size = MeasureSpec.getSize(spec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.max(0, size);
            default:
                return 0;
        }
    }

    /**
     * Step 1 moves 2 degrees clockwise with 358 wrapping to 0; step 2 moves 2 degrees back with 0
     * wrapping to 358. Any other value keeps the angle but still re-sends it. Returns the segment
     * index, for example 179 for 358.
     */
    public int stepAngle(int step) {
        if (1 == step) {
            angle += 2;
            if (angle >= 360) {
                angle = 0;
            }
        } else if (2 == step) {
            angle -= 2;
            if (angle < 0) {
                angle = 358;
            }
        }
        Logger.logPair("angle", "angle: " + angle);

        // setAngle recomputes progress and always calls the listener, even when nothing moved.
        setAngle(angle);
        invalidate();

        return angle != 360 ? angle / 2 : 0;
    }

    /**
     * Index 180 or more maps to angle 0; for example, index 45 gives 90 degrees.
     */
    public void setAngleFromIndex(int index) {
        angle = index * 2;
        if (angle >= 360) angle = 0;
        setAngle(angle);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asked on every event so that a scrolling parent cannot take over a drag on the dial.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    public int getAngle() {
        return angle;
    }

    public int getCurMode() {
        // Segment index plus one, so 1..180 for the default segment count, with 360 counted as
        // index 0.
        return notScrollMode ? 252 : (angle == 360 ? 0 : angle / 2) + 1;
    }

    public float getInnerRadius() {
        return innerRadius;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas c) {
        // The background disc is drawn before rotating; being a circle, it is unaffected by the
        // rotation.
        c.drawCircle(centerX, centerY, outerBounds.width() / 2f, backgroundPaint);
        // Rotating by -90 moves drawArc's 0 degrees from 3 o'clock to 12 o'clock, matching the
        // clockwise-from-top angle used by touch.
        c.rotate(-90, centerX, centerY);

        int thumbIndex = getAngle() / 2;
        // An angle of 360 gives index 180, which with 180 segments wraps to 0.
        if (thumbIndex >= segmentCount) thumbIndex = 0;

        for (int i = 0; i < segmentCount; i++) {
            if (!notScrollMode && i > thumbIndex) {
                c.drawArc(dialBounds, i * (segmentSweep + segmentGap), segmentSweep, false, inactivePaint);
            } else if (!notScrollMode && i == thumbIndex) {
                // Only the current segment uses the wider stroke on the larger arcBounds; the
                // width is restored because the same paint draws the segments before it.
                activePaint.setStrokeWidth(activeStrokeWidth);
                c.drawArc(arcBounds, i * (segmentSweep + segmentGap), segmentSweep, false, activePaint);
                activePaint.setStrokeWidth(strokeWidth);
            } else {
                // Reached for segments before the thumb, and for all segments in notScrollMode.
                c.drawArc(dialBounds, i * (segmentSweep + segmentGap), segmentSweep, false, activePaint);
            }
        }

        // The color is looked up on every draw; each arc starts at start * 2 degrees and spans
        // (end - start) * 2 degrees.
        for (int i = 0; i < segmentColorIds.length; i++) {
            float start = segmentStarts[i];
            float end = segmentEnds[i];
            int color = ContextCompat.getColor(this.getContext(), segmentColorIds[i]);
            colorArcPaint.setColor(color);
            c.drawArc(colorArcBounds, start * 2, (end - start) * 2, false, colorArcPaint);
        }

        if (!notScrollMode) {
            // A full track ring, then the filled arc up to the end of the current segment: index 0
            // fills 2 degrees and index 179 fills 360.
            c.drawArc(innerBounds, 0, 360, false, ringPaint);
            c.drawArc(innerBounds, 0, (thumbIndex + 1) * 2, false, thumbPaint);

            float thumbRadius = innerBounds.width() / 2f;
            // The angle is taken in the rotated canvas, so plain cos and sin place the thumb
            // correctly: index 44 gives 90 degrees, which shows at 3 o'clock.
            double angleRad = Math.toRadians((thumbIndex + 1) * 2);

            float thumbCenterX = (float) (centerX + thumbRadius * Math.cos(angleRad));
            float thumbCenterY = (float) (centerY + thumbRadius * Math.sin(angleRad));

            if (thumbBitmap != null) {
                // The icon is a square of 2 * iconHalfSize, centred on the track's stroke line at
                // the end of the filled arc.
                thumbBounds.set(
                        thumbCenterX - iconHalfSize,
                        thumbCenterY - iconHalfSize,
                        thumbCenterX + iconHalfSize,
                        thumbCenterY + iconHalfSize);
                c.drawBitmap(thumbBitmap, null, thumbBounds, null);
            }
        } else {
            // With scrolling off, the whole track is drawn in the thumb color and no icon is
            // shown.
            c.drawArc(innerBounds, 0, 360, false, thumbPaint);
        }

        super.onDraw(c);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int measuredWidth = resolveMeasureSize(widthSpec);
        int measuredHeight = resolveMeasureSize(heightSpec);
        // The view is always square, sized to the smaller of the two resolved sides.
        int size = Math.min(measuredWidth, measuredHeight);

        centerX = centerY = size / 2;
        // These first radii only anchor the rectangles below; the end of this method replaces both
        // for touch testing.
        outerRadius = centerX - baseStrokeWidth;
        innerRadius = outerRadius - ringWidth;

        float left = centerX - outerRadius;
        float right = centerX + outerRadius;
        float top = centerY - outerRadius;
        float bottom = centerY + outerRadius;

        // With the 16dp and 11dp defaults, the offset is 2.5dp. Insetting dialBounds by it lines
        // up the inner edges of normal and active strokes, so the active segment only grows
        // outward.
        float adaptOffset = (activeStrokeWidth - strokeWidth) / 2f;
        dialBounds.set(left + adaptOffset, top + adaptOffset, right - adaptOffset, bottom - adaptOffset);

        // The inner track sits dialInset further in than the segment ring.
        innerBounds.set(
                left + dialInset + adaptOffset,
                top + dialInset + adaptOffset,
                right - dialInset - adaptOffset,
                bottom - dialInset - adaptOffset);

        arcBounds.set(left, top, right, bottom);

        // The track plus the thumb stroke width and 10 px on each side; half its width is the
        // background disc radius.
        outerBounds.set(
                innerBounds.left - thumbPaint.getStrokeWidth() - 10,
                innerBounds.top - thumbPaint.getStrokeWidth() - 10,
                innerBounds.right + thumbPaint.getStrokeWidth() + 10,
                innerBounds.bottom + thumbPaint.getStrokeWidth() + 10);

        // The touch band hugs the inner track, from its radius minus innerPadding to its radius
        // plus innerPadding.
        outerRadius = innerBounds.width() / 2f + innerPadding;
        innerRadius = innerBounds.width() / 2f - innerPadding;

        // The color band fills the space between the segments' inner edge (dialBounds inset by
        // strokeWidth / 2) and outerBounds, minus colorArcGap.
        colorArcPaint.setStrokeWidth(outerBounds.left - dialBounds.left - strokeWidth / 2f - colorArcGap);
        // Each side is the midpoint between the segments' inner edge and outerBounds, so the band
        // is centred with colorArcGap / 2 left on each side.
        colorArcBounds.set(
                dialBounds.left + (outerBounds.left - dialBounds.left + strokeWidth / 2f) / 2f,
                dialBounds.top + (outerBounds.top - dialBounds.top + strokeWidth / 2f) / 2f,
                dialBounds.right - (dialBounds.right - outerBounds.right + strokeWidth / 2f) / 2f,
                dialBounds.bottom - (dialBounds.bottom - outerBounds.bottom + strokeWidth / 2f) / 2f);

        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false in notScrollMode lets the touch pass on without changing the angle.
        if (notScrollMode) return false;

        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Whether a drag is active is decided only on the press; moves that later leave
                // the band keep updating the angle.
                dragging = isTouchOnRing(x, y);
                // fall through: a press on the ring updates the angle at once
            case MotionEvent.ACTION_MOVE:
                if (dragging) updateAngleFromTouch(x, y);
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }

        // Returning true only for drags that began on the band keeps the rest of the gesture
        // coming here; other presses are not consumed.
        return dragging;
    }

    public void setAngle(int val) {
        angle = val;
        float ratio = (float) angle / 360.0f;
        // The factors cancel to angle / 360 * 100, so 90 degrees gives progress 25 and 358 gives
        // round(99.44) = 99.
        float scaledProgress = ratio * 100.0f / 100.0f * 100.0f;
        skipAngleSync = true;
        setProgress(Math.round(scaledProgress));
    }

    public void setNotScrollMode(boolean val) {
        notScrollMode = val;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    public void setProgress(int val) {
        // The angle is synced only when progress really changes and the call does not come from
        // setAngle.
        if (progress != val) {
            progress = val;
            if (!skipAngleSync) {
                // Integer math with maxProgress 100: progress 25 gives 90 degrees, and 33 gives
                // 11880 / 100 = 118.
                setAngle((progress * 100 / maxProgress) * 360 / 100);
            }
        }
        // Cleared even when progress did not change, so it only ever covers the one setAngle call.
        skipAngleSync = false;
        // Runs even when progress is unchanged. A progress set from outside calls it twice, first
        // from the nested call made by setAngle.
        if (changeListener != null) changeListener.OnChange(this, getProgress(), angle);
    }

    public interface OnChangeListener {
        void OnChange(CircleDial cd, int progress, int angle);
    }
}
