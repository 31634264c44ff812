package com.galsario.m360.bonjour;

import android.content.Context;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmdnsDiscovery extends DiscoveryService {
    final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * Holds the address from the last start2. A different address closes the current instance
     * before a new one is opened.
     */
    InetAddress address = null;
    JmDNS jmdns;
    ServiceListener airplayListener = new JmdnsAirplayListener(this);
    ServiceListener raopListener = new JmdnsRaopListener(this);
    
    enum State {
        CLOSED,
        OPENING,
        OPENED,
        CLOSING,
    };

    /**
     * Guarded by the monitor of this object. The open and close tasks change it only under that
     * lock and call notifyAll afterwards.
     */
    State state = State.CLOSED;
    
    public JmdnsDiscovery(Context context) {
        super(context);
    }

    @Override
    public void start2(InetAddress addr) {
        log.trace("addr:{}", addr);
        // With the same address the running instance is kept and only listed again.
        if( null != jmdns && null != this.address && !this.address.equals(addr)) {
            closeJmdns();
        }
        this.address = addr;
        openJmdns();
        // The list task waits under the lock until the open task has finished, so starting both
        // threads together is fine.
        startListing();
    }
    
    /**
     * Stops Jmdns.
     */
    @Override
    public void stop() {
        log.trace("");
        closeJmdns();
    }
    
    /**
     * open bonjour
     */
    private void openJmdns() {
        // The check runs only here. The open task itself waits for any close that is still
        // pending.
        if( null == jmdns ) {
            log.trace("");
            new Thread(new JmdnsOpenTask(this)).start();
        }
    }

    private void startListing() {
        log.trace("");
        new Thread(new JmdnsListTask(this)).start();
    }
    
    /**
     * close bonjour
     */
    private synchronized void closeJmdns() {
        if( null != jmdns) {
            log.trace("");
            new Thread(new JmdnsCloseTask(this)).start();
        }
    }
   
}
