package com.lge.octopus.tentacles.wifi.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * String and network helpers of the Wi-Fi tentacles; create() must run before
 * isLocationServiceOn().
 */
public class CommonUtils {

    private static CommonUtils sInstance = new CommonUtils();

    public static CommonUtils getInstance() {
        return sInstance;
    }

    private LocationManager mLocationMngr;

    public void create(Context context) {
        mLocationMngr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * "\"abc\"" gives abc; a string not wrapped in double quotes comes back unchanged.
     */
    public String removeDoubleQuotes(String string) {
        int length = string.length();
        if (length > 1 && string.charAt(0) == '"' && string.charAt(length - 1) == '"') {
            return string.substring(1, length - 1);
        }
        return string;
    }

    public boolean containsHangul(String string) {
        for (char c : string.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block == Character.UnicodeBlock.HANGUL_SYLLABLES
                    || block == Character.UnicodeBlock.HANGUL_JAMO
                    || block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO) {
                return true;
            }
        }
        return false;
    }

    /**
     * The IPv4 address of the Wi-Fi or hotspot interface (wlan*, swlan*, ap*), or null without one.
     */
    public String getMyIp() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = intf.getName();
                if (!name.startsWith("wlan") && !name.startsWith("swlan") && !name.startsWith("ap")) {
                    continue;
                }
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Location
    public boolean isLocationServiceOn() {
        // From M on, scan results need either the GPS or the network provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (mLocationMngr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mLocationMngr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } else
            return true;    // always true for under api23
    }
}
