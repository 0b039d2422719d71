/*
 * Bound Android service that joins one Wi-Fi network by SSID and password and reports each outcome
 * as a local broadcast. connect() enables Wi-Fi, stores the target SSID, and then picks a path
 * from the saved configuration. Results arrive later through the always-registered Wi-Fi receiver
 * (notifyWifiState, checkConnectedNetwork) and through LocalHandler messages dispatched in
 * handleMessage. mIsRequestConnection marks a request as pending from connect() until
 * broadcastUpdate(int) clears it, and message 60 acts as a timeout that any result cancels. After
 * a success, a second receiver watches for the next disconnect and reports it once.
 */
package com.lge.octopus.tentacles.wifi.client;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lge.octopus.tentacles.wifi.client.NetworkMonitor.IcbNetworkMonitor;
import com.lge.octopus.tentacles.wifi.client.NetworkMonitor.WifiReceiver;
import com.lge.octopus.tentacles.wifi.client.dual.WifiDualMode;
import com.lge.octopus.tentacles.wifi.client.dual.WifiDualModeImpl;
import com.lge.octopus.tentacles.wifi.handler.LocalHandler;
import com.lge.octopus.tentacles.wifi.reflection.WifiControl;
import com.lge.octopus.tentacles.wifi.utils.Util;
import com.lge.octopus.tentacles.wifi.utils.WifiConfigHelper.LocalWifiConfiguration;
import com.lge.octopus.utils.Logging;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WifiClientService extends Service implements LocalHandler.IHandleMessage {
    private static final String TAG = WifiClientService.class.getSimpleName();

    /**
     * Returned to every client in onBind, so callers in the same process reach connect() and
     * disconnect() directly through LocalBinder.getService().
     */
    private final IBinder mBinder = new LocalBinder();
    private Context mContext;
    private WifiManager mManager;
    private LocalHandler mLocalHandler;
    private WifiDualMode mWifiDualMode;
    private WifiControl mWifiControl;

    /**
     * True from connect() until broadcastUpdate(int) reports a result; while it is set, the
     * receiver runs the SSID check on CONNECTED and treats supplicant error 1 as an authentication
     * failure.
     */
    private AtomicBoolean mIsRequestConnection = new AtomicBoolean(false);
    /**
     * Counts the half-second waits in turnOnWifi; it is reset to 0 on every call.
     */
    private AtomicInteger mRetryWifiEnableCount = new AtomicInteger(0);
    /**
     * 20 000 ms, the delay of timeout message 60, which is scheduled only on the saved-network-id
     * path of connect().
     */
    private long TIMEOUT = TimeUnit.SECONDS.toMillis(20);

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept for LocalBroadcastManager in broadcastUpdate.
        this.mContext = this.getApplicationContext();

        this.mManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        this.mLocalHandler = new LocalHandler(this);
        // This receiver stays registered for the service's whole lifetime and feeds Wi-Fi and
        // supplicant state changes into mWifiReceiver's callbacks.
        this.registerReceiver(this.mWifiReceiver, NetworkMonitor.getFilter());
        // When this control is null, anonymousReconnect falls back to WifiManager.reconnect() and
        // the connect paths to WifiManager.enableNetwork().
        this.mWifiControl = WifiControl.getControl(mManager);
        this.mWifiDualMode = new WifiDualModeImpl();
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(this.mWifiReceiver);
        this.stopDisconnectListener();
        // Pending timeout (60) and poll (30) messages are dropped so none fires after the service
        // is gone.
        this.mLocalHandler.removeCallbacksAndMessages(null);
        this.mLocalHandler = null;
        // Releases any network binding made by onConnected for the target SSID.
        this.mWifiDualMode.unbindToNetworkForDualMode();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes: 10 success gives result 0, 20 failure gives 2, 60 timeout gives 3, 30 re-runs the
        // SSID check, 50 rejoins the saved network, and 11 removes the disconnect listener.
        switch (msg.what) {
            case LocalHandler.WIFI_CONNECTED: // connect success
                this.broadcastUpdate(WifiClient.RESULT.CONNECTED);
                break;
            case LocalHandler.WIFI_DISCONNECTED: // disconnected after a successful connection
                this.stopDisconnectListener();
                break;
            case LocalHandler.WIFI_CONNECT_FAIL: // connect fail
                this.broadcastUpdate(WifiClient.RESULT.CONNECT_FAIL);
                break;
            case LocalHandler.WIFI_CONNECTED_CHECK:
                this.checkConnectedNetwork();
                break;
            case LocalHandler.WIFI_RECONNECT:
                this.anonymousReconnect();
                break;
            case LocalHandler.WIFI_CONNECT_TIMEOUT:
                Logging.e(TAG, "ERROR : WIFI_CONNECT_TIMEOUT");
                this.broadcastUpdate(WifiClient.RESULT.TIME_EXPIRED);
                break;
            default:
                break;
        }
    }

    private void anonymousReconnect() {
        if (this.mManager != null) {
            // Looks up the saved configuration for the SSID stored by the last connect() call;
            // nothing happens if none is saved.
            WifiConfiguration wcf = Util.CONFIG.getWifiConfiguration(Util.PREF.getSsid());
            if (wcf != null) {
                Logging.i(TAG, "anonymousReconnect :: networkId = " + wcf.networkId);
                if (this.mWifiControl == null) {
                    this.mManager.reconnect();
                } else {
                    this.mWifiControl.connect(wcf.networkId, null);
                }
            }
        }
    }


    /**
     * Returns 0 when a connection was started, already exists or is already in progress, and -1
     * when no configuration could be obtained (broadcast 5) or the saved id is -1 (broadcast 2).
     * Example: a saved network whose status is CURRENT broadcasts 0 at once and returns 0 without
     * connecting.
     */
    public int connect(String ssid, String pass) {
        int ret = WifiClient.WIFI_CLIENT_FAILURE;
        // Blocks the caller for at most ten 500 ms sleeps (5 s) while Wi-Fi comes up.
        this.turnOnWifi();
        // Stored first, because every broadcast carries Util.PREF.getSsid() as its SSID extra and
        // notifyWifiState compares against it.
        Util.PREF.setSsid(ssid);

        Logging.i(TAG, "connect SSID : " + ssid);

        this.mIsRequestConnection.set(true);
        // Removes a disconnect listener left from an earlier success, so leaving that network for
        // this request is not reported as a disconnect.
        this.stopDisconnectListener();

        LocalWifiConfiguration localWifiConfigData = Util.CONFIG.getWifiConfiguration(ssid, pass);

        if (localWifiConfigData == null) {
            Logging.e(TAG, "ERROR: Authority problem");
            this.broadcastUpdate(WifiClient.RESULT.AUTHORITY_PROBLEM);
        } else if (localWifiConfigData.isItNew) {
            // A new configuration is joined with connect2 and the full WifiConfiguration (by its
            // new id without the control); no timeout message is scheduled on this path.
            this.connectWithWifiConfiguration(localWifiConfigData);
            ret = WifiClient.WIFI_CLIENT_SUCCESS;
        } else if (localWifiConfigData.networkId == -1) {
            Logging.e(TAG, "WifiConfigData.networkId is -1");
            this.broadcastUpdate(WifiClient.RESULT.CONNECT_FAIL);
        } else if (localWifiConfigData.status == WifiConfiguration.Status.CURRENT) {
            Logging.i(TAG, "already connected...");
            this.broadcastUpdate(WifiClient.RESULT.CONNECTED);
            ret = WifiClient.WIFI_CLIENT_SUCCESS;
        } else if (isUnderConnecting(ssid)) {
            // a connection attempt is already in progress, so do not start another one
            Logging.i(TAG, "is under connecting... Do not call connect!!! by wifi team");
            ret = WifiClient.WIFI_CLIENT_SUCCESS;
        } else {
            // The timeout is queued before connecting; broadcastUpdate(int) removes it on any
            // result, and if it fires first, result 3 is sent.
            mLocalHandler.sendEmptyMessageDelayed(LocalHandler.WIFI_CONNECT_TIMEOUT, TIMEOUT);
            this.connectWithNetworkId(localWifiConfigData);
            ret = WifiClient.WIFI_CLIENT_SUCCESS;
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isUnderConnecting(String ssid) {
        boolean ret = false;
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifiInfo = this.mManager.getConnectionInfo();
        for (Network network : connManager.getAllNetworks()) {
            NetworkInfo networkInfo = connManager.getNetworkInfo(network);

            if (Util.COMMON.removeDoubleQuotes(wifiInfo.getSSID()).equals(ssid) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (this.isInConnecting(networkInfo.getDetailedState())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private boolean isInConnecting(NetworkInfo.DetailedState wifiInfo) {
        return wifiInfo == NetworkInfo.DetailedState.CONNECTING
                || wifiInfo == NetworkInfo.DetailedState.AUTHENTICATING
                || wifiInfo == NetworkInfo.DetailedState.OBTAINING_IPADDR
                || wifiInfo == NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                || wifiInfo == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isConnectedWifiNetwork() {
        boolean ret = false;
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connManager.getAllNetworks()) {
            NetworkInfo networkInfo = connManager.getNetworkInfo(network);
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }


    private void connectWithNetworkId(LocalWifiConfiguration localWifiConfiguration) {
        if (this.mWifiControl == null) {
            this.mManager.enableNetwork(localWifiConfiguration.networkId, true);
        } else {
            this.mWifiControl.connect(localWifiConfiguration.networkId, null);
        }
    }

    private void connectWithWifiConfiguration(LocalWifiConfiguration localWifiConfiguration) {
        if (this.mWifiControl == null) {
            this.mManager.enableNetwork(localWifiConfiguration.networkId, true);
        } else {
            this.mWifiControl.connect2(localWifiConfiguration.wifiConfiguration, null);
        }
    }

    public void disconnect() {
        if (this.mManager != null) {
            WifiInfo connectionInfo = this.mManager.getConnectionInfo();
            if (connectionInfo != null) {
                Logging.i(TAG, "call mManager.disableNetwork()");
                // Disables the current network before reconnect(), so the framework may then join
                // a different saved network instead of this one.
                this.mManager.disableNetwork(connectionInfo.getNetworkId());
                this.mManager.reconnect();
            } else {
                Logging.e(TAG, "Wi-Fi is currently not connected...");
            }
        }
    }


    // reports CONNECTED / DISCONNECTED changes of the Wi-Fi interface; other states are ignored
    private void notifyWifiState(DetailedState networkState) {
        int result = WifiClient.RESULT.CONNECTED;

        WifiInfo wifiInfo = this.mManager.getConnectionInfo();
        // Defaults to a single space so removeDoubleQuotes always gets a non-null string when
        // there is no connection info.
        String ssid = " ";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }

        String toConnectSSID = Util.PREF.getSsid();
        String connectedSSID = Util.COMMON.removeDoubleQuotes(ssid);

        // Matches the stored target against the live SSID with its surrounding quotes removed.
        boolean itsMe = toConnectSSID.equals(connectedSSID);

        if (networkState.equals(DetailedState.CONNECTED)) {
            if (itsMe) {
                result = WifiClient.RESULT.CONNECTED;
            } else {
                result = WifiClient.RESULT.CONNECT_FAIL;
            }
            this.onConnected(itsMe);
        } else if (networkState.equals(DetailedState.DISCONNECTED)) {
            result = WifiClient.RESULT.CONNECT_FAIL;
            this.onDisconnected();
        } else {
            return;
        }

        // Sent directly under ACTION_WIFI_STATE rather than through broadcastUpdate(int), so it
        // neither clears the pending request nor cancels the timeout.
        this.broadcastUpdate(WifiClient.ACTION_WIFI_STATE, result);
    }

    private void onConnected(boolean itsMe) {
        if (itsMe) {
            // Only the target network is bound for dual mode; any other connection drops the
            // binding.
            this.mWifiDualMode.bindToNetworkForDualMode(this);
        } else {
            this.mWifiDualMode.unbindToNetworkForDualMode();
        }
    }

    private void onDisconnected() {
        this.mWifiDualMode.unbindToNetworkForDualMode();
    }

    /**
     * Polls every 2 s via message 30 until a Wi-Fi network is connected, then compares SSIDs and
     * reports through the handler as 10 or 20. If the connection info is null or the SSID is
     * empty, no message is sent and the polling ends.
     */
    private void checkConnectedNetwork() {
        if (!this.isConnectedWifiNetwork()) {
            Logging.e(TAG, "WifiClient is not connected to AP... , wait or retry connect!!!");
            this.mLocalHandler.sendEmptyMessageDelayed(LocalHandler.WIFI_CONNECTED_CHECK, 2000L);
        } else {
            WifiInfo wifiInfo = this.mManager.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                String ssid = wifiInfo.getSSID();
                String toConnectSSID = Util.PREF.getSsid();
                String connectedSSID = Util.COMMON.removeDoubleQuotes(ssid);
                Logging.i(TAG, "toConnectSSID : " + toConnectSSID + ",  connectedSSID : " + connectedSSID);
                int msgWhat = LocalHandler.WIFI_CONNECTED;
                if (toConnectSSID.equals(connectedSSID)) {
                    msgWhat = LocalHandler.WIFI_CONNECTED;
                } else {
                    // "EMPTY" is the stored value checked here to tell that no target SSID was
                    // saved.
                    if (toConnectSSID.equals("EMPTY")) {
                        Logging.e(TAG, "ERROR : fix me > there is no saved ssid");
                    } else {
                        Logging.e(TAG, "ERROR : wifi is connected other AP");
                    }
                    msgWhat = LocalHandler.WIFI_CONNECT_FAIL;
                }
                this.mLocalHandler.sendEmptyMessage(msgWhat);
            }
        }
    }

    private void turnOnWifi() {
        this.mRetryWifiEnableCount.set(0);
        if (!this.mManager.isWifiEnabled()) {
            this.mManager.setWifiEnabled(true);
        }

        while (this.mManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            // getAndIncrement lets counts 0 to 9 sleep and breaks on 10, capping the wait at 5 s.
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

    private final WifiReceiver mWifiReceiver = new WifiReceiver(new IcbNetworkMonitor() {
        // Starts at IDLE so the first non-IDLE state is reported; repeated identical states are
        // dropped by the check below.
        private DetailedState mLastState = DetailedState.IDLE;

        @Override
        public void updateWifiState(DetailedState state) {
            if (mLastState != state) {
                mLastState = state;
                notifyWifiState(state);
                // The SSID check runs only while a request is pending, so ordinary reconnects do
                // not produce a result broadcast.
                if (mIsRequestConnection.get() && state.equals(DetailedState.CONNECTED)) {
                    checkConnectedNetwork();
                }
            }
        }

        @Override
        public void updateSupplicantState(SupplicantState state, int error) {
            if (mIsRequestConnection.get()) {
                // Error 1 on DISCONNECTED is treated as a wrong password; the service disconnects
                // and reports 4, and broadcastUpdate clears the flag so later supplicant events
                // are ignored.
                if (state == SupplicantState.DISCONNECTED && error == WifiManager.ERROR_AUTHENTICATING) {
                    Logging.e(TAG, "ERROR: AUTHENTICATING >> enter new password!!!");
                    Logging.e(TAG, "ERROR: AUTHENTICATING >> update network!!! later");
                    mManager.disconnect();
                    broadcastUpdate(WifiClient.RESULT.INCORRECT_PASSPHRASE);
                }
            }
        }
    });

    private WifiReceiver mDisconnectReceiver = null;

    /**
     * Started only on a success result. Its first DISCONNECTED event reports result 1 and sends
     * message 11, which unregisters it, so each success yields at most one disconnect report.
     */
    private void startDisconnectListener() {
        // Unregisters any earlier listener so two are never registered at once.
        this.stopDisconnectListener();
        this.mDisconnectReceiver = new NetworkMonitor.WifiReceiver(new NetworkMonitor.IcbNetworkMonitor() {
            @Override
            public void updateWifiState(DetailedState state) {
                if (state.equals(DetailedState.DISCONNECTED)) {
                    broadcastUpdate(WifiClient.ACTION_FRIENDS_WIFI_RESULT, WifiClient.RESULT.DISCONNECTED);
                    mLocalHandler.sendEmptyMessage(LocalHandler.WIFI_DISCONNECTED);
                }
            }

            @Override
            public void updateSupplicantState(SupplicantState state, int error) {

            }
        });
        this.registerReceiver(mDisconnectReceiver, NetworkMonitor.getFilter());
    }

    private void stopDisconnectListener() {
        try {
            // mDisconnectReceiver is cleared only after a successful unregister; an
            // IllegalArgumentException for a receiver that is not registered is logged and
            // ignored.
            if (this.mDisconnectReceiver != null) {
                this.unregisterReceiver(mDisconnectReceiver);
                this.mDisconnectReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            Logging.i(TAG, "DisconnectReceiver is already unregistered!!");
        }
    }

    /**
     * Every request ends here with one of the results 0 success, 2 failure, 3 timeout, 4
     * authentication error or 5 missing configuration; the timeout is cancelled and the pending
     * flag is cleared before the broadcast.
     */
    private void broadcastUpdate(int result) {
        this.mLocalHandler.removeMessages(LocalHandler.WIFI_CONNECT_TIMEOUT);
        this.mIsRequestConnection.set(false);
        if (result == WifiClient.RESULT.CONNECTED) {
            this.startDisconnectListener();
        }
        this.broadcastUpdate(WifiClient.ACTION_FRIENDS_WIFI_RESULT, result);
    }

    private void broadcastUpdate(final String action, int result) {
        final Intent intent = new Intent(action);
        intent.putExtra(WifiClient.EXTRA_RESULT, result);
        // The SSID extra is read from preferences when the broadcast is sent, not when the request
        // was made.
        intent.putExtra(WifiClient.EXTRA_RESULT_SSID, Util.PREF.getSsid());
        LocalBroadcastManager.getInstance(this.mContext.getApplicationContext()).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * getService is package-private, so only callers in this package can reach the service
         * instance.
         */
        WifiClientService getService() {
            return WifiClientService.this;
        }
    }
}
