package com.galsario.m360.bonjour;

import b.a.g;

class JmdnsListTask implements Runnable {
    final JmdnsDiscovery owner;
    
    JmdnsListTask(JmdnsDiscovery owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        synchronized(owner) {
            // Leaves the wait once the state is OPENED or an instance exists. A failed open sets
            // neither, so the task keeps waiting for a later open.
            while( JmdnsDiscovery.State.OPENED != owner.state && null == owner.jmdns ) {
                try {
                    owner.log.trace("Wait for Bonjour creation");
                    owner.wait();
                } catch (InterruptedException e) {
                    owner.log.warn("Wait for Bonjour creation interrupted {}", e.toString());
                }
            }
            
            // Both are checked again because the loop can end with only one of them true, for
            // example while CLOSING with the instance still set.
            if( JmdnsDiscovery.State.OPENED == owner.state && null != owner.jmdns ) {
                owner.log.trace("List for airplay and raop services");
                // Runs under the owner lock, so a queued close cannot start until the listing has
                // finished.
                g[] airplayServices = owner.jmdns.c("_airplay._tcp.local.");
                if( null != airplayServices ) {
                    for( g i : airplayServices ) {
                        owner.jmdns.b(i.b(), i.d(), true);
                    }
                }
                g[] raopServices = owner.jmdns.c("_raop._tcp.local.");
                if( null != raopServices ) {
                    for( g i : raopServices ) {
                        owner.jmdns.b(i.b(), i.d(), true);
                    }
                }
            }
        }
    }
}
