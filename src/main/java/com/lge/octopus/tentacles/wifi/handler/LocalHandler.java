package com.lge.octopus.tentacles.wifi.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * This class implement handler for using
 * {@code LocalHandler#LocalHandler(IHandleMessage)} constructor
 * {@code LocalHandler#handleMessage(Message)} method refer on
 * {@code LocalHandler.IHandleMessage#handleMessage(Message)}
 */

public class LocalHandler extends Handler {

    public static final int WIFI_CONNECTED = 0x0A;
    public static final int WIFI_DISCONNECTED = 0x0B;
    public static final int WIFI_CONNECT_FAIL = 0x14;


    public static final int WIFI_CONNECTED_CHECK = 0x1E;
    public static final int WIFI_CONNECT_NEW_AP = 0x28;

    public static final int WIFI_RECONNECT = 0x32;
    public static final int WIFI_CONNECT_TIMEOUT = 0x3C;

    /* for hotspot */
    public static final int WIFI_SOFT_AP_ON_CHECK = 0xC8;
    public static final int WIFI_SOFT_AP_TIMEOUT = 0xD2;

    /*
     * Held weakly so the handler does not keep its owner alive.
     */
    private final WeakReference<IHandleMessage> mHandler;


    public LocalHandler(IHandleMessage handler) {
        mHandler = new WeakReference<IHandleMessage>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        IHandleMessage handler = mHandler.get();
        if (handler != null) {
            handler.handleMessage(msg);
        }
    }

    public interface IHandleMessage {
        public void handleMessage(Message msg);
    }

}
