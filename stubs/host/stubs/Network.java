package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stands in for the local network's service announcements (DNS-SD), which a receiver device makes:
 * its {@code _airplay._tcp} service (its name, the mirroring port, TXT deviceid, features, pw) and
 * its {@code _raop._tcp} service ({@code <MAC without colons>@<name>}, the audio port). They reach
 * the app either through the host's NSD (Robolectric's NsdManager, {@link Host#announce} /
 * {@link Host#withdraw}) or on real mDNS, a JmDNS responder bound to 127.0.0.1 (mDNS stays on the
 * loopback interface). A port of 0 means the receiver does not offer that service.
 */
public final class Network {

    public static final String AIRPLAY = "_airplay._tcp";
    public static final String RAOP = "_raop._tcp";

    private Network() {
    }

    /** The TXT record of a receiver's _raop._tcp service. */
    public static Map<String, String> raopTxt(Receiver r) {
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("ch", "2");
        txt.put("cn", "0,1");
        txt.put("et", "0");
        txt.put("sr", "44100");
        txt.put("ss", "16");
        txt.put("tp", "UDP");
        txt.put("pw", r.password() != null ? "yes" : "no");
        return txt;
    }

    /** The receiver appears to the app's NSD discovery; false when the app did not resolve a record. */
    public static boolean announce(Host host, Receiver r, int videoPort, int audioPort) {
        boolean ok = true;
        if (videoPort > 0) {
            ok = host.announce(AIRPLAY, r.name(), r.address(), videoPort, r.txt());
        }
        if (audioPort > 0) {
            ok &= host.announce(RAOP, r.audio.serviceName(), r.address(), audioPort, raopTxt(r));
        }
        return ok;
    }

    /** The receiver's services leave the app's NSD discovery (its _airplay._tcp one too when it has video). */
    public static void withdraw(Host host, Receiver r, boolean video) {
        if (video) {
            host.withdraw(AIRPLAY, r.name());
        }
        host.withdraw(RAOP, r.audio.serviceName());
    }

    /** The receiver's mDNS responder on 127.0.0.1 with its services registered; close() withdraws them. */
    public static JmDNS advertise(Receiver r, int videoPort, int audioPort) throws IOException {
        JmDNS mdns = JmDNS.create(InetAddress.getByName(Receiver.ADDRESS), "receiver-" + r.deviceId().replace(":", ""));
        if (videoPort > 0) {
            mdns.registerService(ServiceInfo.create(AIRPLAY + ".local.", r.name(), videoPort, 0, 0, r.txt()));
        }
        if (audioPort > 0) {
            mdns.registerService(ServiceInfo.create(RAOP + ".local.", r.audio.serviceName(), audioPort, 0, 0, raopTxt(r)));
        }
        return mdns;
    }
}
