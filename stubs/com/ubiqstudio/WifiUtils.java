/*
 * Stand-in for com.ubiqstudio.WifiUtils of an outside library that no registry serves: the
 * intent filter for Wi-Fi scan and connection broadcasts, and joining a scanned network through
 * WifiManager.
 */
package com.ubiqstudio;

import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class WifiUtils {

    /**
     * Scan completion and network state changes, the two broadcasts a caller needs to list
     * networks and to see when a join has finished.
     */
    public static IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }

    /**
     * Adds a configuration for the scanned network, secured with `passphrase` when its
     * capabilities name WPA and open otherwise, and switches to it. The outcome arrives later as a
     * NETWORK_STATE_CHANGED broadcast.
     */
    public static void connect(WifiManager wifiManager, ScanResult scanResult, String passphrase) {
        final WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + scanResult.SSID + "\"";
        config.BSSID = scanResult.BSSID;

        if (scanResult.capabilities.contains("WPA")) {
            config.preSharedKey = "\"" + passphrase + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        final int networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }
}
