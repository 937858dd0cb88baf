/*
 * Screen that shows the Wi-Fi settings fragment and binds WifiService so DeviceController can use
 * it while the screen is alive. initViews binds the service and reuses or adds the WifiFragment.
 * bindListeners then wires a WifiPresenter to that fragment, so it relies on initViews having run
 * first. When the binding completes, the service is handed to DeviceController and the fragment
 * refreshes its devices; onDestroy resets the shared AppState and DeviceSettings, releases the
 * controller and socket client, and unbinds.
 */
package com.talvonia.colors.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.spled.talvonia.R;
import com.talvonia.colors.base.BaseActivity;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.wifi.WifiFragment;
import com.talvonia.colors.wifi.WifiPresenter;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.DeviceSettings;

public class SettingActivity extends BaseActivity {

  private WifiFragment settingFragment;

  private ServiceConnection serviceConnection;

  private void initServiceConnection() {
    if (serviceConnection == null)
      serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
          // The cast assumes the binder is WifiService's LocalBinder, which holds only when the
          // service runs in this process.
          WifiService wifiService = ((WifiService.LocalBinder) iBinder).getService();
          DeviceController.getInstance().setWifiService(wifiService);
          if (settingFragment != null)
            settingFragment.refreshDevices();
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
          DeviceController.clearService();
        }
      };
  }

  @Override protected void prepare() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    AppState.reset();
  }

  @Override protected int getLayoutId() {
    return R.layout.lo_single_fm_act;
  }

  @Override protected void initViews() {
    initServiceConnection();
    bindService(new Intent(this, WifiService.class), serviceConnection, BIND_AUTO_CREATE);
    FragmentManager fm = getSupportFragmentManager();
    // After a configuration change the fragment manager restores the earlier WifiFragment, so it
    // is looked up first. A new one is added only when id_content is empty; otherwise two copies
    // would be stacked.
    settingFragment = (WifiFragment) fm.findFragmentById(R.id.id_content);
    if (settingFragment == null) {
      settingFragment = WifiFragment.newInstance();
      FragmentTransaction trans = fm.beginTransaction();
      trans.add(R.id.id_content, settingFragment);
      trans.commit();
    }
  }

  @Override protected void bindListeners() {
    // The presenter gets the application context rather than this activity, and the instance is
    // not kept in a field here.
    new WifiPresenter(this.getApplicationContext(), settingFragment);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results go straight to the fragment; the activity's default handling runs only when no
    // fragment exists.
    if (settingFragment != null)
      settingFragment.onActivityResult(requestCode, resultCode, data);
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override protected void onDestroy() {
    AppState.reset();
    DeviceSettings.reset();
    DeviceController.release();
    SocketClient.destroy();
    // unbindService needs the same connection object that was passed to bindService, so the field
    // is cleared only after unbinding.
    unbindService(serviceConnection);
    serviceConnection = null;
    super.onDestroy();
  }
}
