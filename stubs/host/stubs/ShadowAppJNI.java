package stubs;

import android.content.Context;

import com.galsario.m360.AppJNI;
import com.galsario.m360.security.AuthBean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library stm360tx (the natives of AppJNI), listed in robolectric.properties
 * so that Robolectric routes AppJNI's native methods here. setContext answers ready, the signature
 * check always refuses, and daemon terminate ends the audio capture daemon.
 */
@Implements(value = AppJNI.class, isInAndroidSdk = false)
public class ShadowAppJNI {

    /** Whether the audio capture daemon (started through the root shell) is meant to run. */
    static volatile boolean daemonRunning = true;

    @Implementation
    protected static boolean nativeSetContext(Context context) {
        return context != null;
    }

    @Implementation
    protected static boolean nativeVerifySignature(String signature, String data) {
        return false;
    }

    @Implementation
    protected static void nativeDaemonTerminate() {
        daemonRunning = false;
    }

    @Implementation
    protected static boolean nativeRaopConnect(String host, int port, boolean encrypt, byte scale, String serverName,
            String version, String protocolVer, long passcode, int passcodeLen, AuthBean raopAuthInfo) {
        return false;
    }

    @Implementation
    protected static int nativeRaopGetConnErr() {
        return 0;
    }

    @Implementation
    protected static void nativeRaopStart() {
    }

    @Implementation
    protected static boolean nativeRaopDisconnect() {
        return true;
    }

    @Implementation
    protected static boolean nativeRaopSetVolume(byte vol) {
        return true;
    }

    @Implementation
    protected static void nativeRaopPause() {
    }

    @Implementation
    protected static void nativeRaopResume() {
    }

    @Implementation
    protected static boolean nativeRaopGetAuthInfo(String[] challengeResponse) {
        return false;
    }
}
