/*
 * Application subclass set up once per process: it hands the base context to the native library
 * and keeps the result, sets the root logback logger to INFO with a daily rolling log file under
 * storageDir, and offers static lookups that reach this instance through any Context's application
 * context.
 */
package com.galsario.m360;

import android.app.Application;
import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.galsario.m360.tx.promethean.R;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.slf4j.LoggerFactory;

/**
 * Crash reports hold only the listed fields, and DIALOG mode asks the user before sending, using
 * the string and icon resources named here.
 */
@ReportsCrashes(
        customReportContent = { ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
        mode = ReportingInteractionMode.DIALOG,
        mailTo = "support@vendor.example",
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = R.drawable.ic_dialog_alert_holo_light,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogOkToast = R.string.crash_dialog_ok_toast
        )
public class AppContext extends Application {

    // onCreate reads this to build the log path, and the feedback intent reads it to attach the
    // log; a change after onCreate does not move the running appender.
    public static String storageDir = "/mnt/sdcard";
    public static String logFileName = "m360.tx.log";

    public enum MarketType {
        GOOGLE, AMAZON, PCP
    };

    // No code in this class reassigns it, so getMarketType returns GOOGLE for the life of the
    // process.
    private MarketType marketType = MarketType.GOOGLE;

    private boolean contextReady;

    @Override
    public void onCreate() {
        super.onCreate();

        contextReady = AppJNI.setContext(this.getBaseContext());

        // setup logback
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        // Configure RollingFileAppender
        Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // INFO keeps the trace and debug calls made elsewhere out of the file.
        rootLogger.setLevel(Level.INFO);

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setContext(loggerContext);
        rollingFileAppender.setAppend(true);
        // With the defaults this is "/mnt/sdcard/m360.tx.log"; append keeps earlier lines across
        // process restarts.
        rollingFileAppender.setFile(storageDir + "/" + logFileName);

        // set rolling policy
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setContext(loggerContext);
        // The day pattern rolls the file once per day, and maxHistory keeps at most six dated
        // archives.
        rollingPolicy.setFileNamePattern(storageDir + "/m360.tx.%d{yyyy-MM-dd}.log");
        rollingPolicy.setMaxHistory(6);
        // Each component is started before the next one uses it: the policy and the encoder before
        // the appender, and the appender before it joins the root logger.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);

        // set encoder
        PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
        patternLayoutEncoder.setContext(loggerContext);
        patternLayoutEncoder.setPattern("%date %level/%logger [%thread] %class{0}::%method %msg%n");
        patternLayoutEncoder.start();

        rollingFileAppender.setEncoder(patternLayoutEncoder);
        rollingFileAppender.start();

        rootLogger.addAppender(rollingFileAppender);
    }

    public static final MarketType getMarketType(Context ctx) {
        // The cast throws ClassCastException if the process's Application is not an AppContext.
        return ((AppContext) ctx.getApplicationContext()).marketType;
    }

    public static final boolean isContextReady(Context ctx) {
        return ((AppContext) ctx.getApplicationContext()).contextReady;
    }

    // Anti-tampering check: the installed package's signing certificate (and the package name) go
    // to the native verifier. A package or signature that cannot be read counts as not genuine.
    public static final boolean isGenuine(Context ctx) {
        try {
            android.content.pm.Signature[] signatures = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            // Only the first signing certificate is checked; an empty array throws inside the try
            // and so yields false.
            return AppJNI.verifySignature(signatures[0].toCharsString(), ctx.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }
}
