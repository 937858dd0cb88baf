/*
 * Edit text with a clear icon in the right compound drawable slot. The icon shows only while the
 * field has focus and holds text, and a tap that ends on it empties the field. Text changes are
 * forwarded to an OnTextChangedListener, except the one caused by setTextWithoutEvent.
 */
package com.talvonia.colors.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.spled.talvonia.R;

/**
 * 带有删除按钮的输入框
 */
public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {
    private Drawable clearIcon;

    private boolean hasFocus;

    private OnTextChangedListener textChangedListener;

    private boolean notifyChange = true;

    public ClearEditText(Context ctx) {
        this(ctx, null);
    }

    public ClearEditText(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initClearIcon();
    }

    private void initClearIcon() {
        // Index 2 is the right drawable; one set in the layout is used as the icon, otherwise the
        // bundled mipmap.
        clearIcon = getCompoundDrawables()[2];

        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.ic_input_clear);
        }

        // Compound drawables set with setCompoundDrawables need explicit bounds, so they are taken
        // from the intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        // Hidden at start; the focus and text callbacks registered next decide when it shows.
        setClearIconVisible(false);

        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable text) {
        // setTextWithoutEvent clears notifyChange for one change, and it is set back to true
        // after every change.
        if (notifyChange && textChangedListener != null) {
            textChangedListener.onTextChanged(text);
        }

        notifyChange = true;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public void onFocusChange(View v, boolean focused) {
        hasFocus = focused;
        // On gaining focus, the icon appears only if text is already present; losing focus always
        // hides it.
        setClearIconVisible(focused && getText().length() > 0);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Without focus the icon stays as onFocusChange left it.
        if (hasFocus) setClearIconVisible(text.length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // The check is skipped while the icon is hidden, because the right slot is then null.
            if (getCompoundDrawables()[2] != null) {
                // The icon's strip runs from the inner edge of the total right padding (which
                // includes the drawable and its padding) to the plain right padding.
                boolean inIcon = e.getX() > getWidth() - getTotalPaddingRight() &&
                        e.getX() < getWidth() - getPaddingRight();
                // Emptying the text also goes through afterTextChanged, so the listener hears it.
                if (inIcon) this.setText("");
            }
        }
        return super.onTouchEvent(e);
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                right,
                getCompoundDrawables()[3]);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.textChangedListener = listener;
    }

    public void setTextWithoutEvent(String text) {
        // Cleared just before setText so that the next afterTextChanged skips the listener.
        notifyChange = false;
        setText(text);
    }

    public interface OnTextChangedListener {
        void onTextChanged(Editable text);
    }
}
