package com.talvonia.colors.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    @Test
    public void eachCommandsResultReachesItsListener() throws Exception {
        Host.wifiConnected();
        WifiService service = Robolectric.buildService(WifiService.class).create().get();
        service.onBind(new Intent());
        DeviceController.getInstance().setWifiService(service);
        try (DeviceStandIn device = DeviceStandIn.start(DeviceController.AP_ADDRESS)) {
            assertEquals("true", run(DeviceCommand.CMD_CHECK_DEVICE, AsciiEncoder.encode(DeviceController.AP_ADDRESS)));
            assertEquals("true", run(DeviceCommand.CMD_DEVICE_ON_OFF, new byte[]{0}));
            assertEquals("false", run(DeviceCommand.CMD_CHECK_DEVICE, AsciiEncoder.encode("127.0.0.9")));
            device.awaitData(0x0D, 2000);
            assertFalse(device.isPowerOn());
        } finally {
            SocketClient.destroy();
            DeviceController.release();
        }
    }

    /**
     * The service holds one pending command, so each is sent after the previous result.
     */
    private static String run(DeviceCommand command, byte[] data) throws InterruptedException {
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        DeviceController.getInstance().sendCommandEntity(new CacheCommandEntity(command, data, result::add));
        return String.valueOf(result.poll(15, TimeUnit.SECONDS));
    }
}
