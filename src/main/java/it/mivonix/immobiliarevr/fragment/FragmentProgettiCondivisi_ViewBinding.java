/*
 * Connects the shared-projects fragment to its list view. The constructor finds the view with id
 * list_view in the given root and stores it in the fragment's field. unbind releases it and can
 * run only once.
 */
package it.mivonix.immobiliarevr.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.mivonix.immobiliarevr.R;

/**
 * Keeps the fragment only until unbind, so the binding object does not hold the fragment
 * afterwards.
 */
public class FragmentProgettiCondivisi_ViewBinding implements Unbinder {
  private FragmentProgettiCondivisi target;

  @UiThread
  public FragmentProgettiCondivisi_ViewBinding(FragmentProgettiCondivisi target, View source) {
    this.target = target;

    target.mListViewProgetti = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListViewProgetti'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentProgettiCondivisi target = this.target;
    // A second unbind finds target already null and fails here rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListViewProgetti = null;
  }
}
