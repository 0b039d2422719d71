/*
 * Looks up the QR container in a root view and stores it in the activity's field; unbind clears
 * the field again. The one-argument constructor uses the window's decor view as that root, so the
 * layout must already be set when it runs.
 */
package it.mivonix.immobiliarevr.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.mivonix.immobiliarevr.R;

public class ReadQRCodeActivity_ViewBinding implements Unbinder {
  private ReadQRCodeActivity target;

  @UiThread
  public ReadQRCodeActivity_ViewBinding(ReadQRCodeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReadQRCodeActivity_ViewBinding(ReadQRCodeActivity target, View source) {
    this.target = target;

    target.qrdecoderview_container = Utils.findRequiredViewAsType(source, R.id.qrdecoderview_container, "field 'qrdecoderview_container'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReadQRCodeActivity target = this.target;
    // A second unbind fails because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.qrdecoderview_container = null;
  }
}
