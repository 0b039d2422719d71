package com.lge.octopus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.lge.octopus.tentacles.ble.central.Central;
import com.lge.octopus.tentacles.ble.central.CentralImpl;
import com.lge.octopus.tentacles.wifi.client.WifiClientService;
import com.lge.octopus.tentacles.wifi.client.WifiScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays an LG camera through Robolectric's Bluetooth and Wi-Fi shadows, as CentralImpl defines its
 * advertisement and GATT service; the static helpers play the phone's system side (service binding,
 * Wi-Fi scan results, joining or refusing a network).
 */
public class FakeCamera {
    /** The Wi-Fi AP on request: domain 1, product -2, control 1 (ConnectionManagerImpl). */
    static final byte[] WIFI_AP_ON = {1, -2, 1};

    public final String address;
    public final String name;
    public final String serial;
    private final BluetoothDevice device;
    private BluetoothGattService service;

    /** Also switches the phone's Bluetooth on. */
    public FakeCamera(String address, String name, String serial) {
        this.address = address;
        this.name = name;
        this.serial = serial;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
    }

    /** The soft AP SSID the app derives from name and serial ("LG R105", "123" gives "LGR105_123.OSC"). */
    public String ssid() {
        return name.replaceAll("\\s+", "") + "_" + serial + ".OSC";
    }

    /** Advertises: seen by running LE scans and by every scan started later. */
    public void advertise(int wifiState, boolean osc, boolean factory) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        byte[] n = name.getBytes();
        byte[] s = serial.getBytes();
        ad.write(2); ad.write(0x01); ad.write(0x06);                   // flags
        ad.write(n.length + 1); ad.write(0x09); ad.write(n, 0, n.length); // complete local name
        ad.write(s.length + 5); ad.write(0xFF);                         // manufacturer specific data
        ad.write(CentralImpl.MANUFACTURER_ID & 0xFF); ad.write(CentralImpl.MANUFACTURER_ID >> 8);
        ad.write(wifiState); ad.write((osc ? CentralImpl.FLAG_OSC : 0) | (factory ? CentralImpl.FLAG_FACTORY : 0));
        ad.write(s, 0, s.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            boolean match = filters == null;
            for (int i = 0; filters != null && i < filters.size(); i++) match |= filters.get(i).matches(result);
            if (match) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * How the camera answers the next GATT connection (always after the caller's connectGatt returns):
     * serving CentralImpl.CONTROL_SERVICE, or failing it with status 133.
     */
    public void answerGatt(final boolean accept) {
        service = new BluetoothGattService(CentralImpl.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CentralImpl.COMMAND_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        final BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(CentralImpl.REPLY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        reply.addDescriptor(new BluetoothGattDescriptor(CentralImpl.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reply);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            if (accept) {
                g.addDiscoverableService(service);
                g.allowCharacteristicNotification(reply);
                g.notifyConnection(address);
            } else {
                g.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        }));
    }

    /** The last GATT link made to the camera. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The command last written to the camera (null before any write). */
    public byte[] command() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    /**
     * Reads the written command: a time-synced Wi-Fi AP on request (13 bytes) switches the AP on
     * (its SSID shows up in Wi-Fi scans) and is answered WIFI_AP_ON; anything else FAIL.
     */
    public void acknowledge() {
        byte[] command = command();
        boolean apOn = command != null && command.length == 13 && Arrays.equals(WIFI_AP_ON, Arrays.copyOf(command, 3));
        if (apOn) apInRange(ssid());
        byte[] value = {(byte) (apOn ? Central.CBOPCODE.WIFI_AP_ON : Central.CBOPCODE.FAIL)};
        BluetoothGattCharacteristic reply = service.getCharacteristic(CentralImpl.REPLY_CHARACTERISTIC);
        reply.setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), reply, value);
    }

    /**
     * A fresh ConnectionManager as PairActivity gets it, WifiClientService bindable as on a phone.
     * The library's singletons that outlive a Robolectric test (the manager, the listeners, the
     * WifiScanner holding the first test's WifiManager) are dropped first.
     */
    public static ConnectionManager connectionManager() {
        Application app = RuntimeEnvironment.getApplication();
        OctopusManager.release();
        Listeners.get().removeAll();
        org.robolectric.util.ReflectionHelpers.setStaticField(WifiScanner.class, "sINSTANCE", null);
        WifiClientService service = Robolectric.setupService(WifiClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WifiClientService.class), service.onBind(null));
        return OctopusManager.getInstance(app).getConnectionManager();
    }

    /** These access points show up in Wi-Fi scans (replacing earlier ones). */
    public static void apInRange(String... ssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
            ap.SSID = ssid;
            ap.BSSID = String.format("02:00:00:00:00:%02x", results.size());
            results.add(ap);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** The phone is now on ssid: connection info, connectivity and the NETWORK_STATE_CHANGED broadcast. */
    public static void systemJoins(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
    }

    /** The phone has left its Wi-Fi network: the NETWORK_STATE_CHANGED broadcast. */
    public static void systemLeaves() {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** The access point refuses the password: the supplicant drops with an authentication error. */
    public static void systemRefusesPassword() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }
}
