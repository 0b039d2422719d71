/*
 * Tests home's add button. When logged out, it sends the user to login. With no projects left, it
 * shows a quota message. Otherwise it offers a QR code choice, which asks for the camera
 * permission and starts the reader. read drives ReadQRCodeActivity with a code and passes its
 * result back to home. answer fakes the system's permission reply by dispatching a result under
 * the requestPermissions key. The answered field carries the last handled request between calls,
 * so each answer must be for a new prompt.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.provider.Settings;

import it.mivonix.immobiliarevr.activity.LoginActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.ReadQRCodeActivity;
import it.mivonix.immobiliarevr.activity.VideoActivity;
import it.mivonix.immobiliarevr.stub.WebServiceStub;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: home's add button → QR reader → the project of the code opened, with its edge cases. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    /**
     * Kept so a test can change stub data, such as the projects left, before home loads.
     */
    private WebServiceStub webService;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        webService = TestSetup.webService();
        new BaseSharedPreferences(RuntimeEnvironment.getApplication()).setWelcomeShowed(true);
        // a phone with a camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Logs in, opens home and waits until the user (with the projects left) is loaded. */
    private void home() throws Exception {
        LoginTest.logIn("mario.rossi@example.com", "mario2018");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSetup.waitFor(() -> main.mUser != null);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the home help of the first visit
    }

    /**
     * The add button; the looper runs after the click so that ButterKnife's debouncing listener,
     * whose flag is static and outlives the test, lets the next click through.
     */
    private void add() {
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Add button, then the QR code choice of the dialog. */
    private void addByQrCode() {
        add();
        // clickOnItem(1) picks the second entry of the list. Idling lets the dialog's listener run
        // before the permission prompt or the reader is checked.
        shadowOf((AlertDialog) LoginTest.lastDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads the code as the camera would and hands the reader's result back to home. */
    private void read(String code) throws Exception {
        // The reader's intent is both the activity to build and the key that receiveResult uses to
        // match home's request.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadQRCodeActivity.class.getName(), reader.getComponent().getClassName());
        ReadQRCodeActivity activity = Robolectric.buildActivity(ReadQRCodeActivity.class, reader).setup().get();
        // The code is delivered with an empty array of points.
        activity.onQRCodeRead(code, new PointF[0]);
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(reader, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void codeOpensItsProjectAfterPermissionGranted() throws Exception {
        home();
        addByQrCode();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answering the prompt opened by addByQrCode as granted lets home start the reader, which
        // read expects next.
        answer(PackageManager.PERMISSION_GRANTED);

        read("https://www.fullmmersion.com/progetti/3");
        // Opening the project is asynchronous, so the test waits for VideoActivity to start. The
        // tour URL uses id 3, the number at the end of the code.
        TestSetup.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(System.getProperty("ws.domain") + "/vr/3/tour.html", video.getStringExtra("key_url"));
    }

    @Test
    public void otherCodeGivesWrongCodeDialog() throws Exception {
        // With the permission granted before home opens, addByQrCode goes straight to the reader,
        // with no prompt to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home();
        // Each code fails in its own way: a different host, no id, and an id that is not a number.
        for (String code : new String[]{"https://www.example.com/progetti/3",
                "https://www.fullmmersion.com/progetti/", "https://www.fullmmersion.com/progetti/villa"}) {
            addByQrCode();
            read(code);
            assertEquals(main.getString(R.string.wrong_qrcode_message), LoginTest.lastMessage());
            // A wrong code must start no activity.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void deniedCameraGivesRationaleThenSettings() throws Exception {
        home();
        addByQrCode();
        // first denial, the system still allows asking: the rationale asks again
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.camera_rationale), LoginTest.lastMessage());
        clickPositive();
        // second denial with "don't ask again": settings offered, now and on the next add
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answer(PackageManager.PERMISSION_DENIED);
        for (int i = 0; i < 2; i++) {
            assertEquals(main.getString(R.string.camera_permanent_deny), LoginTest.lastMessage());
            clickPositive();
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:" + main.getPackageName(), settings.getDataString());
            assertNull(shadowOf(main).getNextStartedActivity());
            // assertSame against answered shows that no new permission request was made after the
            // last answer.
            assertSame(answered, shadowOf(main).getLastRequestedPermission()); // no system prompt
            // The second add runs only once, so the loop ends right after the second check of the
            // settings offer.
            if (i == 0) addByQrCode();
        }
    }

    private static void clickPositive() {
        ((android.support.v7.app.AlertDialog) LoginTest.lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null until the first answer; answer compares against it to demand a fresh request each time.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Answers the system prompt for the camera, asked for since the last answer. */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotSame(answered, request);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The permission prompt shows up as a started activity with this action. Taking it from
        // the queue keeps later getNextStartedActivity checks limited to what home starts
        // afterwards.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Dispatching under the requestPermissions key with the request's own code lets home's
        // permission callback receive the given result. Idling afterwards runs whatever that
        // callback posts.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        answered = request;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loggedOutAddGoesToLogin() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Even when logged out, home lists the two public projects.
        TestSetup.waitFor(() -> ((android.widget.ListView) main.findViewById(R.id.list_view)).getCount() == 2);
        // The first started intent is discarded, so the next one read is whatever add starts.
        shadowOf(main).getNextStartedActivity();
        add();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void noProjectsLeftGivesQuotaDialog() throws Exception {
        // With zero projects left for this user, add shows only the quota message and starts
        // nothing.
        webService.setRemainedProjectNr("mario.rossi@example.com", 0);
        home();
        add();
        assertEquals(main.getString(R.string.no_more_projects_message), LoginTest.lastMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
