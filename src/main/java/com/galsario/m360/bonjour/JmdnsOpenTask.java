/*
 * Creates the owner's JmDNS instance, bound to owner.address, and registers the AirPlay and RAOP
 * listeners on it, all while holding the owner's lock.
 */
package com.galsario.m360.bonjour;

import java.io.IOException;

import javax.jmdns.JmDNS;

class JmdnsOpenTask implements Runnable {
    final JmdnsDiscovery owner;
    
    JmdnsOpenTask(JmdnsDiscovery owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        synchronized(owner) {
            // Waits until the state is CLOSED. wait releases the lock so a close can finish, and
            // an interrupt is only logged before the loop waits again.
            while(JmdnsDiscovery.State.CLOSED != owner.state ) {
                try {
                    owner.log.trace("Wait for last Bonjour close");
                    owner.wait();
                } catch (InterruptedException e) {
                    owner.log.warn("Wait for Bonjour close interrupted {}", e.toString());
                }
            }

            owner.state = JmdnsDiscovery.State.OPENING;
            owner.log.trace("Create JmDNS with addr:{}", owner.address);
            try {
                owner.jmdns = JmDNS.create(owner.address);
                owner.jmdns.addServiceListener("_airplay._tcp.local.", owner.airplayListener);
                owner.jmdns.addServiceListener("_raop._tcp.local.", owner.raopListener);
                // OPENED is set only after both listeners are registered.
                owner.state = JmdnsDiscovery.State.OPENED;
                
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the state returns to CLOSED, so a later open task does not wait.
                owner.state = JmdnsDiscovery.State.CLOSED;
            }
            // Wakes any JmdnsListTask, which then checks state and jmdns.
            owner.notifyAll();
        }
    }
}
