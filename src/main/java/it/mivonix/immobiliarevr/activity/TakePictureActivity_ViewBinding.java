/*
 * Binds TakePictureActivity's two previews, name field, location text and shoot button from a root
 * view. Clicks on location and the button are routed to locationClicked and scattaClicked. The
 * clickable views are kept in fields so unbind can remove their listeners after it clears the
 * activity's fields.
 */
package it.mivonix.immobiliarevr.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ubiqstudio.MJpegView;

import it.mivonix.immobiliarevr.R;

public class TakePictureActivity_ViewBinding implements Unbinder {
  private TakePictureActivity target;

  /**
   * Held only so that unbind can detach the click listeners.
   */
  private View locationView;
  private View scattaView;

  @UiThread
  public TakePictureActivity_ViewBinding(TakePictureActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TakePictureActivity_ViewBinding(final TakePictureActivity target, View source) {
    this.target = target;

    target.preview_lg = Utils.findRequiredViewAsType(source, R.id.preview_lg, "field 'preview_lg'", ImageView.class);
    target.preview_ricoh = Utils.findRequiredViewAsType(source, R.id.preview_ricoh, "field 'preview_ricoh'", MJpegView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", EditText.class);
    View view;
    // The description string names both the field and the click method, so the error for a missing
    // view points at both.
    view = Utils.findRequiredView(source, R.id.location, "field 'location' and method 'locationClicked'");
    target.location = Utils.castView(view, R.id.location, "field 'location'", TextView.class);
    locationView = view;
    // Debouncing drops a click that arrives right after another one, so a double tap does not run
    // the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.locationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_scatta, "field 'scatta' and method 'scattaClicked'");
    target.scatta = Utils.castView(view, R.id.button_scatta, "field 'scatta'", Button.class);
    scattaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scattaClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TakePictureActivity target = this.target;
    // Unbinding twice throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.preview_lg = null;
    target.preview_ricoh = null;
    target.name = null;
    target.location = null;
    target.scatta = null;

    locationView.setOnClickListener(null);
    locationView = null;
    scattaView.setOnClickListener(null);
    scattaView = null;
  }
}
