/*
 * Tests WifiManagerWrapper against the tethering stub and Robolectric's connectivity shadow.
 * watch() builds a wrapper before each test and records every hotspot callback in order, and
 * release() frees the wrapper and resets the stub's static state. One test steps the hotspot
 * through a sequence of interfaces and checks which steps reach the callback; the other reads
 * wifi, soft-AP and tethering state straight from the wrapper.
 */
package com.cydevia.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.cydevia.cast.stubs.ShadowTethering;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiManagerWrapperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Hotspot callbacks in arrival order; wifi callbacks are ignored.
     */
    private final List<Boolean> hotspotChanges = new ArrayList<>();
    private WifiManagerWrapper wrapper;

    @Before
    public void watch() {
        wrapper = new WifiManagerWrapper(context);
        wrapper.setOnWifiStateChanged(new WifiManagerWrapper.OnWifiStateChanged() {
            @Override
            public void onWifiConnectionChanged(boolean isConnected) {
            }

            @Override
            public void onHotspotStateChanged(boolean isEnabled) {
                hotspotChanges.add(isEnabled);
            }
        });
    }

    @After
    public void release() {
        wrapper.releaseResource();
        ShadowTethering.reset();
    }

    @Test
    public void hotspotCallbacksFireOnlyOnTransitions() {
        // Trace: ap0 turns it on (true), ap0 again gives nothing, the switch to ap1 reports true
        // again, the first null gives false and the second nothing, hence [true, true, false].
        String[] hotspots = {"ap0", "ap0", "ap1", null, null};
        for (String hotspot : hotspots) {
            ShadowTethering.setHotspot(hotspot);
            // Idling delivers the broadcast each step sent before the next step changes the state.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true, true, false), hotspotChanges);
    }

    @Test
    public void reportsWifiAndHotspotStateThroughTheHiddenCalls() {
        // Wifi is set to disconnected explicitly rather than left to the shadow's default.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(wrapper.isWifiConnected());
        assertFalse(wrapper.isWifiApEnabled());
        assertEquals(WifiManagerWrapper.WIFI_AP_STATE_DISABLED, wrapper.getWifiApState());
        // With no tethered interface the name is null, not an empty string.
        assertNull(wrapper.getTetheringInterfaceName());

        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "hud";
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiApConfiguration(configuration);
        // The checks below read the stub directly, so they need no idle for the broadcast to be
        // delivered.
        ShadowTethering.setHotspot("ap0");
        assertTrue(wrapper.isWifiApEnabled());
        assertEquals(WifiManagerWrapper.WIFI_AP_STATE_ENABLED, wrapper.getWifiApState());
        assertEquals("ap0", wrapper.getTetheringInterfaceName());
        assertEquals("hud", wrapper.getWifiApConfiguration().SSID);
    }
}
