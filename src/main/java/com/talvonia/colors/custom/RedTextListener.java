package com.talvonia.colors.custom;

import android.text.Editable;
import android.widget.TextView;

import com.talvonia.colors.view.ClearEditText;
import com.talvonia.colors.view.ColorBlockBgView;
import com.talvonia.colors.view.HSVColorPickerView;

/**
 * Forwards each text change in the red input to the fragment, along with the views it needs to
 * update.
 */
public final class RedTextListener
implements ClearEditText.OnTextChangedListener {
    private final ColorBlockBgView colorBlock;
    private final TextView firstText;
    private final ClearEditText firstInput;
    private final HSVColorPickerView colorPicker;
    private final ClearEditText secondInput;
    private final TextView thirdText;
    private final TextView secondText;
    private final CustomFragment fragment;

    /**
     * The views are stored in constructor order and passed on in that same order, so a swapped
     * argument here swaps the views the fragment updates.
     */
    public RedTextListener(CustomFragment fragment, ColorBlockBgView colorBlockBgView, HSVColorPickerView hSVColorPickerView, ClearEditText clearEditText, ClearEditText clearEditText2, TextView textView, TextView textView2, TextView textView3) {
        this.fragment = fragment;
        this.colorBlock = colorBlockBgView;
        this.colorPicker = hSVColorPickerView;
        this.firstInput = clearEditText;
        this.secondInput = clearEditText2;
        this.firstText = textView;
        this.secondText = textView2;
        this.thirdText = textView3;
    }

    @Override
    public final void onTextChanged(Editable editable) {
        this.fragment.onRedTextChanged(this.colorBlock, this.colorPicker, this.firstInput, this.secondInput, this.firstText, this.secondText, this.thirdText, editable);
    }
}
