/*
 * Finds an HTTP service on the local network over Android network service discovery, resolves it
 * to an IP address and port, and then pings that host to watch the link. Discovery and resolve
 * callbacks, the timeout handler, the ping callback and disconnect all go through updateResult,
 * which stops discovery, clears the pending timeout or starts a ping as each event needs, and then
 * reports the event code to the caller's callback. initialize() must run before startDiscovery()
 * so that the discovery listener exists. Once discovery has started, no resolve within 20 seconds
 * is reported as FAILED.
 */
package com.lge.octopus.tentacles.nsd.client;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Message;

import com.lge.octopus.tentacles.nsd.handler.LocalHandler;
import com.lge.octopus.tentacles.nsd.ping.Ping;
import com.lge.octopus.utils.Logging;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NsdClientImpl implements NsdClient, LocalHandler.IHandleMessage {
    private final static String TAG = NsdClientImpl.class.getSimpleName();

    /**
     * Only services of this DNS-SD type are accepted; any other type found is logged and ignored.
     */
    private final static String SERVICE_TYPE = "_http._tcp.";

    Context mContext;
    NsdManager mNsdManager;

    String mServiceName;

    /**
     * Both flags change only through compareAndSet, so discoverServices and stopServiceDiscovery
     * are called once per state change, and DISCONNECTED is reported at most once per ping run.
     */
    AtomicBoolean mIsInDiscovery = new AtomicBoolean(false);
    AtomicBoolean mIsPing = new AtomicBoolean(false);

    /**
     * 20 seconds, i.e. 20000 ms, from STARTED until the timeout message fires.
     */
    private long TIMEOUT = TimeUnit.SECONDS.toMillis(20);
    /**
     * Used as the message what code for the timeout, not as a duration.
     */
    private static final int NSD_CONNECT_TIMEOUT = 10;

    NsdDiscoveryCallback mNsdDiscoveryCallback;

    public NsdClientImpl(Context context){
        mContext = context;
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mLocalHandler = new LocalHandler(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // The timeout message is posted when discovery starts and removed on RESOLVED, FAILED or
        // LOST, so it is handled only when none of those came within TIMEOUT; FAILED then stops
        // discovery.
        switch(msg.what) {
            case NSD_CONNECT_TIMEOUT: {
                // Timeout for nsd connection
                Logging.e(TAG, "ERROR : NSD_CONNECT_TIMEOUT");
                updateResult(DISCOVERY.FAILED);
                break;
            }
        }
    }

    @Override
    public void initialize() {
        initializeResolveListener();
        initializeDiscoveryListener();
    }

    @Override
    public void finish() {
        // Unlike disconnect(), this never reports DISCONNECTED to the callback.
        stopDiscovery();
        mLocalHandler.removeCallbacksAndMessages(null);
        stopPing();
    }

    NsdManager.DiscoveryListener mDiscoveryListener;

    NsdManager.ResolveListener mResolveListener;

    LocalHandler mLocalHandler;

    /**
     * Set on RESOLVED only when the resolved name is not part of mServiceName, and cleared when
     * that same object is lost.
     */
    NsdServiceInfo mService;

    /**
     * Resolves the given service with a new resolve listener each time.
     */
    private void resolve(NsdServiceInfo service) {
        try {
            // A new listener is built for each resolve before it is handed to resolveService.
            initializeResolveListener();
            mNsdManager.resolveService(service, mResolveListener);
        } catch (IllegalArgumentException e) {
            Logging.e(TAG, "IllegalArgumentException : " + e.getMessage());
        }
    }


    private void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logging.e(TAG, "Resolve failed: Error code:" + errorCode);
                // An ALREADY_ACTIVE failure means a resolve is still running, so it is not
                // reported as FAILED.
                if ( errorCode != NsdManager.FAILURE_ALREADY_ACTIVE ) {
                    updateResult(DISCOVERY.FAILED);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Logging.e(TAG, "Resolve Succeeded. " + serviceInfo);

                Bundle bundle = new Bundle();
                // RESOLVED is the only event whose result bundle is not null; it carries serverIp
                // and port.
                bundle.putString("serverIp", serviceInfo.getHost().getHostAddress());
                bundle.putInt("port", serviceInfo.getPort());

                Logging.d(TAG, "Connecting to " + bundle.toString());

                updateResult(DISCOVERY.RESOLVED, serviceInfo, bundle);

            }
        };
    }

    private void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                updateResult(DISCOVERY.STARTED);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Logging.d(TAG, "Service discovery success = " + service);
                // A service is accepted when its name is contained in the requested name: a
                // request for "Camera_A1" matches a found "Camera_A" but not "Camera_B".
                if ( !SERVICE_TYPE.equals(service.getServiceType()) ) {
                    Logging.d(TAG, "Unknown Service Type: " + service.getServiceType() );
                }else if ( mServiceName != null && mServiceName.contains(service.getServiceName()) ) {
                    // resolve only the requested service
                    updateResult(DISCOVERY.FOUND, service);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                updateResult( DISCOVERY.LOST, service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                updateResult( DISCOVERY.STOPED);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logging.e(TAG, "Discovery failed: Error code:" + errorCode);
                updateResult(DISCOVERY.FAILED);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logging.e(TAG, "Discovery failed: Error code:" + errorCode);
                updateResult(DISCOVERY.FAILED);
            }
        };
    }

    @Override
    public void startDiscovery(String serviceName, NsdDiscoveryCallback callback) {
        mServiceName = serviceName; // for filtering
        mNsdDiscoveryCallback = callback;
        // A second call while discovery runs only replaces the name filter and the callback.
        if (mIsInDiscovery.compareAndSet(false, true)) {
            try {
                Logging.d(TAG, "start discover");
                mNsdManager.discoverServices( SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, e.getMessage());
            }
        } else {
            Logging.d(TAG, "already start discover");
        }

    }

    @Override
    public void stopDiscovery() {
        // Stopping twice, or before any start, only logs.
        if (mIsInDiscovery.compareAndSet(true, false)) {
            try {
                Logging.d(TAG, "stop discover");
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, e.getMessage());
            }
        } else {
            Logging.d(TAG, "already stop discover");
        }
    }

    @Override
    public void connect(String serviceName) {

    }

    @Override
    public void disconnect() {
        stopDiscovery();

        // DISCONNECTED is sent only while a ping is running, so a client that never resolved gets
        // no event.
        if ( mNsdDiscoveryCallback != null && mIsPing.get() )
        {
            updateResult(DISCOVERY.DISCONNECTED);
        }
        stopPing();
    }

    @Override
    public void isConnected() {

    }


    // for result
    private void updateResult( int request ) {
        updateResult(request, null, null);
    }

    private void updateResult( int request, NsdServiceInfo serviceInfo ) {
        updateResult(request, serviceInfo, null);
    }

    private void updateResult( int request, NsdServiceInfo serviceInfo, Bundle result ) {
        switch (request)
        {
            case DISCOVERY.STARTED:
                // Arms the resolve timeout, which is cancelled when RESOLVED, FAILED or LOST
                // arrives.
                mLocalHandler.sendEmptyMessageDelayed(NSD_CONNECT_TIMEOUT, TIMEOUT);
                break;
            case DISCOVERY.FAILED:
                stopDiscovery();
                // Drops the pending timeout so that it cannot report FAILED a second time.
                mLocalHandler.removeCallbacksAndMessages(null);
                break;
            case DISCOVERY.FOUND:
                // Get the service info for the found service
                stopDiscovery();
                // Discovery is stopped before the resolve starts, so no further FOUND event can
                // start a second resolve.
                resolve(serviceInfo);
                break;
            case DISCOVERY.LOST:
                stopDiscovery();
                mLocalHandler.removeCallbacksAndMessages(null);
                // Compared by reference, so mService is cleared only when the lost object is the
                // one that was stored.
                if (mService == serviceInfo) mService = null;  // lost
                break;
            case DISCOVERY.RESOLVED:
                mLocalHandler.removeCallbacksAndMessages(null);
                // Resolving succeeded, so the timeout is cancelled and the ping starts on the
                // resolved address.
                ping(serviceInfo.getHost().getHostAddress());

                if ( mServiceName != null && mServiceName.contains(serviceInfo.getServiceName()) ){
                    Logging.d(TAG, "Same IP.");
                } else {
                    mService = serviceInfo; // resolve
                }

                break;
            case DISCOVERY.DISCONNECTED:
                // not use here
                break;

        }
        // Every event, including the timeout and ping events, reaches the callback here, so
        // startDiscovery must have supplied a callback before any event arrives.
        mNsdDiscoveryCallback.onResult(request, result);
    }


    Ping mPing;

    /**
     * Invoked when the ping reports the host unreachable; the event is sent only if a ping run is
     * active, and the ping is then torn down.
     */
    Ping.PingCallback mPingCallback = new Ping.PingCallback() {
        @Override
        public void onDisconnected() {
            if (mNsdDiscoveryCallback != null && mIsPing.get() )
            {
                updateResult(DISCOVERY.DISCONNECTED);
            }
            stopPing();
        }
    };

    /**
     * Runs under the same lock as stopPing; reuses the existing Ping if there is one and points it
     * at the new host.
     */
    private synchronized void ping(String host) {
        if (mPing == null) {
            mPing = new Ping(mContext, mPingCallback);
        }

        mPing.setUrl(host);
        mPing.startPing();
        mIsPing.compareAndSet(false, true);
    }

    private synchronized void stopPing() {
        // The compareAndSet makes sure Ping.stopPing runs only once for each ping run.
        if (mPing != null && mIsPing.compareAndSet(true, false)) {
            mPing.stopPing();
        }
        // Always cleared, so the next ping() builds a new Ping.
        mPing = null;
    }
}
