/*
 * A bottom bar that stacks two inflated panels: a main bar with three tabs numbered 1 (preset), 2
 * (custom) and 3 (schedule), and an option bar with cancel and save. Tab clicks go through
 * selectTab, which notifies the select listener only when the tab changes and then redraws icons
 * and indicators through updateTabs. showOptions and showMainBar swap the panels with a 150 ms
 * slide whose distance is barHeight, read when the window gains focus. Cancel brings back the main
 * bar before its listener runs, while save only notifies.
 */
package com.talvonia.colors.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.spled.talvonia.R;

public class BottomNavView extends FrameLayout {

    private ImageView presetIcon;
    private ImageView customIcon;
    private ImageView scheduleIcon;
    private View presetIndicator;
    private View customIndicator;
    private View scheduleIndicator;
    private View mainBar;
    private View optionBar;
    /**
     * -1 matches no tab, so the first click on any tab always reaches the listener.
     */
    private int selectedTab = -1;
    /**
     * Stays 0 until the window first gains focus, so a swap before that moves nothing and the
     * panels change with no visible slide.
     */
    private int barHeight;
    /** The last slide started; a new swap finishes it first, so its end can't hide the new bar. */
    private AnimatorSet barAnimator;

    private OnBottomSelectListener bottomSelectListener;
    private OnCancelClickListener cancelListener;
    private OnSaveClickListener saveListener;

    public BottomNavView(Context context) {
        super(context);
        init(context);
    }

    public BottomNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomNavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View view = inflate(context, R.layout.lo_bottom_nav, this);
        optionBar = view.findViewById(R.id.id_opr_save_bot);
        mainBar = view.findViewById(R.id.id_main_bot_nav);

        scheduleIcon = view.findViewById(R.id.id_hm_bt_schedule);
        scheduleIndicator = view.findViewById(R.id.id_hm_bt_schedule_st);
        presetIcon = view.findViewById(R.id.id_hm_bt_preset);
        presetIndicator = view.findViewById(R.id.id_hm_bt_preset_st);
        customIcon = view.findViewById(R.id.id_hm_bt_custom);
        customIndicator = view.findViewById(R.id.id_hm_bt_custom_st);

        View presetLayout = view.findViewById(R.id.id_hm_bt_preset_lo);
        View customLayout = view.findViewById(R.id.id_hm_bt_custom_lo);
        View scheduleLayout = view.findViewById(R.id.id_hm_bt_schedule_lo);
        presetLayout.setOnClickListener(v -> onPresetClicked(v));
        customLayout.setOnClickListener(v -> onCustomClicked(v));
        scheduleLayout.setOnClickListener(v -> onScheduleClicked(v));

        view.findViewById(R.id.id_cancel_lo).setOnClickListener(v -> onCancelClicked(v));
        view.findViewById(R.id.id_save_lo).setOnClickListener(v -> onSaveClicked(v));
    }

    private void onPresetClicked(View view) {
        selectTab(1);
    }

    private void onCustomClicked(View view) {
        selectTab(2);
    }

    private void onScheduleClicked(View view) {
        selectTab(3);
    }

    /**
     * The listener runs before the redraw but after selectedTab is updated; a repeat click on the
     * current tab does nothing at all.
     */
    private void selectTab(int which) {
        if (selectedTab != which) {
            selectedTab = which;
            if (bottomSelectListener != null) {
                bottomSelectListener.onSelect(which);
            }
            updateTabs(selectedTab);
        }
    }

    private void onCancelClicked(View view) {
        notifyCancel();
    }

    private void onSaveClicked(View view) {
        notifySave();
    }

    /**
     * The main bar is set visible and its slide started before the cancel listener runs.
     */
    private void notifyCancel() {
        showMainBar();
        if (cancelListener != null) {
            cancelListener.onClick();
        }
    }

    /**
     * Leaves both bars as they are; closing the option bar after a save is up to the caller, for
     * example through hideOptions or showMainBar.
     */
    private void notifySave() {
        if (saveListener != null) {
            saveListener.onClick();
        }
    }

    /**
     * Also updates selectedTab, so a redraw from outside keeps the click filter in step: after
     * updateTabs(2), a click on custom fires no listener. Values other than 1 to 3 change neither
     * the images nor selectedTab.
     */
    public void updateTabs(int which) {
        switch (which) {
            case 1:
                presetIcon.setImageResource(R.mipmap.ic_preset_selected);
                customIcon.setImageResource(R.mipmap.ic_custom_normal);
                scheduleIcon.setImageResource(R.mipmap.ic_schedule_normal);
                presetIndicator.setVisibility(VISIBLE);
                customIndicator.setVisibility(INVISIBLE);
                scheduleIndicator.setVisibility(INVISIBLE);
                selectedTab = 1;
                break;
            case 2:
                presetIcon.setImageResource(R.mipmap.ic_preset_normal);
                customIcon.setImageResource(R.mipmap.ic_custom_selected);
                scheduleIcon.setImageResource(R.mipmap.ic_schedule_normal);
                presetIndicator.setVisibility(INVISIBLE);
                customIndicator.setVisibility(VISIBLE);
                scheduleIndicator.setVisibility(INVISIBLE);
                selectedTab = 2;
                break;
            case 3:
                presetIcon.setImageResource(R.mipmap.ic_preset_normal);
                customIcon.setImageResource(R.mipmap.ic_custom_normal);
                scheduleIcon.setImageResource(R.mipmap.ic_schedule_selected);
                presetIndicator.setVisibility(INVISIBLE);
                customIndicator.setVisibility(INVISIBLE);
                scheduleIndicator.setVisibility(VISIBLE);
                selectedTab = 3;
                break;
        }
    }

    public boolean isOptionBarShown() {
        return optionBar.getVisibility() == VISIBLE;
    }

    /**
     * Goes through notifyCancel, so the cancel listener fires as if cancel were tapped; with the
     * option bar hidden nothing happens.
     */
    public void hideOptions() {
        if (optionBar.getVisibility() == VISIBLE) {
            notifyCancel();
        }
    }

    private void animatePanelIn(View panel) {
        // With barHeight 120, the option bar slides from 120 px above its place down to 0 while
        // the main bar slides from 0 to 120 px below, both over 150 ms.
        ObjectAnimator panelAnimator = ObjectAnimator.ofFloat(panel, "translationY", -barHeight, 0);
        ObjectAnimator mainBarAnimator = ObjectAnimator.ofFloat(mainBar, "translationY", 0, barHeight);
        AnimatorSet set = barAnimator = new AnimatorSet();
        set.setDuration(150);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.playTogether(panelAnimator, mainBarAnimator);
        set.start();
        // The listener is attached right after start, before any animation frame, so it still sees
        // the end, including an early end forced by a later swap.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The main bar keeps its translationY of barHeight while gone; animatePanelOut
                // starts it from that same offset.
                mainBar.setVisibility(GONE);
            }
        });
    }

    public void showOptions() {
        // If a showMainBar slide is still running, end() makes the option bar GONE at once, so the
        // check below sees it hidden and slides it back in.
        if (barAnimator != null) barAnimator.end();
        // A repeat call while the option bar is shown does nothing.
        if (optionBar.getVisibility() != VISIBLE) {
            optionBar.setVisibility(VISIBLE);
            animatePanelIn(optionBar);
        }
    }

    public void showMainBar() {
        if (barAnimator != null) barAnimator.end();
        // The main bar is hidden only after a showOptions slide has ended, so this is the point
        // where the option bar is slid away.
        if (mainBar.getVisibility() != VISIBLE) {
            mainBar.setVisibility(VISIBLE);
            // Always slides out the option bar, whichever panel was shown.
            animatePanelOut(optionBar);
        }
    }

    private void animatePanelOut(View panel) {
        // Reverses animatePanelIn: the main bar rises from barHeight back to 0 while the panel
        // moves up to -barHeight, then becomes GONE.
        ObjectAnimator mainBarAnimator = ObjectAnimator.ofFloat(mainBar, "translationY", barHeight, 0);
        ObjectAnimator panelAnimator = ObjectAnimator.ofFloat(panel, "translationY", 0, -barHeight);
        AnimatorSet set = barAnimator = new AnimatorSet();
        set.setDuration(150);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.playTogether(mainBarAnimator, panelAnimator);
        set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                panel.setVisibility(GONE);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the selection is cleared; icons and indicators keep their last look until the next
        // redraw, and after reattaching, a click on the highlighted tab notifies again.
        selectedTab = -1;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Measures this whole view, and is read again on every focus gain, so a size change
            // counts from the next focus gain onward.
            barHeight = getMeasuredHeight();
        }
    }

    public void setOnBottomSelectListener(OnBottomSelectListener bottomSelectListener) {
        this.bottomSelectListener = bottomSelectListener;
    }

    public void setOnCancelClickListener(OnCancelClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOnSaveClickListener(OnSaveClickListener saveListener) {
        this.saveListener = saveListener;
    }

    public interface OnBottomSelectListener {
        /**
         * Receives 1, 2 or 3, the same numbers updateTabs takes.
         */
        public void onSelect(int which);
    }

    public interface OnCancelClickListener {
        public void onClick();
    }

    public interface OnSaveClickListener {
        public void onClick();
    }
}
