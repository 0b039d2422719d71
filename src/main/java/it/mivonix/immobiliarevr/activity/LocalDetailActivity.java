/*
 * Lists the view points stored on the device for one local project, whose id comes from the start
 * intent, and lets the user add more through ProjectActivity's camera flow or sync the project.
 * getViewPoints refills the shared viewPoints list from the database and notifies the adapter,
 * which reads that same list. It runs at creation, after the add flow returns and after a failed
 * sync. Adding and syncing both set RESULT_OK so the starting fragment can reload. One progress
 * dialog is built in onCreate and reused by every sync.
 */
package it.mivonix.immobiliarevr.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.model.LocalAsset;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.LocalViewPoint;
import it.mivonix.immobiliarevr.utils.CallableHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a project that is not synced yet: its view points with their first picture. More view
 * points can be added through the camera flow, and the project can be synced, after which it is
 * deleted from the device.
 */
public class LocalDetailActivity extends AppCompatActivity {

    private static final String EXTRA_NAME = "extraName";
    private static final String EXTRA_ID = "extraID";
    /**
     * Matches the add flow's result in onActivityResult; no other request is sent from here.
     */
    private static final int ADD_VIEW_POINTS_REQUEST_CODE = 734;

    /**
     * Read from the intent, and 0 when the extra is absent. It is the filter for the view point
     * query and the key for LocalProject.findById.
     */
    private long projectID;
    /**
     * Final, so the adapter always reads this same list; getViewPoints clears and refills it
     * rather than replacing it.
     */
    private final List<LocalViewPoint> viewPoints = new ArrayList<>();
    private BaseAdapter mAdapter;
    private ApiClient mApiClient;
    private ProgressDialog mUploadProgressDialog;

    /**
     * The id is unboxed with longValue, so a null id throws before the activity starts. Starting
     * through the fragment sends the result to that fragment's onActivityResult.
     */
    public static void start(final Fragment fragment, final int flags, final int requestCode, final String name, final Long id) {
        final Intent intent = new Intent(fragment.getContext(), LocalDetailActivity.class);
        intent.addFlags(flags);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_ID, id.longValue());
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_detail);

        setTitle(getIntent().getStringExtra(EXTRA_NAME));
        projectID = getIntent().getLongExtra(EXTRA_ID, 0);
        mApiClient = new ApiClient(this);

        // Not cancelable, so it stays up until one of the sync callbacks dismisses it.
        mUploadProgressDialog = new ProgressDialog(this);
        mUploadProgressDialog.setMessage(getResources().getString(R.string.sync_in_progress));
        mUploadProgressDialog.setIndeterminate(true);
        mUploadProgressDialog.setCancelable(false);

        // Must be created before getViewPoints runs below, since getViewPoints calls
        // notifyDataSetChanged on it.
        mAdapter = new ViewPointAdapter();
        ((ListView) findViewById(R.id.local_detail_view_points)).setAdapter(mAdapter);

        findViewById(R.id.local_detail_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // No extra flags. Passing projectID makes the new view points belong to this
                // project.
                ProjectActivity.addViewPoints(LocalDetailActivity.this, 0, ADD_VIEW_POINTS_REQUEST_CODE, projectID);
            }
        });

        findViewById(R.id.local_detail_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sync();
            }
        });

        getViewPoints();
    }

    private void getViewPoints() {
        viewPoints.clear();
        // Sugar ORM query on the project column with the id as a string, e.g. projectID 12 gives
        // "project=?" with "12".
        viewPoints.addAll(LocalViewPoint.find(LocalViewPoint.class, "project=?", Long.toString(projectID)));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so even a cancelled add flow reloads the list and reports
        // RESULT_OK.
        if (requestCode == ADD_VIEW_POINTS_REQUEST_CODE) {
            // The caller reloads its lists on return.
            setResult(RESULT_OK);
            getViewPoints();
        }
    }

    /**
     * Syncs this project only, as FragmentHome does for a new one: deleted on success, kept on
     * failure.
     */
    private void sync() {
        // Set before the upload, so the caller reloads whether the sync succeeds or fails.
        setResult(RESULT_OK);

        final LocalProject project = LocalProject.findById(LocalProject.class, projectID);
        mUploadProgressDialog.show();
        mApiClient.sync(new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                // On success the local project is removed from the device. The dialog is not
                // cancelable, so the activity closes only through its button.
                project.delete();
                mUploadProgressDialog.dismiss();
                new AlertDialog.Builder(LocalDetailActivity.this)
                        .setMessage(R.string.sync_ok_message)
                        .setPositiveButton(R.string.sync_ok_dismiss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
                return super.call();
            }
        }, new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                mUploadProgressDialog.dismiss();
                new AlertDialog.Builder(LocalDetailActivity.this)
                        .setTitle(R.string.sync_not_ok_title)
                        .setMessage(R.string.sync_not_ok_message)
                        .setPositiveButton(R.string.sync_not_ok_dismiss, null)
                        .create().show();
                // On failure the project is kept, and the list is reloaded to show what is still
                // on the device.
                getViewPoints();
                return super.call();
            }
        }, mUploadProgressDialog, project);
    }

    /**
     * One row per view point: its name and its first picture, in the project list's row layout.
     */
    private class ViewPointAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return viewPoints.size();
        }

        @Override
        public LocalViewPoint getItem(final int position) {
            return viewPoints.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The database id of the view point, unboxed from the Long that getId returns.
            return getItem(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when there is none to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_list_item, parent, false);
            }

            final LocalViewPoint viewPoint = getItem(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(viewPoint.getName());

            final ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
            // A view point without a picture gives null. Its cover is then cleared so a recycled
            // row does not keep the previous row's picture.
            final LocalAsset asset = viewPoint.firstAsset();
            if (asset != null) {
                // Loads the picture straight from its local file path.
                Glide.with(LocalDetailActivity.this).load(new File(asset.getPath())).centerCrop().into(cover);
            } else {
                cover.setImageDrawable(null);
            }
            return convertView;
        }
    }
}
