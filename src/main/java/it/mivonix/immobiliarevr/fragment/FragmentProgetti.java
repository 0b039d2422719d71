/*
 * Hosts two tabs of project lists, synced and not synced, in a ViewPager linked to a TabLayout.
 * The tab fragments live in the fragments array. On each view creation they are renewed and then
 * matched against those the child FragmentManager already holds, and the adapter serves them by
 * position with titles taken from titles. The first time it is shown, it opens the projects help
 * screen once, recorded in default SharedPreferences. synced() passes sync notifications on to
 * each tab that implements SyncListener.
 */
package it.mivonix.immobiliarevr.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.HelpActivity;
import it.mivonix.immobiliarevr.utils.SyncListener;

public class FragmentProgetti extends Fragment implements SyncListener {

    /**
     * Parallel arrays: index 0 is the synced tab and index 1 the not-synced tab, and titles must
     * be at least as long as fragments because getPageTitle indexes it by the same position.
     */
    private final Fragment[] fragments = new Fragment[]{new FragmentProgettiSync(), new FragmentProgettiNoSync()};
    private final int[] titles = new int[]{R.string.projects_sync, R.string.projects_no_sync};

    public static final String TAG = FragmentProgetti.class.getSimpleName();
    private static final String PREF_HELP_PROJECTS_STARTED = "prefHelpProjectsStarted";

    @BindView(R.id.tabs)
    TabLayout tabs;
    @BindView(R.id.pager)
    ViewPager pager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progetti, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No Unbinder is kept, so the bound views are not cleared when the view is destroyed.
        ButterKnife.bind(this, view);

        int N = fragments.length;
        for (int i = 0; i < N; ++i) {
            try {
                // Fresh instances are created on every view creation, for tabs the child manager
                // does not hold yet; if one cannot be created, the old instance is kept.
                fragments[i] = fragments[i].getClass().newInstance();
            } catch (ReflectiveOperationException ignored) {}
            // A tab fragment the child manager still holds or has restored is the one the pager
            // shows again (it finds it by its tag instead of calling getItem), so it is kept.
            for (Fragment kept : getChildFragmentManager().getFragments())
                if (kept.getClass() == fragments[i].getClass()) fragments[i] = kept;
        }

        // The child manager nests the tab fragments in this fragment's lifecycle, which is what
        // lets the loop above find them again.
        pager.setAdapter(new ProgettiAdapter(getChildFragmentManager()));

        // The tabs are built from the adapter's count and page titles.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag is written before the help screen starts, so it opens only once per install
        // even if the user leaves it at once.
        if (!prefs.getBoolean(PREF_HELP_PROJECTS_STARTED, false)) {
            prefs.edit().putBoolean(PREF_HELP_PROJECTS_STARTED, true).apply();

            HelpActivity.start(getContext(), 0, R.layout.activity_help_projects);
        }
    }

    @Override
    public void synced() {
        // After onViewCreated the array holds the fragments actually shown, so those are the ones
        // notified; entries that do not implement SyncListener are skipped.
        for (Fragment fragment : fragments) {
            if (fragment instanceof SyncListener) {
                ((SyncListener) fragment).synced();
            }
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions whose fragment the manager does not
     * already hold.
     */
    private class ProgettiAdapter extends FragmentPagerAdapter {

        public ProgettiAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to getCount() - 1, matching the array indexes.
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(titles[position]);
        }

    }

}
