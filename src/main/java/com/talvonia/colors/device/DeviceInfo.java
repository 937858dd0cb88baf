/*
 * Holds one network device's address, online flag, hardware address and name as a plain mutable
 * bean. Identity rests on the ip alone, so two records for the same address with different names
 * or online states count as one entry in a HashSet or as one key in a HashMap.
 */
package com.talvonia.colors.device;

/**
 * 设备模型
 */

public class DeviceInfo {
    /**
     * Two instances are equal when their ip values match, and hashCode is the ip's too. Both
     * methods throw NullPointerException while ip is still null.
     */
    private String ip;
    /**
     * Left out of equals, hashCode and toString, so flipping it never moves an instance within a
     * hash set.
     */
    private boolean online;
    private String mac;
    private String deviceName;
    private String manufacturer;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        // The other instance's ip may be null, which just yields false; only this instance's ip
        // must be set.
        return ip.equals(that.ip);
    }

    @Override
    public int hashCode() {
        return ip.hashCode();
    }

    @Override
    public String toString() {
        // Covers every field except online.
        return "DeviceInfo{" +
                "ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                ", manufacture='" + manufacturer + '\'' +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
