/*
 * Third welcome page, whose finish button fades in when in is called and fades out when out is
 * called. in attaches a click handler that calls the host WelcomeActivity's done. out removes that
 * handler, so the transparent button does nothing when tapped. Only one fade is kept at a time in
 * help_done_animator.
 */
package it.mivonix.immobiliarevr.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.WelcomeActivity;

public class FragmentWelcome3 extends WelcomeActivity.WelcomeFragment {

    /**
     * Current fade, or null before the first in or out; it is cancelled before each new fade so
     * two fades never fight over alpha.
     */
    private Animator help_done_animator;

    private Button help_done;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_3, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        help_done = view.findViewById(R.id.help_done);
        // Starts transparent so that the first call to in fades the button up from 0.
        help_done.setAlpha(0f);
        help_done_animator = null;
    }

    @Override
    public void in() {

        // The cast assumes the host activity is a WelcomeActivity.
        help_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeActivity) getActivity()).done();
            }
        });
        if (help_done_animator != null) help_done_animator.cancel();

        // With a single target value the animator starts from the current alpha, so after a
        // fade-out cancelled at 0.4 the fade-in runs from 0.4 to 1 over 500 ms.
        help_done_animator = ObjectAnimator.ofFloat(help_done, "alpha", 1f);
        help_done_animator.setDuration(500);
        help_done_animator.start();

    }

    @Override
    public void out() {

        // Removing the listener makes taps on the fading or hidden button do nothing.
        help_done.setOnClickListener(null);
        if (help_done_animator != null) help_done_animator.cancel();

        // Fades from the current alpha down to 0 over 500 ms, continuing from wherever a cancelled
        // fade-in stopped.
        help_done_animator = ObjectAnimator.ofFloat(help_done, "alpha", 0f);
        help_done_animator.setDuration(500);
        help_done_animator.start();

    }
}
