/*
 * Runs the Wi-Fi service under Robolectric with a DeviceStandIn answering at
 * DeviceController.AP_ADDRESS, then queues three commands through the controller and checks that
 * they complete in order. The service is created, bound and handed to the DeviceController
 * singleton before anything is sent. Each command carries a listener that records a labelled
 * result and counts down one shared latch. The socket client and controller are torn down at the
 * end whether or not the test passes.
 */
package com.talvonia.colors.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talvonia.colors.Host;
import com.talvonia.colors.comm.AsciiEncoder;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.entity.CacheCommandEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    @Test
    public void queuedCommandsRunInOrderAndEachResultReachesItsListener() throws Exception {
        Host.wifiConnected();
        WifiService service = Robolectric.buildService(WifiService.class).create().get();
        service.onBind(new Intent());
        // The service must be registered here, after create() and onBind(), because the sends
        // below go through the controller.
        DeviceController.getInstance().setWifiService(service);
        // A copy-on-write list, so callbacks running on any thread can add to it while the test
        // thread later reads it.
        List<String> results = new CopyOnWriteArrayList<>();
        // The count of 3 matches the three send calls; each callback takes one off.
        CountDownLatch done = new CountDownLatch(3);
        try (DeviceStandIn device = DeviceStandIn.start(DeviceController.AP_ADDRESS)) {
            send(DeviceCommand.CMD_CHECK_DEVICE, AsciiEncoder.encode(DeviceController.AP_ADDRESS), "check", results, done);
            send(DeviceCommand.CMD_DEVICE_ON_OFF, new byte[]{0}, "power", results, done);
            // No device answers at this address, so this check is expected to report false.
            send(DeviceCommand.CMD_CHECK_DEVICE, AsciiEncoder.encode("127.0.0.9"), "absent", results, done);
            // If any callback never fires, this returns false after 20 seconds and the test fails
            // instead of hanging.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            // The string follows the order in which the callbacks ran, so it proves both each
            // outcome and the queue order.
            assertEquals("[check true, power true, absent false]", results.toString());
            assertFalse(device.isPowerOn());
        } finally {
            // Both teardown calls sit in finally, so a failed assertion still frees the socket and
            // the controller singleton for later tests.
            SocketClient.destroy();
            DeviceController.release();
        }
    }

    private static void send(DeviceCommand command, byte[] data, String name, List<String> results, CountDownLatch done) {
        // The result is added before countDown(), so by the time await() returns, every counted
        // result is already in the list.
        DeviceController.getInstance().sendCommandEntity(new CacheCommandEntity(command, data, ok -> {
            results.add(name + " " + ok);
            done.countDown();
        }));
    }
}
