/*
 * Probes one slice of a subnet. For each host number in its range it builds a device-check frame,
 * connects over TCP, sends the frame and reads one reply. A reply whose second byte echoes the
 * request's serial counts as a device, and its address and name go to the listener. Each probed
 * host also reports one unit of progress. The loop ends early once the running thread is
 * interrupted.
 */
package com.talvonia.colors.lan.worker;

import com.talvonia.colors.comm.AsciiEncoder;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.lan.callback.ScanListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * This class scan a specific subnet between a defined range (start to end).
 */
public class ScanWorker implements Runnable {

    /**
     * Address to skip, compared as text against each address built in the loop.
     */
    private String localIp;
    private int startHost;
    private int endHost;
    /**
     * Dotted segments of the local address; only the first three are read, to form the subnet
     * prefix.
     */
    private String[] subnetParts;
    private ScanListener listener;

    private final static String LOG_TAG = "a";

    public ScanWorker(final String localIp, final String[] segments, final int start, final int end, final ScanListener listener) {
        this.localIp = localIp;
        this.subnetParts = segments;
        this.startHost = start;
        this.endHost = end;
        this.listener = listener;
    }

    private void send(final Socket socket, final byte[] request) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(request);
        output.flush();
    }

    /**
     * Performs one read of up to 1024 bytes and returns what that read delivered; at end of stream
     * the array is empty. Because run sets a read timeout, a silent peer makes the read throw
     * after one second.
     */
    private byte[] receive(final Socket socket) throws IOException {
        if (null == socket) {
            throw new IOException("can not create a tcp connection");
        }

        final InputStream input = socket.getInputStream();
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int bytesRead = input.read(buffer);
        if (-1 != bytesRead) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();

        byte[] result = output.toByteArray();
        InputChecker.closeQuietly(output);
        return result;
    }

    @Override
    public void run() {
        Logger.logPair(LOG_TAG, ">>> discovery thread: " + Thread.currentThread().getId() + " start from： " + startHost + " to: " + endHost);
        String fullIp;
        // Checking the interrupt flag before each host lets shutdownNow from the scan thread stop
        // the loop between probes.
        for (int i = startHost; i <= endHost && !Thread.currentThread().isInterrupted(); i++) {
            byte[] request = PacketBuilder.buildTimePacket();
            // The expected serial byte is taken from the request, so a reply only counts when its
            // second byte echoes it back.
            byte serial = PacketBuilder.serialOf(request);
            byte[] requestPacketBytes = PacketBuilder.buildFrame(DeviceCommand.CMD_CHECK_DEVICE.getCode(), request);

            boolean success = false;

            fullIp = subnetParts[0] + "." + subnetParts[1] + "." + subnetParts[2] + "." + i;
            Logger.logPair(LOG_TAG, ">>> check device's ip： " + fullIp);
            // The local address is not probed and reports no progress, so a scan of hosts 1 to 254
            // that includes it yields 253 progress units.
            if (!fullIp.equals(localIp)) {
                // Open a random port to send the package
                Socket socket = new Socket();
                try {
                    // The connect and the later read each wait at most 1000 ms on port 8189.
                    socket.connect(new InetSocketAddress(fullIp, 8189), 1000);
                    socket.setSoTimeout(1000);
                    send(socket, requestPacketBytes);
                    byte[] result = receive(socket);
                    Logger.logPair(LOG_TAG, ">>> discovery device received data： " + AsciiEncoder.toHexString(result));
                    // Reply layout: byte 1 is the serial, byte 3 is the name length, and the name
                    // starts at byte 4.
                    if (result != null && result.length > 3 && result[1] == serial) {
                        // With result[3] equal to 5, the name is bytes 4 to 8, decoded with the
                        // platform default charset.
                        final String deviceName = new String(result, 4, result[3]);
                        // Checking the interrupt again after the reply keeps a stopped scan from
                        // reporting a device found during its last probe.
                        if (listener != null && !Thread.currentThread().isInterrupted()) {
                            success = true;
                            Map<String, String> details = new HashMap<>();
                            details.put("ip", fullIp);
                            details.put("name", deviceName);
                            listener.onDeviceFound(details);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including timeouts and refused connections, only logs and
                    // leaves success false, so the loop moves on to the next host.
                    Logger.logPair(LOG_TAG, ">>> scan lan device exception: " + ex.getMessage());
                } finally {
                    // Closing and the progress tick sit in finally so that every probed host
                    // closes its socket and counts once, whether or not a device answered.
                    InputChecker.closeQuietly(socket);
                    if (listener != null) {
                        listener.onProgress(1);
                    }
                }
            }
            Logger.logPair(LOG_TAG, ">>> end ip: " + fullIp + " result: " + success);
        }
        Logger.logPair(LOG_TAG, ">>> thread: " + Thread.currentThread().getId() + " done.");
    }
}
