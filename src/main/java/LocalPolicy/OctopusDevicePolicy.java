/*
 * Supplies the device policy: no device-name filter, and the log prefix the manager hands to the
 * logger and every connection.
 */
package LocalPolicy;

import android.content.Context;

import com.lge.octopus.policy.DevicePolicy;

public class OctopusDevicePolicy implements DevicePolicy{
    @Override
    public String getFilterDeviceName(Context context) {
        return null;
    }

    @Override
    public String getFriendLogTag() {
        return "JJ_";
    }
}
