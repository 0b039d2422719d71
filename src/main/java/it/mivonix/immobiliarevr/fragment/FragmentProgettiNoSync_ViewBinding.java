/*
 * Connects the local-projects fragment to its list view, message text and message layout. The
 * constructor looks up each view by id in the given root and casts it to the declared type,
 * failing if any one is absent. unbind clears the three fields and can run only once.
 */
package it.mivonix.immobiliarevr.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.mivonix.immobiliarevr.R;

public class FragmentProgettiNoSync_ViewBinding implements Unbinder {
  /**
   * Holds the fragment only until unbind, after which the binding keeps no reference to it.
   */
  private FragmentProgettiNoSync target;

  @UiThread
  public FragmentProgettiNoSync_ViewBinding(FragmentProgettiNoSync target, View source) {
    this.target = target;

    target.mListViewProgetti = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListViewProgetti'", ListView.class);
    target.textViewBackgroundMessage = Utils.findRequiredViewAsType(source, R.id.textViewBackgroundMessage, "field 'textViewBackgroundMessage'", TextView.class);
    target.layoutMessage = Utils.findRequiredViewAsType(source, R.id.layoutMessage, "field 'layoutMessage'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentProgettiNoSync target = this.target;
    // A repeated unbind fails here because target was already set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListViewProgetti = null;
    target.textViewBackgroundMessage = null;
    target.layoutMessage = null;
  }
}
