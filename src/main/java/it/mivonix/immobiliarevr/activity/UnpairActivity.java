/*
 * Undoes pairing. It reads the Wi-Fi state recorded before pairing from the intent and puts the
 * Wi-Fi radio back in that state. If the device is still on the camera's network, it drops that
 * network and reconnects to the earlier one. All of this runs in onCreate, which then returns its
 * incoming extras as a RESULT_OK result and finishes, so the progress dialog shows only for that
 * span.
 */
package it.mivonix.immobiliarevr.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

import it.mivonix.immobiliarevr.R;

public class UnpairActivity extends AppCompatActivity {

    /**
     * Filled from the intent in onCreate; mCameraConnectionInfo is the camera network recorded at
     * pairing.
     */
    private boolean mWasWifiEnabled;
    private WifiInfo mWanConnectionInfo;
    private WifiInfo mCameraConnectionInfo;
    private WifiManager mWifiManager;

    @Override
    protected void onCreate(
            @Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //show disconnect progress
        new ProgressDialogFragment().show(
                getSupportFragmentManager(),
                "PROGRESS_DIALOG_FRAGMENT");

        //get wifi settings
        mWifiManager = (WifiManager)
                getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);

        mWasWifiEnabled = ProjectActivity.wasWifiEnabled(getIntent());
        mWanConnectionInfo = ProjectActivity.wanConnectionInfo(getIntent());
        mCameraConnectionInfo = ProjectActivity.cameraConnectionInfo(getIntent());

        //restore original wifi connection
        mWifiManager.setWifiEnabled(mWasWifiEnabled);

        // Only a device whose Wi-Fi was on before pairing gets reconnected; otherwise the radio
        // has just been switched off and nothing more is done.
        if (mWasWifiEnabled) {

            final WifiInfo info = mWifiManager.getConnectionInfo();

            // Networks are switched only while the device is still on the camera's SSID, so a user
            // who has moved to another network stays there.
            if (info.getSSID().equals(mCameraConnectionInfo.getSSID())) {

                mWifiManager.disconnect();
                // The camera network is removed and the earlier network is enabled with
                // disableOthers set to true, so reconnect goes back to it.
                mWifiManager.removeNetwork(mCameraConnectionInfo.getNetworkId());
                mWifiManager.enableNetwork(mWanConnectionInfo.getNetworkId(), true);
                mWifiManager.reconnect();
            }
        }

        setResult(
                RESULT_OK,
                ProjectActivity.unpairIntent(getIntent()));

        finish();
    }

    /**
     * Shown while unpairing; it cannot be dismissed by back or by an outside touch, because both
     * the fragment and the dialog are set not cancelable.
     */
    public static class ProgressDialogFragment extends AppCompatDialogFragment {

        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            //set not cancelable
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            final ProgressDialog progressDialog = new ProgressDialog(
                    getContext(),
                    getTheme());

            progressDialog.setTitle("");

            progressDialog.setMessage(
                    getResources().getString(
                            R.string.unpair_in_progress));

            progressDialog.setIndeterminate(true);

            progressDialog.setCancelable(false);

            return progressDialog;
        }
    }
}
