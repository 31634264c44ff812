package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's entry: runs the app under Robolectric (AppRun) with the stand-ins. Options are
 * "--name=value" pairs turned into system properties "app.name" (see AppRun). It tries Robolectric's
 * native graphics first (for the PNG of the screen) and runs without them where they do not load.
 */
public class StartApp {

    public static void main(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("--")) {
                int eq = arg.indexOf('=');
                System.setProperty("app." + (eq < 0 ? arg.substring(2) : arg.substring(2, eq)), eq < 0 ? "true" : arg.substring(eq + 1));
            }
        }
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = new JUnitCore().run(AppRun.class);
        if (!result.wasSuccessful() && !AppRun.started) {
            System.out.println("(native graphics did not load here: no PNG of the screen)");
            System.setProperty("robolectric.graphicsMode", "LEGACY");
            result = new JUnitCore().run(AppRun.class);
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
