/*
 * Bridges local Wi-Fi result broadcasts to a callback. getFilter matches only
 * WifiClient.ACTION_FRIENDS_WIFI_RESULT. ClientReceiver reads the result code and SSID from each
 * matching intent and passes them to the IcbClientReceiver it was built with.
 */
package com.lge.octopus.connectionModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lge.octopus.tentacles.wifi.client.WifiClient;

public class WifiClientReceiver {
    public static interface IcbClientReceiver {
        void processWifiResult(int result, String ssid);
    }

    public static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiClient.ACTION_FRIENDS_WIFI_RESULT);
        return filter;
    }

    public static class ClientReceiver extends BroadcastReceiver {

        private final IcbClientReceiver mIcbClientReceiver;

        public ClientReceiver(IcbClientReceiver icbClientReceiver) {
            mIcbClientReceiver = icbClientReceiver;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a result extra counts as CONNECT_FAIL. A missing SSID extra
            // arrives as null.
            int result = intent.getIntExtra(WifiClient.EXTRA_RESULT,
                    WifiClient.RESULT.CONNECT_FAIL);
            String ssid = intent.getStringExtra(WifiClient.EXTRA_RESULT_SSID);

            mIcbClientReceiver.processWifiResult(result, ssid);
        }
    }
}
