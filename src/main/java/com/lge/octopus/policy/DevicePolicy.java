/*
 * Policy supplying a log tag and a device-name filter string.
 */
package com.lge.octopus.policy;

import android.content.Context;

public interface DevicePolicy extends IPolicy {
    public String getFriendLogTag();

    public String getFilterDeviceName(Context context);
}
