/*
 * Shows a guide text and image for the chosen setup mode, then routes to the matching next screen.
 * updateGuide, run once the activity exists, reads the mode from the arguments into networkMode;
 * goNext later uses that field, so mode 1 leads to screen 7 and any other value leads to screen 5
 * with mode 2.
 */
package com.talvonia.colors.setup.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.spled.talvonia.R;
import com.talvonia.colors.activity.NetworkConfigActivity;
import com.talvonia.colors.base.BaseFragment;

public class ConnectGuideFragment extends BaseFragment {
    private ImageView guideImage;
    private TextView guideText;
    /**
     * Defaults to 2, so a fragment created without arguments shows the auto guide and its tap goes
     * to screen 5.
     */
    private int networkMode = 2;

    public static ConnectGuideFragment newInstance() {
        return new ConnectGuideFragment();
    }

    /*
     * 根据配网模式更新引导文字和图片
     */
    private void updateGuide(){
        // The auto guide is set first and replaced only for mode 1, so any other value, such as 3,
        // keeps the auto text and image.
        guideText.setText(R.string.str_bind_auto_device_guide);
        guideImage.setImageResource(R.mipmap.ic_flashing_green);

        Bundle bundle = getArguments();
        if(bundle!=null){
            // A bundle that lacks the key also yields 2.
            networkMode = bundle.getInt("NETWORK_CONFIG_MODE_KEY",2);
            if(networkMode==1){
                guideText.setText(R.string.str_ap_connect_step_1);
                guideImage.setImageResource(R.mipmap.ic_solid_blue);
            }
        }
    }

    private void goNext(){
        // Any value other than 1 counts as auto here, matching the guide chosen in updateGuide.
        if(networkMode==1){
            navigateApConnect();
        }else{
            navigateAutoConfig();
        }
    }

    private void navigateApConnect(){
        if(getActivity() instanceof NetworkConfigActivity) {
            ((NetworkConfigActivity)getActivity()).showFragment(7,true);
        }
    }

    private void navigateAutoConfig(){
        if(getActivity() instanceof NetworkConfigActivity) {
            Bundle bundle = new Bundle();
            // Mode 2 makes screen 5 broadcast the credentials.
            bundle.putInt("NETWORK_CONFIG_MODE_KEY",2);
            ((NetworkConfigActivity)getActivity()).showFragment(5,bundle,true,false);
        }
    }

    private void bindViews(View view){
        view.findViewById(R.id.id_next_step_btn).setOnClickListener(v -> onNextClick(v));
        guideText = view.findViewById(R.id.id_guide_tv);
        guideImage = view.findViewById(R.id.id_guide_img);
    }

    private void onNextClick(View view){
        goNext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lo_connet_guide_fm, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so guideText and guideImage are already bound when updateGuide
        // uses them.
        updateGuide();
    }
}
