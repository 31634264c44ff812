/*
 * Robolectric tests of the main screen's receiver list, run through the stub Host, Network and
 * Receiver helpers that drive MainActivity and feed it NSD announcements. The first test checks
 * the empty-list text and its help dialog. It then checks that announced receivers appear sorted
 * by name with the right audio and video icons, and that withdrawing their services empties the
 * list again. The second test checks that the Refresh menu item, or a connectivity broadcast with
 * a new local address, replaces the AirPlay discovery listener, while a broadcast with an
 * unchanged address keeps it. setUp gives every test two running stub receivers and a started
 * activity, and tearDown stops both receivers.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galsario.m360.dialog.HelpDialog;
import com.galsario.m360.recent.dao.RecentDeviceEntry;
import com.galsario.m360.tx.promethean.R;
import com.galsario.utils.NetworkUtils;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.Host;
import stubs.Network;
import stubs.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ReceiversListTest {

    /**
     * Shown when the list has no entries; tests look for it in the screen text and tap it to open
     * the help dialog.
     */
    private static final String EMPTY = "No receiver found on this network. Tap here to see how to connect.";

    private Host host;
    private Receiver living;
    private Receiver kitchen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Both receivers run before host.start, but the list stays empty until Network.announce
        // reports them.
        living = new Receiver("Living Room").start();
        kitchen = new Receiver("Kitchen").start();
        host.start(MainActivity.class);
    }

    @After
    public void tearDown() {
        living.stop();
        kitchen.stop();
    }

    private void roundEnds() {
        // Advances the main looper's clock by 5 s with no real waiting, then lets the host settle,
        // so the assertions that follow see the round finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
    }

    private ListView list() {
        return (ListView) host.top().findViewById(R.id.main_display_list);
    }

    private View item(int position) {
        // A null convertView makes the adapter build a fresh row, so the icon visibility reflects
        // the item now at that position.
        return list().getAdapter().getView(position, null, list());
    }

    private NsdManager.DiscoveryListener discovering() {
        // The first AirPlay listener the app registered with the shadow NsdManager; tests compare
        // it by identity, so a different object means discovery was restarted.
        return shadowOf((NsdManager) host.app.getSystemService(Context.NSD_SERVICE)).getDiscoveryListeners(Network.AIRPLAY).get(0);
    }

    @Test
    public void announcedReceiversFillTheListOnceEachSortedByNameAndLeaveIt() {
        // neither the list nor the empty view before the first probe round ends
        assertFalse(host.screen().contains(EMPTY));
        roundEnds();
        assertTrue(host.screen(), host.screen().contains(EMPTY));
        InetAddress local = NetworkUtils.getLocalAddress(host.app);
        // The local address can be null in this environment, so the address text is checked only
        // when one exists.
        if (local != null) {
            assertTrue(host.screen().contains(local.getHostAddress()));
        }
        assertTrue(host.tap(EMPTY));
        assertTrue(host.top().getFragmentManager().findFragmentByTag("DIALOG_HELP") instanceof HelpDialog);
        assertEquals(1, host.dialogs().size());
        // Closes the help dialog before any receiver is announced.
        host.back();

        int audioPort = living.audio.port();
        // Living Room is announced with its audio port, the other two with audio port 0; "attic"
        // is a receiver that was never started, announced on port 7000.
        assertTrue(Network.announce(host, living, living.port(), audioPort));
        assertTrue(Network.announce(host, kitchen, kitchen.port(), 0));
        assertTrue(Network.announce(host, new Receiver("attic"), 7000, 0));
        String screen = host.screen();
        assertFalse(screen.contains(EMPTY));
        // String order: capitals first
        assertTrue(screen, screen.matches("(?s).*\\* Kitchen\n\\s*\\* Living Room\n\\s*\\* attic\n.*"));
        // Index 1 is Living Room, the middle of Kitchen, Living Room, attic; its entry holds both
        // the video and the audio port.
        RecentDeviceEntry both = (RecentDeviceEntry) list().getAdapter().getItem(1);
        assertEquals(living.port(), both.getVideoPort());
        assertEquals(audioPort, both.getAudioPort());
        assertEquals(living.deviceId(), both.getDeviceId());
        assertEquals("127.0.0.1", both.getAddress());
        assertEquals(View.VISIBLE, item(1).findViewById(R.id.item_icon_audio).getVisibility());
        assertEquals(View.VISIBLE, item(1).findViewById(R.id.item_icon_video).getVisibility());
        // Kitchen, at index 0, was announced with audio port 0, so its row hides the audio icon.
        assertEquals(View.GONE, item(0).findViewById(R.id.item_icon_audio).getVisibility());

        // Only Living Room's RAOP service is withdrawn, yet the count below is 0, so losing that
        // one service drops its entry.
        host.withdraw(Network.RAOP, living.audio.serviceName());
        host.withdraw(Network.AIRPLAY, "Kitchen");
        host.withdraw(Network.AIRPLAY, "attic");
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(host.screen().contains(EMPTY));
    }

    @Test
    public void refreshAndAChangedAddressRestartDiscovery() throws Exception {
        roundEnds();
        // Kept so the check after Refresh can prove a new listener was installed.
        NsdManager.DiscoveryListener first = discovering();
        assertTrue(host.menu("Refresh"));
        // While the round runs, the menu label carries "(working...)"; it returns to plain
        // "Refresh" once roundEnds lets the round finish.
        assertTrue(host.screen(), host.screen().contains("[Refresh (working...)]"));
        assertNotSame(first, discovering());
        roundEnds();
        assertTrue(host.screen().contains("[Refresh]"));

        // the device joins a Wi-Fi network with another address
        assertTrue(Network.announce(host, kitchen, kitchen.port(), 0));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Android reports SSIDs wrapped in double quotes; the screen shows this one as Home
        // without them.
        shadowOf(wifi).setSSID("\"Home\"");
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        first = discovering();
        // Connected Wi-Fi with a new address: discovery restarts and the list is emptied.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertTrue(host.screen(), host.screen().contains("127.0.0.1 (Home)"));
        assertNotSame(first, discovering());
        assertEquals(0, list().getAdapter().getCount());
        // the same address again: discovery goes on
        first = discovering();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertSame(first, discovering());
    }
}
