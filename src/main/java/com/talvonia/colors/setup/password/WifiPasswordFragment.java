/*
 * Collects the Wi-Fi name and password used for device setup. On each resume, the SSID of the
 * current network fills the name field and the password saved for that SSID fills the password
 * field. On next, the pair is saved per SSID in preferences and copied into AppState, where the
 * access-point connection reads it, before screen 8 is shown.
 */
package com.talvonia.colors.setup.password;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.spled.talvonia.R;
import com.talvonia.colors.activity.NetworkConfigActivity;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.PreferenceUtil;
import com.talvonia.colors.comm.WifiUtil;

public class WifiPasswordFragment extends BaseFragment {

    private TextView ssidText;
    private TextInputEditText passwordInput;

    public static WifiPasswordFragment newInstance() {
        return new WifiPasswordFragment();
    }

    /*
     * 保存Wi-Fi名称和密码，然后进入下一步
     */
    private void submitWifi(){
        // Starts empty so that a null Editable still stores an empty password rather than null.
        String password = "";
        Editable editable = passwordInput.getText();
        if(editable!=null){
            password = editable.toString();
        }
        String ssid = ssidText.getText().toString();
        // The password is stored under the SSID as its key in the "wpw" preferences, so each
        // network keeps its own saved password.
        PreferenceUtil.putString(appContext,"wpw",ssid,password);

        AppState.setWifiSsid(ssid);
        AppState.setWifiPassword(password);

        if(getActivity() instanceof NetworkConfigActivity){
            ((NetworkConfigActivity)getActivity()).showFragment(8,true);
        }
    }

    private void loadSavedWifi(){
        String ssid = WifiUtil.getSsid(appContext);
        // Android reports "<unknown ssid>" when the network name is not available, so that value
        // is shown as an empty field.
        if(ssid!=null&&!ssid.equals("<unknown ssid>")){
            ssidText.setText(ssid);
        }else{
            ssidText.setText("");
        }

        // The lookup key is the text just shown, so an empty SSID reads whatever was saved under
        // an empty name, or an empty string if nothing was.
        String password = PreferenceUtil.getString(appContext,"wpw",ssidText.getText().toString(),"");
        passwordInput.setText(password);
        // Places the cursor after the loaded password.
        passwordInput.setSelection(password.length());
    }

    private void bindViews(View view){
        view.findViewById(R.id.id_next_step_btn).setOnClickListener(v -> onNextClick(v));
        ssidText = view.findViewById(R.id.id_ssid);
        passwordInput = view.findViewById(R.id.id_password);
    }

    private void onNextClick(View view){
        submitWifi();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lo_wifi_password_fm, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reloads the fields from the current
        // network and replaces any unsaved typing.
        loadSavedWifi();
    }
}
