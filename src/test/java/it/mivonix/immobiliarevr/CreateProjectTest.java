/*
 * Drives the whole flow of creating a project with a camera against the test web service: setUp
 * logs in, records the home Wi-Fi network, starts the main screen and walks a ProjectActivity
 * through the new-project step. Each test then picks a camera type, pairs it and shoots pictures,
 * then hands over to finish. finish unpairs, syncs from the main screen and checks both the server
 * and the local tables. One ProjectActivity controller is shared by every step, so step, done and
 * next advance the same project screen in turn.
 */
package it.mivonix.immobiliarevr;

import static it.mivonix.immobiliarevr.CameraFlow.*;
import static it.mivonix.immobiliarevr.TestSetup.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.octopus.FakeCamera;

import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.NewProjectActivity;
import it.mivonix.immobiliarevr.activity.PairActivity;
import it.mivonix.immobiliarevr.activity.ProjectActivity;
import it.mivonix.immobiliarevr.activity.TakePictureActivity;
import it.mivonix.immobiliarevr.activity.UnpairActivity;
import it.mivonix.immobiliarevr.model.CameraType;
import it.mivonix.immobiliarevr.model.LocalAsset;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.LocalViewPoint;
import it.mivonix.immobiliarevr.stub.CameraStub;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6 end to end: home's add → camera → new project → pair → pictures → unpair → sync. */
@RunWith(RobolectricTestRunner.class)
public class CreateProjectTest {
    /**
     * Set by each test before pairing and stopped by tearDown.
     */
    private CameraStub camera;
    private MainActivity main;
    private ActivityController<ProjectActivity> project;
    /**
     * Network id of the home Wi-Fi from homeNetwork; finish checks that unpairing enables this id
     * again.
     */
    private int home;

    @Before
    public void setUp() throws Exception {
        TestSetup.webService();
        login();
        home = homeNetwork();
        FakeCamera.connectionManager();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The project screen is started with the intent that the home's add-with-camera action
        // produces, and it remains the controller every later step goes through.
        project = Robolectric.buildActivity(ProjectActivity.class, addWithCamera(main)).setup();
        NewProjectActivity newProject = step(project, NewProjectActivity.class).get();
        ((EditText) newProject.findViewById(R.id.new_project_name)).setText("Villa al mare");
        ((EditText) newProject.findViewById(R.id.new_project_address)).setText("Via Roma 1, Cervia");
        // Saves the name and the address; finish later expects the address back as the server
        // project's Description.
        newProject.findViewById(R.id.new_project_save).performClick();
        done(project.get(), newProject);
    }

    @After
    public void tearDown() {
        // The camera is set by each test, so every run stops the one it created.
        camera.stop();
    }

    @Test
    public void lgCamera() throws Exception {
        camera = camera(CameraType.LG);
        FakeCamera lg = new FakeCamera("00:11:22:33:44:55", "LG R105", "123");
        lg.advertise(0, true, true);  // Wi-Fi off: to be asked over BLE
        lg.answerGatt(true);
        PairActivity pair = pair(project);
        clickRow((RecyclerView) pair.findViewById(R.id.devices), lg.ssid());
        // Waits until the fake camera has received a command of length 13, so the acknowledgement
        // below answers that command.
        waitFor(() -> lg.command() != null && lg.command().length == 13);
        lg.acknowledge();
        // Joins the camera's network once the app has configured it.
        joinWhenConfigured(lg.ssid(), "02:00:00:00:00:00");
        done(project.get(), pair);

        ActivityController<TakePictureActivity> take = step(project, TakePictureActivity.class);
        shoot(take.get(), "Ingresso", 0);
        assertNotNull(((ImageView) take.get().findViewById(R.id.preview_lg)).getDrawable());
        // The dialog's positive button asks for another picture. Idling runs the start that click
        // posts, and newIntent feeds that next TakePictureActivity intent back into the same
        // controller.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // more
        shadowOf(Looper.getMainLooper()).idle();
        take.newIntent(next(take.get(), TakePictureActivity.class));
        shoot(take.get(), "Cucina", 1);
        // Two shots, so finish expects two assets and Ingresso as the first view point.
        finish(take.get(), 2, lg.ssid());
    }

    @Test
    public void ricohCamera() throws Exception {
        camera = camera(CameraType.RICOH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Unlike the LG, a Ricoh is offered from a Wi-Fi scan result rather than a BLE
        // advertisement.
        ScanResult ap = ricohInRange("THETAXS00112233.OSC", "0a:0b:0c:0d:0e:0f");
        PairActivity pair = pair(project);
        clickRow((RecyclerView) pair.findViewById(R.id.devices), ap.SSID);
        joinWhenConfigured(ap.SSID, ap.BSSID);
        // The key is the digits inside the SSID. THETAXS00112233.OSC gives 00112233, stored in
        // quotes as WifiConfiguration expects for a passphrase.
        assertEquals("\"00112233\"", configured(ap.SSID).preSharedKey);
        done(project.get(), pair);

        TakePictureActivity take = step(project, TakePictureActivity.class).get();
        shoot(take, "Soggiorno", 0);
        // Ricoh pictures show in their own preview view.
        assertEquals(View.VISIBLE, take.findViewById(R.id.preview_ricoh).getVisibility());
        finish(take, 1, ap.SSID);
    }

    /** Done: unpair puts the home network back, home syncs; everything is on the server and gone from the phone. */
    private void finish(TakePictureActivity take, int pictures, String ssid) throws Exception {
        // After shooting, nothing is left on the camera, and there is one local asset per shot.
        assertTrue(camera.files().isEmpty());
        assertEquals(pictures, LocalAsset.count(LocalAsset.class));
        // The first photo's bytes are read now, before sync clears the local records, so they can
        // be compared with the server copy at the end.
        byte[] photo = Files.readAllBytes(new File(LocalAsset.first(LocalAsset.class).getPath()).toPath());
        // The negative button ends shooting and returns to the project screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        done(project.get(), take);

        UnpairActivity unpair = step(project, UnpairActivity.class).get();
        // Unpairing re-enables the home network id saved in setUp, removes the camera's
        // configuration and reconnects to HomeNet.
        assertEquals(home, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertNull(configured(ssid));
        assertEquals("\"HomeNet\"", wifi().getConnectionInfo().getSSID());
        done(project.get(), unpair);
        // With every step done, the next project intent finishes the project screen; its result
        // intent is what the main screen syncs.
        project.newIntent(next(project.get(), ProjectActivity.class));
        assertTrue(project.get().isFinishing());

        AlertDialog result = sync(main, shadowOf(project.get()).getResultIntent());
        assertEquals(app().getString(R.string.sync_ok_message), shadowOf(result).getMessage().toString());
        // After sync there is no project, view point or asset left in the local tables.
        assertEquals(0, LocalProject.count(LocalProject.class) + LocalViewPoint.count(LocalViewPoint.class)
                + LocalAsset.count(LocalAsset.class));
        JsonObject created = null;
        // Picks the created project by name among the user's server projects.
        for (JsonElement p : call("/api/Projects/GetMyProjects").getAsJsonArray())
            if (p.getAsJsonObject().get("Name").getAsString().equals("Villa al mare")) created = p.getAsJsonObject();
        assertEquals("Via Roma 1, Cervia", created.get("Description").getAsString());
        JsonArray viewPoints = call("/api/ViewPoints/GetViewPoints", "PrgProject", created.get("ProjectID")).getAsJsonArray();
        assertEquals(pictures, viewPoints.size());
        JsonObject first = viewPoints.get(0).getAsJsonObject();
        // The LG test shot Ingresso first and the Ricoh test shot Soggiorno; in both, the first
        // view point takes place 1.
        assertEquals(pictures == 2 ? "Ingresso" : "Soggiorno", first.get("Name").getAsString());
        assertEquals(1, first.get("PrgPlace").getAsInt());
        // The file at StoragePath must match the bytes read from the first local asset.
        assertArrayEquals(photo, read(new URL(first.get("StoragePath").getAsString()).openStream()));
    }
}
