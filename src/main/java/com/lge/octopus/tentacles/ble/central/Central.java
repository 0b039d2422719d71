package com.lge.octopus.tentacles.ble.central;

import android.os.Bundle;

/**
 * BLE central towards the cameras: scans for them and sends one command at a time over GATT.
 * Results are also broadcast locally (LocalBroadcastManager) under the actions below.
 */
public interface Central {
    public static final String PREFIX = "com.lge.octopus.tentacles.ble";

    /** One camera seen; its extras are the Bundle given to CentralScanCallback.onScanResult. */
    public static final String ACTION_LE_SCANRESULT = PREFIX + ".ACTION_LE_SCANRESULT";
    public static final String EXTRA_LE_ADDRESS = PREFIX + ".EXTRA_LE_ADDRESS";
    public static final String EXTRA_LE_NAME = PREFIX + ".EXTRA_LE_NAME";
    public static final String EXTRA_LE_SERIAL = PREFIX + ".EXTRA_LE_SERIAL";
    /** 0 Wi-Fi off, 8 hotspot on; any other value means the camera is busy. */
    public static final String EXTRA_LE_WIFI_STATE = PREFIX + ".EXTRA_LE_WIFI_STATE";
    public static final String EXTRA_LE_IS_OSC = PREFIX + ".EXTRA_LE_IS_OSC";
    public static final String EXTRA_LE_IS_FACTORY = PREFIX + ".EXTRA_LE_IS_FACTORY";

    /** Each ConnectCallback state change of the link. */
    public static final String ACTION_FRIENDS_LE_RESULT = PREFIX + ".ACTION_FRIENDS_LE_RESULT";
    /** 1 ok, 0 failed (state 1). */
    public static final String EXTRA_LE_RESULT = PREFIX + ".EXTRA_LE_RESULT";
    /** The ConnectCallback state. */
    public static final String EXTRA_LE_STATE = PREFIX + ".EXTRA_LE_STATE";
    /** With state 3: the CBOPCODE name of the camera's reply. */
    public static final String EXTRA_LE_DATA = PREFIX + ".EXTRA_LE_DATA";

    void initialize();
    void finish();

    /**
     * @param filter       only names starting with it are reported; null reports every camera
     * @param exceptFilter names starting with one of these are not reported; may be null
     */
    void startLeScan(CentralScanCallback callback, String filter, String[] exceptFilter);
    void stopLeScan();

    /** Drops any earlier link, then connects and reports through callback. */
    void connect(String address, ConnectCallback callback);
    void disconnect();

    /** Writes the command; call after state 2. */
    void send(byte[] data);
    /** Writes the command followed by the password's UTF-8 bytes. */
    void send(byte[] data, String password);

    interface CentralScanCallback {
        void onScanResult(Bundle device);
        void onScanFailed(String error_code);
    }

    interface ConnectCallback {
        /**
         * 1 connection failed (or the camera refused the command), 2 connected and ready for the
         * command, 3 the camera acknowledged the command.
         */
        void onConnectionChanged(int state);
    }

    /**
     * Opcodes of the camera's reply to a command. Codes index into toString, so each constant must
     * equal the position of its name; add new codes at the end of both.
     */
    class CBOPCODE {
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
        /** The Wi-Fi AP was switched on, as asked. */
        public static final int WIFI_AP_ON = 2;

        public static final String[] toString = new String[] {
            "FAIL",
            "SUCCESS",
            "WIFI_AP_ON"
        };

        private CBOPCODE() {
        }
    }
}
