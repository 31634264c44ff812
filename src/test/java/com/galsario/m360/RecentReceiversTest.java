/*
 * Robolectric tests of the recent-receivers grid on the main screen. One test holds a session with
 * a stub receiver and checks that the receiver then appears in the grid with the online icon. The
 * icon stays on while the receiver answers probe rounds and turns off once it is stopped and
 * withdrawn. The other test fills a RecentStore before the activity starts and checks which stored
 * entries the grid shows and how an announcement updates the entry with the same device id. It
 * also checks that tapping an audio-only entry starts recording on that receiver's audio port.
 * setUp only builds the host and a receiver, so each test starts MainActivity itself after its own
 * preparation, and tearDown closes any session before stopping the receiver.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.recent.RecentStore;
import com.galsario.m360.recent.dao.RecentDeviceEntry;
import com.galsario.m360.tx.promethean.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Network;
import stubs.Receiver;

@RunWith(RobolectricTestRunner.class)
public class RecentReceiversTest {

    private Host host;
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        receiver = new Receiver("Living Room").start();
    }

    @After
    public void tearDown() throws Exception {
        host.closeSession();
        receiver.stop();
    }

    private GridView grid() {
        return (GridView) host.top().findViewById(R.id.main_recent_grid);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Reads the names in adapter order, which is the grid's display order.
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            names.add(((RecentDeviceEntry) grid().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Whether the grid's item shows the online icon. */
    private boolean online(int position) {
        // A null convertView gives a freshly bound row; the cast throws ClassCastException if the
        // icon's drawable is not a BitmapDrawable.
        ImageView icon = (ImageView) grid().getAdapter().getView(position, null, grid()).findViewById(R.id.item_icon);
        // sameAs compares size, configuration and pixels, so this is true only while the row shows
        // ic_server_on.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(host.app.getResources(), R.drawable.ic_server_on));
    }

    /** 41 s of the app's clock: a whole probe round starts and ends in it, its probes answered in real time. */
    private void nextRound() {
        // Each step advances the app's clock by 1 s, then waits 60 ms of real time for the
        // receiver's answers; the 41 steps take about 2.5 s of real time.
        for (int i = 0; i < 41; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.waitFor(60);
        }
    }

    /**
     * Every entry gets the loopback address; use count orders entries, and lastSeen orders equal
     * counts, as the test below asserts.
     */
    private static RecentDeviceEntry entry(String name, String deviceId, int videoPort, int audioPort, int useCount, long lastSeen) {
        RecentDeviceEntry entry = new RecentDeviceEntry();
        entry.setName(name);
        entry.setDeviceId(deviceId);
        entry.setAddress("127.0.0.1");
        entry.setVideoPort(videoPort);
        entry.setAudioPort(audioPort);
        entry.setUseCount(useCount);
        entry.setLastSeen(lastSeen);
        return entry;
    }

    @Test
    public void aSessionsReceiverShowsInTheGridOnWhileItAnswersProbes() {
        // Granted before the activity starts, since the tap below is expected to open a session.
        host.grantScreenCapture();
        host.start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
        // With nothing stored, the grid is empty and its heading is hidden.
        assertEquals(0, grid().getAdapter().getCount());
        assertFalse(host.screen().contains("Recent receivers"));
        assertTrue(Network.announce(host, receiver, receiver.port(), 0));
        assertTrue(host.tap("Living Room"));
        // A heartbeat reaching the receiver shows the session is running.
        assertTrue(host.waitUntil(() -> receiver.heartbeats() > 0, 10000));
        host.service.requestClose();
        assertTrue(host.waitUntil(() -> !host.service.isSessionActive(), 5000));

        // The heading appears once the session has ended, with the session's receiver as the only
        // entry.
        assertTrue(host.screen(), host.waitForText("Recent receivers", 3000));
        assertEquals(List.of("Living Room"), shown());
        assertTrue(online(0));
        // The result is discarded, so the check after nextRound reads only what the second call
        // returns, which must include a probe carrying DeviceName.
        receiver.newEvents();
        nextRound();
        assertTrue(receiver.newEvents().toString().contains("probe: DeviceName="));
        assertTrue(online(0));
        // Stopped and withdrawn, the receiver misses the next round's probe and its icon turns
        // off.
        receiver.stop();
        host.withdraw(Network.AIRPLAY, "Living Room");
        nextRound();
        assertFalse(online(0));
    }

    @Test
    public void theMostUsedLoadAndDiscoveryOrATapReachesAStoredReceiver() throws Exception {
        Receiver porch = new Receiver("Porch").start();
        try {
            RecentStore store = new RecentStore(host.app);
            // Filled before the activity starts, so the grid loads these entries when it opens.
            store.open();
            store.insert(entry("Den", "02:00:00:00:00:01", 0, 0, 1, 1));
            store.insert(entry("Hall", "02:00:00:00:00:02", 0, 0, 5, 1));
            store.insert(entry("Old name", receiver.deviceId(), 1, 5000, 3, 1));
            store.insert(entry("Porch", "02:00:00:00:00:04", 0, porch.audio.port(), 4, 1));
            store.insert(entry("Loft", "02:00:00:00:00:05", 0, 0, 5, 2));
            // a device id is stored once
            assertEquals(-1, store.insert(entry("Hall", "02:00:00:00:00:02", 0, 0, 9, 9)));

            // Use counts are Den 1, Old name 3, Porch 4, Hall 5 seen at 1 and Loft 5 seen at 2, so
            // Loft comes before Hall and Den, the least used, is left out.
            host.start(MainActivity.class);
            host.settle();
            // the 4 most used, equal counts the latest seen first
            assertEquals(List.of("Loft", "Hall", "Porch", "Old name"), shown());
            // No receiver has been announced yet, so Old name's icon is off.
            assertFalse(online(3));

            // The password lets the test check afterwards that the stored entry picked up the
            // flag.
            receiver.password("pw");
            assertTrue(Network.announce(host, receiver, receiver.port(), 0));
            // Matched by device id, the "Old name" entry takes the announced name and video port,
            // keeps audio port 5000 because the announcement carried 0, gets the password flag and
            // keeps use count 3.
            RecentDeviceEntry stored = store.findByDeviceId(receiver.deviceId());
            assertEquals("Living Room", stored.getName());
            assertEquals(receiver.port(), stored.getVideoPort());
            assertEquals(5000, stored.getAudioPort());
            assertTrue(stored.isPasswordRequired());
            assertEquals(3, stored.getUseCount());
            // It stays in the fourth slot, now online.
            assertEquals("Living Room", shown().get(3));
            assertTrue(online(3));
            ListView list = (ListView) host.top().findViewById(R.id.main_display_list);
            // The display list's only entry is this receiver, with the stored audio port 5000 in
            // it.
            assertEquals(5000, ((RecentDeviceEntry) list.getAdapter().getItem(0)).getAudioPort());
            store.close();

            // an audio-only receiver is reached through its audio port (sound from the microphone)
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(AppPreferences.AUDIO_SOURCE_KEY, "1").commit();
            // Porch's entry has video port 0 and only an audio port, so the tap must reach the
            // audio stub, which starts recording.
            assertTrue(host.tap("Porch"));
            assertTrue(host.waitUntil(() -> porch.audio.recording, 5000));
        } finally {
            // Stops Porch even when an assertion fails, since tearDown only stops the other
            // receiver.
            porch.stop();
        }
    }
}
