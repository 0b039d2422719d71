package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.fragment.FragmentProgettiSync;
import it.mivonix.immobiliarevr.stub.WebServiceStub;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: an expired session token is renewed through the device login and the call retried. */
@RunWith(RobolectricTestRunner.class)
public class SessionRefreshTest {
    private WebServiceStub webService;
    private final BaseSharedPreferences prefs = new BaseSharedPreferences(RuntimeEnvironment.getApplication());

    /** The session ran out: the stored expiry date is past and the server refuses the token. */
    private String expire() {
        // Backdating by 60000 ms (one minute) makes mustRefreshSessionToken true from the stored
        // date alone, and expireSessions also makes the stub reject the current token.
        prefs.setExpirationDate(new SimpleDateFormat(DateUtils.expirationDateTimeFormat)
                .format(new Date(System.currentTimeMillis() - 60000)));
        webService.expireSessions();
        assertTrue(DateUtils.mustRefreshSessionToken(RuntimeEnvironment.getApplication()));
        return prefs.getSessionToken();
    }

    @Test
    public void expiredSessionRenewedAndCallRetried() throws Exception {
        webService = TestSetup.webService();
        prefs.setWelcomeShowed(true);
        LoginTest.logIn("mario.rossi@example.com", "mario2018");

        // home reloads the user with the projects left
        String old = expire();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor pumps the main looper, and mUser is only set once the call has answered, which
        // here needs the retried call to succeed.
        TestSetup.waitFor(() -> main.mUser != null);
        assertEquals(5, main.mUser.getRemainedProjectNr());
        assertNotEquals(old, prefs.getSessionToken());
        assertFalse(DateUtils.mustRefreshSessionToken(main));

        // my projects
        old = expire();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_progetti);
        // mine() gives null until a FragmentProgettiSync tab has a view, so the null check must
        // come before the count.
        TestSetup.waitFor(() -> mine(main) != null && mine(main).getCount() == 3);
        assertNotEquals(old, prefs.getSessionToken());
        assertNull(LoginTest.lastDialog()); // no refusal shown
    }

    /** The server sends ten-millionths: a token that ran out a minute ago counts as expired. */
    @Test
    public void sevenDigitFractionExpiresOnTime() {
        // The fraction is a quoted literal, so the formatter writes it unchanged after the
        // seconds, and the app's parser must cope with seven digits.
        prefs.setExpirationDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.9999999'Z")
                .format(new Date(System.currentTimeMillis() - 60000)));
        assertTrue(DateUtils.mustRefreshSessionToken(RuntimeEnvironment.getApplication()));
    }

    /**
     * Looks through the child fragments of whatever fragment sits in R.id.container, and returns
     * null while no FragmentProgettiSync tab has a view yet.
     */
    private static ListView mine(MainActivity main) {
        Fragment projects = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment tab : projects.getChildFragmentManager().getFragments())
            if (tab instanceof FragmentProgettiSync && tab.getView() != null) return tab.getView().findViewById(R.id.list_view);
        return null;
    }
}
