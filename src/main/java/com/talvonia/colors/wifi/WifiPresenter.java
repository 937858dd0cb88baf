/*
 * Finds devices over Wi-Fi and sends them commands for a Wi-Fi view, wrapping each command in a
 * CacheCommandEntity for the DeviceController singleton and mirroring settings into DeviceSettings
 * and AppState. startScanWifi probes the AP address with CMD_CHECK_DEVICE. That result reaches
 * onApStateChanged, which either calls enterApMode to list one AP entry, or shows progress and
 * calls startLanScan, whose ScanHandler gathers hosts and hands them over on onEnd. connect clears
 * stored state, stores the chosen name and checks the chosen IP. Results meant for wifiView are
 * posted through ThreadHelper.runOnMainThread, but DeviceListView calls run on whichever thread
 * reaches them.
 */
package com.talvonia.colors.wifi;

import android.content.Context;

import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.AsciiEncoder;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.comm.WifiUtil;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.device.DeviceInfo;
import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.lan.callback.ScanListener;
import com.talvonia.colors.lan.control.LocalIpResolver;
import com.talvonia.colors.lan.control.ScanController;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiPresenter implements WifiContract.WifiPresenter {


    private Context context;
    private WifiContract.WifiView wifiView;
    /**
     * Device list view set through setView; it may be null, and each use here checks it first.
     */
    private DeviceListView view;
    private ScanController lanScanner;
    /**
     * Set true only by startLanScan(); enterApMode, pause and release clear it.
     */
    private boolean staMode = true;
    /**
     * Made anew on each AP entry, so a list already handed to the view is not changed.
     */
    private List<DeviceInfo> foundDevices = new ArrayList<>();
    private LocalIpResolver localIpResolver;

    /**
     * wifiView.onResult runs before context, lanScanner and localIpResolver are assigned, so a
     * presenter call made from inside it would find them null.
     */
    public WifiPresenter(Context context, WifiContract.WifiView wifiView) {
        this.wifiView = wifiView;
        this.wifiView.onResult(this);
        this.context = context;
        this.lanScanner = new ScanController();
        this.localIpResolver = new LocalIpResolver(context);
    }

    private static void invokeCallback(BoolConsumer cb, boolean value) {
        cb.accept(value);
    }

    private static void postCallback(BoolConsumer cb, boolean value) {
        ThreadHelper.runOnMainThread(() -> invokeCallback(cb, value));
    }


    /**
     * Does nothing when condition is false or runnable is null; setPower uses it so onFinish runs
     * only after a successful command.
     */
    private static void postRunnableIf(Runnable runnable, boolean condition) {
        if (condition && runnable != null) {
            ThreadHelper.runOnMainThread(runnable);
        }
    }


    @Override
    public void execute() {
        // The current SSID is stored before the view is told to stop.
        AppState.setLastSsid(WifiUtil.getSsid(context));

        if (wifiView != null) {
            wifiView.onStopped();
        }
    }

    /**
     * Sends the count as two big-endian bytes, so 300 (0x012C) gives {0x01, 0x2C}; bits above 16
     * are dropped, so 70000 (0x11170) gives {0x11, 0x70}.
     */
    @Override
    public void setPixelCount(int count) {
        byte[] dotCountBytes = new byte[2];
        dotCountBytes[1] = (byte) (count & 0xFF);
        dotCountBytes[0] = (byte) (count >> 8 & 0xFF);

        DeviceController.getInstance().sendCommandEntity(new CacheCommandEntity(
                DeviceCommand.CMD_DOT_COUNT,
                dotCountBytes,
                null
        ));
        // Stored at once with no listener, so the saved count does not depend on whether the
        // device accepted it.
        DeviceSettings.setCount(count);
    }


    /**
     * Asks whether the device at deviceIp answers; the listener's boolean goes to connectAsync,
     * which reports it to wifiView on the main thread.
     */
    private void checkDevice(String deviceIp) {
        CacheCommandEntity checkDevCommandEntity =
                new CacheCommandEntity(DeviceCommand.CMD_CHECK_DEVICE, AsciiEncoder.encode(deviceIp), (connected) -> {
                    connectAsync(deviceIp, connected);
                });
        DeviceController.getInstance().sendCommandEntity(checkDevCommandEntity);
    }

    private void connectAsync(String deviceIp, boolean connected) {
        ThreadHelper.runOnMainThread(() -> {
            connectNow(deviceIp, connected);
        });
    }

    private void connectNow(String deviceIp, boolean connected) {
        wifiView.onConnectResult(deviceIp, connected);
    }

    private void enterApMode(boolean isApMode) {
        // Leaving station mode means a later startLanScan() must run before LAN scanning is treated
        // as active again.
        staMode = false;
        AppState.setMode(AppState.WorkMode.AP);
        ThreadHelper.runOnMainThread(() -> {
            showApPrompt();
        });
        // Only a device that answered at the AP address gets its name from the SSID; when this
        // method is reached because the SSID was invalid, the stored name stays as it was.
        if (isApMode) {
            DeviceSettings.setName(WifiUtil.getSsid(context));
        }

        if (view != null) {
            foundDevices = new ArrayList<>();

            // The single entry uses the AP address, the connected BSSID and the SSID, and is
            // marked online only when the device answered, so an invalid SSID yields an offline
            // entry.
            DeviceInfo device = new DeviceInfo();
            device.setIp(DeviceController.AP_ADDRESS);
            device.setMac(WifiUtil.getConnectedBssid(context));
            device.setDeviceName(WifiUtil.getSsid(context));
            device.setOnline(isApMode);

            foundDevices.add(device);
            // Called directly on the thread that ran the command callback, unlike showApPrompt,
            // which is posted.
            view.onDevicesFound(foundDevices);
        }
    }

    /**
     * Chooses AP mode when the device answered at the AP address or the SSID fails
     * InputChecker.isValid; with a valid SSID and no answer, it shows progress and scans the LAN
     * instead.
     */
    private void onApStateChanged(boolean isApMode) {
        Logger.log("===== is AP: " + isApMode);
        String ssid = WifiUtil.getSsid(context);
        if (isApMode || !InputChecker.isValid(ssid)) {
            enterApMode(isApMode);
            return;
        }

        ThreadHelper.runOnMainThread(this::showConnecting);
        startLanScan();
    }

    @Override
    public void setView(DeviceListView view) {
        this.view = view;
    }

    @Override
    public void connect(String deviceName, String deviceIp) {
        wifiView.showConnectProgress();
        SocketClient.getInstance().closeSocket();

        // reset sets the stored name to null, so setName must follow it or the new name would be
        // wiped.
        reset();
        DeviceSettings.setName(deviceName);
        checkDevice(deviceIp);
    }

    /**
     * Sends the AP or the station rename command depending on isApMode, and cb receives the
     * outcome on the main thread.
     */
    @Override
    public void rename(String deviceName, boolean isApMode, BoolConsumer cb) {
        DeviceCommand command = isApMode ?
                DeviceCommand.CMD_SET_DEVICE_NAME_AP : DeviceCommand.CMD_SET_DEVICE_NAME;
        CacheCommandEntity nameSetCommand = new CacheCommandEntity(
                command,
                AsciiEncoder.encode(deviceName),
                (isSuccess) -> {
                    postCallback(cb, isSuccess);
                }
        );
        DeviceController.getInstance().sendCommandEntity(nameSetCommand);
    }


    @Override
    public void setPower(boolean onOff, Runnable onFinish) {
        CacheCommandEntity deviceOnOffCommand = new CacheCommandEntity(
                DeviceCommand.CMD_DEVICE_ON_OFF,
                new byte[]{onOff ? (byte) 0x01 : (byte) 0x00},
                (isSuccess) -> {
                    postRunnableIf(onFinish, isSuccess);
                });
        DeviceController.getInstance().sendCommandEntity(deviceOnOffCommand);
        // Stored right away, before the result arrives, so the saved power state follows the
        // request even when the command fails.
        DeviceSettings.setPowerOn(onOff);
    }

      @Override
      public void startScanWifi() {
          Logger.log("startScanWifi");
          // Without a network connection nothing is sent, and the view gets null instead of a
          // list.
          if (WifiUtil.isNetworkConnected(context)) {
              Logger.log("startScanWifi ==>  WIFI Connected!");

              // With cached devices in station mode the list is refreshed from memory instead of
              // probing again.
              if (AppState.isStationMode() && AppState.getDeviceCount() > 0) {
                  // update device list content
                  refreshDeviceList();
                  return;
              }

              // check whether the device answers at its AP address
              AppState.setLoggedIn(false);
              CacheCommandEntity apModeCheckCommand =
                      new CacheCommandEntity(DeviceCommand.CMD_CHECK_DEVICE,
                              AsciiEncoder.encode(DeviceController.AP_ADDRESS),
                              (isApMode) -> {
                                  onApStateChanged(isApMode);
                              });
              // The outcome arrives later in onApStateChanged; this method returns without waiting
              // for it.
              DeviceController.getInstance().sendCommandEntity(apModeCheckCommand);
              Logger.log("startScanWifi ==>  device check sent!");
              return;
          }

          if (view != null) {
              view.onDevicesFound(null);
          }
      }

    /**
     * Hands the view a new list holding AppState's devices, so adding to or removing from either
     * list leaves the other unchanged; the progress indicator is posted even when no view is
     * attached.
     */
    private void refreshDeviceList() {
        if (view != null) {
            // get device count
            int count = AppState.getDeviceCount();

            // init container
            ArrayList<DeviceInfo> devices = new ArrayList<>(count);

            // copy
            devices.addAll(AppState.getDevices());

            // report back
            view.onDevicesFound(devices);
        }
        ThreadHelper.runOnMainThread(this::showScanning);
    }

    /**
     * showScanning and showConnecting both call showProgress, so the view sees the same call for
     * each; showApPrompt hides the progress.
     */
    private void showScanning() {
        wifiView.showProgress();
    }

    private void showConnecting() {
        wifiView.showProgress();
    }

    private void showApPrompt() {
        wifiView.hideProgress();
    }

    // ================= LAN SCAN =================
    @Override
    public void startLanScan() {
        // Marks station mode and closes any open socket before scanning; each scan gets a new
        // ScanHandler, so results never carry over from an earlier scan.
        AppState.setMode(AppState.WorkMode.STA);
        staMode = true;

        SocketClient.getInstance().closeSocket();
        String currentIp = localIpResolver.getLocalIp();
        lanScanner.start(currentIp, new ScanHandler());

    }

    /**
     * Only clears staMode and leaves the LAN scanner running, whereas release also stops it.
     */
    @Override
    public void pause() {
        staMode = false;
    }

    @Override
    public void release() {
        staMode = false;
        if (lanScanner != null) {
            lanScanner.stop();
        }
    }

    /**
     * Clears the stored device IP, login flag, name, schedules, patterns and extras held in
     * AppState, DeviceSettings, ScheduleStore and PatternStore.
     */
    @Override
    public void reset() {
        AppState.setDeviceIp(null);
        AppState.setLoggedIn(false);
        DeviceSettings.setName(null);
        ScheduleStore.reset();
        PatternStore.clearAll();

        AppState.clearExtras();
    }


    /**
     * Sends only the low byte of cmdValue, so 258 goes out as 0x02, yet the full value is saved
     * for IC model and RGB order; other commands are sent without saving anything.
     */
    @Override
    public void sendCommand(DeviceCommand command, int cmdValue) {
        DeviceController.getInstance().sendCommandEntity(new CacheCommandEntity(
                command,
                new byte[]{(byte) (cmdValue & 0xFF)},
                null
        ));

        if (command == DeviceCommand.CMD_SET_IC_MODEL) {
            DeviceSettings.setIcModel(cmdValue);
        } else if (command == DeviceCommand.CMD_SET_RGB_SEQ) {
            DeviceSettings.setRgbOrder(cmdValue);
        }
    }

    // ================= UI Callback =================
    public interface DeviceListView {

        void onScanStarted();

        void onDevicesFound(List<DeviceInfo> devices);
    }

    private class ScanHandler implements ScanListener {

        /**
         * Handed to the view itself at onEnd, not as a copy.
         */
        private List<DeviceInfo> results;

        ScanHandler() {
            this.results = new ArrayList<>();
        }

        @Override
        public void onStart() {
            if (view != null) {
                // The view is told the scan started.
                view.onScanStarted();
            }
        }

        @Override
        public void onProgress(int percent) {

        }

        /**
         * Hosts lacking a valid "ip" or "name" value are skipped; duplicates are found with
         * List.contains, so DeviceInfo.equals decides what counts as the same host.
         */
        @Override
        public void onDeviceFound(Map<String, String> host) {
            String ip = host.get("ip");
            String deviceName = host.get("name");

            if (InputChecker.isValid(ip) && InputChecker.isValid(deviceName)) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setIp(ip);
                deviceInfo.setDeviceName(deviceName);
                if (!results.contains(deviceInfo)) {
                    String deviceIp = AppState.getDeviceIp();
                    // The host whose IP equals the stored device IP goes first in the list.
                    if (deviceInfo.getIp().equals(deviceIp)) {
                        results.add(0, deviceInfo);
                    } else {
                        results.add(deviceInfo);
                    }
                }
                Logger.log("scan lan add host: " + ip + " name: " + deviceName + "  scanResult size: " + results.size());
            }
        }

        @Override
        public void onEnd() {
            if (view != null) {
                view.onDevicesFound(results);
            }
        }
    }
}
