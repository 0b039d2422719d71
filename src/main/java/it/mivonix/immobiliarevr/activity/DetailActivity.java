/*
 * Reads a Project from the JSON extra, fills the views and asks ApiClient for the project's view
 * point names. Add saves a LocalProject tied to the server id and passes its Sugar id to
 * ProjectActivity. When that flow returns RESULT_OK, the local project is looked up by the id in
 * the result, then synced while a non-cancelable progress dialog is shown. Success deletes it and
 * reloads the list; failure only shows an alert.
 */
package it.mivonix.immobiliarevr.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.NewViewPoint;
import it.mivonix.immobiliarevr.model.Project;
import it.mivonix.immobiliarevr.utils.CallableHashMap;
import it.mivonix.immobiliarevr.utils.Constants;

import java.util.List;

/**
 * Shows one of the user's server projects: name, description, cover and its view points. Play
 * streams its VR URL; adding view points runs the camera flow on a local project tied to this
 * server project and syncs it when the flow ends.
 */
public class DetailActivity extends AppCompatActivity {

    private static final String EXTRA_PROJECT = "extraProject";
    /**
     * Ties the ProjectActivity result to the check in onActivityResult.
     */
    private static final int ADD_VIEW_POINTS_REQUEST_CODE = 733;

    private Project project;
    private ApiClient mApiClient;
    private ArrayAdapter<String> mViewPointsAdapter;
    private ProgressDialog mUploadProgressDialog;

    /**
     * Project is a plain holder, so it travels as JSON.
     */
    public static void start(final Fragment fragment, final int flags, final int requestCode, final Project project) {
        final Intent intent = new Intent(fragment.getContext(), DetailActivity.class);
        intent.addFlags(flags);
        // onCreate parses this back with Gson, so each Project field it reads must survive the
        // JSON round trip.
        intent.putExtra(EXTRA_PROJECT, new Gson().toJson(project));
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        // Expects the extra written by start.
        project = new Gson().fromJson(getIntent().getStringExtra(EXTRA_PROJECT), Project.class);
        mApiClient = new ApiClient(this);

        mUploadProgressDialog = new ProgressDialog(this);
        mUploadProgressDialog.setMessage(getResources().getString(R.string.sync_in_progress));
        mUploadProgressDialog.setIndeterminate(true);
        // Not cancelable, so it stays up for the whole sync; only the two sync callbacks dismiss
        // it.
        mUploadProgressDialog.setCancelable(false);

        setTitle(project.getName());
        ((TextView) findViewById(R.id.detail_name)).setText(project.getName());
        ((TextView) findViewById(R.id.detail_desc)).setText(project.getDescription());
        Glide.with(this).load(project.getBackgroundUrl()).centerCrop().into((ImageView) findViewById(R.id.detail_cover));

        // Starts empty and is filled by getViewPoints.
        mViewPointsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.detail_view_points)).setAdapter(mViewPointsAdapter);

        findViewById(R.id.detail_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(DetailActivity.this, VideoActivity.class);
                intent.putExtra(Constants.KEY_URL, project.getVrURL());
                startActivity(intent);
            }
        });

        findViewById(R.id.detail_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The new view points go into a local project that already has the server id and
                // is not local, so the sync adds them to this project instead of creating one.
                final LocalProject localProject = new LocalProject(project.getName(), project.getDescription());
                localProject.setPrgProgetto(project.getProjectID());
                localProject.setLocal(false);
                // Saved first, because Sugar assigns the id passed below only on save.
                localProject.save();
                ProjectActivity.addViewPoints(DetailActivity.this, 0, ADD_VIEW_POINTS_REQUEST_CODE, localProject.getId());
            }
        });

        getViewPoints();
    }

    private void getViewPoints() {
        // The second CallableHashMap overrides nothing, so that path only runs the base call.
        mApiClient.getViewPoints(project.getProjectID(), new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                // Clearing first means a reload after a sync replaces the names instead of
                // appending them.
                mViewPointsAdapter.clear();
                // The view points arrive in the callback's map under KEY_API_DATA, and the cast
                // assumes a list of NewViewPoint.
                for (NewViewPoint viewPoint : (List<NewViewPoint>) getHashMap().get(Constants.KEY_API_DATA)) {
                    mViewPointsAdapter.add(viewPoint.Name);
                }
                return super.call();
            }
        }, new CallableHashMap());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result code is ignored here.
        if (requestCode == ADD_VIEW_POINTS_REQUEST_CODE && resultCode == RESULT_OK) {
            // The caller reloads its lists on return.
            setResult(RESULT_OK);

            // Looked up again by the id that ProjectActivity returns in the result intent.
            final LocalProject localProject = LocalProject.findById(LocalProject.class, ProjectActivity.projectID(data));
            // Shown before the sync starts; it is also passed to sync.
            mUploadProgressDialog.show();
            mApiClient.sync(new CallableHashMap() {
                @Override
                public Void call() throws Exception {
                    // Kept on failure, so the not-synced tab can sync it later.
                    localProject.delete();
                    mUploadProgressDialog.dismiss();
                    new AlertDialog.Builder(DetailActivity.this)
                            .setMessage(R.string.sync_ok_message)
                            .setPositiveButton(R.string.sync_ok_dismiss, null)
                            .create().show();
                    // Reloads so that the newly synced view points appear in the list.
                    getViewPoints();
                    return super.call();
                }
            }, new CallableHashMap() {
                @Override
                public Void call() throws Exception {
                    mUploadProgressDialog.dismiss();
                    new AlertDialog.Builder(DetailActivity.this)
                            .setTitle(R.string.sync_not_ok_title)
                            .setMessage(R.string.sync_not_ok_message)
                            .setPositiveButton(R.string.sync_not_ok_dismiss, null)
                            .create().show();
                    return super.call();
                }
            }, mUploadProgressDialog, localProject);
        }
    }
}
