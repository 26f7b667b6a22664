package com.cydevia.cast.stubs;

import android.content.Intent;
import android.net.TetheringManager;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the tethering service, which Robolectric lacks (its TetheringManager waits for ever
 * for it). The caller turns the hotspot on or off; like the service, this sets the tethered
 * interfaces and the soft-AP state and broadcasts TETHER_STATE_CHANGED. None and disabled until set.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTethering {
    private static String[] tetheredInterfaces = new String[0];
    private static int softApState = WifiManager.WIFI_AP_STATE_DISABLED;

    /** The hotspot on the given interface, or off with null. */
    public static void setHotspot(String interfaceName) {
        tetheredInterfaces = interfaceName == null ? new String[0] : new String[]{interfaceName};
        softApState = interfaceName == null ? WifiManager.WIFI_AP_STATE_DISABLED : WifiManager.WIFI_AP_STATE_ENABLED;
        // The system's TETHER_STATE_CHANGED carries the available, active and errored interface
        // lists as extras; this one carries none, and the soft-AP state skips ENABLING and
        // DISABLING and sends no WIFI_AP_STATE_CHANGED_ACTION.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TetheringManager.ACTION_TETHER_STATE_CHANGED));
    }

    /** Robolectric resets only its own shadows: tests call this after each. */
    public static void reset() {
        tetheredInterfaces = new String[0];
        softApState = WifiManager.WIFI_AP_STATE_DISABLED;
    }

    @Implementation
    protected String[] getTetheredIfaces() {
        return tetheredInterfaces.clone();
    }

    /** The soft-AP side of the same service, as WifiManager reports it. */
    @Implements(WifiManager.class)
    public static class SoftAp extends ShadowWifiManager {
        @Implementation
        protected int getWifiApState() {
            return softApState;
        }

        @Implementation
        protected boolean isWifiApEnabled() {
            return softApState == WifiManager.WIFI_AP_STATE_ENABLED;
        }
    }
}
