/*
 * Answers NTP requests on UDP port 7010 from its own thread until shutdown is called. One reply
 * packet is built once with fixed server fields and reused for every request. For each request the
 * reply is sent back to the request's sender, the client's transmit time is echoed as the
 * originate time, and the receive and transmit times come from SystemClock.uptimeMillis. The clock
 * it serves therefore counts from device boot, not wall-clock time.
 */
package com.galsario.m360;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpServer extends Thread {
    final private Logger logger = LoggerFactory.getLogger("ST-M360");

    public NtpServer() {
    }

    @Override
    public void run() {
        logger.trace("+");
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(7010);
            // The 3-second timeout wakes receive regularly so the interrupt check at the top of
            // the loop can run. A blocked DatagramSocket receive does not react to an interrupt
            // itself, so shutdown can take up to 3 seconds to end the loop.
            socket.setSoTimeout(3 * 1000);
            socket.setReuseAddress(true);

            org.apache.commons.net.ntp.NtpV3Packet receiver = new org.apache.commons.net.ntp.NtpV3Impl();
            org.apache.commons.net.ntp.NtpV3Packet sender = new org.apache.commons.net.ntp.NtpV3Impl();
            sender.setMode(org.apache.commons.net.ntp.NtpV3Packet.MODE_SERVER);
            sender.setVersion(org.apache.commons.net.ntp.NtpV3Packet.VERSION_4);
            sender.setStratum(1);
            sender.setPoll(2);
            sender.setReferenceId(ByteBuffer.wrap("AIRP".getBytes()).getInt());
            sender.setPrecision(232);

            // This packet wraps the receiver's buffer, so after receive, getTransmitTimeStamp
            // reads the request's own field.
            DatagramPacket receivePacket = receiver.getDatagramPacket();
            DatagramPacket sendPacket = sender.getDatagramPacket();

            Timestamp receiveStamp = new Timestamp();
            Timestamp transmitStamp = new Timestamp();

            while (true) {
                if (isInterrupted()) {
                    break;
                }

                try {
                    socket.receive(receivePacket);
                }
                catch (SocketTimeoutException e) {
                    continue;
                }

                sendPacket.setPort(receivePacket.getPort());
                sendPacket.setAddress(receivePacket.getAddress());

                receiveStamp.setMillis(SystemClock.uptimeMillis());
                sender.setReceiveTimeStamp(new org.apache.commons.net.ntp.TimeStamp(receiveStamp.getPacked()));
                // Echoing the client's transmit time lets the client pair this reply with its
                // request and work out the round-trip delay.
                sender.setOriginateTimeStamp(receiver.getTransmitTimeStamp());

                transmitStamp.setMillis(SystemClock.uptimeMillis());
                sender.setTransmitTime(new org.apache.commons.net.ntp.TimeStamp(transmitStamp.getPacked()));

                socket.send(sendPacket);
            }
        }
        catch (SocketException e) {
            logger.error("Failed to create UDP socket", e);
        }
        catch (IOException e) {
            logger.error("Failed to serve NTP", e);
        }
        finally {
            if (socket != null) {
                socket.close();
            }
        }
        logger.trace("-");
    }

    /**
     * interrupt only sets the flag; run notices it after the next timeout or request, then closes
     * the socket.
     */
    synchronized void shutdown() {
        logger.trace("");
        interrupt();
    }
}
