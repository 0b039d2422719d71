package com.lge.octopus.connectionModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Bridges the Wi-Fi result broadcast to a callback interface.
 */
public class WifiClientReceiver {
    public static interface IcbClientReceiver {
        void processWifiResult(int result, String ssid);
    }

    public static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lge.octopus.tentacles.wifi.ACTION_FRIENDS_WIFI_RESULT");
        return filter;
    }

    public static class ClientReceiver extends BroadcastReceiver {

        private final IcbClientReceiver mIcbClientReceiver;

        public ClientReceiver(IcbClientReceiver icbClientReceiver) {
            mIcbClientReceiver = icbClientReceiver;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing result extra defaults to 2, which both listeners treat as a generic error.
            int result = intent.getIntExtra("com.lge.octopus.tentacles.wifi.EXTRA_RESULT",
                    2);
            // The SSID may be null when the extra is absent.
            String ssid = intent.getStringExtra("com.lge.octopus.tentacles.wifi.EXTRA_RESULT_SSID");

            mIcbClientReceiver.processWifiResult(result, ssid);
        }
    }
}
