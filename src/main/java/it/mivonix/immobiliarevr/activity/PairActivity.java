/*
 * Lists nearby cameras found by a Bluetooth LE scan through mConnectionManager and by a system
 * Wi-Fi scan, and pairs with the one the user taps. Scan results from both sources go through the
 * addDevice overloads into mDevices, which backs the RecyclerView, and into mDevicesLG or
 * mDevicesRICOH under the same ssid key. A tap records mSelectedDevice and starts the connection
 * for that device's kind. Later broadcasts, on the local receiver for mDevicesLG entries and the
 * system receiver for mDevicesRICOH entries, either finish with RESULT_OK and a
 * ProjectActivity.pairIntent or show an error or password dialog.
 */
package it.mivonix.immobiliarevr.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lge.octopus.ConnectionManager;
import com.lge.octopus.OctopusManager;
import com.lge.octopus.tentacles.ble.central.Central;
import com.lge.octopus.tentacles.wifi.client.WifiClient;
import com.ubiqstudio.EmptyRecyclerView;
import com.ubiqstudio.WifiUtils;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.model.CameraType;
import it.mivonix.immobiliarevr.utils.LGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PairActivity extends AppCompatActivity {

    private static final String TAG = PairActivity.class.getSimpleName();

    /**
     * The two request codes tell the permission callback and the Bluetooth-enable callback apart.
     * Each one re-enters checkPermissionsAndStartScan when the user agrees.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 707;
    private static final int REQUEST_BT_REQUEST_CODE = 708;

    /**
     * Registered on LocalBroadcastManager in onCreate, so it only sees in-process broadcasts.
     * Actions are routed by prefix, so every BLE action goes to processBle and every Wi-Fi action
     * goes to processWifi.
     */
    private final BroadcastReceiver mBroadcastReceiverLG = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive after finish(). Returning early keeps them from showing
            // dialogs or changing state on a closing activity.
            if( isDestroyed() || isFinishing() )
                return;

            String action = intent.getAction();

            if (action.startsWith(Central.PREFIX)) {
                processBle(intent);
            } else if (action.startsWith(WifiClient.PREFIX)) {
                processWifi(intent);
            } else {
                Log.e(TAG, "Error !! out of action");
            }
        }
    };

    /**
     * Registered system-wide with WifiUtils.getFilter(). It handles scan completion, which fills
     * the list, and connection changes, which end a mDevicesRICOH pairing.
     */
    private final BroadcastReceiver mBroadcastReceiverRICOH = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( isDestroyed() || isFinishing() )
                return;

            String action = intent.getAction();

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Every scan result is offered to addDevice, which keeps only ".OSC" SSIDs and
                // drops exact repeats, so rescans do not duplicate rows.
                for (ScanResult result : mWifiManager.getScanResults()) {
                    addDevice(result);
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Only a selection held in mDevicesRICOH is completed here. Selections from
                // mDevicesLG finish through processWifi instead.
                if (!mDevicesLG.containsKey(mSelectedDevice) && mDevicesRICOH.containsKey(mSelectedDevice)) {
                    ScanResult result = mDevicesRICOH.get(mSelectedDevice);
                    if (result != null) {
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (info != null && info.isConnected()) {
                            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                            if (wifiInfo != null) {
                                String bssid = wifiInfo.getBSSID();
                                // Requiring the BSSID of the scanned entry means a connection to
                                // any other network, such as the one active before pairing, does
                                // not end the activity; while pairing, it means the join failed.
                                if (bssid != null && bssid.equals(result.BSSID)) {
                                    if( mProgressDialog != null )
                                        mProgressDialog.cancel();

                                    // Passes the Wi-Fi state captured in onCreate together with
                                    // the connection that is current now.
                                    PairActivity.this.setResult(RESULT_OK, ProjectActivity.pairIntent(getIntent(), mIsWifiEnabled, mConnectionInfo, mWifiManager.getConnectionInfo(), CameraType.RICOH));
                                    finish();
                                }
                                else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.cancel();

                                    processWifiResult(WifiClient.RESULT.CONNECT_FAIL);
                                }
                            }
                        }
                    }
                }
            } else {
                Log.e(TAG, "Error !! out of action");
            }

        }
    };

    private LocalBroadcastManager mLocalBroadcastManager;

    @BindView(R.id.devices) EmptyRecyclerView devices;
    @BindView(R.id.empty) View empty;

    private ConnectionManager mConnectionManager;
    private WifiManager mWifiManager;
    /**
     * All three collections share one key space. Each mDevices label is the ssid string used as
     * the key in exactly one of the two maps, and the getSsid and getDefaultPassphrase lookups
     * rely on this.
     */
    private Map<String,it.mivonix.immobiliarevr.utils.ScanResult> mDevicesLG;
    private Map<String,ScanResult> mDevicesRICOH;
    private List<String> mDevices;
    private DevicesAdapter mAdapter;
    private ProgressDialog mProgressDialog;

    /**
     * Label of the row the user tapped. It stays null until the first tap, and processBle, the
     * Ricoh receiver and showWifiDialog read it to find the target device.
     */
    private String mSelectedDevice;

    /**
     * Captured before checkPermissionsAndStartScan may switch Wi-Fi on, so the value handed back
     * in the result reflects the user's original setting.
     */
    private boolean mIsWifiEnabled;
    private WifiInfo mConnectionInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pair);

        ButterKnife.bind(this);

        mDevices = new ArrayList<>();
        mDevicesLG = new HashMap<>();
        mDevicesRICOH = new HashMap<>();
        mAdapter = new DevicesAdapter();
        mSelectedDevice = null;

        devices.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        devices.setAdapter(mAdapter);
        devices.setEmptyView(empty);

        // Both receivers are registered before any scan starts, so no early result is missed.
        // onDestroy must unregister each one the same way, local versus system.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiverLG, LGUtil.getFilter());
        registerReceiver(mBroadcastReceiverRICOH, WifiUtils.getFilter());

        mConnectionManager = OctopusManager.getInstance(this).getConnectionManager();

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        mIsWifiEnabled = mWifiManager.isWifiEnabled();
        mConnectionInfo = mIsWifiEnabled ? mWifiManager.getConnectionInfo() : null;

        mProgressDialog = null;

        checkPermissionsAndStartScan();
    }

    @Override
    protected void onDestroy() {
        mConnectionManager.StopScanFriends();

        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiverLG);
        unregisterReceiver(mBroadcastReceiverRICOH);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pair, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        if (item.getItemId() == R.id.action_refresh) {
            mWifiManager.startScan();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void checkPermissionsAndStartScan() {
        // The request is made only when neither location permission is granted; coarse alone is
        // enough to move on to the Bluetooth check.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE
            );
        }
        else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Each stage that needs the user returns here and continues in a callback: location
            // permission, then Bluetooth, then Wi-Fi, and only then both scans start.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQUEST_BT_REQUEST_CODE);
            }
            else {
                // Wi-Fi is switched on because the system scan and the later camera connection
                // both need it.
                if( !mIsWifiEnabled )
                    mWifiManager.setWifiEnabled(true);

                mConnectionManager.StartScanFriends();
                mWifiManager.startScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_BT_REQUEST_CODE) {
            if( resultCode == Activity.RESULT_OK ) {
                checkPermissionsAndStartScan();
            }
            else {
                // Refusing Bluetooth closes the screen with no result set.
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( requestCode == REQUEST_PERMISSIONS_REQUEST_CODE ) {
            // Either location entry is enough, as in checkPermissionsAndStartScan: the first grant
            // calls back into it once, which finds the permission present and moves on. Only when
            // every location entry is denied does the activity finish.
            boolean denied = false;
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if(grantResult == PackageManager.PERMISSION_GRANTED) {
                        checkPermissionsAndStartScan();
                        return;
                    }
                    denied = true;
                }
            }

            if(denied)
                finish();
        }
    }

    private void processBle(Intent intent) {
        String action = intent.getAction();

        // A scan hit arrives as a Bundle of extras that the app's own ScanResult type reads, and
        // addDevice then filters it.
        if(Central.ACTION_LE_SCANRESULT.equals(action)) {
            Bundle bundle = intent.getExtras();
            it.mivonix.immobiliarevr.utils.ScanResult result = new it.mivonix.immobiliarevr.utils.ScanResult(bundle);
            addDevice(result);
        }
        else if(Central.ACTION_FRIENDS_LE_RESULT.equals(action)) {
            // A missing result extra defaults to 0, which is treated as a failure below, so an
            // incomplete broadcast never starts a connection.
            int result = intent.getIntExtra(Central.EXTRA_LE_RESULT, 0);
            int state = intent.getIntExtra(Central.EXTRA_LE_STATE, 1);
            String data = intent.getStringExtra(Central.EXTRA_LE_DATA);

            // 0: operazione BLE fallita
            if(result == 0) {
                if( mProgressDialog != null )
                    mProgressDialog.cancel();

                new AlertDialog.Builder(this)
                        .setTitle(R.string.bluetooth_error_title)
                        .setMessage(R.string.bluetooth_error_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
            else if(state == 3 && data != null) {
                if( Central.CBOPCODE.toString[Central.CBOPCODE.WIFI_AP_ON].equalsIgnoreCase(data) ) {
                    mConnectionManager.connect(getSsid(mSelectedDevice), getDefaultPassphrase(mSelectedDevice));
                }
            }
        }
    }

    private void processWifi(Intent intent) {
        String action = intent.getAction();

        // Defaults to 1, so a broadcast without the extra is never read as success, which is 0.
        int result = intent.getIntExtra(WifiClient.EXTRA_RESULT, 1);

        // Every Wi-Fi broadcast closes the progress dialog, including actions that are ignored
        // below.
        if( mProgressDialog != null )
            mProgressDialog.cancel();

        // A state report of 0 ends pairing the same way a friends result of 0 does in
        // processWifiResult.
        if(WifiClient.ACTION_WIFI_STATE.equals(action) && result == WifiClient.RESULT.CONNECTED ) {
            Log.e(TAG, "WIFI_STATE: state = " + WifiClient.RESULT.toString[result]);
            setResult(RESULT_OK, ProjectActivity.pairIntent(getIntent(), mIsWifiEnabled, mConnectionInfo, mWifiManager.getConnectionInfo(), CameraType.LG));
            finish();
        }
        else if(WifiClient.ACTION_FRIENDS_WIFI_RESULT.equals(action)) {
            processWifiResult(result);
        }
    }

    private void processWifiResult(int result) {
        Log.e(TAG, "WIFI_RESULT: result = " + WifiClient.RESULT.toString[result]);

        // The result is read as 0 = success with the activity finished, 4 = password rejected,
        // 1/2/3/5 = generic error dialog. Any other value is only logged, and the progress dialog
        // is already closed.
        switch (result)
        {
            case WifiClient.RESULT.CONNECTED:
                setResult(RESULT_OK, ProjectActivity.pairIntent(getIntent(), mIsWifiEnabled, mConnectionInfo, mWifiManager.getConnectionInfo(), CameraType.LG));
                finish();
                break;

            // password rifiutata: la si chiede all'utente
            case WifiClient.RESULT.INCORRECT_PASSPHRASE:
                showWifiDialog();
                break;

            case WifiClient.RESULT.DISCONNECTED:
            case WifiClient.RESULT.CONNECT_FAIL:
            case WifiClient.RESULT.TIME_EXPIRED:
            case WifiClient.RESULT.AUTHORITY_PROBLEM:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.wifi_error_title)
                        .setMessage(R.string.wifi_error_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                break;

            default:
                break;
        }
    }

    /**
     * The dialog is titled with the computed ssid. OK shows a fresh progress dialog and retries
     * connect with the typed text instead of the default passphrase. With no negative button,
     * dismissing it just leaves the list on screen.
     */
    private void showWifiDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getSsid(mSelectedDevice));
        alert.setMessage(R.string.wifi_password_message);

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mProgressDialog = ProgressDialog.show(PairActivity.this, "", getResources().getString(R.string.pair_in_progress), true, false);
                mConnectionManager.connect(getSsid(mSelectedDevice), input.getText().toString());
            }
        });

        alert.show();
    }

    /**
     * Keeps only entries flagged as OSC. An equal entry already in the map is ignored. Otherwise
     * the row for the same BT address or ssid is updated in place, and a new row is appended when
     * none matches.
     */
    private void addDevice(it.mivonix.immobiliarevr.utils.ScanResult result) {
        if(result.getIsOsc()) {
            for(it.mivonix.immobiliarevr.utils.ScanResult r : mDevicesLG.values()) {
                if(r.equals(result))
                    return;
            }

            String ssid = getSsid(result);
            int position = getPosition(result);

            if( position == -1 ) {
                mDevices.add(ssid);
                mDevicesLG.put(ssid, result);
                // After the append, getPosition finds the ssid at the last index, which is the
                // index that gets announced.
                mAdapter.notifyItemInserted(getPosition(result));
            }
            else {
                // The row's old key goes, so the device is kept under its current ssid only.
                mDevicesLG.remove(mDevices.get(position));
                mDevices.set(position, ssid);
                mDevicesLG.put(ssid, result);
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    private void addDevice(ScanResult result) {
        // Accepts SSIDs ending in ".OSC" in any case after trimming. For example, " cam.osc " is
        // kept and "cam" is dropped.
        if(result.SSID.trim().toUpperCase().endsWith(".OSC")) {
            for(ScanResult r : mDevicesRICOH.values()) {
                if(r.equals(result))
                    return;
            }

            String ssid = getSsid(result);
            int position = getPosition(result);

            if( position == -1 ) {
                mDevices.add(ssid);
                mDevicesRICOH.put(ssid, result);
                mAdapter.notifyItemInserted(getPosition(result));
            }
            else {
                mDevicesRICOH.remove(mDevices.get(position));
                mDevices.set(position, ssid);
                mDevicesRICOH.put(ssid, result);
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Matching by BT address first means a device that comes back under another name or serial
     * maps to its existing row. It then falls back to the ssid, and -1 means the device is new.
     */
    private int getPosition(it.mivonix.immobiliarevr.utils.ScanResult result) {
        String btAddress = result.getBtAddress();

        for(it.mivonix.immobiliarevr.utils.ScanResult r : mDevicesLG.values()) {
            if(r.getBtAddress().equals(btAddress))
                return mDevices.indexOf(getSsid(r));
        }

        return mDevices.indexOf(getSsid(result));
    }

    /**
     * Same lookup as the BLE overload, keyed by BSSID instead of BT address.
     */
    private int getPosition(ScanResult result) {
        String BSSID = result.BSSID;

        for(ScanResult r : mDevicesRICOH.values()) {
            if(r.BSSID.equals(BSSID))
                return mDevices.indexOf(getSsid(r));
        }

        return mDevices.indexOf(getSsid(result));
    }

    /**
     * Turns a list label back into the ssid recomputed from the stored scan result. It returns
     * null for a label not in mDevices or in neither map.
     */
    private String getSsid(String key) {
        if(mDevices.contains(key)) {
            if (mDevicesLG.containsKey(key))
                return getSsid(mDevicesLG.get(key));

            if (mDevicesRICOH.containsKey(key))
                return getSsid(mDevicesRICOH.get(key));
        }

        return null;
    }

    /**
     * Builds the ssid from the advertised fields: name "My Cam" and serial "123" give
     * "MyCam_123.OSC", matching the ".OSC" ending used for Wi-Fi entries.
     */
    private String getSsid(it.mivonix.immobiliarevr.utils.ScanResult result) {
        String name = result.getName();
        String serial = result.getSerial();

        // rimuove gli spazi
        name = name.replaceAll("\\s+", "");
        return name + "_" + serial + ".OSC";
    }

    private String getSsid(ScanResult result) {
        return result.SSID;
    }

    private String getDefaultPassphrase(String key) {
        if(mDevices.contains(key)) {
            if (mDevicesLG.containsKey(key))
                return getDefaultPassphrase(mDevicesLG.get(key));

            if (mDevicesRICOH.containsKey(key))
                return getDefaultPassphrase(mDevicesRICOH.get(key));
        }

        return null;
    }

    /**
     * Only factory-flagged devices get a derived passphrase, for example serial "123" gives
     * "00123". Otherwise null is passed to connect.
     */
    private String getDefaultPassphrase(it.mivonix.immobiliarevr.utils.ScanResult result) {
        if(result.getIsFactory()) {
            return "00" + result.getSerial();
        }
        else {
            return null;
        }
    }

    /**
     * The upper-cased SSID with the leading "THETAXS" and the ".OSC" ending removed:
     * "thetaxs00112233.osc" gives "00112233". Any other SSID gives "".
     */
    private String getDefaultPassphrase(ScanResult result) {
        String ssidDef = getSsid(result).trim().toUpperCase();

        return ssidDef.startsWith("THETAXS") && ssidDef.endsWith(".OSC") ? ssidDef.replaceFirst("THETAXS","").replaceFirst("\\.OSC","") : "" ;
    }

    /**
     * Called from row taps. It records the label, shows a progress dialog that cannot be
     * cancelled, and sends the matching scan result to its type's overload. A receiver or an error
     * path must later close the dialog.
     */
    private void setSelectedDevice(String name) {
        mSelectedDevice = name;

        mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.pair_in_progress), true, false);

        if(mDevices.contains(name)) {
            if (mDevicesLG.containsKey(name)) {
                setSelectedDevice(mDevicesLG.get(name));
            } else if (mDevicesRICOH.containsKey(name)) {
                setSelectedDevice(mDevicesRICOH.get(name));
            }
        }
    }

    /**
     * The hotspot state picks the path: connect directly, or ask the device over Bluetooth to
     * start its access point and let processBle connect when it confirms. Any other state is
     * reported as busy and the progress dialog is closed.
     */
    private void setSelectedDevice(it.mivonix.immobiliarevr.utils.ScanResult device) {
        // 8: hotspot già attivo, 0: wifi spento
        if (device.getWifiState() == 8) {
            Log.d(TAG, "already hotspot on ");
            mConnectionManager.connect(getSsid(device), getDefaultPassphrase(device));
        }
        else if(device.getWifiState() == 0) {
            Log.d(TAG, "Try to enable friends wifi ap");
            mConnectionManager.enableFriendWifiAP(device.getBtAddress());
        }
        else {
            if( mProgressDialog != null )
                mProgressDialog.cancel();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.busy_error_title)
                    .setMessage(R.string.busy_error_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    /**
     * The system does the joining here. Completion is detected only by mBroadcastReceiverRICOH
     * seeing NETWORK_STATE_CHANGED with this BSSID, and failure by its seeing another network
     * connected instead.
     */
    private void setSelectedDevice(ScanResult device) {
        WifiUtils.connect(mWifiManager, device, getDefaultPassphrase(device));
    }


    /**
     * Reads mDevices directly, so every change to that list must be followed by a notify call, as
     * addDevice does.
     */
    class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DeviceHolder> {

        @Override
        public int getItemCount() {
            return mDevices.size();
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_device, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            holder.bind(mDevices.get(position));
        }

        class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Reset on every bind, so a recycled holder's click always refers to the label
             * currently shown.
             */
            private String mDevice;

            DeviceHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);
            }

            void bind(String device) {
                // The cast assumes the root view of cell_device is a TextView.
                mDevice = device;
                ((TextView) itemView).setText(device);
            }

            @Override
            public void onClick(View view) {
                setSelectedDevice(mDevice);
            }
        }
    }
}
