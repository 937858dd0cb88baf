/*
 * Edits custom colour favourites: an effect spinner, a sequence layout of colour blocks, and
 * brightness and speed seek bars, each change being applied through a presenter. Most edits call a
 * presenter edit method that returns the updated favourite and then pass that to saveFavorite. The
 * presenter is created lazily in getPresenter and only reaches the presenter field when its
 * constructor calls back onResult. Dialogs collect a favourite name, a pattern name, a colour
 * count or a colour, and save results return through callbacks that post UI work to the main
 * thread. The selected favourite's id is stored in AppState when the view is destroyed and used to
 * reselect it when favourites load.
 */
package com.talvonia.colors.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.common.dialog.core.CommonDialog;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.spled.talvonia.R;
import com.talvonia.colors.activity.main.MainActivity;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.ProgressDialogHelper;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.constant.PatternConstants;
import com.talvonia.colors.entity.CustomColor;
import com.talvonia.colors.entity.FavoritePatternDTO;
import com.talvonia.colors.view.ClearEditText;
import com.talvonia.colors.view.ColorBlockBgView;
import com.talvonia.colors.view.HSVColorPickerView;
import com.talvonia.colors.view.MySeekBar;
import com.talvonia.colors.view.SeqSettingLayout;
import lib.toast.styled.ToastHelper;

import java.util.List;

public class CustomFragment extends BaseFragment implements FavoriteContract.FavoriteLoader {

    /**
     * Assigned only in onResult; read through getPresenter, which builds the presenter if this is
     * still null.
     */
    private FavoriteContract.FavoriteOperations presenter;
    /**
     * The four views are bound in onCreateView and given listeners in onViewCreated, so they are
     * null before the view exists.
     */
    private MaterialSpinner featureSpinner;
    private SeqSettingLayout seqSettingLayout;
    private MySeekBar brightnessBar;
    private MySeekBar speedBar;

    public static CustomFragment newInstance() {
        return new CustomFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lo_custom_fm_auto, container, false);
        featureSpinner = view.findViewById(R.id.id_features);
        seqSettingLayout = view.findViewById(R.id.id_ctm_seg_lo);
        brightnessBar = view.findViewById(R.id.id_gp_brightness);
        speedBar = view.findViewById(R.id.id_gp_speed);
        view.findViewById(R.id.id_main_back).setOnClickListener(v -> goBack());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindListeners();
    }

    private void goBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void bindListeners() {
        // The spinner's selected index is the feature value that buildCurrentFavData and
        // applyPatternType store in a favourite.
        featureSpinner.setItems(PatternConstants.effectNames);
        featureSpinner.setOnItemSelectedListener(this::onSpinnerItemSelected);
        seqSettingLayout.setOnDesiredColorClickListener(this::showColorCountDialog);
        seqSettingLayout.setOnDraggableLongClickListener(this::showColorPicker);
        seqSettingLayout.setOnCustomFavClickListener(this::showFavouriteNameDialog);
        seqSettingLayout.setOnFavChangedListener(this::onFavChanged);
        seqSettingLayout.setOnBlockValueChangedListener(this::saveBlockValue);
        brightnessBar.setOnProgressChangeListener(this::onBrightnessChanged);
        speedBar.setOnProgressChangeListener(this::onSpeedChanged);
        brightnessBar.setOnTouchUpListener(this::onSeekBarTouchUp);
        speedBar.setOnTouchUpListener(this::onSeekBarTouchUp);
    }

    private void onSeekBarTouchUp() {
        hideMainNav();
    }

    /**
     * The widget restore is posted to the main thread, while the favourite at pos is read and
     * saved on the calling thread straight away. Only changes not made by the user also refresh
     * the presenter and show the main navigation.
     */
    private void onFavChanged(boolean byUser, int pos, int feature, int brightness, int speed) {
        ThreadHelper.runOnMainThread(() -> {
            restoreSelection(feature, brightness, speed);
        });
        FavoritePatternDTO favData = getPresenter().getFavorite(pos);
        getPresenter().saveFavorite(favData);
        if (!byUser) {
            resetAndRefreshMain();
        }
    }

    /**
     * editDot returns the favourite with the dot at index changed, and saveFavorite stores that
     * result.
     */
    private void saveBlockValue(int position, int index, int color, int count) {
        getPresenter().saveFavorite(getPresenter().editDot(position, index, color, count));
        hideMainNav();
    }

    /**
     * Starts from the layout's current favourite and overwrites feature, speed and brightness with
     * the spinner and seek bar values, so the widget state wins over stored values.
     */
    private FavoritePatternDTO buildCurrentFavData() {
        FavoritePatternDTO favoriteData = seqSettingLayout.getCurFavData();
        favoriteData.setFeature(featureSpinner.getSelectedIndex());
        favoriteData.setSpeed(speedBar.getProgress());
        favoriteData.setBrightness(brightnessBar.getProgress());
        return favoriteData;
    }

    private void showFavouriteNameDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Inflated with the application context and no parent; the dialog itself is built on the
        // activity.
        View layout = View.inflate(appContext, R.layout.lo_popup_effect_name, null);
        ClearEditText nameEdit = layout.findViewById(R.id.id_name_edit);
        new CommonDialog.Builder(activity)
                .title("Favourite Name")
                .customView(layout)
                .positiveText(R.string.str_ok)
                .negativeText(R.string.str_cancel)
                .autoDismiss(false)
                .onPositive(dialog -> confirmFavouriteName(nameEdit, activity, dialog))
                .onNegative(CommonDialog::dismiss)
                .dismissListener(this::selectFavouriteAfterRemove)
                .show();
    }

    private void confirmFavouriteName(ClearEditText nameEdit, FragmentActivity activity, CommonDialog dialog) {
        Editable editable = nameEdit.getText();
        String name = editable != null ? editable.toString() : "";
        // A name is accepted only when it is non-empty and its length is at most the resource
        // limit; an empty name fails the first test.
        boolean valid = InputChecker.isNotEmpty(name) && name.length() <= getResources().getInteger(R.integer.pattern_name_max_length);
        if (valid) {
            dialog.dismiss();
            ProgressDialogHelper.show(activity);
            // A false return means the request was not queued, so the progress dialog is closed
            // here and the maximum-amount error is shown; when it is queued, onFavouriteSaved
            // closes the progress dialog.
            boolean queued = getPresenter().addFavoriteByName(name, this::onFavouriteSaved);
            if (!queued) {
                ProgressDialogHelper.dismiss();
                ToastHelper.error(appContext, R.string.str_max_pattern_amount, Toast.LENGTH_SHORT, true).show();
            }
        } else {
            ToastHelper.error(appContext, R.string.str_tip_for_name_length, Toast.LENGTH_SHORT, true).show();
        }
    }

    private void showPatternNameDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        View layout = View.inflate(appContext, R.layout.lo_popup_effect_name, null);
        ClearEditText nameEdit = layout.findViewById(R.id.id_name_edit);
        new CommonDialog.Builder(activity)
                .title("Pattern Name")
                .customView(layout)
                .positiveText(R.string.str_ok)
                .negativeText(R.string.str_cancel)
                .autoDismiss(false)
                .onPositive(dialog -> confirmPatternName(nameEdit, activity, dialog))
                .onNegative(CommonDialog::dismiss)
                .show();
    }

    /**
     * Checks the two limits separately so each failure gets its own message. A valid name is
     * attached to a snapshot of the current widgets, which is then added as a new favourite.
     */
    private void confirmPatternName(ClearEditText nameEdit, FragmentActivity activity, CommonDialog dialog) {
        Editable editable = nameEdit.getText();
        String name = editable != null ? editable.toString() : "";
        if (!InputChecker.isNotEmpty(name)) {
            ToastHelper.error(appContext, R.string.str_tip_for_name_min_limit, Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (name.length() > getResources().getInteger(R.integer.pattern_name_max_length)) {
            ToastHelper.error(appContext, R.string.str_tip_for_name_max_limit, Toast.LENGTH_SHORT, true).show();
            return;
        }
        FavoritePatternDTO fav = buildCurrentFavData();
        fav.setName(name);
        // The dialog is closed before the request starts, so a later failure is reported only by
        // toast.
        dialog.dismiss();
        ProgressDialogHelper.show(activity);
        boolean queued = getPresenter().addFavorite(fav, this::onSaveResult);
        if (!queued) {
            ProgressDialogHelper.dismiss();
            ToastHelper.error(appContext, R.string.str_max_pattern_amount, Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Called back from the presenter; the progress dialog is closed on the callback's thread, and
     * the list is read before the main-thread post.
     */
    private void onFavouriteSaved(boolean success) {
        ProgressDialogHelper.dismiss();
        if (success) {
            List<FavoritePatternDTO> dtos = getPresenter().getFavoriteList();
            // The position is read on the main thread once showFavPatterns has selected the new,
            // last entry, so the saved favourite is the one the list shows.
            ThreadHelper.runOnMainThread(() -> {
                showFavPatterns(dtos);
                FavoritePatternDTO fav = dtos.get(seqSettingLayout.getFavouritePosition());
                getPresenter().saveFavorite(fav);
            });
        } else {
            ThreadHelper.runOnMainThread(this::showSaveFailed);
        }
    }

    private void showSaveFailed() {
        ToastHelper.error(appContext, R.string.str_failed_to_save, Toast.LENGTH_SHORT, true).show();
    }

    /**
     * Replaces the layout's list and selects the last entry, which onFavouriteSaved relies on to
     * find the new favourite.
     */
    private void showFavPatterns(List<FavoritePatternDTO> dtos) {
        seqSettingLayout.setFavPatternAndSelectLast(dtos);
    }

    /**
     * The result may arrive off the main thread, so the UI handling is posted.
     */
    private void onSaveResult(boolean success) {
        ThreadHelper.runOnMainThread(() -> onSaveFinished(success));
    }

    /**
     * On success the layout is reloaded with the new list and its last entry selected. The
     * presenter is refreshed and the navigation shown on success and failure alike.
     */
    private void onSaveFinished(boolean success) {
        ProgressDialogHelper.dismiss();
        Toast toast;
        if (success) {
            List<FavoritePatternDTO> dtos = getPresenter().getFavoriteList();
            seqSettingLayout.setFavPatternAndSelectLast(dtos);
            toast = ToastHelper.success(appContext, R.string.str_save_successfully, Toast.LENGTH_SHORT, true);
        } else {
            toast = ToastHelper.error(appContext, R.string.str_failed_to_save, Toast.LENGTH_SHORT, true);
        }
        toast.show();
        resetAndRefreshMain();
    }

    /**
     * A selected position equal to the list size lies one past the end, so the first entry is
     * chosen instead. For example, with 3 favourites and position 3, entry 0 is selected; with
     * position 1, entry 1 is reselected.
     */
    private void selectFavouriteAfterRemove(CommonDialog dialog) {
        int selectedPos = seqSettingLayout.getFavouritePosition();
        if (selectedPos == seqSettingLayout.getFavouriteSize()) {
            seqSettingLayout.selectFavourite(0);
        } else {
            seqSettingLayout.selectFavourite(selectedPos);
        }
    }

    private void showColorCountDialog(int pos, int desiredColorCount) {
        if (getActivity() == null) {
            return;
        }
        // The dialog asks for the number of colours to use at sequence position pos.
        View layout = View.inflate(appContext, R.layout.lo_popup_count, null);
        ClearEditText countEdit = layout.findViewById(R.id.id_edit_count);

        new CommonDialog.Builder(getActivity())
                .title("Color Count")
                .customView(layout)
                .positiveText(R.string.str_ok)
                .negativeText(R.string.str_cancel)
                .autoDismiss(false)
                .onPositive(dialog -> confirmColorCount(countEdit, pos, dialog))
                .onNegative(CommonDialog::dismiss)
                .show();

        // Filled in after show, with the cursor placed after the current count so the user can
        // edit from the end.
        countEdit.setText(String.valueOf(desiredColorCount));
        countEdit.setSelection(countEdit.length());
    }

    private void confirmColorCount(ClearEditText countEdit, int pos, CommonDialog dialog) {
        Editable value = countEdit.getText();
        boolean shouldDismiss = false;
        String countText = value != null ? value.toString() : "";
        // Empty or non-numeric text leaves the dialog open without a message, because
        // shouldDismiss stays false.
        if (InputChecker.isNotEmpty(countText) && InputChecker.isNumber(countText)) {
            int countNum = Integer.parseInt(countText);
            // Counts above 30 keep the dialog open with a toast; for example 31 is refused and 30
            // is applied to the layout.
            if (countNum > 30) {
                ToastHelper.success(appContext, "the amount of pixels should not more than 30", Toast.LENGTH_SHORT, true).show();
            } else {
                shouldDismiss = true;
                seqSettingLayout.updateDesiredCount(pos, countNum);
            }
        }
        if (shouldDismiss) {
            dialog.dismiss();
        }
    }

    /**
     * Overwrites the selected favourite with the current widget state; the outcome comes back
     * through onOverwriteResult.
     */
    private void saveCurrentFavourite(CommonDialog dialog, View v) {
        dialog.dismiss();
        getPresenter().updateFavorite(buildCurrentFavData(), this::onOverwriteResult);
    }

    /**
     * Refreshes the presenter and shows the navigation before the toast, whatever the outcome.
     */
    private void showSaveResult(boolean success) {
        resetAndRefreshMain();
        (success
                ? ToastHelper.success(appContext, R.string.str_save_successfully, Toast.LENGTH_SHORT, true)
                : ToastHelper.error(appContext, R.string.str_failed_to_save, Toast.LENGTH_SHORT, true)).show();
    }

    /**
     * The save-option dialog is closed first, then a name is asked for, so the pattern is stored
     * as a new favourite rather than overwriting one.
     */
    private void onSaveAsClicked(CommonDialog dialog, View v) {
        dialog.dismiss();
        showPatternNameDialog();
    }

    private void showColorPicker(int colorPos, int curColor) {
        // The short vibration runs before the activity check, so it happens even when no dialog
        // can be shown.
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(30);
        }
        if (getActivity() == null) {
            return;
        }
        View layout = View.inflate(appContext, R.layout.lo_popup_color, null);
        ColorBlockBgView colorBlock = layout.findViewById(R.id.id_new_color_block);
        HSVColorPickerView colorPicker = layout.findViewById(R.id.id_edit_color);
        ClearEditText redText = layout.findViewById(R.id.id_red_value);
        ClearEditText greenText = layout.findViewById(R.id.id_green_value);
        ClearEditText blueText = layout.findViewById(R.id.id_blue_value);
        TextView redError = layout.findViewById(R.id.id_red_error);
        TextView greenError = layout.findViewById(R.id.id_green_error);
        TextView blueError = layout.findViewById(R.id.id_blue_error);

        // Each RGB field rebuilds the colour from all three fields, passing the edited text plus
        // the other two fields' current text.
        redText.setOnTextChangedListener(r -> onRedTextChanged(colorBlock, colorPicker, greenText, blueText, redError, greenError, blueError, r));
        greenText.setOnTextChangedListener(r -> onGreenTextChanged(colorBlock, colorPicker, redText, blueText, redError, greenError, blueError, r));
        blueText.setOnTextChangedListener(r -> onBlueTextChanged(colorBlock, colorPicker, redText, greenText, redError, greenError, blueError, r));

        colorBlock.setStrokeVisible(true);
        // Picker moves update the RGB fields, the preview block and the presenter preview
        // together.
        colorPicker.setOnColorChangedListener(c -> applyBlockColor(redText, greenText, blueText, colorBlock, c));

        new CommonDialog.Builder(getActivity())
                .title("Color")
                .customView(layout)
                .positiveText(R.string.str_ok)
                .negativeText(R.string.str_cancel)
                .onPositive(dialog -> saveBlockColor(colorBlock, colorPos, dialog))
                .dismissListener(this::resendSelectedFavourite)
                .show();

        // The dialog opens on the block's current colour, and that colour is also previewed at
        // once.
        colorPicker.setColor(curColor);
        colorBlock.setColor(curColor);
        showRgbText(curColor, redText, greenText, blueText);
        getPresenter().previewColor(curColor);
    }

    /**
     * Re-selects the layout's current favourite in the presenter.
     */
    private void resendSelectedFavourite(CommonDialog dialog) {
        int selected = seqSettingLayout.getFavouritePosition();
        getPresenter().selectFavorite(selected);
    }

    /**
     * The layout uses pos as given, while the presenter receives pos + 1; the block at layout
     * position 0 is colour 1 for the presenter.
     */
    private void saveBlockColor(ColorBlockBgView colorBlock, int pos, CommonDialog dialog) {
        int color = colorBlock.getColor();
        seqSettingLayout.setDraggableColorAt(pos, color);
        getPresenter().updateCustomColor(pos + 1, color);
    }

    /**
     * Used for picker changes; the picker itself is not set again here.
     */
    private void applyBlockColor(ClearEditText redText, ClearEditText greenText, ClearEditText blueText, ColorBlockBgView colorBlock, int c) {
        showRgbText(c, redText, greenText, blueText);
        colorBlock.setColor(c);
        getPresenter().previewColor(c);
    }

    private void onRedTextChanged(ColorBlockBgView colorBlock, HSVColorPickerView colorPicker, ClearEditText greenText, ClearEditText blueText, TextView redError, TextView greenError, TextView blueError, Editable editable) {
        updateColorFromRgb(colorBlock, colorPicker, editable, greenText.getText(), blueText.getText(), redError, greenError, blueError);
    }

    private void onGreenTextChanged(ColorBlockBgView colorBlock, HSVColorPickerView colorPicker, ClearEditText redText, ClearEditText blueText, TextView redError, TextView greenError, TextView blueError, Editable editable) {
        updateColorFromRgb(colorBlock, colorPicker, redText.getText(), editable, blueText.getText(), redError, greenError, blueError);
    }

    void onBlueTextChanged(ColorBlockBgView colorBlock, HSVColorPickerView colorPicker, ClearEditText redText, ClearEditText greenText, TextView redError, TextView greenError, TextView blueError, Editable editable) {
        updateColorFromRgb(colorBlock, colorPicker, redText.getText(), greenText.getText(), editable, redError, greenError, blueError);
    }

    /**
     * The picker, the preview block and the presenter preview all follow the typed RGB values.
     */
    private void updateColorFromRgb(ColorBlockBgView colorBlock, HSVColorPickerView colorPicker, Editable redText, Editable greenText, Editable blueText, View redError, View greenError, View blueError) {
        int r = parseChannelValue(redText, redError);
        int g = parseChannelValue(greenText, greenError);
        int b = parseChannelValue(blueText, blueError);
        // Color.rgb packs the three channels with full alpha; invalid channels arrive here as 255.
        int color = Color.rgb(r, g, b);
        colorPicker.setColor(color);
        colorBlock.setColor(color);
        getPresenter().previewColor(color);
    }

    /**
     * Empty or out-of-range text shows the channel's error view and yields 255. For example, "300"
     * gives 255 with the error visible, and "128" gives 128 with the error hidden.
     */
    private int parseChannelValue(Editable value, View errorView) {
        int bitValue = -1;
        if (value != null && value.length() > 0) {
            bitValue = Integer.valueOf(value.toString());
        }
        boolean valid = bitValue >= 0 && bitValue <= 255;
        if (valid) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
            bitValue = 255;
        }
        return bitValue;
    }

    /**
     * position is the spinner index, stored as the feature of the selected favourite.
     */
    private void applyPatternType(int position) {
        getPresenter().saveFavorite(getPresenter().editFeature(seqSettingLayout.getFavouritePosition(), position));
        hideMainNav();
    }

    private void hideMainNav() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).hideNav();
        }
    }

    /**
     * The overwrite result is handed to showSaveResult on the main thread.
     */
    private void onOverwriteResult(boolean success) {
        ThreadHelper.runOnMainThread(() -> showSaveResult(success));
    }

    /**
     * Used after saves, after cancel-free favourite changes and after non-user favourite changes,
     * so the presenter reloads and the navigation returns.
     */
    private void resetAndRefreshMain() {
        getPresenter().refresh();
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showNav();
        }
    }

    private void onSpinnerItemSelected(MaterialSpinner view, int position, long id, Object item) {
        applyPatternType(position);
    }

    /**
     * Only user changes are saved, pairing the new brightness with the speed bar's current
     * progress.
     */
    private void onBrightnessChanged(boolean byUser, int progress) {
        if (byUser) {
            getPresenter().saveFavorite(getPresenter().editBrightnessAndSpeed(seqSettingLayout.getFavouritePosition(), progress, speedBar.getProgress()));
        }
    }

    /**
     * Mirrors onBrightnessChanged, pairing the new speed with the brightness bar's current
     * progress.
     */
    private void onSpeedChanged(boolean byUser, int progress) {
        if (byUser) {
            getPresenter().saveFavorite(getPresenter().editBrightnessAndSpeed(seqSettingLayout.getFavouritePosition(), brightnessBar.getProgress(), progress));
        }
    }

    /**
     * The RGB fields' own listeners call back into the picker, so the text is written with
     * setTextWithoutEvent instead of setText, and each cursor is moved to the end.
     */
    private void showRgbText(int color, ClearEditText redText, ClearEditText greenText, ClearEditText blueText) {
        redText.setTextWithoutEvent(String.valueOf(Color.red(color)));
        redText.setSelection(redText.length());
        greenText.setTextWithoutEvent(String.valueOf(Color.green(color)));
        greenText.setSelection(greenText.length());
        blueText.setTextWithoutEvent(String.valueOf(Color.blue(color)));
        blueText.setSelection(blueText.length());
    }

    /**
     * Called from onCreate, so loading starts before the view is created.
     */
    private void loadFavPatterns() {
        getPresenter().execute();
    }

    @Override
    public void onResult(FavoriteContract.FavoriteOperations presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onFavoritesLoaded(List<CustomColor> colors, List<FavoritePatternDTO> dtos) {
        // Null or empty lists leave the layout as it is.
        if (colors != null && !colors.isEmpty()) {
            seqSettingLayout.setColors(colors);
        }
        if (dtos != null && !dtos.isEmpty()) {
            // Reads the id saved in onDestroyView() under the same key, so the same favourite is selected
            // again when the view is rebuilt. It defaults to 0 if nothing was stored.
            int lastSelected = AppState.getExtraInt("INSTANCE_STATE_SELECTED_FAV", 0);
            seqSettingLayout.setFavPatterns(dtos, indexOfFavourite(dtos, lastSelected), true);
        }
    }

    /**
     * Returns the list index of the favourite with the given id, or 0 when none matches. For
     * example, with ids [4, 7, 9] and id 7 the result is 1; with id 5 it is 0.
     */
    private int indexOfFavourite(List<FavoritePatternDTO> dtos, int favouriteId) {
        int index = 0;
        for (int i = 0; i < dtos.size(); i++) {
            if (dtos.get(i).getId() == favouriteId) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onSaveRequested() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Listeners are attached after show because they need the dialog reference that show
        // returns.
        View layout = View.inflate(appContext, R.layout.lo_save_option, null);
        CommonDialog dialog = new CommonDialog.Builder(activity)
                .title("Save")
                .customView(layout)
                .negativeText(R.string.str_close)
                .onNegative(CommonDialog::dismiss)
                .show();

        // The cover button overwrites the selected favourite, and the save-as button asks for a
        // name and adds a new one.
        layout.findViewById(R.id.id_cover_btn).setOnClickListener(v -> saveCurrentFavourite(dialog, v));
        layout.findViewById(R.id.id_save_as_btn).setOnClickListener(v -> onSaveAsClicked(dialog, v));
    }

    @Override
    public void onCancelRequested() {
        getPresenter().refresh();
        int lastSelected = seqSettingLayout.getFavouritePosition();
        FavoritePatternDTO dto = getPresenter().getFavorite(lastSelected);
        featureSpinner.setSelectedIndex(dto.getFeature());
        setSliderValues(dto.getBrightness(), dto.getSpeed());
        seqSettingLayout.applySelectedFavourite();
        getPresenter().saveFavorite(dto);
    }

    private void setSliderValues(int brightness, int speed) {
        // A stored -1 falls back to 50; for example brightness -1 and speed 80 set the bars to 50
        // and 80.
        brightnessBar.setProgress(-1 == brightness ? 50 : brightness);
        speedBar.setProgress(-1 == speed ? 50 : speed);
    }

    /**
     * Puts the spinner and both bars back to a favourite's stored values.
     */
    private void restoreSelection(int feature, int brightness, int speed) {
        featureSpinner.setSelectedIndex(feature);
        setSliderValues(brightness, speed);
    }

    /**
     * Creates the presenter lazily on first use. The presenter constructor is expected to call
     * onResult, so this returns null if that hand-back never happens.
     */
    public FavoriteContract.FavoriteOperations getPresenter() {
        if (presenter == null) {
            // the presenter hands itself back through onResult
            new CustomColorPresenter(appContext, this);
        }
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presenter results arrive through onFavoritesLoaded, which fills the views bound in
        // onCreateView.
        loadFavPatterns();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stores the current favourite's id under the key that onFavoritesLoaded reads, skipped
        // when the layout was never bound.
        if (seqSettingLayout != null) {
            AppState.putExtra("INSTANCE_STATE_SELECTED_FAV", seqSettingLayout.getCurFavData().getId());
        }
    }
}
