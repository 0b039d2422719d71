/*
 * Opens the main screen against the test web service and checks that the home list shows two
 * public projects and that the search filters them without regard to case. It also checks that
 * opening one starts VideoActivity on the project's tour URL, which loads in the web view with no
 * zip saved locally.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.VideoActivity;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

/** Job 3: home lists the public projects, filters them by the search, streams the one opened. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private String domain;

    @Before
    public void setUp() throws Exception {
        TestSetup.webService();
        // Read after webService; every expected tour URL is built on it.
        domain = System.getProperty("ws.domain");
        new BaseSharedPreferences(RuntimeEnvironment.getApplication()).setWelcomeShowed(true);
    }

    @Test
    public void publicListSearchAndOpenStreamed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view);
        // Loading is asynchronous, so the test waits for the adapter count instead of asserting at
        // once.
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Attico in centro", title(list, 0));
        assertEquals("Villa con giardino", title(list, 1));

        MenuItem search = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("VILLA", false);
        // VILLA in capitals still matches Villa con giardino.
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Villa con giardino", title(list, 0));

        shadowOf(main).getNextStartedActivity(); // the home help of the first visit
        list.getChildAt(0).findViewById(R.id.card).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(domain + "/vr/2/tour.html", video.getStringExtra("key_url"));

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        assertEquals(domain + "/vr/2/tour.html", ((XWalkView) player.findViewById(R.id.web_view)).getUrl());
        // The tour is streamed from the URL, so no 2.zip appears in the files dir.
        assertFalse(new File(main.getFilesDir(), "2.zip").exists());
    }

    private static String title(ListView list, int row) {
        // populateItems lays out the rows so getChildAt can find them.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }
}
