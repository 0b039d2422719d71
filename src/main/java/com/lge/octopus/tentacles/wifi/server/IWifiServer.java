/*
 * Contract for a server lifecycle (initialize, start, stop, finish) plus IP lookup.
 */
package com.lge.octopus.tentacles.wifi.server;

import android.content.Context;

public interface IWifiServer {

    void initialize();

    void finish();

    void start();

    void stop();

    String getIP(Context context);

}
