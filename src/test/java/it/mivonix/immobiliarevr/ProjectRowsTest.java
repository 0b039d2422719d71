/*
 * Covers the buttons of a home project row after a real login. Download unpacks a zip into a
 * folder named by the project id and records a date preference under that id. Delete asks for
 * confirmation before removing both the folder and the preference. Share launches a chooser with a
 * subject and a text. A second download test points ApiClient at a local HttpServer to check
 * nested zip entries and two failure paths. The @Before method leaves main and list set for every
 * test, and button builds a fresh row view on each call so that visibility reflects the current
 * state.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import it.mivonix.immobiliarevr.activity.LoginActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.DateUtils;
import it.mivonix.immobiliarevr.utils.UnzipCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: a home row downloads, deletes (after confirming) and shares its project. */
@RunWith(RobolectricTestRunner.class)
public class ProjectRowsTest {
    /**
     * This is the same preferences store the app writes; the tests read it by project id to find
     * the download date.
     */
    private final BaseSharedPreferences prefs = new BaseSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity main;
    private ListView list;

    /** Mario logs in through LoginActivity; home then lists the two public projects. */
    @Before
    public void marioOnHome() throws Exception {
        TestSetup.webService();
        prefs.setWelcomeShowed(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("mario.rossi@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("mario2018");
        login.findViewById(R.id.login_button).performClick();
        // Login finishes asynchronously. The test waits for it to start an activity and then
        // builds home from that intent.
        TestSetup.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        list = main.findViewById(R.id.list_view);
        // The two public projects and the user must both be loaded before the rows' buttons
        // reflect the logged-in state.
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 2 && main.mUser != null);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first-visit help
    }

    private View button(int position, int id) {
        // A null convertView forces a new row view, so each call reads the state after the latest
        // change.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void downloadUnpacksIntoProjectFolderThenDeleteAfterConfirming() throws Exception {
        // No local copy exists yet, so delete is hidden.
        assertEquals(View.GONE, button(0, R.id.button_delete).getVisibility());
        button(0, R.id.button_download).performClick();
        // The date for id 1 is stored once unpacking ends, so its presence marks the download as
        // finished.
        TestSetup.waitFor(() -> prefs.getStringPreference("1") != null);

        File folder = new File(main.getFilesDir(), "1");
        String tour = new String(Files.readAllBytes(new File(folder, "test_video/tour.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(tour.contains("<h1>Attico in centro</h1>"));
        assertTrue(new File(folder, "test_video/background.png").length() > 0);
        assertTrue(new File(folder, "test_video/viewpoint2.png").length() > 0);
        // The downloaded zip is removed after extraction.
        assertFalse(new File(main.getFilesDir(), "1.zip").exists());
        // Compared with that timestamp, the stored date does not call for an update.
        assertFalse(DateUtils.mustUpdateThisProject(prefs.getStringPreference("1"), "2018-05-12T18:00:00"));
        assertEquals(View.GONE, button(0, R.id.button_download).getVisibility());
        assertEquals(View.VISIBLE, button(0, R.id.button_delete).getVisibility());
        assertEquals(View.VISIBLE, button(1, R.id.button_download).getVisibility());

        // "No" keeps the copy, "Elimina" removes the folder and the date
        button(0, R.id.button_delete).performClick();
        // The negative button must leave the folder in place; idling lets the dialog's handler run
        // before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(folder.isDirectory());
        button(0, R.id.button_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_message_cancel_project), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(folder.exists());
        assertNull(prefs.getStringPreference("1"));
        assertEquals(View.VISIBLE, button(0, R.id.button_download).getVisibility());
    }

    /** A file in a folder without an entry of its own lands; a 404 or a cut archive gives an alert and no date. */
    @Test
    public void downloadUnpacksSubfoldersAndReportsFailures() throws Exception {
        // Port 0 lets the OS pick a free port. Each request path, minus its leading slash, becomes
        // the single entry name of a generated zip. For example, /panos/a.png yields an archive
        // holding only panos/a.png, with no entry for the panos folder.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] zip = zip(ex.getRequestURI().getPath().substring(1));
            // For /tour.html, the body is cut to its first 40 bytes and the Content-Length is sent
            // to match, giving a truncated archive.
            byte[] body = ex.getRequestURI().getPath().equals("/tour.html") ? Arrays.copyOf(zip, 40) : zip;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        ApiClient api = new ApiClient(main);
        // The home fragment in the container receives the unzip callbacks.
        UnzipCallbacks home = (UnzipCallbacks) main.getSupportFragmentManager().findFragmentById(R.id.container);
        try {
            api.downloadResources(local + "/panos/a.png", "1", home);
            TestSetup.waitFor(() -> prefs.getStringPreference("1") != null);
            // The entry lands under test_video in the project folder, with its panos directory
            // created on the way.
            assertTrue(new File(main.getFilesDir(), "1/test_video/panos/a.png").isFile());

            // The first case asks the stub service for an archive it lacks; the second gets the
            // truncated archive. The ids differ, so a date stored for one case cannot satisfy the
            // other.
            String[][] failures = {{System.getProperty("ws.domain") + "/archives/99.zip", "2"}, {local + "/tour.html", "3"}};
            for (String[] failure : failures) {
                // The dialogs are reset so that lastDialog only sees the alert of the current
                // case.
                ShadowDialog.reset();
                api.downloadResources(failure[0], failure[1], home);
                // The wait ends on either outcome, then the test requires an alert and no stored
                // date.
                TestSetup.waitFor(() -> LoginTest.lastDialog() != null || prefs.getStringPreference(failure[1]) != null);
                assertNull(prefs.getStringPreference(failure[1]));
                assertNotNull(LoginTest.lastDialog());
            }
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private static byte[] zip(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            // 4096 zero bytes give the entry real content. Closing the stream writes the zip
            // directory before the bytes are taken.
            zip.write(new byte[4096]);
        }
        return out.toByteArray();
    }

    @Test
    public void shareOpensChooserWithShareText() {
        // Row 1 is the second public project; its share text builds its URLs from id 2.
        button(1, R.id.button_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String ws = System.getProperty("ws.domain");
        // The subject holds the title and the tour link, and the text holds the background image
        // link.
        assertEquals("Villa con giardino: " + ws + "/vr/2/tour.html", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(ws + "/backgrounds/2.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
