package it.mivonix.immobiliarevr;

import static it.mivonix.immobiliarevr.CameraFlow.*;
import static it.mivonix.immobiliarevr.TestSetup.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lge.octopus.FakeCamera;

import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.NewProjectActivity;
import it.mivonix.immobiliarevr.activity.PairActivity;
import it.mivonix.immobiliarevr.activity.ProjectActivity;
import it.mivonix.immobiliarevr.activity.TakePictureActivity;
import it.mivonix.immobiliarevr.activity.UnpairActivity;
import it.mivonix.immobiliarevr.fragment.FragmentProgetti;
import it.mivonix.immobiliarevr.model.CameraType;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.LocalViewPoint;
import it.mivonix.immobiliarevr.stub.CameraStub;
import it.mivonix.immobiliarevr.stub.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The rules job 6 rests on: capture checks and camera errors, pairing dialogs, unpairing, a failed sync. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    private WebServiceStub webService;
    private CameraStub camera;

    /**
     * Login's HTTP calls come after the web-service stub is created. connectionManager drops the
     * library singletons an earlier test left behind, and camera(LG) points the lg.camera host and
     * port properties at the new stub.
     */
    @Before
    public void setUp() throws Exception {
        webService = TestSetup.webService();
        login();
        FakeCamera.connectionManager();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        camera = camera(CameraType.LG);
    }

    @After
    public void tearDown() {
        // Stops the camera stub so each test's stub, bound to its own free port, is shut down.
        camera.stop();
    }

    /** Some dialog shown so far says this (app and support dialogs both keep it in android.R.id.message). */
    private static boolean shown(String message) {
        // Every dialog shown so far is scanned, not only the latest, so a message that a later
        // dialog has covered still counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString())) return true;
        }
        return false;
    }

    @Test
    public void takePictureNeedsNameAndPlaceWarnsOfMemoryAndReportsCameraErrors() throws Exception {
        LocalProject project = new LocalProject("Villa", "Via Roma 1");
        project.save();
        // Three pictures left is expected to bring up the memory warning as soon as the preview
        // shows.
        camera.setRemainingPictures(3);
        Intent intent = ProjectActivity.pairIntent(ProjectActivity.newProjectIntent(
                new Intent(app(), TakePictureActivity.class), project.getId()), true, null, null, CameraType.LG);
        TakePictureActivity take = Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
        View button = take.findViewById(R.id.button_scatta);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertTrue(shown(take.getString(R.string.memory_warning_message)));

        // The first click has no name, the second has a name but no place, and neither may save a
        // viewpoint.
        button.performClick();
        assertTrue(shown(take.getString(R.string.no_viewpoint_name_message)));
        ((EditText) take.findViewById(R.id.name)).setText("  Terrazzo ");
        // Idling lets the click debounce pass, otherwise the second click would be swallowed.
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        assertTrue(shown(take.getString(R.string.no_viewpoint_location_message)));
        assertEquals(0, LocalViewPoint.count(LocalViewPoint.class));

        // Only the next takePicture fails with serverError. The error must be shown and the
        // capture must still end with one saved viewpoint.
        camera.failNext("camera.takePicture", "serverError");
        shoot(take, "  Terrazzo ", 4);
        assertTrue(shown("serverError"));  // reported, and the capture tried again
        LocalViewPoint saved = LocalViewPoint.first(LocalViewPoint.class);
        // The padded name is stored trimmed, and choosing list item 4 is expected to store place
        // 5.
        assertEquals("Terrazzo", saved.getName());
        assertEquals(5, saved.getPrgPlace());
        assertTrue(camera.files().isEmpty());
    }

    /** PairActivity with an LG camera advertising this Wi-Fi state; its row clicked. */
    private PairActivity pairWith(FakeCamera lg, int wifiState) throws Exception {
        // Advertises with both the OSC and factory flags set. The row is found by the soft AP
        // SSID, for example "LG R105" with serial "123" gives "LGR105_123.OSC".
        lg.advertise(wifiState, true, true);
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, new Intent(app(), PairActivity.class)).setup().get();
        clickRow((RecyclerView) pair.findViewById(R.id.devices), lg.ssid());
        return pair;
    }

    @Test
    public void wrongWifiPasswordIsAskedAgain() throws Exception {
        FakeCamera lg = new FakeCamera("00:11:22:33:44:55", "LG R105", "123");
        FakeCamera.apInRange(lg.ssid());
        PairActivity pair = pairWith(lg, 8);  // hotspot already on: joined at once with the factory password
        waitFor(() -> configured(lg.ssid()) != null);
        // Serial "123" is expected to give the factory password 00123, kept in the quotes
        // WifiConfiguration uses.
        assertEquals("\"00123\"", configured(lg.ssid()).preSharedKey);
        // The queued join work runs before the refusal broadcast, so the refusal reaches an app
        // that is already waiting on this network.
        shadowOf(Looper.getMainLooper()).idle();
        FakeCamera.systemRefusesPassword();
        waitFor(() -> shown(pair.getString(R.string.wifi_password_message)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The password prompt is titled with the camera's SSID, and its view is the password
        // field.
        assertEquals(lg.ssid(), shadowOf(ask).getTitle().toString());
        ((EditText) shadowOf(ask).getView()).setText("segreta");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> configured(lg.ssid()) != null && "\"segreta\"".equals(configured(lg.ssid()).preSharedKey));
        shadowOf(Looper.getMainLooper()).idle();
        // The BSSID matches the one apInRange gave the first and only AP in its list (index 0
        // formatted as 00).
        joinWhenConfigured(lg.ssid(), "02:00:00:00:00:00");
        waitFor(pair::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pair).getResultCode());
        // A successful pairing finishes with RESULT_OK and reports the LG camera type in the
        // result intent.
        assertEquals(CameraType.LG, ProjectActivity.cameraType(shadowOf(pair).getResultIntent()));
    }

    @Test
    public void busyCameraIsReported() throws Exception {
        FakeCamera lg = new FakeCamera("00:11:22:33:44:66", "LG R105", "456");
        // Advertised Wi-Fi state 2 must bring up the busy message while the pairing screen stays
        // open.
        PairActivity pair = pairWith(lg, 2);
        assertTrue(shown(pair.getString(R.string.busy_error_message)));
        assertFalse(pair.isFinishing());
    }

    @Test
    public void ricohJoinEndingOnAnotherNetworkIsReported() throws Exception {
        // No FakeCamera is built here, so Bluetooth is switched on directly.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScanResult ap = ricohInRange("THETAXS00112233.OSC", "0a:0b:0c:0d:0e:0f");
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, new Intent(app(), PairActivity.class)).setup().get();
        clickRow((RecyclerView) pair.findViewById(R.id.devices), ap.SSID);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> configured(ap.SSID) != null);
        FakeCamera.systemJoins("HomeNet");  // the system went back to the home network instead
        shadowOf(Looper.getMainLooper()).idle();
        // Ending on HomeNet instead of the camera's SSID must close the progress dialog and show
        // the Wi-Fi error without finishing.
        assertFalse(progress.isShowing());
        assertTrue(shown(pair.getString(R.string.wifi_error_message)));
        assertFalse(pair.isFinishing());
    }

    @Test
    public void cameraSeenUnderAnotherSerialKeepsOneRow() throws Exception {
        FakeCamera first = new FakeCamera("00:11:22:33:44:77", "LG R105", "123");
        // The same address with another serial gives a different SSID, LGR105_124.OSC.
        FakeCamera renamed = new FakeCamera(first.address, "LG R105", "124");
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, new Intent(app(), PairActivity.class)).setup().get();
        for (FakeCamera seen : new FakeCamera[]{first, renamed, first}) {
            seen.advertise(0, true, true);
            // Each advertisement is handled before the next one, so the list sees first, then
            // renamed, then first again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = pair.findViewById(R.id.devices);
        // Without a measure and layout the RecyclerView would create no child views under
        // Robolectric.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        // One row is left, labelled LGR105_123.OSC.
        assertEquals(first.ssid(), ((TextView) list.getChildAt(0)).getText().toString());  // as last seen
    }

    @Test
    public void locationGrantStartsTheScanOnceAndCoarseIsEnough() throws Exception {
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With Bluetooth off, a granted location permission should lead to exactly one prompt to
        // enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED},
                {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}};
        for (int[] answer : answers) {
            // Both permissions are denied before each new activity is built, so every round starts
            // by asking again.
            shadowOf(app()).denyPermissions(both);
            PairActivity pair = Robolectric.buildActivity(PairActivity.class, new Intent(app(), PairActivity.class)).setup().get();
            // The second round grants only coarse location, which must be enough to go on.
            shadowOf(app()).grantPermissions(answer[0] == PackageManager.PERMISSION_GRANTED ? both : new String[]{both[1]});
            pair.onRequestPermissionsResult(707, both, answer);
            assertFalse(pair.isFinishing());
            int bluetoothPrompts = 0;
            // The queue is drained for this round's activity only, so prompts are counted per
            // round.
            for (IntentForResult i; (i = shadowOf(pair).getNextStartedActivityForResult()) != null; )
                if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.intent.getAction())) bluetoothPrompts++;
            assertEquals(1, bluetoothPrompts);
        }
    }

    @Test
    public void recreatedFlowStartsNoStepAgain() throws Exception {
        ActivityController<ProjectActivity> project =
                Robolectric.buildActivity(ProjectActivity.class, new Intent(app(), ProjectActivity.class)).setup();
        // step hands ProjectActivity its relaunch intent, which starts NewProjectActivity.
        NewProjectActivity newProject = step(project, NewProjectActivity.class).get();
        project.recreate();  // rotated while the step is showing
        // The recreated ProjectActivity must not start the step a second time.
        assertNull(shadowOf(project.get()).getNextStartedActivityForResult());
        ((EditText) newProject.findViewById(R.id.new_project_name)).setText("Villa");
        newProject.findViewById(R.id.new_project_save).performClick();
        // done sends the step's result back under the request code that next recorded.
        done(project.get(), newProject);
        assertNotNull(next(project.get(), ProjectActivity.class));  // the flow goes on from the result
    }

    @Test
    public void unpairSwitchesWifiOffWhenItWasOff() throws Exception {
        WifiInfo cameraInfo = ShadowWifiInfo.newInstance();
        shadowOf(cameraInfo).setSSID("LGR105_123.OSC");
        Intent intent = ProjectActivity.pairIntent(new Intent(app(), UnpairActivity.class), false, null, cameraInfo, CameraType.LG);
        UnpairActivity unpair = Robolectric.buildActivity(UnpairActivity.class, intent).setup().get();
        // No Wi-Fi was switched on in this test, so unpairing is expected to leave it off and
        // finish at once with RESULT_OK.
        assertFalse(wifi().isWifiEnabled());
        assertTrue(unpair.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unpair).getResultCode());
    }

    @Test
    public void failedSyncKeepsTheLocalProject() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // addWithCamera records ProjectActivity's request code, which sync needs to deliver the
        // result.
        addWithCamera(main);
        LocalProject project = new LocalProject("Casa al lago", "Via del Lago 3");
        project.save();
        // With mario allowed no more projects, the sync is expected to fail.
        webService.setRemainedProjectNr(MARIO, 0);
        AlertDialog result = sync(main, ProjectActivity.newProjectIntent(new Intent(), project.getId()));
        assertEquals(main.getString(R.string.sync_not_ok_message), shadowOf(result).getMessage().toString());
        assertTrue(LocalProject.findById(LocalProject.class, project.getId()).isLocal());
        // The server's project list stays at 3, and the project stays marked local.
        assertEquals(3, call("/api/Projects/GetMyProjects").getAsJsonArray().size());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog is expected to show the projects fragment in the main container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentProgetti);
    }
}
