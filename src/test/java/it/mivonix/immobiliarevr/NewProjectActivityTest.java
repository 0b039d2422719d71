/*
 * Drives the new-project screen under Robolectric. Each test opens it with an extra, fills the
 * name and address fields and presses save. It then checks the alert, the finishing state, the
 * result intent and the stored LocalProject rows. One case rejects a name of only spaces and saves
 * nothing; the other saves a padded name trimmed and hands back the new row's id.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import it.mivonix.immobiliarevr.activity.NewProjectActivity;
import it.mivonix.immobiliarevr.activity.ProjectActivity;
import it.mivonix.immobiliarevr.model.LocalProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** First step of a new project (job 6): name and address are saved as a local project. */
@RunWith(RobolectricTestRunner.class)
public class NewProjectActivityTest {

    /**
     * The extra is a marker: the save test expects the activity to copy it into its result intent,
     * so dropping it while building the result fails that assertion.
     */
    private NewProjectActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewProjectActivity.class);
        intent.putExtra("carried", "along");
        return Robolectric.buildActivity(NewProjectActivity.class, intent).setup().get();
    }

    @Test
    public void emptyNameGivesMessageAndSavesNothing() {
        NewProjectActivity activity = open();
        ((EditText) activity.findViewById(R.id.new_project_name)).setText("   ");
        ((EditText) activity.findViewById(R.id.new_project_address)).setText("Via Roma 1");
        activity.findViewById(R.id.new_project_save).performClick();

        // A name of only spaces counts as empty, so an alert is shown, the activity stays open and
        // no row is written.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(0, LocalProject.count(LocalProject.class));
    }

    @Test
    public void saveStoresLocalProjectAndReturnsItsId() {
        NewProjectActivity activity = open();
        ((EditText) activity.findViewById(R.id.new_project_name)).setText(" Villa al mare ");
        ((EditText) activity.findViewById(R.id.new_project_address)).setText("Via Roma 1");
        activity.findViewById(R.id.new_project_save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("along", result.getStringExtra("carried"));
        // The result intent carries the new row's id, read back through ProjectActivity.projectID
        // and used to load the row. The name comes back trimmed, while the address matches what
        // was typed.
        LocalProject project = LocalProject.findById(LocalProject.class, ProjectActivity.projectID(result));
        assertEquals("Villa al mare", project.getName());
        assertEquals("Via Roma 1", project.getAddress());
        assertTrue(project.isLocal());
        // A count of exactly one shows that a single click saved a single row.
        assertEquals(1, LocalProject.count(LocalProject.class));
    }
}
