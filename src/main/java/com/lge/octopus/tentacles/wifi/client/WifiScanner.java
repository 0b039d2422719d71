/*
 * Process-wide helper that checks whether a given SSID is visible and reports true or false once
 * through a WifiScanCallback. scan() registers for scan-result broadcasts and enables Wi-Fi. It
 * answers at once if the cached results already contain the SSID; otherwise it starts a scan, and
 * each result broadcast either finishes or calls rescan until the retry limit; a scan that cannot
 * start (it sends no result broadcast) answers false. updateResult always unregisters the receiver
 * before calling back. Only one scan is tracked at a time, because mSSID, mScanCallback and
 * mRetryCount are shared fields that each call overwrites.
 */
package com.lge.octopus.tentacles.wifi.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lge.octopus.tentacles.wifi.reflection.WifiLGControl;
import com.lge.octopus.tentacles.wifi.utils.Util;
import com.lge.octopus.utils.Logging;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WifiScanner {
    private static WifiScanner sINSTANCE = null;
    private static final String TAG = WifiScanner.class.getSimpleName();
    /**
     * Example without WifiLGControl and with location on: scans run at counts 0, 1 and 2, and the
     * third empty result raises the count to 3 and fails. With location off, startScan also
     * counts, so only two scans run.
     */
    private static final int MAX_RETRY_SCAN_COUNT = 2;

    private AtomicInteger mRetryWifiEnableCount = new AtomicInteger(0);
    private AtomicInteger mRetryCount = new AtomicInteger(0);

    private String mSSID;
    IntentFilter mFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    private WifiManager mWifiManager;
    private WifiClient.WifiScanCallback mScanCallback;
    private Context mContext;

    private WifiLGControl mWifiControl;

    // just once call init. later, call get
    public static WifiScanner init(Context context) {
        // The first context passed creates the instance; contexts passed in later calls are
        // ignored.
        if (sINSTANCE == null) {
            sINSTANCE = new WifiScanner(context);
        }
        return sINSTANCE;
    }

    public static WifiScanner get(Context context) {
        if (sINSTANCE == null) {
            WifiScanner.init(context);
        }
        return sINSTANCE;
    }

    public WifiScanner(Context context) {
        this.mContext = context;
        this.mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.mWifiControl = WifiLGControl.getControl(mWifiManager);
    }

    public void scan(String ssid, WifiClient.WifiScanCallback callback) {
        this.mRetryCount.set(0);
        this.mSSID = ssid;
        this.mScanCallback = callback;
        // Registered before the first scan so no result broadcast is missed.
        this.registerReceiver();
        this.turnOnWifi();
        // Cached scan results are checked first, so a recent scan answers without waiting for a
        // new one.
        if (this.findSsidOnScanResult()) {
            this.updateResult(true);
        } else {
            this.startScan();
        }
    }

    private void turnOnWifi() {
        this.mRetryWifiEnableCount.set(0);
        if (!this.mWifiManager.isWifiEnabled()) {
            this.mWifiManager.setWifiEnabled(true);
        }

        while (this.mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            if (this.mRetryWifiEnableCount.getAndIncrement() == 10) {
                break;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private void startScan() {
        // The WifiLGControl path never uses up a retry.
        boolean started;
        if(WifiLGControl.isSupported()) {
            started = this.mWifiControl.scan();
        } else {
            // without location service the scan results may stay empty, so one retry is used up
            if(!Util.COMMON.isLocationServiceOn()) {
                this.mRetryCount.incrementAndGet();
            }
            started = this.mWifiManager.startScan();
        }
        if (!started) {
            updateResult(false);
        }
    }

    private void registerReceiver() {
        this.mContext.registerReceiver(mScanReceiver, mFilter);
    }

    private void unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is only logged here.
            this.mContext.unregisterReceiver(mScanReceiver);
        } catch (IllegalArgumentException e) {
            Logging.e(TAG, "Receiver not registered");
        }
    }

    BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every SCAN_RESULTS_AVAILABLE broadcast, including those from scans that
            // other apps started.
            if (findSsidOnScanResult()) {
                updateResult(true);
            } else {
                rescan();
            }
        }
    };

    private void rescan() {
        // Counted before the limit check, so count 3 is the first one that ends the scan with
        // false.
        int count = this.mRetryCount.incrementAndGet();
        if (count <= MAX_RETRY_SCAN_COUNT) {
            Logging.e(TAG, "SCAN result is empty!!! try again() : " + (count) + "/" + MAX_RETRY_SCAN_COUNT);
            this.startScan();
        } else {
            updateResult(false);
        }
    }

    private void updateResult(boolean result) {
        this.unregisterReceiver();
        mScanCallback.onScanResult(result);
    }

    private boolean findSsidOnScanResult() {
        boolean scanSuccess = false;
        if (this.mWifiManager != null) {
            List<ScanResult> wifiScanResult = this.mWifiManager.getScanResults();
            if (wifiScanResult != null && !wifiScanResult.isEmpty()) {
                for (ScanResult ap : wifiScanResult) {
                    // Case-insensitive comparison of the raw ScanResult SSID with the requested
                    // name; the first match ends the search.
                    if (ap.SSID.equalsIgnoreCase(this.mSSID)) {
                        Logging.i(TAG, "Success to find ToConnectSSID : " + this.mSSID);
                        scanSuccess = true;
                        break;
                    }
                }
            }
        }
        return scanSuccess;
    }
}
