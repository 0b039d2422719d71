package it.mivonix.immobiliarevr.utils;

import android.content.IntentFilter;

public class LGUtil {

  /**
   * Intent actions broadcast by LG's BLE and Wi-Fi scanning service; a receiver registered with
   * this filter gets scan results and Wi-Fi state.
   */
  public static IntentFilter getFilter() {
    final IntentFilter scanFilter = new IntentFilter();

    scanFilter.addAction("com.lge.octopus.tentacles.ble.ACTION_LE_SCANRESULT"); // LE Scan Result
    scanFilter.addAction("com.lge.octopus.tentacles.ble.ACTION_FRIENDS_LE_RESULT");
    scanFilter.addAction("com.lge.octopus.tentacles.wifi.ACTION_FRIENDS_WIFI_RESULT");
    scanFilter.addAction("com.lge.octopus.tentacles.wifi.ACTION_WIFI_STATE");
    return scanFilter;
  }

}
