/*
 * Lists projects stored on the device and lets the user filter them and open one in the local
 * detail screen. onCreate builds one list and one adapter around it. onViewCreated binds the
 * views, attaches the adapter and fills the list through getProjects. Every later refresh refills
 * that same list instance and notifies the adapter, so the adapter always reads the fragment's
 * data. Returning from the detail screen asks the host activity to sync. The host can then call
 * synced here, which reloads the list.
 */
package it.mivonix.immobiliarevr.fragment;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.HelpActivity;
import it.mivonix.immobiliarevr.activity.LocalDetailActivity;
import it.mivonix.immobiliarevr.adapter.LocalProjectAdapter;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.utils.ProjectInteractionListener;
import it.mivonix.immobiliarevr.utils.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class FragmentProgettiNoSync extends Fragment implements ProjectInteractionListener, SearchView.OnQueryTextListener, SyncListener {


    @BindView(R.id.list_view)
    ListView mListViewProgetti;
    @BindView(R.id.layoutMessage)
    LinearLayout layoutMessage;
    @BindView(R.id.textViewBackgroundMessage)
    TextView textViewBackgroundMessage;

    /**
     * Backing list shared with mProjectAdapter; it is only cleared and refilled in place, never
     * replaced, or the adapter would keep showing the old instance.
     */
    private List<LocalProject> mListaProgetti;
    private LocalProjectAdapter mProjectAdapter;

    /**
     * Tags results from the local detail screen so onActivityResult can tell them apart; it
     * differs from the 731 used by the synced-projects fragment.
     */
    private final int DETAIL_REQUEST_CODE = 732;

    public FragmentProgettiNoSync() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListaProgetti = new ArrayList<>();
        // Created here rather than in onViewCreated, so the adapter and its list outlive view
        // recreation; the two false flags are passed as they stand.
        mProjectAdapter = new LocalProjectAdapter(getActivity(), mListaProgetti, this, false, false);
        // Without this, onCreateOptionsMenu would never be called and the search and info items
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progetti_no_sync, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must happen before the next line, since mListViewProgetti is null until
        // ButterKnife assigns it.
        ButterKnife.bind(this, view);
        mListViewProgetti.setAdapter(mProjectAdapter);
        getProjects();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_with_research, menu);
        // Both menus are inflated into the same Menu, so the search item and the info item appear
        // together.
        inflater.inflate(R.menu.menu_with_info, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Each keystroke and each submit then reaches onQueryTextChange or onQueryTextSubmit,
        // which filter the adapter.
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            // The help screen is started with the projects help layout; the 0 is passed through
            // unchanged.
            HelpActivity.start(getContext(), 0, R.layout.activity_help_projects);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the list contents with every stored LocalProject that listAll returns. The notify
     * call makes the ListView redraw; on an empty store the list simply ends up empty.
     */
    private void getProjects() {
        if (!mListaProgetti.isEmpty()) {
            mListaProgetti.clear();
        }

        mListaProgetti.addAll(LocalProject.listAll(LocalProject.class));
        mProjectAdapter.notifyDataSetChanged();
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
        // The position is resolved through the adapter rather than mListaProgetti, so it refers to
        // the row the adapter is showing.
        LocalProject project = (LocalProject) mProjectAdapter.getItem(posizione);
        // Passes name and id to the detail screen under DETAIL_REQUEST_CODE, so its result comes
        // back to onActivityResult.
        LocalDetailActivity.start(this, 0, DETAIL_REQUEST_CODE, project.getName(), project.getId());
    }

    @Override
    public void onSharePremuto(int posizione) {
        //no op

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mProjectAdapter.getFilter().filter(query);
        // Returning false lets the SearchView also run its default handling after the filter is
        // applied.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mProjectAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code counts, so cancelling the detail screen also triggers a sync.
        if (requestCode == DETAIL_REQUEST_CODE) {
            Activity activity = getActivity();

            // A host that does not implement SyncListener is skipped, and no refresh happens.
            if (activity instanceof SyncListener) {
                ((SyncListener) activity).synced();
            }
        }
    }

    /**
     * Called back, for example by the host after a sync, to reload the stored projects into the
     * list.
     */
    @Override
    public void synced() {
        getProjects();
    }
}
