/*
 * Gives implementers the shared CommonUtils and PreferenceUtils singletons as constants.
 */
package com.lge.octopus.utils;

public interface Util {
    public CommonUtils COMMON = CommonUtils.getInstance();
    public PreferenceUtils PREF = PreferenceUtils.getInstance();
}
