/*
 * Drives a preset-effect screen. A circular dial, two arrow buttons and a grid of nine category
 * tiles pick an effect position, and two seek bars set brightness and speed. Each change goes to
 * the lazily created presenter as a three-value preset command. Dial moves are queued in
 * PositionCache and drained by PresetUpdateTask, which updates the centre number and the effect
 * title, while a stored mode code of 252 fades the display into an AUTO state instead. Mode,
 * brightness and speed are written to AppState in onPause and read back in onResume. Saving asks
 * for a name in a dialog, checks it and hands it to the presenter, whose callback ends in a toast.
 */
package com.talvonia.colors.preset;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Editable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.dialog.core.CommonDialog;
import com.spled.talvonia.R;
import com.talvonia.colors.adapter.CategoryAdapter;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.PositionCache;
import com.talvonia.colors.comm.ProgressDialogHelper;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.entity.CachePositionEntity;
import com.talvonia.colors.entity.CategoryLabelEntity;
import com.talvonia.colors.view.CircleDial;
import com.talvonia.colors.view.ClearEditText;
import com.talvonia.colors.view.MySeekBar;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AutoPresetFragment extends BaseFragment implements ScanContract.ScanPresenter {

    /**
     * Cleared in onPause and set again in onResume; PresetUpdateTask checks it on every turn of
     * its loop, so draining stops once the fragment is paused.
     */
    private boolean resumed = true;
    /**
     * Lets only one PresetUpdateTask drain the cache at a time; tryLock makes a second task return
     * at once instead of waiting.
     */
    private ReentrantLock updateLock = new ReentrantLock();

    /**
     * Despite its name and type, this holds the PresetPresenter instance; it is set only through
     * onResult, which the presenter's constructor calls.
     */
    private ScanContract.ScanView presenter;

    private View circleView;
    private CircleDial dial;
    private TextView modeText;
    private View leftArrow;
    private View rightArrow;
    private RecyclerView categoryList;
    private String[] effectNames;
    private TextView titleText;
    private MySeekBar brightnessBar;
    private MySeekBar speedBar;

    /**
     * Tile colours for the category grid. Index i pairs with CATEGORY_NAMES[i] and MODE_CODES[i],
     * and initCategoryList loops over this array's length, so the other two must be at least as
     * long.
     */
    private static final int[] CATEGORY_COLORS = {
            R.color.effect_category_1,
            R.color.effect_category_2,
            R.color.effect_category_3,
            R.color.effect_category_4,
            R.color.effect_category_5,
            R.color.effect_category_6,
            R.color.effect_category_7,
            R.color.effect_category_8,
            R.color.effect_category_9
    };

    private static final String[] CATEGORY_NAMES = {
            "rainbow", "wave", "chase", "stacking", "pulse",
            "inside out", "comet", "snake", "fade"
    };

    // Mode sent for each category, in the same order as CATEGORY_NAMES
    private static final int[] MODE_CODES = {1, 35, 123, 10, 62, 152, 21, 89, 174};

    /**
     * Drains PositionCache and shows each entry's position on the dial centre and in the title. An
     * entry with mode 1 is shown through a 300 ms fade-out of the circle and then a 300 ms fade-in
     * of circle, arrows and title. Any other mode, such as the -1 that onDialChanged stores,
     * updates the text at once.
     */
    private class PresetUpdateTask implements Runnable {
        @Override
        public void run() {
            if (!updateLock.tryLock()) {
                Logger.log("preset update thread locked!");
                return;
            }

            try {
                // The loop stops when the cache is empty or when onPause() has cleared the resumed flag.
                // Entries left in the cache stay there for the next task.
                while (resumed && !PositionCache.isEmpty()) {
                    final CachePositionEntity positionEntity = PositionCache.pollPosition();
                    if (positionEntity == null) {
                        continue;
                    }

                    // Reverses the INVISIBLE state that animateToAuto leaves, since showing a
                    // position takes the display out of auto.
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.VISIBLE);

                    if (1 == positionEntity.getMode()) {
                        ObjectAnimator colorFadeOut = ObjectAnimator.ofFloat(circleView, "alpha", 1f, 0f);
                        AnimatorSet colorSet = new AnimatorSet();
                        colorSet.playTogether(colorFadeOut);
                        colorSet.setDuration(300)
                         .addListener(new AnimatorListenerAdapter() {
                             @Override
                             public void onAnimationEnd(Animator animation) {
                                 // The listener captures this entry, so each polled entry still
                                 // writes its own number when its fade ends, even after the loop
                                 // has moved on.
                                 if (modeText != null) {
                                     dial.setNotScrollMode(false);
                                     modeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                                     // Positions are zero-based but shown one-based, so position
                                     // 22 is shown as 23, the same number onDialChanged sends as
                                     // the preset.
                                     modeText.setText(String.valueOf(positionEntity.getPosition() + 1));
                                 }
                                 // effectNames is loaded in restoreState, and the position must be
                                 // below its length; otherwise the access throws, the catch below
                                 // logs it and the drain ends.
                                 titleText.setText(effectNames[positionEntity.getPosition()]);
                                 ObjectAnimator colorFadeIn = ObjectAnimator.ofFloat(circleView, "alpha", 0f, 1f);
                                 ObjectAnimator leftFadeIn = ObjectAnimator.ofFloat(leftArrow, "alpha", 0f, 1f);
                                 ObjectAnimator rightFadeIn = ObjectAnimator.ofFloat(rightArrow, "alpha", 0f, 1f);
                                 ObjectAnimator titleFadeIn = ObjectAnimator.ofFloat(titleText, "alpha", 0f, 1f);

                                 AnimatorSet fadeSet = new AnimatorSet();
                                 fadeSet.playTogether(colorFadeIn, leftFadeIn, rightFadeIn, titleFadeIn);
                                 fadeSet.setDuration(300);
                                 fadeSet.start();
                             }
                         });
                        colorSet.start();
                    } else {
                        if (modeText != null) {
                            dial.setNotScrollMode(false);
                            modeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                            modeText.setText(String.valueOf(positionEntity.getPosition() + 1));
                        }
                        titleText.setText(effectNames[positionEntity.getPosition()]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released in finally so that an exception in the loop does not leave every later
                // task returning at tryLock.
                updateLock.unlock();
            }
        }
    }

    /**
     * Maps a tile to a mode code by its position. For example, the third tile (position 2) gives
     * 123, which puts the dial at index 122 and shows "123". The modulo keeps any position past
     * the ninth inside the table.
     */
    private void selectCategory(int position, CategoryLabelEntity item) {
        int mode = MODE_CODES[position % MODE_CODES.length];
        selectMode(mode);
    }

    /**
     * Runs for every dial change. The position is queued in PositionCache, a PresetUpdateTask is
     * posted to show it, and then preset pos + 1 is sent with the current speed and brightness
     * bytes. For example, an angle of 45 gives position 22 and preset 23.
     */
    private void onDialChanged(CircleDial dial, int modeIndex, int angle) {
        // Two degrees per position; a full turn wraps back to the first one
        int pos = angle == 360 ? 0 : angle / 2;
        CachePositionEntity cacheEntity = new CachePositionEntity(pos, -1);
        PositionCache.setPosition(cacheEntity);
        ThreadHelper.runOnMainThread(new PresetUpdateTask());
        getPresenter().sendPreset(pos + 1, speedBar.getByteProgress(), brightnessBar.getByteProgress());
    }

    /**
     * Checks the typed name before saving. A null or empty text, or a name longer than the
     * pattern_name_max_length resource, shows an error toast and leaves the dialog open.
     */
    private void savePattern(ClearEditText editView, FragmentActivity context, CommonDialog dialog) {
        Editable editable = editView.getText();
        String name = null;
        if (editable != null) {
            name = editable.toString();
        }

        if (!InputChecker.isNotEmpty(name)) {
            lib.toast.styled.ToastHelper.error(appContext, R.string.str_tip_for_name_min_limit, Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (name.length() > this.getResources().getInteger(R.integer.pattern_name_max_length)) {
            lib.toast.styled.ToastHelper.error(appContext, R.string.str_tip_for_name_max_limit, Toast.LENGTH_SHORT, true).show();
            return;
        }

        // From here the progress dialog stays up until showSaveResult or showMaxPatternError
        // dismisses it.
        dialog.dismiss();
        ProgressDialogHelper.showDialog(context, context.getString(R.string.str_save_2_lib), true, null);
        // The saved values are the dial's current mode and the seek bars' raw progress, not the
        // byte values that sendPreset uses.
        boolean queued = getPresenter().addPattern(name, dial.getCurMode(), brightnessBar.getProgress(), speedBar.getProgress(), (success) -> {
            this.onSaveResult(success);
        });
        // addPattern returns false without starting any work when the pattern store is full. In
        // that case the callback never runs, so the progress dialog has to be closed here.
        if (!queued) {
            ThreadHelper.runOnMainThread(() -> {
                showMaxPatternError();
            });
        }
    }

    private void onSpeedChanged(boolean fromUser, int progress) {
        sendSpeed(fromUser);
    }

    public static AutoPresetFragment newInstance() {
        return new AutoPresetFragment();
    }

    private void goBack() {
        FragmentActivity context = getActivity();
        if (context != null) {
            context.onBackPressed();
        }
    }

    /**
     * Must run after onCreateView has filled the view fields, which onViewCreated ensures; called
     * any earlier, these calls would reach null fields.
     */
    private void bindListeners() {
        dial.setOnChangeListener((dial, segment, angle) -> {
            this.onDialChanged(dial, segment, angle);
        });
        leftArrow.setOnClickListener((v) -> {
            this.onLeftArrowClicked(v);
        });
        rightArrow.setOnClickListener((v) -> {
            this.onRightArrowClicked(v);
        });
        brightnessBar.setOnProgressChangeListener((fromUser, progress) -> {
            this.onBrightnessChanged(fromUser, progress);
        });
        speedBar.setOnProgressChangeListener((fromUser, progress) -> {
            this.onSpeedChanged(fromUser, progress);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lo_preset_fm_auto, container, false);
        titleText = view.findViewById(R.id.id_main_title);
        dial = view.findViewById(R.id.preset_progress_bar);
        modeText = view.findViewById(R.id.preset_ct_txt);
        leftArrow = view.findViewById(R.id.id_preset_im_left_lo);
        rightArrow = view.findViewById(R.id.id_preset_im_right_lo);
        circleView = view.findViewById(R.id.id_circle_lo);
        brightnessBar = view.findViewById(R.id.id_gp_brightness);
        speedBar = view.findViewById(R.id.id_gp_speed);
        view.findViewById(R.id.id_btn_enter).setOnClickListener((v) -> {
            onSaveClicked(v);
        });
        view.findViewById(R.id.id_main_back).setOnClickListener((v) -> {
            onBackClicked(v);
        });

        categoryList = view.findViewById(R.id.id_category_list);
        // Three columns, so the nine category tiles fill three rows.
        categoryList.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(appContext, 3));
        return view;
    }

    @Override
    public void onResult(ScanContract.ScanView presenter) {
        this.presenter = presenter;
    }

    private void onLeftArrowClicked(View v) {
        ThreadHelper.runOnMainThread(() -> {
            this.stepDialCounterClockwise();
        });
    }

    private void onRightArrowClicked(View v) {
        ThreadHelper.runOnMainThread(() -> {
            this.stepDialClockwise();
        });
    }

    private void onBrightnessChanged(boolean fromUser, int progress) {
        sendBrightness(fromUser);
    }

    private void onBackClicked(View v) {
        this.goBack();
    }

    private void onSaveClicked(View v) {
        this.showNameDialog();
    }

    /**
     * Fades the circle, arrows and title out together over 300 ms. It then switches the centre to
     * the AUTO label, turns dial scrolling off, hides the arrows and title, and fades only the
     * circle back in. PresetUpdateTask reverses these settings the next time a position is shown.
     */
    private void animateToAuto() {
        ObjectAnimator colorFadeOut = ObjectAnimator.ofFloat(circleView, "alpha", 1f, 0f);
        ObjectAnimator leftFadeOut = ObjectAnimator.ofFloat(leftArrow, "alpha", 1f, 0f);
        ObjectAnimator rightFadeOut = ObjectAnimator.ofFloat(rightArrow, "alpha", 1f, 0f);
        ObjectAnimator titleFadeOut = ObjectAnimator.ofFloat(titleText, "alpha", 1f, 0f);

        AnimatorSet colorSet = new AnimatorSet();
        colorSet.playTogether(colorFadeOut, leftFadeOut, rightFadeOut, titleFadeOut);
        colorSet.setDuration(300)
            .addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (modeText != null) {
                        modeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                        modeText.setText("AUTO");
                        dial.setNotScrollMode(true);
                        leftArrow.setVisibility(View.INVISIBLE);
                        rightArrow.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.INVISIBLE);
                    }
                    ObjectAnimator colorFadeIn = ObjectAnimator.ofFloat(circleView, "alpha", 0f, 1f);
                    AnimatorSet fadeSet = new AnimatorSet();
                    fadeSet.playTogether(colorFadeIn);
                    fadeSet.setDuration(300);
                    fadeSet.start();
                }
            });
        colorSet.start();
    }

    /**
     * Posted through ThreadHelper.runOnMainThread because the animation changes views.
     */
    public void switchToAuto() {
        ThreadHelper.runOnMainThread(() -> {
            this.animateToAuto();
        });
    }

    /**
     * The presenter's constructor calls onResult(this), so the field is filled as a side
     * effect and no assignment happens here. Repeated calls build a new presenter only while the
     * field is still null.
     */
    public ScanContract.ScanView getPresenter() {
        if (presenter == null) {
            new PresetPresenter(appContext, this);
        }
        return presenter;
    }

    private void initCategoryList() {
        // Called on each onResume through restoreState, so a new adapter replaces the old one
        // every time.
        ArrayList<CategoryLabelEntity> data = new ArrayList<CategoryLabelEntity>(CATEGORY_COLORS.length);
        for (int i = 0;i < CATEGORY_COLORS.length;i++) {
            CategoryLabelEntity item = new CategoryLabelEntity();
            item.setColor(ContextCompat.getColor(appContext, CATEGORY_COLORS[i]));
            item.setLabel(CATEGORY_NAMES[i]);
            data.add(item);
        }
        CategoryAdapter adapter = new CategoryAdapter(appContext, data);
        adapter.setOnItemClickListener((position, item) -> {
            this.selectCategory(position, item);
        });
        categoryList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The result arrives through the command callback, which may run off the UI thread, so the
     * dialog and toast work is posted through ThreadHelper.runOnMainThread.
     */
    private void onSaveResult(boolean success) {
        ThreadHelper.runOnMainThread(() -> {
            this.showSaveResult(success);
        });
    }

    private void applyMode(int code) {
        // 252 is the stored code for auto mode
        if (252 == code) {
            switchToAuto();
        } else {
            selectMode(code);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before restoreState so that a task posted while restoring is not stopped by the
        // false value left by onPause.
        resumed = true;
        restoreState();
    }

    private void restoreState() {
        initCategoryList();
        // Loaded here rather than in onCreateView. PresetUpdateTask indexes this array, so no task
        // may run before the first resume.
        effectNames = getResources().getStringArray(R.array.effect_name);
        // Defaults apply when nothing has been stored: mode 1, brightness 100, speed 50. These
        // keys must match the ones written in onPause.
        int mode = AppState.getExtraInt("INSTANCE_STATE_MODE", 1);
        int brightness = AppState.getExtraInt("INSTANCE_STATE_BRIGHTNESS", 100);
        int speed = AppState.getExtraInt("INSTANCE_STATE_SPEED", 50);
        brightnessBar.setProgress(brightness);
        speedBar.setProgress(speed);
        applyMode(mode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Store values between instances here
        AppState.putExtra("INSTANCE_STATE_MODE", dial.getCurMode());
        AppState.putExtra("INSTANCE_STATE_BRIGHTNESS", brightnessBar.getProgress());
        AppState.putExtra("INSTANCE_STATE_SPEED", speedBar.getProgress());
        // Cleared after the values are stored, so a running PresetUpdateTask leaves its loop at
        // its next check.
        resumed = false;
    }

    private void showMaxPatternError() {
        ProgressDialogHelper.dismiss();
        lib.toast.styled.ToastHelper.error(appContext, R.string.str_max_pattern_amount, Toast.LENGTH_SHORT, true).show();
    }

    private void selectMode(int mode) {
        ThreadHelper.runOnMainThread(() -> {
            this.updateModeDisplay(mode);
        });
    }

    /**
     * Only user drags send. The preset value 0xfa (250) is the one that
     * PresetPresenter.onPresetModeChecked skips, so no follow-up command comes from it, and the
     * current values of both bars travel together.
     */
    private void sendSpeed(boolean fromUser) {
        if (fromUser) {
            getPresenter().sendPreset(0xfa, speedBar.getByteProgress(), brightnessBar.getByteProgress());
        }
    }

    /**
     * The dial index is zero-based, so mode 10 puts the dial at index 9 while the centre shows
     * "10".
     */
    private void updateModeDisplay(int mode) {
        dial.setAngleFromIndex(mode - 1);
        modeText.setText(String.valueOf(mode));
    }

    /**
     * Sends the same packet as sendSpeed, so a brightness change also sends the current speed
     * again.
     */
    private void sendBrightness(boolean fromUser) {
        if (fromUser) {
            getPresenter().sendPreset(0xfa, speedBar.getByteProgress(), brightnessBar.getByteProgress());
        }
    }

    /**
     * Closes the progress dialog opened in savePattern before showing the success or failure
     * toast.
     */
    private void showSaveResult(boolean success) {
        ProgressDialogHelper.dismiss();
        (success ?
                lib.toast.styled.ToastHelper.success(appContext, R.string.str_add_successfully, Toast.LENGTH_SHORT, true)
                : lib.toast.styled.ToastHelper.error(appContext, R.string.str_failed_to_add, Toast.LENGTH_SHORT, true))
                .show();
    }

    /**
     * The left arrow passes 2 to stepAngle and the right arrow passes 1. Both skip the step when
     * the dial has not been bound.
     */
    private void stepDialCounterClockwise() {
        if (dial != null) {
            dial.stepAngle(2);
        }
    }

    private void stepDialClockwise() {
        if (dial != null) {
            dial.stepAngle(1);
        }
    }

    /**
     * Returns without showing a dialog when the fragment is not attached to an activity.
     */
    private void showNameDialog() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }

        View editDlgView = View.inflate(appContext, R.layout.lo_popup_effect_name, null);
        ClearEditText editView = editDlgView.findViewById(R.id.id_name_edit);
        // autoDismiss(false) keeps the dialog open on OK. savePattern closes it only after the name has
        // passed both checks, so a rejected name can be edited again.
        new CommonDialog.Builder(context)
                .title("Pattern Name")
                .customView(editDlgView)
                .positiveText("OK")
                .negativeText("Cancel")
                .autoDismiss(false)
                .onPositive((dialog) -> {
                    savePattern(editView, context, dialog);
                })
                .onNegative((dialog) -> {
                    dialog.dismiss();
                }).show();
    }
}
