/*
 * Exercises unsynced local projects end to end against the stubbed web service. After login, home
 * shows a synced tab and a local tab, and the local tab filters by search. A local row opens a
 * detail screen listing its view points. Syncing from there uploads the project, view point and
 * photo, then deletes the local records. Once the detail's result reaches home, both tab lists
 * reload. A second test checks that the refresh still reaches the tabs after the activity is
 * recreated. Helpers write a solid-colour PNG and fetch raw bytes from the stub server.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import it.mivonix.immobiliarevr.activity.LocalDetailActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.fragment.FragmentProgettiNoSync;
import it.mivonix.immobiliarevr.fragment.FragmentProgettiSync;
import it.mivonix.immobiliarevr.model.LocalAsset;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.LocalViewPoint;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: local projects, search, local detail, sync to the server; both tabs refresh on return. */
@RunWith(RobolectricTestRunner.class)
public class NotSyncedTest {
    @Before
    public void setUp() throws Exception {
        // The stub service has to be running before any login. The welcome preference is set for
        // the whole test so home opens directly.
        TestSetup.webService();
        new BaseSharedPreferences(RuntimeEnvironment.getApplication()).setWelcomeShowed(true);
    }

    @Test
    public void localProjectsDetailAndSync() throws Exception {
        MainActivity main = MyProjectsTest.login("mario.rossi@example.com", "mario2018");
        // The photo goes into the app's files dir so the LocalAsset can refer to it by path; its
        // bytes are later compared with what the server stores.
        File photo = png(new File(main.getFilesDir(), "shot.png"), 0xff2040c0);
        LocalProject project = new LocalProject("Casa al lago", "Via del Lago 3, Como");
        project.save();
        LocalViewPoint viewPoint = new LocalViewPoint(project, 2, "Cucina", "Luminosa");
        viewPoint.save();
        new LocalAsset(project, viewPoint, photo.getPath()).save();
        // A second, unrelated local project gives the counts their meaning: two local rows before
        // the sync and one after.
        new LocalProject("Monolocale", "Via Po 1, Torino").save();

        ListView synced = MyProjectsTest.tab(main, R.id.nav_progetti, FragmentProgettiSync.class);
        ListView local = MyProjectsTest.list(main, FragmentProgettiNoSync.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager's page 1 is the local tab. Before any sync there are 2 local rows and 3 synced
        // ones.
        TestSetup.waitFor(() -> local.getAdapter().getCount() == 2 && synced.getAdapter().getCount() == 3);
        MyProjectsTest.search(main, "lago");
        // The search narrows the local tab to the single project matching the term.
        TestSetup.waitFor(() -> local.getAdapter().getCount() == 1);
        assertEquals("Casa al lago", MyProjectsTest.title(local, 0));

        // the local detail lists its view points
        MyProjectsTest.row(local, 0).findViewById(R.id.card).performClick();
        // started returns the intent the row click launched. The same intent is reused at the end
        // to deliver the detail's result back to home.
        Intent intent = MyProjectsTest.started(LocalDetailActivity.class);
        LocalDetailActivity detail = Robolectric.buildActivity(LocalDetailActivity.class, intent).setup().get();
        assertEquals("Casa al lago", detail.getTitle().toString());
        ListView points = detail.findViewById(R.id.local_detail_view_points);
        assertEquals(1, points.getAdapter().getCount());
        assertEquals("Cucina", MyProjectsTest.title(points, 0));

        // sync: project, view point and photo reach the server; the local records are gone
        detail.findViewById(R.id.local_detail_sync).performClick();
        // The sync runs asynchronously, so the test polls until an alert carrying the success
        // message appears.
        TestSetup.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.sync_ok_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler run, which finishes the detail.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertEquals(1, LocalProject.count(LocalProject.class));
        // Only the unrelated project remains locally, and no view point or asset rows survive.
        assertEquals(0, LocalViewPoint.count(LocalViewPoint.class) + LocalAsset.count(LocalAsset.class));
        // On the server, the synced project is read under id 4; its tour page must carry the name,
        // the address and the view point heading.
        String tour = new String(get(Constants.WS_DOMAIN + "/vr/4/tour.html"), "UTF-8");
        assertTrue(tour, tour.contains("Casa al lago") && tour.contains("Via del Lago 3, Como") && tour.contains("<h2>Cucina</h2>"));
        // The uploaded photo must be byte-identical to the local file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), get(Constants.WS_DOMAIN + "/photos/viewpoints/4"));

        // back on the projects: both tabs reload
        MyProjectsTest.search(main, "");
        // The search is cleared first so both lists show every row. receiveResult then feeds home
        // the detail's result code, as on a real return.
        shadowOf(main).receiveResult(intent, shadowOf(detail).getResultCode(), null);
        TestSetup.waitFor(() -> local.getAdapter().getCount() == 1 && synced.getAdapter().getCount() == 4);
        assertEquals("Monolocale", MyProjectsTest.title(local, 0));
        // The newly synced project appears as the fourth synced row.
        assertEquals("Casa al lago", MyProjectsTest.title(synced, 3));
    }

    @Test
    public void tabsRefreshAfterRecreation() throws Exception {
        LoginTest.logIn("mario.rossi@example.com", "mario2018");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MyProjectsTest.started(MainActivity.class)).setup();
        MyProjectsTest.tab(controller.get(), R.id.nav_progetti, FragmentProgettiSync.class);
        // recreate destroys the activity and rebuilds it with restored fragments. Idling lets that
        // restore settle before the local list is looked up on the new instance.
        MainActivity main = controller.recreate().get(); // e.g. rotated: the tabs' fragments are restored
        shadowOf(Looper.getMainLooper()).idle();
        ListView local = MyProjectsTest.list(main, FragmentProgettiNoSync.class);
        new LocalProject("Monolocale", "Via Po 1, Torino").save();
        // Calling synced directly checks that the restored fragments, not the destroyed ones,
        // receive the refresh.
        main.synced(); // as on the return from a detail screen
        TestSetup.waitFor(() -> local.getAdapter().getCount() == 1);
    }

    /** A small solid-colour PNG file. */
    static File png(File file, int argb) throws Exception {
        // TYPE_INT_RGB keeps no alpha, so only the colour bytes of argb are stored. Each of the
        // 40x40 pixels gets the same value.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, argb);
        ImageIO.write(image, "png", file);
        return file;
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until the stream returns -1. Try-with-resources closes the
            // stream even when a read fails.
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }
}
