/*
 * Listens for hotspot state broadcasts, and for an app-defined broadcast that carries a new
 * hotspot SSID and password, which it hands to a callback. A SoftApReceiver is registered with the
 * filter from getFilter. Its constructor stores its callback in a static field, so every receiver
 * calls the callback of the most recently constructed one. State changes are only logged.
 */
package com.lge.octopus.tentacles.wifi.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class NetworkMonitor {

    public static final String TAG = "NetworkMonitor";

    private static final int WIFI_AP_STATE_DISABLING = 10;
    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_ENABLING = 12;
    private static final int WIFI_AP_STATE_ENABLED = 13;
    private static final int WIFI_AP_STATE_FAILED = 14;

    private static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    private static IntentFilter sFilter = new IntentFilter();

    private static final String ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final String ACTION_SET_NEW_HOTSPOT_INFO = "com.lge.octopus.tentacles.http.ACTION_SET_NEW_HOTSPOT_INFO";

    public static final String EXTRA_SSID = "com.lge.octopus.tentacles.http.EXTRA_SSID";
    public static final String EXTRA_PW = "com.lge.octopus.tentacles.http.EXTRA_PW";

    /**
     * Set by the SoftApReceiver constructor and null until one is built.
     */
    private static IcbNetworkMonitor sIcbNetworkMonitor;


    public interface IcbNetworkMonitor {
        void updateSoftAP(String ssid, String passwd);
    }

    public static class SoftApReceiver extends BroadcastReceiver {

        public SoftApReceiver(IcbNetworkMonitor cbNetworkMonitor) {
            super();
            sIcbNetworkMonitor = cbNetworkMonitor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_WIFI_AP_STATE_CHANGED.equals(action)) {
                // A broadcast without this extra reads as 11, the disabled value.
                int softApState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_DISABLED);
                Log.i(TAG, "AP STATE = " + softApState);
            } else if (ACTION_SET_NEW_HOTSPOT_INFO.equals(action)) {
                String newSSID = intent.getStringExtra(EXTRA_SSID);
                String newPW = intent.getStringExtra(EXTRA_PW);

                Log.i(TAG, " HotspotReceiver ssid : " + newSSID);
                // Only whether the password is present is logged, never its value.
                Log.i(TAG, " HotspotReceiver pw : " + (newPW == null ? "null" : "****"));

                // Both extras must be present; a broadcast missing either leaves the hotspot
                // unchanged.
                if ((newSSID != null) && (newPW != null)) {
                    sIcbNetworkMonitor.updateSoftAP(newSSID, newPW);
                }

            }
        }
    }

    public static IntentFilter getFilter() {
        // Both actions are added to one shared static filter, and that same object is returned to
        // every caller.
        sFilter.addAction(ACTION_WIFI_AP_STATE_CHANGED);
        sFilter.addAction(ACTION_SET_NEW_HOTSPOT_INFO);
        return sFilter;
    }

}
