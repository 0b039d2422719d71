/*
 * Finds or creates saved Wi-Fi network entries through the WifiManager passed to initialise, which
 * must be called before any lookup. getWifiConfiguration(ssid) scans the saved list by SSID. The
 * two-argument form reuses that match when no password is given, or removes it and adds a fresh
 * WPA entry built by generateWifiConfiguration when one is, and it adds a fresh entry when nothing
 * matches. Results come back wrapped in LocalWifiConfiguration, which carries the network id, a
 * status and whether the entry was newly added.
 */
package com.lge.octopus.tentacles.wifi.utils;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lge.octopus.utils.Logging;

import java.util.List;

public class WifiConfigHelper {
    private static final String TAG = WifiConfigHelper.class.getSimpleName();
    private static WifiConfigHelper sInstance = new WifiConfigHelper();

    /**
     * Pre-shared key placed into a generated entry when the caller supplies no password.
     */
    private static final String GARBAGE_PASS = "ITWASNTME";

    WifiManager mWifiManager;

    public static WifiConfigHelper getInstance() {
        return sInstance;
    }

    public void initialise(WifiManager wifiManager) {
        this.mWifiManager = wifiManager;
    }

    /**
     * Inner, non-static class, so instances are created through a WifiConfigHelper, and isItNew
     * stays false unless the third constructor sets it.
     */
    public class LocalWifiConfiguration {
        public WifiConfiguration wifiConfiguration;
        public int networkId;
        public int status;
        public boolean isItNew;

        LocalWifiConfiguration(WifiConfiguration wifiConfiguration) {
            this.wifiConfiguration = wifiConfiguration;
            this.networkId = wifiConfiguration.networkId;
            this.status = wifiConfiguration.status;
        }

        /**
         * Takes the id separately, for a configuration whose own networkId field is not filled in,
         * and marks the entry DISABLED.
         */
        LocalWifiConfiguration(WifiConfiguration wifiConfiguration, int networkId) {
            this.wifiConfiguration = wifiConfiguration;
            this.networkId = networkId;
            this.status = WifiConfiguration.Status.DISABLED;
        }

        LocalWifiConfiguration(WifiConfiguration wifiConfiguration, boolean isItNew) {
            this.wifiConfiguration = wifiConfiguration;
            this.networkId = wifiConfiguration.networkId;
            this.isItNew = isItNew;
            this.status = WifiConfiguration.Status.DISABLED;
        }
    }

    /**
     * Returns the first saved entry whose SSID, after removeDoubleQuotes, equals ssid ignoring
     * case, so a saved "\"MyAp\"" matches "myap". It returns null when nothing matches or when the
     * list is null.
     */
    public WifiConfiguration getWifiConfiguration(String ssid) {

        List<WifiConfiguration> wifiConfigurationList =
                mWifiManager.getConfiguredNetworks();

        if (wifiConfigurationList != null) {
            for (WifiConfiguration wfc : wifiConfigurationList) {
                if (CommonUtils.getInstance().removeDoubleQuotes(wfc.SSID).equalsIgnoreCase(ssid)) {
                    Logging.i(TAG,"Found saved, go to next step!!!");
                    return wfc;
                }
            }
        } else {
            Logging.e(TAG,"Wi-Fi is turned off, it can be null.");
            return null;
        }

        Logging.i(TAG, "cannot find "+ ssid +" in the configuration list, Add it.");
        return null;
    }

    /**
     * There are three outcomes: a saved match with a null password gives the saved entry with
     * isItNew false; a saved match with a password removes it and adds a new one; no match adds a
     * new one. A null return means addNetwork failed.
     */
    public LocalWifiConfiguration getWifiConfiguration(String ssid, String password) {
        //if already exist and a password is given, replace it
        WifiConfiguration wifiConfiguration = getWifiConfiguration(ssid);
        if (wifiConfiguration != null) {
            return existSavedWifiConfiguration(wifiConfiguration, ssid, password);
        } else {
            return nonExistSavedWifiConfiguration(ssid, password);
        }
    }

    private LocalWifiConfiguration existSavedWifiConfiguration(WifiConfiguration wifiConfiguration, String ssid, String pass) {
        LocalWifiConfiguration newWifiConfiguration;
        // without a password the saved network is reused as is
        if (pass == null) {
            Logging.d(TAG,"Use saved Network = " + wifiConfiguration.networkId);
            newWifiConfiguration = new LocalWifiConfiguration(wifiConfiguration);
        } else {
            // The result is only logged, and the new entry is added even if removeNetwork returned
            // false.
            boolean removedState = mWifiManager.removeNetwork(wifiConfiguration.networkId);
            Logging.d(TAG,"remove Network = " + removedState);
            newWifiConfiguration = nonExistSavedWifiConfiguration(ssid, pass);
        }
        return newWifiConfiguration;
    }

    private LocalWifiConfiguration nonExistSavedWifiConfiguration(String ssid, String pass) {
        Logging.d(TAG, "Make new wifiConfiguration!!!");
        WifiConfiguration wifiConfiguration = generateWifiConfiguration(ssid, pass);


        int res = mWifiManager.addNetwork(wifiConfiguration);
        Logging.d(TAG,"add Network = " + res);
        // addNetwork returns -1 on failure, which yields null. Otherwise the id must be written
        // back first, because the isItNew constructor reads networkId from the configuration.
        wifiConfiguration.networkId = res;

        return (res == -1)? null : new LocalWifiConfiguration(wifiConfiguration, true);
    }

    private WifiConfiguration generateWifiConfiguration(String ssid, String pass) {
        WifiConfiguration wfc = new WifiConfiguration();
        String generatedPass = (pass == null)? GARBAGE_PASS : pass;

        // WifiConfiguration takes the SSID and the ASCII passphrase in double quotes, so MyAp is
        // stored as "\"MyAp\"" and secret12 as "\"secret12\"".
        wfc.SSID = "\"" + ssid + "\"";
        wfc.status = WifiConfiguration.Status.DISABLED;
        wfc.priority = 40;
        wfc.preSharedKey = "\"" + generatedPass + "\"";

        // Protocol, key-management and cipher bits are set together so one entry accepts WPA or
        // RSN with either CCMP or TKIP.
        wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        Logging.i(TAG, "WifiConfiguration SSID :"+wfc.SSID);
        return wfc;
    }
}
