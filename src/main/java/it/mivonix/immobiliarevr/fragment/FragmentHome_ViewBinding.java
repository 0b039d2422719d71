/*
 * Connects FragmentHome to its layout. The constructor finds the list and the fab in the given
 * root view, stores the list into target.mListViewProgetti, and sends fab clicks to addClicked
 * through a debouncing listener. unbind clears the field and the click listener, so the fragment
 * no longer holds these views.
 */
package it.mivonix.immobiliarevr.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import it.mivonix.immobiliarevr.R;

public class FragmentHome_ViewBinding implements Unbinder {
  private FragmentHome target;

  private View fabView;

  @UiThread
  public FragmentHome_ViewBinding(final FragmentHome target, View source) {
    this.target = target;

    View view;
    target.mListViewProgetti = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListViewProgetti'", ListView.class);
    view = Utils.findRequiredView(source, R.id.fab, "method 'addClicked'");
    fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentHome target = this.target;
    // A nulled target marks the binding as cleared. A second unbind call therefore throws instead
    // of acting twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListViewProgetti = null;

    fabView.setOnClickListener(null);
    fabView = null;
  }
}
