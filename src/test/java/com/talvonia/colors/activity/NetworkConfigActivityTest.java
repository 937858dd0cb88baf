/*
 * Drives NetworkConfigActivity through its fragments on a Robolectric host and checks what reaches
 * a DeviceStandIn listening at the device's access-point address. setUp clears process-wide state
 * (the WifiHelper singleton, pattern cache, AppState, DeviceController) and saves a password for
 * the host SSID. Each test launches the activity, clicks the next-step button and waits on the
 * main looper, with settle covering slide animations. Helpers find views inside whichever fragment
 * fills id_content, and acknowledge builds the datagram a device sends back, so the
 * acknowledgement rules can be tried from chosen source addresses and tokens.
 */
package com.talvonia.colors.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.comm.PreferenceUtil;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.comm.WifiHelper;
import com.talvonia.colors.fragment.PatternFactory;
import com.talvonia.colors.network.NetworkConfigFragment;
import com.talvonia.colors.setup.apconnect.ApConnectFragment;
import com.talvonia.colors.setup.mode.ModeSelectFragment;
import com.talvonia.colors.setup.password.WifiPasswordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

/**
 * Adding a device: NetworkConfigActivity from screen 6 (Wi-Fi and password) through the mode,
 * the guide, the access-point connection and the configuring screen, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConfigActivityTest {

    private Application app;
    private DeviceStandIn device;
    private ActivityController<NetworkConfigActivity> controller;
    /**
     * Written by the thread that plays a device in the serial check: the byte read after its
     * reply, or -2 on an exception.
     */
    private final AtomicInteger afterReply = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = Host.wifiConnected();
        // The static instance is nulled by reflection so none survives from an earlier test.
        Field helper = WifiHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        PatternFactory.clearCache();
        AppState.reset();
        DeviceController.release();
        // The password screen reads this as the saved password of the connected network, which the
        // first test expects to see prefilled.
        PreferenceUtil.putString(app, "wpw", Host.SSID, "secret");
    }

    @After
    public void tearDown() {
        // The device closes before the activity is destroyed, and SocketClient.destroy runs last
        // whether or not a test launched anything.
        if (device != null) {
            device.close();
        }
        if (controller != null) {
            controller.pause().destroy();
        }
        SocketClient.destroy();
    }

    private NetworkConfigActivity launch() {
        controller = Robolectric.buildActivity(NetworkConfigActivity.class,
                new Intent(app, NetworkConfigActivity.class)).setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper past the 300 ms slide animations. */
    private static void settle() {
        // 400 ms of looper time passes the 300 ms animations with room to spare; the clock is
        // Robolectric's, so no real time elapses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Settling inside the polled condition advances the animation clock on every round, and
        // the assertion fails the test when the time runs out.
        assertTrue(Host.idleUntil(() -> {
            settle();
            return condition.getAsBoolean();
        }, timeoutMs));
    }

    private Fragment screen() {
        // Each screen is the fragment currently held in id_content, so view lookups follow the
        // activity as it swaps fragments.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    private View find(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void click(int id) {
        find(id).performClick();
        settle();
    }

    private boolean showing(Class<?> type, String nextLabel) {
        // A screen counts as shown only when its type matches, its view exists and the next-step
        // button is visible with the expected label; the label tells Done from Retry on the same
        // fragment.
        return type.isInstance(screen()) && screen().getView() != null
                && find(R.id.id_next_step_btn).getVisibility() == View.VISIBLE
                && nextLabel.equals(text(R.id.id_next_step_btn_tv));
    }

    /**
     * From the Wi-Fi screen, next leads to mode selection, where the given layout picks manual or
     * automatic mode and opens its guide.
     */
    private void toGuide(int modeButton) {
        click(R.id.id_next_step_btn);
        click(modeButton);
    }

    @Test
    public void showsTheCurrentWifiWithItsSavedPasswordAndNextSavesThem() {
        launch();
        assertTrue(screen() instanceof WifiPasswordFragment);
        assertEquals(Host.SSID, text(R.id.id_ssid));
        EditText password = (EditText) find(R.id.id_password);
        assertEquals("secret", password.getText().toString());

        password.setText("new secret");
        // Next saves the edited password under the SSID and copies both into AppState before mode
        // selection appears.
        click(R.id.id_next_step_btn);

        assertEquals("new secret", PreferenceUtil.getString(app, "wpw", Host.SSID, null));
        assertEquals(Host.SSID, AppState.getWifiSsid());
        assertEquals("new secret", AppState.getWifiPassword());
        assertTrue(screen() instanceof ModeSelectFragment);
    }

    @Test
    public void anUnknownSsidIsShownEmptyWithNoPassword() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // An SSID the system could not read is shown as an empty field, and the password field is
        // empty too even though one is saved for Host.SSID.
        shadowOf(info).setSSID("<unknown ssid>");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        launch();
        assertEquals("", text(R.id.id_ssid));
        assertEquals("", text(R.id.id_password));
    }

    @Test
    public void manualModeSendsTheNetworkToTheDeviceAndDoneMarksItReady() throws Exception {
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        NetworkConfigActivity activity = launch();
        toGuide(R.id.id_manual_mode_lo);
        assertEquals(app.getString(R.string.str_ap_connect_step_1), text(R.id.id_guide_tv));
        click(R.id.id_next_step_btn);
        assertTrue(screen() instanceof ApConnectFragment);

        // The second next on the access-point screen starts the transfer; the network's SSID, the
        // password and AppState's token then appear on the device.
        click(R.id.id_next_step_btn);
        await(() -> showing(NetworkConfigFragment.class, app.getString(R.string.str_done)), 10000);

        assertEquals(Host.SSID, device.getNetworkSsid());
        assertEquals("secret", device.getNetworkPassword());
        assertEquals(AppState.getToken(), device.getNetworkToken());
        // A frame with code 0x1B must reach the device within 2 seconds.
        assertNotNull(device.awaitData(0x1B, 2000));
        click(R.id.id_next_step_btn);
        // Done marks the controller ready and finishes the activity.
        assertTrue(DeviceController.getInstance().isReady());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoModeDeliversTheNetworkBySmartConfig() throws Exception {
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        launch();
        toGuide(R.id.id_auto_mode_lo);
        assertEquals(app.getString(R.string.str_bind_auto_device_guide), text(R.id.id_guide_tv));
        click(R.id.id_next_step_btn);

        await(() -> showing(NetworkConfigFragment.class, app.getString(R.string.str_done)), 10000);
        assertEquals(Host.SSID, device.getNetworkSsid());
        // Smart config also carries the BSSID set by Host, which the manual path is not checked
        // for.
        assertEquals(Host.BSSID, device.getNetworkBssid());
        assertEquals("secret", device.getNetworkPassword());
    }

    @Test
    public void autoModeWithoutADeviceFailsAndRetryReturnsToTheWifiScreen() throws Exception {
        launch();
        toGuide(R.id.id_auto_mode_lo);
        click(R.id.id_next_step_btn);

        // With nothing listening at the device address, the configuring screen ends in Retry with
        // the failure tip, and Retry goes back to the Wi-Fi screen.
        await(() -> showing(NetworkConfigFragment.class, app.getString(R.string.str_retry)), 10000);
        assertEquals(app.getString(R.string.str_tip_name_change_failed), text(R.id.id_info_tv));
        click(R.id.id_next_step_btn);
        assertTrue(screen() instanceof WifiPasswordFragment);
    }

    private void clickAndAwaitToast(int message) throws InterruptedException {
        // The count taken before the click keeps an earlier toast with the same text from
        // satisfying the wait.
        int before = ShadowToast.shownToastCount();
        click(R.id.id_next_step_btn);
        await(() -> ShadowToast.shownToastCount() > before
                && app.getString(message).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void accessPointConnectRefusesWithoutWifiDeviceOrNetwork() throws Exception {
        NetworkConfigActivity activity = launch();
        // Screen 7 is opened directly, without passing the password and mode screens; the test
        // ends asserting it is still the ApConnectFragment.
        activity.showFragment(7, false);
        settle();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The checks run in this order: Wi-Fi off, then no device, then no network, each giving
        // its own toast.
        wifi.setWifiEnabled(false);
        clickAndAwaitToast(R.string.str_tip_open_wifi);

        wifi.setWifiEnabled(true);
        AppState.setWifiSsid(Host.SSID);
        clickAndAwaitToast(R.string.str_connect_2_device_first);

        // a device that does not echo the serial gets no credentials
        try (ServerSocket impostor = new ServerSocket()) {
            impostor.setReuseAddress(true);
            impostor.bind(new InetSocketAddress(DeviceController.AP_ADDRESS, 8189));
            Thread answer = new Thread(() -> {
                try (Socket socket = impostor.accept()) {
                    // The app's first request is read as 15 bytes, and the serial is derived from
                    // bytes 4 to 13 with PacketBuilder.serialOf.
                    byte[] request = new byte[15];
                    new DataInputStream(socket.getInputStream()).readFully(request);
                    byte serial = PacketBuilder.serialOf(Arrays.copyOfRange(request, 4, 14));
                    // The reply flips the lowest bit of the serial, so it never equals the serial
                    // computed from the request, while keeping the 5-byte frame shape.
                    socket.getOutputStream().write(new byte[]{0x5A, (byte) (serial ^ 1), 1, 0, (byte) 0xA5});
                    socket.setSoTimeout(1000);
                    // read returns -1 when the app closes the connection, and a timeout after 1
                    // second ends in -2; any byte sent after the reply would be 0 or more and fail
                    // the assertion below.
                    afterReply.set(socket.getInputStream().read());
                } catch (Exception e) {
                    afterReply.set(-2);
                }
            });
            answer.start();
            clickAndAwaitToast(R.string.str_connect_2_device_first);
            // The thread is joined before the server socket closes, giving it up to 3 seconds to
            // record what followed the reply.
            answer.join(3000);
        }
        assertTrue(afterReply.get() < 0);

        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        AppState.setWifiSsid(null);
        clickAndAwaitToast(R.string.str_connect_2_an_available_network);
        // With no network chosen, no frame of code 0x1A reaches the device and the screen stays
        // where it is.
        assertNull(device.awaitData(0x1A, 300));
        assertTrue(screen() instanceof ApConnectFragment);
    }

    @Test
    public void theAcknowledgementCountsOnlyFromTheAddressItNamesWithTheToken() throws Exception {
        showApConfigure(launchWithToken());
        // The tip names the network from AppState, set by launchWithToken.
        assertEquals(app.getString(R.string.str_ap_configure_tip, Host.SSID), text(R.id.id_ap_tip_tv));

        // Two wrong acknowledgements, one sent from another source address and one carrying
        // another token; neither may bring a 0x1B frame or show the next-step button.
        acknowledge("127.0.0.3", DeviceController.AP_ADDRESS, "token-1");
        acknowledge(DeviceController.AP_ADDRESS, DeviceController.AP_ADDRESS, "token-2");
        assertNull(device.awaitData(0x1B, 500));
        settle();
        assertEquals(View.GONE, find(R.id.id_next_step_btn).getVisibility());

        // Only an acknowledgement from the named address with the stored token moves the screen on
        // to Done.
        acknowledge(DeviceController.AP_ADDRESS, DeviceController.AP_ADDRESS, "token-1");
        assertNotNull(device.awaitData(0x1B, 3000));
        await(() -> showing(NetworkConfigFragment.class, app.getString(R.string.str_done)), 3000);
    }

    @Test
    public void listeningAgainAfterPort8190WasBusyHearsTheAcknowledgement() throws Exception {
        NetworkConfigActivity activity = launchWithToken();
        // Holding port 8190 makes the screen's listener fail to bind, so it offers Retry; closing
        // this socket frees the port before listening again.
        try (DatagramSocket busy = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8190))) {
            showApConfigure(activity);
            assertEquals(app.getString(R.string.str_retry), text(R.id.id_next_step_btn_tv));
        }
        ((NetworkConfigFragment) screen()).getPresenter().startApConfig();
        // The presenter listens again on the freed port before this acknowledgement arrives.
        acknowledge(DeviceController.AP_ADDRESS, DeviceController.AP_ADDRESS, "token-1");
        await(() -> showing(NetworkConfigFragment.class, app.getString(R.string.str_done)), 3000);
    }

    /** The device stand-in at the AP address, network Host.SSID and token "token-1" set, then launched. */
    private NetworkConfigActivity launchWithToken() throws Exception {
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        AppState.setWifiSsid(Host.SSID);
        AppState.setToken("token-1");
        return launch();
    }

    /** The access-point configure screen, in mode 1. */
    private void showApConfigure(NetworkConfigActivity activity) {
        Bundle args = new Bundle();
        args.putInt("NETWORK_CONFIG_MODE_KEY", 1);
        activity.showFragment(5, args, false, false);
        settle();
    }

    /** An acknowledgement as the device sends it: start flag, a byte, IPv4 address, length, token. */
    private static void acknowledge(String from, String named, String token) throws Exception {
        byte[] text = token.getBytes(StandardCharsets.UTF_8);
        // Seven header bytes, then the token: "token-1" is 7 bytes, giving a 14-byte datagram with
        // 7 at index 6.
        byte[] ack = new byte[7 + text.length];
        ack[0] = 0x5A;
        ack[1] = 0x1A;
        System.arraycopy(InetAddress.getByName(named).getAddress(), 0, ack, 2, 4);
        // The length is stored in one byte, so only its low 8 bits are kept.
        ack[6] = (byte) text.length;
        System.arraycopy(text, 0, ack, 7, text.length);
        // Binding to from on an ephemeral port sets the datagram's source address, which is what
        // the acknowledgement check compares.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
            socket.send(new DatagramPacket(ack, ack.length, InetAddress.getByName("127.0.0.1"), 8190));
        }
    }
}
