/*
 * Shows a modal progress dialog built from the lo_progress_dialog layout with an optional message,
 * and closes it later. The static field keeps only the most recently shown dialog, and that is the
 * one dismiss closes. Touching outside never closes it; whether the back key does is set by the
 * cancelable flag.
 */
package com.talvonia.colors.comm;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.spled.talvonia.R;

public class ProgressDialogHelper {

    private static AlertDialog dialog;

    public static void show(Activity context) {
        showDialog(context, true);
    }

    public static void showDialog(Activity context, boolean cancelable) {
        showDialog(context, null, cancelable, null);
    }

    public static void showDialog(Activity context, String message, boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        if (context == null || context.isFinishing()) {
            return;
        }
        View view = View.inflate(context, R.layout.lo_progress_dialog, null);
        TextView textView = view.findViewById(R.id.id_dialog_text);
        // A null or empty message hides the text view, leaving only the rest of the layout.
        if (TextUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        builder.setCancelable(cancelable);
        dialog = builder.show();
        dialog.setOnDismissListener(dismissListener);
        //设置窗体不可取消必须手动取消
        dialog.setCanceledOnTouchOutside(false);
        // The custom view is set after show, replacing the builder's empty content.
        dialog.setContentView(view);
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
