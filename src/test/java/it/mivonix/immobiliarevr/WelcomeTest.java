/*
 * Covers the first launch. MainActivity, while the welcome is not recorded as shown, records it,
 * starts WelcomeActivity in a new cleared task and finishes. The welcome's three-page pager moves
 * a dot indicator, and its done button on the last page starts LoginActivity the same way. settle
 * drives the pager's animated scroll by advancing the paused looper clock, and assertDot reads
 * which drawable each dot came from. A second test checks the pager and done button still answer
 * after the activity is recreated.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;

import it.mivonix.immobiliarevr.activity.LoginActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.WelcomeActivity;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: first launch shows the three welcome pages; done on the last one goes on to login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before
    public void webService() throws Exception {
        TestSetup.webService();
    }

    /**
     * Intent flags are masked with this constant, so other flags may also be set.
     */
    private static final int NEW_CLEARED_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void firstLaunchWelcomePagesThenLogin() {
        // first launch: the welcome is recorded as shown and started in a new cleared task
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Only create() was run, and the welcome intent is already started by then.
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(NEW_CLEARED_TASK, welcome.getFlags() & NEW_CLEARED_TASK);
        assertTrue(main.isFinishing());
        assertTrue(new BaseSharedPreferences(RuntimeEnvironment.getApplication()).isWelcomeShowed());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        LinearLayout points = activity.findViewById(R.id.points);
        assertEquals(3, pager.getAdapter().getCount());
        assertDot(points, 0);

        settle(pager, 1);
        assertDot(points, 1);
        // Nothing is started on the middle page.
        assertNull(shadowOf(activity).getNextStartedActivity());

        settle(pager, 2);
        assertDot(points, 2);
        activity.findViewById(R.id.help_done).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(NEW_CLEARED_TASK, login.getFlags() & NEW_CLEARED_TASK);

        // a later launch no longer shows the welcome
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        // The preference now holds the shown flag, so a second MainActivity stays open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void pagesStillAnswerAfterRecreation() {
        Intent welcome = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).addFlags(NEW_CLEARED_TASK);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        settle(controller.get().findViewById(R.id.pager), 2);
        // recreate goes through saved state as a rotation would, rebuilding the pager on page 2.
        controller.recreate();  // rotated on the last page
        WelcomeActivity activity = controller.get();
        settle(activity.findViewById(R.id.pager), 1);
        settle(activity.findViewById(R.id.pager), 2);
        activity.findViewById(R.id.help_done).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Scrolls to the page as a swipe would, until the pager is idle again. */
    private static void settle(ViewPager pager, int page) {
        pager.setCurrentItem(page, true);
        // 100 steps of 20 ms give the scroll 2 s of clock, and computeScroll is called by hand
        // after each step to advance the scroller.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
        // Fails if 2 s was not enough for the pager to land on the page.
        assertEquals(page, pager.getCurrentItem());
    }

    private static void assertDot(LinearLayout points, int on) {
        // Checks exactly three dots, one per page.
        for (int i = 0; i < 3; i++) {
            // getCreatedFromResId gives the resource the drawable was made from, so a dot's state
            // is read by resource id, not by pixels.
            int res = shadowOf(((ImageView) points.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals("dot " + i, i == on ? R.drawable.help_point_on : R.drawable.help_point_off, res);
        }
    }
}
