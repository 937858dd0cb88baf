/*
 * Builds a color picker from three bars stacked top to bottom: a hue strip, a saturation bar
 * fading from white to the chosen hue, and a value bar fading from that color to black. The
 * container gives each child an equal share of its height and places them in the order they were
 * added. Color flows down a chain: a hue change feeds the saturation bar, whose color feeds the
 * value bar, and the value bar's color is what the listener receives. setColor pushes an outside
 * color through the same chain. An optional thumb bitmap from the layout attributes replaces the
 * pointer circles on the lower two bars.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.InputChecker;

public class HSVColorPickerView extends ViewGroup {

    /**
     * Created once in initViews; the inner bar classes reach each other and the outer listener
     * through these fields.
     */
    private HueBar hueBar;
    private SaturationBar saturationBar;
    private ValueBar valueBar;

    /**
     * Stays null until setOnColorChangedListener is called, and notifyColorChanged skips the call
     * while it is null.
     */
    private ColorChangedListener colorChangedListener;

    /**
     * Read by SaturationBar and ValueBar at draw time, which draw it instead of their halo and
     * pointer circles when it is non-null; HueBar always draws circles.
     */
    private Bitmap thumbImage;

    /**
     * Receives the combined ARGB color after a touch changes any bar; setColor does not call it.
     */
    public interface ColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Every constructor ends in initViews, so the three bars exist before any measure, layout or
     * setColor call.
     */
    public HSVColorPickerView(Context context) {
        super(context);
        initViews(context, null);
    }

    public HSVColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public HSVColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    // hue bar colors
    private static final int hueColors[] = {
            Color.RED,
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN,
            Color.BLUE,
            Color.MAGENTA,
            Color.RED,
    };

    // hue bar positions
    private static final float huePositions[] = {
            0.0f,
            0.17f,
            0.34f,
            0.51f,
            0.68f,
            0.85f,
            1.0f
    };

    /**
     * The hue, saturation, value order of addView is also the top-to-bottom order that onLayout
     * uses.
     */
    private void initViews(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HSVColorPickerView, 0, 0);

            // The attribute must resolve to a BitmapDrawable or the cast throws; only its bitmap
            // is kept, so recycling the typed array afterwards is fine.
            BitmapDrawable thumb = (BitmapDrawable) ta.getDrawable(R.styleable.HSVColorPickerView_hsv_thumb);
            if (thumb != null) {
                thumbImage = thumb.getBitmap();
            }

            ta.recycle();
        }

        hueBar = new HueBar(context);
        addView(hueBar);

        saturationBar = new SaturationBar(context);
        addView(saturationBar);

        valueBar = new ValueBar(context);
        addView(valueBar);
    }

    /**
     * Reports the value bar's color because that bar holds hue, saturation and brightness
     * combined.
     */
    private void notifyColorChanged() {
        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(valueBar.getColor());
        }
    }

    /**
     * Each child's top is the sum of the measured heights of the children before it, e.g. three
     * bars of 120px get tops 0, 120 and 240. Every child starts at x 0 with its own measured
     * width, and the bounds passed in are not used.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = 0;
            for (int j = 0; j < i; j++) {
                top += getChildAt(j).getMeasuredHeight();
            }
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * super.onMeasure stores this group's own size; each child then gets the parent's width spec
     * unchanged and an exact height of a third of the resolved height, since initViews adds three
     * children. Integer division drops the remainder, e.g. 400px gives each bar 133px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredHeight = InputChecker.resolveSize(heightMeasureSpec);
        int desiredChildCount = getChildCount();
        int desiredChildHeight = desiredHeight / desiredChildCount;

        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredChildHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < desiredChildCount; i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * Each bar's setHue reads the color of the bar above it, so these steps must run in this order
     * or a bar would take a stale color. The hue bar keeps only the pure hue, the saturation bar
     * then gets that hue and the input's saturation, and the value bar the input's brightness.
     */
    public void setColor(int color) {

        hueBar.setColor(color);

        float colorHSV[] = new float[3];
        Color.colorToHSV(color, colorHSV);

        saturationBar.setHue(hueBar.getColor());
        saturationBar.setSaturation(colorHSV[1]);

        // The saturation bar's color always has brightness 1, so this passes only hue and
        // saturation; setValue then sets the brightness.
        valueBar.setHue(saturationBar.getColor());
        valueBar.setValue(colorHSV[2]);
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    /**
     * Horizontal hue strip with a seven-stop gradient. fraction is the position along the strip,
     * color is the strip's color at that position, and thumbX is fraction mapped into the padded
     * range [minX, maxX].
     */
    private class HueBar extends View {

        private Paint haloPaint;
        private Paint pointerPaint;
        private Paint barPaint;
        private int pointerRadius;
        private int haloRadius;
        private int thickness;
        private int thumbRadius;

        private RectF barRect;
        private RectF thumbRect;

        /**
         * Starts as red to match fraction 0, the gradient's first stop.
         */
        private int color = Color.RED;

        private LinearGradient gradient;

        /**
         * 0..1 along the strip, matched against huePositions; a touch can write values outside
         * that range, and only thumbX is clamped.
         */
        private float fraction;

        /**
         * Kept from the last down or move event, so an up event reads the same fraction again.
         */
        private float touchX;
        private float thumbX;

        /**
         * Set in onMeasure from the width and start/end padding; the bar and its gradient span
         * this range.
         */
        private float minX;
        private float maxX;

        private int width;

        public HueBar(Context context) {
            super(context);
            init();
        }

        private void init() {

            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setStrokeCap(Paint.Cap.ROUND);

            haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            haloPaint.setColor(Color.BLACK);
            haloPaint.setAlpha(0x50);

            pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pointerPaint.setColor(0xff81ff00);  // Default pointer color

            barRect = new RectF();
            thumbRect = new RectF();

            Resources res = getContext().getResources();

            pointerRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_radius);
            haloRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius);
            thickness = res.getDimensionPixelSize(R.dimen.bar_thickness);
            thumbRadius = res.getDimensionPixelSize(R.dimen.bar_thumb_img_radius);
        }

        /**
         * Maps fraction onto the padded range and clamps it, e.g. fraction 0.5 with minX 20 and
         * maxX 420 gives 220, while -0.1 gives -20 and is pulled up to 20.
         */
        private void clampThumb() {

            thumbX = fraction * (maxX - minX) + minX;

            if (thumbX < minX) {
                thumbX = minX;
            } else if (thumbX > maxX) {
                thumbX = maxX;
            }
        }

        /**
         * Ratio of value's place between the bounds, e.g. 0.25 between 0.17 and 0.34 gives about
         * 0.47.
         */
        public float normalize(float value, float minValue, float maxValue) {
            return (value - minValue) / (maxValue - minValue);
        }

        /**
         * Adjacent stops differ in one channel, 0 in one and 255 in the other, so for a color
         * agreeing with both elsewhere the two XORs add up to that channel's mask. E.g. red and
         * yellow differ by 0xFF00; for 0xFFFF8000 the XORs are 0x8000 and 0x7F00, which sum to
         * 0xFF00.
         */
        public float getPositionForColor(int color) {

            // get nearest 2 colors

            for (int i = 0; i < hueColors.length - 1; i++) {
                int c1 = hueColors[i];
                int c2 = hueColors[i + 1];
                if ((c1 ^ c2) == (color ^ c1) + (color ^ c2)) {
                    float p1 = huePositions[i];
                    float delta = huePositions[i + 1] - p1;

                    boolean inverse = false;

                    // Orders the pair so c1 is the smaller signed int; when swapped, inverse
                    // measures the offset back from the segment's far end.
                    if (c1 > c2) {
                        int c = c1;
                        c1 = c2;
                        c2 = c;
                        inverse = true;
                    }

                    float p = positionInSegment(c1, c2, color, delta);

                    return p1 + (inverse ? delta - p : p);
                }
            }

            // Returned when no pair matches; getColorAtPosition turns any position at or below 0
            // into red.
            return -1f;
        }

        /**
         * Scales the color's integer distance from c1 by the pair's distance, less half a unit,
         * e.g. red to yellow with 0xFFFF8000 gives (32768 - 0.5) / 65280 times 0.17, about 0.0853.
         */
        public float positionInSegment(int c1, int c2, int color, float delta) {
            return (float) (delta * (((double) (color - c1) - 0.5) / (c2 - c1)));
        }

        public int getColor() {
            return color;
        }

        /**
         * Finds the first stop at or past position and blends in RGB from the stop before it; 1 or
         * more gives the last stop and 0 or less the first. E.g. 0.255 sits about halfway from
         * yellow at 0.17 to green at 0.34, giving red near 128 and green 255.
         */
        public int getColorAtPosition(float position) {

            if (position >= 1.f) {
                return hueColors[hueColors.length - 1];
            }

            int c1;
            int c2;
            float p;

            for (int i = 0; i < huePositions.length; i++) {
                if (position <= huePositions[i]) {
                    if (i == 0) {
                        return hueColors[0];
                    } else {
                        c1 = hueColors[i - 1];
                        c2 = hueColors[i];
                        p = normalize(position, huePositions[i - 1], huePositions[i]);
                        return blendColors(c1, c2, p);
                    }
                }
            }

            // Only reached when no comparison succeeds, as for NaN, since the last stop is 1.
            return -1;
        }

        /**
         * Adding 0.5 before the int cast rounds each channel to nearest for ratios in 0..1; alpha
         * is always 255.
         */
        public int blendColors(int color1, int color2, float ratio) {

            int r1 = Color.red(color1);
            int g1 = Color.green(color1);
            int b1 = Color.blue(color1);

            int r2 = Color.red(color2);
            int g2 = Color.green(color2);
            int b2 = Color.blue(color2);

            int red = (int) (r1 + ((r2 - r1) * ratio + .5));
            int green = (int) (g1 + ((g2 - g1) * ratio + .5));
            int blue = (int) (b1 + ((b2 - b1) * ratio + .5));

            return Color.argb(255, red, green, blue);
        }

        /**
         * The parameter shadows the field, so this line changes only the local; the field is set
         * in updatePosition. Saturation and brightness are dropped so only the hue places the
         * thumb, e.g. dark red (128, 0, 0) becomes pure red.
         */
        public void setColor(int color) {

            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);

            color = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});

            updatePosition(color);
            clampThumb();
            invalidate();
        }

        /**
         * The six pure stops map straight to their positions and other colors are located by
         * getPositionForColor. color is then read back from the strip, so it matches what is drawn
         * there.
         */
        public void updatePosition(int color) {

            switch (color) {
                case Color.RED:
                    fraction = huePositions[0];
                    break;
                case Color.YELLOW:
                    fraction = huePositions[1];
                    break;
                case Color.GREEN:
                    fraction = huePositions[2];
                    break;
                case Color.CYAN:
                    fraction = huePositions[3];
                    break;
                case Color.BLUE:
                    fraction = huePositions[4];
                    break;
                case Color.MAGENTA:
                    fraction = huePositions[5];
                    break;
                default:
                    fraction = getPositionForColor(color);
            }

            this.color = getColorAtPosition(fraction);
        }

        /**
         * Done here so it happens before onTouchEvent; the request passes up through each ancestor
         * so none takes over the drag.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(event);
        }

        /**
         * The hue gradient fills barRect, then the halo and pointer are drawn at thumbX, centered
         * vertically, in the current color.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            int cy = getMeasuredHeight() / 2;
            barPaint.setShader(gradient);
            canvas.drawRect(barRect, barPaint);

            pointerPaint.setColor(color);
            canvas.drawCircle(thumbX, cy, haloRadius, haloPaint);
            canvas.drawCircle(thumbX, cy, pointerRadius, pointerPaint);
        }

        /**
         * Re-clamping here moves a thumb placed by setColor before measuring, when minX and maxX
         * were still 0, into the new range.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            width = InputChecker.resolveSize(widthMeasureSpec);

            int paddingLeft = getPaddingStart();
            int paddingRight = getPaddingEnd();

            minX = paddingLeft;
            maxX = width - paddingRight;

            clampThumb();
        }

        /**
         * The framework calls this after measuring, so minX and maxX are set. A null positions
         * array spreads the seven colors evenly; the gradient is horizontal, both ends at y
         * haloRadius.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);

            barRect.set(minX, 0f, maxX, h);
            barPaint.setStrokeWidth(barRect.height());

            gradient = new LinearGradient(minX, haloRadius, maxX, haloRadius, hueColors, null, Shader.TileMode.CLAMP);
        }

        /**
         * Maps x to a fraction of the whole view width, e.g. x 100 of 400 gives 0.25, between
         * yellow and green. Only a change in the color read there moves the thumb, updates the
         * lower bars and notifies; moves within one color do nothing.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                touchX = event.getX();
            }

            // This local shadows the field; the field is assigned through this.fraction below.
            float fraction = touchX / width;
            int color = getColorAtPosition(fraction);

            if (color != this.color) {

                // user moved the thumb to another hue
                this.fraction = fraction;
                clampThumb();
                invalidate();
                this.color = color;

                // correct the color in the other fields to match that of the hue
                // since the hue moved
                saturationBar.setHue(this.color);
                // Must come after the saturation update because it reads that bar's new color.
                valueBar.setHue(saturationBar.getColor());

                notifyColorChanged();
            }

            // Returning true for every action keeps the rest of the gesture coming to this view.
            return true;
        }
    }

    /**
     * Horizontal bar fading from white to the hue at full brightness. pointerPosition is an x in
     * pixels from haloRadius to haloRadius + length, and color takes hsv's hue with saturation
     * equal to the pointer's share of length.
     */
    private class SaturationBar extends View {

        private Paint haloPaint;
        private Paint pointerPaint;
        private Paint barPaint;

        private int pointerRadius;
        private int haloRadius;
        private int thickness;
        private int thumbRadius;

        private RectF barRect;
        private RectF thumbBounds;

        private Shader shader;

        /**
         * Only hsv[0] feeds updateColor; the whole array is saved for state restore and used for
         * the gradient end in onSizeChanged.
         */
        private float[] hsv = new float[3];

        /**
         * Starts at the bar_length dimension and is replaced in onSizeChanged by the width minus a
         * halo radius at each end.
         */
        private int length;
        private int fullLength;

        /**
         * Set on every down, even outside the track, and cleared on up; moves are ignored while it
         * is false.
         */
        private boolean dragging;

        private int color;
        private int pointerPosition;

        /**
         * Convert between saturation 0..1 and pixels; both are recomputed whenever length changes.
         */
        private float pixelsPerValue;
        private float valuePerPixel;

        /**
         * Set true in init and not reassigned by any code here, so the vertical branches are not
         * taken.
         */
        private boolean horizontal;

        public SaturationBar(Context context) {
            super(context);
            init();
        }

        private void init() {

            barRect = new RectF();

            Resources res = getContext().getResources();

            thickness = res.getDimensionPixelSize(R.dimen.bar_thickness);
            length = res.getDimensionPixelSize(R.dimen.bar_length);
            fullLength = length;

            pointerRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_radius);
            thumbRadius = res.getDimensionPixelSize(R.dimen.bar_thumb_img_radius);
            haloRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius);

            horizontal = true;

            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setStyle(Paint.Style.STROKE);
            barPaint.setStrokeCap(Paint.Cap.ROUND);
            // shader is still null here; the real gradient comes from setHue or onSizeChanged.
            barPaint.setShader(shader);

            // Starts at the track's right end, which is full saturation.
            pointerPosition = haloRadius + length;

            haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            haloPaint.setColor(Color.BLACK);
            haloPaint.setAlpha(0x50);

            pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pointerPaint.setColor(0xff81ff00);

            valuePerPixel = 1f / length;
            pixelsPerValue = length / 1.f;

            thumbBounds = new RectF();
        }

        /**
         * Subtracts the left inset, clamps to 0..length and scales to saturation, keeping the hue
         * at full brightness. E.g. haloRadius 20, length 300 and x 170 give 150 pixels, saturation
         * 0.5.
         */
        private void updateColor(int position) {

            int current = position - haloRadius;

            if (current < 0) {
                current = 0;
            } else if (current > length) {
                current = length;
            }

            color = Color.HSVToColor(new float[]{hsv[0], valuePerPixel * current, 1});
        }

        public int getColor() {
            return color;
        }

        /**
         * Inverse of updateColor, e.g. 0.5 with length 300 and haloRadius 20 gives x 170. The
         * pointer keeps this x unclamped; only the color uses the clamped offset.
         */
        public void setSaturation(float s) {

            int position = Math.round(pixelsPerValue * s) + haloRadius;

            updateColor(position);

            pointerPosition = position;

            pointerPaint.setColor(color);

            invalidate();
        }

        /**
         * Takes the hue into hsv and rebuilds the white-to-color gradient; the pointer stays put
         * and color is recomputed at it. Before layout, length is still the resource default, and
         * onSizeChanged rebuilds the gradient once the real width is known.
         */
        public void setHue(int color) {

            int height;
            int width;

            if (horizontal) {
                width = length + haloRadius;
                height = thickness;
            } else {
                width = thickness;
                height = length + haloRadius;
            }

            Color.colorToHSV(color, hsv);

            shader = new LinearGradient(
                    haloRadius, 0f,
                    width, height,
                    new int[]{
                            Color.WHITE,
                            color
                    },
                    null, Shader.TileMode.CLAMP);

            barPaint.setShader(shader);

            updateColor(pointerPosition);

            pointerPaint.setColor(this.color);

            invalidate();
        }

        /**
         * The track line sits the larger of the two thumb radii above the bottom edge, leaving
         * room for the thumb below it. A set bitmap is scaled into a square of thumbRadius around
         * the pointer; otherwise the halo and pointer circles are drawn.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            int cy = getMeasuredHeight() - Math.max(thumbRadius, haloRadius);

            canvas.drawLine(barRect.left, cy, barRect.right, cy, barPaint);

            int cx = horizontal ? pointerPosition : haloRadius;

            if (thumbImage != null) {

                thumbBounds.set(
                        cx - thumbRadius,
                        cy - thumbRadius,
                        cx + thumbRadius,
                        cy + thumbRadius);

                canvas.drawBitmap(thumbImage, null, thumbBounds, null);
            } else {
                canvas.drawCircle(cx, cy, haloRadius, haloPaint);
                canvas.drawCircle(cx, cy, pointerRadius, pointerPaint);
            }
        }

        /**
         * The default measure is kept; the container hands this bar an exact height and its own
         * width spec.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Expects the Bundle from onSaveInstanceState. Hue is restored first because setSaturation
         * computes the color from hsv's hue.
         */
        @Override
        protected void onRestoreInstanceState(Parcelable state) {

            Bundle bundle = (Bundle) state;
            Parcelable superPart = bundle.getParcelable("parent");
            super.onRestoreInstanceState(superPart);

            setHue(Color.HSVToColor(bundle.getFloatArray("color")));
            setSaturation(bundle.getFloat("saturation"));
        }

        /**
         * Saturation is taken from the current color rather than the pointer x, so setSaturation
         * can place it on any length after restore.
         */
        @Override
        protected Parcelable onSaveInstanceState() {
            Bundle bundle = new Bundle();
            bundle.putParcelable("parent", super.onSaveInstanceState());
            bundle.putFloatArray("color", hsv);
            float[] colorhsv = new float[3];
            Color.colorToHSV(color, colorhsv);
            bundle.putFloat("saturation", colorhsv[1]);
            return bundle;
        }

        /**
         * Length leaves a halo radius at each end, e.g. w 340 with haloRadius 20 gives length 300
         * and a track from 20 to 320.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);

            int width;
            int height;

            if (horizontal) { // horizontal

                width = length + haloRadius;
                height = thickness;

                length = w - haloRadius * 2;

                barRect.set(
                        haloRadius,
                        haloRadius - thickness / 2,
                        length + haloRadius,
                        haloRadius + thickness / 2);

            } else { // vertical

                width = thickness;
                height = length + haloRadius;

                length = h - haloRadius * 2;

                barRect.set(
                        haloRadius - thickness / 2,
                        haloRadius,
                        haloRadius + thickness / 2,
                        length + haloRadius);
            }

            barPaint.setStrokeWidth(barRect.height());

            // In the layout editor the fixed color 0xff81ff00 is used for the gradient and copied
            // into hsv, and the pointer is put at the track's right end.
            if (!isInEditMode()) {
                shader = new LinearGradient(
                        haloRadius, 0f,
                        width, height,
                        new int[]{
                                Color.WHITE,
                                Color.HSVToColor(0xff, hsv)
                        },
                        null, Shader.TileMode.CLAMP);
            }
            else {
                shader = new LinearGradient(
                        haloRadius, 0f,
                        width, height,
                        new int[]{
                                Color.WHITE, 0xff81ff00
                        },
                        null, Shader.TileMode.CLAMP);

                Color.colorToHSV(0xff81ff00, hsv);
            }

            barPaint.setShader(shader);

            valuePerPixel = 1f / length;
            pixelsPerValue = length / 1.f;

            // A local array, so the field hsv keeps its hue. The pointer is re-placed from the
            // color's saturation, keeping its share of the new length, e.g. 0.5 with length 300
            // gives x 170.
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);

            int newPointerPosition;

            if (isInEditMode()) {
                newPointerPosition = length + haloRadius;
            } else {
                newPointerPosition = Math.round(hsv[1] * pixelsPerValue + haloRadius);
            }

            pointerPosition = newPointerPosition;
        }

        /**
         * Both down and move push the new color to the value bar and the listener.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            getParent().requestDisallowInterceptTouchEvent(true);

            float pos;

            if (horizontal) {
                pos = event.getX();
            } else {
                pos = event.getY();
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    dragging = true;

                    // A down outside the track still sets dragging, so a drag that starts there
                    // takes effect on the first move.
                    if (pos < haloRadius || pos > haloRadius + length) {
                        return true;
                    }

                    pointerPosition = Math.round(pos);

                    updateColor(Math.round(pos));

                    pointerPaint.setColor(color);

                    invalidate();

                    // A tap with no move changes the color too, so the value bar and the
                    // listener follow as on a move.
                    valueBar.setHue(color);

                    notifyColorChanged();

                    break;

                case MotionEvent.ACTION_MOVE:

                    if (!dragging) {
                        return true;
                    }

                    // The pointer is clamped to the track ends, while updateColor below clamps the
                    // raw position the same way for the color.
                    if (pos >= haloRadius && pos <= haloRadius + length) {
                        Logger.logPair("hsv", "1");
                        pointerPosition = Math.round(pos);
                    } else if (pos < haloRadius) {
                        Logger.logPair("hsv", "2");
                        pointerPosition = haloRadius;
                    } else if (pos > haloRadius + length) {
                        Logger.logPair("hsv", "3");
                        pointerPosition = haloRadius + length;
                    }

                    updateColor(Math.round(pos));

                    pointerPaint.setColor(color);

                    invalidate();

                    valueBar.setHue(color);

                    notifyColorChanged();

                    break;

                case MotionEvent.ACTION_UP:
                    dragging = false;
                    break;
            }

            return true;
        }
    }

    /**
     * Horizontal bar fading from the saturation bar's color to black. The pointer's offset from
     * the left end sets how much brightness is removed, so the left end is full brightness and the
     * right end black.
     */
    private class ValueBar extends View {

        private Paint haloPaint;
        private Paint pointerPaint;
        private Paint barPaint;

        private int pointerRadius;
        private int haloRadius;
        private int thickness;
        private int thumbRadius;

        private RectF barRect = new RectF();
        private RectF thumbBounds;

        private Shader shader;

        private float[] hsv = new float[3];

        private int length;
        private int fullLength;

        private boolean dragging;

        private int color;
        private int pointerPosition;

        private float pixelsPerValue;
        private float valuePerPixel;

        private boolean horizontal;

        public ValueBar(Context context) {
            super(context);

            init();
        }

        private void init() {

            Resources res = getContext().getResources();

            thickness = res.getDimensionPixelSize(R.dimen.bar_thickness);
            length = res.getDimensionPixelSize(R.dimen.bar_length);
            fullLength = length;

            pointerRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_radius);
            thumbRadius = res.getDimensionPixelSize(R.dimen.bar_thumb_img_radius);
            haloRadius = res.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius);

            horizontal = true;

            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setStyle(Paint.Style.STROKE);
            barPaint.setStrokeCap(Paint.Cap.ROUND);
            barPaint.setShader(shader);

            // Starts at the left end, full brightness.
            pointerPosition = haloRadius;

            haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            haloPaint.setColor(Color.BLACK);
            haloPaint.setAlpha(0x50);

            pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pointerPaint.setColor(0xff81ff00);

            valuePerPixel = 1f / length;
            pixelsPerValue = length / 1.f;

            thumbBounds = new RectF();
        }

        /**
         * Keeps hue and saturation from hsv and sets brightness to 1 minus the pointer's share of
         * length, e.g. haloRadius 20, length 300 and x 95 give 75 pixels and value 0.75.
         */
        private void updateColor(int position) {

            int current = position - haloRadius;

            if (current < 0) {
                current = 0;
            } else if (current > length) {
                current = length;
            }

            color = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f - valuePerPixel * current});
        }

        public int getColor() {
            return color;
        }

        /**
         * Inverse of updateColor: 1 puts the pointer at the left end and 0 at the right, e.g. 0.75
         * with length 300 and haloRadius 20 gives x 95.
         */
        public void setValue(float v) {

            pointerPosition = Math.round(length - pixelsPerValue * v + haloRadius);

            updateColor(pointerPosition);

            pointerPaint.setColor(color);

            invalidate();
        }

        /**
         * Copies hue and saturation from the given color, replacing its brightness with the
         * pointer's, and rebuilds the color-to-black gradient.
         */
        public void setHue(int color) {

            int height;
            int width;

            if (horizontal) {
                width = length + haloRadius;
                height = thickness;
            } else {
                width = thickness;
                height = length + haloRadius;
            }

            Color.colorToHSV(color, hsv);

            shader = new LinearGradient(
                    haloRadius, 0f,
                    width, height,
                    new int[]{
                            color,
                            Color.BLACK
                    },
                    null, Shader.TileMode.CLAMP);

            barPaint.setShader(shader);

            updateColor(pointerPosition);

            pointerPaint.setColor(this.color);

            invalidate();
        }

        /**
         * Unlike SaturationBar, the track and thumb are centered vertically.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            int cy = getMeasuredHeight() / 2;

            canvas.drawLine(barRect.left, cy, barRect.right, cy, barPaint);

            int cx = horizontal ? pointerPosition : haloRadius;

            if (thumbImage != null) {

                thumbBounds.set(
                        cx - thumbRadius,
                        cy - thumbRadius,
                        cx + thumbRadius,
                        cy + thumbRadius);

                canvas.drawBitmap(thumbImage, null, thumbBounds, null);
            } else {
                canvas.drawCircle(cx, cy, haloRadius, haloPaint);
                canvas.drawCircle(cx, cy, pointerRadius, pointerPaint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Hue and saturation are restored first because setValue builds the color from hsv.
         */
        @Override
        protected void onRestoreInstanceState(Parcelable state) {

            Bundle bundle = (Bundle) state;
            Parcelable superPart = bundle.getParcelable("parent");
            super.onRestoreInstanceState(superPart);

            setHue(Color.HSVToColor(bundle.getFloatArray("color")));
            setValue(bundle.getFloat("value"));
        }

        /**
         * Value comes from the current color, so setValue can place it on any length after
         * restore.
         */
        @Override
        protected Parcelable onSaveInstanceState() {
            Bundle bundle = new Bundle();
            bundle.putParcelable("parent", super.onSaveInstanceState());
            bundle.putFloatArray("color", hsv);
            float[] colorhsv = new float[3];
            Color.colorToHSV(color, colorhsv);
            bundle.putFloat("value", colorhsv[2]);
            return bundle;
        }

        /**
         * Same sizing as SaturationBar, but the pointer is re-placed from the color's brightness,
         * and the layout editor puts it at the left end.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);

            int width;
            int height;

            if (horizontal) { // horizontal

                width = length + haloRadius;
                height = thickness;

                length = w - haloRadius * 2;

                barRect.set(
                        haloRadius,
                        haloRadius - thickness / 2,
                        length + haloRadius,
                        haloRadius + thickness / 2);

            } else { // vertical

                width = thickness;
                height = length + haloRadius;

                length = h - haloRadius * 2;

                barRect.set(
                        haloRadius - thickness / 2,
                        haloRadius,
                        haloRadius + thickness / 2,
                        length + haloRadius);
            }

            barPaint.setStrokeWidth(barRect.height());

            if (!isInEditMode()) {
                shader = new LinearGradient(
                        haloRadius, 0f,
                        width, height,
                        new int[]{
                                Color.HSVToColor(0xff, hsv),
                                Color.BLACK
                        },
                        null, Shader.TileMode.CLAMP);
            }
            else {
                shader = new LinearGradient(
                        haloRadius, 0f,
                        width, height,
                        new int[]{
                                0xff81ff00, Color.BLACK
                        },
                        null, Shader.TileMode.CLAMP);

                Color.colorToHSV(0xff81ff00, hsv);
            }

            barPaint.setShader(shader);

            valuePerPixel = 1f / length;
            pixelsPerValue = length / 1.f;

            // A local array, so the field hsv keeps hue and saturation for later updates.
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);

            int newPointerPosition;

            if (isInEditMode()) {
                newPointerPosition = haloRadius;
            } else {
                newPointerPosition = Math.round(length - pixelsPerValue * hsv[2] + haloRadius);
            }

            pointerPosition = newPointerPosition;
        }

        /**
         * Like SaturationBar's handler but with no bar below to update; a move calls the listener
         * even when not dragging, then with an unchanged color.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            getParent().requestDisallowInterceptTouchEvent(true);

            float pos;

            if (horizontal) {
                pos = event.getX();
            } else {
                pos = event.getY();
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    dragging = true;

                    if (pos < haloRadius || pos > haloRadius + length) {
                        return true;
                    }

                    pointerPosition = Math.round(pos);

                    updateColor(Math.round(pos));

                    pointerPaint.setColor(color);

                    invalidate();

                    // A tap with no move changes the color too, so the listener is told.
                    notifyColorChanged();

                    break;

                case MotionEvent.ACTION_MOVE:

                    if (dragging) {

                        if (pos >= haloRadius && pos <= haloRadius + length) {
                            pointerPosition = Math.round(pos);
                        } else if (pos < haloRadius) {
                            pointerPosition = haloRadius;
                        } else if (pos > haloRadius + length) {
                            pointerPosition = haloRadius + length;
                        }

                        updateColor(Math.round(pos));

                        pointerPaint.setColor(color);

                        invalidate();
                    }

                    notifyColorChanged();

                    break;

                case MotionEvent.ACTION_UP:
                    dragging = false;
                    break;
            }

            return true;
        }
    }
}
