/*
 * Logs in through LoginActivity against the test web service and checks the outcome. A valid
 * account starts MainActivity in a new cleared task and stores the user and session tokens and the
 * places. A wrong password shows a failure dialog and keeps the screen, and an empty field shows
 * its message before any call. MyProjectsTest also logs in through logIn.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import it.mivonix.immobiliarevr.activity.LoginActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.model.Place;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: username + password → user token → device registration → session token → main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Mask of the two flags the main start must carry; the & check ignores any other flag.
     */
    private static final int NEW_CLEARED_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Before
    public void webService() throws Exception {
        TestSetup.webService();
    }

    /** Logs in through the login screen like a user; returns the screen once it has gone on or given up. */
    static LoginActivity logIn(String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Returns once a start is queued or a non-progress dialog shows, whichever the outcome
        // brings.
        TestSetup.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || lastDialog() != null);
        return login;
    }

    /** The last dialog shown other than the progress spinners each web-service call shows first. */
    static Dialog lastDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog back, skipping ProgressDialogs; returns null when only
        // spinners, or nothing at all, were shown.
        for (int i = shown.size() - 1; i >= 0; i--) if (!(shown.get(i) instanceof ProgressDialog)) return shown.get(i);
        return null;
    }

    static String lastMessage() {
        // Reads the message text of lastDialog, so a dialog must have been shown.
        return ((TextView) lastDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loginTwiceOnSameDeviceOpensMainAndStoresPlaces() throws Exception {
        BaseSharedPreferences prefs = new BaseSharedPreferences(RuntimeEnvironment.getApplication());
        String firstSession = null;
        // the second login registers the same device again: 409 counts as done
        for (int i = 0; i < 2; i++) {
            LoginActivity login = logIn("mario.rossi@example.com", "mario2018");
            Intent main = shadowOf(login).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(NEW_CLEARED_TASK, main.getFlags() & NEW_CLEARED_TASK);
            assertNull(lastDialog());
            assertFalse(prefs.getUserToken().isEmpty());
            assertFalse(prefs.getSessionToken().isEmpty());
            // Each login yields a new session token; on the first pass firstSession is still null.
            assertNotEquals(firstSession, prefs.getSessionToken());
            firstSession = prefs.getSessionToken();
        }
        // Login stores the places: five rows, the first being place 1, Soggiorno.
        List<Place> places = Place.listAll(Place.class);
        assertEquals(5, places.size());
        assertEquals(1, places.get(0).getPlaceID());
        assertEquals("Soggiorno", places.get(0).getName());
    }

    @Test
    public void wrongPasswordGivesMessageAndStays() throws Exception {
        LoginActivity login = logIn("mario.rossi@example.com", "sbagliata");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_failed), lastMessage());
        assertFalse(login.isFinishing());
        // A failed login leaves the user token empty.
        assertEquals("", new BaseSharedPreferences(login).getUserToken());
    }

    @Test
    public void emptyFieldGivesMessageWithoutCall() throws Exception {
        LoginActivity login = logIn("mario.rossi@example.com", "");
        // The empty password is caught before any request is made.
        assertEquals(login.getString(R.string.login_empty_fields), lastMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        // each web-service call shows the progress spinner first
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
