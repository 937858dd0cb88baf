package com.wifi.config.task;

import android.content.Context;

import com.talvonia.colors.comm.DeviceController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the smart-config library's task (com.wifi.config.task, obfuscated com.b.a.a.b_2
 * and its interface com.b.a.a.e; not served by any registry). The real library encodes the
 * network in broadcast packet lengths for a device listening in the air; this one sends the
 * SSID, the router's BSSID and the password in one UDP datagram to UDP port DEVICE_PORT of the
 * device address setting (DeviceController.AP_ADDRESS), repeating until the device answers
 * with its MAC, and returns the address that answer came from.
 * Request: SSID length, SSID, 6 BSSID bytes, password length, password. Answer: 6 MAC bytes.
 */
public class ConfigTask {

    public static final int DEVICE_PORT = 7001;
    private static final int RESEND_MS = 200;
    private static final int TIMEOUT_MS = 5000;

    private final byte[] ssid;
    private final byte[] bssid;
    private final byte[] password;
    private final Context context;
    /** Broadcast rather than multicast in the real library; loopback needs neither. */
    private boolean broadcast;
    private volatile boolean interrupted;

    public ConfigTask(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.context = context;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public void interrupt() {
        interrupted = true;
    }

    /**
     * Blocks until expectedCount devices answered, the time-out or interrupt(); with no device,
     * the one result is a failure (cancelled when interrupted).
     */
    public List<ConfigResult> executeForResults(int expectedCount) {
        List<ConfigResult> results = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        byte[] request = new byte[ssid.length + password.length + 8];
        request[0] = (byte) ssid.length;
        System.arraycopy(ssid, 0, request, 1, ssid.length);
        System.arraycopy(bssid, 0, request, 1 + ssid.length, 6);
        request[7 + ssid.length] = (byte) password.length;
        System.arraycopy(password, 0, request, 8 + ssid.length, password.length);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(RESEND_MS);
            InetAddress device = InetAddress.getByName(DeviceController.AP_ADDRESS);
            byte[] buffer = new byte[64];
            while (!isInterrupted() && ids.size() < expectedCount
                    && System.currentTimeMillis() < deadline) {
                socket.send(new DatagramPacket(request, request.length, device, DEVICE_PORT));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() != 6) {
                    continue;
                }
                StringBuilder id = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    id.append(String.format("%02x", buffer[i] & 0xFF));
                }
                if (!ids.contains(id.toString())) {
                    ids.add(id.toString());
                    results.add(new ConfigResult(true, false, id.toString(), answer.getAddress()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (results.isEmpty()) {
            results.add(new ConfigResult(false, isInterrupted(), null, null));
        }
        return results;
    }

    private boolean isInterrupted() {
        return interrupted || Thread.currentThread().isInterrupted();
    }
}
