package com.talvonia.colors.base;

import android.content.Context;
import android.os.Bundle;

/**
 * Base for fragments that also gets show and hide notifications.
 */
public abstract class BaseFragment extends androidx.fragment.app.c {

    protected Context appContext;

    @Override
    public void h(Bundle savedInstanceState) {
        super.h(savedInstanceState);
        // appContext stays null when i() returns null, so subclasses must check it before use.
        loadContext();
    }

    private void loadContext() {
        androidx.fragment.app.d activity = i();
        if (activity != null) {
            appContext = activity.getApplicationContext();
        }
    }

    /**
     * Empty by default; subclasses override only the hooks they need.
     */
    public void onShown(){}

    public void onHidden(){}
}
