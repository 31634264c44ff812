package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galsario.m360.MainActivity;
import com.galsario.m360.oobe.FirstActivity;
import com.galsario.m360.oobe.FirstOOBEActivity;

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
 *   tap TEXT | type TEXT | back | menu TITLE | wait SECONDS | quit
 * Options (system properties set by StartApp): app.start=oobe|main starts behind the genuineness
 * check at the first-run setup or the main screen (a try; the check itself stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    static volatile boolean started;

    private Host host;
    private int shot;

    @Test
    public void run() throws Exception {
        started = true;
        host = new Host();
        String start = System.getProperty("app.start", "");
        Class<? extends Activity> first = "oobe".equals(start) ? FirstOOBEActivity.class
                : "main".equals(start) ? MainActivity.class : FirstActivity.class;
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
            case "menu":
                done = host.menu(arg);
                break;
            case "wait":
                host.waitFor((long) (Double.parseDouble(arg.isEmpty() ? "1" : arg) * 1000));
                break;
            case "quit":
                return;
            default:
                System.out.println("? actions: tap TEXT | type TEXT | back | menu TITLE | wait SECONDS | quit");
                continue;
            }
            if (!done) {
                System.out.println("? nothing on the screen answers \"" + arg + "\"");
            }
            host.waitFor(300);
            show(line);
        }
    }

    private void show(String after) {
        System.out.println();
        System.out.println(">>> " + after);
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
