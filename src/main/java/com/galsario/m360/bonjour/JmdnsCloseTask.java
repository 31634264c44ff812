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
            // Open tasks waiting for CLOSED resume only after the notifyAll below, never in this
            // intermediate state.
            owner.state = JmdnsDiscovery.State.CLOSING;
            if( null != owner.jmdns) {
                owner.jmdns.removeServiceListener("_airplay._tcp.local.", owner.airplayListener);
                owner.jmdns.removeServiceListener("_raop._tcp.local.", owner.raopListener);

                try {
                    owner.jmdns.close();
                    // The field is cleared only when close succeeds. The state becomes CLOSED in
                    // either case.
                    owner.jmdns = null;
                } catch (IOException e) {
                    owner.log.warn("Close Bonjour failed", e);
                }
            }
            owner.state = JmdnsDiscovery.State.CLOSED;
            owner.notifyAll();
        }
    }
}
