/*
 * Wraps a BLE peripheral as one shared Connection. create builds it from the context, and initiate
 * and terminate call its initialize and finish, each doing nothing before create. The listener
 * methods and start, stop, connect, disconnect and send only log at error level or do nothing, and
 * start always returns true.
 */
package com.lge.octopus.connectionModule;

import android.content.Context;

import com.lge.octopus.IListener;
import com.lge.octopus.connection.Connection;
import com.lge.octopus.tentacles.ble.peripheral.Peripheral;
import com.lge.octopus.tentacles.ble.peripheral.PeripheralImpl;
import com.lge.octopus.utils.Logging;

public class BlePeripheral extends Connection {
    private static final String TAG = BlePeripheral.class.getSimpleName();
    private static final BlePeripheral sINSTANCE = new BlePeripheral();

    private Context mContext;
    private Peripheral mLePeripheral;

    public static Connection getInstance() {
         return sINSTANCE;
     }

    @Override
    public void create(Context ctx) {
        mContext = ctx;
        mLePeripheral = new PeripheralImpl(mContext);
    }

    @Override
    public void initiate(String target) {
        if (mLePeripheral != null) {
            mLePeripheral.initialize();
        }
    }

    @Override
    public void terminate() {
        if (mLePeripheral != null) {
            mLePeripheral.finish();
        }
    }

    @Override
    public <T extends IListener> void registerListener(T Listener) {
    }

    @Override
    public void unregisterListener() {
    }

    public boolean start() {
        Logging.e(TAG, TAG + " start");

        return true;
    }

    public void stop() {
        Logging.e(TAG, TAG + " stop");
    }

    /**
     * Logs the first argument, so calling this with no arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public void connect(String... args) {
        Logging.e(TAG, TAG + " connect" + args[0]);
    }

    public void disconnect() {
        Logging.e(TAG, TAG + " disconnect");
    }

    public void send() {
    }
}
