/*
 * Discovers AirPlay and RAOP services through the Android NsdManager and reports them through the
 * base class notify methods. Found services go into a pending map keyed by lowercased instance
 * name. An EventHandler running on its own HandlerThread resolves them one at a time: a resolve
 * starts only when no resolveListener is in flight, and a 15-second timeout message drops a stuck
 * entry and moves on. The resolve listeners build the info records, then clear resolveListener and
 * remove the entry under the pendingServices lock, and queue the next MSG_RESOLVE. A lost service
 * is reported at once, and any pending entry for it is dropped.
 */
package com.galsario.m360.bonjour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class NsdDiscovery extends DiscoveryService {
    /**
     * Starts resolving the oldest pending entry if none is running. Callers skip sending it while
     * one is already queued.
     */
    private static final int MSG_RESOLVE         = 1;
    /**
     * Carries in obj the NsdServiceInfo being resolved, and is sent 15 s after that resolve
     * starts.
     */
    private static final int MSG_RESOLVE_TIMEOUT = 2;

    private final Logger log = LoggerFactory.getLogger("ST-M360");
    
    private NsdManager nsdManager;
    /**
     * Assigned once in the constructor. It is read from the NSD callbacks as well as from the
     * handler's own thread.
     */
    private volatile Handler handler;
    /**
     * Keeps insertion order, so services are resolved in the order they were found. A service
     * found again replaces its value but keeps its place. This map's monitor also guards
     * resolveListener.
     */
    private LinkedHashMap<String, NsdServiceInfo> pendingServices;
    /**
     * The single resolve in flight, or null when idle. Each resolve listener compares itself with
     * this field so it can ignore answers that arrive after a timeout has replaced it.
     */
    private NsdManager.ResolveListener resolveListener;
    /**
     * Null means discovery for that type is not running. start and stop use these fields as the
     * flag.
     */
    private NsdManager.DiscoveryListener airplayListener;
    private NsdManager.DiscoveryListener raopListener;

    public NsdDiscovery(Context context) {
        super(context);
        
        this.log.trace("");

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        pendingServices = new LinkedHashMap<String, NsdServiceInfo>();
        
        // Resolves are driven from this dedicated looper thread rather than from the caller's
        // thread.
        HandlerThread thread = new HandlerThread("BonjourHandler");
        thread.start();
        handler = new EventHandler(thread.getLooper());
    }

    @Override
    public void start(InetAddress address) {
        log.trace("addr:{}", address);
        try {
            // The null checks make repeated start calls register nothing new while discovery is
            // running.
            if( null == airplayListener ) {
                airplayListener = new AirPlayDiscoveryListener();
                nsdManager.discoverServices("_airplay._tcp", NsdManager.PROTOCOL_DNS_SD, airplayListener);
            }
            if( null == raopListener ) {
                raopListener = new RaopDiscoveryListener();
                nsdManager.discoverServices("_raop._tcp", NsdManager.PROTOCOL_DNS_SD, raopListener);
            }
        } catch (IllegalArgumentException e) {
            log.error("Failed to start discovery", e);
        }
    }
    
    /**
     * Stops NSD discovery.
     */
    @Override
    public void stop() {
        log.trace("");

        try {
            // Each field is cleared after its stop call, so a later start creates a new listener.
            if( null != airplayListener) {
                nsdManager.stopServiceDiscovery(airplayListener);
                airplayListener = null;
            }
            if( null != raopListener) {
                nsdManager.stopServiceDiscovery(raopListener);
                raopListener = null;
            }
        } catch (IllegalArgumentException e) {
            log.error("Failed to stop discovery", e);
        }
    }
    
    private void enqueueService(NsdServiceInfo nsdServiceInfo) {
        log.trace("info:<{}>", nsdServiceInfo);
        synchronized (pendingServices) {
            // Lowercasing merges names that differ only in case, e.g. "Speaker" and "speaker"
            // share one entry.
            pendingServices.put(nsdServiceInfo.getServiceName().toLowerCase(Locale.US), nsdServiceInfo);
            // At most one MSG_RESOLVE is queued at a time. The handler keeps the queue moving by
            // sending another one after each resolve ends.
            if( !handler.hasMessages(MSG_RESOLVE)) {
                handler.sendEmptyMessage(MSG_RESOLVE);
            }
        }
    }
    
    /**
     * Drops only the pending entry. A resolve already running for it still completes, finds no
     * entry and reports nothing.
     */
    private void removeService(NsdServiceInfo nsdServiceInfo) {
        log.trace("info:<{}>", nsdServiceInfo);
        synchronized (pendingServices) {
            pendingServices.remove(nsdServiceInfo.getServiceName().toLowerCase(Locale.US));
        }
    }
    
    private final class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_RESOLVE: {
                    synchronized(pendingServices) {
                        // A resolve is in flight. Its callback or the timeout sends the next
                        // MSG_RESOLVE, so this message can be ignored.
                        if( null != resolveListener ) {
                            log.trace("Ignore the event for in busy");
                        } else if( pendingServices.isEmpty() ) {
                            log.trace("Ignore the event for queue empty");
                        } else {
                            try {
                                // Takes the oldest entry but leaves it in the map. It is removed
                                // only on success, on timeout, or on a failure with a code that is
                                // not retried.
                                NsdServiceInfo nsdServiceInfo = pendingServices.values().iterator().next();
                                if( null != nsdServiceInfo) {
                                    log.trace("Resolve for info:<{}>", nsdServiceInfo);
                                    // The type decides which resolve listener is used:
                                    // "_raop._tcp." contains "raop" and gets RaopResolveListener,
                                    // and every other type is treated as AirPlay.
                                    boolean isRaop = nsdServiceInfo.getServiceType().toLowerCase(Locale.US).contains("raop");
                                    resolveListener = isRaop ? new RaopResolveListener() : new AirPlayResolveListener();
                                    nsdManager.resolveService(nsdServiceInfo, resolveListener);
                                    // 15*1000 ms is 15 s. Unless a resolve callback removes this
                                    // message first, it abandons the resolve.
                                    sendMessageDelayed(obtainMessage(MSG_RESOLVE_TIMEOUT, nsdServiceInfo), 15*1000);
                                }
                            } catch (Exception e) {
                                log.warn("Failed to get resolve item", e);
                            }
                        }
                    }
                } break;

                case MSG_RESOLVE_TIMEOUT: {
                    synchronized(pendingServices) {
                        log.debug("Resolve timeout and try next");
                        // Clearing the field makes a late callback from the abandoned resolve
                        // return early, since it no longer matches. The entry is dropped rather
                        // than retried, and the next one starts.
                        resolveListener = null;
                        pendingServices.remove(((NsdServiceInfo)msg.obj).getServiceName().toLowerCase(Locale.US));
                        sendEmptyMessage(MSG_RESOLVE);
                    }
                } break;
                
                default: {
                    log.warn("Unsupported event what:{} arg1:{} arg2:{}", msg.what, msg.arg1, msg.arg2);
                } break;
            }
        }
    }
    
    /**
     * Found services are queued for resolution. Lost ones are reported at once under their full
     * instance name.
     */
    private class AirPlayDiscoveryListener implements NsdManager.DiscoveryListener {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // The platform has already dropped this listener, so the next start starts anew.
            airplayListener = null;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // Asks again to stop with the same listener. stop has already cleared the field, so a
            // later start uses a new listener.
            nsdManager.stopServiceDiscovery(this);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            ;
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            ;
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            log.trace("serviceInfo:<{}>", serviceInfo);
            enqueueService(serviceInfo);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            log.trace("serviceInfo:<{}>", serviceInfo);
            // The removal is reported before the pending entry is dropped, even for a service that
            // was never resolved and so never reported as found.
            notifyServiceRemoved(serviceInfo.getServiceName(), serviceInfo.getServiceType());
            removeService(serviceInfo);
        }
    }
    
    /**
     * Same as the AirPlay listener, except that removals report only the part of the name after
     * '@'.
     */
    private class RaopDiscoveryListener implements NsdManager.DiscoveryListener {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // The platform has already dropped this listener, so the next start starts anew.
            raopListener = null;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            nsdManager.stopServiceDiscovery(this);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            ;
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            ;
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            log.trace("serviceInfo:<{}>", serviceInfo);
            enqueueService(serviceInfo);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            log.trace("serviceInfo:<{}>", serviceInfo);
            // Example: "001122AABBCC@Speaker" is reported removed as "Speaker".
            String[] parts = serviceInfo.getServiceName().split("@");
            if( parts.length >= 2 ) {
                notifyServiceRemoved(parts[1], serviceInfo.getServiceType());
            } else {
                log.warn("Malformed RAOP service name {}", serviceInfo.getServiceName());
            }
            // The pending entry is dropped even when the name is malformed.
            removeService(serviceInfo);
        }

    }
    
    /**
     * Builds an AirPlayServiceInfo from the resolved host, port and TXT attributes. Under the
     * lock, it reports the record only if this listener is still the current resolve and the entry
     * is still pending.
     */
    private class AirPlayResolveListener implements NsdManager.ResolveListener {

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            log.trace("serviceInfo:<{}>", serviceInfo);
            AirPlayServiceInfo airplayServiceInfo = new AirPlayServiceInfo();
            airplayServiceInfo.name = serviceInfo.getServiceName();
            airplayServiceInfo.type = serviceInfo.getServiceType();
            airplayServiceInfo.address = serviceInfo.getHost();
            airplayServiceInfo.port = serviceInfo.getPort();
            airplayServiceInfo.deviceId = "";
            airplayServiceInfo.passwordRequired = false;
            airplayServiceInfo.features = 0;

            Map<String, byte[]> attribute = serviceInfo.getAttributes();
            byte[] value = attribute.get("deviceid");
            if( null != value ) {
                try {
                    // deviceId is kept as sent, not upper-cased as in the JmDNS listener.
                    airplayServiceInfo.deviceId = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            value = attribute.get("pw");
            if( null != value ) {
                try {
                    airplayServiceInfo.passwordRequired = "yes".equalsIgnoreCase(new String(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            value = attribute.get("features");
            if( null != value ) {
                try {
                    String str = new String(value, "UTF-8");
                    // The same hex handling as in the JmDNS listener. A value without the prefix,
                    // such as "77", gives 0x77.
                    if( null != str && str.startsWith("0x")) {
                        str = str.substring(2);
                    }

                    if( null != str && str.indexOf(",") > 0) {
                        str = str.substring(0, str.indexOf(","));
                    }
                    airplayServiceInfo.features = (int) Long.parseLong(str, 16);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    // An unparsable value leaves features at 0, and the service is still reported.
                    e.printStackTrace();
                }                
            }
            
            synchronized (pendingServices) {
                // A late answer after the timeout leaves the resolve now in flight alone.
                if( this != resolveListener ) {
                    return;
                }
                resolveListener = null;
                // A null here means the entry was removed while resolving, because the service was
                // lost, so nothing is reported.
                if( null != pendingServices.remove(serviceInfo.getServiceName().toLowerCase(Locale.US))) {
                    notifyAirPlayService(airplayServiceInfo);
                }
            }

            // Cancels this resolve's timeout and moves on to the next pending service.
            handler.removeMessages(MSG_RESOLVE_TIMEOUT);
            if( !handler.hasMessages(MSG_RESOLVE)) {
                handler.sendEmptyMessage(MSG_RESOLVE);
            }
        }

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            log.trace("serviceInfo:<{}> errorCode:{} this:{}", serviceInfo, errorCode, this);
            // 0 means the next MSG_RESOLVE is sent at once.
            int nextResolve = 0;
            synchronized (pendingServices) {
                // An answer for an abandoned resolve is ignored, so it cannot disturb the current
                // one.
                if( this != resolveListener ) {
                    return;
                }
                resolveListener = null;
            }

            switch(errorCode) {
                // These codes report a request already active or too many outstanding requests,
                // not a problem with the service. The entry stays, and the oldest entry is tried
                // again after 5 s.
                case NsdManager.FAILURE_ALREADY_ACTIVE:
                case NsdManager.FAILURE_MAX_LIMIT: {
                    nextResolve = 5*1000;
                } break;
                
                default:{
                    // Any other code drops the entry, so the queue moves past it.
                    removeService(serviceInfo);
                } break;
            }
            
            handler.removeMessages(MSG_RESOLVE_TIMEOUT);
            // Any queued MSG_RESOLVE is removed first, so an earlier immediate one cannot bypass
            // the delay.
            handler.removeMessages(MSG_RESOLVE);
            handler.sendEmptyMessageDelayed(MSG_RESOLVE, nextResolve);
        }
    }
    
    /**
     * Reads only the host, port and instance name, not the TXT attributes. channel, sampleRate,
     * sampleSize, codec, encryption, meta and udp stay at 0 or false.
     */
    private class RaopResolveListener implements NsdManager.ResolveListener{

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            log.trace("serviceInfo:<{}>", serviceInfo);
            RaopServiceInfo raopServiceInfo = new RaopServiceInfo();
            raopServiceInfo.type = serviceInfo.getServiceType();
            raopServiceInfo.address = serviceInfo.getHost();
            raopServiceInfo.port = serviceInfo.getPort();
            raopServiceInfo.passwordRequired = false;
            
            String name = serviceInfo.getServiceName();
            String key[] = name.split("@");
            // A malformed name still finishes this resolve below, so the queue keeps moving.
            boolean validName = key.length >= 2;
            if( validName ) {
                raopServiceInfo.name = key[1];
                raopServiceInfo.deviceId = formatMacAddress(key[0]);
            } else {
                log.warn("Malformed RAOP service name {}", name);
            }
            
            synchronized (pendingServices) {
                if( this != resolveListener ) {
                    return;
                }
                resolveListener = null;
                // A malformed name still clears its pending entry but is not reported.
                if( null != pendingServices.remove(serviceInfo.getServiceName().toLowerCase(Locale.US)) && validName) {
                    notifyRaopService(raopServiceInfo);
                }
            }
            
            handler.removeMessages(MSG_RESOLVE_TIMEOUT);
            if( !handler.hasMessages(MSG_RESOLVE)) {
                handler.sendEmptyMessage(MSG_RESOLVE);
            }
        }

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            log.trace("serviceInfo:<{}> errorCode:{} this:{}", serviceInfo, errorCode, this);
            int nextResolve = 0;

            synchronized (pendingServices) {
                if( this != resolveListener ) {
                    return;
                }
                resolveListener = null;
            }

            // The same retry rule as the AirPlay listener: these two codes keep the entry for a
            // retry after 5 s, and other codes drop it.
            switch(errorCode) {
                case NsdManager.FAILURE_ALREADY_ACTIVE:
                case NsdManager.FAILURE_MAX_LIMIT: {
                    nextResolve = 5*1000;
                } break;
                
                default:{
                    removeService(serviceInfo);
                } break;
            }
            
            handler.removeMessages(MSG_RESOLVE_TIMEOUT);
            handler.removeMessages(MSG_RESOLVE);
            handler.sendEmptyMessageDelayed(MSG_RESOLVE, nextResolve);
        }
    };
}
