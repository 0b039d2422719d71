/*
 * Delivers Handler messages to an IHandleMessage target that is held only weakly, so pending
 * messages do not keep the target reachable. Once the target has been collected, messages are
 * silently dropped.
 */
package com.lge.octopus.tentacles.nsd.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class LocalHandler extends Handler {

    /**
     * These are message codes for callers to use; handleMessage itself never inspects them.
     */
    public static final int NSD_CONNECT_TIMEOUT = 10;
    public static final int NSD_RECEIVE_MESSAGE = 20;

    private final WeakReference<IHandleMessage> mHandler;

    public LocalHandler (IHandleMessage instance) {
        mHandler = new WeakReference<IHandleMessage>(instance);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        IHandleMessage instance = mHandler.get();
        if (instance != null) {
            instance.handleMessage(msg);
        }
    }

    public interface IHandleMessage {
        void handleMessage(Message msg);
    }
}
