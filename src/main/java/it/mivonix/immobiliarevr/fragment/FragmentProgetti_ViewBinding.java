/*
 * Finds the fragment's tab strip and pager in the given view by id, casts each to its widget type
 * and stores it on the fragment. unbind then clears both fields and may run only once per binding.
 */
package it.mivonix.immobiliarevr.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.mivonix.immobiliarevr.R;

/**
 * Binds the tabs and the pager of FragmentProgetti and clears them on unbind.
 */
public class FragmentProgetti_ViewBinding implements Unbinder {
  private FragmentProgetti target;

  @UiThread
  public FragmentProgetti_ViewBinding(FragmentProgetti target, View source) {
    this.target = target;

    // The quoted field name labels the error reported when the id is absent from source.
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentProgetti target = this.target;
    // A second unbind call finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabs = null;
    target.pager = null;
  }
}
