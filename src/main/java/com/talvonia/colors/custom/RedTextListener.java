/*
 * Binds the fragment and seven views once in the constructor. Each text change is passed on to the
 * fragment's onBlueTextChanged with those views and the edited text. This lets the fragment's
 * handler update the color block, picker and error labels without finding the views itself.
 */
package com.talvonia.colors.custom;

import android.text.Editable;
import android.widget.TextView;

import com.talvonia.colors.view.ClearEditText;
import com.talvonia.colors.view.ColorBlockBgView;
import com.talvonia.colors.view.HSVColorPickerView;

/**
 * Forwards each text change in the blue input to the fragment, along with the views it needs to
 * update.
 */
public final class RedTextListener
implements ClearEditText.OnTextChangedListener {
    private final ColorBlockBgView colorBlock;
    private final TextView redError;
    private final ClearEditText redInput;
    private final HSVColorPickerView colorPicker;
    private final ClearEditText greenInput;
    private final TextView blueError;
    private final TextView greenError;
    private final CustomFragment fragment;

    /**
     * The parameter order differs from the order of the forwarded call. Here colorPicker comes
     * before the inputs, and errors come last. A mistake when matching arguments would swap views
     * of the same type without a compile error.
     */
    public RedTextListener(CustomFragment fragment, ColorBlockBgView colorBlock, HSVColorPickerView colorPicker, ClearEditText redInput, ClearEditText greenInput, TextView redError, TextView greenError, TextView blueError) {
        this.fragment = fragment;
        this.colorBlock = colorBlock;
        this.colorPicker = colorPicker;
        this.redInput = redInput;
        this.greenInput = greenInput;
        this.redError = redError;
        this.greenError = greenError;
        this.blueError = blueError;
    }

    /**
     * All handling lives in the fragment, so changes to validation or color updates belong in
     * onBlueTextChanged.
     */
    @Override
    public final void onTextChanged(Editable editable) {
        // Passes the Editable straight through, so the handler reads the current text from it.
        this.fragment.onBlueTextChanged(this.colorBlock, this.colorPicker, this.redInput, this.greenInput, this.redError, this.greenError, this.blueError, editable);
    }
}
