package stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's screen capture service (a device part): the projection that the
 * capture grant hands to the app (in the result intent, as MediaProjectionManager reads it). It
 * is started by the MediaProjection the app builds from the grant, may capture video (not audio
 * or secure video), stays valid until stopped, and on stop tells the app's projection callbacks.
 * The grant itself (answering the capture request) is the host's part: Host.grantScreenCapture.
 */
public final class ScreenCapture extends Binder {

    private final IMediaProjection projection;
    private volatile IMediaProjectionCallback callback;
    public volatile boolean stopped;

    private ScreenCapture() {
        projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "start":
                        callback = (IMediaProjectionCallback) args[0];
                        return null;
                    case "stop":
                        stopped = true;
                        if (callback != null) {
                            callback.onStop();
                        }
                        return null;
                    case "registerCallback":
                        callback = (IMediaProjectionCallback) args[0];
                        return null;
                    case "canProjectVideo":
                        return true;
                    case "canProjectAudio":
                    case "canProjectSecureVideo":
                        return false;
                    case "isValid":
                        return !stopped;
                    case "applyVirtualDisplayFlags":
                        return args[0];
                    case "getTaskId":
                        return -1;
                    case "asBinder":
                        return ScreenCapture.this;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "screen capture projection";
                    default:
                        return null;
                    }
                });
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return projection;
    }

    /** The result intent of a granted capture request, carrying a new projection. */
    public static Intent grant() {
        ScreenCapture capture = new ScreenCapture();
        last = capture;
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_MEDIA_PROJECTION, capture);
        return new Intent().putExtras(extras);
    }

    /** The projection granted last. */
    public static volatile ScreenCapture last;

    /** MediaProjectionManager's extra for the projection binder. */
    public static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";
}
