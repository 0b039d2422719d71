/*
 * Wraps an optional WifiManager method, TstartScan(int), which is looked up by reflection once
 * when the class loads. getControl returns null when the method is absent, so any instance it
 * returns has the method, and scan calls it on the given manager.
 */
package com.lge.octopus.tentacles.wifi.reflection;

import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * This class implement framework method using java reflection, LG custom API
 */

public class WifiLGControl {

    private static Method scan = null;

    static {
        try {
            // TstartScan(int scanFreq)
            scan = WifiManager.class
                    .getMethod("TstartScan", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static boolean isSupported() {
        return scan != null;
    }

    private WifiManager mManager;

    private WifiLGControl(WifiManager manager) {
        mManager = manager;
    }

    public static WifiLGControl getControl(WifiManager manager) {
        if (!isSupported())
            return null;
        return new WifiLGControl(manager);
    }

    public boolean scan() {
        // scanFreq : 2
        try {
            // Passes 2 as the argument. Any reflection or invocation failure, including a null
            // result that fails to unbox, is logged and returned as false.
            return (Boolean) scan.invoke(mManager, 2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
