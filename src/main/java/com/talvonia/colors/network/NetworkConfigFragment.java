/*
 * Shows the progress and outcome of device network setup and lets the user finish or retry. When
 * the activity is created, readConfigMode reads the mode from the arguments and starts the
 * matching setup through the presenter, which is created on first use and hands itself back
 * through onResult. The presenter then drives the screen through showConfiguring, showSuccess and
 * showFailure, each of which sets the visibility of every status view. The next button's label,
 * set by those callbacks, decides whether a tap finishes or asks the activity to show fragment 6.
 */
package com.talvonia.colors.network;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.spled.talvonia.R;
import com.talvonia.colors.activity.NetworkConfigActivity;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;

public class NetworkConfigFragment extends BaseFragment implements NetworkConfigContract.ConfigView {

    /**
     * Set before the presenter is started, because showConfiguring, called from the start methods,
     * reads it to decide on the SSID hint.
     */
    private int configMode;
    private TextView infoText;
    private TextView apTipText;
    private TextView nextButtonText;
    private View tipView;
    private View tipView2;
    private View progressView;
    private View successView;
    private View failedView;
    private View nextButton;
    private NetworkConfigContract.Presenter presenter;

    public static NetworkConfigFragment newInstance() {
        return new NetworkConfigFragment();
    }

    private void readConfigMode() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives mode 2, so the broadcast path runs; with no arguments at all
            // nothing is started.
            configMode = args.getInt("NETWORK_CONFIG_MODE_KEY", 2);
            // mode 1 waits for the device's UDP reply, other modes broadcast the credentials
            if (configMode == 1) {
                getPresenter().startApConfig();
            } else {
                getPresenter().startSmartConfig();
            }
        }
    }

    private void onNextClicked() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof NetworkConfigActivity)) return;
        // The label doubles as state: str_done after success, str_retry after failure; any other
        // label makes the tap do nothing.
        CharSequence labelText = nextButtonText.getText();
        if (labelText != null) {
            String label = labelText.toString();
            if (getString(R.string.str_done).equals(label)) {
                // Marks the device controller ready before leaving the screen.
                DeviceController.getInstance().setReady(true);
                activity.onBackPressed();
            } else if (getString(R.string.str_retry).equals(label)) {
                ((NetworkConfigActivity) activity).showFragment(6, null, true, true);
            }
        }
    }

    private void bindViews(View view) {

        tipView = view.findViewById(R.id.id_config_tip);
        tipView2 = view.findViewById(R.id.id_config_tip_2);
        infoText = view.findViewById(R.id.id_info_tv);
        progressView = view.findViewById(R.id.id_progress);

        successView = view.findViewById(R.id.id_success);
        failedView = view.findViewById(R.id.id_failed);
        apTipText = view.findViewById(R.id.id_ap_tip_tv);

        nextButton = view.findViewById(R.id.id_next_step_btn);
        nextButtonText = view.findViewById(R.id.id_next_step_btn_tv);

        nextButton.setOnClickListener(this::onNextButtonClick);
    }

    private void onNextButtonClick(View v) {
        onNextClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lo_network_config_fm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onResult(NetworkConfigContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Constructing ApConfigPresenter calls onResult on this fragment, which fills presenter before
     * it is returned; the new object is kept only through that field.
     */
    public NetworkConfigContract.Presenter getPresenter() {
        if (presenter == null) {
            new ApConfigPresenter(appContext, this);
        }
        return presenter;
    }

    @Override
    public void showSuccess() {
        infoText.setText(R.string.str_tip_name_change_success);
        tipView.setVisibility(View.GONE);
        tipView2.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        successView.setVisibility(View.VISIBLE);
        apTipText.setVisibility(View.GONE);
        // The str_done label is what onNextClicked checks to finish.
        nextButtonText.setText(R.string.str_done);
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFailure() {
        infoText.setText(R.string.str_tip_name_change_failed);
        tipView.setVisibility(View.GONE);
        tipView2.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        successView.setVisibility(View.GONE);
        failedView.setVisibility(View.VISIBLE);
        apTipText.setVisibility(View.GONE);
        // The str_retry label makes the next tap ask the activity for fragment 6.
        nextButtonText.setText(R.string.str_retry);
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showConfiguring() {
        infoText.setText(R.string.str_tip_being_config);
        tipView.setVisibility(View.VISIBLE);
        tipView2.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        successView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        // Only mode 1 shows the hint with the Wi-Fi SSID.
        if (1 == configMode) {
            apTipText.setText(getString(R.string.str_ap_configure_tip,
                    AppState.getWifiSsid()));
            apTipText.setVisibility(View.VISIBLE);
        } else {
            apTipText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup starts here rather than in onCreateView, so the views bound in onViewCreated
        // already exist when showConfiguring runs.
        readConfigMode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops discovery and closes the UDP socket whenever this fragment is destroyed.
        getPresenter().cancelConfig();
    }
}
