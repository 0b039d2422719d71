package it.mivonix.immobiliarevr.utils;

import android.os.Bundle;

import com.lge.octopus.tentacles.ble.central.Central;

/**
 * An LG camera found by the BLE scan, read from the extras of an ACTION_LE_SCANRESULT broadcast.
 * Two results are equal when every field is, so a camera that changed its Wi-Fi state is not.
 */
public class ScanResult {

    private final String mBtAddress;
    private final String mName;
    private final String mSerial;
    private final int mWifiState;
    private final boolean mIsOsc;
    private final boolean mIsFactory;

    public ScanResult(Bundle bundle) {
        mBtAddress = bundle.getString(Central.EXTRA_LE_ADDRESS);
        mName = bundle.getString(Central.EXTRA_LE_NAME);
        mSerial = bundle.getString(Central.EXTRA_LE_SERIAL);
        mWifiState = bundle.getInt(Central.EXTRA_LE_WIFI_STATE);
        mIsOsc = bundle.getBoolean(Central.EXTRA_LE_IS_OSC);
        mIsFactory = bundle.getBoolean(Central.EXTRA_LE_IS_FACTORY);
    }

    public String getBtAddress() {
        return mBtAddress;
    }

    public String getName() {
        return mName;
    }

    public String getSerial() {
        return mSerial;
    }

    /**
     * 0 Wi-Fi off, 8 hotspot on; other values mean busy.
     */
    public int getWifiState() {
        return mWifiState;
    }

    public boolean getIsOsc() {
        return mIsOsc;
    }

    public boolean getIsFactory() {
        return mIsFactory;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScanResult)) {
            return false;
        }
        ScanResult r = (ScanResult) o;
        return mBtAddress.equals(r.mBtAddress) && mName.equals(r.mName) && mSerial.equals(r.mSerial)
                && mWifiState == r.mWifiState && mIsOsc == r.mIsOsc && mIsFactory == r.mIsFactory;
    }

    @Override
    public int hashCode() {
        return mBtAddress.hashCode();
    }
}
