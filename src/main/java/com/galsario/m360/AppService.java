/*
 * Runs a screen-mirroring session. The device's screen is sent as encoded video over one
 * connection, and its sound over a separate audio connection, to a receiver at a given host and
 * ports. The public request methods and the notification intents only post messages, and the
 * session, video and audio state changes are driven from those messages on one handler thread. A
 * virtual display mirrors the screen into the encoder's surface, and VideoCallback frames the
 * encoder output into packets on the mirror stream and keeps it alive with heartbeats. Listeners
 * hear session changes, and teardown happens once both video and audio are back to STOPPED.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.galsario.m360.preference.AppPreferences;
import com.galsario.utils.AppInfoUtils;
import com.galsario.utils.DeviceInfo;
import com.galsario.utils.NetworkUtils;
import com.galsario.utils.RootShell;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppService extends Service {

    /**
     * While true, isReady returns true whatever screenLocked holds.
     */
    private static final boolean ENABLED = true;

    /**
     * Values of Message.what that ServiceHandler dispatches on; arg1 carries the command or event
     * code for each.
     */
    private static final int MSG_SESSION = 0x1;
    private static final int MSG_VIDEO = 0x2;
    private static final int MSG_AUDIO = 0x3;
    private static final int MSG_SETUP = 0x4;
    private static final int MSG_ORIENTATION = 0x5;
    private static final int MSG_TIMEOUT = 0x6;

    /**
     * Commands carried in arg1 of MSG_SESSION; each public request method posts one of them.
     */
    private static final int CMD_START = 0x1;
    private static final int CMD_STOP = 0x2;
    private static final int CMD_CLOSE = 0x3;
    private static final int CMD_PAUSE = 0x4;
    private static final int CMD_RESUME = 0x5;
    private static final int CMD_PASSWORD = 0x6;

    /**
     * Events carried in arg1 of MSG_VIDEO, posted by VideoCallback.
     */
    private static final int VIDEO_ABORT = 0x1;
    private static final int VIDEO_READY = 0x2;
    private static final int VIDEO_STOP = 0x3;
    private static final int VIDEO_ERROR = 0x4;

    /**
     * The only arg1 value of MSG_ORIENTATION that triggers a resize.
     */
    private static final int ROTATION_CHANGED = 0x1;

    /**
     * Intent actions handled by onStartCommand, which turns each one into the matching request
     * method.
     */
    public static final String ACTION_CLOSE = "com.galsario.m360.action.CLOSE";
    public static final String ACTION_PAUSE = "com.galsario.m360.action.PAUSE";
    public static final String ACTION_RESUME = "com.galsario.m360.action.RESUME";

    final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * Set in onCreate and read from the connector, encoder and scheduler threads when they post
     * messages, hence volatile.
     */
    private volatile Looper looper;
    private volatile Handler handler;
    /**
     * Owned by the service once passed to startSession; stopVideo stops it and clears the field,
     * so every new session needs a new projection.
     */
    private MediaProjection projection;

    /**
     * Created at session start with no surface; onSurfaceCreated attaches the encoder's input
     * surface, and stopVideo detaches and releases it.
     */
    private VirtualDisplay virtualDisplay;
    @SuppressLint("NewApi")
    private final VirtualDisplay.Callback virtualDisplayCallback = new VirtualDisplayCallback(this);

    /**
     * Carries the video connection: startVideo connects it, VideoCallback writes packets to it,
     * and stopVideo closes it.
     */
    private MirrorStreamer videoStream;
    private VideoCallback videoCallback;
    private AudioCallback audioCallback;

    /**
     * Audio connection; its running flag is decided in startAudio and checked by CMD_START to
     * detect a session with no usable stream.
     */
    private RaopConnector audioSender;

    private VideoEncoder encoder;

    /**
     * Deadline for MSG_TIMEOUT. Each successful heartbeat, sent about once a second, pushes it
     * back, so roughly fifteen seconds without one ends the video.
     */
    private static final int HEARTBEAT_TIMEOUT_MS = 15000;

    /**
     * File name in the app's private files directory where prepareShell copies the raw script.
     */
    private static final String SHELL_SCRIPT_NAME = "submix_cli";

    private RootShell rootShell;

    /**
     * Connection parameters set by startSession and cleared once both video and audio reach
     * STOPPED.
     */
    private String hostAddress;
    private int airplayPort;
    private int raopPort;
    /**
     * Null at session start; setPassword fills it and applyPassword reconnects both streams with
     * it.
     */
    private String password;

    /**
     * Last size from computeDisplaySize, shared by the virtual display, the encoder and the
     * codec-config packet header.
     */
    private Point displaySize;
    /**
     * Cached orientation: read from resources on first use and kept current by
     * onConfigurationChanged, which compares against it to detect a rotation.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    private String shellPath;

    /**
     * Guarded by its own monitor; notifySessionState and addStateListener call the listeners while
     * holding it.
     */
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();
    private com.galsario.m360.security.ModuleLoader securityHelper;
    private final NotificationHelper notifier = new NotificationHelper();

    /**
     * Receives the session state with a reason code: zero for an ordinary change, a negative value
     * naming why a session ended or was interrupted.
     */
    public interface StateListener {

        /**
         * REASON_ABORT comes from the video side asking for authentication, and
         * REASON_NO_CONNECTION from a start where neither stream could connect. REASON_TIMEOUT
         * comes from a missed heartbeat deadline, a stopped stream or an audio disconnect.
         * REASON_REMOTE_STOP comes from requestStop, and REASON_ERROR from a rejected or failed
         * connection.
         */
        int REASON_NONE = 0;
        int REASON_ABORT = -1;
        int REASON_NO_CONNECTION = -2;
        int REASON_TIMEOUT = -3;
        int REASON_REMOTE_STOP = -4;
        int REASON_ERROR = -5;

        void onSessionStateChanged(SessionState state, int reason);
    }

    /**
     * Only read by isReady.
     */
    boolean screenLocked = false;

    public AppService() {
        videoCallback = new VideoCallback();
        audioCallback = new AudioCallback();
    }

    /**
     * Returns true whenever ENABLED is set, and otherwise only while screenLocked is false. Both
     * started handlers create a 300000 ms countdown timer only when this returns false.
     */
    public boolean isReady() {
        if (ENABLED || !screenLocked) {
            return true;
        }
        return false;
    }

    /**
     * Returned by onBind so clients in the same process can call the public methods directly
     * through getService.
     */
    private final LocalBinder binder = new LocalBinder();
    private CountDownTimer screenTimer;
    /**
     * Uptime in ms when the first stream reached STARTED; zero while no session is running.
     */
    private long startUptimeMs;
    /**
     * Opaque value handed in with startSession and returned by getProjectionData until teardown
     * clears it.
     */
    private Object projectionExtra;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    /**
     * Lifecycle shared by the overall session and by the separate video and audio states.
     */
    public enum SessionState {

        STARTING, STARTED, PAUSED, STOPPING, STOPPED,
    }

    /**
     * Only changed through notifySessionState, so each change reaches the listeners; videoState
     * and audioState change without any notification.
     */
    private SessionState sessionState = SessionState.STOPPED;
    private SessionState videoState = SessionState.STOPPED;
    private SessionState audioState = SessionState.STOPPED;
    /**
     * Screen-dim wake lock held from the first started stream until teardown, taken only when the
     * sleep preference is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by prepareShell when a su binary exists and refreshed from the shell's running state in
     * startAudio. It decides whether the internal audio source can be used.
     */
    private boolean rootGranted;

    /**
     * Stores the connection parameters on the caller's thread, then posts CMD_START for the
     * handler thread. It needs onCreate to have run, since it uses the handler. Clearing the
     * password makes each new session start without one until setPassword supplies it.
     */
    public void startSession(

        MediaProjection projection, //
        String hostAddress, //
        Object projectionExtra, //
        int airplayPort, //
        int raopPort) {

        logger.trace("address:{}, airplay port:{}, raop port:{}", hostAddress, airplayPort, raopPort);

        this.password = null;
        this.hostAddress = hostAddress;
        this.projectionExtra = projectionExtra;
        this.projection = projection;
        this.airplayPort = airplayPort;
        this.raopPort = raopPort;
        // Drops any session command still queued, of any kind, so only the latest request is
        // handled. For example, a requestStop posted before a queued start is handled leaves only
        // the stop.
        handler.removeMessages(MSG_SESSION);
        handler.obtainMessage(MSG_SESSION, CMD_START, 0).sendToTarget();
    }

    public void requestStop() {

        logger.trace("");
        handler.removeMessages(MSG_SESSION);
        handler.obtainMessage(MSG_SESSION, CMD_STOP, 0).sendToTarget();
    }

    public void requestClose() {

        logger.trace("");
        handler.removeMessages(MSG_SESSION);
        handler.obtainMessage(MSG_SESSION, CMD_CLOSE, 0).sendToTarget();
    }

    public void requestPause() {

        logger.trace("");
        handler.removeMessages(MSG_SESSION);
        handler.obtainMessage(MSG_SESSION, CMD_PAUSE, 0).sendToTarget();
    }

    public void requestResume() {

        logger.trace("");
        handler.removeMessages(MSG_SESSION);
        handler.obtainMessage(MSG_SESSION, CMD_RESUME, 0).sendToTarget();
    }

    public void setPassword(String password) {

        // Logs only whether a password was given, never its text.
        logger.trace("password:{}", TextUtils.isEmpty(password) ? "<empty>" : "<hidden>");
        // Written before the post so that applyPassword on the handler thread sees the new value.
        this.password = password;
        handler.removeMessages(MSG_SESSION);
        handler.obtainMessage(MSG_SESSION, CMD_PASSWORD, 0).sendToTarget();
    }

    public Object getProjectionData() {
        return projectionExtra;
    }

    /**
     * Zero when no stream has started. For example, a start at uptime 10000 ms read at uptime
     * 70000 ms gives 60000.
     */
    public long getElapsedMillis() {
        return startUptimeMs > 0L ? SystemClock.uptimeMillis() - startUptimeMs : 0L;
    }

    /**
     * Runs on the HandlerThread created in onCreate, so commands and connector events are
     * processed one at a time in posting order.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SESSION: {
                    switch (msg.arg1) {
                        case CMD_START:
                            // The display is created first because startAudio picks its codec by
                            // whether a virtual display exists, and startVideo then reuses this
                            // display instead of making another. The return value is not checked;
                            // startVideo skips streaming when no display exists.
                            startVirtualDisplay();
                            try {

                                // The local non-loopback IPv4 addresses are only gathered for the
                                // log, and a failure to list interfaces does not stop the start.
                                List<String> addressList = new ArrayList<>();
                                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                                    NetworkInterface ni = en.nextElement();
                                    for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements(); ) {
                                        InetAddress address = addresses.nextElement();
                                        if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                                            addressList.add(address.getHostAddress());
                                        }
                                    }
                                }
                                logger.info("Start connection from local addresses:{}", addressList);
                            } catch (SocketException ex) {
                                logger.error("Failed to get IP address", ex);
                            }
                            // Both calls only begin connecting; success or failure arrives later
                            // as MSG_AUDIO and MSG_VIDEO messages.
                            startAudio();
                            startVideo();
                            // If the audio sender is disabled and the video stream is not
                            // mirroring, nothing can connect, so both states are wound back with
                            // REASON_NO_CONNECTION.
                            if (!audioSender.isRunning() && !videoStream.isMirroring()) {

                                stopVideo(StateListener.REASON_NO_CONNECTION);
                                stopAudio(StateListener.REASON_NO_CONNECTION);
                            }
                            break;
                        case CMD_STOP:
                            // requestStop and requestClose differ only in the reason the listeners
                            // receive.
                            stopAudio(StateListener.REASON_REMOTE_STOP);
                            stopVideo(StateListener.REASON_REMOTE_STOP);
                            break;
                        case CMD_CLOSE:
                            stopAudio(StateListener.REASON_NONE);
                            stopVideo(StateListener.REASON_NONE);
                            break;
                        case CMD_PASSWORD:
                            applyPassword();
                            break;
                        case CMD_PAUSE:
                            pauseSession();
                            break;
                        case CMD_RESUME:
                            resumeSession();
                            break;
                    }
                    break;
                }
                // Audio events posted by AudioCallback and by VideoCallback; an auth request is
                // only checked, since applyPassword does the reconnect.
                case MSG_AUDIO: {
                    switch (msg.arg1) {
                        case AudioCallback.AUTH_REQUIRED:
                            isAudioStarting();
                            break;
                        case AudioCallback.CONNECT_FAILED:
                            onAudioAborted();
                            break;
                        case AudioCallback.CONNECTED:
                            onAudioStarted();
                            break;
                        case AudioCallback.DISCONNECTED:
                            onAudioTimeout();
                            break;
                    }
                    break;
                }
                // VIDEO_ABORT means the stream asked for authentication, VIDEO_READY that it
                // connected, VIDEO_ERROR that it was rejected, and VIDEO_STOP that it stopped.
                case MSG_VIDEO: {
                    switch (msg.arg1) {
                        case VIDEO_ABORT:
                            onVideoAborted();
                            break;
                        case VIDEO_READY:
                            onVideoStarted();
                            break;
                        case VIDEO_ERROR:
                            onVideoError();
                            break;
                        case VIDEO_STOP:
                            onVideoTimeout();
                            break;
                    }
                    break;
                }
                case MSG_ORIENTATION: {
                    if (ROTATION_CHANGED == msg.arg1) {
                        resizeDisplay();
                    }
                    break;
                }
                // First posted by onStreamReady and pushed back by each heartbeat. It only fires
                // after HEARTBEAT_TIMEOUT_MS with no successful heartbeat.
                case MSG_TIMEOUT: {
                    logger.warn("Transmit timeout and force quit the session");
                    stopVideo(StateListener.REASON_TIMEOUT);
                    break;
                }
                default:
                    logger.warn("Service handle unknown message " + msg.what);
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Creates the virtual display only while video is STOPPED and a projection is present, and
     * returns whether a display now exists.
     */
    private boolean startVirtualDisplay() {

        if (SessionState.STOPPED != videoState) {

            logger.trace("video already started {}", videoState);
            return false;
        }
        // Uses the preferred resolution turned to the current orientation; for example, a 1280x720
        // preference gives 720x1280 in portrait.
        displaySize = computeDisplaySize();
        if (projection != null) {
            // AUTO_MIRROR makes the display show the default display's contents; display callbacks
            // run on the service handler.
            virtualDisplay = projection.createVirtualDisplay("VirtualDisplay", //
                displaySize.x, displaySize.y, //
                DisplayMetrics.DENSITY_TV, //
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, //
                null, virtualDisplayCallback, handler);
            return virtualDisplay != null;
        } else {
            return false;
        }
    }

    /**
     * Moves video to STARTING, and the session too if it was STOPPED. With a host address and a
     * display, it connects the mirror stream and starts the encoder at the display size. Returns
     * false only when video was not STOPPED; a start with no host or no display still returns
     * true, with video left in STARTING.
     */
    private boolean startVideo() {

        logger.trace("");
        if (SessionState.STOPPED != videoState) {

            logger.trace("video already started {}", videoState);
            return false;
        }

        setVideoState(SessionState.STARTING);

        if (SessionState.STOPPED != sessionState) {

            logger.trace("session already started {}", sessionState);
        } else {

            setSessionState(SessionState.STARTING);
        }

        // Creates the display when startVirtualDisplay has not already done so.
        if (projection != null && virtualDisplay == null) {
            displaySize = computeDisplaySize();
            virtualDisplay = projection.createVirtualDisplay("VirtualDisplay", //
                displaySize.x, displaySize.y, //
                DisplayMetrics.DENSITY_TV, //
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, //
                null, virtualDisplayCallback, handler);
        }

        if (!TextUtils.isEmpty(hostAddress)) {

            AppPreferences preferences = new AppPreferences(getApplicationContext());
            if (virtualDisplay != null) {

                // The stream is marked as mirroring before it connects, so isMirroring reports an
                // attempted video connection before it succeeds.
                videoStream.setClientName(preferences.getDeviceName());
                videoStream.setMirroring(true);
                videoStream.connect(hostAddress, airplayPort, password);

                // quality setting 0 selects the high quality encoder
                encoder.setQuality(preferences.getVideoQuality() == 0 ? VideoEncoder.Quality.HIGH : VideoEncoder.Quality.LOW);
                encoder.start(displaySize.x, displaySize.y);
            }
        }

        // Starting the service as well as binding to it keeps it running until stopSelf at
        // teardown.
        if (videoStream.isMirroring()) {
            startService(new Intent(this, AppService.class));
            notifier.activate();
        }
        return true;
    }

    /**
     * Moves audio to STARTING, and the session too if it was STOPPED, then decides whether the
     * audio sender runs. It runs only with a host address, a positive audio port and a source
     * other than the default, and the internal source also needs root. Returns false only when
     * audio was not STOPPED.
     */
    @SuppressLint("NewApi")
    private boolean startAudio() {

        logger.trace("");
        AppPreferences preferences = new AppPreferences(getApplicationContext());

        if (SessionState.STOPPED != audioState) {

            logger.trace("audio already started {}", audioState);
            return false;
        }

        setAudioState(SessionState.STARTING);
        if (SessionState.STOPPED != sessionState) {

            logger.trace("session already started {}", sessionState);
        } else {

            setSessionState(SessionState.STARTING);
        }

        logger.trace("audio address:{} port:{}", hostAddress, raopPort);

        if (!TextUtils.isEmpty(hostAddress)) {

            // audio source 0 disables audio, 2 captures the internal submix (needs root)
            int audioSrc = preferences.getAudioSource();
            audioSender.setRunning(raopPort > 0 && audioSrc != AppPreferences.AUDIO_SOURCE_DEFAULT);

            // Root availability is re-read on each start from the shell launched in prepareShell.
            if (rootShell != null) {

                rootGranted = rootShell.isRunning();
            }

            if (!rootGranted && audioSrc == AppPreferences.AUDIO_SOURCE_OTHER) {

                audioSender.setRunning(false);
            }

            if (audioSender.isRunning()) {

                audioSender.setAddress(hostAddress);
                audioSender.setPort(raopPort);
                // A session with a virtual display sends AAC-ELD audio; an audio-only session
                // sends ALAC.
                audioSender.setCodec(virtualDisplay != null ? RaopConnector.AudioCodec.CODEC_AACELD : RaopConnector.AudioCodec.CODEC_ALAC);
                // Without root the microphone is the only source; with root, the internal source
                // preference selects the submix.
                if (rootGranted) {

                    audioSender.setSource(audioSrc == AppPreferences.AUDIO_SOURCE_OTHER ? RaopConnector.AudioSource.SRC_SUBMIX : RaopConnector.AudioSource.SRC_MIC);
                } else {

                    audioSender.setSource(RaopConnector.AudioSource.SRC_MIC);
                }

                audioSender.setListener(audioCallback);
                audioSender.setVolume((byte) 70);
                audioSender.setHostName(preferences.getDeviceName());
                // The password is null on a first start; applyPassword restarts the sender once
                // setPassword supplies one.
                audioSender.start(password);
            }
        }

        // A disabled sender is only logged, and the video side may still carry the session.
        if (!audioSender.isRunning()) {

            logger.warn("audio disabled address:{} port:{} source:{} rooted:{}", hostAddress, raopPort, preferences.getAudioSource(), rootGranted);
        } else {

            startService(new Intent(this, AppService.class));
            notifier.activate();
        }
        return true;
    }

    /**
     * Stops the video side with the given reason: it releases the display, stops the projection,
     * closes the stream and stops the encoder. When audio is also STOPPED it runs the full
     * teardown. Returns false if video was already STOPPING or STOPPED, so a repeated stop does
     * nothing.
     */
    @SuppressLint("NewApi")
    private boolean stopVideo(int error) {

        logger.trace("error:{}", error);
        if (SessionState.STARTED != videoState && SessionState.STARTING != videoState && SessionState.PAUSED != videoState) {

            logger.trace("video not started {}", videoState);
            return false;
        }

        setVideoState(SessionState.STOPPING);

        // Listeners hear STOPPING only when audio is also stopping or already stopped, so video
        // ending while audio still runs is not announced.
        if ((SessionState.STOPPING == videoState && SessionState.STOPPING == audioState) || SessionState.STOPPED == audioState) {

            notifySessionState(SessionState.STOPPING, error);
        }

        if (virtualDisplay != null) {

            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (projection != null) {

            // Stopping the projection ends the screen capture for good; a later session needs a
            // new projection passed to startSession.
            projection.stop();
            projection = null;
        }

        if (videoStream.isMirroring()) {

            videoStream.close();
        }

        encoder.stop();
        setVideoState(SessionState.STOPPED);

        // Teardown runs in whichever of stopVideo and stopAudio finishes last. It clears the
        // connection parameters and start time, stops the started service, removes the
        // notification, releases the wake lock and reports STOPPED.
        if (SessionState.STOPPED == audioState && SessionState.STOPPED == videoState) {
            hostAddress = null;
            password = null;
            raopPort = 0;
            airplayPort = 0;
            projectionExtra = null;
            startUptimeMs = 0;

            stopSelf();
            notifier.deactivate();

            if (wakeLock != null) {
                logger.info("Release the screen/cpu lock");
                wakeLock.release();
                wakeLock = null;
            }

            setSessionState(SessionState.STOPPED);
        }
        return true;
    }

    /**
     * Audio counterpart of stopVideo: stops the sender if it runs, then tears the session down
     * when video is STOPPED too. Returns false unless audio was STARTING, STARTED or PAUSED.
     */
    @SuppressLint("NewApi")
    private boolean stopAudio(int error) {

        logger.trace("error:{}", error);
        if (SessionState.STARTED != audioState && SessionState.STARTING != audioState && SessionState.PAUSED != audioState) {

            logger.trace("not started {}", audioState);
            return false;
        }

        setAudioState(SessionState.STOPPING);

        // Same rule as in stopVideo: STOPPING is announced only when video is also stopping or
        // already stopped.
        if ((SessionState.STOPPING == audioState && SessionState.STOPPING == videoState) || SessionState.STOPPED == videoState) {

            notifySessionState(SessionState.STOPPING, error);
        }
        if (audioSender.isRunning()) {

            audioSender.stop();
        }

        setAudioState(SessionState.STOPPED);
        if (SessionState.STOPPED == audioState && SessionState.STOPPED == videoState) {
            hostAddress = null;
            password = null;
            raopPort = 0;
            airplayPort = 0;
            projectionExtra = null;
            startUptimeMs = 0;

            stopSelf();
            notifier.deactivate();

            if (wakeLock != null) {
                logger.info("Release the screen/cpu lock");
                wakeLock.release();
                wakeLock = null;
            }

            setSessionState(SessionState.STOPPED);
        }
        return true;
    }

    /**
     * Pauses a STARTED session by stopping the encoder and the audio side, while the virtual
     * display, the projection and the video connection stay open. Audio ends up STOPPED rather
     * than PAUSED, which lets resumeSession restart it through startAudio.
     */
    @SuppressLint("NewApi")
    private boolean pauseSession() {

        logger.trace("");
        if (SessionState.STARTED != sessionState) {

            logger.trace("not started {}", sessionState);
            return false;
        }

        encoder.stop();

        // While video is still running, stopAudio only stops the sender and does not tear the
        // session down.
        stopAudio(StateListener.REASON_NONE);

        notifier.showPaused();
        setSessionState(SessionState.PAUSED);
        return true;
    }

    /**
     * Resumes only a PAUSED session: it fits the display to the current orientation, restarts the
     * encoder, starts audio afresh and reports STARTED.
     */
    @SuppressLint("NewApi")
    private boolean resumeSession() {

        logger.trace("");
        if (SessionState.PAUSED != sessionState) {

            logger.trace("not paused {}", sessionState);
            return false;
        }

        // resizeDisplay skips rotations while paused, so the size is recomputed here before the
        // encoder restarts.
        displaySize = computeDisplaySize();
        if (virtualDisplay != null) {
            virtualDisplay.resize(displaySize.x, displaySize.y, DisplayMetrics.DENSITY_TV);

            encoder.start(displaySize.x, displaySize.y);
        }
        // startAudio finds the session not STOPPED and leaves it alone. When audio later connects,
        // onAudioStarted finds the session already STARTED and skips the once-per-session work.
        startAudio();
        notifier.refreshBusy();
        setSessionState(SessionState.STARTED);
        return true;
    }

    /**
     * Acts only while the session is STARTING, that is while a connection waits for credentials.
     * It reconnects both the mirror stream and the audio sender with the new password.
     */
    private boolean applyPassword() {

        logger.trace("");
        if (SessionState.STARTING != sessionState) {

            logger.trace("illegal state {}", sessionState);
            return false;
        }
        // The state value is unchanged, but listeners are notified again with REASON_NONE, after
        // the earlier REASON_ABORT.
        setSessionState(SessionState.STARTING);
        if (!TextUtils.isEmpty(hostAddress) && !TextUtils.isEmpty(password)) {

            videoStream.connect(hostAddress, airplayPort, password);
            audioSender.start(password);
        }
        return true;
    }

    /**
     * Runs when the mirror stream is ready: moves video to STARTED and, if the session is still
     * STARTING, makes it STARTED and does the once-per-session work. That work is the start time,
     * the session counter and the optional wake lock. Whichever of video and audio connects second
     * finds the session already STARTED and returns false here.
     */
    private boolean onVideoStarted() {

        logger.trace("");
        if (SessionState.STARTING != videoState) {

            logger.trace("illegal video state {}", videoState);
            return false;
        }
        setVideoState(SessionState.STARTED);
        if (SessionState.STARTING != sessionState) {

            logger.trace("illegal session state {}", sessionState);
            return false;
        }
        setSessionState(SessionState.STARTED);

        notifier.showBusy();
        startUptimeMs = SystemClock.uptimeMillis();
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        preferences.incrementSessionCount();

        if (!preferences.isSleepEnabled()) {
            logger.info("Try keep screen on");
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The null check keeps a single wake lock even when both started handlers reach this
            // code.
            if (wakeLock == null) {
                //noinspection deprecation
                wakeLock = powerManager.newWakeLock( //
                    PowerManager.SCREEN_DIM_WAKE_LOCK, "Mirroring360");
                wakeLock.acquire();
            }
        }

        if (!isReady()) {
            screenTimer = new FreeTrialTimer(this, 300000L, 1000L);
            screenTimer.start();
        }
        return true;
    }

    /**
     * Reached when the mirror stream reports it stopped; only a STARTING or STARTED video is
     * stopped, with REASON_TIMEOUT.
     */
    private boolean onVideoTimeout() {

        logger.trace("");
        if (SessionState.STARTED == videoState || SessionState.STARTING == videoState) {

            stopVideo(StateListener.REASON_TIMEOUT);
            return true;
        }

        logger.trace("illegal video state {}", videoState);
        return false;
    }

    /**
     * Reached when the receiver rejects the video connection; a video that is PAUSED, STOPPING or
     * STOPPED is left as is.
     */
    private boolean onVideoError() {

        logger.trace("");
        if (SessionState.STARTED == videoState || SessionState.STARTING == videoState) {

            stopVideo(StateListener.REASON_ERROR);
            return true;
        }

        logger.trace("illegal video state {}", sessionState);
        return false;
    }

    /**
     * An authentication request leaves every state unchanged and only reannounces the current
     * session state with REASON_ABORT. A listener can then respond through setPassword.
     */
    private boolean onVideoAborted() {

        logger.trace("");
        if (SessionState.STARTING != videoState) {

            logger.trace("illegal video state {}", videoState);
            return false;
        }

        notifySessionState(sessionState, StateListener.REASON_ABORT);
        return true;
    }

    /**
     * Audio counterpart of onVideoStarted, with the same once-per-session work; a session already
     * STARTED only gets its audio state updated.
     */
    private boolean onAudioStarted() {

        logger.trace("");
        if (SessionState.STARTING != audioState) {

            logger.trace("illegal audio state {}", audioState);
            return false;
        }

        setAudioState(SessionState.STARTED);
        if (SessionState.STARTING != sessionState) {

            logger.trace("illegal session state {}", sessionState);
            return false;
        }

        setSessionState(SessionState.STARTED);

        notifier.showBusy();
        startUptimeMs = SystemClock.uptimeMillis();
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        preferences.incrementSessionCount();

        if (!preferences.isSleepEnabled()) {
            logger.info("Try keep screen on");
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (wakeLock == null) {
                //noinspection deprecation
                wakeLock = powerManager.newWakeLock( //
                    PowerManager.SCREEN_DIM_WAKE_LOCK, //
                    "Mirroring360");

                wakeLock.acquire();
            }
        }

        if (!isReady()) {
            screenTimer = new TrialCountdownTimer(this, 300000L, 1000L);
            screenTimer.start();
        }
        return true;
    }

    /**
     * Reached when the audio sender disconnects, and also after the mirror stream stops, since
     * onStopped posts DISCONNECTED as well.
     */
    private boolean onAudioTimeout() {

        logger.trace("");
        if (SessionState.STARTED != audioState && SessionState.STARTING != audioState) {

            logger.trace("illegal audio state {}", audioState);
            return false;
        }

        stopAudio(StateListener.REASON_TIMEOUT);
        // An audio-only session has no video stream to keep it going.
        if (!videoStream.isMirroring()) {
            stopVideo(StateListener.REASON_TIMEOUT);
        }

        return true;
    }

    /**
     * Answers an audio auth request by checking that audio is still STARTING; no state changes,
     * since the reconnect waits for setPassword.
     */
    private boolean isAudioStarting() {

        logger.trace("");
        if (SessionState.STARTING != audioState) {

            logger.trace("illegal audio state {}", audioState);
            return false;
        }
        return true;
    }

    /**
     * Reached when the audio connection fails or the video connection is rejected. Audio stops
     * with REASON_ERROR, and video too when it is not mirroring.
     */
    private boolean onAudioAborted() {

        logger.trace("");
        if (SessionState.STARTED == audioState || SessionState.STARTING == audioState) {

            stopAudio(StateListener.REASON_ERROR);
            if (!videoStream.isMirroring()) {
                stopVideo(StateListener.REASON_ERROR);
            }

            return true;
        }

        logger.trace("illegal audio state {}", sessionState);
        return false;
    }

    /**
     * Runs on rotation while a display exists and the session is not PAUSED. The encoder is
     * stopped before the resize and started after it at the new orientation's size, so both use
     * the same size.
     */
    @SuppressLint("NewApi")
    private boolean resizeDisplay() {

        logger.trace("");

        if (virtualDisplay != null && SessionState.PAUSED != sessionState) {

            encoder.stop();
            displaySize = computeDisplaySize();
            virtualDisplay.resize(displaySize.x, displaySize.y, DisplayMetrics.DENSITY_TV);
            encoder.start(displaySize.x, displaySize.y);
            return true;
        }
        return false;
    }

    // The free-trial timers end the session through here; reason is a StateListener reason.
    void mediaProjectionErrorHandler(int reason) {
        stopAudio(reason);
        stopVideo(reason);
    }

    // Reports the current session state again, with reason, to the listeners.
    void notifyStateEx(int reason) {
        notifySessionState(sessionState, reason);
    }

    /**
     * Each session change goes through notifySessionState, so listeners hear it with REASON_NONE.
     */
    private void setSessionState(SessionState state) {

        notifySessionState(state, StateListener.REASON_NONE);
    }

    private void setVideoState(SessionState state) {

        videoState = state;
    }

    private void setAudioState(SessionState state) {

        audioState = state;
    }

    /**
     * Stores the state before calling out, so listeners that query the service see the new value.
     * Listeners run on the calling thread while the list lock is held, so they must not add or
     * remove listeners from inside the callback.
     */
    private void notifySessionState(SessionState state, int reason) {
        sessionState = state;

        synchronized (stateListeners) {
            for (StateListener l : stateListeners) {
                l.onSessionStateChanged(sessionState, reason);
            }
        }
    }

    /**
     * Orients the preferred resolution: portrait puts the shorter side as width, landscape the
     * longer. A 1920x1080 preference gives 1080x1920 in portrait and 1920x1080 in landscape; an
     * undefined or other orientation keeps the preference as stored.
     */
    private Point computeDisplaySize() {

        AppPreferences preferences = new AppPreferences(getApplicationContext());
        Point res = preferences.getResolution();
        // Orientation is read from resources only while still undefined; later changes arrive
        // through onConfigurationChanged.
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {

            orientation = getResources().getConfiguration().orientation;
        }

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:

                res = new Point(Math.min(res.x, res.y), //
                    Math.max(res.x, res.y));
                break;

            case Configuration.ORIENTATION_LANDSCAPE:

                res = new Point(Math.max(res.x, res.y), //
                    Math.min(res.x, res.y));
                break;

            case Configuration.ORIENTATION_UNDEFINED:
                logger.warn("Unknown orientation");
                break;

            default:
                break;
        }
        return res;
    }

    /**
     * STOPPING counts as inactive, so onDestroy posts no close for a session already winding down.
     */
    public boolean isSessionActive() {
        return SessionState.STARTED == sessionState //
            || SessionState.STARTING == sessionState //
            || SessionState.PAUSED == sessionState;
    }

    /**
     * The new listener is told the current state at once with REASON_NONE, inside the lock, so no
     * change can slip between registering and its first callback.
     */
    public void addStateListener(StateListener l) {
        synchronized (stateListeners) {

            stateListeners.add(l);
            l.onSessionStateChanged(sessionState, StateListener.REASON_NONE);
        }
    }

    public void removeStateListener(StateListener l) {
        synchronized (stateListeners) {

            stateListeners.remove(l);
        }
    }

    /**
     * Copies the raw script into private storage. If a su binary is present, it runs the script in
     * the background through the root shell, with the app's native library directory added to the
     * library path.
     */
    private void prepareShell() {

        logger.trace("");
        rootShell = new RootShell(getApplicationContext());
        try {

            rootShell.copyRaw(com.galsario.m360.tx.promethean.R.raw.submix_cli, SHELL_SCRIPT_NAME);
            shellPath = getFileStreamPath(SHELL_SCRIPT_NAME).getAbsolutePath();
        } catch (Exception ex) {

            logger.warn("Failed to prepare shell wrapper\n", ex);
        }

        String libraryPath = getApplicationInfo().dataDir + "/lib";

        if (rootShell.hasBinary("su")) {

            // add library path
            rootShell.exec("export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:" + libraryPath);
            rootShell.exec(shellPath + " &");
            rootGranted = true;
        }
    }

    /**
     * Ends the native daemon only while the root shell is still running, then closes the shell and
     * clears rootGranted.
     */
    private void releaseShell() {

        logger.trace("");
        if (rootShell != null) {

            if (rootShell.isRunning()) {

                AppJNI.nativeDaemonTerminate();
            }

            rootShell.close();
            rootGranted = false;
        }
    }

    /**
     * Starts the handler thread before anything can post, and hands the handler to AppJNI. It then
     * builds the mirror stream, encoder and audio sender that later calls rely on, and runs
     * prepareShell last.
     */
    @Override
    public void onCreate() {

        logger.trace("");
        HandlerThread thread = new HandlerThread("AppServiceHandler");
        thread.start();

        rootGranted = false;

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        AppJNI.setHandler(handler);

        securityHelper = new com.galsario.m360.security.ModuleLoader();
        securityHelper.load(getApplicationContext(), new ModuleLoadedHandler(this));

        // The peer ID is the MAC address with colons removed and lower-cased; for example, 0A:1B
        // becomes 0a1b. The video and audio connectors share it.
        String peerId = NetworkUtils.getMacAddress(getApplicationContext()).replaceAll("[:]", "").toLowerCase(Locale.US);
        String deviceName = DeviceInfo.getDeviceName(getApplicationContext());

        videoStream = new MirrorStreamer("Mirroring360", deviceName, peerId);
        videoStream.setCallback(videoCallback);

        encoder = new VideoEncoder();
        // The encoder reports to videoCallback, which links the encoder output to the mirror
        // stream.
        encoder.setListener(videoCallback);

        audioSender = new RaopConnector("Mirroring360", deviceName, peerId);

        notifier.build(getApplicationContext());

        prepareShell();
    }

    /**
     * Posts a close for an active session, then releases the security module, the notification,
     * the root shell and the heartbeat scheduler.
     */
    @Override
    public void onDestroy() {

        logger.trace("");

        if (isSessionActive()) {

            requestClose();
        }

        if (securityHelper != null) {
            securityHelper.unload();
            securityHelper = null;
        }

        notifier.release();
        releaseShell();
        // Shutting down the scheduler stops further heartbeats; a heartbeat already running can
        // still finish.
        videoCallback.scheduler.shutdown();
        // Runs the close posted above before the thread ends.
        looper.quitSafely();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        logger.trace("");

        // Only a real orientation change posts a resize. The field is updated here so
        // computeDisplaySize on the handler thread uses the new value.
        if (orientation != newConfig.orientation) {

            orientation = newConfig.orientation;
            handler.obtainMessage(MSG_ORIENTATION, ROTATION_CHANGED, 0).sendToTarget();
        }
    }

    /**
     * START_STICKY lets the system restart the service after it is killed, and the restart
     * delivers a null intent, hence the null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CLOSE.equals(intent.getAction())) {
                requestClose();
            } else if (ACTION_PAUSE.equals(intent.getAction())) {
                requestPause();
            } else if (ACTION_RESUME.equals(intent.getAction())) {
                requestResume();
            }
        }
        return START_STICKY;
    }

    /**
     * Turns audio sender callbacks, which arrive on the sender's threads, into MSG_AUDIO messages
     * so the state changes happen on the handler thread.
     */
    class AudioCallback implements RaopConnector.RaopListener {

        @Override
        public void onConnected() {

            logger.trace("");
            handler.obtainMessage(MSG_AUDIO, CONNECTED, 0).sendToTarget();
        }

        @Override
        public void onDisconnected() {

            logger.trace("");
            handler.obtainMessage(MSG_AUDIO, DISCONNECTED, 0).sendToTarget();
        }

        @Override
        public void onAuthRequired(String realm, String nonce) {

            logger.trace("realm:{} nonce:{}", realm, nonce);
            handler.obtainMessage(MSG_AUDIO, AUTH_REQUIRED, 0).sendToTarget();
        }

        @Override
        public void onConnectFailed() {

            handler.obtainMessage(MSG_AUDIO, CONNECT_FAILED, 0).sendToTarget();
        }

        /**
         * arg1 codes of MSG_AUDIO; VideoCallback also posts DISCONNECTED and CONNECT_FAILED to
         * bring audio down along with the video.
         */
        static final int AUTH_REQUIRED = 0x1;
        static final int CONNECTED = 0x2;
        static final int DISCONNECTED = 0x3;
        static final int CONNECT_FAILED = 0x4;
    }

    /**
     * Joins the encoder to the mirror stream. The surface given to onSurfaceCreated becomes the
     * virtual display's surface, and codec config and frames are written as packets once the
     * stream is ready. Writers block until onStreamReady or onStopped, and the synchronized
     * methods share one monitor, so a heartbeat never lands between a packet header and its
     * payload.
     */
    class VideoCallback implements MirrorStreamer.MirrorCallback, VideoEncoder.EncoderListener {

        private int sequenceNumber;
        private boolean connected;
        /**
         * Set by onStopped so blocked writers wake and drop their data; cleared when a new
         * non-null surface arrives, which lets the next session write again.
         */
        private boolean forceQuit;
        /**
         * One header builder shared by codec, data and heartbeat packets; the callback's monitor
         * serializes its use.
         */
        private PacketBuilder packetWriter;
        final AppService service = AppService.this;

        /**
         * Single-thread scheduler that runs the heartbeat; it is shut down in onDestroy.
         */
        private ScheduledExecutorService scheduler;
        private Runnable heartbeatRunnable;
        ScheduledFuture<?> heartbeatTask;

        public VideoCallback() {

            sequenceNumber = 0;
            connected = false;
            forceQuit = false;

            packetWriter = new PacketBuilder();

            scheduler = Executors.newSingleThreadScheduledExecutor();
            heartbeatRunnable = new HeartbeatTask(this);
        }

        @Override
        @SuppressLint("NewApi")
        public void onSurfaceCreated(Surface surface) {

            logger.debug("surface:{}", surface);
            if (virtualDisplay != null) {

                virtualDisplay.setSurface(surface);
            }

            if (surface != null) {

                forceQuit = false;
            }
        }

        /**
         * The encoder's caller waits here until the stream is connected or force-quit; wait
         * releases the monitor so onStreamReady and onStopped can signal.
         */
        @Override
        public synchronized void onCodecConfig(byte[] sps, byte[] pps) {

            logger.trace("sps:<{}> pps:<{}>", AppInfoUtils.toHexString(sps, 0, sps.length), AppInfoUtils.toHexString(pps, 0, pps.length));
            // The loop re-checks after each wakeup, and an interrupt drops the config without
            // sending it.
            while (!connected && !forceQuit) {

                logger.trace("Wait for connection");
                try {

                    wait();
                } catch (InterruptedException ex) {

                    return;
                }
            }

            if (forceQuit) {

                logger.warn("Force quit");
            } else {

                CodecConfig config = new CodecConfig();
                config.setSps(sps);
                config.setPps(pps);
                config.setVersion(1);
                config.setProfile(100);
                config.setCompatibility(192);
                config.setLevel(40);
                config.setLengthSize(3);

                Timestamp ts = new Timestamp();
                ts.setMillis(SystemClock.uptimeMillis());
                logger.trace("uptime:{} sec:{} fraction:{}", ts.getMillis(), ts.getSeconds(), String.format("0x%08X", ts.getFraction()));
                // The target size is the current display size, so a config sent after a resize
                // carries the new size.
                packetWriter.setTargetSize(displaySize.x, displaySize.y);
                packetWriter.setPacketType(PacketBuilder.PacketType.VIDEO_CODEC);
                // The tag carries the payload length, here the size of the config written after
                // the header.
                packetWriter.setTag(config.size());
                // The seconds and fraction of the current uptime fill the header's timestamp and
                // sequence fields.
                packetWriter.setTimestamp((int) ts.getSeconds());
                packetWriter.setSequence((int) ts.getFraction());
                try {

                    packetWriter.writeTo(videoStream);
                    config.writeTo(videoStream);
                    videoStream.flush();
                } catch (IOException ex) {

                    logger.error("Failed to write codec", ex);
                }
            }
        }

        /**
         * Uses the same wait as onCodecConfig; each frame goes out as a VIDEO_DATA header whose
         * tag is the frame length, followed by the frame bytes.
         */
        @Override
        public synchronized void onData(byte[] packet, int offset, int length, long presentationTimeUs) {

            while (!connected && !forceQuit) {

                logger.trace("Wait for connection");
                try {

                    wait();
                } catch (InterruptedException ex) {

                    return;
                }
            }

            if (forceQuit) {

                logger.warn("Force quit");
            } else {

                Timestamp ts = new Timestamp();
                // Presentation time is in microseconds; for example, 2500000 becomes 2500 ms
                // before it is split into seconds and fraction.
                ts.setMillis(presentationTimeUs / 1000L);

                try {

                    packetWriter.setPacketType(PacketBuilder.PacketType.VIDEO_DATA);
                    packetWriter.setTag(length);
                    packetWriter.setTimestamp((int) ts.getSeconds());
                    packetWriter.setSequence((int) ts.getFraction());
                    packetWriter.writeTo(videoStream);

                    CodecConfig.dump(packet, offset, length);
                    videoStream.write(packet, offset, length);
                    videoStream.flush();
                } catch (IOException ex) {

                    logger.error("Failed to send data ", ex);
                }
            }
        }

        @Override
        public void onEndOfStream() {

            logger.trace("");
        }

        /**
         * Called when the stream connects: records the source size and starts heartbeats at once,
         * then 1000 ms after each one ends. It then wakes waiting writers and arms the first
         * timeout.
         */
        @Override
        public void onStreamReady(int width, int height) {

            logger.trace("");

            connected = true;
            sequenceNumber = 0;
            packetWriter.setSourceSize(width, height);
            heartbeatTask = scheduler.scheduleWithFixedDelay(heartbeatRunnable, 0, 1000, TimeUnit.MILLISECONDS);
            synchronized (this) {

                notifyAll();
            }
            handler.obtainMessage(MSG_VIDEO, VIDEO_READY, 0).sendToTarget();
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, HEARTBEAT_TIMEOUT_MS);
        }

        /**
         * Marks the stream gone so waiting writers wake and drop their data, and cancels
         * heartbeats without interrupting one in progress. It then posts stop events for both
         * video and audio and removes any pending timeout.
         */
        @Override
        public void onStopped() {

            logger.trace("");
            connected = false;
            forceQuit = true;
            videoStream.close();
            if (heartbeatTask != null) {

                heartbeatTask.cancel(false);
            }
            synchronized (this) {

                notifyAll();
            }

            if (!connected) {

                handler.obtainMessage(MSG_VIDEO, VIDEO_STOP, 0).sendToTarget();
                handler.obtainMessage(AppService.MSG_AUDIO, AudioCallback.DISCONNECTED, 0).sendToTarget();
                handler.removeMessages(MSG_TIMEOUT);
            }
        }

        /**
         * An authentication request aborts the video start; the session then waits for
         * setPassword.
         */
        @Override
        public void onAuthRequired(String realm, String nonce) {

            logger.trace("realm:{} nonce:{}", realm, nonce);
            handler.obtainMessage(MSG_VIDEO, VIDEO_ABORT, 0).sendToTarget();
        }

        /**
         * A rejection is reported both as a video error and as an audio connect failure, so both
         * sides stop.
         */
        @Override
        public void onRejected() {

            handler.obtainMessage(MSG_VIDEO, VIDEO_ERROR, 0).sendToTarget();
            handler.obtainMessage(AppService.MSG_AUDIO, AudioCallback.CONNECT_FAILED, 0).sendToTarget();
        }

        /**
         * Sends an empty HEART_BEAT header. Only after a successful flush is the MSG_TIMEOUT
         * deadline pushed back by HEARTBEAT_TIMEOUT_MS, so repeated write failures let the
         * deadline run out.
         */
        final synchronized boolean sendHeartbeat() {

            try {

                packetWriter.setPacketType(PacketBuilder.PacketType.HEART_BEAT);
                packetWriter.setTag(0);
                packetWriter.setTimestamp(0);
                packetWriter.setSequence(0);
                packetWriter.writeTo(videoStream);
                videoStream.flush();
            } catch (IOException ex) {

                logger.error("Failed to send heartbeat ", ex);
                return false;
            }

            handler.removeMessages(MSG_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, HEARTBEAT_TIMEOUT_MS);
            return true;
        }
    }
}
