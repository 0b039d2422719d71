/*
 * Runs the device hotspot through WifiApControl. initialize gets WifiManager and the AP control
 * and registers a SoftApReceiver. start turns the AP on and schedules a SoftAP-on check;
 * LocalHandler routes that check back to handleMessage, which retries every 20 seconds until the
 * AP reports enabled. A new-hotspot broadcast saves the SSID and password and restarts the AP with
 * them. initialize must run before start, stop and getIP, because they use mWifiApControl, and
 * finish sets it back to null.
 */
package com.lge.octopus.tentacles.wifi.server;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;

import com.lge.octopus.tentacles.wifi.handler.LocalHandler;
import com.lge.octopus.tentacles.wifi.reflection.WifiApControl;
import com.lge.octopus.tentacles.wifi.utils.Util;
import com.lge.octopus.utils.Logging;

import java.util.concurrent.TimeUnit;

public class WifiServer implements IWifiServer, LocalHandler.IHandleMessage {

    private static final String TAG = WifiServer.class.getSimpleName();
    private WifiManager mManager;
    private WifiApControl mWifiApControl;
    // delay of the SoftAP-on re-check message
    private long TIMEOUT = TimeUnit.SECONDS.toMillis(20);


    private NetworkMonitor.SoftApReceiver mSoftApReceiver;

    private Context mContext;

    public WifiServer (Context context) {
        mContext = context;
        mSoftApReceiver = new NetworkMonitor.SoftApReceiver(new NetworkMonitor.IcbNetworkMonitor() {
            @Override
            public void updateSoftAP(String ssid, String passwd) {

                Logging.i(TAG, "updateSoftAP ssid : " + ssid + " ,  pw : ****");

                Util.PREF.setSsid(ssid);
                Util.PREF.setPassword(passwd);

                // Turns the AP off before writing the new configuration and back on afterwards, so
                // the AP comes up again with the new SSID and password.
                setSoftApEnable(false);
                changeApConfiguration(ssid, passwd);
                setSoftApEnable(true);

            }
        });

        // The handler holds this server only weakly, so pending check messages do not keep it
        // alive.
        mLocalHandler = new LocalHandler(this);
    }
    private LocalHandler mLocalHandler;

    @Override
    public void handleMessage(Message msg) { // re-checks SoftAP state after a delay
        if (msg.what == LocalHandler.WIFI_SOFT_AP_ON_CHECK) {
            // Once the AP reports enabled the message is not sent again, which ends the loop;
            // until then it re-enables and retries every TIMEOUT (20000 ms).
            if (!mWifiApControl.isWifiApEnabled()) {
                setSoftApEnable(true);
                mLocalHandler.sendEmptyMessageDelayed(LocalHandler.WIFI_SOFT_AP_ON_CHECK, TIMEOUT);
            }
        }
    }

    @Override
    public void initialize() {
        mManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiApControl = WifiApControl.getApControl(mManager);
        // not exported: only this app and the system reach it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mSoftApReceiver, NetworkMonitor.getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mSoftApReceiver, NetworkMonitor.getFilter(),
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void finish() {
        // After this, start, stop and getIP need initialize again, since the AP control is dropped
        // here.
        mContext.unregisterReceiver(mSoftApReceiver);
        mLocalHandler.removeMessages(LocalHandler.WIFI_SOFT_AP_ON_CHECK);
        mWifiApControl = null;
    }

    @Override
    public void start() {
        // When the AP is already on no check is scheduled.
        if (mWifiApControl.isWifiApEnabled()) {
            Logging.i(TAG, "Already SoftAP is on...");
        } else {
            setSoftApEnable(true);
            mLocalHandler.sendEmptyMessageDelayed(LocalHandler.WIFI_SOFT_AP_ON_CHECK, TIMEOUT);

        }
    }

    @Override
    public void stop() {
        Logging.i(TAG, "stop");
        // Cancels the pending check first so handleMessage cannot turn the AP back on after this
        // stop.
        mLocalHandler.removeMessages(LocalHandler.WIFI_SOFT_AP_ON_CHECK);
        if (mWifiApControl.isWifiApEnabled()) {
            setSoftApEnable(false);
        }
    }

    /**
     * Start/Stop SoftAP
     *
     * @param enable {@code true} Start {@code false} Stop
     */
    public void setSoftApEnable(boolean enable) {
        Logging.i(TAG, "setSoftapEnable : " + enable);
        // Client Wi-Fi is switched off on both enable and disable calls.
        mManager.setWifiEnabled(false);
        WifiConfiguration configuration = mWifiApControl.getWifiApConfiguration();
        // With no stored AP configuration the AP state is left unchanged.
        if (configuration != null) {
            mWifiApControl.setWifiApEnabled(configuration, enable);
        }
    }

    /**
     * Change SoftAP configuration with the given SSID and password.
     *
     * @param ssid SSID of SoftAP
     * @param pass password of SoftAP
     */
    public void changeApConfiguration(String ssid, String pass) {
        WifiConfiguration wfc = new WifiConfiguration();
        String newSSID = ssid;
        // SSIDs containing Hangul get a trailing zero-width space
        if (Util.COMMON.containsHangul(newSSID)) {
            Logging.i(TAG, "save ssid contain kr");
            newSSID = newSSID + "\u200b";
        }
        wfc.SSID = newSSID;

        // WPA-PSK key management with open authentication; the given password becomes the
        // pre-shared key.
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        wfc.preSharedKey = pass;

        mWifiApControl.setWifiApConfiguration(wfc);

    }

    @Override
    public String getIP(Context context) {
        // The address is read before the hotspot check; when the AP is off it is discarded and
        // null is returned.
        String ip = Util.COMMON.getMyIp();

        if (!mWifiApControl.isWifiApEnabled()) {
            Logging.e(TAG, "getIP : hotspot is off");
            return null;
        } else {
            Logging.e(TAG, "getIP : " + ip);
        }

        return ip;
    }



}
