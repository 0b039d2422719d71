/*
 * Discovers a network service after the phone joins an access point, as one shared Connection.
 * initiate starts the NsdClient and registers mReceiver for local Wi-Fi result broadcasts. When a
 * broadcast reports CONNECTED while the saved mode is OVER_AP, start begins discovery for the
 * saved soft-AP name and the OverAP listener is told SUCCESS. Discovery outcomes then come back
 * through onResult and are mapped to listener calls. create must come before initiate, terminate,
 * start and stop, because these use mContext and mNsdClient.
 */
package com.lge.octopus.connectionModule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.lge.octopus.ConnectionManager;
import com.lge.octopus.IListener;
import com.lge.octopus.Listeners;
import com.lge.octopus.connection.Connection;
import com.lge.octopus.tentacles.nsd.client.NsdClient;
import com.lge.octopus.tentacles.nsd.client.NsdClientImpl;
import com.lge.octopus.tentacles.wifi.client.WifiClient;
import com.lge.octopus.utils.Logging;
import com.lge.octopus.utils.Util;

public class NsdFactoryClient extends Connection implements WifiClientReceiver.IcbClientReceiver,
        NsdClient.NsdDiscoveryCallback {
    private static final String TAG = NsdFactoryClient.class.getSimpleName();
    private static final NsdFactoryClient  sINSTANCE = new NsdFactoryClient();

    private NsdClient mNsdClient;
    private Context mContext;
    private Listeners.OverAP mListener;
    /**
     * Passes this object as the callback, so every matching broadcast lands in processWifiResult.
     */
    WifiClientReceiver.ClientReceiver mReceiver = new WifiClientReceiver.ClientReceiver(this);

    public static Connection getInstance() {
        return sINSTANCE;
    }

    @Override
    public void create(Context ctx) {
        mContext = ctx;
        mNsdClient = new NsdClientImpl(mContext);
    }

    @Override
    public void initiate(String target) {
        if (mNsdClient != null) {
            mNsdClient.initialize();
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(
                    mReceiver, WifiClientReceiver.getFilter());
        }
    }

    @Override
    public void terminate() {
        // An IllegalArgumentException from unregistering is only logged, and teardown still goes
        // on to finish the client.
        try {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                    .unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Logging.e(TAG, "Receiver not registered");
        }

        if (mNsdClient != null) {
            mNsdClient.finish();
        }
    }

    @Override
    public <T extends IListener> void registerListener(T Listener) {
        // The listener must be a Listeners.OverAP, or the cast throws ClassCastException.
        this.mListener = (Listeners.OverAP) Listener;
    }

    @Override
    public void unregisterListener() {
        this.mListener = null;
    }

    public void start() {
        // The discovery target comes from the soft-AP value in Util.PREF, and results are
        // delivered to onResult.
        mNsdClient.startDiscovery(Util.PREF.getSoftAP(), this);
    }

    public void stop() {
        mNsdClient.disconnect();
    }

    @Override
    public void onResult(int result, Bundle service) {
        // Indexes DISCOVERY.toString by result, so result must be a valid index into that array.
        Logging.e(TAG, "NsdDiscoveryCallback = " + NsdClient.DISCOVERY.toString[result]);

        // With no listener, the result is logged and dropped.
        if (mListener == null) {
            Logging.e(TAG, "OverAPConnectionListener is null!!!");
            return;
        }

        // RESOLVED passes the service Bundle to onConnected. STARTED is reported as a state. LOST
        // and FAILED both become FAIL_NSD_CONNECTION. DISCONNECTED calls onDisconnected. Other
        // values are ignored.
        switch (result) {
        case NsdClient.DISCOVERY.RESOLVED:
            mListener.onConnected(service);
            break;

        case NsdClient.DISCOVERY.STARTED:
            mListener.onResponse(Listeners.Type.state, ConnectionManager.Result.NSD_DISCOVERY_STARTED);
            break;

        case NsdClient.DISCOVERY.LOST:
        case NsdClient.DISCOVERY.FAILED:
            mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.FAIL_NSD_CONNECTION);
            break;

        case NsdClient.DISCOVERY.DISCONNECTED:
            mListener.onDisconnected();
            break;

        default:
            break;
        }
    }

    /**
     * WifiClientM's receiver gets the same broadcast but acts only in SOFT_AP mode, so the saved
     * mode decides which of the two reacts.
     */
    @Override
    public void processWifiResult(int result, String ssid) {
        // for Over AP
        if (Util.PREF.getConnectionMode() == ConnectionManager.OVER_AP
                && mListener != null) {
            Logging.e(TAG, "ClientReceiver result = " + WifiClient.RESULT.toString[result]);
            Logging.i(TAG, "ssid = " + ssid);

            if (result == WifiClient.RESULT.CONNECTED) {
                // SUCCESS here means the Wi-Fi join succeeded. The service itself is reported
                // later, when onResult gets RESOLVED.
                start();
                mListener.onResponse(Listeners.Type.state, ConnectionManager.Result.SUCCESS);
            } else if (result == WifiClient.RESULT.INCORRECT_PASSPHRASE) {
                mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.INCORRECT_PASSPHRASE);
            } else if (result == WifiClient.RESULT.AUTHORITY_PROBLEM){
                mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.AUTHORITY_PROBLEM);
            } else {
                // Every other code, DISCONNECTED included, is reported as FAIL_WIFI_CONNECTION.
                mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.FAIL_WIFI_CONNECTION);
            }
        }
    }
}
