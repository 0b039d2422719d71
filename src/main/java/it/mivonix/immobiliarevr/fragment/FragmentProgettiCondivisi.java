/*
 * Lists the projects shared with the user, fetched from the API with the stored session token, and
 * lets each row be downloaded, deleted, played or shared through ProjectInteractionListener
 * callbacks from ProjectAdapter. mListaProgetti is the list the adapter shows: the fetch callback
 * replaces its contents and notifies the adapter, and the search view filters through the
 * adapter's filter. Downloads go through ApiClient.downloadResources with this fragment as
 * UnzipCallbacks, so onUnzipEnded refreshes the rows. Playback uses the local copy by project ID,
 * after offering an update when DateUtils says the server copy is newer, or the remote VR URL when
 * the project is not downloaded.
 */
package it.mivonix.immobiliarevr.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.HelpActivity;
import it.mivonix.immobiliarevr.activity.VideoActivity;
import it.mivonix.immobiliarevr.adapter.ProjectAdapter;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.model.Project;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.CallableArrayList;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.DateUtils;
import it.mivonix.immobiliarevr.utils.ProjectInteractionListener;
import it.mivonix.immobiliarevr.utils.UnzipCallbacks;
import it.mivonix.immobiliarevr.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentProgettiCondivisi extends Fragment implements ProjectInteractionListener, UnzipCallbacks, SearchView.OnQueryTextListener {

    public static final String TAG = FragmentProgettiCondivisi.class.getSimpleName();

    /**
     * Default-preferences key recording that the shared-projects help was already shown.
     */
    private static final String PREF_HELP_SHARED_STARTED = "prefHelpSharedStarted";

    @BindView(R.id.list_view)
    ListView mListViewProgetti;

    /**
     * The same list instance is given to the adapter in onCreate, so it has to be changed in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    private List<Project> mListaProgetti;
    private ProjectAdapter mProjectAdapter;
    private ApiClient mApiClient;
    private BaseSharedPreferences mPrefs;

    private ProgressDialog mDownloadProgressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApiClient = new ApiClient(getActivity());
        mPrefs = new BaseSharedPreferences(getActivity());
        mListaProgetti = new ArrayList<>();
        mProjectAdapter = new ProjectAdapter(getActivity(), mListaProgetti, this, true, true);
        // The download dialog is configured once per fragment instance, with a horizontal bar, and
        // it cannot be dismissed with the back key.
        mDownloadProgressDialog = new ProgressDialog(getActivity());
        mDownloadProgressDialog.setMessage(getResources().getString(R.string.project_download_in_progress));
        mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadProgressDialog.setCancelable(false);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_with_research, menu);
        inflater.inflate(R.menu.menu_with_info, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The cast requires the search item's action view to be a support SearchView.
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.action_info) {

            // Unlike onActivityCreated, the info item opens the help every time it is chosen.
            HelpActivity.start(getContext(), 0, R.layout.activity_help_shared);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_progetti_condivisi, container, false);
        ButterKnife.bind(this, rootView);
        // The adapter comes from onCreate, so it and its list survive when the view is rebuilt.
        mListViewProgetti.setAdapter(mProjectAdapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Projects are requested again each time the view is created, for example when the
        // fragment comes back from the back stack.
        getProjects();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag is stored before starting the help, so it opens automatically only the first
        // time.
        if (!prefs.getBoolean(PREF_HELP_SHARED_STARTED, false)) {
            prefs.edit().putBoolean(PREF_HELP_SHARED_STARTED, true).apply();

            HelpActivity.start(getContext(), 0, R.layout.activity_help_shared);
        }
    }

    private void getProjects(){
        CallableArrayList funcOk = new CallableArrayList(){
            @Override
            public Void call() throws Exception {
                // The old rows are replaced wholesale: three old projects and two received leave
                // two.
                List<Project> lista = this.getArray();
                if(!mListaProgetti.isEmpty()){
                    mListaProgetti.clear();
                }
                mListaProgetti.addAll(lista);
                mProjectAdapter.notifyDataSetChanged();

                return super.call();
            }
        };
        // The request uses the session token kept in BaseSharedPreferences.
        mApiClient.getSharedProjects(mPrefs.getSessionToken(), funcOk);
    }

    @Override
    public void onDonwloadPremuto(int posizione){
        // The position is resolved through the adapter, so it refers to the row as displayed.
        Project projectCliccato = (Project)mProjectAdapter.getItem(posizione);
        String url = projectCliccato.getAttachmentUrl();
        // The download is keyed by the project ID as a string, the same key used for the
        // local-date preference.
        if(thereIsFreeSpace(projectCliccato.getAttachmentSize())) {
            mApiClient.downloadResources(url, "" + projectCliccato.getProjectID(), this);
        } else {
            Utils.showAlertDialog(
                    getActivity(),
                    getResources().getString(R.string.generic_attention_title),
                    getResources().getString(R.string.no_space_on_disk_message)
            );
        }
    }

    private boolean thereIsFreeSpace(long fileSizeInBytes){
        // Compares the free space of the app's internal files directory; the test is strict, so
        // 100 bytes free for a 100-byte attachment refuses the download.
        long freeBytesInternalMemory = (new File(getActivity().getFilesDir().getAbsoluteFile().toString())).getFreeSpace();
        return freeBytesInternalMemory > fileSizeInBytes;
    }

    @Override
    public void onDeletePremuto(final int posizione){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage(R.string.dialog_message_cancel_project);
        alertDialogBuilder.setNegativeButton(R.string.dialog_message_cancel_project_negative, null);
        alertDialogBuilder.setPositiveButton(R.string.dialog_message_cancel_project_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Removes the project's directory and its stored date preference. The row stays in
                // the list, and notifyDataSetChanged redraws it so the adapter can reflect the
                // removed files.
                Project clickedProject = (Project)mProjectAdapter.getItem(posizione);
                File projectDirectory = Utils.getProjectLocation(getActivity(), clickedProject.getProjectID());
                deleteRecursive(projectDirectory);

                mPrefs.removePreference("" + clickedProject.getProjectID());
                mProjectAdapter.notifyDataSetChanged();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // cancella il file, o la cartella con tutto il suo contenuto
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @Override
    public void onPlayPremuto(int posizione){
        final Project projectCliccato = (Project)mProjectAdapter.getItem(posizione);
        if(Utils.isProjectDownloaded(getContext(),  "" + projectCliccato.getProjectID())){
            final String url = projectCliccato.getAttachmentUrl();
            String dataLastUpdateOnServer = projectCliccato.getAttachmentDateLastMod();
            // The local preference holds the modification date stored for the downloaded copy,
            // under the project ID.
            String dataLastUpdateLocale = mPrefs.getStringPreference("" + projectCliccato.getProjectID());

            // With a newer server copy, the positive button downloads again without playing, and
            // the negative button plays the current local copy.
            if(DateUtils.mustUpdateThisProject(dataLastUpdateLocale, dataLastUpdateOnServer)){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setMessage(R.string.project_update_message);
                alertDialogBuilder.setNegativeButton(R.string.project_update_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playProject(projectCliccato.getProjectID());
                    }
                });
                alertDialogBuilder.setPositiveButton(R.string.project_update_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The outer instance is named explicitly because inside the listener
                        // "this" is the click listener, not the UnzipCallbacks.
                        mApiClient.downloadResources(url, "" + projectCliccato.getProjectID(), FragmentProgettiCondivisi.this);
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                playProject(projectCliccato.getProjectID());
            }

        } else {
            // non è scaricato: si riproduce dall'URL del progetto
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            // The remote case passes the VR URL under KEY_URL, while playProject passes only the
            // ID under KEY_PROJECT_ID.
            intent.putExtra(Constants.KEY_URL, projectCliccato.getVrURL());
            startActivity(intent);
        }

    }

    private void playProject(int projectId){
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra(Constants.KEY_PROJECT_ID, projectId);
        startActivity(intent);
    }

    @Override
    public void onSharePremuto(int posizione){
        Project projectCliccato = (Project)mProjectAdapter.getItem(posizione);
        // The subject carries the formatted name and VR URL, the text carries the background URL,
        // and the chooser has no title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text,projectCliccato.getName(), projectCliccato.getVrURL()));
        intent.putExtra(Intent.EXTRA_TEXT, projectCliccato.getBackgroundUrl());
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void onUnzipStarted() {

    }

    @Override
    public void onUnzipEnded(String projectId) {
        // Any finished unzip refreshes every row; the project ID is not used.
        mProjectAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit and each text change filter alike; returning false leaves SearchView's default
        // submit handling in place.
        mProjectAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mProjectAdapter.getFilter().filter(newText);
        return false;
    }
}
