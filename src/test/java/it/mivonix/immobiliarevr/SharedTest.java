package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.VideoActivity;
import it.mivonix.immobiliarevr.fragment.FragmentProgettiCondivisi;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: projects others shared with the user: play streamed, download, play the copy, update. */
@RunWith(RobolectricTestRunner.class)
public class SharedTest {
    @Before
    public void setUp() throws Exception {
        TestSetup.webService();
        new BaseSharedPreferences(RuntimeEnvironment.getApplication()).setWelcomeShowed(true);
    }

    @Test
    public void sharedWithMePlayDownloadUpdate() throws Exception {
        MainActivity main = MyProjectsTest.login("giulia.bianchi@example.com", "giulia2018");
        ListView list = MyProjectsTest.tab(main, R.id.nav_condivisi, FragmentProgettiCondivisi.class);
        TestSetup.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bilocale Navigli", MyProjectsTest.title(list, 0));

        // not downloaded: played from its VR URL
        MyProjectsTest.row(list, 0).findViewById(R.id.card).performClick();
        assertEquals(Constants.WS_DOMAIN + "/vr/3/tour.html", MyProjectsTest.started(VideoActivity.class).getStringExtra("key_url"));

        // the row offers the download; afterwards the tour is on the device and the row offers delete
        View row = MyProjectsTest.row(list, 0);
        assertEquals(View.GONE, row.findViewById(R.id.button_delete).getVisibility());
        row.findViewById(R.id.button_download).performClick();
        TestSetup.waitFor(() -> MyProjectsTest.row(list, 0).findViewById(R.id.button_delete).getVisibility() == View.VISIBLE);
        assertTrue(new File(Utils.getProjectLocation(main, 3), "test_video/tour.html").isFile());

        // the copy is played by project id
        MyProjectsTest.row(list, 0).findViewById(R.id.card).performClick();
        assertEquals(3, MyProjectsTest.started(VideoActivity.class).getIntExtra("key_project_id", 0));

        // a copy older than the server's asks for the update first
        new BaseSharedPreferences(main).setStringPreference("3", "2018-07-01T00:00:00");
        MyProjectsTest.row(list, 0).findViewById(R.id.card).performClick();
        assertEquals(main.getString(R.string.project_update_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
