package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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

    /** Answers an activity start that is not one of the app's own activities (the system's part). */
    public interface SystemActivity {
        /** Returns true when it handled the request. */
        boolean onStart(Host host, Activity requester, Intent intent, int requestCode);
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppService service;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<SystemActivity> systemActivities = new ArrayList<>();
    public final List<String> log = new ArrayList<>();

    public Host() {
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
                for (SystemActivity system : systemActivities) {
                    if (system.onStart(this, top, intent, started.requestCode)) {
                        return true;
                    }
                }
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

    /** Hands a result back to the activity that asked for it, as the system does. */
    public void deliverResult(Activity requester, Intent request, int resultCode, Intent data) {
        shadowOf(requester).receiveResult(request, resultCode, data);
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
            if (dialog.isShowing()) {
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
            out.append(indent).append("(web page ").append(url).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out, indent);
            }
        }
    }

    // ---- acting on the screen ----

    /** Taps the view (button, list item, link) showing the text. */
    public boolean tap(String text) {
        for (View root : roots()) {
            if (tapIn(root, text)) {
                settle();
                return true;
            }
        }
        return false;
    }

    private boolean tapIn(View view, String text) {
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
            (target != null && target.isClickable() ? target : view).performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapIn(group.getChildAt(i), text)) {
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
