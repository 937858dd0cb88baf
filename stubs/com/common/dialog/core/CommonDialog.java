package com.common.dialog.core;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the dialog library the app was built with (not served by any registry): a builder
 * over the AndroidX AlertDialog whose button callbacks receive the dialog itself.
 */
public class CommonDialog {

    public interface ButtonCallback {
        void onClick(CommonDialog dialog);
    }

    public interface DismissCallback {
        void onDismiss(CommonDialog dialog);
    }

    private AlertDialog dialog;

    private CommonDialog() {
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private View customView;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private boolean cancelable = true;
        private boolean autoDismiss = true;
        private ButtonCallback onPositive;
        private ButtonCallback onNegative;
        private DismissCallback onDismiss;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(int title) {
            return title(context.getText(title));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int content) {
            return content(context.getText(content));
        }

        public Builder customView(View view) {
            this.customView = view;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder positiveText(int text) {
            return positiveText(context.getText(text));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder negativeText(int text) {
            return negativeText(context.getText(text));
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * With false, a button leaves the dialog open and its callback decides.
         */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder onPositive(ButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(ButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder dismissListener(DismissCallback callback) {
            this.onDismiss = callback;
            return this;
        }

        public CommonDialog show() {
            final CommonDialog result = new CommonDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(content)
                    .setCancelable(cancelable);
            if (customView != null) {
                builder.setView(customView);
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, null);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            result.dialog = builder.create();
            if (onDismiss != null) {
                result.dialog.setOnDismissListener(d -> onDismiss.onDismiss(result));
            }
            result.dialog.show();
            bind(result, DialogInterface.BUTTON_POSITIVE, onPositive);
            bind(result, DialogInterface.BUTTON_NEGATIVE, onNegative);
            return result;
        }

        private void bind(CommonDialog result, int which, ButtonCallback callback) {
            Button button = result.dialog.getButton(which);
            if (button != null) {
                button.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.onClick(result);
                    }
                    if (autoDismiss) {
                        result.dismiss();
                    }
                });
            }
        }
    }
}
