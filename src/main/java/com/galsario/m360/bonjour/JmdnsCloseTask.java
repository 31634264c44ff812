/*
 * Shuts down the owner's JmDNS instance while holding the owner's lock. It runs as a task on
 * JmdnsDiscovery's single-thread executor after closeJmdns queues it.
 */
package com.galsario.m360.bonjour;

import java.io.IOException;

class JmdnsCloseTask implements Runnable{
    final JmdnsDiscovery owner;
    
    JmdnsCloseTask(JmdnsDiscovery owner) {
        this.owner = owner;
    }
        
    @Override
    public void run() {
        synchronized(owner) {
            owner.state = JmdnsDiscovery.State.CLOSING;
            if( null != owner.jmdns) {
                // Both listeners are detached before close, so no AirPlay or RAOP event reaches
                // them during shutdown.
                owner.jmdns.removeServiceListener("_airplay._tcp.local.", owner.airplayListener);
                owner.jmdns.removeServiceListener("_raop._tcp.local.", owner.raopListener);

                try {
                    owner.jmdns.close();
                } catch (IOException e) {
                    owner.log.warn("Close Bonjour failed", e);
                }
                // The field is cleared and the state becomes CLOSED whether or not close succeeds.
                owner.jmdns = null;
            }
            owner.state = JmdnsDiscovery.State.CLOSED;
            // Wakes a JmdnsOpenTask waiting for CLOSED, and any JmdnsListTask waiting on the
            // owner.
            owner.notifyAll();
        }
    }
}
