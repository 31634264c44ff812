package com.galsario.m360.bonjour;

import android.content.Context;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmdnsDiscovery extends DiscoveryService {
    final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * Holds the address from the last start. A different address closes the current instance
     * before a new one is opened.
     */
    InetAddress address = null;
    JmDNS jmdns;
    /**
     * Whether the last start or stop asked for an open instance. The open and close tasks run
     * one at a time on tasks, in the order they were asked for.
     */
    boolean opened = false;
    final ExecutorService tasks = Executors.newSingleThreadExecutor();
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
    public void start(InetAddress addr) {
        log.trace("addr:{}", addr);
        // With the same address the running instance is kept and only listed again.
        if( opened && null != this.address && !this.address.equals(addr)) {
            closeJmdns();
        }
        this.address = addr;
        openJmdns();
        // The list task waits under the lock until the open task has finished, so starting both
        // together is fine.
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
        // The open task runs after any close asked for before it.
        if( !opened ) {
            log.trace("");
            opened = true;
            tasks.execute(new JmdnsOpenTask(this));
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
        if( opened ) {
            log.trace("");
            opened = false;
            tasks.execute(new JmdnsCloseTask(this));
        }
    }
   
}
