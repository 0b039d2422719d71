/*
 * Asks for a new project's name and address and saves them as a LocalProject. The project id is
 * sent back to ProjectActivity through newProjectIntent, which is built from this activity's own
 * launching intent.
 */
package it.mivonix.immobiliarevr.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.utils.Utils;

/**
 * First step of ProjectActivity: asks the new project's name and address, saves it as a local
 * project and returns its id through ProjectActivity.newProjectIntent. Back cancels the flow.
 */
public class NewProjectActivity extends AppCompatActivity {

    private EditText name;
    private EditText address;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_project);

        name = (EditText) findViewById(R.id.new_project_name);
        address = (EditText) findViewById(R.id.new_project_address);

        findViewById(R.id.new_project_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                save();
            }
        });
    }

    private void save() {
        // Trimmed, so a name made only of spaces counts as empty and is refused.
        final String projectName = name.getText().toString().trim();

        if (projectName.isEmpty()) {
            Utils.showAlertDialog(this, getString(R.string.generic_attention_title), getString(R.string.new_project_empty_name));
            return;
        }

        // The address is optional and may be empty after trimming.
        final LocalProject project = new LocalProject(projectName, address.getText().toString().trim());
        project.save();

        // save must come first, because Sugar ORM assigns the id that project.getId returns only
        // on save.
        setResult(RESULT_OK, ProjectActivity.newProjectIntent(getIntent(), project.getId()));
        finish();
    }
}
