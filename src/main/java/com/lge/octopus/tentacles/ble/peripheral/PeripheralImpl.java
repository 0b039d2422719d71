/*
 * Builds the camera-side control service from the same UUIDs that CentralImpl looks up, then
 * registers it on a GATT server opened through BluetoothManager. initialize opens and fills the
 * server, and finish closes it. The server callback overrides nothing, so incoming requests reach
 * only the default BluetoothGattServerCallback methods.
 */
package com.lge.octopus.tentacles.ble.peripheral;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lge.octopus.tentacles.ble.central.CentralImpl;

/**
 * Opens a GATT server holding CentralImpl.CONTROL_SERVICE (writable command, notifying reply).
 */
public class PeripheralImpl implements Peripheral {
    private final Context mContext;
    private BluetoothGattServer mGattServer;

    public PeripheralImpl(Context context) {
        mContext = context;
    }

    @Override
    public void initialize() {
        BluetoothGattService service = new BluetoothGattService(CentralImpl.CONTROL_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write property and permission match CentralImpl.send, which writes the command to this
        // characteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(CentralImpl.COMMAND_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(CentralImpl.REPLY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // CentralImpl.onServicesDiscovered fetches this descriptor and writes
        // ENABLE_NOTIFICATION_VALUE to it, and that write's completion is what gives the central
        // state 2, so the descriptor must exist and be writable.
        reply.addDescriptor(new BluetoothGattDescriptor(CentralImpl.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reply);

        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The service can be added only once the server is open; the field keeps the server so
        // finish can close it.
        mGattServer = manager.openGattServer(mContext, new BluetoothGattServerCallback() { });
        mGattServer.addService(service);
    }

    @Override
    public void finish() {
        // The null check lets finish run before initialize, or twice.
        if (mGattServer != null) {
            mGattServer.close();
            mGattServer = null;
        }
    }
}
