/*
 * Java side of the stm360tx native library: loads it once at class initialization, exposes static
 * native calls for the Raop session, context setup and signature checks, and forwards sendMessage
 * calls to one static Handler.
 */
package com.galsario.m360;

import android.content.Context;
import android.os.Handler;

import com.galsario.m360.security.AuthBean;

import keep.annotation.KeepClass;
import keep.annotation.KeepMember;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@KeepClass
@KeepMember
public class AppJNI {
    private static final Logger sLogger = LoggerFactory.getLogger("ST-M360");

    static {
        try {
            // A load failure is only logged, so the class still initializes, and any native method
            // called later throws UnsatisfiedLinkError.
            System.loadLibrary("stm360tx");
        } catch (UnsatisfiedLinkError e) {
            sLogger.error("Failed to load library.", e);
        }
    }

    public static boolean setContext(Context context) {
        return nativeSetContext(context);
    }

    private static native boolean nativeSetContext(Context context);

    public static native int nativeRaopGetConnErr();

    public static native void nativeRaopStart();

    public static native boolean nativeRaopConnect(String host, int port, boolean alac, byte volume, String deviceId, String hostName, String userAgent,
            long sessionId, int source, AuthBean raopAuthInfo);

    public static native boolean nativeRaopDisconnect();

    public static native boolean nativeRaopSetVolume(byte vol);

    public static native void nativeRaopPause();

    public static native void nativeRaopResume();

    public static native void nativeDaemonTerminate();

    public static native boolean nativeRaopGetAuthInfo(String[] realmAndNonce);

    public static boolean verifySignature(String signature, String data) {
        return nativeVerifySignature(signature, data);
    }

    private static native boolean nativeVerifySignature(String signature, String data);

    /**
     * Single shared target for sendMessage; setHandler replaces it, and null turns delivery off.
     */
    private static Handler sHandler;

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    @KeepMember
    public static void sendMessage(int msgId, int arg1, int arg2) {
        sLogger.trace("what:{}, arg1:{}, arg2:{}", msgId, arg1, arg2);

        if (null != sHandler) {
            // The values are passed unchanged as what, arg1 and arg2; nothing is posted while no
            // handler is set.
            sHandler.obtainMessage(msgId, arg1, arg2).sendToTarget();
        }
    }
}
