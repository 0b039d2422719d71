/*
 * Keeps one process-wide registry of caller listeners, split by kind into over-LTE, over-AP and
 * soft-AP maps keyed by caller id. Each kind also has a broadcaster that forwards every event to
 * all listeners of its kind. Connections receive a broadcaster through getListener, while callers
 * join and leave through add and remove, usually via the connection manager. Broadcasters return a
 * null caller id, so passing one to the manager's registerListener throws.
 */
package com.lge.octopus;

import android.os.Bundle;

import com.lge.octopus.utils.Logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Listeners {
    private static final String TAG = Listeners.class.getSimpleName();
    /**
     * Created eagerly and shared, so every manager instance delivers to the same registered
     * listeners.
     */
    private static Listeners sINSTANCE = new Listeners();
    public static Listeners get() {
        return sINSTANCE;
    }

    /**
     * Tells listeners whether the code passed to onResponse is a state or an error.
     */
    public enum Type {state, error};

    /**
     * Maps a module key to the broadcaster for its events, e.g. "nsd_client" gives the OverAP
     * broadcaster and "wifi_client" the SoftAP one. Peripheral and server keys, and any unknown
     * key, return null.
     */
    public IListener getListener(String module) {
        IListener listener = null;
        switch (module) {
            case "ble_central":
                listener = mSoftAPListener;
                break;
            case "ble_peripheral":
                break;
            case "lte_central":
                listener = mOverLteListener;
                break;
            case "lte_peripheral":
                listener = mOverLteListener;
                break;
            case "nsd_client":
                listener = mOverAPListener;
                break;
            case "nsd_server":
                break;
            case "wifi_client":
                listener = mSoftAPListener;
                break;
            case "wifi_server":
                break;
            default:
                break;
        }
        return listener;
    }

    /**
     * ConcurrentHashMap lets broadcasts iterate while other threads add or remove. Iteration is
     * weakly consistent, so a listener changed mid-broadcast may or may not be called, and order
     * is not fixed.
     */
    private final ConcurrentHashMap<String, OverLte> mOverLTEConnectionListeners = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, OverAP> mOverAPConnectionListeners = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, SoftAP> mSoftAPConnectionListeners = new ConcurrentHashMap<>();

    public interface OverLte extends IListener{
        void onConnected();
        void onDeviceInfoUpdated(String appId, String deviceId, String echo);
        void onDeviceInfoExpired();
        void onRemoteDeviceListRetrieved(Map<String, JSONObject> devices);
        void onRemoteAccessServiceEnabled(boolean isEnabled);
        void onReceived(String data);
        void onSocketRetrieved(String ip, int port, byte[] sessionKey);
        void onDisconnected(String id);
        void onFailed(int errorCode);
    }

    /**
     * Forwards each call unchanged to every registered over-LTE listener; with none registered,
     * events are dropped.
     */
    public OverLte mOverLteListener = new OverLte() {
        @Override
        public final String asCallerId() {
            return null;
        }

        @Override
        public void onConnected() {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onConnected();
        }

        @Override
        public void onDeviceInfoUpdated(String appId, String deviceId, String echo) {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onDeviceInfoUpdated(appId, deviceId, echo);
        }

        @Override
        public void onDeviceInfoExpired() {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onDeviceInfoExpired();
        }

        @Override
        public void onRemoteDeviceListRetrieved(Map<String, JSONObject> devices) {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onRemoteDeviceListRetrieved(devices);
        }

        @Override
        public void onRemoteAccessServiceEnabled(boolean isEnabled) {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onRemoteAccessServiceEnabled(isEnabled);
        }

        @Override
        public void onReceived(String data) {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onReceived(data);
        }

        @Override
        public void onSocketRetrieved(String ip, int port, byte[] sessionKey) {
            // Each listener receives the same sessionKey array reference.
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onSocketRetrieved(ip, port, sessionKey);
        }

        @Override
        public void onDisconnected(String id) {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onDisconnected(id);
        }

        @Override
        public void onFailed(int reason) {
            for (OverLte listener : mOverLTEConnectionListeners.values())
                listener.onFailed(reason);
        }
    };

    /**
     * Picks the first matching kind in the order OverAP, SoftAP, OverLte, so an object
     * implementing both OverAP and SoftAP is stored only as OverAP. An object of none of these
     * kinds is ignored. A null caller id makes ConcurrentHashMap.put throw NullPointerException,
     * and a repeated id replaces the earlier listener.
     */
    public <E extends IListener> void add(E listener) {
        if(listener instanceof OverAP) {
            // The lock keeps the put and the logged size together; broadcasts do not take it.
            synchronized (mOverAPConnectionListeners) {
                mOverAPConnectionListeners.put(listener.asCallerId(), (OverAP) listener);
                Logging.e(TAG, "OverAP = " + mOverAPConnectionListeners.size());
            }
        } else if(listener instanceof SoftAP){
            synchronized (mSoftAPConnectionListeners) {
                mSoftAPConnectionListeners.put(listener.asCallerId(), (SoftAP) listener);
                Logging.e(TAG, "SoftAP = " + mSoftAPConnectionListeners.size());
            }
        } else if(listener instanceof OverLte){
            synchronized (mOverLTEConnectionListeners) {
                mOverLTEConnectionListeners.put(listener.asCallerId(), (OverLte) listener);
                Logging.e(TAG, "OverLte = " + mOverLTEConnectionListeners.size());
            }
        }
    }

    /**
     * Removes by caller id within the first matching kind, so any listener of that kind with the
     * same id removes the entry. An unknown id changes nothing.
     */
    public <E extends IListener> void remove(E listener) {
        if(listener instanceof OverAP) {
            synchronized (mOverAPConnectionListeners) {
                mOverAPConnectionListeners.remove(listener.asCallerId());
                Logging.e(TAG, "OverAP = " + mOverAPConnectionListeners.size());
            }
        } else if(listener instanceof SoftAP){
            synchronized (mSoftAPConnectionListeners) {
                mSoftAPConnectionListeners.remove(listener.asCallerId());
                Logging.e(TAG, "SoftAP = " + mSoftAPConnectionListeners.size());
            }
        } else if(listener instanceof OverLte){
            synchronized (mOverLTEConnectionListeners) {
                mOverLTEConnectionListeners.remove(listener.asCallerId());
                Logging.e(TAG, "OverLte = " + mOverLTEConnectionListeners.size());
            }
        }
    }

    /**
     * Clears all three kinds without taking their locks; the broadcasters stay valid and simply
     * reach no one.
     */
    public void removeAll() {
        mOverAPConnectionListeners.clear();
        mSoftAPConnectionListeners.clear();
        mOverLTEConnectionListeners.clear();
    }

    public interface OverAP extends IListener {
        void onConnected(Bundle serviceInfo);
        void onDisconnected();
        void onResponse(Type type, int code);
    }

    /**
     * Same fan-out as the over-LTE broadcaster, passing the service info Bundle to each over-AP
     * listener.
     */
    public OverAP mOverAPListener = new OverAP() {
        @Override
        public final String asCallerId() {
            return null;
        }

        @Override
        public void onConnected(Bundle serviceInfo) {
            for (OverAP listener : mOverAPConnectionListeners.values()) {
                listener.onConnected(serviceInfo);
            }
        }

        @Override
        public void onDisconnected() {
            for (OverAP listener : mOverAPConnectionListeners.values()) {
                listener.onDisconnected();
            }
        }

        @Override
        public void onResponse(Type type, int code) {
            for (OverAP listener : mOverAPConnectionListeners.values()) {
                listener.onResponse(type, code);
            }
        }
    };

    public interface SoftAP extends IListener {
        void onConnected();
        void onDisconnected();
        void onResponse(Type type, int code);
    }

    /**
     * Shared by the ble_central and wifi_client connections, so soft-AP listeners get events from
     * both modules through these three methods.
     */
    public SoftAP mSoftAPListener = new SoftAP() {
        @Override
        public void onConnected() {
            for (SoftAP listener : mSoftAPConnectionListeners.values())
                listener.onConnected();
        }

        @Override
        public void onDisconnected() {
            for (SoftAP listener : mSoftAPConnectionListeners.values())
                listener.onDisconnected();
        }

        @Override
        public void onResponse(Type type, int code) {
            for (SoftAP listener : mSoftAPConnectionListeners.values())
                listener.onResponse(type, code);
        }

        @Override
        public final String asCallerId() {
            return null;
        }
    };
}
