/*
 * Shows the projects fetched from the server with the saved session token, with search filtering,
 * a detail screen and sharing with another user. getProjects passes the API client two callbacks.
 * The success callback hides the empty message and refills the shared list in place. The
 * no-content callback shows the message and empties the list. Sharing runs as a chain: an email
 * dialog, then an account lookup. If the account has no first or last name, a name dialog follows,
 * and then the share call. Returning from detail asks the host to sync, and the host can call
 * synced to refetch.
 */
package it.mivonix.immobiliarevr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.DetailActivity;
import it.mivonix.immobiliarevr.activity.HelpActivity;
import it.mivonix.immobiliarevr.adapter.ProjectAdapter;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.model.Project;
import it.mivonix.immobiliarevr.model.User;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.CallableArrayList;
import it.mivonix.immobiliarevr.utils.CallableHashMap;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.ProjectInteractionListener;
import it.mivonix.immobiliarevr.utils.SyncListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentProgettiSync extends Fragment implements ProjectInteractionListener, SyncListener, SearchView.OnQueryTextListener {


    @BindView(R.id.list_view)
    ListView mListViewProgetti;


    @BindView(R.id.layoutMessage)
    LinearLayout layoutMessage;
    @BindView(R.id.textViewBackgroundMessage)
    TextView textViewBackgroundMessage;

    /**
     * Same list instance handed to mProjectAdapter in onCreate; callbacks only clear and refill it
     * so the adapter keeps seeing current data.
     */
    private List<Project> mListaProgetti;
    private ProjectAdapter mProjectAdapter;

    /**
     * Reassigned each time a share or name dialog is built, so each click listener reads the
     * fields of the latest dialog.
     */
    private EditText mEditTextEmail, mEditTextFirstName, mEditTextLastName;

    private ApiClient mApiClient;
    private BaseSharedPreferences mPrefs;

    /**
     * Distinguishes results from DetailActivity; it differs from the 732 used by the
     * local-projects fragment.
     */
    private final int DETAIL_REQUEST_CODE = 731;

    public FragmentProgettiSync() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both depend on the activity, so they are created in onCreate once it is attached;
        // getProjects needs both.
        mPrefs = new BaseSharedPreferences(getActivity());
        mApiClient = new ApiClient(getActivity());

        mListaProgetti = new ArrayList<>();
        // The adapter and list are created once per fragment instance, not per view, so they
        // survive view recreation.
        mProjectAdapter = new ProjectAdapter(getActivity(), mListaProgetti, this, false, true);
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_progetti_sync, container, false);
        // Views are bound here, before onViewCreated calls getProjects, so the message views exist
        // when the callbacks use them.
        ButterKnife.bind(this, rootView);
        mListViewProgetti.setAdapter(mProjectAdapter);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getProjects();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_with_research, menu);
        inflater.inflate(R.menu.menu_with_info, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            HelpActivity.start(getContext(), 0, R.layout.activity_help_projects);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Fetches the projects with the saved session token; on success replaces the list contents, on
     * no content empties the list and shows the empty message.
     */
    private void getProjects() {
        // Runs when the server returns projects; getArray supplies them and super.call() supplies
        // the Void result.
        CallableArrayList funcOk = new CallableArrayList() {
            @Override
            public Void call() throws Exception {
                // Hides any empty message left by an earlier no-content answer before the list is
                // refilled.
                hideMessageInBackground();
                List<Project> lista = getArray();

                if (!mListaProgetti.isEmpty()) {
                    mListaProgetti.clear();
                }

                mListaProgetti.addAll(lista);
                mProjectAdapter.notifyDataSetChanged();
                return super.call();
            }
        };

        // Runs when the server reports no projects.
        Callable funcNoContent = new Callable() {
            @Override
            public Object call() throws Exception {
                showMessageInBackground(getResources().getString(R.string.no_projects));
                // Projects of an earlier answer must not stay listed behind the message.
                mListaProgetti.clear();
                mProjectAdapter.notifyDataSetChanged();
                return null;
            }
        };


        // The session token is read at call time, so a refetch after synced uses whatever token is
        // saved then.
        mApiClient.getMyProjects(mPrefs.getSessionToken(), funcOk, funcNoContent);
    }


    @Override
    public void onDonwloadPremuto(int posizione) {
        //no op
    }

    @Override
    public void onDeletePremuto(int posizione) {
        //no op
    }

    @Override
    public void onPlayPremuto(int posizione) {
        // Resolves the row through the adapter so the position matches what the adapter shows.
        Project projectCliccato = (Project) mProjectAdapter.getItem(posizione);
        DetailActivity.start(this, 0, DETAIL_REQUEST_CODE, projectCliccato);
    }

    @Override
    public void onSharePremuto(final int posizione) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View popupView = LayoutInflater.from(getActivity())
                .inflate(R.layout.popup_share_project, null);
        // The share button is wired by hand below instead of through the builder, so an invalid
        // email can keep the dialog open.
        final Button condividi = popupView.findViewById(R.id.button_condividi);

        mEditTextEmail = popupView.findViewById(R.id.edit_text_email);

        builder.setView(popupView);
        builder.setNegativeButton(R.string.generic_dismiss, null);
        final AlertDialog dialog = builder.create();

        condividi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEditTextEmail.getText().toString();
                // The project is looked up when the button is pressed, at the position that was
                // tapped.
                Project projectCliccato = (Project) mProjectAdapter.getItem(posizione);
                // Only a matching address closes the dialog and starts the lookup; otherwise a
                // toast appears and the user can correct the text.
                if (isValidEmail(email)) {
                    dialog.dismiss();
                    getAccountByEmail(email, projectCliccato.getProjectID());
                } else {
                    Toast.makeText(getActivity(), R.string.share_email_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Looks up the account for the email. The user object under Constants.KEY_API_DATA decides the
     * next step: an empty first or last name opens the name dialog, otherwise the project is
     * shared at once with the stored names.
     */
    private void getAccountByEmail(String email, final int projectID) {
        CallableHashMap funcOK = new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                User user = (User) getHashMap().get(Constants.KEY_API_DATA);
                if (user.getFirstName().isEmpty() || user.getLastName().isEmpty()) {
                    askForNewUserFirstAndLastName(user.getID(), projectID);
                } else {
                    shareProject(projectID, user.getID(), user.getFirstName(), user.getLastName());
                }
                return super.call();
            }
        };
        mApiClient.getAccountByEmail(email, funcOK);
    }

    /**
     * Asks for a first and last name for an account that lacks them, then shares with those names.
     */
    private void askForNewUserFirstAndLastName(final int userID, final int projectID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View popupView = LayoutInflater.from(getActivity())
                .inflate(R.layout.popup_create_new_user, null);
        final Button condividi = popupView.findViewById(R.id.button_condividi);

        mEditTextFirstName = popupView.findViewById(R.id.edit_text_first_name);
        mEditTextLastName = popupView.findViewById(R.id.edit_text_last_name);

        builder.setView(popupView);
        builder.setNegativeButton(R.string.generic_dismiss, null);
        final AlertDialog dialog = builder.create();
        // Back presses and outside taps cannot close it, so only the share button or the dismiss
        // button ends the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        condividi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means that leading or trailing spaces do not decide whether the
                // name matches.
                String userFirstName = mEditTextFirstName.getText().toString().trim();
                String userLastName = mEditTextLastName.getText().toString().trim();

                if (isValidName(userFirstName) && isValidName(userLastName)) {
                    // The share request starts before the dialog is dismissed; invalid names leave
                    // the dialog open with a toast.
                    shareProject(projectID, userID, userFirstName, userLastName);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.share_no_name, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends the share request, with the user id turned into a string, and on success toasts the
     * shared-with text followed by first name, a space and last name.
     */
    private void shareProject(int projectID, int userID, final String userFirstName, final String userLastName) {
        CallableHashMap funcOk = new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                Toast.makeText(getActivity(), getResources().getString(R.string.project_shared_with) + userFirstName + " " + userLastName, Toast.LENGTH_SHORT).show();
                return super.call();
            }
        };

        mApiClient.shareProject(projectID, userID + "", userFirstName, userLastName, funcOk);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the SearchView free to apply its default submit handling after
        // filtering.
        mProjectAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mProjectAdapter.getFilter().filter(newText);
        return false;
    }

    /**
     * Shows the layout that holds the background message and sets its text.
     */
    private void showMessageInBackground(String message) {
        layoutMessage.setVisibility(View.VISIBLE);
        textViewBackgroundMessage.setText(message);
    }

    private void hideMessageInBackground() {
        // GONE rather than INVISIBLE, so the hidden message takes no layout space.
        layoutMessage.setVisibility(View.GONE);
    }


    private boolean isValidEmail(String email) {
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private boolean isValidName(String name) {
        // The name needs a leading letter run, at least one more letter, space, apostrophe or
        // hyphen, and a final letter. That sets a minimum of three characters: Al fails, while Ann
        // and O'Neil match.
        final String NAME_PATTERN = "^\\p{L}+[\\p{L} '-]+\\p{L}$";
        Pattern pattern = Pattern.compile(NAME_PATTERN);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code counts, so backing out of the detail screen also asks for a sync.
        if (requestCode == DETAIL_REQUEST_CODE) {
            Activity activity = getActivity();

            if (activity instanceof SyncListener) {
                ((SyncListener) activity).synced();
            }
        }
    }


    /**
     * Refetches from the server, for example when the host reports a sync.
     */
    @Override
    public void synced() {
        getProjects();
    }
}
