/*
 * Turns JmDNS events for AirPlay services into AirPlayServiceInfo notifications on the owning
 * JmdnsDiscovery. An added service only triggers a resolve request. The address and TXT record
 * arrive later in serviceResolved, which builds the record from defaults, overrides them from the
 * deviceid, features and pw properties, and calls notifyAirPlayService. Removals are passed on
 * with the full instance name.
 */
package com.galsario.m360.bonjour;

import java.util.Enumeration;
import java.util.Locale;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import com.galsario.m360.bonjour.DiscoveryService.AirPlayServiceInfo;

class JmdnsAirplayListener implements ServiceListener {
    final JmdnsDiscovery owner;
    
    JmdnsAirplayListener(JmdnsDiscovery owner) {
        this.owner = owner;
    }
    
    @Override
    public void serviceAdded(ServiceEvent event) {
        // The added event carries no address or TXT data. This request makes JmDNS resolve the
        // service, and the answer comes back through serviceResolved.
        event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        owner.notifyServiceRemoved(event.getName(), event.getType());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        ServiceInfo serviceInfo = event.getInfo();
        AirPlayServiceInfo airplayServiceInfo = new AirPlayServiceInfo();
        airplayServiceInfo.name = serviceInfo.getName();
        airplayServiceInfo.type = serviceInfo.getType();
        // Only the first resolved address is kept.
        airplayServiceInfo.address = serviceInfo.getInetAddresses()[0];
        airplayServiceInfo.port = serviceInfo.getPort();
        airplayServiceInfo.deviceId = "";
        airplayServiceInfo.features = 0;
        airplayServiceInfo.passwordRequired = false;
        
        // Property names are compared ignoring case, so "DeviceID" and "deviceid" both match.
        for( Enumeration<String> p = serviceInfo.getPropertyNames(); p.hasMoreElements();) {
            String key = p.nextElement();
            if( key.equalsIgnoreCase("deviceid") ) {
                airplayServiceInfo.deviceId = serviceInfo.getPropertyString(key).toUpperCase(Locale.US);
            }
            if( key.equalsIgnoreCase("features")) {
                try {
                    String str = serviceInfo.getPropertyString(key);
                    // Example: "0x4A7,0x1" becomes "4A7", which parses to 0x4A7. Values above
                    // 7FFFFFFF keep their top bit.
                    if( null != str && str.startsWith("0x")) {
                        str = str.substring(2);
                    }

                    // The check is "> 0" rather than ">= 0", so a value that starts with a comma,
                    // such as ",1", stays whole. parseLong then throws, and features stays 0.
                    if( null != str && str.indexOf(",") > 0) {
                        str = str.substring(0, str.indexOf(","));
                    }
                    airplayServiceInfo.features = (int) Long.parseLong(str, 16);
                } catch (Exception e ) {
                    // A failed parse leaves features at 0, and the loop goes on to the other
                    // properties.
                    owner.log.warn("Failed to parse property {}", e.toString());
                }
            }
            if( key.equalsIgnoreCase("pw")) {
                // Only "yes", in any case, marks a password as required. Any other value, or no pw
                // key at all, leaves it false.
                airplayServiceInfo.passwordRequired = "yes".equalsIgnoreCase(serviceInfo.getPropertyString(key));
            }
        }
        
        owner.notifyAirPlayService(airplayServiceInfo);
    }
};
