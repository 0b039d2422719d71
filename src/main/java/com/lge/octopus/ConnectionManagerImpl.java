/*
 * Implements the connection manager on top of three module connections built from the connection
 * policy and kept in a map by module key. Soft-AP mode joins the device's Wi-Fi directly. Over-AP
 * mode first sends two HTTP commands to the device and, only after each one succeeds, joins the
 * network or starts service discovery. Events from the connections reach callers through the
 * broadcasters in Listeners, which are wired in the constructor. The current mode lives in shared
 * preferences through Util.PREF, so connect, disconnect and getMode all depend on the mode last
 * stored.
 */
package com.lge.octopus;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.lge.octopus.connection.Connection;
import com.lge.octopus.connectionModule.BleCentral;
import com.lge.octopus.connectionModule.NsdFactoryClient;
import com.lge.octopus.connectionModule.WifiClientM;
import com.lge.octopus.connectionModule.factory.Factory;
import com.lge.octopus.policy.ConnectionPolicy;
import com.lge.octopus.policy.DevicePolicy;
import com.lge.octopus.policy.Policies;
import com.lge.octopus.tentacles.http.HttpClient;
import com.lge.octopus.tentacles.http.Listener;
import com.lge.octopus.tentacles.http.VolleyHttp;
import com.lge.octopus.utils.Logging;
import com.lge.octopus.utils.TimeSyncDecorator;
import com.lge.octopus.utils.Util;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ConnectionManagerImpl implements ConnectionManager{
    private static final String TAG = ConnectionManagerImpl.class.getSimpleName();
    /**
     * Shared HTTP client from the VolleyHttp singleton; when it is null, over-AP connect does
     * nothing.
     */
    private HttpClient mVolley;

    /**
     * Overwritten by each scan, AP and query method with the connection it is about to use; it
     * records only the last lookup.
     */
    private Connection mConnection; // default connection
    /**
     * Keyed by the module strings from the connection policy. Methods look connections up by those
     * same literals, so a module missing from the policy yields null here.
     */
    private HashMap<String, Connection> mConnectionMap = new HashMap();
    private final Factory mFactory = new Factory();

    /**
     * For each policy module, in list order, creates the connection, stores it, initiates it with
     * the device policy's log prefix and gives it the broadcaster Listeners maps to that key. For
     * the local policy, ble_central and wifi_client share the SoftAP broadcaster and nsd_client
     * gets the OverAP broadcaster. A repeated key would replace the earlier map entry, although
     * both connections were initiated.
     */
    public ConnectionManagerImpl(Context context) {
        mVolley = VolleyHttp.getInstance().get(context);
        DevicePolicy policy = Policies.getAnyPolicy(context, DevicePolicy.class);
        String logTag = policy.getFriendLogTag();
        // Set before any connection is initiated, so the prefix applies to their logging from the
        // start.
        Logging.setPrefix(logTag);
        ConnectionPolicy connectionPolicy = Policies.getAnyPolicy(context, ConnectionPolicy.class);
        List<String> modules = connectionPolicy.getModules();
        for (String module :  modules) {
            Connection c = mFactory.getConnection(module);
            mConnectionMap.put(module, c);
            c.initiate(logTag);
            c.registerListener(Listeners.get().getListener(module));
        }
    }

    /**
     * Unhooks and terminates each connection, then empties the map. Later lookups return null,
     * which each public method catches and logs or prints instead of throwing. Caller listeners
     * registered in Listeners are not removed here.
     */
    public void releaseConnections() {
        if (mConnectionMap != null) {
            for (Connection c: mConnectionMap.values()) {
                c.unregisterListener();
                c.terminate();
            }
            mConnectionMap.clear();
        }
    }

    @Override
    public void StartScanFriends() {
        // The cast sits inside the try, so a missing BLE connection, for example after
        // releaseConnections, only prints a stack trace.
        mConnection = mConnectionMap.get("ble_central");
        try {
            ((BleCentral) mConnection).startLeScan();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void StopScanFriends() {
        mConnection = mConnectionMap.get("ble_central");
        try {
            ((BleCentral) mConnection).stopLeScan();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public HttpClient getVolley(){
        return this.mVolley;
    }

    @Override
    public void enableFriendWifiAP(String address) {
        // Same lookup and catch pattern as the scan methods; the payload passes through
        // TimeSyncDecorator before it is sent over BLE.
        mConnection = mConnectionMap.get("ble_central");
        try {
            // request to turn on the friend's Wi-Fi AP over BLE
            ((BleCentral) mConnection).enableRemoteWifiOn(address,
                    TimeSyncDecorator.addTimeSyncBytes(new byte[]{1, -2, 1}));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void registerRemoteAccessService(String appKey) {

    }

    @Override
    public void updateDeviceInfo(boolean isForce) {

    }

    @Override
    public void setMode(int mode) {
        // Stored in preferences rather than a field, so the mode outlives this instance.
        Util.PREF.setConnectionMode(mode);
    }

    @Override
    public int getMode() {
        return Util.PREF.getConnectionMode();
    }

    @Override
    public void connect(String ssid, String passwd, int mode) {
        Util.PREF.setConnectionMode(mode);
        // Over-AP starts with the HTTP command chain in setOverAP, which ends in connectAp once
        // both requests succeed. Every other mode goes straight to connectAp, which joins Wi-Fi
        // for SOFT_AP and only logs an error for unknown values such as OVER_LTE.
        if (mode == OVER_AP)
            setOverAP(ssid, passwd);
        else
            connectAp(mode, ssid, passwd);
    }

    @Override
    public void connect(String ssid, String passwd) {
        // For example, after setMode(SOFT_AP), connect("x", "p") behaves like connect("x", "p",
        // SOFT_AP) and writes the same mode back.
        connect(ssid, passwd, getMode());
    }

    /**
     * Also the last step of the over-AP chain. A NullPointerException, such as a module missing
     * from the map after release, is logged rather than thrown.
     */
    private void connectAp(int mode, @Nullable String ssid, String passwd) {
        try {
            WifiClientM wifiClient = (WifiClientM) mConnectionMap.get("wifi_client");
            NsdFactoryClient nsdFactoryClient = (NsdFactoryClient) mConnectionMap.get("nsd_client");

            if (mode == SOFT_AP) {
                Util.PREF.setSoftAP(ssid);
                // Discovery is stopped before joining the soft AP, so an earlier over-AP discovery
                // does not keep running alongside it.
                nsdFactoryClient.stop();
                wifiClient.connect(ssid, passwd);
            } else if (mode == OVER_AP) {
                Util.PREF.setOverAP(ssid);
                // If already on that network, discovery starts at once. Otherwise only the Wi-Fi
                // connect is issued here, and nothing in this class starts discovery afterwards.
                if (wifiClient.isConnected(ssid)) {
                    nsdFactoryClient.start();
                } else {
                    wifiClient.connect(ssid, passwd);
                }
            } else {
                Logging.e(TAG, "ERROR: Out of connection mode");
            }
        } catch (NullPointerException e) {
            Logging.e(TAG, "already connection is released...");
        }
    }

    @Override
    public <T extends IListener> void registerListener(T listener) {
        // The caller id is the registry key, so it must be non-null. Two listeners of the same
        // kind with the same id replace each other.
        if (listener.asCallerId() == null)
            throw new ListenersException.CallerIdNullException();
        Listeners.get().add(listener);
    }

    @Override
    public <T extends IListener> void unregisterListener(T listener) {
        if (listener.asCallerId() == null)
            throw new ListenersException.CallerIdNullException();
        Listeners.get().remove(listener);
    }

    @Override
    public void unregisterAllListeners() {
        Listeners.get().removeAll();
    }

    @Override
    public void send(String data) {

    }

    @Override
    public void disconnect() {
        // Acts on the stored mode, not on what is actually connected: over-AP only stops
        // discovery, while soft-AP disconnects BLE and then Wi-Fi. Any exception is printed and
        // swallowed.
        int mode = getMode();
        WifiClientM wifiClient = (WifiClientM) mConnectionMap.get("wifi_client");
        NsdFactoryClient nsdFactoryClient = (NsdFactoryClient) mConnectionMap.get("nsd_client");
        BleCentral bleClient = (BleCentral) mConnectionMap.get("ble_central");
        try {
            if (mode == OVER_AP) {
                nsdFactoryClient.stop();
            } else if (mode == SOFT_AP) {
                bleClient.disconnect();
                wifiClient.disconnect();
            } else {
                Logging.e(TAG, "ERROR: Out of mode!!!");
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected(String ssid) {
        // Returns false both when not connected and when the lookup or call throws, for example
        // after releaseConnections.
        mConnection = mConnectionMap.get("wifi_client");
        try {
            return ((WifiClientM) mConnection).isConnected(ssid);
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isEnabledWifiAP() {
        mConnection = mConnectionMap.get("wifi_client");
        try {
            return ((WifiClientM) mConnection).isEnabledWifiAP();
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void enableRemoteAccessService(String address, String userNo, String userToken, String remoteDeviceId, JSONObject remoteDeviceData) {

    }

    @Override
    public void enableRemoteAccessService() {

    }

    @Override
    public void disableRemoteAccessService(String userNo, String userToken, String remoteDeviceId, String receiverId) {

    }

    @Override
    public void disableRemoteAccessService() {

    }

    @Override
    public void getRemoteDeviceList(String userNo, String userToken) {

    }

    @Override
    public void connectToOverLte(String userToken, String remoteDeviceId, String receiverId) {

    }

    @Override
    public void connectToOverLte() {

    }

    @Override
    public void disconnectToOverLte() {

    }

    @Override
    public void getSocket(SocketType type) {

    }

    /**
     * Read once per instance from a system property, falling back to a fixed default; both over-AP
     * commands are posted here.
     */
    final String url = System.getProperty("lg.camera.settings.url", "http://192.168.43.1:6624/settings/commands");

    /**
     * First step of the over-AP chain: it posts the command that switches the device to over-AP
     * mode. The network details are sent only after this request's callback reports success; a
     * failed response just logs and stops the chain.
     */
    private void setOverAP(String ssid, String passwd) {
        if (mVolley != null) {
            JSONObject command = new JSONObject();
            JSONObject parameter = new JSONObject();
            try {
                parameter.put("mode", true);
                command.put("name", "_setOverAPMode");
                command.put("parameters", parameter);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mVolley.post(url, command, new Listener() {
                @Override
                public void onResponse(boolean status, String message) {

                    Logging.i(TAG, "onResponse : " + status + " = " + message);

                    if (status) {
                        sendAPInfo(ssid, passwd);
                    }
                }
            });
        }
    }

    /**
     * Second step: sends the SSID and password, each Base64-encoded with DEFAULT flags, and on
     * success calls connectAp with OVER_AP, which stores the SSID and joins or discovers.
     */
    private void sendAPInfo(String ssid, String passwd) {
        if (mVolley != null) {
            JSONObject command = new JSONObject();
            JSONObject parameter = new JSONObject();
            try {
                parameter.put("ssid", Base64.encodeToString(ssid.getBytes(), Base64.DEFAULT));
                parameter.put("bssid", Base64.encodeToString("".getBytes(), Base64.DEFAULT));
                parameter.put("password", Base64.encodeToString(passwd.getBytes(), Base64.DEFAULT));
                command.put("name", "_setAPInfo");
                command.put("parameters", parameter);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mVolley.post(url, command, new Listener() {
                @Override
                public void onResponse(boolean status, String message) {

                    Logging.i(TAG, "onResponse : " + status + " = " + message);

                    if (status) {
                        connectAp(OVER_AP, ssid, passwd);
                    }
                }
            });
        }
    }
}
