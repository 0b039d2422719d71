/*
 * Stores the Wi-Fi connection mode and two SSIDs in the private "octopus_pref" SharedPreferences
 * through one shared instance. create opens the preferences and terminate drops them, and between
 * terminate and the next create every accessor throws NullPointerException. Writes use commit,
 * which writes synchronously, and its success result is discarded.
 */
package com.lge.octopus.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    private static final String TAG = PreferenceUtils.class.getSimpleName();
    private static PreferenceUtils sINSTANCE = new PreferenceUtils();

    private static final String OCTOPUS_PREFERENCE = "octopus_pref";

    private static final String OCTO_PREFIX = "octo_";

    /**
     * The prefix already ends in an underscore, so the stored key is "octo__wifi_connection_mode"
     * with two underscores, and the two SSID keys follow the same pattern.
     */
    private static final String OCTO_CONNTION_MODE = OCTO_PREFIX + "_wifi_connection_mode";
    private static final String OCTO_OVER_AP_SSID = OCTO_PREFIX + "_over_ap_ssid";
    private static final String OCTO_SOFT_AP_SSID = OCTO_PREFIX + "_soft_ap_ssid";

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public static PreferenceUtils getInstance() {
        return sINSTANCE;
    }

    public void create(Context context) {
        this.mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(OCTOPUS_PREFERENCE, Context.MODE_PRIVATE);
    }

    public void terminate() {
        mContext = null;
        mSharedPreferences = null;
    }

    // over ap connection mode
    public int getConnectionMode() {
        // Returns 0 when no mode has been saved.
        return mSharedPreferences.getInt(OCTO_CONNTION_MODE, 0);
    }

    public void setConnectionMode(int mode) {
        mSharedPreferences.edit().putInt(OCTO_CONNTION_MODE, mode).commit();
    }

    // over ap ssid
    public String getOverAP() {
        // Both SSID getters return null when nothing has been saved.
        return mSharedPreferences.getString(OCTO_OVER_AP_SSID, null);
    }

    public void setOverAP(String newOverAP) {
        mSharedPreferences.edit().putString(OCTO_OVER_AP_SSID, newOverAP).commit();
    }

    // soft ap ssid
    public String getSoftAP() {
        return mSharedPreferences.getString(OCTO_SOFT_AP_SSID, null);
    }

    public void setSoftAP(String newSoftAP) {
        mSharedPreferences.edit().putString(OCTO_SOFT_AP_SSID, newSoftAP).commit();
    }
}
