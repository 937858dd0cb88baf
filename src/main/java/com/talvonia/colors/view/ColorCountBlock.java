/*
 * Shows a coloured square with a one-line count label on top of it. Both the block and the label
 * are children placed at the same padded origin and measured to the same exact inner size, so the
 * centred text sits over the colour. setCount and setColor update the stored value and re-derive
 * the label colour as the RGB inverse of the block colour. They report the new colour and count to
 * the listener only when their notify flag is true.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.InputChecker;

/**
 * 显示颜色与数量的色块
 */

public class ColorCountBlock extends ViewGroup {

    private ColorBlockBgView blockBg;//色彩背景
    private TextView countText;//显示数量
    /**
     * getCount returns this value even after setText has replaced the label with other text.
     */
    private int count;//色块数量
    private OnValueChangedListener valueChangedListener;

    public ColorCountBlock(Context context) {
        super(context);
        init(context);
    }

    //根据色块颜色自动调整text颜色
    private void updateTextColor() {
        // Each channel is flipped, so a block of (200, 30, 0) gets a label of (55, 225, 255);
        // Color.rgb gives full alpha, so the label is always opaque.
        int curColor = blockBg.getColor();
        int inverseRed = 255 - Color.red(curColor);
        int inverseGreen = 255 - Color.green(curColor);
        int inverseBlue = 255 - Color.blue(curColor);
        countText.setTextColor(Color.rgb(inverseRed, inverseGreen, inverseBlue));
    }

    private void init(Context context) {
        //添加彩色块
        blockBg = new ColorBlockBgView(context);
        addView(blockBg);

        //添加Count Text
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        countText = new TextView(context);
        countText.setPadding(padding, padding, padding, padding);
        countText.setGravity(Gravity.CENTER);
        countText.setTextColor(Color.BLACK);
        countText.setMaxLines(1);
        addView(countText);
    }

    /**
     * notify lets callers set the value in code without firing the listener; the label text is the
     * string resource formatted with count, and its colour is re-inverted, replacing any colour
     * given through setTextColor.
     */
    public void setCount(boolean notify, int count) {
        this.count = count;
        countText.setText(getContext().getString(R.string.str_color_count, count));
        updateTextColor();
        if (notify && valueChangedListener != null) {
            valueChangedListener.onChanged(this, blockBg.getColor(), count);
        }
    }

    /**
     * Same notify rule as setCount; the listener gets the colour read back from the block together
     * with the current count.
     */
    public void setColor(boolean notify, int color) {
        blockBg.setColor(color);
        updateTextColor();
        if (notify && valueChangedListener != null) {
            valueChangedListener.onChanged(this, blockBg.getColor(), count);
        }
    }

    public int getColor() {
        return blockBg.getColor();
    }

    public int getCount() {
        return count;
    }

    //所有子View都放在padding的起点
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        for (int index = 0; index < getChildCount(); ++index) {
            View child = getChildAt(index);
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    //所有子 View 继承到相同大小的 Size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure records this view's own size; each child is then measured EXACTLY to the
        // inner size, e.g. a 100 px width with 4 px padding per side gives 92 px children, so
        // block and label overlap fully.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //确保正确的大小
        int width = InputChecker.resolveSize(widthMeasureSpec);
        int height = InputChecker.resolveSize(heightMeasureSpec);

        //测量子容器
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        for (int index = 0; index < getChildCount(); ++index) {
            getChildAt(index).measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        valueChangedListener = listener;
    }

    public void setText(String text) {
        countText.setText(text);
    }

    /**
     * The colour holds only until the next setCount or setColor, since both re-invert it from the
     * block colour.
     */
    public void setTextColor(int color) {
        countText.setTextColor(color);
    }

    public interface OnValueChangedListener {
        void onChanged(View view, int color, int count);
    }
}
