/*
 * Talks to the lighting device on port 8189 through the shared SocketClient: each request is built
 * by PacketBuilder, sent, and usually answered with one reply read back. When an exchange throws,
 * the socket is closed and the caller gets null or false rather than an exception. The target is
 * the fixed access-point address unless AppState reports station mode; in that mode it is the
 * address stored by checkDevice or setDeviceIp. syncData reads a summary of pattern and schedule
 * ids, clears PatternStore and ScheduleStore, and then fetches every listed item one request at a
 * time. Queued commands go to the WifiService set through setWifiService, and release and
 * clearService drop it.
 */
package com.talvonia.colors.comm;

import android.content.Context;

import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.entity.SyncDataProfileEntity;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceController {

    /**
     * The device's own address on its access point; the system property device.ap.address
     * points it elsewhere.
     */
    public static final String AP_ADDRESS = System.getProperty("device.ap.address", "192.168.4.1");

    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * controller.
     */
    private static volatile DeviceController instance;

    private WifiService wifiService;

    /**
     * Only stored and read back through setReady and isReady; no send in this class checks it.
     */
    private boolean ready;

    private DeviceController() {
    }

    public static DeviceController getInstance() {
        if (instance == null) {
            synchronized (DeviceController.class) {
                if (instance == null) {
                    instance = new DeviceController();
                }
            }
        }
        return instance;
    }

    /**
     * clearService runs first because it needs the instance to be non-null; after this the next
     * getInstance builds a fresh controller with no service and ready false.
     */
    public static void release() {
        clearService();
        instance = null;
    }

    public static void clearService() {
        if (instance != null) {
            instance.wifiService = null;
        }
    }

    public void setWifiService(WifiService service) {
        wifiService = service;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public boolean hasWifiService() {
        return wifiService != null;
    }

    public boolean isReady() {
        return ready;
    }

    public void setDeviceIp(String deviceIp) {
        AppState.setDeviceIp(deviceIp);
    }

    /**
     * Polls each candidate address the listener holds with a check-device frame and writes back
     * the name from each reply whose serial matches. Addresses that fail validation, throw, or
     * answer wrongly are skipped. The loop ends early once the listener stops being busy, and
     * reset runs after the loop in every case.
     */
    public void getDeviceNames(Context context, CacheCommandEntity.OnCheckStaDevResultListener listener) {
        if (listener == null || listener.getAddressCount() <= 0) {
            return;
        }
        // The time packet is both the payload and the check key; a genuine reply must echo its
        // serial byte at index 1.
        byte[] checkKey = PacketBuilder.buildTimePacket();
        byte serial = PacketBuilder.serialOf(checkKey);
        byte[] command = PacketBuilder.buildFrame(DeviceCommand.CMD_CHECK_DEVICE.getCode(), checkKey);
        Logger.log("CMD_GET_DEVICE_NAME params: " + AsciiEncoder.toHexString(command));
        Logger.log("CMD_GET_DEVICE_NAME checkKey: " + AsciiEncoder.toHexString(new byte[]{serial}));
        if (listener.isReady()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for (int index = 0; listener.isBusy() && index < listener.getAddressCount(); index++) {
            String ip = listener.readAddress(index);
            Logger.log("CMD_GET_DEVICE_NAME ip: " + ip);
            if (InputChecker.isValid(ip)) {
                byte[] data;
                try {
                    SocketClient.getInstance().sendBytes(ip, 8189, command);
                    data = SocketClient.getInstance().receiveBytes(ip, 8189);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("=== " + e.getMessage());
                    SocketClient.getInstance().closeSocket();
                    continue;
                }
                Logger.log("CMD_GET_DEVICE_NAME data receive： " + AsciiEncoder.toHexString(data));
                // Reply layout read here: byte 1 echoes the serial, byte 3 is the name length, and
                // the name starts at byte 4. For a 10-byte reply, data[3] = 6 yields bytes 4 to 9,
                // while 7 is rejected because 7 > 10 - 4. A length byte of 0x80 or above is
                // negative and is rejected as well.
                if (data != null && data.length > 3 && data[1] == serial
                        && data[3] >= 0 && data[3] <= data.length - 4) {
                    // Decoded with the platform default charset, not the US-ASCII used by
                    // AsciiDecoder.
                    String deviceName = new String(data, 4, data[3]);
                    listener.writeDeviceName(index, deviceName);
                }
                // Closed after every valid address, whether or not a name was found.
                SocketClient.getInstance().closeSocket();
            }
        }
        listener.reset();
    }


    /**
     * Returns the given address only when the device answers with the matching serial. That reply
     * is parsed into DeviceSettings, and the address becomes the current device address. An
     * invalid address, no Wi-Fi connection, a wrong serial or an I/O error each give null.
     */
    public String checkDevice(Context context, String deviceIp) {
        String text = null;
        if (!InputChecker.isValid(deviceIp) || !WifiUtil.isNetworkConnected(context)) {
            return text;
        }

        byte[] time = PacketBuilder.buildTimePacket();
        byte serial = PacketBuilder.serialOf(time);
        byte[] command = PacketBuilder.buildFrame(DeviceCommand.CMD_CHECK_DEVICE.getCode(), time);
        Logger.log(DeviceCommand.CMD_CHECK_DEVICE.getLabel() + " params: " + AsciiEncoder.toHexString(command));
        Logger.log(DeviceCommand.CMD_CHECK_DEVICE.getLabel() + " key: " + AsciiEncoder.toHexString(new byte[]{serial}));
        try {
            SocketClient.getInstance().sendBytes(deviceIp, 8189, command);
            byte[] data = SocketClient.getInstance().receiveBytes(deviceIp, 8189);
            Logger.log(DeviceCommand.CMD_CHECK_DEVICE.getLabel() + " receive:  " + AsciiEncoder.toHexString(data));
            if (data != null && data.length > 1 && data[1] == serial) {
                DeviceSettings.parseStatus(data);
                setDeviceIp(deviceIp);
                text = deviceIp;
            } else {
                // Throwing sends a mismatched or short reply through the same catch, so the socket
                // is closed and null is returned.
                throw new Exception("check device wrong!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("=== " + e.getMessage());
            SocketClient.getInstance().closeSocket();
        }
        return text;
    }

    /**
     * In access-point mode the stored address is ignored. In station mode the result is whatever
     * setDeviceIp last stored, including null after disconnect.
     */
    private String getDeviceIp(Context context) {
        return !AppState.isStationMode()
                ? AP_ADDRESS
                : AppState.getDeviceIp();
    }

    /**
     * Sends one framed command and returns the raw reply. The result is null when the command is
     * null, the address fails InputChecker, or the exchange throws. The reply is not checked here
     * for framing or serial.
     */
    public byte[] requestCommand(Context context, DeviceCommand command, byte[] params) {
        String deviceIp = getDeviceIp(context);
        byte[] data = null;
        if (command != null && InputChecker.isValid(deviceIp)) {
            byte[] packet = PacketBuilder.buildFrame(command.getCode(), params);
            Logger.log(command.getLabel() + " params: " + AsciiEncoder.toHexString(packet));
            try {
                SocketClient.getInstance().sendBytes(deviceIp, 8189, packet);
                data = SocketClient.getInstance().receiveBytes(deviceIp, 8189);
                Logger.log(command.getLabel() + " data receive： " + AsciiEncoder.toHexString(data));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("=== " + e.getMessage());
                SocketClient.getInstance().closeSocket();
            }
        }
        return data;
    }

    /**
     * 发送控制指令
     */
    public boolean sendCommand(Context context, DeviceCommand command, byte[] params, boolean delay) {
        // No reply is read, so true means only that the frame was written. With delay set, the
        // caller is held 200 ms after sending, and an interrupt during that pause closes the
        // socket and returns false.
        String deviceIp = getDeviceIp(context);
        if (command != null && InputChecker.isValid(deviceIp)) {
            byte[] data = PacketBuilder.buildFrame(command.getCode(), params);
            Logger.log(command.getLabel() + " params: " + AsciiEncoder.toHexString(data));
            try {
                SocketClient.getInstance().sendBytes(deviceIp, 8189, data);
                Logger.log(command.getLabel() + " data sent!");
                if (delay) {
                    Thread.sleep(200);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("=== " + e.getMessage());
                SocketClient.getInstance().closeSocket();
            }
        }
        return false;
    }

    /**
     * 发送控制指令
     */
    public boolean sendCommandNoReply(Context context, DeviceCommand command, byte[] params) {
        // Unlike sendCommand, params goes out exactly as given with no frame built around it, so
        // any framing must already be in params. The command is used only for log labels and the
        // null check.
        String deviceIp = getDeviceIp(context);
        if (command != null && InputChecker.isValid(deviceIp)) {
            Logger.log(command.getLabel() + " params: " + AsciiEncoder.toHexString(params));
            try {
                SocketClient.getInstance().sendBytes(deviceIp, 8189, params);
                Logger.log(command.getLabel() + " data sent!");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("=== " + e.getMessage());
                SocketClient.getInstance().closeSocket();
            }
        }
        return false;
    }

    /**
     * 同步设备数据
     */
    public boolean syncData(Context context) {
        // Requests the id summary and, only if it parses, pulls every listed pattern and schedule
        // through syncProfile. syncProfile clears the stores before fetching, so a failure partway
        // leaves them holding only the items loaded before the error.
        String deviceIp = getDeviceIp(context);

        if (!InputChecker.isValid(deviceIp)) {
            return false;
        }
        boolean success = false;
        byte[] command = PacketBuilder.buildFrame(DeviceCommand.CMD_SYNC_DETAIL.getCode(), null);
        Logger.log(DeviceCommand.CMD_SYNC_DETAIL.getLabel() + " params: " + AsciiEncoder.toHexString(command));
        try {
            SocketClient.getInstance().sendBytes(deviceIp, 8189, command);
            byte[] data = SocketClient.getInstance().receiveBytes(deviceIp, 8189);
            Logger.log(DeviceCommand.CMD_SYNC_DETAIL.getLabel() + " data receive： " + AsciiEncoder.toHexString(data));
            SyncDataProfileEntity entity = parseSyncData(data);
            if (entity != null) {
                syncProfile(deviceIp, entity);
                success = true;
            } else {
                // An unparsable summary becomes an exception so it shares the
                // close-and-return-false path.
                throw new IOException("synchronization failed~");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("=== " + e.getMessage());
            SocketClient.getInstance().closeSocket();
        }
        return success;
    }

    /**
     * 同步布局
     */
    private void syncProfile(String deviceIp, SyncDataProfileEntity entity) throws IOException, InterruptedException {
        // Clears the local pattern and calendar stores, then fetches every pattern and then every
        // schedule with one request per id. I/O errors and interrupts propagate to syncData.
        if (entity == null) {
            return;
        }
        PatternStore.clearAll();
        ScheduleStore.clearCalendarEvents();

        List<Integer> patternIdList = entity.getPatternIdList();
        if (patternIdList != null) {
            for (Integer patternId : patternIdList) {
                byte[] data = sendAndReceiveItem(deviceIp, DeviceCommand.CMD_SYNC_DETAIL_PATTERN, patternId);
                parsePatternReply(data);
                Thread.sleep(10);
            }
            // Runs once after every pattern has loaded; skipped entirely when the summary carried
            // no pattern list.
            PatternStore.sortPatterns();
            // Daily events get their patterns here; parseSyncData parsed them before this method ran.
            ScheduleStore.restoreDailyEventPatterns();
        }

        List<Integer> scheduleIdList = entity.getScheduleIdList();
        if (scheduleIdList != null) {
            for (Integer scheduleId : scheduleIdList) {
                byte[] data = sendAndReceiveItem(deviceIp, DeviceCommand.CMD_SYNC_DETAIL_SCHEDULE, scheduleId);
                parseScheduleReply(data);
                Thread.sleep(10);
            }
        }
    }

    /**
     * 同步数据指令
     */
    private void parsePatternReply(byte[] data) {
        // Replies that fail the frame check are dropped silently; a valid one is parsed from
        // offset 1, just past the start flag.
        if (isValidFrame(data)) {
            PatternStore.parsePattern(data, 1);
        }
    }

    /**
     * 同步排程指令
     */
    private void parseScheduleReply(byte[] data) {
        // Same rule as patterns: bad frames are ignored and good ones are parsed from offset 1.
        if (isValidFrame(data)) {
            ScheduleStore.parseCalendarEvent(data, 1);
        }
    }

    /**
     * Needs at least two bytes and compares only the first and last bytes with the start and end
     * flags; counts and serials inside are not checked.
     */
    private boolean isValidFrame(byte[] data) {
        return data != null && data.length > 1 && data[0] == DeviceCommand.START_FLAG.getCode()
                && data[data.length - 1] == DeviceCommand.END_FLAG.getCode();
    }

    /**
     * 请求同步设备数据
     */
    private byte[] sendAndReceiveItem(String deviceIp, DeviceCommand command, int itemId) throws IOException {
        // The id goes out as one byte, so 256 would be sent as 0; ids from parseSyncData are
        // already in 0 to 255.
        byte[] params = {(byte) (itemId & 0xFF)};
        byte[] packet = PacketBuilder.buildFrame(command.getCode(), params);
        Logger.log(command.getLabel() + " params：" + " " + AsciiEncoder.toHexString(packet));
        SocketClient.getInstance().sendBytes(deviceIp, 8189, packet);
        byte[] data = SocketClient.getInstance().receiveBytes(deviceIp, 8189);
        Logger.log(command.getLabel() + " receive：" + " " + AsciiEncoder.toHexString(data));
        return data;
    }

    /**
     * 解析同步布局
     */
    private SyncDataProfileEntity parseSyncData(byte[] data) {
        // Summary layout after the start flag: a pattern count byte and that many pattern ids,
        // then a schedule count byte and that many schedule ids, then daily events. For example,
        // bytes [start, 2, 5, 7, 1, 9, ...] give patterns 5 and 7 and schedule 9, with daily
        // events read from offset 6.
        SyncDataProfileEntity entity = null;
        if (isValidFrame(data)) {
            entity = new SyncDataProfileEntity();
            int offset = 1;
            // Counts are read unsigned, so 0xFF means 255 ids.
            int patternCount = data[offset++] & 0xFF;
            // Uses >= so at least one byte remains for the schedule count. The schedule check
            // below uses > because those ids may end exactly at the array end.
            if (offset + patternCount >= data.length) {
                return null;
            }
            // A zero count sets no pattern list on the entity.
            if (patternCount > 0) {
                ArrayList<Integer> idList = new ArrayList<>(patternCount);
                for (int i = 0; i < patternCount; i++) {
                    int id = data[offset + i] & 0xFF;
                    idList.add(id);
                }
                offset += patternCount;
                entity.setPatternIdList(idList);
            }
            int scheduleCount = data[offset++] & 0xFF;
            if (offset + scheduleCount > data.length) {
                return null;
            }
            if (scheduleCount > 0) {
                ArrayList<Integer> scheduleList = new ArrayList<>(scheduleCount);
                for (int i = 0; i < scheduleCount; i++) {
                    int id = data[offset + i] & 0xFF;
                    scheduleList.add(id);
                }
                offset += scheduleCount;
                entity.setScheduleIdList(scheduleList);
            }
            // Reads from the offset just past the schedule ids. Daily events enter ScheduleStore
            // here, before syncProfile clears the calendar events.
            ScheduleStore.parseDailyEvents(data, offset);
        }
        return entity;
    }

    /**
     * The entity is dropped silently when no service is set or the entity is null.
     */
    public void sendCommandEntity(CacheCommandEntity entity) {
        if (wifiService != null && entity != null) {
            wifiService.enqueue(entity);
        }
    }

    /**
     * Clears the stored address and closes the shared socket; in access-point mode, later sends
     * still target AP_ADDRESS.
     */
    public void disconnect() {
        setDeviceIp(null);
        SocketClient.getInstance().closeSocket();
    }
}
