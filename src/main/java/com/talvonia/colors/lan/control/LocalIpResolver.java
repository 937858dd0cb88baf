/*
 * Reads the IPv4 address of the current Wi-Fi connection through the system Wi-Fi service and
 * turns it into dotted text.
 */
package com.talvonia.colors.lan.control;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

/**
 * Extract local ip and wifi informations
 */
public class LocalIpResolver {

    private Context context;

    public LocalIpResolver(final Context context) {
        this.context = context;
    }

    private WifiInfo getWifiInfo() {
        return getWifiManager().getConnectionInfo();
    }

    public String getLocalIp() {
        // The address arrives packed into one int with the first octet in the lowest byte, so on a
        // little-endian device reversing the bytes moves that octet to the top before the byte
        // array is built.
        int ipAddr = getWifiInfo().getIpAddress();
        // The IP address is stored in an int with the lowest byte first.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddr = Integer.reverseBytes(ipAddr);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipAddr).toByteArray();
        String ipAddress;
        try {
            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            ipAddress = null;
        }
        return ipAddress;
    }

    public WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
