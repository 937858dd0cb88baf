/*
 * Serves a framed byte protocol over TCP at the given address. An accept thread starts one reader
 * thread per connection, and handle() records each frame and then applies it to the state under
 * the object lock; only status, detail and sync requests get a reply. awaitData() keeps a cursor
 * per command, so each call returns the next unread frame of that command, and it wakes on the
 * notifyAll in handle(). A network-config frame starts a thread that repeats a UDP acknowledgement
 * until the OK frame, close() or a time limit. A separate UDP listener answers smart-config
 * packets with a fixed MAC.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.wifi.config.task.ConfigTask;

/**
 * Stand-in for the LED strip controller (a device, not rebuilt): listens on one loopback address,
 * port 8189, keeps a small state and answers the frames that the app sends and parses.
 * Frame: 0x5A, command, length low, length high, data, 0xA5.
 */
public class DeviceStandIn implements Closeable {

    public static final int PORT = 8189;
    private static final int START = 0x5A;
    private static final int END = 0xA5;

    private static final int CHECK_DEVICE = 0x0C;
    private static final int POWER = 0x0D;
    private static final int SET_NAME = 0x0E;
    private static final int SET_RGB_ORDER = 0x10;
    private static final int SET_IC_MODEL = 0x11;
    private static final int PIXEL_COUNT = 0x12;
    private static final int SYNC_DETAIL = 0x02;
    private static final int PRESET_MODE = 0x0A;
    private static final int SOLID_COLOR = 0x14;
    private static final int UPDATE_PATTERN = 0x05;
    private static final int CREATE_PATTERN = 0x06;
    private static final int CUSTOM_PATTERN = 0x13;
    private static final int APPLY_PATTERN = 0x03;
    private static final int DELETE_PATTERN = 0x04;
    private static final int CREATE_SCHEDULE = 0x07;
    private static final int UPDATE_SCHEDULE = 0x18;
    private static final int DELETE_SCHEDULE = 0x08;
    private static final int DAILY_SCHEDULE = 0x09;
    private static final int SYNC_PATTERN = 0x16;
    private static final int SYNC_SCHEDULE = 0x17;

    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final Map<Integer, Integer> consumed = new HashMap<>();

    private String name = "LED Strip";
    private boolean powerOn = true;
    private int icModel;
    private int rgbOrder;
    private int pixelCount = 300;
    private int speed = 50;
    private int brightness = 80;
    private int mode = 1;
    private int currentPattern = -1;
    private int solidColor;
    private final Map<Integer, byte[]> patterns = new TreeMap<>();
    private final Map<Integer, byte[]> calendarEvents = new TreeMap<>();
    private final byte[][] daily = {new byte[7], new byte[7]};

    private DeviceStandIn(String address) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
        Thread acceptor = new Thread(this::acceptLoop, "device-stand-in " + address);
        acceptor.setDaemon(true);
        acceptor.start();
        startSmartConfig(server.getInetAddress());
    }

    public static DeviceStandIn start(String address) throws IOException {
        return new DeviceStandIn(address);
    }

    public String getAddress() {
        return server.getInetAddress().getHostAddress();
    }

    @Override
    public void close() {
        smartConfigSocket.close();
        synchronized (clients) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (clients) {
                    if (server.isClosed()) {
                        socket.close();
                        return;
                    }
                    clients.add(socket);
                }
                Thread reader = new Thread(() -> serve(socket), "device-stand-in client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                if (first != START) {
                    continue;
                }
                int command = in.readUnsignedByte();
                int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                byte[] data = new byte[length];
                in.readFully(data);
                in.readUnsignedByte();
                byte[] reply = handle(command, data, s);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    private synchronized byte[] handle(int command, byte[] data, Socket socket) {
        frames.add(frame(command, data));
        notifyAll();
        switch (command) {
            case CHECK_DEVICE:
                return status(serialOf(data));
            case SYNC_DETAIL:
                return syncDetail();
            case SYNC_PATTERN:
                byte[] pattern = patterns.get(data[0] & 0xFF);
                return wrap(pattern != null ? pattern : new byte[]{(byte) 0xFF});
            case SYNC_SCHEDULE:
                byte[] event = calendarEvents.get(data[0] & 0xFF);
                return wrap(event != null ? event : new byte[]{(byte) 0xFF});
            case POWER:
                powerOn = data[0] == 1;
                break;
            case SET_NAME:
                name = new String(data, StandardCharsets.US_ASCII);
                break;
            case SET_RGB_ORDER:
                rgbOrder = data[0] & 0xFF;
                break;
            case SET_IC_MODEL:
                icModel = data[0] & 0xFF;
                break;
            case PIXEL_COUNT:
                pixelCount = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                break;
            case PRESET_MODE:
                mode = data[0] & 0xFF;
                speed = data[1] & 0xFF;
                brightness = data[2] & 0xFF;
                break;
            case SOLID_COLOR:
                solidColor = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                break;
            case CREATE_PATTERN:
            case UPDATE_PATTERN:
                storePattern(data);
                break;
            case APPLY_PATTERN:
                currentPattern = data[0] & 0xFF;
                break;
            case DELETE_PATTERN:
                patterns.remove(data[0] & 0xFF);
                break;
            case CREATE_SCHEDULE:
            case UPDATE_SCHEDULE:
                calendarEvents.put(data[0] & 0xFF, Arrays.copyOf(data, 10));
                break;
            case DELETE_SCHEDULE:
                calendarEvents.remove(data[0] & 0xFF);
                break;
            case DAILY_SCHEDULE:
                int index = (data[0] & 0xFF) - 1;
                if (index == 0 || index == 1) {
                    // on, pattern id, repetition, start hour and minute, off hour and minute
                    daily[index] = Arrays.copyOfRange(data, 1, 8);
                }
                break;
            case AP_NETWORK_CONFIG:
                networkConfig(data, socket);
                break;
            case AP_NETWORK_CONFIG_OK:
                networkConfigAcknowledged = true;
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * The serial byte that PacketBuilder.serialOf derives from a check request.
     */
    private static byte serialOf(byte[] request) {
        int head = request[0] >> 3 & 0x1f;
        return (byte) ((head & request[1]) | (request[2] << 5));
    }

    /**
     * Start flag, serial, power, name length, name, IC model, RGB order, pixel count (big-endian),
     * speed, end flag.
     */
    private byte[] status(byte serial) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START);
        out.write(serial);
        out.write(powerOn ? 1 : 0);
        out.write(nameBytes.length);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(icModel);
        out.write(rgbOrder);
        out.write(pixelCount >> 8);
        out.write(pixelCount);
        out.write(speed);
        out.write(END);
        return out.toByteArray();
    }

    /**
     * Start flag, pattern count and ids, event count and ids, the two daily records, end flag.
     */
    private byte[] syncDetail() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START);
        out.write(patterns.size());
        for (int id : patterns.keySet()) {
            out.write(id);
        }
        out.write(calendarEvents.size());
        for (int id : calendarEvents.keySet()) {
            out.write(id);
        }
        out.write(daily[0], 0, 7);
        out.write(daily[1], 0, 7);
        out.write(END);
        return out.toByteArray();
    }

    /**
     * A pattern frame's data: id, 25 name bytes, category, speed, brightness, effect, 7 dot counts,
     * 7 colours. It is kept as the sync record: id, name, category, effect, speed, brightness,
     * dot counts, colours.
     */
    private void storePattern(byte[] data) {
        byte[] record = Arrays.copyOf(data, 58);
        record[27] = data[29];
        record[28] = data[27];
        record[29] = data[28];
        patterns.put(data[0] & 0xFF, record);
    }

    private static byte[] wrap(byte[] record) {
        byte[] reply = new byte[record.length + 2];
        reply[0] = (byte) START;
        System.arraycopy(record, 0, reply, 1, record.length);
        reply[reply.length - 1] = (byte) END;
        return reply;
    }

    private static byte[] frame(int command, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) START;
        frame[1] = (byte) command;
        frame[2] = (byte) data.length;
        frame[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = (byte) END;
        return frame;
    }

    /**
     * Waits for the next frame of this command received after the one returned last time, and
     * returns its data; null when none came in time.
     */
    public synchronized byte[] awaitData(int command, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        int from = consumed.getOrDefault(command, 0);
        while (true) {
            for (int i = from; i < frames.size(); i++) {
                byte[] f = frames.get(i);
                if ((f[1] & 0xFF) == command) {
                    consumed.put(command, i + 1);
                    return Arrays.copyOfRange(f, 4, f.length - 1);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    // ----- state -----

    /**
     * A pattern as the device keeps it; a custom one (category 2) gets seven dots of one colour.
     */
    public synchronized void addPattern(int id, String patternName, int category) {
        byte[] record = new byte[category == 2 ? 58 : 30];
        Arrays.fill(record, 1, 26, (byte) 0xFF);
        record[0] = (byte) id;
        byte[] nameBytes = patternName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nameBytes, 0, record, 1, Math.min(25, nameBytes.length));
        record[26] = (byte) category;
        record[27] = 1;
        record[28] = (byte) 128;
        record[29] = (byte) 204;
        if (category == 2) {
            Arrays.fill(record, 30, 37, (byte) 4);
            for (int i = 37; i < 58; i += 3) {
                record[i] = (byte) 255;
            }
        }
        patterns.put(id, record);
    }

    public synchronized List<Integer> patternIds() {
        return new ArrayList<>(patterns.keySet());
    }

    public synchronized String patternName(int id) {
        byte[] record = patterns.get(id);
        if (record == null) {
            return null;
        }
        int end = 1;
        while (end < 26 && record[end] != (byte) 0xFF && record[end] != 0) {
            end++;
        }
        return new String(record, 1, end - 1, StandardCharsets.US_ASCII);
    }

    public synchronized byte[] pattern(int id) {
        return patterns.get(id);
    }

    /**
     * Event id, pattern id, start month and day, off month and day (1-based), start hour and
     * minute, off hour and minute (0-23).
     */
    public synchronized void addCalendarEvent(byte[] record10) {
        calendarEvents.put(record10[0] & 0xFF, Arrays.copyOf(record10, 10));
    }

    public synchronized List<Integer> calendarEventIds() {
        return new ArrayList<>(calendarEvents.keySet());
    }

    public synchronized byte[] calendarEvent(int id) {
        return calendarEvents.get(id);
    }

    /**
     * On flag, pattern id, repetition, start hour and minute, off hour and minute.
     */
    public synchronized byte[] daily(int scheduleId) {
        return daily[scheduleId - 1];
    }

    public synchronized void setDaily(int scheduleId, byte[] record7) {
        daily[scheduleId - 1] = Arrays.copyOf(record7, 7);
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized boolean isPowerOn() {
        return powerOn;
    }

    public synchronized void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public synchronized int getIcModel() {
        return icModel;
    }

    public synchronized void setIcModel(int icModel) {
        this.icModel = icModel;
    }

    public synchronized int getRgbOrder() {
        return rgbOrder;
    }

    public synchronized void setRgbOrder(int rgbOrder) {
        this.rgbOrder = rgbOrder;
    }

    public synchronized int getPixelCount() {
        return pixelCount;
    }

    public synchronized void setPixelCount(int pixelCount) {
        this.pixelCount = pixelCount;
    }

    public synchronized int getSpeed() {
        return speed;
    }

    public synchronized int getBrightness() {
        return brightness;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized int getCurrentPattern() {
        return currentPattern;
    }

    public synchronized int getSolidColor() {
        return solidColor;
    }

    // ----- network setup -----
    // CMD_AP_NETWORK_CONFIG: the SSID and the password, each XOR-masked with the byte sent before
    // it, and the token; the device then acknowledges over UDP, from its own address to port 8190
    // of the app, until the app answers CMD_AP_NETWORK_CONFIG_OK. Smart config: the smart-config
    // stand-in (com.wifi.config.task.ConfigTask) sends SSID, BSSID and password to UDP port
    // ConfigTask.DEVICE_PORT of this address; the device answers with its MAC.

    private static final int AP_NETWORK_CONFIG = 0x1A;
    private static final int AP_NETWORK_CONFIG_OK = 0x1B;
    public static final int ACK_PORT = 8190;
    private static final long ACK_INTERVAL_MS = 200;
    private static final long ACK_LIMIT_MS = 30000;
    private static final byte[] MAC = {0x02, 0x00, 0x00, 0x00, 0x00, 0x02};

    private DatagramSocket smartConfigSocket;
    private String networkSsid;
    private String networkPassword;
    private String networkBssid;
    private String networkToken;
    private volatile boolean networkConfigAcknowledged;

    /**
     * SSID length, mask, masked SSID, password length, mask, masked password, token length,
     * token (the server field).
     */
    private void networkConfig(byte[] data, Socket socket) {
        int ssidLength = data[0] & 0xFF;
        networkSsid = unmask(data, 1, ssidLength);
        int at = 2 + ssidLength;
        int passwordLength = data[at] & 0xFF;
        networkPassword = unmask(data, at + 1, passwordLength);
        at += 2 + passwordLength;
        networkToken = new String(data, at + 1, data[at] & 0xFF, StandardCharsets.UTF_8);
        networkConfigAcknowledged = false;
        InetAddress app = socket.getInetAddress();
        String token = networkToken;
        Thread acknowledge = new Thread(() -> acknowledge(app, token), "device-stand-in ack");
        acknowledge.setDaemon(true);
        acknowledge.start();
    }

    private static String unmask(byte[] data, int maskAt, int length) {
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) {
            text[i] = (byte) (data[maskAt + 1 + i] ^ data[maskAt]);
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    /**
     * Start flag, the command acknowledged, the device's IPv4 address, the token's length, the
     * token; sent every ACK_INTERVAL_MS until CMD_AP_NETWORK_CONFIG_OK, close() or ACK_LIMIT_MS.
     */
    private void acknowledge(InetAddress app, String token) {
        byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        byte[] ack = new byte[7 + tokenBytes.length];
        ack[0] = (byte) START;
        ack[1] = (byte) AP_NETWORK_CONFIG;
        System.arraycopy(server.getInetAddress().getAddress(), 0, ack, 2, 4);
        ack[6] = (byte) tokenBytes.length;
        System.arraycopy(tokenBytes, 0, ack, 7, tokenBytes.length);
        long deadline = System.currentTimeMillis() + ACK_LIMIT_MS;
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(server.getInetAddress(), 0))) {
            while (!networkConfigAcknowledged && !server.isClosed() && System.currentTimeMillis() < deadline) {
                udp.send(new DatagramPacket(ack, ack.length, app, ACK_PORT));
                Thread.sleep(ACK_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException ignored) {
            // closed
        }
    }

    private void startSmartConfig(InetAddress address) throws IOException {
        smartConfigSocket = new DatagramSocket(null);
        smartConfigSocket.setReuseAddress(true);
        smartConfigSocket.bind(new InetSocketAddress(address, ConfigTask.DEVICE_PORT));
        Thread listener = new Thread(this::smartConfigLoop, "device-stand-in smart config");
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Takes SSID length, SSID, 6 BSSID bytes, password length, password; answers with the MAC.
     */
    private void smartConfigLoop() {
        byte[] buffer = new byte[512];
        while (!smartConfigSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                smartConfigSocket.receive(packet);
                int ssidLength = buffer[0] & 0xFF;
                StringBuilder bssid = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    bssid.append(i > 0 ? ":" : "").append(String.format("%02x", buffer[1 + ssidLength + i] & 0xFF));
                }
                synchronized (this) {
                    networkSsid = new String(buffer, 1, ssidLength, StandardCharsets.UTF_8);
                    networkBssid = bssid.toString();
                    networkPassword = new String(buffer, 8 + ssidLength, buffer[7 + ssidLength] & 0xFF,
                            StandardCharsets.UTF_8);
                }
                smartConfigSocket.send(new DatagramPacket(MAC, MAC.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    public synchronized String getNetworkSsid() {
        return networkSsid;
    }

    public synchronized String getNetworkPassword() {
        return networkPassword;
    }

    /** The router's BSSID that smart config delivered, as aa:bb:cc:dd:ee:ff. */
    public synchronized String getNetworkBssid() {
        return networkBssid;
    }

    public synchronized String getNetworkToken() {
        return networkToken;
    }

    public boolean isNetworkConfigAcknowledged() {
        return networkConfigAcknowledged;
    }
}
