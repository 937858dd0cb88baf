package com.talvonia.colors;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvonia.colors.activity.SettingActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the device list screen as Android would: the Application first, then SettingActivity,
 * whose WifiService binding reaches the real service; and reads the texts a screen shows.
 */
public final class SettingScreen {

    private SettingScreen() {
    }

    public static ActivityController<SettingActivity> launch() {
        // This is a JVM-wide property that must be set before setup() binds the service. close()
        // clears it so it does not carry into other tests.
        System.setProperty("robolectric.bindRealServices", "true");
        return Robolectric.buildActivity(SettingActivity.class).setup();
    }

    public static void close(ActivityController<SettingActivity> screen) {
        // Lifecycle calls run in the order Android uses when leaving.
        screen.pause().stop().destroy();
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * The texts of the shown TextViews under root, in layout order.
     */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible view hides its whole subtree, including visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; EditText is a TextView, so its input is collected too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first in child order, which gives layout order.
                collect(group.getChildAt(i), out);
            }
        }
    }
}
