/*
 * Draws and drives a horizontal 0–100 slider. onMeasure sets the track ends thumbRadius in from
 * each edge and fixes the height at the thumb diameter. onDraw paints a background track, a
 * gradient segment up to the thumb, and then either a bitmap thumb or two concentric circles.
 * onTouchEvent maps finger x to progress: touch changes reach OnProgressChangeListener with
 * fromUser true, setProgress reports with false, and lifting the finger fires OnTouchUpListener.
 * While disabled the view draws only the background track and a thumb in the track colour, and it
 * ignores touches.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.InputChecker;

/**
 * 自定义SeekBar
 */
public class MySeekBar extends View {

    private int progress;//进度
    private int thumbRadius;//滑块半径
    private int innerRadius;//滑块内圆半径
    private int outerRadius;//滑块外圆半径
    private int trackWidth;//轨道宽度
    /**
     * Recomputed from progress in onMeasure and onDraw, so a value written anywhere else does not
     * last.
     */
    private int thumbX;//滑块圆心x坐标
    private int centerY;//View的中心Y坐标,因为水平,所以三个圆心都一致
    private int trackStartX;//轨道的起始x坐标
    private int trackEndX;//轨道终止x坐标
    private int mainColor;//进度轨道的起始颜色
    private int secondaryColor;//轨道底色,可被修改
    private int gradientEndColor;//进度轨道的结束颜色
    private Bitmap thumbBitmap;//滑块
    private RectF thumbRect;//滑块的绘制区域
    private Paint trackPaint;//轨道画笔
    private Paint thumbPaint;//滑块画笔
    private LinearGradient progressGradient;//进度条着色器
    private OnProgressChangeListener progressListener;//进度发生改变的监听器
    private OnTouchUpListener touchUpListener;//触摸结束的监听器
    /**
     * Cleared at the start of every touch event and set again by updateProgressFromX, so the
     * pressed shadow shows only while touch events keep moving the thumb.
     */
    private boolean thumbPressed;//滑块被按下
    private boolean touching;//正在触摸进度条

    public MySeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    //根据坐标更新进度
    private void updateProgressFromX(float x) {
        thumbPressed = true;
        int oriProgress = progress;
        if (x < trackStartX) {
            progress = 0;
        } else if (x > trackEndX) {
            progress = 100;
        } else {
            progress = (int) (100.0 * (x - trackStartX) / trackWidth);
        }

        // x is taken relative to trackStartX as a fraction of trackWidth, truncated, then clamped
        // to 0..100: with trackStartX 20 and trackWidth 260, x = 150 gives 50 and x = 400 gives
        // 100.
        progress = (int) (100.0 * (x - trackStartX) / trackWidth);
        progress = progress >= 0 ? progress : 0;
        progress = progress <= 100 ? progress : 100;

        // Redraw and listener fire only on an actual change, so moves inside one percent step stay
        // silent.
        if (progress != oriProgress) {
            invalidate();//触发重绘
            if (progressListener != null) {
                progressListener.onProgressChange(true, progress);
            }
        }
    }

    //初始化
    private void init(Context context, AttributeSet attrs) {

        // 默认底色
        secondaryColor = ContextCompat.getColor(getContext(), R.color.global_background_light);
        // Without attributes (the Context-only constructor) the default track colour stays and no
        // thumb bitmap is set, so onDraw uses the circle thumb.
        if (attrs != null) {
            // 获取自定义属性
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MySeekBar, 0, 0);
            // When the track colour is absent the same light background as the default above is
            // used.
            secondaryColor = typedArray.getColor(R.styleable.MySeekBar_msb_track_color, ContextCompat.getColor(getContext(), R.color.global_background_light));
            Drawable thumbDrawable = typedArray.getDrawable(R.styleable.MySeekBar_msb_thumb);
            if (thumbDrawable != null) {
                // The cast assumes the thumb is a bitmap drawable; any other drawable type
                // throws ClassCastException here.
                thumbBitmap = ((BitmapDrawable) thumbDrawable).getBitmap();
            }
            //释放TypedArray
            typedArray.recycle();
        }

        // 各部分尺寸
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Track stroke and inner circle are both 5 dp; thumbRadius (14 dp) also sets the track
        // inset and the view height in onMeasure.
        float trackStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
        innerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
        outerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics);
        thumbRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, metrics);

        // 设置进度颜色
        mainColor = ContextCompat.getColor(getContext(), R.color.global_main_color);
        // 设置进度结束颜色
        gradientEndColor = ContextCompat.getColor(getContext(), R.color.global_main_color2);

        // 滑动轨道
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        // Round caps extend each drawn line by half the stroke width beyond trackStartX, trackEndX
        // and thumbX.
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(trackStrokeWidth);
        trackPaint.setColor(mainColor);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);

        thumbRect = new RectF();
    }

    private boolean isPointInTrack(float x, float y) {
        // Only x is held to the track ends; any y within the view height counts, so a press in the
        // thumbRadius margin at either side is rejected.
        return (x >= trackStartX && x <= trackEndX && y >= 0 && y <= getHeight());
    }

    //在onTouch前请求父控件不要拦截
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Sent on every event, even for presses outside the track, so an enclosing scroll
        // container cannot take over a gesture that starts here.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    //获取byte类型的progress
    public int getByteProgress() {

        // Scales 0..100 to 0..255 with truncation and floors the result at 1: progress 50 gives
        // 127, 100 gives 255, and 0 gives 1.
        int byteProgress = (int) (255 * 1.0 * getProgress() / 100);
        byteProgress = byteProgress < 1 ? 1 : byteProgress;//最小为1
        return byteProgress;
    }

    //返回0-100的进度
    public int getProgress() {
        return progress;
    }

    //进度绘制
    @Override
    protected void onDraw(Canvas canvas) {
        // With trackStartX 20, trackWidth 260 and progress 50 the thumb centre lands at x = 150.
        thumbX = (int) (trackStartX + trackWidth * (progress * 1.0 / 100));

        // 绘制进度条渐变色
        if (isEnabled()) {
            // The gradient spans only trackStartX to thumbX, so the full
            // mainColor-to-gradientEndColor range always fits the filled part, whatever the
            // progress.
            progressGradient = new LinearGradient(trackStartX, centerY, thumbX, centerY, new int[]{mainColor, gradientEndColor}, null, Shader.TileMode.CLAMP);
        }

        // 绘制滑道底色
        trackPaint.setShader(null);
        trackPaint.setColor(secondaryColor);
        canvas.drawLine(trackStartX, centerY, trackEndX, centerY, trackPaint);

        // 绘制进度
        if (isEnabled()) {
            trackPaint.setShader(progressGradient);
            trackPaint.setColor(mainColor);
            canvas.drawLine(trackStartX, centerY, thumbX, centerY, trackPaint);
        }

        // 绘制小圆
        if (isEnabled() && thumbBitmap != null) {//绘制滑块
            thumbRect.set(thumbX - thumbRadius, centerY - thumbRadius, thumbX + thumbRadius, centerY + thumbRadius);
            canvas.drawBitmap(thumbBitmap, null, thumbRect, null);
        } else {//绘制圆
            //拖动滑块时绘制阴影
            if (thumbPressed) {
                thumbPaint.setColor(0x20000000);
                canvas.drawCircle(thumbX, centerY, thumbRadius, thumbPaint);
            }
            // 外圈半透明,内圈不透明
            if (isEnabled()) {
                thumbPaint.setColor(gradientEndColor);
                // setAlpha after setColor replaces the colour's own alpha; the inner circle then
                // reuses the same colour at full opacity.
                thumbPaint.setAlpha(50);
            } else {
                thumbPaint.setColor(secondaryColor);
                thumbPaint.setAlpha(100);
            }
            canvas.drawCircle(thumbX, centerY, outerRadius, thumbPaint);
            thumbPaint.setAlpha(255);
            canvas.drawCircle(thumbX, centerY, innerRadius, thumbPaint);
        }
    }

    //当尺寸发生改变的时候，重置渐变着色器
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The gradient is built from pixel positions, so it is dropped when the bounds change;
        // onDraw builds a new one while enabled.
        if (changed) {
            progressGradient = null;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    //根据宽度计算轨道位置，高度为滑块直径
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // heightMeasureSpec is ignored, so the height is always the thumb diameter;
        // setMeasuredDimension must be called here because super.onMeasure is not.
        int widthSize = InputChecker.resolveSize(widthMeasureSpec);
        trackStartX = thumbRadius;
        trackEndX = widthSize - thumbRadius;
        trackWidth = trackEndX - trackStartX;
        thumbX = (int) (trackStartX + trackWidth * (progress * 1.0 / 100));
        centerY = thumbRadius;
        setMeasuredDimension(widthSize, centerY * 2);
    }

    //以Action_Down开始，Action_UP结束
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes nothing, leaving the touch to its parent.
        if (!isEnabled()) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        thumbPressed = false;
        switch (event.getAction()) {
            // ACTION_DOWN has no break and falls through to ACTION_MOVE, so a press on the track
            // moves the thumb to the finger at once.
            case MotionEvent.ACTION_DOWN:
                touching = isPointInTrack(x, y);
                thumbPressed = touching;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    updateProgressFromX(x);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Runs on every ACTION_UP, including ones whose press started outside the track,
                // so the touch-up listener may fire without any progress change.
                touching = false;
                thumbPressed = false;
                invalidate();//重绘以去掉阴影
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp();
                }
                break;
        }

        //返回true表示消费掉事件，不向下传了，因为正在拖动滑动条
        return touching;
    }


    //设置一个接受颜色变化的事件
    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        progressListener = listener;
    }

    public void setOnTouchUpListener(OnTouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setProgress(int value) {
        // Values outside 0..100 are ignored without error; an accepted value always notifies with
        // fromUser false, even when it equals the current progress.
        if (value >= 0 && value <= 100) {
            progress = value;
            invalidate();
            if (progressListener != null) {
                progressListener.onProgressChange(false, progress);
            }
        }
    }

    //修改轨道底色
    public void setSecondColorResource(int resId) {
        secondaryColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setThumbBitmapResource(int resId) {
        // Replaces any thumb taken from attributes; the bitmap is drawn only while the view is
        // enabled.
        thumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        invalidate();
    }

    //定义一个接受切换的接口
    public interface OnProgressChangeListener {
        void onProgressChange(boolean fromUser, int progress);
    }

    public interface OnTouchUpListener {
        void onTouchUp();
    }


}
