/*
 * Persists Wi-Fi soft AP settings (SSID, password and an enabled flag) and reads two further
 * flags, all in the private "wifi_preference" SharedPreferences, through one eagerly built shared
 * instance. create must run before any getter or setter, because mSharedPreferences stays null
 * until then and every access would throw NullPointerException. Setters use apply, so the
 * in-memory value changes at once and the disk write happens in the background.
 */
package com.lge.octopus.tentacles.wifi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lge.octopus.utils.Logging;

public class PreferenceUtils {
    private static final String TAG = PreferenceUtils.class.getSimpleName();
    private static PreferenceUtils sINSTANCE = new PreferenceUtils();

    private static final String WIFI_PREFERENCE = "wifi_preference";
    private static final String WIFI_SOFT_AP_SSID = "soft_ap_ssid";
    private static final String WIFI_SOFT_AP_PW = "soft_ap_password";
    private static final String WIFI_ENABLED_STATUS = "wifi_enable_status";
    private static final String WIFI_TETHERING_ON_ACTION = "wifi_is_tethering_on";
    private static final String WIFI_IS_CONNECTED_WITH_PEER = "wifi_is_connected_with_peer";
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public static PreferenceUtils getInstance() {
        return sINSTANCE;
    }

    /**
     * Calling create again with another Context swaps in that context's preferences, and the
     * shared instance keeps only the latest one.
     */
    public void create(Context context) {
        this.mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(WIFI_PREFERENCE, Context.MODE_PRIVATE);
    }

    public String getSsid() {
        // Returns the literal "EMPTY", not null, when no SSID has been saved, so callers compare
        // against that string.
        return mSharedPreferences.getString(WIFI_SOFT_AP_SSID, "EMPTY");
    }

    public void setSsid(String ssid) {
        Logging.i(TAG, "setSSID : " + ssid);
        mSharedPreferences.edit().putString(WIFI_SOFT_AP_SSID, ssid).apply();
    }

    public String getPassword() {
        return mSharedPreferences.getString(WIFI_SOFT_AP_PW, "");
    }

    public void setPassword(String password) {
        // Only the tag is logged here, so the password value is not written to the log.
        Logging.i(TAG, "setPW");
        mSharedPreferences.edit().putString(WIFI_SOFT_AP_PW, password).apply();
    }

    public boolean getSavedWifiEnabledStatus() {
        return mSharedPreferences.getBoolean(WIFI_ENABLED_STATUS, false);
    }

    public void setSavedWifiEnabledStatus(boolean status) {
        Logging.i(TAG, "setSavedWifiEnableStatus : " + status);
        mSharedPreferences.edit().putBoolean(WIFI_ENABLED_STATUS, status).apply();
    }

    /**
     * Both this flag and the peer flag read false when they were never written.
     */
    public boolean getIsTetheringOnAction() {
        return mSharedPreferences.getBoolean(WIFI_TETHERING_ON_ACTION, false);
    }

    public boolean getIsConnectedWithPeer() {
        return mSharedPreferences.getBoolean(WIFI_IS_CONNECTED_WITH_PEER, false);
    }
}
