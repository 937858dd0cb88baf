/*
 * Shows the access-point connection screen: a tap on the next button runs the presenter, which
 * calls back into this fragment to show a progress dialog, a toast for each failure, or the next
 * screen. Each failure method shows its toast and then dismisses the dialog opened by
 * showProgress. On success, openNetworkConfig asks the hosting NetworkConfigActivity to show
 * screen 5; in any other host activity only the dialog is closed.
 */
package com.talvonia.colors.setup.apconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.spled.talvonia.R;
import com.talvonia.colors.activity.NetworkConfigActivity;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.comm.ProgressDialogHelper;

import lib.toast.styled.ToastHelper;

public class ApConnectFragment extends BaseFragment implements ApConnectContract.ApConnectView {

    private ApConnectContract.ApConnectPresenter presenter;

    public static ApConnectFragment newInstance() {
        return new ApConnectFragment();
    }

    /*
     * 连接设备
     */
    private void connectDevice() {
        // Goes through getPresenter rather than the field, so the first tap creates the presenter
        // if none has been supplied yet.
        getPresenter().execute();
    }

    private void bindViews(View view) {
        view.findViewById(R.id.id_next_step_btn).setOnClickListener(v -> onNextClick(v));
    }

    private void onNextClick(View v){
        connectDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lo_ap_connet_fm, parent, false);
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

    @Override
    public void onResult(ApConnectContract.ApConnectPresenter presenter) {
        // Called from the presenter's constructor, so after getPresenter the field already holds
        // that instance; a presenter passed in later replaces it.
        this.presenter = presenter;
    }

    @Override
    public void showProgress() {
        ProgressDialogHelper.show(getActivity());
    }

    @Override
    public void showDeviceNotConnected() {
        // appContext comes from BaseFragment; the presenter never closes the dialog itself, so
        // each of these view methods must dismiss it.
        ToastHelper.warning(appContext,R.string.str_connect_2_device_first).show();
        ProgressDialogHelper.dismiss();
    }

    @Override
    public void showSelectNetworkTip() {
        ToastHelper.info(appContext,R.string.str_connect_2_an_available_network).show();
        ProgressDialogHelper.dismiss();
    }

    /**
     * The presenter is created lazily on first use; its constructor also calls onResult, which
     * stores the same instance here.
     */
    public ApConnectContract.ApConnectPresenter getPresenter() {
        if (presenter == null){
            presenter = new ApConnectPresenterImpl(appContext,this);
        }
        return presenter;
    }

    @Override
    public void openNetworkConfig() {
        ProgressDialogHelper.dismiss();
        if(getActivity() instanceof NetworkConfigActivity){
            Bundle bundle = new Bundle();
            // Mode 1 makes screen 5 wait for the device's UDP acknowledgement.
            bundle.putInt("NETWORK_CONFIG_MODE_KEY",1);
            ((NetworkConfigActivity)getActivity()).showFragment(5,bundle,true,false);
        }
    }

    @Override
    public void showWifiNotOpen() {
        ToastHelper.info(appContext,R.string.str_tip_open_wifi).show();
        ProgressDialogHelper.dismiss();
    }
}
