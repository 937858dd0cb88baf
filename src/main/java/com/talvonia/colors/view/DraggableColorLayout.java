package com.talvonia.colors.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talvonia.colors.entity.CustomColor;
import com.talvonia.colors.comm.InputChecker;

import java.util.List;

/**
 * 可拖动换位的颜色块
 */

public class DraggableColorLayout extends ViewGroup {

    /**
     * Grid shape; rows times columns gives the 21 swatch children created after the header, and
     * onLayout places them row by row.
     */
    private int columns = 7;
    private int rows    = 3;

    /**
     * Indexed in step with presetLabels; setColors gives the first 11 swatches these colors and
     * labels, leaving 10 cells for custom colors.
     */
    private static final int[]    presetColors = new int[]{
            0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff77ffff, 0xffff2600,
            0xffffffff, 0xffdc6414, 0xffff0078, 0xff00ffff, 0xff000000,};
    private static final String[] presetLabels = new String[]{
            "R", "G", "B", "Y", "PU", "O", "W", "WW",
            "PI", "C", "BK"};
    /**
     * Child 0. Every swatch therefore sits at child index tag + 1.
     */
    private SplitLineView headerView;
    /**
     * Set in onMeasure and read in onLayout, so layout relies on a measure pass having run first.
     */
    private int           cellSize;

    public DraggableColorLayout(Context context) {
        super(context);
        initLayout(context);
    }

    public DraggableColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public DraggableColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    private void initLayout(Context context) {
        createChildren(context);
    }

    private void createChildren(Context context) {
        // 先创建分割线
        headerView = new SplitLineView(context);
        addView(headerView);
        int count = rows * columns;
        for (int i = 0; i < count; i++) {
            ColorCountBlock swatchView = new ColorCountBlock(getContext());
            // The tag records each swatch's grid position, starting at 0.
            swatchView.setTag(i);
            addView(swatchView);
        }

    }


    /**
     * Coordinates are in this layout's space, since getHitRect reports the child's bounds in its
     * parent. Returns the first swatch whose bounds contain the point, or null when the point
     * falls on the header, a gap or outside.
     */
    public ColorCountBlock findSwatchAt(int x, int y) {
        Rect tempRect = new Rect();
        int count = rows * columns;
        for (int i = 0; i < count; i++) {
            // Offset by one to skip the header at child 0.
            View child = getChildAt(i + 1);
            child.getHitRect(tempRect);
            if (tempRect.contains(x, y)) {
                return (ColorCountBlock) child;
            }
        }
        return null;
    }

    /**
     * With 22 children the valid indices are 0 to 9, mapping to children 12 to 21; any other index
     * is ignored.
     */
    public void setSwatchColor(int index, int color) {
        // index counts the custom swatches, which follow the header and the 11 presets.
        if (index > -1 && index < getChildCount() - 12) {
            ((ColorCountBlock) getChildAt(index + 12)).setColor(false, color);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        int padLeft = getPaddingStart();
        int padRight = getPaddingEnd();
        int padTop = getPaddingTop();
        int padBottom = getPaddingBottom();
        int mh = h - padTop - padBottom;
        int mw = w - padLeft - padRight;
        // Gaps are 10% of the content height and cells 20% (from onMeasure). For example, mh = 200
        // gives 20 px gaps and 40 px cells.
        int margin_h = (int) (mh * 0.1f);

        // Centers the grid horizontally when the gaps equal margin_h. With mw = 400 this is (400 -
        // 280 - 120) / 2 = 0.
        int paddingLeft = (mw - columns * cellSize - margin_h * (columns - 1)) / 2;
        int margin_w = margin_h;
        // If the side space would be narrower than one gap, the edges are fixed at margin_h and
        // the column gaps shrink instead. For example, (400 - 40 - 280) / 6 = 13.
        if (paddingLeft < margin_h) {
            paddingLeft = margin_h;
            margin_w = (mw - margin_h * 2 - columns * cellSize) / (columns - 1);
        }
        // 放置header
        {
            // 设置分割线坐标
            headerView.setSecondLinePosition(
                    cellSize * 3 + margin_w * 3 + margin_w / 2 + cellSize + margin_w / 2);
            // The header spans from half a gap before the first column to half a gap after the
            // last, covering the top two rows. Its second line sits 4 * (cellSize + margin_w) from
            // its left edge, which is the middle of the gap between the fourth and fifth columns.
            headerView.layout(padLeft + paddingLeft - margin_w / 2,
                    padTop + margin_h / 2, padLeft + mw - paddingLeft + margin_w / 2,
                    padTop + margin_h + cellSize + margin_h + cellSize + margin_h / 2);
        }

        int count = getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i + 1);
            int x = i % columns;
            int y = i / columns;
            int tx = padLeft + paddingLeft + x * (cellSize + margin_w);
            int ty = padTop + margin_h + y * (cellSize + margin_h);
            // The last row is pinned to the bottom padding edge rather than stacked. With mh = 200
            // and no padding, both ways give a top of 140.
            if (y == rows - 1) {
                ty = h - padBottom - margin_h - cellSize;
            }
            v.layout(tx, ty, tx + cellSize,
                    ty + cellSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets ViewGroup record this view's own measured size; the children are measured below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int w = InputChecker.resolveSize(widthMeasureSpec);
        final int h = InputChecker.resolveSize(heightMeasureSpec);
        int padTop = getPaddingTop();
        int padBottom = getPaddingBottom();
        int padLeft = getPaddingStart();
        int padRight = getPaddingEnd();
        int mh = h - padTop - padBottom;
        int mw = w - padLeft - padRight;
        // Each swatch is measured as an exact square of this size.
        cellSize = (int) (mh * 0.2f);
        int count = getChildCount() - 1;
        int targetCellSize = MeasureSpec.makeMeasureSpec(cellSize,
                MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i + 1);
            v.measure(targetCellSize, targetCellSize);
        }
        // 设置header
        {
            int margin_h = (int) (mh * 0.1f);
            int headerHeight = margin_h + cellSize + margin_h + cellSize;
            // The header's measured height is two cells plus two gaps, matching the vertical span
            // onLayout gives it.
            headerView.measure(MeasureSpec.makeMeasureSpec(mw + margin_h, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(headerHeight,
                            MeasureSpec.EXACTLY));
        }
    }

    /**
     * 填充色彩块上的颜色和文字
     *
     * @param swatches 自定义颜色
     */
    public void setColors(List<CustomColor> swatches) {
        final int presetColorLen = presetColors.length;
        int count = getChildCount() - 1;
        // Only fills when presets plus custom colors cover every cell, meaning at least 10 custom
        // colors; otherwise no swatch changes. Extra list entries are ignored.
        final boolean canFillSwatches = swatches != null && !swatches.isEmpty()
                && swatches.size() + presetColorLen >= count;
        if (canFillSwatches) {
            for (int i = 0; i < count; i++) {
                ColorCountBlock swatchView = (ColorCountBlock) getChildAt(i + 1);
                int color;
                // Preset cells also get a label. Custom cells take list entries in order, so cell
                // 11 gets entry 0.
                if (i < presetColorLen) {
                    color = presetColors[i];
                    swatchView.setText(presetLabels[i]);
                } else {
                    color = swatches.get(i - presetColorLen).getColor();
                }
                swatchView.setColor(false, color);
            }
        }
    }
}
