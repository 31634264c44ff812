/*
 * Lists the AirPlay and RAOP services the owner's JmDNS instance already knows and requests
 * resolution of each one, so their details reach the listeners' serviceResolved. It runs on its
 * own thread, started by JmdnsDiscovery.startListing.
 */
package com.galsario.m360.bonjour;

import javax.jmdns.ServiceInfo;

class JmdnsListTask implements Runnable {
    final JmdnsDiscovery owner;
    
    JmdnsListTask(JmdnsDiscovery owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        synchronized(owner) {
            // The loop keeps waiting only while the state is not OPENED and jmdns is also null.
            // For example, OPENING with no instance yet keeps it waiting, and OPENED lets it
            // through. wait releases the lock meanwhile.
            while( JmdnsDiscovery.State.OPENED != owner.state && null == owner.jmdns ) {
                try {
                    owner.log.trace("Wait for Bonjour creation");
                    owner.wait();
                } catch (InterruptedException e) {
                    owner.log.warn("Wait for Bonjour creation interrupted {}", e.toString());
                }
            }
            
            // Both conditions are checked again because the loop above exits as soon as either one
            // holds.
            if( JmdnsDiscovery.State.OPENED == owner.state && null != owner.jmdns ) {
                owner.log.trace("List for airplay and raop services");
                // All time spent in list and requestServiceInfo is spent holding the owner's lock,
                // so open and close tasks wait until it is done.
                ServiceInfo[] airplayServices = owner.jmdns.list("_airplay._tcp.local.");
                if( null != airplayServices ) {
                    for( ServiceInfo service : airplayServices ) {
                        owner.jmdns.requestServiceInfo(service.getType(), service.getName(), true);
                    }
                }
                ServiceInfo[] raopServices = owner.jmdns.list("_raop._tcp.local.");
                if( null != raopServices ) {
                    for( ServiceInfo service : raopServices ) {
                        owner.jmdns.requestServiceInfo(service.getType(), service.getName(), true);
                    }
                }
            }
        }
    }
}
