/*
 * Drives the app's activities as a stack of Robolectric controllers. launch pauses the current
 * top, sets up the new activity and then stops the old one. settle alternates draining the main
 * looper with step, which runs started services on the bound AppService, launches in-app
 * activities and records them for result, answers or logs outside intents, and tears down
 * finishing activities, handing their results back. The screen methods walk the view tree of the
 * top dialog, else the top activity, both to print it and to find what to tap, type into or swipe.
 * waitFor advances real time and the looper clock together.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.galsario.m360.AppService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part (what Android itself does for the app) under Robolectric: binds AppService,
 * delivers the intents the app sends to it, starts the activities the app asks for and hands their
 * results back, and lets a person or a test look at the screen and act on it. It holds no app logic.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppService service;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private boolean grantsScreenCapture;
    public final List<String> log = new ArrayList<>();

    public Host() {
        // The device's own id and camera, as a phone has them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9c2a7be4d01856");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        service = Robolectric.buildService(AppService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                service.onBind(new Intent(app, AppService.class)));
    }

    public Activity start(Class<? extends Activity> activityClass) {
        return launch(new Intent(app, activityClass));
    }

    private Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null) {
                previous.pause();
            }
            stack.add(controller);
            controller.setup();
            // The device is on a network: a receiver registered for connectivity hears of it (the
            // system's sticky broadcast, which Robolectric would deliver inside onCreate).
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            if (previous != null && !previous.get().isFinishing()) {
                previous.stop();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs what is due on the main thread, then answers starts, service intents and finishes. */
    public void settle() {
        // settle makes at most 50 rounds of idle plus one step; whatever is still pending waits
        // for the next settle, where Android would keep dispatching.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                return;
            }
        }
    }

    private boolean step() {
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent != null) {
            if (serviceIntent.getAction() != null) {
                log.add("[service] " + serviceIntent.getComponent().getShortClassName() + " " + describe(serviceIntent));
            }
            if (serviceIntent.getComponent() != null
                    && AppService.class.getName().equals(serviceIntent.getComponent().getClassName())) {
                service.onStartCommand(serviceIntent, 0, 0);
            }
            return true;
        }
        Activity top = top();
        if (top != null) {
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(app).getNextStartedActivity();
                Intent intent = started.intent;
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    Activity next = launch(intent);
                    requesters.add(new Request(top, intent, started.requestCode, next));
                    return true;
                }
                if (grantsScreenCapture && ((android.media.projection.MediaProjectionManager) app
                        .getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent().filterEquals(intent)) {
                    log.add("[system] screen capture granted");
                    shadowOf(top).receiveResult(intent, Activity.RESULT_OK, ScreenCapture.grant());
                    return true;
                }
                // An intent for another app, or screen capture before grantScreenCapture, is only
                // logged. Nothing starts and the requester never gets a result, where Android
                // would start the matching activity.
                log.add("[system] " + describe(intent));
                return true;
            }
        }
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().isFinishing()) {
                finish(controller);
                return true;
            }
        }
        return false;
    }

    private static final class Request {
        final Activity requester;
        final Intent intent;
        final int requestCode;
        final Activity started;

        Request(Activity requester, Intent intent, int requestCode, Activity started) {
            this.requester = requester;
            this.intent = intent;
            this.requestCode = requestCode;
            this.started = started;
        }
    }

    private final List<Request> requesters = new ArrayList<>();

    private void finish(ActivityController<? extends Activity> controller) {
        boolean wasTop = controller.get() == top();
        stack.remove(controller);
        Activity finished = controller.get();
        controller.pause().stop().destroy();
        for (Request request : new ArrayList<>(requesters)) {
            if (request.started == finished) {
                requesters.remove(request);
                if (request.requestCode >= 0 && !request.requester.isFinishing() && stack.size() > 0
                        && top() == request.requester) {
                    shadowOf(request.requester).receiveResult(request.intent,
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
            }
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** From now on the system's screen-capture dialog is answered "Start now": RESULT_OK with a projection (ScreenCapture). */
    public void grantScreenCapture() {
        grantsScreenCapture = true;
    }

    /**
     * The network's part of NSD: a service of the type (e.g. "_airplay._tcp") appears to the app's
     * discovery, and is resolved to the address, port and TXT record when the app asks. Returns
     * false when no discovery of that type runs or the app does not ask to resolve in time.
     */
    public boolean announce(String type, String name, String address, int port, java.util.Map<String, String> txt) {
        android.net.nsd.NsdManager nsd = (android.net.nsd.NsdManager) app.getSystemService(android.content.Context.NSD_SERVICE);
        List<android.net.nsd.NsdManager.DiscoveryListener> discovering = shadowOf(nsd).getDiscoveryListeners(type);
        if (discovering == null || discovering.isEmpty()) {
            return false;
        }
        android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type + ".");
        for (android.net.nsd.NsdManager.DiscoveryListener listener : discovering) {
            listener.onServiceFound(found);
        }
        long end = System.currentTimeMillis() + 5000;
        List<android.net.nsd.NsdManager.ResolveListener> resolving;
        while ((resolving = shadowOf(nsd).getResolveListeners(found)) == null || resolving.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitFor(50);
        }
        android.net.nsd.NsdServiceInfo resolved = new android.net.nsd.NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type + ".");
        try {
            resolved.setHost(java.net.InetAddress.getByName(address));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        resolved.setPort(port);
        for (java.util.Map.Entry<String, String> entry : txt.entrySet()) {
            resolved.setAttribute(entry.getKey(), entry.getValue());
        }
        for (android.net.nsd.NsdManager.ResolveListener listener : resolving) {
            listener.onServiceResolved(resolved);
        }
        settle();
        return true;
    }

    /** The network's part of NSD: the service of the type leaves the network (the app's discovery hears it lost). */
    public void withdraw(String type, String name) {
        android.net.nsd.NsdManager nsd = (android.net.nsd.NsdManager) app.getSystemService(android.content.Context.NSD_SERVICE);
        android.net.nsd.NsdServiceInfo lost = new android.net.nsd.NsdServiceInfo();
        lost.setServiceName(name);
        lost.setServiceType(type + ".");
        List<android.net.nsd.NsdManager.DiscoveryListener> discovering = shadowOf(nsd).getDiscoveryListeners(type);
        for (android.net.nsd.NsdManager.DiscoveryListener listener : discovering == null ? List.<android.net.nsd.NsdManager.DiscoveryListener>of() : discovering) {
            listener.onServiceLost(lost);
        }
        settle();
    }

    /** The device turns: the system hands the new configuration to the running service and the activities. */
    public void rotate(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        android.content.res.Configuration config = app.getResources().getConfiguration();
        service.onConfigurationChanged(config);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            controller.configurationChange(config);
        }
        settle();
    }

    /** Waits (up to the timeout, letting time pass as waitFor does) until the condition holds. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitFor(50);
        }
        return true;
    }

    /** Closes a running session and waits until the app's NTP server lets go of its port (within its 3 s receive timeout). */
    public void closeSession() throws InterruptedException {
        service.requestClose();
        waitUntil(() -> !service.isSessionActive(), 5000);
        for (int i = 0; i < 50; i++) {
            try (java.net.DatagramSocket port = new java.net.DatagramSocket(7010)) {
                return;
            } catch (java.net.SocketException e) {
                Thread.sleep(100);
            }
        }
    }

    /** Lets real time pass while the app's threads work, keeping the main thread and its clock going. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** Waits (up to the timeout) until the screen shows the text. */
    public boolean waitForText(String text, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            if (screen().contains(text)) {
                return true;
            }
            waitFor(50);
        } while (System.currentTimeMillis() < end);
        return screen().contains(text);
    }

    public boolean finished() {
        settle();
        return stack.isEmpty();
    }

    // ---- looking at the screen ----

    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !shown.contains(dialog)) { // a managed dialog shown again is listed again
                shown.add(dialog);
            }
        }
        return shown;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            roots.add(dialogs.get(dialogs.size() - 1).getWindow().getDecorView());
        } else if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** What the screen shows: the activity, its menu, and the dialog on top. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top == null) {
            return "(the app has ended)\n";
        }
        out.append("== ").append(top.getClass().getSimpleName()).append(" ==\n");
        dump(top.getWindow().getDecorView(), out, "  ");
        Menu menu = shadowOf(top).getOptionsMenu();
        if (menu != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    items.append(" [").append(item.getTitle()).append(item.getActionView() != null ? " (working...)" : "").append(']');
                }
            }
            if (items.length() > 0) {
                out.append("  menu:").append(items).append('\n');
            }
        }
        for (Dialog dialog : dialogs()) {
            out.append("  -- dialog --\n");
            dump(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    View item = adapter.getView(i, null, list);
                    StringBuilder line = new StringBuilder();
                    dump(item, line, "");
                    out.append(indent).append("* ").append(line.toString().trim().replace("\n", " | ")).append('\n');
                }
            }
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if (view instanceof EditText) {
                out.append(indent).append("{").append(shown).append("}")
                        .append(text.getHint() != null && shown.length() == 0 ? " (" + text.getHint() + ")" : "")
                        .append(text.getError() != null ? " !" + text.getError() : "").append('\n');
            } else if (view instanceof CheckBox) {
                out.append(indent).append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(shown).append('\n');
            } else if (shown != null && shown.length() > 0) {
                boolean button = view.isClickable() && view instanceof android.widget.Button;
                out.append(indent).append(button ? "[" : "").append(shown.toString().trim()).append(button ? "]" : "").append('\n');
            }
        } else if (view.getContentDescription() != null && view.isClickable()) {
            out.append(indent).append("[").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof android.webkit.WebView) {
            String url = ((android.webkit.WebView) view).getUrl();
            out.append(indent).append("(web page ").append(url).append(")").append(assetText(url)).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!offPage(group, group.getChildAt(i))) {
                    dump(group.getChildAt(i), out, indent);
                }
            }
        }
    }

    /** A page the pager keeps beside the one it shows: not on the screen. */
    private static boolean offPage(ViewGroup group, View child) {
        return group instanceof ViewPager && group.getWidth() > 0
                && Math.round((float) child.getLeft() / group.getWidth()) != ((ViewPager) group).getCurrentItem();
    }

    /** The start of an app asset page's text, as the web view shows it. */
    private String assetText(String url) {
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return "";
        }
        try (java.io.InputStream in = app.getAssets().open(url.substring(prefix.length()))) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)
                    .replaceAll("(?s)<(head|style|script).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            return ": " + (text.length() > 200 ? text.substring(0, 200) + "..." : text);
        } catch (java.io.IOException e) {
            return ": (no such asset: " + e.getMessage() + ")";
        }
    }

    // ---- acting on the screen ----

    /** A finger swipe across the pager on the screen: "left" brings the next page, "right" the one before. */
    public boolean swipe(String direction) {
        for (View root : roots()) {
            ViewPager pager = pager(root);
            if (pager != null) {
                boolean left = !"right".equalsIgnoreCase(direction.trim());
                float y = pager.getHeight() / 2f;
                float from = pager.getWidth() * (left ? 0.9f : 0.1f);
                float to = pager.getWidth() * (left ? 0.1f : 0.9f);
                long t = android.os.SystemClock.uptimeMillis();
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
                for (int i = 1; i <= 10; i++) {
                    pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
                }
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
                settle();
                return true;
            }
        }
        return false;
    }

    private static ViewPager pager(View view) {
        if (view instanceof ViewPager && view.isShown()) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The action bar's Up button. */
    public boolean up() {
        for (View root : roots()) {
            View home = upButton(root);
            if (home != null) {
                home.performClick();
                settle();
                return true;
            }
        }
        return false;
    }

    private static View upButton(View view) {
        CharSequence description = view.getContentDescription();
        if (view.isShown() && view.isClickable() && description != null && description.toString().endsWith("Navigate up")) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = upButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view (button, list item, link) showing the text, else the notification's action button of that title. */
    public boolean tap(String text) {
        for (View root : roots()) {
            // A clickable match first; a plain text match only when nothing clickable shows the text.
            if (tapIn(root, text, true) || tapIn(root, text, false)) {
                settle();
                return true;
            }
        }
        return tapNotification(text);
    }

    /** The app's notification in the notification shade, or null. */
    public Notification notification() {
        // Only the first posted notification is reported, even when the app shows several.
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Taps the action button of the title in the app's notification: the system sends its PendingIntent. */
    public boolean tapNotification(String title) {
        Notification shown = notification();
        for (Notification.Action action : shown == null || shown.actions == null ? new Notification.Action[0] : shown.actions) {
            if (action.title.toString().equalsIgnoreCase(title.trim())) {
                try {
                    action.actionIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    return false;
                }
                settle();
                return true;
            }
        }
        return false;
    }

    private boolean tapIn(View view, String text, boolean clickableOnly) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, list);
                StringBuilder line = new StringBuilder();
                dump(item, line, "");
                if (line.toString().contains(text)) {
                    list.performItemClick(item, i, adapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
        if (matches(view, text)) {
            View target = view;
            while (target != null && !target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            if (target != null && target.isClickable() || !clickableOnly) {
                View hit = target != null && target.isClickable() ? target : view;
                if (hit.isEnabled()) { // a disabled view ignores the touch
                    // performClick calls the click listener directly, without the touch events a
                    // real tap delivers, so touch listeners and pressed states never see it.
                    hit.performClick();
                }
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!offPage(group, group.getChildAt(i)) && tapIn(group.getChildAt(i), text, clickableOnly)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence shown = ((TextView) view).getText();
            return shown != null && shown.toString().trim().equalsIgnoreCase(text.trim());
        }
        return view.getContentDescription() != null && view.getContentDescription().toString().equalsIgnoreCase(text.trim());
    }

    /** Types into the focused field, or the first field on the screen. */
    public boolean type(String text) {
        for (View root : roots()) {
            View focused = root.findFocus();
            EditText field = focused instanceof EditText ? (EditText) focused : firstField(root);
            if (field != null) {
                field.requestFocus();
                // The field's whole text is replaced in one change, where a keyboard commits
                // characters one at a time through the input connection.
                field.setText(text);
                settle();
                return true;
            }
        }
        return false;
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstField(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The keyboard's action key (Go, Done...) in the focused field. */
    public boolean enter() {
        for (View root : roots()) {
            View focused = root.findFocus();
            EditText field = focused instanceof EditText ? (EditText) focused : firstField(root);
            if (field != null) {
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                settle();
                return true;
            }
        }
        return false;
    }

    /** The Back key: the dialog on top when one shows, else the activity. */
    public void back() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** Picks the options menu item with the title. */
    public boolean menu(String title) {
        Activity top = top();
        Menu menu = top == null ? null : shadowOf(top).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title.trim())) {
                top.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                settle();
                return true;
            }
        }
        return false;
    }

    public static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            text.append(" \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)).append("\" -> ")
                    .append(inner == null ? "" : describe(inner));
        }
        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            text.append(" subject=\"").append(intent.getStringExtra(Intent.EXTRA_SUBJECT)).append('"');
        }
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            text.append(" text=\"").append(intent.getStringExtra(Intent.EXTRA_TEXT).replace("\n", " ")).append('"');
        }
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            text.append(" attachment=").append((Object) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        return text.toString();
    }
}
