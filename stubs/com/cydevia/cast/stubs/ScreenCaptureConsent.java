package com.cydevia.cast.stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the user's answer to the system's screen-capture prompt: the result that the prompt
 * hands back to the app, carrying a projection binder when the user agrees.
 */
public final class ScreenCaptureConsent {
    private ScreenCaptureConsent() {
    }

    /** The result data; its result code is Activity.RESULT_OK when granted, RESULT_CANCELED when not. */
    public static Intent resultData(int resultCode) {
        Intent data = new Intent();
        if (resultCode == Activity.RESULT_OK) {
            Binder binder = new Binder();
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "asBinder":
                                return binder;
                            case "applyVirtualDisplayFlags":
                                return args[0];
                            case "getTaskId":
                                return -1;
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            // A system projection's stop ends the capture and notifies its
                            // registered callbacks; here stop does nothing, so no onStop ever
                            // comes from this object.
                            default:
                                // start, stop and the callbacks need no answer; a granted projection is valid for all.
                                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                        }
                    });
            binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
            data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        }
        return data;
    }
}
