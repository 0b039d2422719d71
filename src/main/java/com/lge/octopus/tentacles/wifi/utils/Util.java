/*
 * Exposes the shared CommonUtils, PreferenceUtils and WifiConfigHelper singletons as implicitly
 * static final constants for any implementer.
 */
package com.lge.octopus.tentacles.wifi.utils;

public interface Util {
    public CommonUtils COMMON = CommonUtils.getInstance();
    public PreferenceUtils PREF = PreferenceUtils.getInstance();
    public WifiConfigHelper CONFIG = WifiConfigHelper.getInstance();

}
