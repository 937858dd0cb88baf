/*
 * Lists the commands and flags used with the device, each tied to a one-byte code and a text
 * label. Both are set once in the constructor and read through getCode and getLabel.
 */
package com.talvonia.colors.constant;

/*
 * Command codes and labels used in communication with the device.
 */
public enum DeviceCommand {
    START_FLAG((byte) 0x5A, "START_FLAG"),
    END_FLAG((byte) 0xA5, "END_FLAG"),
    CMD_CHECK_DEVICE((byte) 0x0C, "CMD_CHECK_DEVICE"),
    CMD_DEVICE_ON_OFF((byte) 0x0D, "CMD_DEVICE_ON"),
    CMD_GET_DEVICE_NAME((byte) 0x10, "CMD_GET_DEVICE_NAME"),
    CMD_SET_DEVICE_NAME((byte) 0x0E, "CMD_SET_DEVICE_NAME"),
    /**
     * This shares code 0x0E with CMD_SET_DEVICE_NAME, so the byte alone cannot tell the two apart.
     */
    CMD_SET_DEVICE_NAME_AP((byte) 0x0E, "CMD_SET_DEVICE_NAME_AP"),
    /**
     * This shares code 0x10 with CMD_GET_DEVICE_NAME. Any lookup by code has to settle which
     * constant it wants.
     */
    CMD_SET_RGB_SEQ((byte) 0x10, "CMD_SET_RGB_SEQ"),
    CMD_SET_IC_MODEL((byte) 0x11, "CMD_SET_IC_MODEL"),
    CMD_SYNC((byte) 0x01, "CMD_SYNC"),
    CMD_SYNC_DETAIL((byte) 0x02, "CMD_SYNC_DETAIL"),

    CMD_CHECK_PRESET_MODE((byte) 0x0A, "CMD_CHECK_PRESET_MODE"),
    CMD_SOLID_COLOR((byte) 0x14, "CMD_SOLID_COLOR"),
    CMD_DOT_COUNT((byte) 0x12, "CMD_DOT_COUNT"),

    CMD_CREATE_PATTERN((byte) 0x06, "CMD_CREATE_PATTERN"),
    CMD_UPDATE_PATTERN((byte) 0x05, "CMD_UPDATE_PATTERN"),

    CMD_CHECK_CUSTOM_PATTERN((byte) 0x13, "CMD_CHECK_CUSTOM_PATTERN"),
    CMD_CHECK_PATTERN((byte) 0x03, "CMD_CHECK_PATTERN"),
    CMD_DELETE_PATTERN((byte) 0x04, "CMD_DELETE_PATTERN"),

    CMD_CREATE_SCHEDULE((byte) 0x07, "CMD_CREATE_SCHEDULE"),
    CMD_UPDATE_SCHEDULE((byte) 0x18, "CMD_UPDATE_SCHEDULE"),
    CMD_DELETE_SCHEDULE((byte) 0x08, "CMD_DELETE_SCHEDULE"),
    CMD_UPDATE_DAILY_SCHEDULE((byte) 0x09, "CMD_UPDATE_DAILY_SCHEDULE"),

    CMD_AUTO_MODE((byte) 0x15, "CMD_AUTO_MODE"),

    CMD_SYNC_DETAIL_PATTERN((byte) 0x16, "CMD_SYNC_DETAIL_PATTERN"),
    CMD_SYNC_DETAIL_SCHEDULE((byte) 0x17, "CMD_SYNC_DETAIL_SCHEDULE"),

    CMD_AP_NETWORK_CONFIG((byte) 0x1A, "CMD_AP_NET_WORK_CONFIG"),
    CMD_AP_NETWORK_CONFIG_OK((byte) 0x1B, "CMD_AP_NETWORK_CONFIG_OK");


    /**
     * Callers get the label from getLabel, not from name(). The two can differ, as
     * CMD_DEVICE_ON_OFF with label "CMD_DEVICE_ON" shows.
     */
    private byte code;
    private String label;

    DeviceCommand(byte code, String label) {
        this.code = code;
        this.label = label;
    }

    public byte getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
