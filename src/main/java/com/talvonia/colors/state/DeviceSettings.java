/*
 * Keeps the state of the connected device in one lazily created instance behind static getters and
 * setters. parseStatus decodes a status frame from the device into power, name, IC model, RGB
 * order, count and speed, then calls notifyListeners. notifyListeners calls every registered
 * listener on a fresh thread. reset drops the listeners and the instance, so the next access
 * starts again from the defaults.
 */
package com.talvonia.colors.state;

import com.talvonia.colors.comm.AsciiDecoder;
import com.talvonia.colors.constant.DeviceCommand;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class contains all information about the connected device
 */
public class DeviceSettings {

    /**
     * Starts at 1, and parseStatus raises a decoded 0 to 1, so a count read from a frame is at
     * least 1.
     */
    private int count = 1;
    private int rgbOrder;
    private int icModel;
    private String name;
    private int speed = 0;
    private boolean powerOn;

    /**
     * A copy-on-write set, so listeners can be added or removed while a dispatch thread is
     * iterating, and adding the same listener twice keeps one entry.
     */
    private Set<SettingsListener> listeners;

    private static DeviceSettings instance;

    public static void setIcModel(final int icModel) {
        getInstance().icModel = icModel;
    }

    private DeviceSettings() {
        listeners = new CopyOnWriteArraySet<>();
    }

    public static void addListener(final SettingsListener listener) {
        getInstance().listeners.add(listener);
    }

    public static void removeListener(final SettingsListener listener) {
        getInstance().listeners.remove(listener);
    }

    public static void setName(final String newName) {
        getInstance().name = newName;
    }

    public static void setPowerOn(final boolean powerOn) {
        getInstance().powerOn = powerOn;
    }

    /**
     * Frame layout: start flag, a byte not read here, power (1 means on), name length N, N name
     * bytes, then IC model, RGB order, a 16-bit big-endian count and speed, and finally the end flag.
     */
    public static void parseStatus(final byte[] data) {
        // Worked example: a name length of 3 gives an offset of 7, so the IC model is byte 7, the
        // RGB order byte 8, the count bytes 9 and 10 and the speed byte 11. A frame shorter than
        // 12 bytes returns at the next check without changing any field.
        if (data != null && data.length > 3 && data[0] == DeviceCommand.START_FLAG.getCode() && data[data.length - 1] == DeviceCommand.END_FLAG.getCode()) {
            // Masking with 0xFF reads the length as 0 to 255 rather than as a signed byte.
            int nameLength = data[3] & 0xFF;
            int offset = nameLength + 3 + 1;
            if (offset + 4 >= data.length) {
                return;
            }
            setPowerOn((data[2] & 0xFF) == 1);
            // With a zero name length the stored name is left as it was.
            if (nameLength > 0) {
                byte[] name = new byte[nameLength];
                System.arraycopy(data, 4, name, 0, nameLength);
                setName(AsciiDecoder.toAsciiString(name));
            }
            setIcModel(data[offset] & 0xFF);
            setRgbOrder(data[offset + 1] & 0xFF);
            int statusCount = 0;
            // Two bytes 0x01 and 0x2C combine to 256 + 44 = 300.
            statusCount = statusCount | (data[offset + 2] & 0xFF);
            statusCount = (statusCount << 8) | (data[offset + 3] & 0xFF);
            if (statusCount < 1) {
                statusCount = 1;
            }
            setCount(statusCount);
            // Speed is stored without the 0xFF mask, so bytes 0x80 to 0xFF become -128 to -1.
            setSpeed(data[offset + 4]);
            notifyListeners();
        }
    }

    public static boolean isPowerOn() {
        return getInstance().powerOn;
    }

    public static String getName() {
        return getInstance().name;
    }

    public static void setRgbOrder(final int rgbOrder) {
        getInstance().rgbOrder = rgbOrder;
    }

    public static int getIcModel() {
        return getInstance().icModel;
    }

    public static void setCount(final int count) {
        getInstance().count = count;
    }

    public static int getRgbOrder() {
        return getInstance().rgbOrder;
    }

    public static void setSpeed(final int value) {
        getInstance().speed = value;
    }

    public static int getCount() {
        return getInstance().count;
    }

    public static int getSpeed() {
        return getInstance().speed;
    }

    /**
     * Listeners run on a new thread, so callbacks must not assume they run on the caller's or the
     * UI thread. The set may change meanwhile; the run goes over the listeners as they were.
     */
    public static void notifyListeners() {
        if (!getInstance().listeners.isEmpty()) {
            // Each call starts its own thread, so two status frames in quick succession can run
            // two dispatches at the same time.
            new Thread(() -> dispatchListeners()).start();
        }
    }

    public interface SettingsListener {
        void onSettingsChanged();
    }

    /**
     * Listeners registered before reset are dropped, and the next instance starts with count 1,
     * speed 0, power off and a null name.
     */
    public static void reset() {
        if (getInstance().listeners != null) {
            getInstance().listeners.clear();
        }
        instance = null;
    }

    private static DeviceSettings getInstance() {
        if (instance == null) {
            synchronized(DeviceSettings.class){
                if (instance == null) {
                    instance = new DeviceSettings();
                }
            }
        }
        return instance;
    }

    private static void dispatchListeners() {
        final Set<SettingsListener> toProcess = getInstance().listeners;
        for (SettingsListener listener : toProcess) {
            listener.onSettingsChanged();
        }
    }
}
