/*
 * Runs a three-page introduction in a ViewPager with one indicator dot per page. A page listener
 * tracks the current page and lights its dot. It calls out() on the page fragment when the user
 * starts dragging and in() when scrolling settles. Arriving on the third page fades the dots away,
 * and leaving it fades them back. done() ends the introduction, either by starting LoginActivity
 * in a new task or by simply finishing, depending on how this activity was launched.
 */
package it.mivonix.immobiliarevr.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.fragment.FragmentWelcome1;
import it.mivonix.immobiliarevr.fragment.FragmentWelcome2;
import it.mivonix.immobiliarevr.fragment.FragmentWelcome3;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * The field-initialized instances only supply the classes; onCreate replaces each one with a
     * fresh instance of the same class, and the adapter then with the instance the pager shows
     * (after a recreation, the one the fragment manager restored).
     */
    private final WelcomeFragment[]
            fragments = new WelcomeFragment[]{

            new FragmentWelcome1(),
            new FragmentWelcome2(),
            new FragmentWelcome3()};
    /**
     * Page-indicator dots, filled in onCreate from the children of the points layout, one per
     * page.
     */
    private final ImageView[]
            points = new ImageView[]{null, null, null};
    private Animator pointsContainerAnimator;
    private WelcomeFragment current;
    private LinearLayout pointsContainer;

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        ButterKnife.bind(this);

        current = fragments[0];

        //pointsContainer
        pointsContainer = (LinearLayout)
                findViewById(R.id.points);

        pointsContainer.setAlpha(1F);

        pointsContainerAnimator = null;

        //create a new instance of each fragment
        for (
                int ii = 0,
                N = fragments.length;
                ii < N;
                ii++) {

            // newInstance needs a public no-argument constructor; if it fails, the original
            // instance is kept.
            try {

                fragments[ii] =
                        fragments[ii].getClass().
                                newInstance();

            } catch (
                    ReflectiveOperationException ignored) {

            }
        }

        for (
                int ii = 0,
                N = points.length;
                ii < N;
                ii++) {

            // The points layout must have at least as many ImageView children as there are pages,
            // in page order; otherwise the cast fails or onPageSelected meets a null.
            points[ii] = (ImageView)
                    pointsContainer.getChildAt(ii);
        }

        //adapter
        final ViewPager pager =
                (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(
                new WelcomeAdapter(
                        getSupportFragmentManager()));

        pager.addOnPageChangeListener(
                new WelcomeChangeListener());
    }

    private void in(
            final WelcomeFragment fragment) {

        fragment.in();

        // On the last page the dots fade out over 500 ms, and out() fades them back in. Any
        // running fade is cancelled first, so two animators never drive alpha at the same time.
        if (fragment instanceof FragmentWelcome3) {

            if (pointsContainerAnimator != null) {

                pointsContainerAnimator.cancel();
            }

            pointsContainerAnimator = ObjectAnimator.
                    ofFloat(
                            pointsContainer,
                            "alpha",
                            0F);

            pointsContainerAnimator.setDuration(500);
            pointsContainerAnimator.start();
        }
    }

    private void out(
            final WelcomeFragment fragment) {

        fragment.out();

        if (fragment instanceof FragmentWelcome3) {

            if (pointsContainerAnimator != null) {

                pointsContainerAnimator.cancel();
            }

            pointsContainerAnimator = ObjectAnimator.
                    ofFloat(
                            pointsContainer,
                            "alpha",
                            1F);

            pointsContainerAnimator.setDuration(500);
            pointsContainerAnimator.start();
        }
    }

    /**
     * With both NEW_TASK and CLEAR_TASK set, it moves on to LoginActivity in a new, cleared task;
     * otherwise it only finishes. With only NEW_TASK set, the masked value differs from the pair,
     * so finish() runs.
     */
    public void done() {

        final boolean isModal =


                (getIntent().getFlags() &
                        (Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        ==
                        (Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);


        if (isModal) {

            final Intent intent = new Intent(
                    this,
                    LoginActivity.class);

            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);

        } else {

            finish();
        }
    }

    private class WelcomeAdapter extends FragmentPagerAdapter {

        public WelcomeAdapter(
                FragmentManager fm) {

            super(fm);
        }

        @Override
        public int getCount() {

            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Pages come from the fragments array, so positions line up with points and current.
            return fragments[position];
        }

        @Override
        public Object instantiateItem(
                ViewGroup container,
                int position) {

            // A restored page is reused without getItem, so the array takes what the pager shows.
            fragments[position] = (WelcomeFragment)
                    super.instantiateItem(container, position);

            return fragments[position];
        }
    }

    private class WelcomeChangeListener
            implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(
                int position,
                float positionOffset,
                int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // All dots are reset before the selected one is lit, so exactly one is on.
            current = fragments[position];

            //points
            for (final ImageView view : points) {

                view.setImageResource(
                        R.drawable.help_point_off);
            }

            points[position].
                    setImageResource(
                            R.drawable.help_point_on);
        }

        @Override
        public void onPageScrollStateChanged(
                int state) {

            // out() fires when a drag starts and in() when scrolling settles. If the selection
            // changed in between, current already points at the new page, so the old page gets
            // out() and the new one gets in(). SCROLL_STATE_SETTLING is ignored.
            switch (state) {

                case ViewPager.SCROLL_STATE_IDLE: {

                    in(current);

                    break;
                }

                case ViewPager.SCROLL_STATE_DRAGGING: {

                    out(current);

                    break;
                }

                default: {

                    break;
                }
            }
        }
    }

    /**
     * Pages implement in() for when they become the settled page and out() for when the user
     * starts dragging away.
     */
    public static abstract class WelcomeFragment extends Fragment {

        public abstract void in();

        public abstract void out();
    }
}
