/*
 * Shows the public project list in a searchable ListView and handles each row's actions: download
 * after a free-space check, deleting the local copy, playing from local files or a remote URL, and
 * sharing. The ApiClient success callback refills mListaProgetti in place, the same list the
 * ProjectAdapter was built on, and then notifies the adapter. The floating button offers a
 * logged-in user with remaining quota two choices: create a project in ProjectActivity, or scan a
 * QR code behind a camera-permission flow whose state lives in BaseSharedPreferences.
 * onActivityResult then opens a scanned project's VR URL or syncs a new local project behind a
 * blocking progress dialog.
 */
package it.mivonix.immobiliarevr.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.HelpActivity;
import it.mivonix.immobiliarevr.activity.LoginActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.ProjectActivity;
import it.mivonix.immobiliarevr.activity.ReadQRCodeActivity;
import it.mivonix.immobiliarevr.activity.VideoActivity;
import it.mivonix.immobiliarevr.adapter.ProjectAdapter;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.Project;
import it.mivonix.immobiliarevr.model.User;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.CallUserListener;
import it.mivonix.immobiliarevr.utils.CallableArrayList;
import it.mivonix.immobiliarevr.utils.CallableHashMap;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.DateUtils;
import it.mivonix.immobiliarevr.utils.ProjectInteractionListener;
import it.mivonix.immobiliarevr.utils.UnzipCallbacks;
import it.mivonix.immobiliarevr.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * è il fragmento che mostra l'elenco di tutti i progetti.
 * implementa il ProjectInteractionListener per la scarica di un progetto
 */
public class FragmentHome extends Fragment implements ProjectInteractionListener, UnzipCallbacks, SearchView.OnQueryTextListener {

    public final static String TAG = FragmentHome.class.getSimpleName();
    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult, so
     * the three values must stay distinct.
     */
    private final int NEW_PROJECT_REQUEST_CODE = 713;
    private final int READ_QR_REQUEST_CODE = 714;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 715;
    /**
     * Key in the default SharedPreferences that records whether the home help screen has already
     * been shown automatically.
     */
    private static final String PREF_HELP_HOME_STARTED = "prefHelpHomeStarted";

    /**
     * Filled by FragmentHome_ViewBinding when onCreateView binds this fragment and cleared when
     * that binding is unbound.
     */
    @BindView(R.id.list_view)
    ListView mListViewProgetti;
    private Unbinder mUnbinder;

    private ApiClient mApiClient;
    /**
     * The same instance is handed to ProjectAdapter in onCreate, so it is always cleared and
     * refilled, never reassigned, or the adapter would keep showing the old list.
     */
    private List<Project> mListaProgetti;
    private ProjectAdapter mProjectAdapter;
    private BaseSharedPreferences mPrefs;
    /**
     * Non-cancelable and indeterminate, so the user cannot leave while a sync runs. Only the sync
     * callbacks in onActivityResult dismiss it.
     */
    private ProgressDialog mUploadProgressDialog;

    /*
         CONSTRUTTORE
     */

    public FragmentHome() {

    }

    /*******************************************************************************************************
     LIFECYCLE
     ********************************************************************************************************/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, before any view exists, because onCreateView sets the adapter and
        // onViewCreated already calls the client.
        mApiClient = new ApiClient(getActivity());
        mPrefs = new BaseSharedPreferences(getActivity());
        mListaProgetti = new ArrayList<>();
        // The fragment passes itself as the ProjectInteractionListener, so the row buttons come
        // back to onDonwloadPremuto, onDeletePremuto, onPlayPremuto and onSharePremuto with the
        // row position.
        mProjectAdapter = new ProjectAdapter(getActivity(), mListaProgetti, this, true, true);

        mUploadProgressDialog = new ProgressDialog(getActivity());
        mUploadProgressDialog.setMessage(getResources().getString(R.string.sync_in_progress));
        mUploadProgressDialog.setIndeterminate(true);
        mUploadProgressDialog.setCancelable(false);

        // If the camera permission is already granted, the stored denial counter and the
        // permanent-denial flag are reset, so askCameraPermission will not send the user to
        // settings needlessly.
        checkIfPermissionsAreAlreadyConfirmed();
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume because the user may return from the app settings page
        // opened by goToSettings with the permission now granted.
        checkIfPermissionsAreAlreadyConfirmed();
    }

    private void checkIfPermissionsAreAlreadyConfirmed() {
        // Only API 23 and above grant permissions at runtime. On older versions the stored denial
        // state is left untouched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (cameraPermissionGranted()) {
                mPrefs.setCameraDeniedCounter(0);
                mPrefs.setCameraPermanentDenied(false);
            }
        }
    }

    /**
     * menu del fragment
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menu resources go into the same menu. The action_search item's action view must be
        // a support SearchView for the cast below to succeed.
        inflater.inflate(R.menu.menu_with_research, menu);
        inflater.inflate(R.menu.menu_with_info, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens the same help layout that onActivityCreated shows on first launch.
        // Other items go to the superclass.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.action_info:
                HelpActivity.start(getContext(), 0, R.layout.activity_help_home);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Binding must come before setAdapter because mListViewProgetti stays null until
        // ButterKnife fills it.
        mUnbinder = ButterKnife.bind(this, rootView);
        mListViewProgetti.setAdapter(mProjectAdapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView binds the new view again.
        mUnbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The projects are fetched each time the view is created, for example when the fragment
        // comes back from the back stack. getProjects clears the list first, so rows are never
        // duplicated.
        getProjects();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag is written before the help starts, so the help opens automatically only once
        // per install, whatever happens afterwards.
        if (!sharedPreferences.getBoolean(PREF_HELP_HOME_STARTED, false)) {
            sharedPreferences.edit().putBoolean(PREF_HELP_HOME_STARTED, true).apply();
            HelpActivity.start(getContext(), 0, R.layout.activity_help_home);
        }
    }

    /*******************************************************************************************************
     METODI
     ********************************************************************************************************/

    /**
     * recupero i progetti dall'API. in caso di successo li inserisco nella lista dei progetti
     */
    private void getProjects() {
        // Success callback for getPublicProjects. The returned projects come from getArray(), and
        // the callback also asks the hosting activity, cast to CallUserListener, to reload the
        // user when a session token exists.
        CallableArrayList funcOk = new CallableArrayList() {
            @Override
            public Void call() throws Exception {

                // se sono loggato ricarico l'utente con resto progetti
                if (!mPrefs.getSessionToken().isEmpty())
                    ((CallUserListener) getActivity()).onCallUser();

                // aggiorno la lista progetti
                List<Project> lista = getArray();
                // Clearing before addAll makes each reload replace the list instead of appending
                // to it. The isEmpty check only skips a needless clear.
                if (!mListaProgetti.isEmpty())
                    mListaProgetti.clear();

                mListaProgetti.addAll(lista);

                // The list changed in place, so the adapter has to be told explicitly to redraw.
                mProjectAdapter.notifyDataSetChanged();
                return super.call();
            }
        };

        // Only a success callback is supplied. The second argument is null, so no failure handler
        // is given here.
        mApiClient.getPublicProjects(funcOk, null);
    }

    /**
     * un progetto è da scaricare: ottengo il progetto cliccato e faccio partire il download
     * attraverso l'apiclient mApiClient.downloadResources(), verifico prima che ci sia spazio sufficiente sul disco
     */
    @Override
    public void onDonwloadPremuto(int posizione) {
        // The position is resolved through the adapter, the same source the clicked row was drawn
        // from, rather than through mListaProgetti.
        Project projectCliccato = (Project) mProjectAdapter.getItem(posizione);
        String url = projectCliccato.getAttachmentUrl();

        // verifico che ci sia spazio sul disco
        if (thereIsFreeSpace(projectCliccato.getAttachmentSize())) {
            // faccio partire il download
            mApiClient.downloadResources(url, "" + projectCliccato.getProjectID(), this);
        } else {
            // When space is insufficient the download is not started at all. The user only sees
            // this alert.
            Utils.showAlertDialog(getActivity(), getResources().getString(R.string.generic_attention_title), getResources().getString(R.string.no_space_on_disk_message));
        }

    }

    /**
     * @param fileSizeInBytes  la dimensione del file che vogliamo scaricare
     * @return true se abbiamo spazio sufficiente per scaricare il file di <b>fileSizeInBytes</b> byte in <b>getFilesDir</b>
     */
    private boolean thereIsFreeSpace(long fileSizeInBytes) {
        // Measures the free space of the filesystem that holds getFilesDir, where downloads are
        // checked against.
        long freeBytesInternalMemory = new File(getActivity().getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
        // The comparison is strict: with 500 MB free and a 500 MB attachment the result is false.
        // Equal counts as not enough.
        return freeBytesInternalMemory > fileSizeInBytes;
    }

    /**
     * chiamato quando si vuole eliminare un project gia scaricato
     *
     * @param posizione posizione del project nella lista
     */
    @Override
    public void onDeletePremuto(int posizione) {

        // The project is deleted only if the user confirms. The negative button has a null
        // listener and simply closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_cancel_project);
        builder.setNegativeButton(R.string.dialog_message_cancel_project_negative, null);
        builder.setPositiveButton(R.string.dialog_message_cancel_project_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is resolved when the user confirms, using the position captured from the
                // outer call.
                Project clickedProject = (Project) mProjectAdapter.getItem(posizione);

                // ricavo la cartella del project
                File projectDirectory = Utils.getProjectLocation(getActivity(), clickedProject.getProjectID());
                // la elimino
                deleteRecursive(projectDirectory);
                // rimuovo la data di aggiornamento e notifico l'adapter
                mPrefs.removePreference("" + clickedProject.getProjectID());
                // Both the project folder and its stored update date are gone, and the adapter is
                // notified so rows redraw from the new state.
                mProjectAdapter.notifyDataSetChanged();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * elimina ricorsiamente tutto il contenuto della cartella dato un file
     *
     * @param fileOrDirectory cartella del project da eliminare
     */
    private void deleteRecursive(File fileOrDirectory) {
        // Depth-first: the children are deleted before their parent, because File.delete removes
        // only empty directories.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        // The boolean result of delete is ignored, so a failed deletion goes unreported.
        fileOrDirectory.delete();
    }

    /**
     * se il progetto cliccato è gia scaricato faccio partire l'activity del video solo se è aggiornato,
     * altrimenti avviso l'utente facendo scegliere se vederlo lo stesso o aggiornare.
     * se non è scaricato apro il video dall'url
     *
     * @param posizione nella lista
     */
    @Override
    public void onPlayPremuto(int posizione) {
        // Declared final so the dialog listeners below can use it after this method returns.
        final Project projectCliccato = (Project) mProjectAdapter.getItem(posizione);

        // se il project è già scaricato in locale
        if (Utils.isProjectDownloaded(getContext(), "" + projectCliccato.getProjectID())) {
            final String url = projectCliccato.getAttachmentUrl();
            final String dataLastUpdateOnServer = projectCliccato.getAttachmentDateLastMod();
            // The local update date is stored under the project ID as its key. onDeletePremuto
            // removes the same key.
            String dataLastUpdateLocale = mPrefs.getStringPreference("" + projectCliccato.getProjectID());

            // se c'è bisogno di aggiornare il progetro avviso l'utente e faccio scegliere se andare avanti o no
            if (DateUtils.mustUpdateThisProject(dataLastUpdateLocale, dataLastUpdateOnServer)) {

                // alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Stale copy: the negative button plays the old local files anyway, and the
                // positive button downloads the attachment again.
                builder.setMessage(R.string.project_update_message);
                builder.setNegativeButton(R.string.project_update_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playProject(projectCliccato.getProjectID());
                    }
                });
                builder.setPositiveButton(R.string.project_update_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // faccio partire il download
                        mApiClient.downloadResources(url, "" + projectCliccato.getProjectID(), FragmentHome.this);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // faccio partire l'activity del video
                playProject(projectCliccato.getProjectID());
            }
        } else {
            // project non scaricato
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            // A project that is not downloaded is streamed from getVrURL under "key_url". Local
            // playback in playProject instead passes "key_project_id", so VideoActivity receives
            // one of the two extras.
            intent.putExtra(Constants.KEY_URL, projectCliccato.getVrURL());
            startActivity(intent);
        }

    }

    /**
     * Starts local playback by project ID. Both the up-to-date case and the choice to keep the old
     * copy in onPlayPremuto use it.
     */
    private void playProject(int projectID) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra(Constants.KEY_PROJECT_ID, projectID);
        startActivity(intent);
    }

    /**
     * condivide il progetto corrispondente alla posizione cliccata
     *
     * @param posizione nella lista
     */
    @Override
    public void onSharePremuto(int posizione) {
        Project projectCliccato = (Project) mProjectAdapter.getItem(posizione);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The formatted share text with the project name and VR URL goes in the subject, and the
        // background image URL goes in the body.
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text, projectCliccato.getName(), projectCliccato.getVrURL()));
        intent.putExtra(Intent.EXTRA_TEXT, projectCliccato.getBackgroundUrl());
        // A chooser with a null title lets the user pick the target app for the share.
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * metodo di UnzipCallback chiamato quando si deve scompattare lo zip
     */
    @Override
    public void onUnzipStarted() {

    }

    /**
     * metodo di UnzipCallback chiamato al termine dello scompattamento: aggiorno la lista
     */
    @Override
    public void onUnzipEnded(String projectId) {
        // After unpacking, the adapter redraws so the row can reflect the newly downloaded
        // project.
        mProjectAdapter.notifyDataSetChanged();
    }

    /**
     * FragmentHome_ViewBinding connects the fab to this method through a debouncing click
     * listener.
     */
    @OnClick(R.id.fab)
    void addClicked() {

        // An empty session token means logged out. The clear-task flags make LoginActivity replace
        // the whole back stack.
        if (mPrefs.getSessionToken().isEmpty()) {
            // in caso si sia deloggati
            Intent intent = new Intent (getContext(), LoginActivity.class);
            intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity (intent);
        } else {
            // caso loggato
            User user = ((MainActivity)getActivity()).mUser;
            // A user that is not yet loaded (null) is handled like one with no remaining projects.
            // For example, getRemainedProjectNr() of 0 shows the quota dialog and nothing else.
            if (user == null || user.getRemainedProjectNr() <= 0) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.no_more_projects_title)
                        .setMessage(R.string.no_more_projects_message)
                        .setPositiveButton(R.string.no_more_projects_dismiss, null)
                        .show();
            } else {
                // The list dialog uses an inline adapter, so each choice can show an icon next to
                // its text.
                new AlertDialog.Builder(getContext())
                        .setAdapter(new BaseAdapter() {

                            // drawables and items are parallel arrays indexed by position. Index 0
                            // is the camera choice and index 1 the QR code choice, and this order
                            // must match the switch in the click listener.
                            @DrawableRes
                            final int[] drawables = new int[]{R.drawable.ic_camera, R.drawable.ic_qrcode};
                            @StringRes
                            final int[] items = new int[]{R.string.add_camera, R.string.add_qrcode};

                            @Override
                            public int getCount() {
                                return items.length;
                            }

                            @Override
                            public Object getItem(int position) {
                                return items[position];
                            }

                            @Override
                            public long getItemId(int position) {
                                return position;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                TextView itemView;
                                // A recycled view is reused only if it is a TextView. Otherwise a
                                // new one is created from the parent's context.
                                if (convertView instanceof TextView) {
                                    itemView = (TextView) convertView;
                                } else {
                                    itemView = new TextView(parent.getContext());
                                }

                                itemView.setCompoundDrawablesWithIntrinsicBounds(drawables[position], 0, 0, 0);
                                itemView.setText(items[position]);
                                itemView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                                // A single dimension serves as the padding on every side and as
                                // the gap between icon and text.
                                int padding = getResources().getDimensionPixelOffset(R.dimen.drawable_pad);
                                itemView.setPadding(padding, padding, padding, padding);
                                itemView.setCompoundDrawablePadding(padding);

                                return itemView;
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 0:
                                        photoClicked();
                                        break;
                                    case 1:
                                        qrcodeClicked();
                                        break;
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * The result comes back to onActivityResult under NEW_PROJECT_REQUEST_CODE.
     */
    void photoClicked() {
        Intent intent = new Intent(getContext(), ProjectActivity.class);
        startActivityForResult(intent, NEW_PROJECT_REQUEST_CODE);
    }

    void qrcodeClicked() {
        // On API 23+ without the camera permission, the permission flow runs first. The scanner
        // then starts from onRequestPermissionsResult once the user grants it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !cameraPermissionGranted())
            askCameraPermission();
        else
            launchReadQRCodeIntent();
    }

    private void launchReadQRCodeIntent() {
        Intent intent = new Intent(getActivity(), ReadQRCodeActivity.class);
        startActivityForResult(intent, READ_QR_REQUEST_CODE);
    }

    /**
     * @return true se l'utente ha erogato i permessi per utilizzare la fotocamera
     */
    private boolean cameraPermissionGranted() {

        // ContextCompat lets the same check run on every API level.
        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        return cameraPermission == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * se serve mostro la spiegazione del permesso, se è negato in modo permanente
     * rimando alle impostazioni, altrimenti lo richiedo
     */
    private void askCameraPermission() {
        // The rationale is shown when the system reports the user denied the permission earlier
        // without blocking further prompts.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            showRationale();
        } else {
            // The flag is set in onRequestPermissionsResult after repeated denials. Since the
            // system prompt would no longer appear, the user is sent to the app settings instead.
            if (mPrefs.isCameraPermanentDenied()) {
                goToSettings();
            } else {
                // The Fragment's requestPermissions is used, so the answer arrives in this
                // fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }

    }

    private void goToSettings() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.camera_permanent_deny));
        builder.setNegativeButton(R.string.go_to_settings_negative, null);
        builder.setPositiveButton(R.string.go_to_settings_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI with this app's package name opens this app's own details
                // page.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    private void showRationale() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.camera_rationale);
        builder.setNegativeButton(R.string.camera_rationale_negative, null);
        builder.setPositiveButton(R.string.camera_rationale_positive, new DialogInterface.OnClickListener() {
            // Callers reach this only after an API 23+ check or from a permission result, which is
            // why the NewApi lint warning is suppressed.
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        });

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // permissions and grantResults are parallel arrays. Only the CAMERA entry is acted on.
            for (int i = 0; i < permissions.length; i++) {
                String permissionName = permissions[i];
                int permissionState = grantResults[i];

                if (permissionName.equals(Manifest.permission.CAMERA)) {
                    if (permissionState == PackageManager.PERMISSION_GRANTED) {
                        mPrefs.setCameraPermanentDenied(false);
                        mPrefs.setCameraDeniedCounter(0);
                        launchReadQRCodeIntent();
                    } else {
                        // Each denial raises the stored counter. Example: first denial, counter 1,
                        // rationale still allowed, so the rationale shows again. Second denial
                        // with "don't ask again", counter 2 > 1 and no rationale, so the permanent
                        // flag is set and settings are offered. A first denial with no rationale
                        // shows nothing.
                        mPrefs.setCameraDeniedCounter(mPrefs.getCameraDeniedCounter() + 1);
                        if (mPrefs.getCameraDeniedCounter() > 1
                                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                            // With this flag set, the next askCameraPermission goes straight to
                            // goToSettings without a system prompt.
                            mPrefs.setCameraPermanentDenied(true);
                            goToSettings();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                            showRationale();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code says which child activity is returning. Cancelled results (not
        // RESULT_OK) are ignored in both branches.
        if (requestCode == READ_QR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String qrcode = data.getStringExtra(Constants.KEY_QR_CODE);

                // The scanned text must contain a fixed marker and end in a slash and digits. The
                // project ID is what follows the last slash, so ".../42" gives "42", which is then
                // parsed with Integer.valueOf; any other text gets the wrong-code dialog.
                if (qrcode.contains("fullmmersion") && qrcode.matches("(?s).*/[0-9]{1,9}")) {
                    int lastSlash = qrcode.lastIndexOf("/");
                    if (lastSlash != -1) {
                        String idProgetto = qrcode.substring(lastSlash + 1, qrcode.length());
                        CallableHashMap funcOk = new CallableHashMap() {
                            @Override
                            public Void call() throws Exception {
                                // The project details arrive in the callback's map under
                                // "key_api_data", and the project's VR URL is then opened for
                                // streaming.
                                Project project = (Project) getHashMap().get(Constants.KEY_API_DATA);
                                Intent intent = new Intent(getActivity(), VideoActivity.class);
                                intent.putExtra(Constants.KEY_URL, project.getVrURL());
                                startActivity(intent);
                                return super.call();
                            }
                        };
                        mApiClient.getProjectDetails(Integer.valueOf(idProgetto), funcOk);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.wrong_qrcode_message);
                    builder.setPositiveButton(R.string.wrong_qrcode_dismiss, null);
                    builder.create().show();
                }
            }
        } else if (requestCode == NEW_PROJECT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // ProjectActivity.projectID reads the ID of the newly created local project from
                // the result intent, and the record is then loaded from the local store by that
                // ID.
                long projectID = ProjectActivity.projectID(data);
                LocalProject project = LocalProject.findById (LocalProject.class, projectID);
                // The progress dialog appears at once, but the sync itself starts 2000 ms later on
                // a main-thread Handler.
                mUploadProgressDialog.show();
                new Handler ().postDelayed (new Runnable() {
                    @Override
                    public void run() {
                        mApiClient.sync (new CallableHashMap() {
                            @Override
                            public Void call() throws Exception {
                                // The local project record is deleted only after a successful
                                // sync. On failure it stays in the local store.
                                project.delete();
                                mUploadProgressDialog.dismiss();
                                new AlertDialog.Builder (getContext())
                                        .setMessage (R.string.sync_ok_message)
                                        .setPositiveButton (R.string.sync_ok_dismiss, null)
                                        .create().show();
                                return super.call ();
                            }
                        }, new CallableHashMap() {
                            @Override
                            public Void call() throws Exception {
                                mUploadProgressDialog.dismiss();
                                new AlertDialog.Builder (getContext())
                                        .setTitle (R.string.sync_not_ok_title)
                                        .setMessage (R.string.sync_not_ok_message)
                                        .setPositiveButton (R.string.sync_not_ok_dismiss, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // On failure, the dismiss button switches the host
                                                // to the projects fragment, but only when the host
                                                // really is a MainActivity.
                                                Activity activity = FragmentHome.this.getActivity();
                                                if (activity instanceof MainActivity)
                                                    ((MainActivity)activity).setFragmentProgetti();
                                            }
                                        })
                                        .create().show();
                                return super.call ();
                            }
                        }, mUploadProgressDialog, project);
                    }
                }, 2000);

            }
        }
    }

    /**
     * Builds a confirmation dialog from a custom layout. Its buttons dismiss the dialog
     * themselves, and the add button then calls shareProject with the same project.
     */
    private void showPopupAddProject(final Project project) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_project_dialog_view, null);
        builder.setView(view);
        TextView textViewTitolo = (TextView) view.findViewById(R.id.text_view_titolo);
        TextView textViewDescrizione = (TextView) view.findViewById(R.id.text_view_descrizione);
        Button buttonAggiungi = (Button) view.findViewById(R.id.button_aggiungi_progetto);
        Button buttonAnnulla = (Button) view.findViewById(R.id.button_annulla);

        textViewTitolo.setText(project.getName());
        textViewDescrizione.setText(project.getDescription());

        final AlertDialog dialog = builder.create();
        buttonAnnulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonAggiungi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                shareProject(project);
            }
        });

        dialog.show();
    }

    private void shareProject(Project project) {
        // Shared success callback for both share paths: it shows a toast and reloads the list
        // through getProjects.
        final CallableHashMap funcOk = new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                Toast.makeText(getActivity(), getString(R.string.project_added), Toast.LENGTH_SHORT).show();
                getProjects();
                return super.call();
            }
        };

        // If MainActivity already holds the user, the share starts at once. Otherwise the user is
        // fetched first and the share runs from that callback with the same funcOk.
        User user = ((MainActivity)getActivity()).mUser;
        if (user != null) {
            mApiClient.shareProject(project.getProjectID(), Integer.toString(user.getID()), user.getFirstName(), user.getLastName(), funcOk);
        } else {
            final CallableHashMap funcUserOk = new CallableHashMap() {
                @Override
                public Void call() throws Exception {
                    // The fetched user arrives under "key_api_data", the same key the other
                    // ApiClient callbacks read.
                    User user = (User)getHashMap().get(Constants.KEY_API_DATA);
                    mApiClient.shareProject(project.getProjectID(), Integer.toString(user.getID()), user.getFirstName(), user.getLastName(), funcOk);
                    return super.call();
                }
            };
            mApiClient.getUser(funcUserOk);
        }
    }

    // -------------------------------------------
    // - SearchView.OnQueryTextListener methods

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The filter runs both on submit and on every text change. Returning false leaves the
        // SearchView's default handling in place.
        mProjectAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mProjectAdapter.getFilter().filter(newText);
        return false;
    }
}
