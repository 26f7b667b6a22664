/*
 * Wraps WifiManager and ConnectivityManager. On construction it registers a receiver for Wi-Fi
 * network state and tethering broadcasts, and it turns those into calls on one OnWifiStateChanged
 * listener. Hotspot changes are found by comparing the first tethered interface name with the last
 * one reported, so repeated broadcasts without a change stay silent. Hidden platform methods are
 * called through reflection, and any failure yields a default value instead of an exception.
 * releaseResource must be called to unregister the receiver that the constructor registered.
 */
package com.cydevia.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiManagerWrapper {

    /**
     * These are broadcast action strings and hotspot state codes from the platform that are not in
     * the public SDK. getWifiApState falls back to WIFI_AP_STATE_DISABLED.
     */
    final static public String TETHER_STATE_CHANGED_ACTION = "android.net.conn.TETHER_STATE_CHANGED";
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;
    final Context context;
    final ConnectivityManager connectivityManager;
    final WifiManager wifiManager;
    /**
     * Registered without a Handler, so onReceive runs on the main thread, the same thread as the
     * service's controlHandler.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("WifiManagerWrapper", "Got broadcast : " + intent);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (onWifiStateChanged != null) {
                    onWifiStateChanged.onWifiConnectionChanged(networkInfo.isConnected());
                }
            } else if (TETHER_STATE_CHANGED_ACTION.equals(action)) {
                String curTetherInterfaceName = getTetheringInterfaceName();
                if (TextUtils.isEmpty(curTetherInterfaceName)) {
                    // Disabling is reported only when a tethered interface had been recorded, so
                    // an extra broadcast while the hotspot is already off is ignored.
                    if (!TextUtils.isEmpty(activeTetherInterfaceName)) {
                        activeTetherInterfaceName = null;
                        if (onWifiStateChanged != null) {
                            onWifiStateChanged.onHotspotStateChanged(false);
                        }
                    }
                } else {
                    // A change to a different interface name is reported as enabled again, which
                    // makes the listener look up the address anew.
                    if (!curTetherInterfaceName.equals(activeTetherInterfaceName)) {
                        activeTetherInterfaceName = curTetherInterfaceName;
                        if (onWifiStateChanged != null) {
                            onWifiStateChanged.onHotspotStateChanged(true);
                        }
                    }
                }
            }
        }
    };
    OnWifiStateChanged onWifiStateChanged = null;
    String activeTetherInterfaceName = null;

    public WifiManagerWrapper(Context context) {
        super();
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(TETHER_STATE_CHANGED_ACTION);
        context.registerReceiver(broadcastReceiver, intentFilter);
        // The baseline is taken at construction, so an already active hotspot does not fire a
        // callback on the first tethering broadcast.
        activeTetherInterfaceName = getTetheringInterfaceName();
    }

    public void releaseResource() {
        // The listener is cleared before unregistering. The receiver must not be unregistered
        // twice, so this method is meant to be called once.
        onWifiStateChanged = null;
        context.unregisterReceiver(broadcastReceiver);
    }

    public void setOnWifiStateChanged(OnWifiStateChanged onWifiStateChanged) {
        this.onWifiStateChanged = onWifiStateChanged;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isWifiConnected() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifiInfo != null) ? wifiInfo.isConnected() : false;
    }

    /**
     * Calls a hidden WifiManager method by reflection. If the method is missing or the call
     * throws, it returns false.
     */
    public boolean isWifiApEnabled() {
        boolean wifiApEnabled = false;
        try {
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            wifiApEnabled = (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifiApEnabled;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public int getWifiApState() {
        int state = WIFI_AP_STATE_DISABLED;
        try {
            Method method = WifiManager.class.getMethod("getWifiApState");
            state = (Integer) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration configuration = null;
        try {
            Method method = WifiManager.class.getMethod("getWifiApConfiguration");
            configuration = (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configuration;
    }

    /**
     * Returns only the first name from the hidden getTetheredIfaces call. It returns null when
     * nothing is tethered or the reflective call fails, and callers treat that the same as an
     * empty name.
     */
    public String getTetheringInterfaceName() {
        String interfaceName = null;
        try {
            Method method = ConnectivityManager.class.getMethod("getTetheredIfaces");
            String[] activeTetherInterfaces = (String[]) method.invoke(connectivityManager);
            if (activeTetherInterfaces != null && activeTetherInterfaces.length > 0) {
                interfaceName = activeTetherInterfaces[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return interfaceName;
    }


    /**
     * Both callbacks run on the receiver's thread. The service reacts to each one by refreshing
     * its address or scheduling a retry.
     */
    public interface OnWifiStateChanged {
        void onWifiConnectionChanged(boolean isConnected);

        void onHotspotStateChanged(boolean isEnabled);
    }

} // end of WifiManagerWrapper class definition
