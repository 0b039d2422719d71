/*
 * Declares the Wi-Fi client operations, along with the broadcast action and extra names and the
 * result codes those broadcasts carry. Each RESULT code also serves as an index into
 * RESULT.toString for display.
 */
package com.lge.octopus.tentacles.wifi.client;

public interface WifiClient {
    /**
     * Action and extra names are built on this prefix; for example, EXTRA_RESULT is PREFIX
     * followed by ".EXTRA_RESULT".
     */
    public static final String PREFIX = "com.lge.octopus.tentacles.wifi";

    public static final int WIFI_CLIENT_SUCCESS = 0;
    public static final int WIFI_CLIENT_FAILURE = -1;

    public static final String EXTRA_RESULT = PREFIX + ".EXTRA_RESULT";
    public static final String EXTRA_RESULT_SSID = PREFIX + ".EXTRA_RESULT_SSID";
    public static final String ACTION_WIFI_STATE = PREFIX + ".ACTION_WIFI_STATE";
    public static final String ACTION_FRIENDS_WIFI_RESULT = PREFIX + ".ACTION_FRIENDS_WIFI_RESULT";

    void initialize();
    void finish();
    void connect(String ssid, String password);
    void disconnect();
    boolean isEnabledWifiAP();
    void scan(String ssid, WifiScanCallback cb);
    boolean isConnected(String ssid);
    void checkConnectionAndRelease(String ssid);

    interface WifiScanCallback {
        void onScanResult(boolean result);
    }

    class RESULT {
        public static final int CONNECTED = 0;
        public static final int DISCONNECTED = 1;
        public static final int CONNECT_FAIL = 2;

        public static final int TIME_EXPIRED = 3;
        public static final int INCORRECT_PASSPHRASE = 4;
        public static final int AUTHORITY_PROBLEM = 5;

        public static final int SCANNED = 6;

        /**
         * The array is indexed by code, so INCORRECT_PASSPHRASE is 4 and toString[4] is
         * "INCORRECT_PASSPHRASE". A new code must be added at the matching position.
         */
        public static final String[] toString = new String[] {
            "CONNECTED",
            "DISCONNECTED",
            "CONNECT_FAIL",
            "TIME_EXPIRED",
            "INCORRECT_PASSPHRASE",
            "AUTHORITY_PROBLEM",
            "SCANNED"
        };

        /**
         * The constructor is private so this holder of constants cannot be instantiated.
         */
        private RESULT() {
        }
    }
}
