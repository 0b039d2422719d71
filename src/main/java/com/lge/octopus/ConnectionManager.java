/*
 * Declares the contract callers use to scan for nearby devices, join one over a chosen connection
 * mode and hear results through registered listeners. The mode constants decide how connect and
 * disconnect behave, and the stored mode links calls made at different times. Result holds the
 * integer codes listeners receive, plus a lookup from each code to its printable name. Codes below
 * 20 are general outcomes, and each error family starts from its own base of 20, 30, 40 or 50.
 */
package com.lge.octopus;

import com.lge.octopus.tentacles.http.HttpClient;

import java.util.HashMap;

import org.json.JSONObject;

public interface ConnectionManager {
    /**
     * Values stored by setMode and read back by getMode; the implementation treats any other
     * integer as an error and logs it.
     */
    int SOFT_AP = 0, OVER_AP = 1, OVER_LTE = 2;

    void StartScanFriends();
    void StopScanFriends();
    HttpClient getVolley();
    void enableFriendWifiAP(String address);
    void registerRemoteAccessService(String appKey);
    void updateDeviceInfo(boolean isForce);

    /**
     * Uses the mode last stored; the three-argument form below stores its mode first, which also
     * changes what a later disconnect does.
     */
    void connect(String ssid, String passwd);
    boolean isConnected(String ssid);
    void disconnect();

    void setMode(int mode);
    int getMode();

    <E extends IListener> void registerListener(E listener);
    <E extends IListener> void unregisterListener(E listener);

    void unregisterAllListeners();

    void send(String data);

    /**
     * Persists the mode before connecting, so getMode and disconnect see it even if the connection
     * attempt never finishes.
     */
    void connect(String ssid, String passwd, int mode);
    void connectToOverLte();
    void disconnectToOverLte();
    void disableRemoteAccessService();
    void enableRemoteAccessService();
    void getRemoteDeviceList(String userNo, String userToken);
    boolean isEnabledWifiAP();

    void enableRemoteAccessService(String address, String userNo, String userToken, String remoteDeviceId, JSONObject remoteDeviceData);

    void connectToOverLte(String userToken, String remoteDeviceId, String receiverId);

    void getSocket(SocketType type);

    void disableRemoteAccessService(String userNo, String userToken, String remoteDeviceId, String receiverId);

    enum SocketType {tcp, udp};

    /**
     * Codes carried by listener onResponse and onFailed callbacks, each readable as a name through
     * getString.
     */
    class Result {
        public static final int NONE = 0x00;
        public static final int SUCCESS = 0x01;
        public static final int FAIL_GATT_CONNECTION = 0x02;
        public static final int FAIL_WIFI_CONNECTION = 0x03;
        public static final int INCORRECT_PASSPHRASE = 0x04;
        public static final int HOTSPOT_ON = 0x05;
        public static final int LOCATION_SERVICE_OFF = 0x06;
        public static final int TIMEOUT = 0x07;
        public static final int FAIL_NSD_CONNECTION = 0x08;
        public static final int AUTHORITY_PROBLEM = 0x09;
        public static final int WIFI_SCANNED = 0x0A;
        public static final int NSD_DISCOVERY_STARTED = 0x0B;
        public static final int FRIEND_AP_ENABLED = 0x0C;

        /**
         * Each family adds an offset to its private base: 1 and 2 for specific errors, 9 for
         * unknown. For example DEVICE_ERROR_NO_NETWORK = 20 + 2 = 22, RAC_ERROR_DELETE_PROFILE =
         * 50 + 4 = 54 and PUSH_REQUESTER_ERROR_UNKNOWN = 40 + 9 = 49.
         */
        private static final int DEVICE_ERROR_BASE = 20;
        public static final int DEVICE_ERROR_EXPIRED = DEVICE_ERROR_BASE + 1;
        public static final int DEVICE_ERROR_NO_NETWORK = DEVICE_ERROR_BASE + 2;
        public static final int DEVICE_ERROR_UNKNOWN = DEVICE_ERROR_BASE + 9;

        private static final int PUSH_ERROR_BASE = 30;
        public static final int PUSH_ERROR_EXPIRED = PUSH_ERROR_BASE + 1;
        public static final int PUSH_ERROR_NO_NETWORK = PUSH_ERROR_BASE + 2;
        public static final int PUSH_ERROR_UNKNOWN = PUSH_ERROR_BASE + 9;

        private static final int PUSH_REQUESTER_ERROR_BASE = 40;
        public static final int PUSH_REQUESTER_ERROR_INVALID_ID = PUSH_REQUESTER_ERROR_BASE + 1;
        public static final int PUSH_REQUESTER_ERROR_NO_NETWORK = PUSH_REQUESTER_ERROR_BASE + 2;
        public static final int PUSH_REQUESTER_ERROR_UNKNOWN = PUSH_REQUESTER_ERROR_BASE + 9;

        private static final int RAC_ERROR_BASE = 50;
        public static final int RAC_ERROR_NO_NETWORK = RAC_ERROR_BASE + 1;
        public static final int RAC_ERROR_GET_DIVICE_LIST = RAC_ERROR_BASE + 2;
        public static final int RAC_ERROR_ADD_DEVICE_TO_PROFILE_SERVER = RAC_ERROR_BASE + 3;
        public static final int RAC_ERROR_DELETE_PROFILE = RAC_ERROR_BASE + 4;
        public static final int RAC_ERROR_UNKNOWN = RAC_ERROR_BASE + 9;

        /**
         * Not instantiable; only the constants and the static lookup are used.
         */
        private Result() {}

        /**
         * Filled once by the static block below. A new public code needs its own put there, or
         * getString returns null for it.
         */
        private static HashMap<Integer, String> sErrorCode = new HashMap<>();
        static {
            sErrorCode.put(NONE, "NONE");
            sErrorCode.put(SUCCESS, "SUCCESS");
            sErrorCode.put(FAIL_GATT_CONNECTION, "FAIL_GATT_CONNECTION");
            sErrorCode.put(FAIL_WIFI_CONNECTION, "FAIL_WIFI_CONNECTION");
            sErrorCode.put(INCORRECT_PASSPHRASE, "INCORRECT_PASSPHRASE");
            sErrorCode.put(HOTSPOT_ON, "HOTSPOT_ON");
            sErrorCode.put(LOCATION_SERVICE_OFF, "LOCATION_SERVICE_OFF");
            sErrorCode.put(TIMEOUT, "TIMEOUT");
            sErrorCode.put(FAIL_NSD_CONNECTION, "FAIL_NSD_CONNECTION");
            sErrorCode.put(AUTHORITY_PROBLEM, "AUTHORITY_PROBLEM");
            sErrorCode.put(WIFI_SCANNED, "WIFI_SCANNED");
            sErrorCode.put(NSD_DISCOVERY_STARTED, "NSD_DISCOVERY_STARTED");
            sErrorCode.put(FRIEND_AP_ENABLED, "FRIEND_AP_ENABLED");

            sErrorCode.put(DEVICE_ERROR_EXPIRED, "DEVICE_ERROR_EXPIRED");
            sErrorCode.put(DEVICE_ERROR_NO_NETWORK, "DEVICE_ERROR_NO_NETWORK");
            sErrorCode.put(DEVICE_ERROR_UNKNOWN, "DEVICE_ERROR_UNKNOWN");

            sErrorCode.put(PUSH_ERROR_EXPIRED, "PUSH_ERROR_EXPIRED");
            sErrorCode.put(PUSH_ERROR_NO_NETWORK, "PUSH_ERROR_NO_NETWORK");
            sErrorCode.put(PUSH_ERROR_UNKNOWN, "PUSH_ERROR_UNKNOWN");

            sErrorCode.put(PUSH_REQUESTER_ERROR_INVALID_ID, "PUSH_REQUESTER_ERROR_INVALID_ID");
            sErrorCode.put(PUSH_REQUESTER_ERROR_NO_NETWORK, "PUSH_REQUESTER_ERROR_NO_NETWORK");
            sErrorCode.put(PUSH_REQUESTER_ERROR_UNKNOWN, "PUSH_REQUESTER_ERROR_UNKNOWN");

            sErrorCode.put(RAC_ERROR_NO_NETWORK, "RAC_ERROR_NO_NETWORK");
            sErrorCode.put(RAC_ERROR_GET_DIVICE_LIST, "RAC_ERROR_GET_DIVICE_LIST");
            sErrorCode.put(RAC_ERROR_ADD_DEVICE_TO_PROFILE_SERVER, "RAC_ERROR_ADD_DEVICE_TO_PROFILE_SERVER");
            sErrorCode.put(RAC_ERROR_DELETE_PROFILE, "RAC_ERROR_DELETE_PROFILE");
            sErrorCode.put(RAC_ERROR_UNKNOWN, "RAC_ERROR_UNKNOWN");
        }
        /**
         * Returns the name put for the code, e.g. getString(0x0A) gives "WIFI_SCANNED" and
         * getString(31) gives "PUSH_ERROR_EXPIRED". Any code never put, such as 25, gives null.
         */
        public static String getString(int result) {
            return sErrorCode.get(result);
        }
    }
}
