/*
 * Turns JmDNS events for RAOP services into RaopServiceInfo notifications on the owning
 * JmdnsDiscovery. Instance names are split at '@': the part before it goes through
 * formatMacAddress to become deviceId, and the part after it becomes name. A name without '@' is
 * logged and dropped, both on resolve and on removal. serviceResolved starts from fixed defaults
 * and overrides them from the TXT properties ch, sr, ss, cn, et, md, tp and pw. A parse failure is
 * logged and leaves that field as it was.
 */
package com.galsario.m360.bonjour;

import java.util.Enumeration;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import com.galsario.m360.bonjour.DiscoveryService.RaopServiceInfo;

class JmdnsRaopListener implements ServiceListener {
    final JmdnsDiscovery owner;
    
    JmdnsRaopListener(JmdnsDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        // Resolution is requested here. The address and TXT record arrive later in
        // serviceResolved.
        event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        String[] parts = event.getName().split("@");
        if( parts.length < 2 ) {
            owner.log.warn("Malformed RAOP service name {}", event.getName());
            return;
        }
        // Sends the part after '@' so the removed name matches the name that serviceResolved
        // reported.
        owner.notifyServiceRemoved(parts[1], event.getType());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        ServiceInfo serviceInfo = event.getInfo();
        RaopServiceInfo raopServiceInfo = new RaopServiceInfo();
        raopServiceInfo.type = serviceInfo.getType();
        raopServiceInfo.address = serviceInfo.getInetAddresses()[0];
        raopServiceInfo.port = serviceInfo.getPort();
        raopServiceInfo.passwordRequired = false;
        // These defaults stand until a ch, sr or ss property replaces them.
        raopServiceInfo.channel = 2;
        raopServiceInfo.sampleRate = 48000;
        raopServiceInfo.sampleSize = 16;
        raopServiceInfo.codec = 0;
        raopServiceInfo.encryption = 0;
        raopServiceInfo.udp = false;
        
        String name = serviceInfo.getName();
        // Example: "001122AABBCC@Speaker" gives name "Speaker" and deviceId "00:11:22:AA:BB:CC".
        // With more than one '@', only the second part becomes the name.
        String key[] = name.split("@");
        if( key.length < 2 ) {
            owner.log.warn("Malformed RAOP service name {}", name);
            return;
        }
        raopServiceInfo.name = key[1];
        raopServiceInfo.deviceId = owner.formatMacAddress(key[0]);
        
        for( Enumeration<String> p = serviceInfo.getPropertyNames(); p.hasMoreElements();) {
            // The split array is reused as scratch space for each property's key and value. name
            // and deviceId were already copied out, so overwriting the array does not change them.
            key[0] = p.nextElement();
            key[1] = serviceInfo.getPropertyString(key[0]);
            
            // decode 1 key-value pair
            if( key[0].equalsIgnoreCase("ch") ) {
                try {
                    raopServiceInfo.channel = Integer.parseInt(key[1]);
                } catch (Exception e) {
                    owner.log.warn("Failed to parse channel {}", e.toString());
                }
            }
            if( key[0].equalsIgnoreCase("sr") ) {
                try {
                    raopServiceInfo.sampleRate = Integer.parseInt(key[1]);
                } catch (Exception e) {
                    owner.log.warn("Failed to parse sampleRate {}", e.toString());
                }
            }
            if( key[0].equalsIgnoreCase("ss")) {
                try {
                    raopServiceInfo.sampleSize = Integer.parseInt(key[1]);
                } catch (Exception e) {
                    owner.log.warn("Failed to parse sampleSize {}", e.toString());
                }
            }
            if( key[0].equalsIgnoreCase("cn")) {
                try {
                    // Each digit found anywhere in the value sets its bit. A null value throws
                    // NullPointerException here, which is caught and logged.
                    if( -1 != key[1].indexOf("0") ) {
                        raopServiceInfo.codec |= RaopServiceInfo.CODEC_0;
                    }
                    if( -1 != key[1].indexOf("1") ) {
                        raopServiceInfo.codec |= RaopServiceInfo.CODEC_1;
                    }
                    if( -1 != key[1].indexOf("2") ) {
                        raopServiceInfo.codec |= RaopServiceInfo.CODEC_2;
                    }
                    if( -1 != key[1].indexOf("3") ) {
                        raopServiceInfo.codec |= RaopServiceInfo.CODEC_3;
                    }
                } catch (Exception e) {
                    owner.log.warn("Failed to parse codec {}", e.toString());
                }
            }
            // Example: et "0,3,5" gives ENCRYPTION_0|ENCRYPTION_3|ENCRYPTION_5 = 0x1|0x4|0x10 =
            // 0x15.
            if( key[0].equalsIgnoreCase("et")) {
                try {
                    if( -1 != key[1].indexOf("0") ) {
                        raopServiceInfo.encryption |= RaopServiceInfo.ENCRYPTION_0;
                    }
                    if( -1 != key[1].indexOf("1") ) {
                        raopServiceInfo.encryption |= RaopServiceInfo.ENCRYPTION_1;
                    }
                    if( -1 != key[1].indexOf("3") ) {
                        raopServiceInfo.encryption |= RaopServiceInfo.ENCRYPTION_3;
                    }
                    if( -1 != key[1].indexOf("4") ) {
                        raopServiceInfo.encryption |= RaopServiceInfo.ENCRYPTION_4;
                    }
                    if( -1 != key[1].indexOf("5") ) {
                        raopServiceInfo.encryption |= RaopServiceInfo.ENCRYPTION_5;
                    }
                } catch (Exception e) {
                    owner.log.warn("Failed to parse encryption {}", e.toString());
                }
            }
            // Only the digits 0, 1 and 2 are decoded; for example, md "0,2" gives meta 0x5.
            if( key[0].equalsIgnoreCase("md")) {
                try {
                    if( -1 != key[1].indexOf("0") ) {
                        raopServiceInfo.meta |= RaopServiceInfo.META_0;
                    }
                    if( -1 != key[1].indexOf("1") ) {
                        raopServiceInfo.meta |= RaopServiceInfo.META_1;
                    }
                    if( -1 != key[1].indexOf("2") ) {
                        raopServiceInfo.meta |= RaopServiceInfo.META_2;
                    }
                } catch (Exception e) {
                    owner.log.warn("Failed to parse meta {}", e.toString());
                }
            }
            if( key[0].equalsIgnoreCase("tp")) {
                try {
                    // The whole value is compared, so "UDP" gives true while "TCP,UDP" gives
                    // false.
                    raopServiceInfo.udp = "UDP".equalsIgnoreCase(key[1]);
                } catch (Exception e) {
                    owner.log.warn("Failed to parse transport {}", e.toString());
                }
            }
            if( key[0].equalsIgnoreCase("pw")) {
                raopServiceInfo.passwordRequired = "yes".equalsIgnoreCase(serviceInfo.getPropertyString(key[0]));
            }
        }
        
        // This line is reached only for names that contain '@'; the earlier return skips the
        // notification for malformed names.
        owner.notifyRaopService(raopServiceInfo);
    }
}
