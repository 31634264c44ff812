package stubs;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galsario.m360.MainActivity;
import com.galsario.m360.oobe.FirstActivity;
import com.galsario.m360.oobe.FirstOOBEActivity;
import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Runs the app from its launcher activity under Robolectric for a person: prints the screen, then
 * takes one action a line from standard input and prints the screen again.
 *   tap TEXT | type TEXT | enter | back | up | swipe left|right | menu TITLE | rotate landscape|portrait
 *   | off NAME | wait SECONDS | quit
 * Options (system properties set by StartApp): app.start=oobe|main starts behind the genuineness
 * check at the first-run setup or the main screen (a try; the check itself stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    static volatile boolean started;

    private Host host;
    private int shot;
    private Receiver published;
    private Receiver receiver;
    private boolean announced;
    private Receiver speaker;
    private boolean speakerAnnounced;

    @Test
    public void run() throws Exception {
        started = true;
        host = new Host();
        assistant();
        String start = System.getProperty("app.start", "");
        Class<? extends Activity> first = "oobe".equals(start) ? FirstOOBEActivity.class
                : "main".equals(start) ? MainActivity.class : FirstActivity.class;
        // --sessions=N: the app starts as after N mirroring sessions (its rating and share prompts count them).
        for (int i = Integer.getInteger("app.sessions", 0); i > 0; i--) {
            new com.galsario.m360.preference.AppPreferences(host.app).incrementSessionCount();
        }
        receiver();
        speaker();
        host.start(first);
        host.waitFor(first == FirstActivity.class ? 4000 : 1500);
        show("start");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!host.finished() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String verb = line.split("\\s+", 2)[0].toLowerCase();
            String arg = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
            boolean done = true;
            switch (verb) {
            case "tap":
                done = host.tap(arg);
                break;
            case "type":
                done = host.type(arg);
                break;
            case "back":
                host.back();
                break;
            case "enter":
                done = host.enter();
                break;
            case "up":
                done = host.up();
                break;
            case "swipe":
                done = host.swipe(arg);
                break;
            case "menu":
                done = host.menu(arg);
                break;
            case "rotate":
                done = arg.equalsIgnoreCase("landscape") || arg.equalsIgnoreCase("portrait");
                if (done) {
                    host.rotate(arg.equalsIgnoreCase("landscape"));
                }
                break;
            case "off":
                done = off(arg);
                break;
            case "wait":
                host.waitFor((long) (Double.parseDouble(arg.isEmpty() ? "1" : arg) * 1000));
                break;
            case "quit":
                return;
            default:
                System.out.println("? actions: tap TEXT | type TEXT | enter | back | up | swipe left|right | menu TITLE"
                        + " | rotate landscape|portrait | off NAME | wait SECONDS | quit");
                continue;
            }
            if (!done) {
                System.out.println("? nothing on the screen answers \"" + arg + "\"");
            }
            host.waitFor(300);
            show(line);
        }
    }

    /**
     * The connection assistant's side: the API server stand-in, which the app's API host setting
     * points at; --publish[=NAME] a receiver stand-in that is not announced on the network but
     * publishes its code (--code=CODE, else a random one) and QR code picture; --frame=PICTURE the camera's frame for the QR scanner.
     */
    private void assistant() throws Exception {
        ApiServer api = new ApiServer();
        System.setProperty(com.galsario.utils.AppInfoUtils.API_HOST_PROPERTY, api.host());
        String name = System.getProperty("app.publish");
        if (name != null) {
            published = new Receiver("true".equals(name) ? "Meeting Room" : name).start();
            AssistantPublisher code = new AssistantPublisher(System.getProperty("app.code"), published.name(), published.address(), published.port(), published.deviceId());
            code.publish(api.host());
            File qr = code.writeQrCode(new File(System.getProperty("app.out", "target"), "assistant-qr.png"));
            System.setProperty(CaptureActivity.FRAME_PROPERTY, qr.getPath());
            host.grantScreenCapture();
            System.out.println("receiver \"" + published.name() + "\" publishes code " + code.code + ", QR code picture " + qr.getPath());
        }
        if (System.getProperty("app.frame") != null) {
            System.setProperty(CaptureActivity.FRAME_PROPERTY, System.getProperty("app.frame"));
        }
    }

    /**
     * --receiver[=NAME] puts a receiver stand-in on the simulated network (default name "Living
     * Room"), --receiver-password=PW makes it ask for a password, --receiver-reject makes it refuse
     * to mirror. The host announces it (_airplay._tcp and _raop._tcp) once the app discovers, grants screen capture
     * when asked, and after each action prints what the receiver received.
     */
    private void receiver() throws Exception {
        String name = System.getProperty("app.receiver");
        if (name == null) {
            return;
        }
        receiver = new Receiver("true".equals(name) ? "Living Room" : name)
                .password(System.getProperty("app.receiver-password"))
                .reject(System.getProperty("app.receiver-reject") != null).start();
        host.grantScreenCapture();
    }

    /**
     * --speaker[=NAME] puts an audio-only receiver stand-in on the simulated network (default name
     * "Speaker"): the host announces just its _raop._tcp service, and after each action the command
     * prints what its RTSP side received. --speaker-password=PW makes it ask for a password,
     * --speaker-reject makes it refuse. --audio-source=N presets the app's audio source setting
     * (0 off, the app's default; 1 microphone; 2 internal audio, which needs root).
     */
    private void speaker() throws Exception {
        String source = System.getProperty("app.audio-source");
        if (source != null) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(com.galsario.m360.preference.AppPreferences.AUDIO_SOURCE_KEY, source).commit();
        }
        String name = System.getProperty("app.speaker");
        if (name != null) {
            speaker = new Receiver("true".equals(name) ? "Speaker" : name).password(System.getProperty("app.speaker-password")).start();
            speaker.audio.reject(System.getProperty("app.speaker-reject") != null);
        }
    }

    /**
     * off NAME: the receiver or speaker stand-in of that name is switched off as a device is: its
     * sockets close and its services leave the simulated network.
     */
    private boolean off(String name) {
        for (Receiver r : new Receiver[] {receiver, speaker, published}) {
            if (r != null && r.name().equalsIgnoreCase(name)) {
                r.stop();
                if (r != published) {
                    Network.withdraw(host, r, r == receiver);
                }
                // switched off, it is announced no more
                announced |= r == receiver;
                speakerAnnounced |= r == speaker;
                return true;
            }
        }
        return false;
    }

    private void show(String after) {
        System.out.println();
        System.out.println(">>> " + after);
        if (receiver != null && !announced) {
            announced = Network.announce(host, receiver, receiver.port(), receiver.audio.port());
        }
        if (receiver != null) {
            for (String event : receiver.newEvents()) {
                System.out.println("  [receiver] " + event);
            }
            if (receiver.streaming) {
                System.out.println("  [receiver] " + receiver.summary());
            }
        }
        if (speaker != null && !speakerAnnounced) {
            speakerAnnounced = Network.announce(host, speaker, 0, speaker.audio.port());
        }
        for (String event : speaker == null ? java.util.List.<String>of() : speaker.newEvents()) {
            System.out.println("  [speaker] " + event);
        }
        if (speaker != null && speaker.audio.recording) {
            System.out.println("  [speaker] audio: " + speaker.audio.frames + " frames so far" + (speaker.audio.silent ? " (silence)" : ""));
        }
        for (String event : published == null ? java.util.List.<String>of() : published.newEvents()) {
            System.out.println("  [receiver] " + event);
        }
        Notification notification = host.notification();
        if (notification != null) {
            StringBuilder line = new StringBuilder("  notification: ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                line.append(" [").append(action.title).append(']');
            }
            System.out.println(line);
        }
        for (String event : host.log) {
            System.out.println("  " + event);
        }
        host.log.clear();
        System.out.print(host.screen());
        savePng();
    }

    private void savePng() {
        Activity top = host.top();
        if (top == null || ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        View view = host.dialogs().isEmpty() ? top.getWindow().getDecorView()
                : host.dialogs().get(host.dialogs().size() - 1).getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("app.out", "target"), String.format("screen-%02d.png", ++shot));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("  (picture: " + file.getPath() + ")");
        } catch (Exception e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }
}
