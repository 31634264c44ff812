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
 * is started by the MediaProjection the app builds from the grant and on stop tells the app's
 * projection callback.
 * The grant itself (answering the capture request) is the host's part: Host.grantScreenCapture.
 */
public final class ScreenCapture extends Binder {

    private final IMediaProjection projection;
    private volatile IMediaProjectionCallback callback;
    public volatile boolean stopped;

    private ScreenCapture() {
        projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    // Android's MediaProjection calls start (with its callback) and stop, nothing more here.
                    if ("start".equals(method.getName())) {
                        callback = (IMediaProjectionCallback) args[0];
                    } else if ("stop".equals(method.getName())) {
                        stopped = true;
                        if (callback != null) {
                            callback.onStop();
                        }
                    }
                    return null;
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
