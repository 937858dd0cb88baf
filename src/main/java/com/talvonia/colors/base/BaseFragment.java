package com.talvonia.colors.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base for fragments that also get the main screen's Save and Cancel requests.
 */
public abstract class BaseFragment extends Fragment {

    protected Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext stays null when getActivity() returns null, so subclasses must check it before use.
        loadContext();
    }

    private void loadContext() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            appContext = activity.getApplicationContext();
        }
    }

    /**
     * Empty by default; subclasses override only the hooks they need.
     */
    public void onSaveRequested(){}

    public void onCancelRequested(){}
}
