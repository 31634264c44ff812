/*
 * Plain JUnit tests of JmdnsDiscovery against a real JmDNS responder that Network.advertise sets
 * up on loopback for a password-protected stub receiver. The listener keeps the latest AirPlay
 * info, RAOP info and removed name in a concurrent map, with removals keyed by service type. The
 * helpers poll that map, or wait on the discovery object's monitor until its state and jmdns
 * fields reach what a test expects. The tests cover resolving and losing a receiver, a restart on
 * another address, and a stop that comes before the open task has created the instance.
 */
package com.galsario.m360.bonjour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;

import org.junit.After;
import org.junit.Test;

import stubs.Network;
import stubs.Receiver;

/** JmdnsDiscovery as a caller uses it, against a receiver's mDNS responder on the loopback interface. */
public class JmdnsDiscoveryTest {

    /**
     * The password makes the advertised records mark the receiver as needing one, as both resolved
     * infos assert.
     */
    private final Receiver receiver = new Receiver("Living Room").password("secret");
    private JmDNS responder;
    private final JmdnsDiscovery discovery = new JmdnsDiscovery(null);
    /**
     * Written by listener callbacks while the test thread reads it.
     */
    private final Map<String, Object> heard = new ConcurrentHashMap<>();

    @After
    public void tearDown() throws Exception {
        discovery.stop();
        if (responder != null) {
            responder.close();
        }
        receiver.stop();
        // wait(100) releases the monitor while waiting, so discovery code synchronized on the same
        // object can reach CLOSED; 300 tries cap the wait near 30 s.
        synchronized (discovery) {
            for (int i = 0; i < 300 && discovery.state != JmdnsDiscovery.State.CLOSED; i++) {
                discovery.wait(100);
            }
        }
    }

    /** Waits until what was last heard under the key says the text. */
    private boolean waitFor(String key, String text) throws InterruptedException {
        // String.valueOf turns an absent key into "null"; this polls every 50 ms for up to about
        // 15 s.
        for (int i = 0; i < 300 && !String.valueOf(heard.get(key)).contains(text); i++) {
            Thread.sleep(50);
        }
        return String.valueOf(heard.get(key)).contains(text);
    }

    /** Waits until discovery is open on the address. */
    private boolean openOn(InetAddress address) throws Exception {
        synchronized (discovery) {
            // The && reads jmdns only once the state is OPENED; after about 30 s the loop gives
            // up, and the result is checked again under the same lock.
            for (int i = 0; i < 300 && !(discovery.state == JmdnsDiscovery.State.OPENED && address.equals(discovery.jmdns.getInetAddress())); i++) {
                discovery.wait(100);
            }
            return discovery.state == JmdnsDiscovery.State.OPENED && address.equals(discovery.jmdns.getInetAddress());
        }
    }

    /** Waits until discovery has stayed closed for the time in ms. */
    private boolean closedFor(long millis) throws Exception {
        long since = System.currentTimeMillis();
        // since is reset whenever discovery is open or still holds an instance, so this returns
        // true only after millis of unbroken closure, and false if that never happens within 40 s;
        // with 2000, a reopen 1.5 s into the closed time starts the 2 s count over.
        for (long end = since + 40000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (discovery) {
                if (discovery.state != JmdnsDiscovery.State.CLOSED || discovery.jmdns != null) {
                    since = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - since >= millis) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listsResolvesAndLosesReceiversOnLoopbackMdns() throws Exception {
        receiver.start();
        int audioPort = receiver.audio.port();
        responder = Network.advertise(receiver, receiver.port(), audioPort);
        // Removals are stored under their type, so the AirPlay and RAOP losses of one name are
        // seen separately.
        discovery.setListener(new DiscoveryService.DiscoveryListener() {
            public void onAirPlayService(DiscoveryService.AirPlayServiceInfo info) {
                heard.put("airplay", info);
            }

            public void onRaopService(DiscoveryService.RaopServiceInfo info) {
                heard.put("raop", info);
            }

            public void onServiceRemoved(String name, String type) {
                heard.put(type, name);
            }
        });
        discovery.start(InetAddress.getByName("127.0.0.1"));

        // Waits until the AirPlay info's text form shows features:0x80, the value checked below.
        assertTrue(waitFor("airplay", "features:0x80"));
        DiscoveryService.AirPlayServiceInfo video = (DiscoveryService.AirPlayServiceInfo) heard.get("airplay");
        assertEquals("Living Room", video.name);
        assertEquals("127.0.0.1", video.address.getHostAddress());
        assertEquals(receiver.port(), video.port);
        assertEquals(receiver.deviceId(), video.deviceId);
        assertEquals(0x80, video.features);
        assertTrue(video.passwordRequired);
        assertTrue(waitFor("raop", "encryption:1"));
        DiscoveryService.RaopServiceInfo audio = (DiscoveryService.RaopServiceInfo) heard.get("raop");
        assertEquals("Living Room", audio.name);
        assertEquals(receiver.deviceId(), audio.deviceId);
        assertEquals(audioPort, audio.port);
        assertEquals(44100, audio.sampleRate);
        // The codec field is a bit set, here with both flags on.
        assertEquals(DiscoveryService.RaopServiceInfo.CODEC_0 | DiscoveryService.RaopServiceInfo.CODEC_1, audio.codec);
        assertEquals(DiscoveryService.RaopServiceInfo.ENCRYPTION_0, audio.encryption);
        assertTrue(audio.udp && audio.passwordRequired);

        // the receiver leaves the network
        responder.close();
        // Cleared so tearDown does not close it a second time.
        responder = null;
        assertTrue(waitFor("_airplay._tcp.local.", "Living Room"));
        assertTrue(waitFor("_raop._tcp.local.", "Living Room"));

        discovery.stop();
        synchronized (discovery) {
            while (discovery.state != JmdnsDiscovery.State.CLOSED) {
                discovery.wait(100);
            }
        }
        // Once closed, the discovery holds no JmDNS instance.
        assertNull(discovery.jmdns);
    }

    @Test
    public void aNewAddressReopensDiscoveryOnIt() throws Exception {
        InetAddress first = InetAddress.getByName("127.0.0.2");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        receiver.start();
        responder = Network.advertise(receiver, receiver.port(), receiver.audio.port());
        discovery.start(first);
        assertTrue(openOn(first));
        discovery.start(loopback);
        assertTrue(openOn(loopback));
    }

    @Test
    public void aStopBeforeTheInstanceIsCreatedClosesIt() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        receiver.start();
        responder = Network.advertise(receiver, receiver.port(), receiver.audio.port());
        // the starts and the stop all come before the open task has created the instance
        synchronized (discovery) {
            discovery.start(loopback);
            discovery.start(loopback);
            discovery.stop();
        }
        // Discovery must stay closed, with no instance, for 2 s without a break.
        assertTrue(closedFor(2000));
    }
}
