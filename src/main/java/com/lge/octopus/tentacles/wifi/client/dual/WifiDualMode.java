package com.lge.octopus.tentacles.wifi.client.dual;

import android.content.Context;

public interface WifiDualMode {

    /**
     * bind process network from wifi to hotspot
     *
     */
    void bindToNetworkForDualMode(Context context);

    /**
     * unbind process network
     *
     */
    void unbindToNetworkForDualMode();
}
