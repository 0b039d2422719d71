package com.lge.octopus.tentacles.wifi.reflection;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * This class implement WifiManager's hidden soft AP (hotspot) methods using java reflection.
 * Methods {@code WifiApControl#isWifiApEnabled()} {@code WifiApControl#getWifiApConfiguration()}
 * {@code WifiApControl#setWifiApEnabled(WifiConfiguration, boolean)}
 * {@code WifiApControl#setWifiApConfiguration(WifiConfiguration)}
 */

public class WifiApControl {

    private static Method isWifiApEnabled = null; // isWifiApEnabled()
    private static Method getWifiApConfiguration = null; // getWifiApConfiguration()
    private static Method setWifiApEnabled = null; // setWifiApEnabled(WifiConfiguration, boolean)
    private static Method setWifiApConfiguration = null; // setWifiApConfiguration(WifiConfiguration)

    static {
        Class<?> cWifiManager = WifiManager.class;
        Method[] ms = cWifiManager.getDeclaredMethods();
        for (Method m : ms) {
            switch (m.getName()) {
                case "isWifiApEnabled":
                    isWifiApEnabled = m;
                    break;
                case "getWifiApConfiguration":
                    getWifiApConfiguration = m;
                    break;
                case "setWifiApEnabled":
                    setWifiApEnabled = m;
                    break;
                case "setWifiApConfiguration":
                    setWifiApConfiguration = m;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * check whether {@code WifiApControl} is supported.
     *
     * @return {@code true} if all four methods were found, {@code false} otherwise (setWifiApEnabled
     *         is gone from recent Android versions).
     */
    public static boolean isSupported() {
        return isWifiApEnabled != null && getWifiApConfiguration != null
                && setWifiApEnabled != null && setWifiApConfiguration != null;
    }

    private WifiManager mManager;

    private WifiApControl(WifiManager manager) {
        mManager = manager;
    }

    /**
     * Get the instance of {@code WifiApControl}.
     *
     * @param manager of WifiManager
     * @return WifiApControl object in success and {@code null} if it is not
     *         supported this method.
     */
    public static WifiApControl getApControl(WifiManager manager) {
        if (!isSupported())
            return null;

        return new WifiApControl(manager);
    }

    public boolean isWifiApEnabled() {
        try {
            return (Boolean) isWifiApEnabled.invoke(mManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public WifiConfiguration getWifiApConfiguration() {
        try {
            return (WifiConfiguration) getWifiApConfiguration.invoke(mManager);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean setWifiApEnabled(WifiConfiguration wifiConfiguration, boolean enabled) {
        try {
            return (Boolean) setWifiApEnabled.invoke(mManager, wifiConfiguration, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setWifiApConfiguration(WifiConfiguration wifiConfiguration) {
        try {
            return (Boolean) setWifiApConfiguration.invoke(mManager, wifiConfiguration);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
