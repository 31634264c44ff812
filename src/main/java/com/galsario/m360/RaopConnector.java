/*
 * Connects to a RAOP audio receiver through native AppJNI calls on its own worker thread and
 * reports the outcome to a RaopListener. Callers set the address, port, codec, source, volume and
 * host name, then call start(), which starts the worker only when isRunning() is true. run() makes
 * up to two connect attempts, the second only after a 401 challenge while a password is set, and
 * then calls nativeRaopStart. stop() interrupts and joins the worker. Through the stopped flag,
 * onDisconnected fires at most once per start().
 */
package com.galsario.m360;

import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.m360.security.AuthBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaopConnector implements Runnable
{
    // Create Logger instance
    private final Logger    logger  = LoggerFactory.getLogger("ST-M360");

    private AudioSource     source;
    private AudioCodec      codec;
    private byte            volume;
    private final String    userAgent;
    private final String    deviceId;
    /**
     * Must be set true with setRunning() before start(), or no worker is started; disconnect()
     * clears it.
     */
    private boolean         running;
    private String          hostName;

    /**
     * 100 fits in a byte, so this constant can be assigned to volume without a cast.
     */
    private final static int defaultVolume = 100;

    /**
     * This value is used as the port when none was set.
     */
    private final static int defaultPort = 5000;      // Default port

    private String          address;
    private int             port;
    private String          password;
    private RaopListener    listener;
    /**
     * Lets disconnect() report only once. start() clears it, and disconnect() sets it under this
     * object's lock.
     */
    private boolean         stopped;
    private Thread          thread;


    public enum AudioCodec
    {
        CODEC_ALAC,
        CODEC_AACELD
    }

    /**
     * Sent to native code by ordinal, so reordering these constants changes the value that is
     * passed.
     */
    public enum AudioSource
    {
        SRC_MIC,
        SRC_SUBMIX
    }

    /**
     * Callbacks come from the worker thread; onDisconnected can also come from the thread that
     * calls stop().
     */
    public interface RaopListener
    {
        void onConnected();

        void onAuthRequired(String realm, String nonce);

        void onDisconnected();

        void onConnectFailed();
    }


    public RaopConnector(final String appName, final String appVer, final String devId)
    {
        // For example, app "App" at version "2.1" gives "App/2.1", and device id "abc" gives
        // "0xabc".
        userAgent = String.format("%s/%s", appName, appVer);
        deviceId = String.format("0x%s", devId);
        volume = defaultVolume;
        running = false;
        codec = AudioCodec.CODEC_AACELD;
        thread = null;
        source = AudioSource.SRC_MIC;
        logger.trace("appName:{} appVer:{} devId:{}", appName, appVer, devId);
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public boolean isRunning()
    {
        return this.running;
    }

    public void setCodec(AudioCodec value)
    {
        this.codec = value;
    }

    public void setVolume(byte volume)
    {
        this.volume = volume;
    }

    public void setSource(RaopConnector.AudioSource type)
    {
        logger.trace("type:{}", type);
        this.source = type;
    }

    /**
     * The password is logged only as masked or empty. A port of 0 means unset and becomes 5000, so
     * start() after setPort(0) connects on 5000.
     */
    public void start(String password)
    {
        logger.trace("password:{}", TextUtils.isEmpty(password) ? "" : "***");
        stopped = false;
        this.password = password;

        if (0 == port)
        {
            port = defaultPort;
        }

        // Without setRunning(true) beforehand, this only records the password and port.
        if (isRunning())
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop()
    {
        logger.trace("+");

        boolean callDisconnect;
        synchronized (this)
        {
            // Read before the join, so a worker that has already reported a disconnect isn't
            // reported again; disconnect() checks once more under the lock.
            callDisconnect = !stopped;
        }

        if (null != thread)
        {
            try
            {
                // The interrupt comes first so that a worker that has just connected skips
                // nativeRaopStart. The native disconnect is issued before join(), which waits for
                // run() to return.
                thread.interrupt();
                if (isRunning())
                {
                    AppJNI.nativeRaopDisconnect();
                }
                thread.join();
                thread = null;
            }
            catch (InterruptedException e)
            {
                logger.warn("Failed to stop raop thread\n", e);
            }
        }

        if (callDisconnect)
        {
            disconnect();
        }

        logger.trace("-");
    }


    public void setListener(RaopListener listener)
    {
        this.listener = listener;
    }

    public void setHostName(String host)
    {
        this.hostName = host;
    }

    /**
     * Only the first call after start() does anything; the native disconnect runs only when a
     * worker exists and running is set. The listener is called outside the lock.
     */
    private void disconnect()
    {
        synchronized (this)
        {
            if (stopped)
            {
                return;
            }

            if (null != thread && isRunning())
            {
                AppJNI.nativeRaopDisconnect();
            }
            stopped = true;
        }
        logger.trace("");

        if (null != listener)
        {
            listener.onDisconnected();
        }

        // Cleared so that a later start() starts no worker until setRunning(true) is called again.
        this.running = false;
    }


    @Override
    public void run()
    {
        logger.info("+ addr:{} port:{}", address, port);

        String realm = null, nonce = null;
        int retry;

        // Attempt 0 is the plain connect; attempt 1 happens only to resend with credentials after
        // a 401.
        for (retry = 0; retry < 2; retry++)
        {
            try
            {
                AuthBean authBean = null;

                // Credentials go out only after a 401 supplied a nonce; nonce starts null, so the
                // first attempt never carries them.
                if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(nonce))
                {
                    authBean = new AuthBean("AirPlay", password, realm, nonce);
                }

                // The codec flag is true only for ALAC; uptimeMillis passes the current time since
                // boot.
                if (AppJNI.nativeRaopConnect(address, port, (codec == AudioCodec.CODEC_ALAC), volume, deviceId, hostName,
                                userAgent, SystemClock.uptimeMillis(), source.ordinal(), authBean))
                {
                    if (null != listener)
                    {
                        listener.onConnected();
                    }
                    // stop() interrupts before its native disconnect, so a stop during the connect
                    // skips starting the stream, although onConnected has already fired.
                    if (!thread.isInterrupted())
                    {
                        AppJNI.nativeRaopStart();
                    }
                }
                else
                {
                    int statusCode = AppJNI.nativeRaopGetConnErr();
                    logger.error("statusCode:{}", statusCode);
                    // Example: the first attempt gets 401 with a password set, and the server
                    // sends a nonce. realm and nonce are saved, and continue runs attempt 1 with
                    // an AuthBean. If that also gets 401, retry is 1, so onAuthRequired is called
                    // and the loop ends. This path skips disconnect(), so stopped stays false and
                    // a later stop() still reports onDisconnected.
                    if (401 == statusCode)
                    {
                        String[] result = new String[2];
                        AppJNI.nativeRaopGetAuthInfo(result);
                        realm = result[0];
                        nonce = result[1];
                        logger.info("realm:{} nonce:{}", result[0], result[1]);
                        AppJNI.nativeRaopDisconnect();

                        // With no password, no nonce from the server, or a password already
                        // refused, the listener is asked for credentials instead of retrying.
                        if (retry == 0 && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(nonce))
                        {
                            continue;
                        }
                        else
                        {
                            if (null != listener)
                            {
                                listener.onAuthRequired(realm, nonce);
                            }
                        }
                    }
                    else
                    {
                        // A 404 reports onConnectFailed before onDisconnected. Other codes report
                        // only onDisconnected, once, through disconnect().
                        if (404 == statusCode && null != listener)
                        {
                            listener.onConnectFailed();
                        }

                        disconnect();
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, including one thrown by a listener callback, ends in a single
                // disconnect report.
                logger.error("Failed to connect device\n", e);
                disconnect();
            }

            // Only an authentication challenge leads to another attempt
            break;
        }

        logger.info("-");
    }
}
