/*
 * Lets the user pick a setup mode: the manual layout stores mode 1 and the auto layout mode 2
 * under NETWORK_CONFIG_MODE_KEY in a bundle passed to screen 4 of NetworkConfigActivity.
 */
package com.talvonia.colors.setup.mode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.spled.talvonia.R;
import com.talvonia.colors.activity.NetworkConfigActivity;
import com.talvonia.colors.base.BaseFragment;

public class ModeSelectFragment extends BaseFragment {

    public static ModeSelectFragment newInstance() {
        return new ModeSelectFragment();
    }

    private void bindViews(View view){
        view.findViewById(R.id.id_manual_mode_lo).setOnClickListener(v -> onManualClick(v));
        view.findViewById(R.id.id_auto_mode_lo).setOnClickListener(v -> onAutoClick(v));
    }

    private void selectAutoMode(){
        // 2 is also the default that ConnectGuideFragment falls back to when no mode is given.
        navigateWithMode(2);
    }

    private void selectManualMode(){
        // Mode 1 is the value ConnectGuideFragment checks to show the access-point guide and route
        // to screen 7.
        navigateWithMode(1);
    }

    private void onAutoClick(View view){
        selectAutoMode();
    }

    private void onManualClick(View view){
        selectManualMode();
    }

    /**
     * The mode travels only in this bundle; in a host other than NetworkConfigActivity the tap
     * does nothing.
     */
    private void navigateWithMode(int mode){
        if(getActivity() instanceof NetworkConfigActivity) {
            Bundle bundle = new Bundle();
            bundle.putInt("NETWORK_CONFIG_MODE_KEY",mode);
            ((NetworkConfigActivity)getActivity()).showFragment(4,bundle,true,false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lo_bind_mode_fm, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
