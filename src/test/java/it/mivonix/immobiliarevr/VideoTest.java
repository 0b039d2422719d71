/*
 * Exercises VideoActivity and the home list that launches it. A downloaded copy is played at once
 * when its stored date matches the server's; otherwise a dialog offers to play the old copy or to
 * update it. VideoActivity serves a project folder through a local HTTP server, copying missing
 * files from the assets and refusing paths outside the folder. In landscape the viewer goes full
 * screen and hides the action bar. Preferences keyed by project id hold each copy's date, and the
 * helpers get, read and held reach the local server and inspect the process's open files.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.VideoActivity;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xwalk.core.XWalkView;

/** Job 12 (and the downloaded-copy branch of job 3): the VR viewer and its local server. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private final BaseSharedPreferences prefs = new BaseSharedPreferences(RuntimeEnvironment.getApplication());
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void webService() throws Exception {
        TestSetup.webService();
        prefs.setWelcomeShowed(true);
    }

    @Test
    public void homeAsksToUpdateOnlyWhenServerCopyIsNewer() throws Exception {
        // Project "1" has a copy dated before the server's, so tapping its row must prompt, while
        // project "2" matches.
        prefs.setStringPreference("1", "2018-05-01T00:00:00"); // server: 2018-05-12T18:00:00
        prefs.setStringPreference("2", "2018-06-03T08:15:00"); // server: the same
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view);
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 2);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first-visit help

        // Row 1 is project 2, whose dates agree, so it starts VideoActivity with no dialog.
        card(list, 1).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("key_project_id", 0));

        card(list, 0).performClick();
        // Row 0 starts nothing until the dialog is answered.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.project_update_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // play the old copy
        // Idling lets any work posted by the button's click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("key_project_id", 0));

        card(list, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // update
        // String comparison works because the dates are written year first with fixed-width
        // fields. The old value "2018-05-01T00:00:00" sorts below "2018-05-13", so the wait ends
        // only once the update has stored a later date.
        TestSetup.waitFor(() -> prefs.getStringPreference("1").compareTo("2018-05-13") > 0);
        // The update downloads the project files into filesDir/1/test_video.
        assertTrue(new File(files, "1/test_video/viewpoint1.png").isFile());
        card(list, 0).performClick();
        // After the update the dates no longer differ, so a tap starts playback directly.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("key_project_id", 0));
    }

    /**
     * Builds a fresh row from the adapter, with no view to reuse, and returns its card, whose
     * click handler the tests fire.
     */
    private static View card(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.card);
    }

    @Test
    public void localServerServesProjectFolderFillsFromAssetsAndRefusesOutside() throws Exception {
        // The folder holds only background.png, so tour.html can only come from the assets.
        File folder = new File(files, "1/test_video");
        folder.mkdirs();
        Files.write(new File(folder, "background.png").toPath(), new byte[]{1, 2, 3});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("key_project_id", 1);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        try {
            String url = ((XWalkView) controller.get().findViewById(R.id.web_view)).getUrl();
            assertTrue(url, url.startsWith("http://") && url.endsWith("/test_video/tour.html"));
            String root = url.substring(0, url.length() - "/test_video/tour.html".length());

            // tour.html is missing: copied from the assets, then served
            assertFalse(new File(folder, "tour.html").exists());
            InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("test_video/tour.html");
            byte[] tour = read(asset);
            assertArrayEquals(tour, get(url, 200));
            assertArrayEquals(tour, Files.readAllBytes(new File(folder, "tour.html").toPath()));
            // Polls up to 200 × 10 ms, about 2 s, for the copied file to be closed, since closing
            // may come after the response.
            for (int i = 0; i < 200 && held(new File(folder, "tour.html")); i++) Thread.sleep(10);
            assertFalse(held(new File(folder, "tour.html")));  // and closed once written
            // a file of the project folder is served as it is
            assertArrayEquals(new byte[]{1, 2, 3}, get(root + "/test_video/background.png", 200));
            // outside the project folder: nothing copied, nothing served
            get(root + "/../test_video/tour.html", 403);
            // The "../" request got 403, and it must also not have created a test_video folder
            // directly under filesDir.
            assertFalse(new File(files, "test_video").exists());
        } finally {
            // Tears the activity down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    /** Whether this process still has the file open. */
    private static boolean held(File file) throws Exception {
        // Each entry in /proc/self/fd is a symbolic link to a file the process has open. The
        // target is compared with the canonical path so that symlinked directories still match.
        // This only works on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // A descriptor closed between listing and reading makes readSymbolicLink throw, and
            // that descriptor is skipped.
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) return true;
            } catch (IOException closed) {
            }
        }
        return false;
    }

    private static byte[] get(String url, int expectedCode) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure names the request.
        assertEquals(url, expectedCode, connection.getResponseCode());
        // Responses other than 200 return null without reading the body.
        return expectedCode == 200 ? read(connection.getInputStream()) : null;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies in 1024-byte chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * The "land" qualifier starts the activity in landscape.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeHidesActionBarUntilPortrait() {
        // A key_url extra makes the viewer load that address directly instead of a local project.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("key_url", "https://vr.example/tour.html");
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity video = controller.get();
        XWalkView web = video.findViewById(R.id.web_view);
        assertEquals("https://vr.example/tour.html", web.getUrl());
        assertFalse(video.getSupportActionBar().isShowing());
        assertEquals(View.GONE, video.findViewById(R.id.rotate_phone).getVisibility());
        // Masks one bit, so other system UI flags may also be set.
        assertTrue((web.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        Configuration portrait = new Configuration(video.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // assertSame then checks that the same instance survives the change, meaning the activity
        // handles orientation itself.
        controller.configurationChange(portrait);
        assertSame(video, controller.get()); // handled in place, not recreated
        assertTrue(video.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, video.findViewById(R.id.rotate_phone).getVisibility());
        // In portrait every system UI flag is cleared, not only the full-screen one.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, web.getSystemUiVisibility());
        controller.pause().stop().destroy();
    }
}
