/*
 * Binds the two @BindView fields of PairActivity to their views and clears them again on unbind;
 * ButterKnife.bind(this) in onCreate creates it.
 */
package it.mivonix.immobiliarevr.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ubiqstudio.EmptyRecyclerView;

import it.mivonix.immobiliarevr.R;

public class PairActivity_ViewBinding implements Unbinder {
  private PairActivity target;

  @UiThread
  public PairActivity_ViewBinding(PairActivity target) {
    // With no explicit source, views are looked up from the activity's decor view, so
    // setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PairActivity_ViewBinding(PairActivity target, View source) {
    this.target = target;

    target.devices = Utils.findRequiredViewAsType(source, R.id.devices, "field 'devices'", EmptyRecyclerView.class);
    target.empty = Utils.findRequiredView(source, R.id.empty, "field 'empty'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PairActivity target = this.target;
    // A second unbind throws, since target has already been cleared to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.devices = null;
    target.empty = null;
  }
}
