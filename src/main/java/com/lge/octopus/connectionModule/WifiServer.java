/*
 * Exposes a Wi-Fi server through IWifiServer as one shared Connection. create builds the server,
 * and initiate and terminate call initialize and finish once it exists. start and stop log and
 * then pass straight through, so they need create first. Listener registration, connect,
 * disconnect and send only log or do nothing.
 */
package com.lge.octopus.connectionModule;

import android.content.Context;

import com.lge.octopus.IListener;
import com.lge.octopus.connection.Connection;
import com.lge.octopus.tentacles.wifi.server.IWifiServer;
import com.lge.octopus.utils.Logging;

public class WifiServer extends Connection {
    private static final String TAG = WifiServer.class.getSimpleName();
    private static final WifiServer sINSTANCE = new WifiServer();

    private IWifiServer mWifi;
    private Context mContext;

    public static Connection getInstance() {
        return sINSTANCE;
    }

    @Override
    public void create(Context ctx) {
        mContext = ctx;
        // Fully qualified because this class has the same simple name, WifiServer.
        mWifi = new com.lge.octopus.tentacles.wifi.server.WifiServer(mContext);
    }

    @Override
    public void initiate(String target) {
        if (mWifi != null) {
            mWifi.initialize();
        }
    }

    @Override
    public void terminate() {
        if (mWifi != null) {
            mWifi.finish();
        }
    }

    @Override
    public void registerListener(IListener Listener) {
    }

    @Override
    public void unregisterListener() {
    }

    public void start() {
        Logging.e(TAG, TAG + " start");

        mWifi.start();
    }

    public void stop() {
        Logging.e(TAG, TAG + " stop");

        mWifi.stop();
    }

    /**
     * Logs the first argument, so it must be given at least one.
     */
    public final void connect(String... objects) {
        Logging.e(TAG, TAG + " connect : " + objects[0]);
    }

    public final void disconnect() {
        Logging.e(TAG, TAG + " disconnect");
    }

    public final void send() {

    }
}
