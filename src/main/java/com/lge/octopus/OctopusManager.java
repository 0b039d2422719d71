/*
 * Keeps one OctopusManager and one ConnectionManager in static fields and hands them out to
 * callers. getInstance, init and get each create the ConnectionManagerImpl lazily from the
 * application context, so the caller's Activity context is not held. releaseOctopusManager and
 * release tear the connections down and clear the static state, so the next call builds fresh
 * objects. The casts to ConnectionManagerImpl hold because every assignment in this class stores a
 * ConnectionManagerImpl.
 */
package com.lge.octopus;

import android.content.Context;

public class OctopusManager {
    private static OctopusManager sOctopusManager;
    private static ConnectionManager sConnectionManager;

    public static synchronized OctopusManager getInstance(Context context) {
        if (sOctopusManager == null) {
            sOctopusManager = new OctopusManager();
        }

        if (sConnectionManager == null) {
            sConnectionManager = new ConnectionManagerImpl(context.getApplicationContext());
        }
        return sOctopusManager;
    }

    public void releaseOctopusManager() {
        if (sConnectionManager != null) {
            ((ConnectionManagerImpl) sConnectionManager).releaseConnections();
        }
        sConnectionManager = null;
        sOctopusManager = null;
    }

    public ConnectionManager getConnectionManager() {
        return sConnectionManager;
    }

    public static ConnectionManager init(Context context) {
        if (sConnectionManager == null) {
            sConnectionManager = new ConnectionManagerImpl(context.getApplicationContext());
        }
        return sConnectionManager;
    }

    public static ConnectionManager get(Context context) {
        if (sConnectionManager == null) {
            sConnectionManager = init(context);
        }
        return sConnectionManager;
    }

    /**
     * Unlike releaseOctopusManager, this clears only the connection manager. An OctopusManager
     * that is still held then returns null from getConnectionManager until getInstance, init or
     * get runs again.
     */
    public static void release() {
        if (sConnectionManager != null) {
            ((ConnectionManagerImpl) sConnectionManager).releaseConnections();
        }
        sConnectionManager = null;
    }
}
