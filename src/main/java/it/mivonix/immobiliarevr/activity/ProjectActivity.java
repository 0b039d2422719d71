/*
 * Runs a project through a fixed sequence of steps, NewProject, Pair, TakePicture, Unpair and
 * Sync, by relaunching itself with a State extra. onIntent maps that extra to the step's activity
 * and starts it for result. onActivityResult copies the returned intent, sets the next State and
 * relaunches, so the extras each step adds travel forward to the later steps. NewProject and Pair
 * end the flow on failure, TakePicture and Unpair advance regardless, and Sync returns everything
 * collected as the result. The static builders and readers keep the extra keys in one place for
 * the step activities.
 */
package it.mivonix.immobiliarevr.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import it.mivonix.immobiliarevr.model.CameraType;

public class ProjectActivity extends AppCompatActivity {

    /**
     * Request codes tell onActivityResult which step's activity is returning, so each must differ
     * from the others.
     */
    private static final int NEW_PROJECT_REQUEST_CODE = 709;
    private static final int PAIR_REQUEST_CODE = 710;
    private static final int TAKE_PICTURE_REQUEST_CODE = 711;
    private static final int UNPAIR_REQUEST_CODE = 712;
    /**
     * Extra keys shared with the step activities through the static builders and readers below;
     * the writer and reader of a value must use the same key.
     */
    private static final String EXTRA_WAS_WIFI_ENABLED =
            "extraWasWifiEnabled";
    private static final String EXTRA_WAN_CONNECTION_INFO =
            "extraWanConnectionInfo";
    private static final String EXTRA_CAMERA_CONNECTION_INFO =
            "extraCameraConnectionInfo";
    private static final String EXTRA_CAMERA_TYPE =
            "extraCameraType";
    private static final String EXTRA_PROJECT_ID =
            "extraProjectID";
    private static final String EXTRA_STATE =
            "extraState";

    /**
     * Steps in the order onActivityResult advances them, with Sync ending the flow. Values travel
     * as a Serializable extra, and enum deserialization yields the same constants, so the ==
     * comparisons in onIntent hold.
     */
    private static enum State {
        NewProject,
        Pair,
        TakePicture,
        Unpair,
        Sync,
    }

    /**
     * Enters the flow at Pair for an existing project, which skips NewProject; the result comes
     * back to the caller under its own requestCode.
     */
    public static void addViewPoints(
            final Activity activity,
            final int flags,
            final int requestCode,
            final long projectID) {

        final Intent intent = new Intent();

        intent.setClass(
                activity,
                ProjectActivity.class);

        intent.putExtra(
                EXTRA_STATE,
                State.Pair);

        intent.putExtra(
                EXTRA_PROJECT_ID,
                projectID);

        intent.setFlags(
                flags);

        activity.startActivityForResult(
                intent,
                requestCode);
    }


    @Override
    protected void onCreate(
            @Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Creation and redelivery both go through onIntent, so the State extra alone decides the
        // next step. A recreated activity starts nothing: its step is still running and its result
        // still comes back here.
        if (savedInstanceState == null) {

            onIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);

        // setIntent makes later getIntent calls, such as the fallbacks in onActivityResult, see
        // this intent rather than the first one.
        setIntent(intent);

        onIntent(intent);
    }

    private void onIntent(final Intent intent) {

        // An intent without a State extra is treated as a fresh start: its extras are copied and
        // the activity is relaunched at NewProject.
        if (!intent.hasExtra(EXTRA_STATE)) {

            final Intent newIntent = new Intent(intent);

            newIntent.setClass(
                    this,
                    ProjectActivity.class);

            newIntent.putExtra(
                    EXTRA_STATE,
                    State.NewProject);

            startActivity(newIntent);

        } else {

            final State state = (State) intent.
                    getSerializableExtra(EXTRA_STATE);

            if (state == State.NewProject) {

                // Each step gets a copy of the whole current intent, so every extra gathered so
                // far reaches the step activity.
                final Intent newIntent = new Intent(intent);

                newIntent.setClass(
                        this,
                        NewProjectActivity.class);

                startActivityForResult(newIntent, NEW_PROJECT_REQUEST_CODE);

            } else if (state == State.Pair) {

                final Intent newIntent = new Intent(intent);

                newIntent.setClass(
                        this,
                        PairActivity.class);

                startActivityForResult(newIntent, PAIR_REQUEST_CODE);

            } else if (state == State.TakePicture) {

                final Intent newIntent = new Intent(intent);

                newIntent.setClass(
                        this,
                        TakePictureActivity.class);

                startActivityForResult(newIntent, TAKE_PICTURE_REQUEST_CODE);

            } else if (state == State.Unpair) {

                final Intent newIntent = new Intent(intent);

                newIntent.setClass(
                        this,
                        UnpairActivity.class);

                startActivityForResult(newIntent, UNPAIR_REQUEST_CODE);

            } else if (state == State.Sync) {

                // Sync is the last step: the accumulated extras are handed back as the result and
                // the activity finishes.
                final Intent newIntent = new Intent(intent);

                setResult(
                        RESULT_OK,
                        newIntent);

                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        super.onActivityResult(
                requestCode,
                resultCode,
                data);

        if (requestCode == NEW_PROJECT_REQUEST_CODE) {

            // A failed or cancelled NewProject or Pair step finishes without setResult, so the
            // caller sees RESULT_CANCELED.
            if (resultCode == RESULT_OK) {

                // Starting from the step's result data keeps the extras that step added, and
                // overwriting EXTRA_STATE moves the flow one step on.
                final Intent newIntent = new Intent(data);

                newIntent.setClass(
                        this,
                        ProjectActivity.class);

                newIntent.putExtra(
                        EXTRA_STATE,
                        State.Pair);

                startActivity(newIntent);

            } else {

                finish();
            }

        } else if (requestCode == PAIR_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {

                final Intent newIntent = new Intent(data);

                newIntent.setClass(
                        this,
                        ProjectActivity.class);

                newIntent.putExtra(
                        EXTRA_STATE,
                        State.TakePicture);

                startActivity(newIntent);

            } else {

                finish();
            }

        } else if (requestCode == TAKE_PICTURE_REQUEST_CODE) {

            // On failure the current intent is used instead of data. It already carries the extras
            // from the Pair result, so Unpair still receives the Wi-Fi extras it needs.
            final Intent intent;

            if (resultCode == RESULT_OK) {

                intent = data;

            } else {

                intent = getIntent();
            }

            final Intent newIntent = new Intent(intent);

            newIntent.setClass(
                    this,
                    ProjectActivity.class);

            newIntent.putExtra(
                    EXTRA_STATE,
                    State.Unpair);

            startActivity(newIntent);

        } else if (requestCode == UNPAIR_REQUEST_CODE) {

            final Intent intent;

            if (resultCode == RESULT_OK) {

                intent = data;

            } else {

                intent = getIntent();
            }

            final Intent newIntent = new Intent(intent);

            newIntent.setClass(
                    this,
                    ProjectActivity.class);

            newIntent.putExtra(
                    EXTRA_STATE,
                    State.Sync);

            startActivity(newIntent);
        }
    }

    /**
     * The builders copy the given intent and add this step's extras, so a step activity can return
     * its incoming intent plus its own values.
     */
    public static Intent newProjectIntent(final Intent extras, long projectID) {

        final Intent intent = new Intent(extras);

        intent.putExtra(
                EXTRA_PROJECT_ID,
                projectID);

        return intent;
    }

    /**
     * Records the Wi-Fi state from before pairing so that UnpairActivity can restore it.
     */
    public static Intent pairIntent(
            final Intent extras,
            final boolean wasWifiEnabled,
            final WifiInfo wanConnectionInfo,
            final WifiInfo cameraConnectionInfo,
            final CameraType cameraType) {

        final Intent intent = new Intent(extras);

        intent.putExtra(
                EXTRA_WAS_WIFI_ENABLED,
                wasWifiEnabled);

        intent.putExtra(
                EXTRA_WAN_CONNECTION_INFO,
                wanConnectionInfo);

        intent.putExtra(
                EXTRA_CAMERA_CONNECTION_INFO,
                cameraConnectionInfo);

        intent.putExtra(
                EXTRA_CAMERA_TYPE,
                cameraType);

        return intent;
    }

    /**
     * TakePicture and Unpair add no extras of their own, so these return a copy that passes the
     * extras through unchanged.
     */
    public static Intent takePictureIntent(final Intent extras) {
        return new Intent(extras);
    }

    public static Intent unpairIntent(final Intent extras) {
        return new Intent(extras);
    }

    /**
     * Long.MIN_VALUE marks a missing project id, so callers can tell an absent id from zero.
     */
    public static long projectID(final Intent intent) {

        return intent.getLongExtra(
                EXTRA_PROJECT_ID,
                Long.MIN_VALUE);
    }


    /**
     * Defaults to false when absent, and UnpairActivity then switches Wi-Fi off.
     */
    public static boolean wasWifiEnabled(final Intent intent) {

        return intent.getBooleanExtra(
                EXTRA_WAS_WIFI_ENABLED,
                false);
    }

    /**
     * Returns null when the extra is absent.
     */
    public static WifiInfo wanConnectionInfo(final Intent intent) {

        return intent.getParcelableExtra(EXTRA_WAN_CONNECTION_INFO);
    }

    public static WifiInfo cameraConnectionInfo(final Intent intent) {

        return intent.getParcelableExtra(EXTRA_CAMERA_CONNECTION_INFO);
    }

    public static CameraType cameraType(final Intent intent) {

        return (CameraType) intent.getSerializableExtra(EXTRA_CAMERA_TYPE);
    }
}
