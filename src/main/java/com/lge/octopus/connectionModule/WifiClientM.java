/*
 * Joins a Wi-Fi network named by the caller, as one shared Connection used in soft-AP mode.
 * connect stores a WifiScan command with the SSID and passphrase, then scans for that SSID. When
 * the scan callback fires, whatever its outcome, the stored command asks the WifiClient to
 * connect. The join result arrives later as a local broadcast, which mReceiver turns into SoftAP
 * listener calls while the saved mode is SOFT_AP. initiate registers that receiver and terminate
 * unregisters it; create must run first.
 */
package com.lge.octopus.connectionModule;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.lge.octopus.ConnectionManager;
import com.lge.octopus.IListener;
import com.lge.octopus.Listeners;
import com.lge.octopus.connection.Connection;
import com.lge.octopus.tentacles.wifi.client.WifiClient;
import com.lge.octopus.tentacles.wifi.client.WifiClientImpl;
import com.lge.octopus.utils.Logging;
import com.lge.octopus.utils.Util;

public class WifiClientM extends Connection {
    private static final String TAG = WifiClientM.class.getSimpleName();
    private static final WifiClientM sINSTANCE = new WifiClientM();

    private WifiClient mWifi;
    /**
     * Replaced by each connect call and run by the scan callback.
     */
    private Command mCommand;
    private Context mContext;

    private Listeners.SoftAP mListener;

    public static Connection getInstance() {
        return sINSTANCE;
    }

    private void setCommand(Command command) {
        this.mCommand = command;
    }

    @Override
    public void create(Context ctx) {
        mContext = ctx;
        mWifi = new WifiClientImpl(mContext);
    }

    @Override
    public void initiate(String target) {
        if (mWifi != null) {
            mWifi.initialize();
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(
                    mReceiver, WifiClientReceiver.getFilter());
        }
    }

    @Override
    public void terminate() {
        // A failed unregister is logged, and mWifi is still finished.
        try {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                    .unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Logging.e(TAG, "Receiver not registered");
        }

        if (mWifi != null) {
            mWifi.finish();
        }
    }

    @Override
    public <T extends IListener> void registerListener(T Listener) {
        // The listener must be a Listeners.SoftAP, or the cast throws ClassCastException.
        this.mListener = (Listeners.SoftAP) Listener;
    }

    @Override
    public void unregisterListener() {
        this.mListener = null;
    }

    /**
     * Built when the instance is created, so initiate and terminate register and unregister the
     * same receiver object.
     */
    WifiClientReceiver.ClientReceiver mReceiver = new WifiClientReceiver.ClientReceiver(
            new WifiClientReceiver.IcbClientReceiver() {
                @Override
                public void processWifiResult(int result, String ssid) {
                    // for Soft AP
                    if (Util.PREF.getConnectionMode() == ConnectionManager.SOFT_AP
                            && mListener != null) {
                        Logging.e(TAG, "ClientReceiver result = "
                                + WifiClient.RESULT.toString[result]);

                        // CONNECTED calls onConnected and DISCONNECTED calls onDisconnected.
                        // INCORRECT_PASSPHRASE and AUTHORITY_PROBLEM go out as the matching
                        // errors, and any other code as FAIL_WIFI_CONNECTION.
                        if (result == WifiClient.RESULT.CONNECTED) {
                            mListener.onConnected();
                        } else if (result == WifiClient.RESULT.DISCONNECTED) {
                            mListener.onDisconnected();
                        } else if(result == WifiClient.RESULT.INCORRECT_PASSPHRASE) {
                            mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.INCORRECT_PASSPHRASE);
                        } else if (result == WifiClient.RESULT.AUTHORITY_PROBLEM){
                            mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.AUTHORITY_PROBLEM);
                        } else {
                            mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.FAIL_WIFI_CONNECTION);
                        }
                    }
                }
            });

    /**
     * Always returns true; stop and send do nothing.
     */
    public boolean start() {
        return true;
    }

    public void stop() {
    }

    public void send() {
    }

    /**
     * ap must hold the SSID and then the passphrase. For example, connect("HomeAP", "secret")
     * stores WifiScan("HomeAP", "secret") and scans for "HomeAP". A one-element array throws in
     * the WifiScan constructor before any scan starts.
     */
    public void connect(String... ap) {
        setCommand(new WifiScan(ap));
        scan(ap[0]);
    }

    public void disconnect() {
        mWifi.disconnect();
    }

    public void scan(String SSID) {
        mWifi.scan(SSID, new WifiClient.WifiScanCallback() {
            @Override
            public void onScanResult(boolean found) {
                // WIFI_SCANNED is reported whether or not the SSID was found.
                if (mListener != null) {
                    mListener.onResponse(Listeners.Type.state, ConnectionManager.Result.WIFI_SCANNED);
                }
                Logging.e(TAG, "found SSID = " + (found ? "OK" : "NOT OK"));
                // The connect attempt runs even when found is false.
                mCommand.execute();
            }
        });
    }

    public boolean isConnected(String ssid) {
        return mWifi.isConnected(ssid);
    }

    public void checkConnectionAndRelease(String ssid) {
        mWifi.checkConnectionAndRelease(ssid);
    }

    public boolean isEnabledWifiAP() {
        return mWifi.isEnabledWifiAP();
    }

    /**
     * Reads the SSID from the first argument and the passphrase from the second, then joins with
     * them when run.
     */
    private class WifiScan implements Command {
        String mSsid;
        String mPasswd;

        public WifiScan(String... ssid) {
            mSsid = ssid[0];
            mPasswd = ssid[1];
        }

        @Override
        public void execute() {
            mWifi.connect(mSsid, mPasswd);
        }
    }
}
