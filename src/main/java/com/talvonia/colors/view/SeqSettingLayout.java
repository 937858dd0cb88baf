/*
 * Hosts the manual pattern editor: a palette of draggable colour swatches, a row of target blocks
 * and a spinner of saved favourite patterns ending in a Custom entry. Pressing a swatch shows a
 * floating copy that follows the finger and shrinks with a spring while it is over a target.
 * Releasing the finger writes the colour into the target underneath it. A long press on a swatch
 * past the first 11 reports that swatch to a listener and ends the drag. Choosing a spinner entry
 * loads that pattern's colours and counts into the targets, and edits in the target row are passed
 * on together with the selected spinner index.
 */
package com.talvonia.colors.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.spled.talvonia.R;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.entity.CustomColor;
import com.talvonia.colors.entity.FavoritePatternDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * 手动设置灯效的布局
 */

public class SeqSettingLayout extends FrameLayout implements GestureDetector.OnGestureListener {

    private DraggableColorLayout colorsLayout;//各个可拖拽的颜色色块的layout
    private View desiredColorView;//包含期望色块的布局
    private View desiredWrapView;//包裹期望色块的布局
    private DesiredPatternLayout desiredPatternLayout;//期望的色块布局
    private boolean colorDragging;//颜色正在被拖动
    private MaterialSpinner patternSpinner;//序列特效选择器
    /**
     * Spinner positions 0..size-1 map to these entries; position size is the Custom item appended
     * by setFavPatterns.
     */
    private List<FavoritePatternDTO> favPatterns;//真正的数据源list
    private OnDraggableLongClickListener draggableLongClickListener;//可拖拽颜色块被长按的监听
    private OnDesiredColorClickListener desiredColorClickListener;//期望色块被点击的监听
    private OnBlockValueChangedListener blockValueChangedListener;//色块改变
    private GestureDetectorCompat gestureDetector;//手势检测器
    private ColorBlockBgView colorBlockBg;//拖拽时显示的色块
    private OnFavChangedListener favChangedListener;//当光效改变时的通知
    private OnCustomFavClickListener customFavClickListener;//当点击了 Custom
    private int blockSize;//色块的大小
    /**
     * Used for both axes, so the floating block is always measured as a 2 * blockSize square.
     */
    private int blockMeasureSpec;//色块测量时的spec
    /**
     * The finger position shifted left and up by half a block; updateBlockPosition applies a
     * further offset when placing the block.
     */
    private int dragX, dragY;//拖动色块的位置
    /**
     * Holds the pressed swatch's tag, or -1 when no drag is active.
     */
    private int dragColorIndex;//拖拽可拖拽颜色块的序号
    /**
     * Records whether the shrink has already started, so entering or leaving a target starts
     * exactly one animation each time.
     */
    private boolean inDesiredArea;//在合适的色块上面
    private Spring blockSpring;//正在缩放色块的弹簧

    public SeqSettingLayout(Context context) {
        super(context);
        init(context);
    }

    public SeqSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeqSettingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    //当期望色块的数值改变的时候，通知外部
    private void notifyBlockValueChanged(int index, int color, int count) {
        if (blockValueChangedListener != null) {
            // The selected spinner index is added so listeners know which pattern the edited block
            // belongs to.
            blockValueChangedListener.onValueChanged(patternSpinner.getSelectedIndex(), index, color, count);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {

        colorDragging = false;
        // Inflated without a parent and added first; colorBlockBg is added after it, so the
        // floating block is drawn above the whole content.
        View contentView = inflate(getContext(), R.layout.lo_seq_setting_auto, null);
        addView(contentView);

        //从contentView中查找子控件
        colorsLayout = contentView.findViewById(R.id.id_colors_lo);
        desiredColorView = contentView.findViewById(R.id.id_desired_color_lo);
        desiredWrapView = contentView.findViewById(R.id.id_desired_wrap_lo);
        desiredPatternLayout = contentView.findViewById(R.id.id_desired_lo);
        patternSpinner = contentView.findViewById(R.id.id_preset_pattern);

        //动态创建拖拽时显示的色块
        blockSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getContext().getResources().getDisplayMetrics());
        blockMeasureSpec = MeasureSpec.makeMeasureSpec(2 * blockSize, MeasureSpec.EXACTLY);
        colorBlockBg = new ColorBlockBgView(getContext());
        colorBlockBg.setStrokeVisible(false);
        // Hidden until a drag starts; onMeasure sizes it separately at a fixed size.
        colorBlockBg.setVisibility(GONE);
        addView(colorBlockBg);

        desiredPatternLayout.setOnColorClickListener((index, count) -> notifyColorClick(index, count));
        desiredPatternLayout.setOnBlockValueChangedListener(((index, color, count) -> notifyBlockValueChanged(index, color, count)));

        //初始化序列特效控制器
        patternSpinner.setOnItemSelectedListener(((view, position, id, item) -> onPatternSelected(view, position, id, item)));

        // Fed every event after onTouchEvent's own handling; only onLongPress acts, while the
        // other callbacks just return values, and onFling also logs.
        gestureDetector = new GestureDetectorCompat(context, this);

    }

    //以弹簧动画缩放色块
    private void animateBlockScale(View view, double from, double to) {
        // Starts a spring from 'from' towards 'to' and applies each step to both scale axes; the
        // previous spring is stopped first.
        if (blockSpring != null) blockSpring.destroy();
        Spring spring = blockSpring = SpringSystem.create().createSpring();
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50.0, 4.0));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float scaleValue = (float) spring.getCurrentValue();
                view.setScaleX(scaleValue);
                view.setScaleY(scaleValue);
            }
        });
        // Setting the current value first makes the animation start from 'from' whatever the
        // view's scale is now; showDragBlock always grows from 0 to 1.
        spring.setCurrentValue(from);
        spring.setEndValue(to);
    }


    private void onPatternSelected(MaterialSpinner view, int position, long id, Object item) {

        // Position size is Custom, so only positions above it are rejected here; with 3 patterns,
        // 0..2 load a pattern and 3 calls the Custom listener without changing the targets.
        if (favPatterns == null || favPatterns.isEmpty() || position > favPatterns.size()) {
            return;
        }
        if (position == favPatterns.size()) {//选择了 Custom
            if (customFavClickListener != null) {
                customFavClickListener.onCustomFavClick();
            }
            return;
        }

        FavoritePatternDTO selFavData = favPatterns.get(position);
        desiredPatternLayout.setAllColorsAndCount(selFavData);

        if (favChangedListener != null) {
            favChangedListener.onFavChanged(false, position,
                    selFavData.getFeature(), selFavData.getBrightness(),
                    selFavData.getSpeed());
        }
    }

    //更新色块位置
    private void updateBlockPosition() {

        // Margins in the frame's layout params place the block. A touch at (500, 800) with
        // blockSize 100 gives dragX 450 and dragY 750, so the margins are 400 and 650. The 200 px
        // block then spans x 400..600, centred on the finger, and y 650..850, centred half a block
        // above it.
        MarginLayoutParams lps = (MarginLayoutParams) colorBlockBg.getLayoutParams();
        lps.leftMargin = dragX - blockSize / 2;
        lps.topMargin = dragY - blockSize;
        colorBlockBg.setLayoutParams(lps);
        // New margins take effect only in the next layout pass, so a layout has to be requested on
        // every move.
        requestLayout();
    }

    //显示可拖拽的色块
    private void showDragBlock() {
        // Reset so that the first move over a target starts the shrink.
        inDesiredArea = false;
        animateBlockScale(colorBlockBg, 0, 1);
    }

    //通知外部有颜色被点击
    private void notifyColorClick(int index, int count) {
        if (desiredColorClickListener != null) {
            desiredColorClickListener.onColorClick(index, count);
        }
    }

    //缩放色块至合适的大小
    private void scaleBlockToDesired() {
        // Always starts at 1, so a shrink that begins while the block is still growing jumps to
        // full size first.
        animateBlockScale(colorBlockBg, 1, 0.6);
    }

    //恢复色块的大小
    private void restoreBlockScale() {
        // Skipped unless the block is below full size, so no restore animation runs when nothing
        // was shrunk.
        if (colorBlockBg.getScaleX() < 1) {
            animateBlockScale(colorBlockBg, colorBlockBg.getScaleX(), 1);
        }
    }

    //应用当前选择的preset到画面
    public void applySelectedFavourite() {
        // Reloads the targets from the stored pattern at the spinner's position without changing
        // the spinner or calling any listener; Custom's position and empty lists change nothing.
        int position = getFavouritePosition();
        if (favPatterns == null || favPatterns.isEmpty() || position >= favPatterns.size()) {
            return;
        }

        FavoritePatternDTO selFavData = favPatterns.get(position);
        desiredPatternLayout.setAllColorsAndCount(selFavData);
    }

    //选取某个收藏
    public void selectFavourite(int position) {
        // Sets the spinner, loads the targets and notifies favChangedListener;
        // selectFavouriteSilently does only the first two. Positions at or past the list size,
        // including Custom, change nothing.
        if (favPatterns == null || favPatterns.isEmpty() || position >= favPatterns.size()) {
            return;
        }
        FavoritePatternDTO selFavData = favPatterns.get(position);
        patternSpinner.setSelectedIndex(position);
        desiredPatternLayout.setAllColorsAndCount(selFavData);
        if (favChangedListener != null) {
            favChangedListener.onFavChanged(false, position,
                    selFavData.getFeature(), selFavData.getBrightness(),
                    selFavData.getSpeed());
        }
    }

    //更新数组中预设的个数
    public void updateDesiredCount(int index, int count) {
        desiredPatternLayout.setCountAt(index, count);
    }

    //设置list of pattern到spinner上，同时选中recentSelected
    public void setFavPatterns(List<FavoritePatternDTO> favPatterns, int recentSelected, boolean withCallback) {
        this.favPatterns = favPatterns;
        // A null or empty list is still stored, but the spinner keeps its previous items.
        if (favPatterns == null || favPatterns.isEmpty()) {
            return;
        }
        // Patterns named A and B give spinner items A, B, Custom, so Custom's position equals the
        // list size.
        List<String> patternNames = new ArrayList<>(favPatterns.size() + 1);//+1 for custom
        for (FavoritePatternDTO entity : favPatterns) {
            patternNames.add(entity.getName());
        }
        //把custom也加进去
        patternNames.add("Custom");
        patternSpinner.setItems(patternNames);
        if (withCallback) {
            selectFavourite(recentSelected);
        } else {
            selectFavouriteSilently(recentSelected);
        }

    }

    //选取某个收藏，但是不产生回调
    public void selectFavouriteSilently(int position) {
        if (favPatterns == null || favPatterns.isEmpty() || position >= favPatterns.size()) {
            return;
        }
        FavoritePatternDTO selFavData = favPatterns.get(position);
        patternSpinner.setSelectedIndex(position);
        desiredPatternLayout.setAllColorsAndCount(selFavData);
    }

    //改变颜色色块的值
    public void setDraggableColorAt(int colorIndex, int realColor) {
        colorsLayout.setSwatchColor(colorIndex, realColor);
    }

    //获得当前选择的FavData
    public FavoritePatternDTO getCurFavData() {
        // Reads favPatterns at the spinner index, so a list must be set and the spinner must be on
        // a pattern entry; the copy gets only id, name and the targets' current colours and counts
        // from the stored entry.
        FavoritePatternDTO lastSelFavData = favPatterns.get(getFavouritePosition());
        FavoritePatternDTO newFavData = new FavoritePatternDTO();
        newFavData.setId(lastSelFavData.getId());
        newFavData.setName(lastSelFavData.getName());
        //copy当前序列特效数据
        newFavData.setDotColorEntities(desiredPatternLayout.getAllColorsAndCount());
        return newFavData;
    }

    public int getFavouritePosition() {
        return patternSpinner.getSelectedIndex();
    }

    public int getFavouriteSize() {
        // Counts the patterns only; the Custom item is not included.
        return favPatterns.size();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    //手指擦过屏幕
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Logger.logPair("seg_setting_layout", "onFling");
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // Acts only during a drag and only if the swatch now under the finger is the one pressed
        // at ACTION_DOWN; with tag 13 the listener gets index 2, and tags below 11 report nothing.
        if (colorDragging) {
            int eventX = (int) motionEvent.getX();
            int eventY = (int) motionEvent.getY();
            //得到Draggable Color Block
            ColorCountBlock block = colorsLayout.findSwatchAt(eventX - colorsLayout.getLeft(), eventY - colorsLayout.getTop());
            if (block != null && dragColorIndex == (int) block.getTag() && dragColorIndex >= 11) {
                if (draggableLongClickListener != null) {
                    draggableLongClickListener.onLongClick(
                            //前11个色块不计入
                            dragColorIndex - 11,
                            block.getColor());
                }
            }
        }
        // Any long press ends the drag, so the following ACTION_UP drops no colour.
        colorBlockBg.setVisibility(GONE);
        colorDragging = false;
        dragColorIndex = -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-measures the floating block to a fixed 2 * blockSize square after the frame's own
        // pass.
        colorBlockBg.measure(blockMeasureSpec, blockMeasureSpec);
    }

    //当父级处理触摸事件时，使用解析到的onXXX监听器进行处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        dragX = eventX - blockSize / 2;
        dragY = eventY - blockSize / 2;
        // Converts to desiredPatternLayout's own coordinates by subtracting three views' offsets,
        // which is correct only while each of these views sits inside the one before it.
        int desiredX = eventX - desiredColorView.getLeft() - desiredWrapView.getLeft() - desiredPatternLayout.getLeft();
        int desiredY = eventY - desiredColorView.getTop() - desiredWrapView.getTop() - desiredPatternLayout.getTop();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //只有按在颜色块上才开始拖拽
                ColorCountBlock block = colorsLayout.findSwatchAt(eventX - colorsLayout.getLeft(), eventY - colorsLayout.getTop());
                if (block != null) {
                    colorDragging = true;
                    // The tag is cast to int, so every swatch must carry an Integer tag.
                    dragColorIndex = (int) block.getTag();
                    colorBlockBg.setColor(block.getColor());
                    colorBlockBg.setVisibility(VISIBLE);
                    showDragBlock();
                    updateBlockPosition();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //拖到期望色块上方时缩小色块，离开时恢复
                if (colorDragging) {
                    updateBlockPosition();
                    // Entering a target starts one shrink and leaving it starts one restore; moves
                    // that stay in the same state start nothing.
                    if (desiredPatternLayout.hasBlockAt(desiredX, desiredY)) {
                        if (!inDesiredArea) {
                            inDesiredArea = true;
                            scaleBlockToDesired();
                        }
                    } else if (inDesiredArea) {
                        inDesiredArea = false;
                        restoreBlockScale();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (colorDragging) {
                    colorDragging = false;
                    colorBlockBg.setVisibility(GONE);
                    //把拖拽的颜色设置到抬起位置的期望色块
                    desiredPatternLayout.setColorAtPoint(colorBlockBg.getColor(), desiredX, desiredY);
                }
                dragColorIndex = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag drops nothing.
                colorDragging = false;
                colorBlockBg.setVisibility(GONE);
                dragColorIndex = -1;
                break;
        }
        //在父级收到任意触摸时分析出相应动作
        gestureDetector.onTouchEvent(event);
        //返回true，确保Move与up可以收到
        return true;
    }

    public void setColors(List<CustomColor> customColors) {
        colorsLayout.setColors(customColors);
    }

    public void setFavPattern(List<FavoritePatternDTO> favorPatterns) {
        // Selects the first pattern and notifies favChangedListener.
        setFavPatterns(favorPatterns, 0, true);
    }

    //设置收藏列表并不产生回调地选中最后一项
    public void setFavPatternAndSelectLast(List<FavoritePatternDTO> favorPatterns) {
        // The list must not be null; the last pattern is selected without notifying
        // favChangedListener.
        setFavPatterns(favorPatterns, favorPatterns.size() - 1, false);
    }

    //设置收藏item的长按监听
    public void setFavPatternLongClickListener(MaterialSpinner.OnSpinnerLongClickListener listener) {
        patternSpinner.setOnSpinnerLongClick(listener);
    }

    public void setOnBlockValueChangedListener(OnBlockValueChangedListener listener) {
        blockValueChangedListener = listener;
    }

    public void setOnCustomFavClickListener(OnCustomFavClickListener listener) {
        customFavClickListener = listener;
    }

    //期望色块点击的监听
    public void setOnDesiredColorClickListener(OnDesiredColorClickListener listener) {
        desiredColorClickListener = listener;
    }

    public void setOnDraggableLongClickListener(OnDraggableLongClickListener listener) {
        draggableLongClickListener = listener;
    }

    public void setOnFavChangedListener(OnFavChangedListener listener) {
        favChangedListener = listener;
    }

    //期望色块数值改变时的监听
    public interface OnBlockValueChangedListener {
        void onValueChanged(int selIndex, int blockIndex, int color, int count);
    }

    public interface OnCustomFavClickListener {
        void onCustomFavClick();
    }

    public interface OnDesiredColorClickListener {
        void onColorClick(int index, int count);
    }

    public interface OnDraggableLongClickListener {
        void onLongClick(int index, int color);
    }

    public interface OnFavChangedListener {
        void onFavChanged(boolean fromUser, int selectedIndex, int feature, int brightness, int speed);
    }

}
