/*
 * Supplies the connection policy: a fixed, unmodifiable list of three module keys that the
 * connection manager's constructor turns into one connection each.
 */
package LocalPolicy;

import com.lge.octopus.policy.ConnectionPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OctopusConnectionPolicy implements ConnectionPolicy{
    static final List<String> MODULE_LIST;
    static {
        List<String> m = new ArrayList<>();
        m.add("ble_central");
        m.add("wifi_client");
        m.add("nsd_client");
        MODULE_LIST = Collections.unmodifiableList(m);
    }

    @Override
    public List<String> getModules() {
        return MODULE_LIST;
    }
}
