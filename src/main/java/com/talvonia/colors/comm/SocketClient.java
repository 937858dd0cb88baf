/*
 * Sends and receives raw bytes over one TCP connection held in a static field and reused across
 * calls. openSocket reconnects when the requested host or port differs from the open socket. A
 * failed send closes the socket so the next attempt reconnects. destroy closes the socket and
 * drops the singleton.
 */
package com.talvonia.colors.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
    private static volatile SocketClient instance = null;
    private static Socket socket;

    public interface ConnectListener {
        void onConnected();
    }

    private ConnectListener listener;

    private SocketClient() {
    }

    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) instance = new SocketClient();
            }
        }
        return instance;
    }

    /**
     * Reuse needs host to match the getHostAddress text, so passing a hostname instead of a
     * numeric address reconnects on every call. A new socket gets a 1-second connect timeout, a
     * 10-second read timeout, keep-alive and inline urgent data. The listener, if set, is told of
     * each new connection.
     */
    private Socket openSocket(final String host, final int port) throws IOException {
        if (socket != null && socket.getInetAddress() != null) {
            if (!host.equals(socket.getInetAddress().getHostAddress()) || port != socket.getPort()) {
                socket.close();
                socket = null;
            }
        }
        if (socket == null || socket.getInetAddress() == null) {
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, 1000);
            if (!socket.getKeepAlive()) socket.setKeepAlive(true);
            if (!socket.getOOBInline()) socket.setOOBInline(true);
            socket.setSoTimeout(10 * 1000);
            if (socket.isConnected() && listener != null) listener.onConnected();
        }
        return socket;
    }

    public static void destroy() {
        if (instance != null) {
            instance.closeSocket();
        }
        instance = null;
    }


    public void sendBytes(String host, int port, byte[] bytes) throws IOException {
        sendBytesRetry(host, port, bytes, true);
    }

    /**
     * Any failure, including a failed connect, closes the socket. With retry it reconnects and
     * writes once more, and a second failure propagates. Without retry the first exception is
     * rethrown. sendBytes always retries.
     */
    public void sendBytesRetry(String host, int port, byte[] bytes, boolean retry) throws IOException {
        try {
            Socket socket = openSocket(host, port);
            if (socket == null) throw new IOException("can not create a tcp connection");
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            closeSocket();
            if (retry) {
                Socket socket = openSocket(host, port);
                if (socket == null) throw new IOException("can not create a tcp connection");
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(bytes);
                outputStream.flush();
            } else {
                throw e;
            }
        }
    }

    /**
     * Performs one read of up to 1024 bytes, so a longer reply, or one arriving in pieces, returns
     * only the first chunk. End of stream yields an empty array, and waiting past the 10-second
     * timeout throws.
     */
    public byte[] receiveBytes(String host, int port) throws IOException {
        Socket socket = openSocket(host, port);
        if (socket == null) throw new IOException("can not create a tcp connection");
        InputStream inputStream = socket.getInputStream();
        byte[] buffer = new byte[1024];
        int n;
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Logger.log("before reading...");
        n = inputStream.read(buffer);
        if (-1 != n) {
            outputStream.write(buffer, 0, n);
        }
        Logger.log("after reading...");
        outputStream.flush();
        byte[] bytes = outputStream.toByteArray();
        InputChecker.closeQuietly(outputStream);
        return bytes;
    }

    public void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
