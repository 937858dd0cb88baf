/*
 * Checks the device list screen of SettingActivity end to end on a Robolectric host. Each test
 * sets up the host's Wi-Fi, starts one or more DeviceStandIn instances on loopback addresses,
 * launches the activity through SettingScreen and waits for rows. A device at the access-point
 * address gives access-point mode, and one only at LAN_ADDRESS gives station mode, found by the
 * LAN scan. Rows are found by the IP text they show, dialogs through ShadowDialog and toasts
 * through ShadowToast, and the frames a device records show what the app sent.
 */
package com.talvonia.colors.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.SettingScreen;
import com.talvonia.colors.adapter.DeviceAdapter;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.device.DeviceInfo;
import com.talvonia.colors.lan.callback.ScanListener;
import com.talvonia.colors.lan.scan.ScanThread;
import com.talvonia.colors.state.DeviceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.DeviceStandIn;

/**
 * The device list screen's jobs, through SettingActivity and the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Where the station-mode device answers; nothing answers at the access-point address then. */
    private static final String LAN_ADDRESS = "127.0.0.9";

    private Application app;
    private DeviceStandIn device;
    /**
     * Set by launch and closed in close, which also clears the real-service property that
     * SettingScreen.launch sets.
     */
    private ActivityController<SettingActivity> screen;
    private SettingActivity activity;

    @Before
    public void host() throws Exception {
        app = Host.wifiConnected();
    }

    @After
    public void close() {
        if (screen != null) {
            SettingScreen.close(screen);
        }
        if (device != null) {
            device.close();
        }
    }

    private void launch() {
        screen = SettingScreen.launch();
        activity = screen.get();
    }

    /** The device at the access-point address; the list shows its one row. */
    private void apMode() throws Exception {
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        launch();
        // Waits up to 10 seconds for the row whose extra text is the access-point address.
        assertTrue(Host.idleUntil(() -> row(DeviceController.AP_ADDRESS) != null, 10000));
    }

    /** The device on the LAN only; the scan finds it. */
    private void stationMode() throws Exception {
        device = DeviceStandIn.start(LAN_ADDRESS);
        launch();
        // The wait allows 15 seconds for the LAN scan to reach the device.
        assertTrue(Host.idleUntil(() -> row(LAN_ADDRESS) != null, 15000));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.id_st_wifi_list);
    }

    /**
     * Rows are matched by the IP shown in id_tv_wifi_extra; only rows laid out as children of the
     * RecyclerView are searched, and null means none matches.
     */
    private View row(String ip) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView extra = list.getChildAt(i).findViewById(R.id.id_tv_wifi_extra);
            if (extra != null && ip.equals(extra.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button's click posted to the main looper before the test reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the dialog behind a settings row, types the input and presses OK. */
    private void enterPixels(String input) {
        // The pixel count row opens the count dialog.
        activity.findViewById(R.id.id_dot_count_lo).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.id_edit_count)).setText(input);
        confirm(dialog);
    }

    @Test
    public void apModeShowsTheDeviceAnsweringAtTheAccessPointAddressOnline() throws Exception {
        apMode();
        // One child: the device found at the access-point address and nothing else.
        assertEquals(1, list().getChildCount());
        View row = row(DeviceController.AP_ADDRESS);
        assertEquals(Host.SSID, text(row, R.id.id_tv_wifi_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.id_wifi_sw).getVisibility());
        assertEquals(Host.SSID, text(R.id.id_title_text));
        // The total shows "300" before anything is changed, the power switch is visible, and
        // pull-to-refresh is off in this mode.
        assertEquals("300", text(R.id.id_st_total));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.id_wifi_list_refresh)).isEnabled());
    }

    private static DeviceInfo found(String ip) {
        DeviceInfo info = new DeviceInfo();
        info.setIp(ip);
        info.setDeviceName(ip);
        return info;
    }

    @Test
    public void removingADeviceKeepsTheSelectionOnItsDeviceAndTheLastOneLeavesTheTip() throws Exception {
        apMode();
        DeviceAdapter adapter = (DeviceAdapter) list().getAdapter();
        adapter.replaceItems(Arrays.asList(found("127.0.0.21"), found("127.0.0.22"), found("127.0.0.23")));
        // The third device is selected, then the first row is removed twice; the selection follows
        // its device to the new index each time.
        adapter.selectItemByIp("127.0.0.23");
        adapter.removeItem(0);
        assertEquals("127.0.0.23", adapter.getSelectedItem().getIp());
        adapter.removeItem(0);
        assertTrue(Host.idleUntil(() -> row("127.0.0.22") == null, 2000));
        // removeSelectedItem returns the item it took out, leaving the list empty so that only the
        // no-device tip is shown.
        assertEquals("127.0.0.23", adapter.removeSelectedItem().getIp());
        String tip = app.getString(R.string.str_tip_no_dev);
        assertTrue(Host.idleUntil(() -> Arrays.asList(tip).equals(SettingScreen.texts(list())), 2000));
    }

    @Test
    public void aDeviceSeenUnderTwoMacsIsOneEntryInAHashSet() {
        DeviceInfo first = found("127.0.0.21");
        first.setMac(Host.BSSID);
        DeviceInfo again = found("127.0.0.21");
        again.setMac("02:00:00:00:00:02");
        // The set holds one entry, so DeviceInfo equality here rests on the IP and not on the MAC.
        assertEquals(1, new HashSet<>(Arrays.asList(first, again)).size());
    }

    @Test
    public void apModeListsTheDeviceWhenWifiNamesNoAccessPoint() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The connection names no BSSID while the scan results hold one for the same SSID, and the
        // device must still be listed.
        shadowOf(wifi.getConnectionInfo()).setBSSID(null);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(Host.SSID, Host.BSSID, "", -50, 2412)));
        apMode();
    }

    @Test
    public void aStoppedScanReportsNoDeviceAfterItsEnd() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // the worker for hosts 1-13 waits out a silent host before it reaches the device
        try (ServerSocket silent = new ServerSocket(8189, 1, InetAddress.getByName("127.0.0.11"));
             DeviceStandIn lan = DeviceStandIn.start("127.0.0.12")) {
            // The scan starts from the host's address; a ServerSocket with backlog 1 on port 8189
            // takes connections and never answers, so its worker stalls there with the device one
            // host later.
            ScanThread scan = new ScanThread("127.0.0.1", new ScanListener() {
                public void onStart() { }
                public void onProgress(int percent) { }
                public void onDeviceFound(Map<String, String> host) { heard.add(host.get("ip")); }
                public void onEnd() { heard.add("end"); }
            });
            scan.start();
            Thread.sleep(300);
            // stopScan comes 300 ms in, while that worker is still stalled.
            scan.stopScan();
            scan.join(3000);
            // The extra 1.5 seconds leaves time for any late onDeviceFound to land before the
            // sockets close; the list must hold only "end".
            Thread.sleep(1500);
        }
        assertEquals(Arrays.asList("end"), heard);
    }

    @Test
    public void stationModeScanFindsTheDeviceOnTheLan() throws Exception {
        stationMode();
        View row = row(LAN_ADDRESS);
        // "LED Strip" is the name the device starts with, as the rename checks also show.
        assertEquals("LED Strip", text(row, R.id.id_tv_wifi_name));
        // found, not yet connected: no power switch
        assertEquals(View.GONE, row.findViewById(R.id.id_wifi_sw).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.id_st_scan_lan_tip_lo).getVisibility());
        // With the device found by scanning, the scan tip is hidden again and pull-to-refresh is
        // enabled.
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.id_wifi_list_refresh)).isEnabled());
    }

    @Test
    public void connectingShowsTheDevicesNamePixelCountRgbOrderAndIc() throws Exception {
        stationMode();
        // The device's values change before the click, so the screen shows what connecting reads
        // from it.
        device.setName("Porch");
        device.setPixelCount(600);
        device.setRgbOrder(2);
        device.setIcModel(1);
        row(LAN_ADDRESS).performClick();
        assertTrue(Host.idleUntil(() -> "Porch".equals(text(R.id.id_title_text)), 5000));
        assertEquals("600", text(R.id.id_st_total));
        // RGB order 2 reads as GRB, and IC model 1 as WS2812B.
        assertEquals("GRB", text(R.id.id_st_rgb));
        assertEquals("WS2812B", text(R.id.id_st_ic));
        assertEquals(View.VISIBLE, row(LAN_ADDRESS).findViewById(R.id.id_wifi_sw).getVisibility());
    }

    @Test
    public void connectingToADeviceThatNoLongerAnswersFails() throws Exception {
        stationMode();
        // Closing the device after it was listed makes the click fail: a failure toast, and the
        // row still has no switch.
        device.close();
        row(LAN_ADDRESS).performClick();
        String failed = app.getString(R.string.str_tip_failed_to_connect);
        assertTrue(Host.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(View.GONE, row(LAN_ADDRESS).findViewById(R.id.id_wifi_sw).getVisibility());
    }

    @Test
    public void thePowerSwitchTurnsTheDeviceOffAndSettingsWaitForIt() throws Exception {
        apMode();
        row(DeviceController.AP_ADDRESS).findViewById(R.id.id_wifi_sw).performClick();
        // The first data byte of the 0x0D frame is 0 for off and 1 for on, matching isPowerOn on
        // the device.
        assertEquals(0, device.awaitData(0x0D, 5000)[0]);
        assertFalse(device.isPowerOn());
        // The switch turns unselected within 2 seconds.
        assertTrue(Host.idleUntil(() -> !row(DeviceController.AP_ADDRESS).findViewById(R.id.id_wifi_sw).isSelected(), 2000));

        // with the device off, its settings and the main screen are refused
        String offTip = app.getString(R.string.tip_open_dev_first);
        // Dialogs and toasts are reset so the checks below see only what these clicks produce.
        ShadowDialog.reset();
        activity.findViewById(R.id.id_dot_count_lo).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(offTip, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.id_btn_enter).performClick();
        assertEquals(offTip, ShadowToast.getTextOfLatestToast());
        // The enter button started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(DeviceController.AP_ADDRESS).findViewById(R.id.id_wifi_sw).performClick();
        assertEquals(1, device.awaitData(0x0D, 5000)[0]);
        assertTrue(device.isPowerOn());
    }

    @Test
    public void pullToRefreshScansTheLanAgain() throws Exception {
        stationMode();
        try (DeviceStandIn second = DeviceStandIn.start("127.0.0.10")) {
            SwipeRefreshLayout refresh = activity.findViewById(R.id.id_wifi_list_refresh);
            long t = SystemClock.uptimeMillis();
            float x = refresh.getWidth() / 2f;
            // A drag from y 10 to 610 in ten 60-pixel steps over 120 ms is enough for the layout
            // to start refreshing.
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int i = 1; i <= 10; i++) {
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
            }
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
            assertTrue(refresh.isRefreshing());
            // The layout calls its listener when the spinner's animation ends, which takes drawn
            // frames; Robolectric draws none, so the call is made here.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            // The scan tip shows during the rescan; it hides and refreshing stops once both
            // devices are listed.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.id_st_scan_lan_tip_lo).getVisibility());
            assertTrue(Host.idleUntil(() -> row("127.0.0.10") != null && row(LAN_ADDRESS) != null, 15000));
            assertFalse(refresh.isRefreshing());
            assertEquals(View.GONE, activity.findViewById(R.id.id_st_scan_lan_tip_lo).getVisibility());
        }
    }

    @Test
    public void thePixelCountDialogSendsTheNewCount() throws Exception {
        apMode();
        enterPixels("1200");
        // 1200 is 0x04B0: the high byte 4 comes first in the 0x12 frame, and the device,
        // DeviceSettings and the total all hold the new count.
        assertEquals(1200 >> 8, device.awaitData(0x12, 5000)[0]);
        assertEquals(1200, device.getPixelCount());
        assertEquals(1200, DeviceSettings.getCount());
        assertEquals("1200", text(R.id.id_st_total));
    }

    @Test
    public void thePixelCountDialogKeepsToThirtyTo2048AndIgnoresOtherInput() throws Exception {
        apMode();
        enterPixels("29");
        // 30 and 2048 are the bounds, and each refusal shows a toast naming the bound that was
        // broken.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not less than 30"));
        enterPixels("2049");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not more than 2048"));
        ShadowToast.reset();
        // A number beyond the int range still gets the upper-bound toast.
        enterPixels("99999999999");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not more than 2048"));
        ShadowToast.reset();
        // Empty text and text with a letter are dropped silently: no toast, and the total stays
        // 300.
        enterPixels("");
        enterPixels("12a");
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("300", text(R.id.id_st_total));
        enterPixels("30");
        // 30 has a high byte of 0, so the value sits in the second data byte; 2048 is 0x0800, with
        // high byte 8.
        assertEquals(30, device.awaitData(0x12, 5000)[1]);
        enterPixels("2048");
        assertEquals(8, device.awaitData(0x12, 5000)[0]);
        assertEquals(2048, device.getPixelCount());
        // Exactly two 0x12 frames, matched at byte 1 of each recorded frame, so none of the
        // refused inputs reached the device.
        assertEquals(2, device.frames().stream().filter(f -> f[1] == 0x12).count());
    }

    @Test
    public void theRgbOrderAndIcPickersSendTheChosenIndex() throws Exception {
        apMode();
        activity.findViewById(R.id.id_rgb_lo).performClick();
        AlertDialog dialog = dialog();
        View picker = dialog.findViewById(R.id.id_wheel_picker);
        // Each click on the picker moves one entry, so two clicks choose index 2, and the one
        // click below chooses index 1.
        picker.performClick();
        picker.performClick();
        confirm(dialog);
        assertEquals(2, device.awaitData(0x10, 5000)[0]);
        assertEquals(2, device.getRgbOrder());
        assertEquals("GRB", text(R.id.id_st_rgb));

        activity.findViewById(R.id.id_ic_lo).performClick();
        dialog = dialog();
        dialog.findViewById(R.id.id_wheel_picker).performClick();
        confirm(dialog);
        assertEquals(1, device.awaitData(0x11, 5000)[0]);
        assertEquals(1, device.getIcModel());
        assertEquals("WS2812B", text(R.id.id_st_ic));
    }

    /** Long press, the popup's rename entry, then the dialog with the given name. */
    private void rename(String name) {
        // performLongClick must report that the long press was handled; the popup is the latest
        // one the application showed.
        assertTrue(row(DeviceController.AP_ADDRESS).performLongClick());
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.id_btn_nc_change_name).performClick();
        AlertDialog dialog = dialog();
        EditText input = dialog.findViewById(R.id.id_name_edit);
        input.setText(name);
        confirm(dialog);
    }

    @Test
    public void renamingByLongPressSendsTheNameAndAsksForANewConnection() throws Exception {
        apMode();
        rename("Porch");
        // The name goes out as the ASCII bytes of a 0x0E frame.
        assertEquals("Porch", new String(device.awaitData(0x0E, 5000), "US-ASCII"));
        String changed = app.getString(R.string.str_tip_name_change_success);
        assertTrue(Host.idleUntil(() -> changed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Porch", device.getName());
        // the device restarts its access point under the new name
        assertEquals(app.getString(R.string.str_tip_unconnected), text(R.id.id_title_text));
        assertNull(DeviceSettings.getName());
    }

    @Test
    public void aRenameAnsweredAfterTheListWasReloadedStillReports() throws Exception {
        apMode();
        rename("Porch");
        // back on the screen after a device was set up: the list is cleared and loaded again
        DeviceController.getInstance().setReady(true);
        screen.pause().resume();
        String changed = app.getString(R.string.str_tip_name_change_success);
        assertTrue(Host.idleUntil(() -> changed.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aPausedScreenHearsNoSettingsUntilItResumes() throws Exception {
        apMode();
        screen.pause();
        CountDownLatch heard = new CountDownLatch(1);
        // The listener, added after the pause, proves that notifyListeners ran; the title stays
        // the SSID after idling while paused and shows the new name only on resume.
        DeviceSettings.addListener(heard::countDown);
        DeviceSettings.setName("Porch");
        DeviceSettings.notifyListeners();
        assertTrue(heard.await(2, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Host.SSID, text(R.id.id_title_text));
        screen.resume();
        assertEquals("Porch", text(R.id.id_title_text));
    }

    @Test
    public void renamingRefusesAnEmptyOrOverlongName() throws Exception {
        apMode();
        rename("");
        assertEquals(app.getString(R.string.str_tip_for_name_min_limit), ShadowToast.getTextOfLatestToast());
        // A 33-character name gets the maximum-length toast and an empty one the minimum toast;
        // neither sends a 0x0E frame or changes the device's name.
        rename("123456789012345678901234567890123");
        assertEquals(app.getString(R.string.str_tip_for_name_max_limit), ShadowToast.getTextOfLatestToast());
        assertNull(device.awaitData(0x0E, 500));
        assertEquals("LED Strip", device.getName());
    }

    @Test
    public void withoutLocationPermissionTheDialogAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        launch();
        // A condition that is never true just runs the looper for 300 ms so the permission dialog
        // can appear.
        Host.idleUntil(() -> false, 300);
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.str_tip_open_gps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // nothing is probed until the permission is there
        assertTrue(device.frames().isEmpty());
        // Confirming asks for fine location, the first permission in the last request.
        confirm(dialog);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // granted, the list loads when the screen comes back
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, pausing and resuming loads the list.
        screen.pause().resume();
        assertTrue(Host.idleUntil(() -> row(DeviceController.AP_ADDRESS) != null, 10000));
    }

    @Test
    public void decliningLocationPermissionLeavesTheScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // The negative button on the permission dialog finishes the activity.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAWifiConnectionTheListAsksToTurnWifiOn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the TYPE_WIFI entry is replaced; the active network info from Host.wifiConnected
        // still reads connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        launch();
        String tip = app.getString(R.string.str_tip_open_wifi);
        assertTrue(Host.idleUntil(() -> {
            List<String> texts = SettingScreen.texts(list());
            // The list shows the turn-Wi-Fi-on tip as its only text.
            return texts.size() == 1 && tip.equals(texts.get(0));
        }, 5000));
    }
}
