/*
 * Adapts a BLE central to the Connection lifecycle as one shared instance: create builds the
 * central, and initiate and terminate start and finish it. Each remote request first stores a
 * Command holding its payload, then connects to the given address. When the connect callback
 * reports state 2, the stored command sends its bytes, so the payload goes out only once the link
 * is up. The other handled states are reported to the SoftAP listener and the link is closed.
 * create must run before any scan, connect or disconnect call, because those call mLeCentral
 * directly.
 */
package com.lge.octopus.connectionModule;

import android.content.Context;
import android.os.Bundle;

import com.lge.octopus.ConnectionManager;
import com.lge.octopus.IListener;
import com.lge.octopus.Listeners;
import com.lge.octopus.connection.Connection;
import com.lge.octopus.policy.DevicePolicy;
import com.lge.octopus.policy.Policies;
import com.lge.octopus.tentacles.ble.central.Central;
import com.lge.octopus.tentacles.ble.central.CentralImpl;
import com.lge.octopus.utils.Logging;

public class BleCentral extends Connection {
    private static final String TAG = BleCentral.class.getSimpleName();
    private static final BleCentral  sINSTANCE = new BleCentral();

    private Central mLeCentral;
    /**
     * Holds the last request set by an enable method. It is not cleared after it runs, so a later
     * state-2 event sends the same payload again.
     */
    private Command mCommand;
    private Context mContext;

    private Listeners.SoftAP mListener;

    public static Connection getInstance() {
        return sINSTANCE;
    }

    private void setCommand(Command command) {
        this.mCommand = command;
    }

    @Override
    public void create(Context ctx) {
        mContext = ctx;
        mLeCentral = new CentralImpl(mContext);
    }

    @Override
    public void initiate(String target) {
        if (mLeCentral != null) {
            mLeCentral.initialize();
        }
    }

    @Override
    public void terminate() {
        if (mLeCentral != null) {
            mLeCentral.finish();
        }
    }

    @Override
    public <T extends IListener> void registerListener(T Listener) {
        // The cast means the listener must be a Listeners.SoftAP; any other IListener throws
        // ClassCastException here.
        this.mListener = (Listeners.SoftAP) Listener;
    }

    @Override
    public void unregisterListener() {
        this.mListener = null;
    }

    public void startLeScan() {
        // The name filter is read from the device policy on every scan, and no exclusion filter is
        // passed.
        String filter = Policies.getAnyPolicy(mContext, DevicePolicy.class).getFilterDeviceName(mContext);
        String[] except_filter = null;
        mLeCentral.startLeScan(new Central.CentralScanCallback() {
            @Override
            public void onScanFailed(String error_code) {
            }

            @Override
            public void onScanResult(Bundle device) {
            }
        }, filter, except_filter);
    }

    public void stopLeScan() {
        mLeCentral.stopLeScan();
    }

    /**
     * Maps connection states to actions. State 2 with a pending command sends it. State 3 reports
     * FRIEND_AP_ENABLED as a state and disconnects. State 1 reports FAIL_GATT_CONNECTION as an
     * error and disconnects. Any other value is ignored.
     */
    private final Central.ConnectCallback mConnectCallback = new Central.ConnectCallback() {
        @Override
        public void onConnectionChanged(int state) {
            if (state == 2 && mCommand != null) {
                mCommand.execute();
            } else if (state == 3) {
                mListener.onResponse(Listeners.Type.state, ConnectionManager.Result.FRIEND_AP_ENABLED);
                disconnect();
            } else if (state == 1){
                mListener.onResponse(Listeners.Type.error, ConnectionManager.Result.FAIL_GATT_CONNECTION);
                disconnect();
            }
        }
    };

    public void enableRemoteWifiOn(String address, byte[] message) {
        // The command is stored before connecting so that the callback can find it when state 2
        // arrives.
        setCommand(new EnableRemoteWifiOn(message));
        connect(address);
    }

    public void enableRemoteAccessService(String address, byte[] message) {
        setCommand(new EnableRemoteAccessService(message));
        connect(address);
    }

    @SuppressWarnings("unused")
    private void enableRemoteWifiOnWithPass(String address, byte[] message, String password) {
        setCommand(new EnableRemoteWifiOnWithPass(message, password));
        connect(address);
    }

    /**
     * Only the first argument is used, as the device address. An explicit null array is logged and
     * no connection is attempted.
     */
    private void connect(String... args) {
        if (args == null) {
            Logging.e(TAG, "No leDevice information : You must call connect after calling saveConnectedLe()");
        } else {
            String address = args[0];
            mLeCentral.connect(address, mConnectCallback);
        }
    }

    public void disconnect() {
        mLeCentral.disconnect();
    }

    private class EnableRemoteWifiOn implements Command {
        final byte[] command;

        public EnableRemoteWifiOn(byte[] sendData) {
            command = sendData;
        }

        @Override
        public void execute() {
            mLeCentral.send(command);
        }
    }

    private class EnableRemoteAccessService implements Command {
        final byte[] command;

        public EnableRemoteAccessService(byte[] sendData) {
            command = sendData;
        }

        @Override
        public void execute() {
            mLeCentral.send(command);
        }
    }

    /**
     * Same as the other commands, except that the password is passed to send along with the bytes.
     */
    private class EnableRemoteWifiOnWithPass implements Command {
        final byte[] command;
        final String pass;

        public EnableRemoteWifiOnWithPass(byte[] sendData, String password) {
            command = sendData;
            pass = password;
        }

        @Override
        public void execute() {
            mLeCentral.send(command, pass);
        }
    }
}
