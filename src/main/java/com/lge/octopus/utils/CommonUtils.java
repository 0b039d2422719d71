/*
 * Holds a Context and a LocationManager, set by create on one shared instance, and answers
 * API-level and location-service checks.
 */
package com.lge.octopus.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

public class CommonUtils {

    private static CommonUtils sInstance = new CommonUtils();

    public static CommonUtils getInstance() {
        return sInstance;
    }

    private Context mContext;

    // Location
    private LocationManager mLocationMngr;

    public void create(Context context) {
        mContext = context;
        mLocationMngr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /* system check */
    public boolean isOverM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    // Location
    public boolean isLocationServiceOn() {
        // On API 23 and up, either the GPS or the network provider being enabled counts as on.
        // mLocationMngr is read only on this branch, so create must have run before this call
        // there.
        if(isOverM()) {
            return (mLocationMngr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mLocationMngr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } else
            return true;    // always true for under api23
    }
}
