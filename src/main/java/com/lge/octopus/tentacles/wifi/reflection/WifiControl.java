package com.lge.octopus.tentacles.wifi.reflection;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * This class implement WifiManager methods using java reflection, for controlling normal cases.
 * Methods {@code WifiControl#connect(int, ActionListener)}
 * {@code WifiControl#connect2(WifiConfiguration, ActionListener)}
 */

public class WifiControl {

    private static Method connect = null; // connect(Int, ActionListner)
    private static Method connect2 = null; // connect(Configuration, ActionListner)

    static {
        Class<?> cWifiManager = WifiManager.class;
        Method[] ms = cWifiManager.getDeclaredMethods();
        for (Method m : ms) {
            if (m.getName().equals("connect")) {
                if (isIntParam(m))
                    connect = m;
                else
                    connect2 = m;
            }
        }
    }

    private static boolean isIntParam(Method connect) {
        return connect.getParameterTypes()[0].getSimpleName().equals("int");
    }

    /**
     * check whether {@code WifiControl} is supported.
     *
     * @return {@code true} if both connect methods were found, {@code false} otherwise.
     */
    public static boolean isSupported() {
        return connect != null && connect2 != null;
    }

    private WifiManager mManager;

    private WifiControl(WifiManager manager) {
        mManager = manager;
    }

    /**
     * Get the instance of {@code WifiControl}.
     *
     * @param manager of WifiManager
     * @return WifiControl object in success and {@code null} if it is not
     *         supported this method.
     */
    public static WifiControl getControl(WifiManager manager) {
        if (!isSupported())
            return null;

        return new WifiControl(manager);
    }

    public WifiManager connect(int networkId, WifiManager.ActionListener listener) {
        try {
            return (WifiManager) connect.invoke(mManager, networkId, listener);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public WifiManager connect2(WifiConfiguration wifiConfiguration, WifiManager.ActionListener listener) {
        try {
            return (WifiManager) connect2.invoke(mManager, wifiConfiguration, listener);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
