/*
 * Logs in through LoginTest.logIn and exercises the projects section: the user's server projects,
 * search, the detail screen with its view points, and sharing. Sharing covers a bad e-mail, a
 * repeat the server answers with 409, and an account whose names must be given first. The shares
 * are then seen from the other account's shared section, and a reload for an account with no
 * projects shows the empty message. The static helpers find fragments, lists and rows without
 * depending on what the ListView has laid out.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.mivonix.immobiliarevr.activity.DetailActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.fragment.FragmentProgettiCondivisi;
import it.mivonix.immobiliarevr.fragment.FragmentProgettiSync;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the user's server projects, search, detail, and sharing by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MyProjectsTest {
    @Before
    public void setUp() throws Exception {
        TestSetup.webService();
        new BaseSharedPreferences(RuntimeEnvironment.getApplication()).setWelcomeShowed(true);
    }

    @Test
    public void listSearchDetailAndShare() throws Exception {
        // login returns a new MainActivity built from the intent the login screen started.
        MainActivity main = login("mario.rossi@example.com", "mario2018");
        ListView list = tab(main, R.id.nav_progetti, FragmentProgettiSync.class);
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 3);
        // row builds each row from the adapter, so position 2 can be read even if it is not laid
        // out.
        assertEquals("Bilocale Navigli", title(list, 2));

        search(main, "VILLA");
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Villa con giardino", title(list, 0));
        // Clearing the query brings back all three projects.
        search(main, "");
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 3);

        // the detail shows the project's view points from the server
        row(list, 0).findViewById(R.id.card).performClick();
        // The detail is started for a result, so its intent comes from the for-result queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Attico in centro", ((TextView) detail.findViewById(R.id.detail_name)).getText().toString());
        ListView points = detail.findViewById(R.id.detail_view_points);
        TestSetup.waitFor(() -> points.getAdapter().getCount() == 2);
        // The items of the view point adapter are the names themselves.
        assertEquals("Soggiorno", points.getAdapter().getItem(0));

        // a bad e-mail is asked again; a good one shares with the named account
        share(list, 0, "giulia");
        // giulia is not an e-mail: a toast appears and the dialog stays, so it is dismissed here.
        assertEquals(getString(R.string.share_email_error), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        share(list, 0, "giulia.bianchi@example.com");
        // The toast names the account the server matched to the e-mail.
        TestSetup.waitFor(() -> "Progetto condiviso con Giulia Bianchi".equals(ShadowToast.getTextOfLatestToast()));

        // sharing again: the server answers 409 and the conflict dialog says so
        share(list, 0, "giulia.bianchi@example.com");
        TestSetup.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                .equals(getString(R.string.share_conflict_title)));

        // an account without names: they are asked first (at least three letters each)
        share(list, 1, "nuovo.utente@example.com");
        TestSetup.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text_first_name) != null);
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) names.findViewById(R.id.edit_text_first_name)).setText("Al");
        ((EditText) names.findViewById(R.id.edit_text_last_name)).setText("Neri");
        names.findViewById(R.id.button_condividi).performClick();
        // Al has two letters, under the three required, so the share is refused with a toast.
        assertEquals(getString(R.string.share_no_name), ShadowToast.getTextOfLatestToast());
        ((EditText) names.findViewById(R.id.edit_text_first_name)).setText(" Anna ");
        // The spaces around Anna are not counted: the toast reads Anna Neri.
        names.findViewById(R.id.button_condividi).performClick();
        TestSetup.waitFor(() -> "Progetto condiviso con Anna Neri".equals(ShadowToast.getTextOfLatestToast()));
        // The names dialog closes once the share goes through.
        assertFalse(names.isShowing());

        // the stand-in now lists project 1 among Giulia's shared projects
        MainActivity giulia = login("giulia.bianchi@example.com", "giulia2018");
        // Giulia sees two shared projects, with the one shared above at position 1.
        ListView shared = tab(giulia, R.id.nav_condivisi, FragmentProgettiCondivisi.class);
        TestSetup.waitFor(() -> shared.getAdapter().getCount() == 2);
        assertEquals("Attico in centro", title(shared, 1));
    }

    @Test
    public void noProjectsMessageOn204() throws Exception {
        MainActivity main = login("mario.rossi@example.com", "mario2018");
        ListView list = tab(main, R.id.nav_progetti, FragmentProgettiSync.class);
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 3);
        // the list reloads for an account without projects: the server answers 204
        login("giulia.bianchi@example.com", "giulia2018");
        // Logging in as Giulia replaces the session; synced then reloads the first main screen's
        // list, and the server answers 204.
        main.synced();
        // The empty message sits next to the list, under the same parent.
        View message = ((View) list.getParent()).findViewById(R.id.layoutMessage);
        TestSetup.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(getString(R.string.no_projects),
                ((TextView) message.findViewById(R.id.textViewBackgroundMessage)).getText().toString());
        assertEquals(0, list.getAdapter().getCount());
    }

    private static void share(ListView list, int position, String email) {
        // Opens the share dialog of that row, types the address and presses share, leaving the
        // checks to the caller.
        row(list, position).findViewById(R.id.button_share).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_email)).setText(email);
        dialog.findViewById(R.id.button_condividi).performClick();
    }

    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Logs in through the login screen and opens the main screen it starts. */
    static MainActivity login(String email, String password) throws Exception {
        // The login screen is not returned; started waits for the MainActivity start it queues.
        LoginTest.logIn(email, password);
        return Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
    }

    /** Waits for the next start of that activity (earlier starts of others are skipped). */
    static Intent started(Class<?> activity) throws Exception {
        // A one-element array lets the lambda hand back the intent it took.
        Intent[] next = new Intent[1];
        // Each poll consumes one started intent, so starts of other activities that come before
        // the wanted one are dropped from the queue.
        TestSetup.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && new ComponentName(RuntimeEnvironment.getApplication(), activity).equals(next[0].getComponent()));
        return next[0];
    }

    /** Selects a bottom navigation section and returns the list of the given fragment in it. */
    static ListView tab(MainActivity main, int item, Class<? extends Fragment> type) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        // Idling lets the selected section's fragment get in place before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return list(main, type);
    }

    /** The list of the shown fragment of that type. */
    static ListView list(MainActivity main, Class<? extends Fragment> type) {
        // The fragment must be present, since find returns null otherwise.
        return find(main.getSupportFragmentManager().getFragments(), type).getView().findViewById(R.id.list_view);
    }

    private static Fragment find(List<Fragment> fragments, Class<? extends Fragment> type) {
        // Depth-first: a direct match wins, otherwise the child fragments of each added fragment
        // are searched in order.
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Types into the search box of the action bar. */
    static void search(MainActivity main, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the menu is rebuilt on the next frame
        MenuItem item = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        // The search view exists only once the item is expanded; the query is set without being
        // submitted.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    /** The row the list's adapter draws at this position. */
    static View row(ListView list, int position) {
        // With a null convert view the adapter builds a fresh row, independent of what the
        // ListView shows.
        return list.getAdapter().getView(position, null, list);
    }

    static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }
}
