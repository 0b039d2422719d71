/*
 * Implements WifiClient by binding to WifiClientService for connect and disconnect. Checks and
 * scans go directly to WifiManager, the AP control, Util.CONFIG and WifiScanner. initialize starts
 * the bind, the ServiceConnection sets and clears the service reference, and finish unbinds. mSsid
 * and mPassword hold a connect requested while no service is bound.
 */
package com.lge.octopus.tentacles.wifi.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.lge.octopus.tentacles.wifi.reflection.WifiApControl;
import com.lge.octopus.tentacles.wifi.utils.Util;
import com.lge.octopus.utils.Logging;

/**
 * Forwards calls to a bound WifiClientService; until binding completes, only connect is deferred,
 * the other service calls are logged and dropped (a disconnect also drops the deferred connect).
 */
public class WifiClientImpl implements WifiClient {
	private static final String TAG = WifiClientImpl.class.getSimpleName();

	private Context mContext;

	private WifiClientService mWifiClientService;
	private WifiManager mWifiManager;

    private String mSsid;
    private String mPassword;

	public WifiClientImpl(Context context) {
        mContext = context;

    	mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        // The Util helpers are prepared with this context and WifiManager before any other method
        // uses them.
        Util.COMMON.create(mContext);
        Util.PREF.create(mContext);
        Util.CONFIG.initialise(mWifiManager);
    }

	@Override
    public void initialize() {
        Intent wifiServiceIntent = new Intent(mContext, WifiClientService.class);
        mContext.bindService(wifiServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

	@Override
    public void finish() {
		mContext.unbindService(mServiceConnection);
		// The reference is cleared by hand because onServiceDisconnected is not delivered for an
		// unbind the client requests itself.
		mWifiClientService = null;
    }

	@Override
    public void connect(String ssid, String passwd) {
		Logging.d(TAG, "connect");

		// A connect that arrives before binding overwrites any earlier pending one, so only the
		// latest ssid and password are sent once the service binds.
		if (mWifiClientService == null) {
			Logging.e(TAG, "connect : mWifiClientService is null");

			mSsid = ssid;
			mPassword = passwd;
		} else {
			mWifiClientService.connect(ssid, passwd);
		}
    }

	@Override
    public void disconnect() {
		if (mWifiClientService == null) {
			Logging.e(TAG, "Not initialized... Need to call initialize() first!!");
			// Clearing only the ssid is enough, since the pending connect runs only when mSsid is
			// non-null.
			mSsid = null;
		} else {
			mWifiClientService.disconnect();
		}
    }

    @Override
    public boolean isEnabledWifiAP() {
    	WifiApControl apControl = WifiApControl.getApControl(mWifiManager);

        // Returns false when no AP control could be obtained.
        return apControl != null && apControl.isWifiApEnabled();
    }

    @Override
    public void scan(String ssid, WifiScanCallback cb) {
        WifiScanner.get(mContext).scan(ssid, cb);
    }

    @Override
    public boolean isConnected(String ssid) {
        if (ssid == null) {
            return false;
        }
        WifiConfiguration wcf = Util.CONFIG.getWifiConfiguration(ssid);
        // Connected means the saved configuration for this ssid has status CURRENT; an ssid with
        // no saved configuration gives false.
        return wcf != null && wcf.status == WifiConfiguration.Status.CURRENT;
    }

    @Override
    public void checkConnectionAndRelease(String ssid) {
    	Logging.i(TAG, "check connection : " + ssid);

        // Disconnects whatever network is active whenever the given ssid is not the current one,
        // including when ssid is null.
        if (!isConnected(ssid)) {
        	Logging.i(TAG, "it is not me : call disconnect");
            mWifiManager.disconnect();
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the LocalBinder that WifiClientService hands out.
			mWifiClientService = ((WifiClientService.LocalBinder) service).getService();

			// Completes a connect requested before binding finished. The pending values are
			// cleared, so a rebind does not repeat the connect.
			if (mSsid != null) {
				mWifiClientService.connect(mSsid, mPassword);
				mSsid = null;
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// After this, connect goes back to storing a pending request until the service binds
			// again.
			mWifiClientService = null;
		}
	};
}
