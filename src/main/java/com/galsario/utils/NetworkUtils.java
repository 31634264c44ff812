package com.galsario.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local network as the app sees it.
 */
public class NetworkUtils {

    private static final Logger logger = LoggerFactory.getLogger("ST-M360");

    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    private NetworkUtils() {
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /**
     * The Wi-Fi address when Wi-Fi has one, else the first IPv4 address of an interface that is
     * up and not loopback, else null.
     */
    public static InetAddress getLocalAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info != null && info.getIpAddress() != 0) {
            // getIpAddress is little-endian: the low byte is the first octet.
            int ip = info.getIpAddress();
            byte[] bytes = new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
            try {
                return InetAddress.getByAddress(bytes);
            } catch (UnknownHostException e) {
                logger.warn("Bad Wi-Fi address\n", e);
            }
        }

        try {
            // getNetworkInterfaces gives null when the system lists no interface.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
                if (nif.isLoopback() || !nif.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            logger.warn("Failed to list network interfaces\n", e);
        }
        return null;
    }

    /**
     * The SSID of the Wi-Fi network as WifiInfo gives it (usually in double quotes), or "" when
     * there is none.
     */
    public static String getSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        return ssid == null ? "" : ssid;
    }

    /**
     * The Wi-Fi MAC address as "xx:xx:xx:xx:xx:xx". Where WifiInfo hides it (newer releases give
     * 02:00:00:00:00:00), the hardware address of wlan0, else of the first other interface that
     * has one; 02:00:00:00:00:00 when none is found. Never null.
     */
    public static String getMacAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        String mac = info == null ? null : info.getMacAddress();
        if (mac != null && !DEFAULT_MAC_ADDRESS.equals(mac)) {
            return mac;
        }

        byte[] hardware = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
                if (nif.isLoopback()) {
                    continue;
                }
                byte[] address = nif.getHardwareAddress();
                if (address == null || address.length != 6) {
                    continue;
                }
                if ("wlan0".equals(nif.getName())) {
                    hardware = address;
                    break;
                }
                if (hardware == null) {
                    hardware = address;
                }
            }
        } catch (SocketException e) {
            logger.warn("Failed to list network interfaces\n", e);
        }

        if (hardware == null) {
            return DEFAULT_MAC_ADDRESS;
        }
        return String.format(Locale.US, "%02x:%02x:%02x:%02x:%02x:%02x",
                hardware[0], hardware[1], hardware[2], hardware[3], hardware[4], hardware[5]);
    }
}
