/*
 * Lays out a fixed grid of ColorCountBlock children, one row of seven by default, sized and spaced
 * from the view's padded height. Each block's tag is its child index, which click and value
 * callbacks report back through the two listener interfaces. Colors and counts can be read as a
 * list of DotColorEntity or set from a FavoritePatternDTO in child order. onMeasure must set
 * blockSize before onLayout places the blocks.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.entity.DotColorEntity;
import com.talvonia.colors.entity.FavoritePatternDTO;

import java.util.ArrayList;
import java.util.List;

public class DesiredPatternLayout extends ViewGroup {
    /**
     * Only used to build and place children; the count rows * columns is created once and not
     * changed later.
     */
    private int columns = 7;
    private int rows = 1;
    /**
     * Edge of each square block in pixels, set in onMeasure as 47% of the padded height.
     */
    private int blockSize;

    private OnColorClickListener colorClickListener;
    private OnBlockValueChangedListener blockValueChangedListener;

    public DesiredPatternLayout(Context context) {
        super(context);
        initLayout();
    }

    public DesiredPatternLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DesiredPatternLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        // Children are added once at construction, so child index and tag always match.
        addBlocks();
    }

    private void dispatchColorClick(View view) {
        if (null != colorClickListener) {
            // The tag holds the block's child index, so it also finds the block itself for its
            // count.
            Integer tag = (Integer) view.getTag();
            ColorCountBlock ccv = (ColorCountBlock) getChildAt(tag);
            colorClickListener.onColorClick(tag, ccv.getCount());
        }
    }

    private void dispatchBlockChanged(View view, int color, int count) {
        if (null != blockValueChangedListener)
            blockValueChangedListener.onBlockChanged((Integer) view.getTag(), color, count);
    }

    private void addBlocks() {
        // 1 * 7 = 7 blocks by default.
        final int count = this.rows * this.columns;
        for (int i = 0; i < count; i++) {
            ColorCountBlock ccv = new ColorCountBlock(getContext());
            ccv.setTag(Integer.valueOf(i));
            ccv.setOnClickListener(view -> dispatchColorClick(view));
            this.addView(ccv);
            ccv.setOnValueChangedListener((view, color, count1) ->
                    dispatchBlockChanged(view, color, count1));
        }
    }

    public void setColorAtPoint(int color, int x, int y) {
        // x and y are in this layout's coordinates, the same space as the children's hit rects;
        // only the first block containing the point is recolored.
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                ((ColorCountBlock) child).setColor(true, color);
                break;
            }
        }
    }

    public boolean hasBlockAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(rect);
            if (rect.contains(x, y)) return true;
        }
        return false;
    }

    /**
     * Out-of-range indices are ignored.
     */
    public void setCountAt(int index, int count) {
        if (index > -1 && index < getChildCount())
            ((ColorCountBlock) getChildAt(index)).setCount(true, count);
    }

    /**
     * One entry per block, in child order, holding its color and count.
     */
    public List<DotColorEntity> getAllColorsAndCount() {
        final int sz = getChildCount();

        List<DotColorEntity> dotColorEntities = new ArrayList<>(sz);
        for (int i = 0; i < sz; i++) {
            DotColorEntity dotColorEntity = new DotColorEntity();
            ColorCountBlock colorCountView = (ColorCountBlock) getChildAt(i);
            dotColorEntity.setDotColor(colorCountView.getColor());
            dotColorEntity.setDotCount(colorCountView.getCount());
            dotColorEntities.add(dotColorEntity);
        }

        return dotColorEntities;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = this.getMeasuredWidth();
        final int h = this.getMeasuredHeight();

        final int ps = this.getPaddingStart();
        final int pe = this.getPaddingEnd();
        final int pt = this.getPaddingTop();
        final int pb = this.getPaddingBottom();

        final int total_h = h - pb - pt;
        final int total_w = w - ps - pe;

        // Gaps and margins scale with the padded height: a height of 100 gives a 28 px gap between
        // blocks, a 26 px top margin and 47 px blocks.
        int horizontal_padding = (int) (total_h * 0.28f);
        final int vertical_padding = (int) (total_h * 0.265f);

        // Start offset that centres the row of blocks and gaps horizontally.
        int x = (total_w - columns * blockSize - horizontal_padding * (columns - 1)) / 2;
        // If centring leaves less than the top margin at the sides, the gap shrinks so that both
        // sides get exactly that margin. For example, width 500 and height 100 first give x = 1,
        // then a gap of (500 - 52 - 329) / 6 = 19 and x = 26.
        if (x < vertical_padding) {
            horizontal_padding = (total_w - vertical_padding * 2 - columns * blockSize) / (columns - 1);
            x = vertical_padding;
        }

        final int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = this.getChildAt(i);
            final int col = i % columns;
            // Children fill row by row, columns wide.
            final int row = i / columns;

            int bl = blockSize;

            int vl = ps + x + (bl + horizontal_padding) * col;
            // Rows are spaced by the same gap as columns.
            int vt = pt + vertical_padding + (bl + horizontal_padding) * row;
            int vr = vl + bl;
            int vb = vt + bl;

            view.layout(vl, vt, vr, vb);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass sets this view's measured size from the specs; only the children are
        // measured here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int h = InputChecker.resolveSize(heightMeasureSpec);
        final int pt = this.getPaddingTop();
        final int pb = this.getPaddingBottom();

        final int total_h = h - pb - pt;
        blockSize = (int) (total_h * 0.47f);

        final int childCount = this.getChildCount();
        // Every block is forced to an exact blockSize square.
        int wh = MeasureSpec.makeMeasureSpec(blockSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; i++) {
            View childView = this.getChildAt(i);
            childView.measure(wh, wh);
        }
    }

    public void setAllColorsAndCount(FavoritePatternDTO dto) {
        if (null == dto) return;

        List<DotColorEntity> dotColorEntities = dto.getDotColorEntities();
        if (null == dotColorEntities || dotColorEntities.isEmpty()) return;
        // The DTO is applied only when it has at least one entry per block; extra entries are
        // ignored.
        if (dotColorEntities.size() < this.getChildCount()) return;

        for (int i = 0; i < this.getChildCount(); i++) {
            DotColorEntity dotColorEntity = dotColorEntities.get(i);
            ColorCountBlock colorCountView = (ColorCountBlock) this.getChildAt(i);
            // The first argument is false here, while setColorAtPoint and setCountAt pass true.
            colorCountView.setColor(false, dotColorEntity.getColor());
            colorCountView.setCount(false, dotColorEntity.getDotCount());
        }
    }

    public void setOnBlockValueChangedListener(OnBlockValueChangedListener blockValueChangedListener) {
        this.blockValueChangedListener = blockValueChangedListener;
    }

    public void setOnColorClickListener(OnColorClickListener colorClickListener) {
        this.colorClickListener = colorClickListener;
    }

    public interface OnBlockValueChangedListener {
        void onBlockChanged(int index, int color, int count);
    }

    public interface OnColorClickListener {
        void onColorClick(int index, int count);
    }

}
