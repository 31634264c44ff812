/*
 * Defines the abstract base for discovering AirPlay and RAOP services on the local network.
 * Subclasses implement start and stop. When a subclass resolves a service, it fills an
 * AirPlayServiceInfo or RaopServiceInfo and calls the matching protected notify method, which
 * forwards the record to the one listener set through setListener. Removals go through
 * notifyServiceRemoved in the same way. Each notify method logs and drops any exception the
 * listener throws, so it never reaches the subclass callback that called it. formatMacAddress is a
 * shared helper that turns a bare 12-character device id into colon-separated form.
 */
package com.galsario.m360.bonjour;

import android.content.Context;

import java.net.InetAddress;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class DiscoveryService {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * The single receiver for every notification. While it is null, results are dropped without a
     * message.
     */
    private DiscoveryListener listener;

    /**
     * Callbacks run on whatever thread the subclass calls the notify methods from, not on a thread
     * chosen here.
     */
    static public interface DiscoveryListener {
        void onAirPlayService(AirPlayServiceInfo serviceInfo);
        void onRaopService(RaopServiceInfo serviceInfo);
        /**
         * Both subclasses pass the full instance name for AirPlay, and only the part after '@' for
         * RAOP.
         */
        void onServiceRemoved(String name, String type);
    }

    /**
     * A plain mutable record filled in by the resolvers. Before reading TXT values, they start
     * from deviceId "", features 0 and passwordRequired false.
     */
    static public class AirPlayServiceInfo {
        // Feature bits
        public static final int FEATURE_BIT_0   = 0x00000001;
        public static final int FEATURE_BIT_1   = 0x00000002;
        public static final int FEATURE_BIT_2   = 0x00000004;
        public static final int FEATURE_BIT_3   = 0x00000008;
        public static final int FEATURE_BIT_4   = 0x00000010;
        public static final int FEATURE_BIT_5   = 0x00000020;
        public static final int FEATURE_BIT_7   = 0x00000080;
        public static final int FEATURE_BIT_8   = 0x00000100;
        public static final int FEATURE_BIT_9   = 0x00000200;
        public static final int FEATURE_BIT_11  = 0x00000800;
        public static final int FEATURE_BIT_12  = 0x00001000;
        public static final int FEATURE_BIT_13  = 0x00002000;
        
        public String name;
        public String type;
        public InetAddress  address;
        public int port;
        /**
         * The JmDNS listener upper-cases this value; the NSD resolver keeps it as sent.
         */
        public String deviceId;
        /**
         * Comes from the hex "features" TXT value, using only the part before the first comma, and
         * stays 0 if that value is absent or cannot be parsed. Test a bit with a mask, e.g.
         * (features & FEATURE_BIT_9) != 0.
         */
        public int features;       // bitmap
        public boolean passwordRequired;
        
        @Override
        public String toString () {
            // Starts with the identity hash in hex so that log lines about the same object can be
            // matched.
            StringBuffer buf = new StringBuffer();
            buf.append("<");
            buf.append(Integer.toHexString(this.hashCode()));
            buf.append(" name:"+this.name);
            buf.append(" type:"+this.type);
            buf.append(" address:"+this.address.getHostAddress());
            buf.append(" port:"+this.port);
            buf.append(" deviceId:"+this.deviceId);
            buf.append(" features:0x"+Integer.toHexString(this.features));
            buf.append(" auth:"+this.passwordRequired);
            buf.append(">");
            return buf.toString();
        }
    }

    /**
     * A plain mutable record for RAOP services. name and deviceId come from splitting the instance
     * name at '@', and the remaining fields come from TXT values.
     */
    static public class RaopServiceInfo {
        // Codec bits, from the "cn" TXT value
        public static final int CODEC_0   = 0x00000001;
        public static final int CODEC_1   = 0x00000002;
        public static final int CODEC_2   = 0x00000004;
        public static final int CODEC_3   = 0x00000008;
        
        // Encryption bits, from the "et" TXT value
        public static final int ENCRYPTION_0   = 0x00000001;
        public static final int ENCRYPTION_1   = 0x00000002;
        /**
         * These bits follow the digits the JmDNS parser looks for in "et" (0, 1, 3, 4, 5), packed
         * without a gap, so digit 3 maps to 0x4 and digit 5 maps to 0x10.
         */
        public static final int ENCRYPTION_3   = 0x00000004;
        public static final int ENCRYPTION_4   = 0x00000008;
        public static final int ENCRYPTION_5   = 0x00000010;
        
        // Meta data bits, from the "md" TXT value
        public static final int META_0   = 0x00000001;
        public static final int META_1   = 0x00000002;
        public static final int META_2   = 0x00000004;
        
        public String name;
        public String type;
        public InetAddress  address;
        public int port;

        public String deviceId;
        /**
         * The JmDNS listener defaults channel, sampleRate and sampleSize to 2, 48000 and 16. The
         * NSD resolver reads no TXT values, so there they stay 0.
         */
        public int channel;
        public int sampleRate;
        public int sampleSize;
        
        /**
         * Example: cn "0,1" gives CODEC_0|CODEC_1 = 0x3.
         */
        public int codec;           // 1 bit per item
        public int encryption;      // 1 bit per item
        public int meta;            // 1 bit per item
        /**
         * True only when the tp value equals "UDP", ignoring case.
         */
        public boolean udp;
        
        public boolean passwordRequired;
        
        @Override
        public String toString () {
            StringBuffer buf = new StringBuffer();
            buf.append("<");
            buf.append(Integer.toHexString(this.hashCode()));
            buf.append(" name:"+this.name);
            buf.append(" type:"+this.type);
            buf.append(" address:"+this.address.getHostAddress());
            buf.append(" port:"+this.port);
            buf.append(" deviceId:"+this.deviceId);
            buf.append(" sampleRate:"+this.sampleRate);
            buf.append(" sampleSize:"+this.sampleSize);
            buf.append(" encryption:"+this.encryption);
            buf.append(" channel:"+this.channel);
            buf.append(" codec:"+this.codec);
            buf.append(" meta:"+this.meta);
            buf.append(" udp:"+this.udp);
            buf.append(" auth:"+this.passwordRequired);
            buf.append(">");
            return buf.toString();
        }
    }
    
    /**
     * Reads the field once into a local so the null check and the call use the same listener even
     * if setListener runs in between.
     */
    protected void notifyAirPlayService(AirPlayServiceInfo serviceInfo) {
        try {
            DiscoveryListener listener = this.listener;
            if(null != listener) {
                listener.onAirPlayService(serviceInfo);
            }
        } catch (Exception e) {
            // A throwing listener is logged here and the exception goes no further.
            log.error("Failed to notify listener\n", e);
        }
    }
    
    protected void notifyRaopService(RaopServiceInfo serviceInfo) {
        try {
            DiscoveryListener listener = this.listener;
            if(null != listener) {
                listener.onRaopService(serviceInfo);
            }
        } catch (Exception e) {
            log.error("Failed to notify listener\n", e);
        }
    }
    
    protected void notifyServiceRemoved(String name, String type) {
        try {
            DiscoveryListener listener = this.listener;
            if(null != listener) {
                listener.onServiceRemoved(name, type);
            }
        } catch (Exception e) {
            log.error("Failed to notify listener\n", e);
        }
    }
    
    /**
     * The context is not kept here. NsdDiscovery uses it in its own constructor to get the
     * NsdManager.
     */
    public DiscoveryService(Context context) {
    }

    /**
     * Replaces any earlier listener. Passing null turns every notify call into a no-op.
     */
    public void setListener(DiscoveryListener listener) {
        this.listener = listener;
    }
    
    /**
     * JmdnsDiscovery binds its JmDNS instance to addr; NsdDiscovery only logs it.
     */
    abstract public void start(InetAddress addr);
    abstract public void stop();
    
    /**
     * Reformats only a string that is exactly 12 characters long and has no colon. Anything else,
     * including null, comes back unchanged, e.g. "00:11:22:aa:bb:cc" keeps its lowercase letters.
     */
    protected String formatMacAddress(String srcMac) {
        String destMac = srcMac;
        // 001122AABBCC => 00:11:22:AA:BB:CC
        if( null != srcMac && 12 == srcMac.length() && -1 == srcMac.indexOf(':')) {
            destMac = String.format("%s:%s:%s:%s:%s:%s",
                    srcMac.substring(0, 2),
                    srcMac.substring(2, 4),
                    srcMac.substring(4, 6),
                    srcMac.substring(6, 8),
                    srcMac.substring(8, 10),
                    srcMac.substring(10, 12)).toUpperCase(Locale.US);
        }
        return destMac;
    }
}
