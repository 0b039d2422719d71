/*
 * Checks that the main screen starts HelpActivity with a section's layout only on the first visit
 * to home, projects and shared. It also checks that the info menu item starts that help again for
 * the current section, and that HelpActivity shows the given layout until navigated up.
 * helpsStarted drains the activities queued since its last call, so each assertion sees only the
 * starts caused by the steps just before it.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;

import it.mivonix.immobiliarevr.activity.HelpActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 11: home, projects and shared show their help on the first visit only, and from the info item. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Before
    public void webService() throws Exception {
        TestSetup.webService();
    }

    @Before
    public void welcomeAlreadyShown() {
        // The welcome is marked as shown before any activity is built, so the tests start from a
        // user who has seen it.
        new BaseSharedPreferences(RuntimeEnvironment.getApplication()).setWelcomeShowed(true);
    }

    @Test
    public void helpOnFirstVisitOnlyAndFromInfoItem() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The first launch opens home, so setup alone has already started the home help.
        assertEquals(list(R.layout.activity_help_home), helpsStarted(main));

        navigation.setSelectedItemId(R.id.nav_progetti);
        idle();
        assertEquals(list(R.layout.activity_help_projects), helpsStarted(main));
        navigation.setSelectedItemId(R.id.nav_condivisi);
        idle();
        assertEquals(list(R.layout.activity_help_shared), helpsStarted(main));

        // second visits show nothing
        navigation.setSelectedItemId(R.id.nav_home);
        idle();
        navigation.setSelectedItemId(R.id.nav_progetti);
        idle();
        navigation.setSelectedItemId(R.id.nav_condivisi);
        idle();
        // Each section was visited once already, so returning to all three starts nothing.
        assertEquals(list(), helpsStarted(main));

        // the info item always shows the section's help
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_info));
        assertEquals(list(R.layout.activity_help_shared), helpsStarted(main));
        navigation.setSelectedItemId(R.id.nav_home);
        idle();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_info));
        assertEquals(list(R.layout.activity_help_home), helpsStarted(main));
        // The record of first visits outlives this activity, so the new launch below starts no
        // home help.
        controller.pause().stop().destroy();

        // a new launch does not show the home help again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(list(), helpsStarted(again));
    }

    @Test
    public void helpShowsItsLayoutUntilClosed() {
        // start fires an intent; the next started one is taken from the application and used to
        // build the screen.
        HelpActivity.start(RuntimeEnvironment.getApplication(), Intent.FLAG_ACTIVITY_NEW_TASK, R.layout.activity_help_projects);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The content view holds exactly the one inflated help layout.
        assertEquals(1, ((ViewGroup) help.findViewById(android.R.id.content)).getChildCount());
        assertFalse(help.isFinishing());
        // Navigating up closes the help screen.
        help.onSupportNavigateUp();
        assertTrue(help.isFinishing());
    }

    private static void idle() {
        // Runs the pending main-looper tasks, so starts posted by a tab change are queued before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a list for equality with helpsStarted's result; with no arguments it gives the empty
     * list.
     */
    private static List<Integer> list(Integer... layouts) {
        List<Integer> list = new ArrayList<>();
        for (Integer layout : layouts) list.add(layout);
        return list;
    }

    /** Layouts of the help screens started since the last call. */
    private static List<Integer> helpsStarted(MainActivity main) {
        // Idles first so that starts posted by the last action are queued, then drains the queue.
        // Other activities are dropped, and a help intent without extraLayout yields 0.
        idle();
        ShadowActivity shadow = shadowOf(main);
        List<Integer> layouts = new ArrayList<>();
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(HelpActivity.class.getName())) {
                layouts.add(intent.getIntExtra("extraLayout", 0));
            }
        }
        return layouts;
    }
}
