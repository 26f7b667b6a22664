package com.cydevia.cast.stubs;

import android.media.projection.MediaProjection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the compat check of MediaProjection.createVirtualDisplay: a device asks for a
 * registered callback from target SDK 34 on, where Robolectric asks for it at every target.
 */
@Implements(MediaProjection.class)
public class ShadowProjectionCompat {
    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        // Reads only the target SDK; the platform's compat check also honours per-app overrides.
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
