/*
 * Checks whether a device answers an HTTP probe, starting a new thread for each probe call. probe
 * records the address, name and port, then starts the shared ProbeTask. That task reads those
 * fields, keeps its live connection in the connection field so cancel can disconnect it, and
 * reports the outcome through ProbeListener. The receiver name and MAC are only stored for callers
 * to read back.
 */
package com.galsario.m360;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceProbe {
    public static final int readTimeoutMs = 30 * 1000;
    public static final int connectTimeoutMs = 5 * 1000;

    final Logger logger = LoggerFactory.getLogger("ST-M360");

    HttpURLConnection connection;

    String address;
    String deviceName;
    int port;

    private Runnable probeTask = new ProbeTask(this);
    private String receiverName;
    private String mac;

    public interface ProbeListener {
        void onProbeResult(DeviceProbe probe, int statusCode, String statusString);
    }

    ProbeListener listener;

    public DeviceProbe(ProbeListener listener) {
        this.listener = listener;
    }

    public void probe(String deviceAddress, String deviceName, int port) {
        this.address = deviceAddress;
        this.deviceName = deviceName;

        this.port = port;

        // unset or default ports fall back to the probe port
        if (this.port == 0 || -1 == this.port || 7000 == this.port || 47000 == this.port) {
            this.port = 7100;
        }

        logger.trace("addr:{} port:{} deviceName:{}", deviceAddress, this.port, this.deviceName);

        new Thread(probeTask).start();
    }

    public void cancel() {
        logger.trace("");
        // The task clears connection when it finishes, so a cancel after that point does nothing.
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setMac(String mac) {
        // upper case mac address without :
        if (mac != null && mac.length() == 12 && mac.indexOf(':') == -1) {
            mac = String.format("%s:%s:%s:%s:%s:%s",
                    mac.substring(0, 2), mac.substring(2, 4), mac.substring(4, 6),
                    mac.substring(6, 8), mac.substring(8, 10), mac.substring(10, 12)
            ).toUpperCase(Locale.US);
        }
        this.mac = mac;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getMac() {
        return mac;
    }
}
