/*
 * Robolectric tests of NsdDiscovery driven by hand through the shadow NsdManager. Helpers call the
 * registered discovery listeners' onServiceFound and onServiceLost, and answer or fail the latest
 * resolve listener the discovery asked for. The test listener puts each reported info, or a "name
 * removed" text, into a blocking queue that the assertions poll. setUp starts discovery with a
 * null address, so each test begins with a listener registered for both service types. Resolve
 * retries and timeouts are reached by advancing ShadowSystemClock, not by real waiting.
 */
package com.galsario.m360.bonjour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules NsdDiscovery's discovery rests on: TXT and RAOP name parsing, the resolve queue. */
@RunWith(RobolectricTestRunner.class)
public class NsdDiscoveryTest {

    private NsdManager nsd;
    private NsdDiscovery discovery;
    /**
     * poll() returns null at once when empty; poll with a timeout waits that long first.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        discovery = new NsdDiscovery(RuntimeEnvironment.getApplication());
        discovery.setListener(new DiscoveryService.DiscoveryListener() {
            public void onAirPlayService(DiscoveryService.AirPlayServiceInfo info) {
                heard.add(info);
            }

            public void onRaopService(DiscoveryService.RaopServiceInfo info) {
                heard.add(info);
            }

            public void onServiceRemoved(String name, String type) {
                heard.add(name + " removed");
            }
        });
        // Registers a discovery listener per service type, which the helpers below look up.
        discovery.start(null);
    }

    @After
    public void tearDown() {
        discovery.setListener(null);
        discovery.stop();
    }

    private static NsdServiceInfo info(String type, String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        // The trailing dot matches the form NSD gives found service types.
        info.setServiceType(type + ".");
        return info;
    }

    private void lost(String type, String name) {
        // Every listener registered for the type gets the loss.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(type)) {
            listener.onServiceLost(info(type, name));
        }
    }

    private NsdServiceInfo found(String type, String name) {
        NsdServiceInfo info = info(type, name);
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(type)) {
            // The same object is returned so its resolve listeners can be looked up with it.
            listener.onServiceFound(info);
        }
        return info;
    }

    private int resolves(NsdServiceInfo info) {
        List<NsdManager.ResolveListener> listeners = shadowOf(nsd).getResolveListeners(info);
        // The shadow gives null when no resolve was asked for this info.
        return listeners == null ? 0 : listeners.size();
    }

    /** The latest resolve the discovery asked for, once it has asked for the n-th (waits for it). */
    private NsdManager.ResolveListener resolving(NsdServiceInfo info, int n) throws InterruptedException {
        // Polls every 20 ms for up to 2 s; a null result means no n-th resolve had started by
        // then.
        for (int i = 0; i < 100 && resolves(info) < n; i++) {
            Thread.sleep(20);
        }
        List<NsdManager.ResolveListener> listeners = shadowOf(nsd).getResolveListeners(info);
        return resolves(info) < n ? null : listeners.get(listeners.size() - 1);
    }

    private NsdManager.ResolveListener resolving(NsdServiceInfo info) throws InterruptedException {
        return resolving(info, 1);
    }

    private Object resolve(NsdServiceInfo found, int port, String... txt) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(found.getServiceName());
        info.setServiceType(found.getServiceType());
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(port);
        // The varargs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < txt.length; i += 2) {
            info.setAttribute(txt[i], txt[i + 1]);
        }
        // Answers the latest resolve for the found service and returns what the listener reported
        // within 200 ms, or null if nothing was reported.
        resolving(found).onServiceResolved(info);
        return heard.poll(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void txtRecordsAndRaopNamesAreParsed() throws Exception {
        DiscoveryService.AirPlayServiceInfo tv = (DiscoveryService.AirPlayServiceInfo) resolve(found("_airplay._tcp", "TV"), 7100,
                "deviceid", "aa:bb:cc:dd:ee:01", "features", "0x5A7FFFF7,0x1E", "pw", "YES");
        assertEquals("TV", tv.name);
        assertEquals("aa:bb:cc:dd:ee:01", tv.deviceId);
        // Only the part before the comma counts: "0x5A7FFFF7,0x1E" gives 0x5A7FFFF7.
        assertEquals(0x5A7FFFF7, tv.features);
        assertTrue(tv.passwordRequired);
        DiscoveryService.AirPlayServiceInfo bare = (DiscoveryService.AirPlayServiceInfo) resolve(found("_airplay._tcp", "Bare"), 7100,
                "features", "0xFFFFFFFF", "pw", "true");
        // Without a deviceid record, the id is empty. "0xFFFFFFFF" still parses, to the int bit
        // pattern -1, and pw "true", unlike "YES", does not mark a password.
        assertEquals("", bare.deviceId);
        assertEquals(0xFFFFFFFF, bare.features);
        assertFalse(bare.passwordRequired);

        // The RAOP name splits on @: "a1b2c3d4e5f6" becomes the id A1:B2:C3:D4:E5:F6 in upper-case
        // pairs, "Speaker" becomes the name, and "@Hall" is dropped.
        DiscoveryService.RaopServiceInfo speaker = (DiscoveryService.RaopServiceInfo) resolve(found("_raop._tcp", "a1b2c3d4e5f6@Speaker@Hall"), 5000);
        assertEquals("Speaker", speaker.name);
        assertEquals("A1:B2:C3:D4:E5:F6", speaker.deviceId);
        assertEquals(5000, speaker.port);
        // A RAOP name with no @ reports nothing.
        assertNull(resolve(found("_raop._tcp", "Speaker"), 5000));
        lost("_raop._tcp", "A1B2C3D4E5F6@Speaker");
        lost("_raop._tcp", "Speaker");
        // The two losses give a single "Speaker removed" and nothing else.
        assertEquals("Speaker removed", heard.poll());
        assertNull(heard.poll());
    }

    @Test
    public void theResolveQueueGoesOnAfterAFailureOrATimeout() throws Exception {
        NsdServiceInfo busy = found("_airplay._tcp", "Busy");
        NsdServiceInfo broken = found("_airplay._tcp", "Broken");
        NsdServiceInfo silent = found("_airplay._tcp", "Silent");
        NsdServiceInfo last = found("_raop._tcp", "0A0B0C0D0E0F@Last");
        // one resolve at a time, oldest first; "already active" keeps it queued and retries in 5 s
        NsdManager.ResolveListener first = resolving(busy);
        // Broken has been found but is not asked for while Busy's resolve is pending.
        assertEquals(0, resolves(broken));
        first.onResolveFailed(busy, NsdManager.FAILURE_ALREADY_ACTIVE);
        // After 5 s on the app clock, Busy is asked for a second time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(resolving(busy, 2) != null);
        // a lost service still resolving is not reported
        lost("_airplay._tcp", "Busy");
        assertEquals("Busy removed", heard.poll());
        // Busy's answer comes after its loss, so nothing is reported.
        assertNull(resolve(busy, 7100));
        // a failed resolve drops the service and the next one starts at once
        resolving(broken).onResolveFailed(broken, NsdManager.FAILURE_INTERNAL_ERROR);
        assertTrue(resolving(silent) != null);
        // a resolve that never answers ends after 15 s and the queue goes on
        assertEquals(0, resolves(last));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        // "0A0B0C0D0E0F@Last" resolves and is reported with the name Last.
        assertEquals("Last", ((DiscoveryService.RaopServiceInfo) resolve(last, 5000)).name);
    }

    @Test
    public void aLateAnswerAfterATimeoutLeavesTheNextResolveAlone() throws Exception {
        NsdServiceInfo slow = found("_airplay._tcp", "Slow");
        NsdServiceInfo next = found("_airplay._tcp", "Next");
        NsdServiceInfo third = found("_airplay._tcp", "Third");
        NsdManager.ResolveListener late = resolving(slow);
        // Slow's resolve times out after 15 s on the app clock, and Next's resolve starts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        assertTrue(resolving(next) != null);
        // Slow answers after its timeout: no second resolve starts beside Next's, and Next still times out
        late.onServiceResolved(slow);
        // Waits the full 2 s and finds no second resolve for Next.
        assertNull(resolving(next, 2));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        // Next reaches its own 15 s timeout, so Third is asked for.
        assertTrue(resolving(third) != null);
    }

    @Test
    public void aDiscoveryThatFailedToStartStartsOnTheNextStart() {
        for (String type : new String[] {"_airplay._tcp", "_raop._tcp"}) {
            // The listener setUp registered for this type.
            NsdManager.DiscoveryListener failed = shadowOf(nsd).getDiscoveryListeners(type).get(0);
            // the platform drops the listener before it reports the failure
            nsd.stopServiceDiscovery(failed);
            failed.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
        }
        // After both start failures, this start registers again, and each type ends up with
        // exactly one listener.
        discovery.start(null);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_airplay._tcp").size());
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_raop._tcp").size());
    }
}
