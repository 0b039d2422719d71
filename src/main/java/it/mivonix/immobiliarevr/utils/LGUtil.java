/*
 * Builds a new IntentFilter matching the BLE scan-result, BLE friends-result, Wi-Fi friends-result
 * and Wi-Fi state broadcasts declared by Central and WifiClient, for registering a broadcast
 * receiver.
 */
package it.mivonix.immobiliarevr.utils;

import android.content.IntentFilter;

import com.lge.octopus.tentacles.ble.central.Central;
import com.lge.octopus.tentacles.wifi.client.WifiClient;

public class LGUtil {

  public static IntentFilter getFilter() {
    final IntentFilter scanFilter = new IntentFilter();

    scanFilter.addAction(Central.ACTION_LE_SCANRESULT); // LE Scan Result
    scanFilter.addAction(Central.ACTION_FRIENDS_LE_RESULT);
    scanFilter.addAction(WifiClient.ACTION_FRIENDS_WIFI_RESULT);
    scanFilter.addAction(WifiClient.ACTION_WIFI_STATE);
    return scanFilter;
  }

}
