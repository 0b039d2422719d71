/*
 * Shows the second welcome page layout. Its in and out hooks are empty, so unlike the third page
 * it runs no animation and wires no buttons.
 */
package it.mivonix.immobiliarevr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.WelcomeActivity;

public class FragmentWelcome2 extends WelcomeActivity.WelcomeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_2, container, false);
    }

    @Override
    public void in() {

    }

    @Override
    public void out() {

    }
}
