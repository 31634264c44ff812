/*
 * Main screen that stacks a server-list fragment and a session fragment in the content view and
 * switches between them as the bound AppService reports session state. Binding in onCreate leads
 * to onServiceConnected, which registers the state listener; onStart adds it again when needed,
 * onStop removes it, and listenerRegistered records which side ran last. UiHandler takes state
 * messages carrying a SessionState in obj and a reason in arg1 and turns them into managed dialogs
 * and fragment transactions. Around this sit the options menu, one-time rating and share prompts,
 * and a support mail intent that attaches the current log file.
 */
package com.galsario.m360;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galsario.utils.AppInfoUtils;
import com.galsario.m360.dialog.RatingDialog;
import com.galsario.m360.dialog.ShareDialogFragment;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.preference.PreferenceViewActivity;
import com.galsario.m360.tx.promethean.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends android.support.v4.app.FragmentActivity {

    final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * These tags let onCreate find fragments the FragmentManager restored after recreation instead
     * of adding duplicates.
     */
    private static final String TAG_SERVERS = "SERVERS";
    private static final String TAG_SESSION = "SESSION";

    /**
     * Package-private so other classes in this package can post this code to uiHandler; obj must
     * hold an AppService.SessionState.
     */
    static final int EVENT_SERVER_STATE = (0);
    private static final int EVENT_CONTACT = (1);

    /**
     * Each flag is set after its first check, so the rating and share prompts are weighed at most
     * once per activity instance even though onStart runs on every return to the foreground.
     */
    private boolean ratingChecked = false;
    private boolean shareChecked = false;

    /**
     * Ids for managed dialogs: showDialog builds each one through onCreateDialog on first use, and
     * dismissDialog closes it by the same id.
     */
    private static final int DIALOG_PROGRESS = (100);
    private static final int DIALOG_CONNECTING = (101);
    private static final int DIALOG_CONNECT_FAILED = (102);
    private static final int DIALOG_CONNECTION_LOST = (103);
    private static final int DIALOG_CONNECT_INVALID = (104);
    private static final int DIALOG_CONNECTION_REJECT = (105);

    private class AppServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for an in-process binding to AppService's LocalBinder.
            appService = ((AppService.LocalBinder) service).getService();
            appService.addStateListener(serviceListener);
            listenerRegistered = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            appService = null;
        }

    }

    private MainFragment serverListFragment;
    private SessionFragment sessionFragment;

    /**
     * refreshing picks the spinning action view in onPrepareOptionsMenu; the refresh item sets
     * refreshPending, and it is cleared whenever the menu is prepared while refreshing is false.
     */
    boolean refreshing = false;
    boolean refreshPending = false;
    /**
     * True while serviceListener is added to the service, so onStart does not add it a second time
     * after onServiceConnected already did.
     */
    private boolean listenerRegistered = false;
    AppService appService = null;
    private AppServiceConnection serviceConnection = new AppServiceConnection();
    /**
     * It is created while the activity is constructed, so it handles messages on the main thread,
     * where dialogs and fragment transactions are allowed.
     */
    UiHandler uiHandler = new UiHandler();

    class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_SERVER_STATE: {
                AppService.SessionState state = (AppService.SessionState) msg.obj;
                // A message without a SessionState is dropped after a debug log.
                if (null == state) {
                    logger.debug("UI event EVENT_SERVER_STATE arg invalid");
                    return;
                }

                switch (state) {
                case STARTING: {
                    // STARTING with REASON_ABORT closes the connecting dialog; any other reason
                    // opens it.
                    if (msg.arg1 == AppService.StateListener.REASON_ABORT) {
                        try {
                            // dismissDialog throws for an id that was never shown, so each dialog
                            // call is wrapped on its own and one failure does not skip the next
                            // step.
                            dismissDialog(DIALOG_CONNECTING);
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            showDialog(DIALOG_CONNECTING);
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                }

                case STARTED: {
                    try {
                        dismissDialog(DIALOG_CONNECTING);
                    } catch (Exception ignored) {
                    }

                    try {
                        // commit throws IllegalStateException once the activity state has been
                        // saved; the warning is logged and the list page stays visible.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.hide(serverListFragment);
                        transaction.show(sessionFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        logger.warn("Failed to switch to session page {}",e.toString());
                    }
                    break;
                }

                case STOPPING: {
                    // No connection closes both progress dialogs and shows the invalid-connection
                    // alert; timeout shows connection lost; error closes the connecting dialog and
                    // shows the reject alert; any other reason shows the plain progress dialog,
                    // which STOPPED later closes.
                    switch (msg.arg1) {
                    case AppService.StateListener.REASON_NO_CONNECTION:
                        try {
                            dismissDialog(DIALOG_PROGRESS);
                        } catch (Exception ignored) {
                        }

                        try {
                            dismissDialog(DIALOG_CONNECTING);
                        } catch (Exception ignored) {
                        }

                        try {
                            showDialog(DIALOG_CONNECT_INVALID);
                        } catch (Exception ignored) {
                        }

                        break;
                    case AppService.StateListener.REASON_TIMEOUT:
                        try {
                            showDialog(DIALOG_CONNECTION_LOST);
                        } catch (Exception ignored) {
                        }
                        break;
                    case AppService.StateListener.REASON_REMOTE_STOP:
                        // not used
                        break;
                    case AppService.StateListener.REASON_ERROR:
                        try {
                            dismissDialog(DIALOG_CONNECTING);
                        } catch (Exception ignored) {
                        }

                        try {
                            showDialog(DIALOG_CONNECTION_REJECT);
                        } catch (Exception ignored) {
                        }
                        break;
                    default:
                        try {
                            showDialog(DIALOG_PROGRESS);
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                    break;
                }

                case STOPPED: {
                    // STOPPED closes both progress dialogs before returning to the list, since
                    // either may still be open from STARTING or STOPPING.
                    try {
                        dismissDialog(DIALOG_CONNECTING);
                    } catch (Exception ignored) {
                    }

                    try {
                        dismissDialog(DIALOG_PROGRESS);
                    } catch (Exception ignored) {
                    }

                    try {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.hide(sessionFragment);
                        transaction.show(serverListFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        logger.warn("Failed to switch back to server list page {}",e.toString());
                    }
                    break;
                }

                default:
                    break;
                }
                break;
            }

            case EVENT_CONTACT: {                
                // checkRating hands a message with this code to the rating dialog, so this path
                // reaches contactSupport even though the contact menu item is hidden.
                contactSupport();
                break;
            }

            default:
                logger.warn("Unsupported UI event {}",msg.what);
                break;
            }
        }
    }

    private AppService.StateListener serviceListener = new ActivityServiceStateForwarder(this);

    private MainFragment.StateListener stateListener = new ActivityStateListener(this);

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        // prepare action bar
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // setStateListener is called only on a newly built MainFragment, not on one found by tag.
        serverListFragment = (MainFragment) fragmentManager.findFragmentByTag(TAG_SERVERS);
        if (null == serverListFragment) {
            serverListFragment = new MainFragment();
            serverListFragment.setStateListener(stateListener);
            transaction.add(android.R.id.content, serverListFragment, TAG_SERVERS);
        }

        sessionFragment = (SessionFragment) fragmentManager.findFragmentByTag(TAG_SESSION);
        if (null == sessionFragment) {
            sessionFragment = new SessionFragment();
            transaction.add(android.R.id.content, sessionFragment, TAG_SESSION);
        }

        // Each creation, recreation included, starts with the list shown and the session hidden
        // until a STARTED event switches them.
        transaction.show(serverListFragment);
        transaction.hide(sessionFragment);

        transaction.commit();

        // Binding is asynchronous: appService stays null until onServiceConnected, and
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, AppService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");

        // The binding made in onCreate is released whether or not the service is connected now.
        unbindService(serviceConnection);
        appService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.trace("");

        // The share prompt is checked only when the rating prompt was not shown, so at most one
        // prompt appears per start.
        if (!checkRating()) {
            checkShare();
        }

        // Adds back the listener that onStop removed when the service is already bound; before the
        // first connection, onServiceConnected does this instead.
        if (null != appService && !listenerRegistered) {
            appService.addStateListener(serviceListener);
            listenerRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.trace("");

        // Removing the listener here keeps state events from reaching a stopped activity, and
        // clearing the flag lets onStart add it back.
        if (null != appService) {
            appService.removeStateListener(serviceListener);
            listenerRegistered = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The test item is hidden, so its throw in onOptionsItemSelected is reached only if it is
        // made visible.
        menu.findItem(R.id.menu_test).setVisible(false);

        menu.findItem(R.id.menu_refresh).setVisible(true);
        if (refreshing) {
            // While refreshing, the refresh item shows a progress layout in place of its icon.
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_refresh_progress);
        } else {
            menu.findItem(R.id.menu_refresh).setActionView(null);
            refreshPending = false;
        }

        menu.findItem(R.id.menu_share).setVisible(AppInfoUtils.isShareSupported());

        // hide contact support option
        menu.findItem(R.id.menu_contact).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_test: {
            throw new UnsupportedOperationException();
        }

        case R.id.menu_refresh: {
            // Starts discovery again in the list fragment and marks the refresh as requested from
            // the menu.
            serverListFragment.restartDiscovery();
            refreshPending = true;

            break;
        }

        case R.id.menu_setting: {
            startActivity(new Intent(this, PreferenceViewActivity.class));
            break;
        }

        case R.id.menu_share: {
            ShareDialogFragment.shareApp(this);
            break;
        }

        case R.id.menu_contact: {
            contactSupport();
            break;
        }

        case R.id.menu_exit: {
            // Sends the CLOSE action to AppService through a PendingIntent, then finishes; if the
            // intent was cancelled, the stack trace is printed and the activity still finishes.
            PendingIntent service = PendingIntent.getService(this, 0, new Intent(this, AppService.class).setAction("com.galsario.m360.action.CLOSE"), 0);

            try {
                service.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

            this.finish();
            break;
        }

        default:
            break;
        }

        // Every item, handled or not, also goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        logger.trace("");
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // showDialog calls this the first time an id is used; unknown ids get null.
        logger.trace("id:{} args:{}",id,args);

        Dialog dialog = null;
        switch (id) {
        case DIALOG_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.setCancelable(false);

            dialog = progressDialog;
            break;
        }

        case DIALOG_CONNECTING: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.setCancelable(false);

            // Back cannot dismiss this dialog, so the user leaves it only through the cancel
            // button that NegativeClickListener handles.
            progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new NegativeClickListener(this));

            dialog = progressDialog;
            break;
        }

        case DIALOG_CONNECT_FAILED: {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_connect_failed_title)
                    .setMessage(R.string.dialog_connect_failed_content)
                    .setPositiveButton(R.string.dialog_connect_failed_button_ok, new PositiveClickListener(this)).create();
            break;
        }

        case DIALOG_CONNECTION_LOST: {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_connection_lost_title)
                    .setMessage(R.string.dialog_connection_lost_content)
                    .setPositiveButton(R.string.dialog_connection_lost_button_ok, new PositiveConfirmListener(this)).create();
            break;
        }

        // Reuses the connect-failed title and button text with the invalid-connection message.
        case DIALOG_CONNECT_INVALID: {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_connect_failed_title)
                    .setMessage(R.string.dialog_connect_invalid_content)
                    .setPositiveButton(R.string.dialog_connect_failed_button_ok, new PositiveActionListener(this)).create();
            break;
        }

        case DIALOG_CONNECTION_REJECT: {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_connection_reject_title)
                    .setMessage(R.string.dialog_connection_reject_content)
                    .setPositiveButton(R.string.dialog_connection_reject_button_ok, new PositiveDialogListener(this)).create();
            break;
        }

        default:
            break;
        }

        return dialog;
    }

    private boolean checkRating() {
        logger.trace("mIsAlreadyCheckRating:{}",ratingChecked);

        boolean shown = false;
        AppPreferences prefs = new AppPreferences(this);
        // ratingChecked is false only on the first call for an activity instance.
        if (AppInfoUtils.isRatingSupported() && !ratingChecked) {
            if (prefs.isRatingEnabled()) {
                int count = prefs.getSessionCount();
                int ratingLaterFactor = prefs.getRatingLaterFactor();
                logger.trace("count:{} factor:{}",count,ratingLaterFactor);
                // The threshold is five sessions per unit of the later factor: with factor 2, a
                // count of 10 shows the dialog and 9 does not; factor 0 shows it whenever rating
                // is enabled.
                if (count >= ratingLaterFactor * 5) {
                    // The dialog carries an EVENT_CONTACT message for uiHandler, which leads to
                    // contactSupport.
                    RatingDialog ratingDialog = new RatingDialog().setResultMessage(uiHandler.obtainMessage(EVENT_CONTACT));
                    ratingDialog.show(getFragmentManager(), RatingDialog.TAG_RATING);
                    shown = true;
                }
            }
        }

        // Marked as checked even when rating is unsupported or disabled, so later starts skip it.
        ratingChecked = true;
        return shown;
    }

    private boolean checkShare() {
        logger.trace("mIsAlreadyCheckShare:{}",shareChecked);

        boolean shown = false;
        AppPreferences prefs = new AppPreferences(this);
        if (AppInfoUtils.isShareSupported() && !shareChecked) {
            if (prefs.isShareEnabled()) {
                int count = prefs.getSessionCount();
                logger.trace("count:{}",count);
                // Strictly more than ten sessions: 11 shows the share dialog and 10 does not.
                if (count > 10) {
                    ShareDialogFragment shareDialog = new ShareDialogFragment();
                    shareDialog.show(getFragmentManager(), ShareDialogFragment.SHARE_TAG);
                    shown = true;
                }
            }
        }

        shareChecked = true;
        return shown;
    }

    private void contactSupport() {
        try {
            // SENDTO with a mailto URI limits the choice to mail apps; if startActivity throws,
            // for example ActivityNotFoundException when none is installed, the SEND fallback goes
            // through a chooser, and a failure there is only printed.
            Intent intent = buildFeedbackIntent(Intent.ACTION_SENDTO);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                Intent intent = buildFeedbackIntent(Intent.ACTION_SEND);
                startActivity(Intent.createChooser(intent, getString(R.string.contact_chooser_title)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private Intent buildFeedbackIntent(String action) {
        // Validate incoming action
        if (TextUtils.isEmpty(action)) {
            // contactSupport's catch blocks absorb this exception.
            throw new IllegalArgumentException("Must provide valid action");
        }

        // Locale.US keeps the timestamp digits Latin whatever the device locale; the subject is a
        // fixed tag followed by this timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
        String subject = String.format("[Mirroring360 Feedback] %1$s", sdf.format(new Date()));

        // Let user describe their feedback
        StringBuffer body = new StringBuffer();

        // Placeholder text kept in the body when the package lookup fails.
        String productVersion = "*e.g. Mirroring360 Sender v*.*.*.*";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            getPackageManager().getApplicationInfo(getPackageName(), 0);
            productVersion = String.format("Mirroring360 Sender v%1$s r%2$s", pinfo.versionName, pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Shouldn't happen ... we are getting the package of the app that is running.
        }

        body.append(String.format("[App Version]: %1$s\n", productVersion));

        // Manufacturer, model, OS release, product, device and hardware, all from Build.
        String deviceVersion = String.format("%1$s %2$s/%3$s %4$s (%5$s - %6$s)", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.PRODUCT, Build.DEVICE, Build.HARDWARE);
        body.append(String.format("[Android Device]: %1$s\n", deviceVersion));

        // Language and country codes, such as "en-US"; a locale with no country gives a trailing
        // dash, as in "en-".
        String locale = String.format("%1$s-%2$s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        body.append(String.format("[Locale]: %1$s\n", locale));

        body.append("------------------------------------------------\n");

        body.append("Please help to describe the issue(s) or feature(s):\n");
        body.append("\n");

        // Prepare base contents of intent
        Intent intent = new Intent(action);
        // setData and setType each clear the other: sendto goes to the mailto address, the send
        // fallback keeps the mail type.
        if (Intent.ACTION_SEND.equals(action)) {
            intent.setType("message/rfc822");
        } else {
            intent.setData(Uri.parse("mailto:support@vendor.example"));
        }

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());

        // Attaches only the current log file at the path the logback appender writes, not the
        // dated archives made on rollover.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(AppContext.storageDir + File.separator + AppContext.logFileName)));

        // Keep the mail activity out of the history stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        return intent;
    }
}
