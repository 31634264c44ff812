package stubs;

import android.media.projection.MediaProjection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's rule on screen capture callbacks (listed in robolectric.properties):
 * a device asks for a registered MediaProjection.Callback before capture only from apps that
 * target Android 14 or later; Robolectric enables every compat change whatever the target, so
 * this answers by the app's own targetSdkVersion as the device does.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
