/*
 * Exercises DeviceController and SocketClient against a DeviceStandIn bound to the controller's
 * access-point address: the status check with its serial echo, the full sync into PatternStore and
 * ScheduleStore, a pattern saved and synced back, and a send that cannot connect. Settings and
 * stores are reset before each test, and the socket client and device are torn down after it,
 * because the controller and the client are shared singletons.
 */
package com.talvonia.colors.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvonia.colors.Host;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {

    private DeviceStandIn device;
    private Application app;

    @Before
    public void start() throws Exception {
        app = Host.wifiConnected();
        DeviceSettings.reset();
        PatternStore.clearAll();
        ScheduleStore.reset();
        // checkDevice and syncData are aimed at AP_ADDRESS in these tests, so the device listens
        // there.
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
    }

    @After
    public void stop() {
        SocketClient.destroy();
        device.close();
    }

    @Test
    public void checkDeviceTakesTheStatusOfADeviceThatEchoesTheSerial() {
        device.setName("Porch");
        device.setPixelCount(600);
        // A matching reply makes checkDevice return the address it checked and copy the name and
        // pixel count into DeviceSettings.
        assertEquals(DeviceController.AP_ADDRESS, DeviceController.getInstance().checkDevice(app, DeviceController.AP_ADDRESS));
        assertEquals("Porch", DeviceSettings.getName());
        assertEquals(600, DeviceSettings.getCount());
    }

    @Test
    public void checkDeviceRefusesAReplyWithAnotherSerial() throws Exception {
        // A hand-written server at a second loopback address answers a single request on the
        // device port.
        try (ServerSocket impostor = new ServerSocket(8189, 1, InetAddress.getByName("127.0.0.3"))) {
            Thread answer = new Thread(() -> {
                try (Socket s = impostor.accept()) {
                    // The 15-byte request carries ten payload bytes at offsets 4 to 13, and
                    // serialOf derives the expected serial from them.
                    byte[] request = new byte[15];
                    s.getInputStream().read(request);
                    byte serial = PacketBuilder.serialOf(java.util.Arrays.copyOfRange(request, 4, 14));
                    OutputStream out = s.getOutputStream();
                    // The reply is shaped like a status frame, but its serial is flipped in the
                    // lowest bit so that it does not match.
                    out.write(new byte[]{0x5A, (byte) (serial ^ 1), 1, 1, 'X', 0, 0, 0, 30, 0, (byte) 0xA5});
                    out.flush();
                    // Reading once more holds the socket open until the client closes its side.
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            answer.start();
            // A serial mismatch makes checkDevice return null.
            assertNull(DeviceController.getInstance().checkDevice(app, "127.0.0.3"));
            answer.join(5000);
        }
        // Nothing from the mismatched reply reaches DeviceSettings.
        assertNull(DeviceSettings.getName());
    }

    @Test
    public void syncDataLoadsPatternsEventsAndDailySchedulesFromTheDevice() {
        device.addPattern(3, "Waves", 1);
        device.addPattern(8, "Aurora", 2);
        device.addCalendarEvent(new byte[]{4, 8, 5, 1, 5, 3, 19, 0, 23, 30});
        device.setDaily(1, new byte[]{1, 3, 0x7F, 7, 0, 8, 0});
        assertTrue(DeviceController.getInstance().syncData(app));
        // Both patterns arrive, with Aurora (id 8) at index 0.
        assertEquals(2, PatternStore.getPatterns().size());
        assertEquals(8, PatternStore.getPatternAt(0).getId());
        // Each synced pattern carries seven colour blocks.
        assertEquals(7, PatternStore.getPatternAt(0).getDotColorEntities().size());
        assertEquals(1, ScheduleStore.getCalendarEvents().size());
        // The device sends month 5 for May, and the store keeps it 0-based as 4.
        assertEquals(4, ScheduleStore.getCalendarEvents().get(0).getStartDay().getMonth());
        // Daily 1's pattern byte 3 resolves to the synced pattern with id 3.
        assertEquals(3, ScheduleStore.getDailyOnePattern().getId());

        device.close();
        SocketClient.destroy();
        // Once the device is gone, syncData reports failure by returning false.
        assertFalse(DeviceController.getInstance().syncData(app));
    }

    @Test
    public void aSavedPatternSyncsBackWithItsEffectSpeedAndBrightness() {
        PatternItemEntity pattern = new PatternItemEntity();
        pattern.setId(6);
        pattern.setName("Comet");
        pattern.setCategory(1);
        pattern.setEffectMode(5);
        pattern.setSpeed(60);
        pattern.setBrightness(40);
        // A frame built with false is sent as a create; the following sync has to return the
        // pattern with the three fields the frame set.
        assertTrue(DeviceController.getInstance().sendCommandNoReply(app, DeviceCommand.CMD_CREATE_PATTERN,
                PacketBuilder.buildPatternFrame(pattern, false)));
        assertTrue(DeviceController.getInstance().syncData(app));
        PatternItemEntity synced = PatternStore.findPatternById(6);
        assertEquals(5, synced.getEffectMode());
        assertEquals(60, synced.getSpeed());
        assertEquals(40, synced.getBrightness());
    }

    @Test(expected = java.io.IOException.class)
    public void aSendWithoutRetryThatCannotConnectFails() throws Exception {
        // With retry off, one failed connect to an address where nothing listens throws
        // IOException at once.
        SocketClient.getInstance().sendBytesRetry("127.0.0.5", 8189, new byte[]{0x5A, 0x0D, 0, 0, (byte) 0xA5}, false);
    }
}
