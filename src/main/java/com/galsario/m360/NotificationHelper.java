/*
 * Keeps one ongoing notification under a single ID that switches between idle, busy and paused
 * variants, all built once by build(). The active and busy flags track what is shown so that
 * repeated calls don't re-post. activate() posts idle; showBusy() and showIdle() switch between
 * busy and idle; showPaused() and refreshBusy() post only while busy; deactivate() and release()
 * clear it. Before build() runs, the show methods skip posting but still change the flags.
 */
package com.galsario.m360;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galsario.m360.tx.promethean.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHelper
{
    // Create Logger instance
    private final Logger                logger  = LoggerFactory.getLogger("ST-M360");

    private NotificationManager         notificationManager;
    /**
     * Set by activate() and cleared by deactivate() and release(); it only keeps activate() from
     * posting idle twice.
     */
    private boolean                     active;
    /**
     * True while the busy or paused variant is shown; showPaused() leaves it set, so paused counts
     * as busy.
     */
    private boolean                     busy;
    private Notification                idleNotification;
    private Notification                busyNotification;
    private Notification                pausedNotification;

    /**
     * Every variant uses this ID, so each notify replaces the one shown before instead of adding
     * another.
     */
    private static final int            NOTIFICATION_ID = 0x1;


    public NotificationHelper()
    {
    }

    /**
     * Tapping any variant opens MainActivity; the buttons send CLOSE, PAUSE or RESUME actions to
     * AppService. This resets busy but not active.
     */
    public void build(Context context)
    {
        //The PendingIntent to launch MainActivity activity
        Intent targetIntent = new Intent(context, MainActivity.class);
        targetIntent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP brings an existing MainActivity to the front and removes activities above it.
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent closeIntent = new Intent(context, AppService.class).setAction("com.galsario.m360.action.CLOSE");
        Intent pauseIntent = new Intent(context, AppService.class).setAction("com.galsario.m360.action.PAUSE");
        Intent resumeIntent = new Intent(context, AppService.class).setAction("com.galsario.m360.action.RESUME");

        PendingIntent targetActivity = PendingIntent.getActivity(context, 0, targetIntent, 0);
        // All use request code 0, but the three service intents differ by action, so they remain
        // distinct PendingIntents.
        PendingIntent closeService = PendingIntent.getService(context, 0, closeIntent, 0);
        PendingIntent pauseService = PendingIntent.getService(context, 0, pauseIntent, 0);
        PendingIntent resumeService = PendingIntent.getService(context, 0, resumeIntent, 0);

        /**
         * Build Idle Notification
         */
        Notification.Builder builders = new Notification.Builder(context);
        builders.setContentIntent(targetActivity);
        builders.setContentTitle(context.getString(R.string.app_name));
        builders.setContentText(context.getString(R.string.notify_idle));
        builders.setOngoing(true);
        builders.setWhen(0L);
        builders.setPriority(Notification.PRIORITY_HIGH);
        builders.setSmallIcon(R.drawable.logo_m360_tx_off);
        builders.addAction(R.drawable.ic_menu_close, context.getString(R.string.notify_button_close), closeService);

        // The idle variant offers only the Close button.
        idleNotification = builders.build();

        /**
         * Build Busy Notification
         */

        builders = new Notification.Builder(context);
        builders.setContentIntent(targetActivity);
        builders.setContentTitle(context.getString(R.string.app_name));
        builders.setContentText(context.getString(R.string.notify_busy));
        builders.setOngoing(true);
        builders.setWhen(0L);
        builders.setPriority(Notification.PRIORITY_HIGH);
        builders.setSmallIcon(R.drawable.logo_m360_tx_off);
        builders.addAction(R.drawable.ic_menu_pause, context.getString(R.string.notify_button_pause), pauseService);
        builders.addAction(R.drawable.ic_menu_close, context.getString(R.string.notify_button_close), closeService);

        busyNotification = builders.build();

        /**
         * Build Paused Notification
         */
        builders = new Notification.Builder(context);
        builders.setContentIntent(targetActivity);
        builders.setContentTitle(context.getString(R.string.app_name));
        // The paused variant reuses the busy text; only its Resume button sets it apart from busy.
        builders.setContentText(context.getString(R.string.notify_busy));
        builders.setOngoing(true);
        builders.setWhen(0L);
        builders.setPriority(Notification.PRIORITY_HIGH);
        builders.setSmallIcon(R.drawable.logo_m360_tx_off);
        builders.addAction(R.drawable.ic_menu_resume, context.getString(R.string.notify_button_resume), resumeService);
        builders.addAction(R.drawable.ic_menu_close, context.getString(R.string.notify_button_close), closeService);

        pausedNotification = builders.build();

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.busy = false;
    }

    /**
     * Posts busy only on the change from idle to busy; calling it again while busy does nothing,
     * and refreshBusy() re-posts it, for example after a pause.
     */
    public void showBusy()
    {
        if (!busy)
        {
            this.busy = true;

            if (null != notificationManager && null != busyNotification)
            {
                notificationManager.notify(NOTIFICATION_ID, busyNotification);
            }
        }
    }

    public void showPaused()
    {
        // Ignored unless busy, so a pause request from idle never shows the paused variant.
        if (this.busy && null != notificationManager && null != pausedNotification)
        {
            notificationManager.notify(NOTIFICATION_ID, pausedNotification);
        }
    }


    /**
     * Puts the busy variant back over the paused one without changing any flag.
     */
    public void refreshBusy()
    {
        if (this.busy && null != notificationManager && null != busyNotification)
        {
            notificationManager.notify(NOTIFICATION_ID, busyNotification);
        }
    }


    /**
     * Only the change from busy to idle posts the idle variant.
     */
    public void showIdle()
    {
        if (busy)
        {
            busy = false;

            if (null != notificationManager && null != idleNotification)
            {
                notificationManager.notify(NOTIFICATION_ID, idleNotification);
            }
        }
    }

    public void activate()
    {
        // Posts idle on the first call after being inactive, without looking at busy.
        if (!active)
        {
            active = true;
            if (null != notificationManager && null != idleNotification)
            {
                notificationManager.notify(NOTIFICATION_ID, idleNotification);
            }
        }
    }

    public void deactivate()
    {
        if (active)
        {
            active = false;
            busy = false;
            if (null != notificationManager)
            {
                // cancelAll removes every notification this app posted, not just NOTIFICATION_ID.
                notificationManager.cancelAll();
            }
        }
    }

    /**
     * Unlike deactivate(), this also drops the manager and the built notifications, so build()
     * must run again before anything can be shown.
     */
    public void release()
    {
        active = false;
        busy = false;
        notificationManager.cancelAll();
        notificationManager = null;
        idleNotification = null;
        busyNotification = null;
    }
}
