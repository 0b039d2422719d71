package com.lge.octopus.tentacles.ble.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.lge.octopus.utils.Logging;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Central on BluetoothAdapter / BluetoothLeScanner / BluetoothGatt.
 *
 * How a camera advertises itself:
 * <ul>
 * <li>complete local name: the camera's name, e.g. "LG-R105";</li>
 * <li>manufacturer specific data under LG Electronics' company id MANUFACTURER_ID:
 *     [WIFI_STATE] Wi-Fi state (0 Wi-Fi off, 8 hotspot on, other values busy),
 *     [FLAGS] FLAG_OSC | FLAG_FACTORY (factory settings: its passphrase is still "00" + serial),
 *     [SERIAL..] the serial number in ASCII.</li>
 * </ul>
 * What it serves over GATT, in CONTROL_SERVICE:
 * <ul>
 * <li>COMMAND_CHARACTERISTIC (write): the command, i.e. the time-synced control code of
 *     TimeSyncDecorator ([0] domain, [1] product, [2] control code, [3..12] local time), followed by
 *     the password's UTF-8 bytes when one is given;</li>
 * <li>REPLY_CHARACTERISTIC (notify, switched on through its CLIENT_CONFIG descriptor): one byte,
 *     the CBOPCODE answering the command.</li>
 * </ul>
 */
public class CentralImpl implements Central {
    private static final String TAG = CentralImpl.class.getSimpleName();

    public static final int MANUFACTURER_ID = 0x00C4;
    public static final int WIFI_STATE = 0;
    public static final int FLAGS = 1;
    public static final int SERIAL = 2;
    public static final int FLAG_OSC = 0x01;
    public static final int FLAG_FACTORY = 0x02;

    public static final UUID CONTROL_SERVICE = UUID.fromString("4c470001-7b0a-4e5c-9d1f-2a6e3c8b5f00");
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("4c470002-7b0a-4e5c-9d1f-2a6e3c8b5f00");
    public static final UUID REPLY_CHARACTERISTIC = UUID.fromString("4c470003-7b0a-4e5c-9d1f-2a6e3c8b5f00");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // ConnectCallback states
    private static final int STATE_FAILED = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_ACKNOWLEDGED = 3;

    private final Context mContext;
    private BluetoothAdapter mAdapter;
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback;
    private BluetoothGatt mGatt;
    private ConnectCallback mConnectCallback;

    public CentralImpl(Context context) {
        mContext = context;
    }

    @Override
    public void initialize() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void finish() {
        stopLeScan();
        disconnect();
    }

    /**
     * Only advertisements carrying LG manufacturer data are asked for; a camera is reported again
     * on each advertisement it sends.
     */
    @Override
    public void startLeScan(final CentralScanCallback callback, final String filter, final String[] exceptFilter) {
        stopLeScan();
        mScanner = mAdapter.getBluetoothLeScanner();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Bundle device = readAdvertisement(result, filter, exceptFilter);
                if (device != null) {
                    callback.onScanResult(device);
                    LocalBroadcastManager.getInstance(mContext)
                            .sendBroadcast(new Intent(ACTION_LE_SCANRESULT).putExtras(device));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Logging.e(TAG, "LE scan failed : " + errorCode);
                callback.onScanFailed(String.valueOf(errorCode));
            }
        };
        ScanFilter lg = new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, new byte[0]).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanner.startScan(Collections.singletonList(lg), settings, mScanCallback);
    }

    @Override
    public void stopLeScan() {
        if (mScanCallback != null) {
            mScanner.stopScan(mScanCallback);
            mScanCallback = null;
        }
    }

    /**
     * Returns null for a device without a name or whose name the filters leave out.
     */
    private Bundle readAdvertisement(ScanResult result, String filter, String[] exceptFilter) {
        ScanRecord record = result.getScanRecord();
        String name = record.getDeviceName();
        if (name == null || (filter != null && !name.startsWith(filter))) {
            return null;
        }
        if (exceptFilter != null) {
            for (String except : exceptFilter) {
                if (name.startsWith(except)) {
                    return null;
                }
            }
        }
        byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
        Bundle device = new Bundle();
        device.putString(EXTRA_LE_ADDRESS, result.getDevice().getAddress());
        device.putString(EXTRA_LE_NAME, name);
        device.putString(EXTRA_LE_SERIAL, new String(data, SERIAL, data.length - SERIAL, Charset.forName("US-ASCII")));
        device.putInt(EXTRA_LE_WIFI_STATE, data[WIFI_STATE]);
        device.putBoolean(EXTRA_LE_IS_OSC, (data[FLAGS] & FLAG_OSC) != 0);
        device.putBoolean(EXTRA_LE_IS_FACTORY, (data[FLAGS] & FLAG_FACTORY) != 0);
        return device;
    }

    @Override
    public void connect(String address, ConnectCallback callback) {
        disconnect();
        mConnectCallback = callback;
        mGatt = mAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Nothing more is reported for the dropped link.
     */
    @Override
    public void disconnect() {
        mConnectCallback = null;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    @Override
    public void send(byte[] data) {
        BluetoothGattCharacteristic command =
                mGatt.getService(CONTROL_SERVICE).getCharacteristic(COMMAND_CHARACTERISTIC);
        command.setValue(data);
        mGatt.writeCharacteristic(command);
    }

    @Override
    public void send(byte[] data, String password) {
        byte[] pass = password.getBytes(Charset.forName("UTF-8"));
        byte[] message = Arrays.copyOf(data, data.length + pass.length);
        System.arraycopy(pass, 0, message, data.length, pass.length);
        send(message);
    }

    /**
     * Broadcasts the state, then tells the callback; ignored once the link was dropped.
     */
    private void changeState(int state, String data) {
        ConnectCallback callback = mConnectCallback;
        if (callback == null) {
            return;
        }
        Logging.i(TAG, "state = " + state + ", data = " + data);
        Intent intent = new Intent(ACTION_FRIENDS_LE_RESULT);
        intent.putExtra(EXTRA_LE_RESULT, state == STATE_FAILED ? 0 : 1);
        intent.putExtra(EXTRA_LE_STATE, state);
        intent.putExtra(EXTRA_LE_DATA, data);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        callback.onConnectionChanged(state);
    }

    /**
     * connected, then services discovered, then reply notifications on (state 2), then the camera's
     * reply to the command (state 3); a drop or failed step on the way gives state 1.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logging.e(TAG, "GATT disconnected, status = " + status);
                changeState(STATE_FAILED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(CONTROL_SERVICE) == null) {
                changeState(STATE_FAILED, null);
                return;
            }
            BluetoothGattCharacteristic reply =
                    gatt.getService(CONTROL_SERVICE).getCharacteristic(REPLY_CHARACTERISTIC);
            gatt.setCharacteristicNotification(reply, true);
            BluetoothGattDescriptor config = reply.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            changeState(status == BluetoothGatt.GATT_SUCCESS ? STATE_READY : STATE_FAILED, null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                changeState(STATE_FAILED, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (REPLY_CHARACTERISTIC.equals(characteristic.getUuid())) {
                int opcode = characteristic.getValue()[0];
                changeState(opcode == CBOPCODE.FAIL ? STATE_FAILED : STATE_ACKNOWLEDGED, CBOPCODE.toString[opcode]);
            }
        }
    };
}
