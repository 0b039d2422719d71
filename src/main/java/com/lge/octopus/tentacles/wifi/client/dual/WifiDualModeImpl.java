/*
 * Binds this process's network traffic to a Wi-Fi network through ConnectivityManager.
 * bindToNetworkForDualMode registers a Wi-Fi-only network callback. Its onAvailable binds the
 * process to the reported network, and its onLost clears the binding only when the lost network is
 * the bound one. unbindToNetworkForDualMode unregisters that callback and clears the binding.
 * mNetwork is the state shared by the callback and unbind.
 */
package com.lge.octopus.tentacles.wifi.client.dual;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.lge.octopus.utils.Logging;

/**
 * This class take charges of bind process network from wifi to hotspot, vice versa.
 * For operating API 21 feature
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WifiDualModeImpl implements WifiDualMode {
    private final static String TAG = WifiDualModeImpl.class.getSimpleName();

    /**
     * Null until bindToNetworkForDualMode runs; setDefaultNetwork and unbind check it, so calls
     * made before binding do nothing.
     */
    private ConnectivityManager mConnectivityManager;
    /**
     * Network the process is currently bound to, or null. onLost compares against it, so losing
     * some other Wi-Fi network keeps the binding.
     */
    private Network mNetwork;

    // Bind the process's default network to the network with this NetId.  This binding is
    // managed per-process and will be removed if the network ever disconnects.
    private void setDefaultNetwork(Network network) {

        if (mConnectivityManager == null) {
            Logging.e(TAG, "mConnectivityManager is null > return");
            return;
        }

        boolean ret = false;
        if (isOverAndroidM()) {
            ret = mConnectivityManager.bindProcessToNetwork(network);
        } else {
            ret = ConnectivityManager.setProcessDefaultNetwork(network);
        }
        Logging.i(TAG, "result setDefaultNetwork(" + network + ") = " + ret);
    }

    // bindProcessToNetwork is used from API 23, setProcessDefaultNetwork below it
    private boolean isOverAndroidM() {
        return Build.VERSION.SDK_INT >= 23;
    }

    @Override
    public void bindToNetworkForDualMode(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest networkRequest = builder.build();
        // The request asks only for the Wi-Fi transport. When several Wi-Fi networks become
        // available, each onAvailable overwrites mNetwork, so the last one reported holds the
        // binding.
        mConnectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
    }

    @Override
    public void unbindToNetworkForDualMode() {
        if (mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            // Passing null to the bind call clears the process binding, so traffic goes back to
            // the system default network.
            mNetwork = null;
            setDefaultNetwork(mNetwork);
        }
    }

    final ConnectivityManager.NetworkCallback mNetworkCallback
            = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            if ((network != null) && network.equals(mNetwork)) {
                mNetwork = null;
                setDefaultNetwork(mNetwork);
            }
        }

        @Override
        public void onAvailable(Network network) {
            mNetwork = network;
            setDefaultNetwork(mNetwork);
        }
    };
}
