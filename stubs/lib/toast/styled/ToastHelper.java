/*
 * Builds each toast by giving Toast.makeText a TextView with the shared text colour (white at
 * first) on the colour for its kind; the int overloads look up the string resource first. Config
 * starts from the colours current when it is first used, and apply() copies its values into the
 * static fields that make() reads, so only toasts made afterwards change; the normal colour is not
 * part of Config.
 */
package lib.toast.styled;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the styled toast library the app was built with (not served by any registry):
 * a plain Toast whose text sits on a solid background, one colour for each kind of message.
 */
public class ToastHelper {

    private static int errorColor = Color.RED;
    private static int infoColor = Color.DKGRAY;
    private static int successColor = Color.rgb(0, 140, 0);
    private static int warningColor = Color.rgb(230, 120, 0);
    private static int normalColor = Color.DKGRAY;
    private static int textColor = Color.WHITE;

    public static Toast normal(Context context, int message) {
        return normal(context, context.getString(message), Toast.LENGTH_SHORT, false);
    }

    public static Toast normal(Context context, int message, int duration, boolean withIcon) {
        return normal(context, context.getString(message), duration, withIcon);
    }

    public static Toast normal(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, normalColor);
    }

    public static Toast info(Context context, int message) {
        return info(context, context.getString(message), Toast.LENGTH_SHORT, false);
    }

    public static Toast info(Context context, int message, int duration, boolean withIcon) {
        return info(context, context.getString(message), duration, withIcon);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, infoColor);
    }

    public static Toast success(Context context, int message, int duration, boolean withIcon) {
        return make(context, context.getString(message), duration, successColor);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, successColor);
    }

    public static Toast error(Context context, int message, int duration, boolean withIcon) {
        return error(context, context.getString(message), duration, withIcon);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, errorColor);
    }

    public static Toast warning(Context context, int message) {
        return warning(context, message, Toast.LENGTH_SHORT, false);
    }

    public static Toast warning(Context context, int message, int duration, boolean withIcon) {
        return make(context, context.getString(message), duration, warningColor);
    }

    private static Toast make(Context context, CharSequence message, int duration, int color) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(textColor);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 16, 32, 16);
        toast.setView(view);
        return toast;
    }

    /**
     * The colours of every later toast.
     */
    public static class Config {
        private static final Config INSTANCE = new Config();
        private int error = errorColor;
        private int info = infoColor;
        private int success = successColor;
        private int warning = warningColor;
        private int text = textColor;

        public static Config getInstance() {
            return INSTANCE;
        }

        public Config setErrorColor(int color) {
            error = color;
            return this;
        }

        public Config setInfoColor(int color) {
            info = color;
            return this;
        }

        public Config setSuccessColor(int color) {
            success = color;
            return this;
        }

        public Config setWarningColor(int color) {
            warning = color;
            return this;
        }

        public Config setTextColor(int color) {
            text = color;
            return this;
        }

        public void apply() {
            errorColor = error;
            infoColor = info;
            successColor = success;
            warningColor = warning;
            textColor = text;
        }
    }
}
