/*
 * Listens for Wi-Fi network-state and supplicant-state broadcasts and forwards them to an
 * IcbNetworkMonitor callback. Callers register a WifiReceiver with the filter from getFilter.
 * onReceive splits the two broadcast kinds and passes the extracted state to the matching callback
 * method.
 */
package com.lge.octopus.tentacles.wifi.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

public class NetworkMonitor {
    public static final String TAG = "NetworkMonitor";

    /**
     * onReceive matches actions against the WifiManager constants, not against these fields.
     */
    public static final String ACTION_WIFI_STATE_CHANGED =
            "android.net.wifi.STATE_CHANGE";
    public static final String ACTION_SUPPLICANT_STATE_CHANGED =
            "android.net.wifi.supplicant.STATE_CHANGE";
    private static IntentFilter sFilter = new IntentFilter();

    /**
     * One static filter is shared by every caller, and each call adds both actions to it again.
     */
    public static IntentFilter getFilter() {
        sFilter.addAction (WifiManager.NETWORK_STATE_CHANGED_ACTION);
        sFilter.addAction (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        return sFilter;
    }

    public interface IcbNetworkMonitor {
        void updateWifiState(NetworkInfo.DetailedState detailedState);
        void updateSupplicantState(SupplicantState supplicantState, int suppError);
    }

    public static class WifiReceiver extends BroadcastReceiver {
        private IcbNetworkMonitor mIcbNetworkMonitor;

        public WifiReceiver(IcbNetworkMonitor icbNetworkMonitor) {
            mIcbNetworkMonitor = icbNetworkMonitor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState state = info.getDetailedState();
                mIcbNetworkMonitor.updateWifiState(state);
            } else {
                SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // -1 is passed on when the broadcast has no supplicant error extra.
                int supError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                mIcbNetworkMonitor.updateSupplicantState(supState, supError);
            }
        }
    }
}
