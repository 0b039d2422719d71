/*
 * Connects FragmentProfilo's annotated fields and click handlers to the views of its inflated
 * layout, and undoes that connection on unbind. The constructor looks up each required view by ID
 * and casts it to the field's type. It attaches debouncing click listeners that call
 * showDialogChangeProfileImage and inviaPremuto. unbind sets the fields back to null and removes
 * those two listeners.
 */
package it.mivonix.immobiliarevr.fragment;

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

import it.mivonix.immobiliarevr.R;

public class FragmentProfilo_ViewBinding implements Unbinder {
  /**
   * Set to null by the first unbind, which is how a second unbind is detected.
   */
  private FragmentProfilo target;

  /**
   * The clickable views are kept here only so unbind can remove their listeners.
   */
  private View view2131755224;

  private View view2131755223;

  @UiThread
  public FragmentProfilo_ViewBinding(final FragmentProfilo target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the ID is absent from the layout; the description string names
    // the field and method for that error message.
    view = Utils.findRequiredView(source, R.id.image_view_profile, "field 'imageViewProfilo' and method 'showDialogChangeProfileImage'");
    target.imageViewProfilo = Utils.castView(view, R.id.image_view_profile, "field 'imageViewProfilo'", ImageView.class);
    view2131755224 = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDialogChangeProfileImage();
      }
    });
    target.editTextNome = Utils.findRequiredViewAsType(source, R.id.edit_text_nome, "field 'editTextNome'", EditText.class);
    target.editTextEmail = Utils.findRequiredViewAsType(source, R.id.edit_text_email, "field 'editTextEmail'", EditText.class);
    target.editTextPasswordNuova = Utils.findRequiredViewAsType(source, R.id.edit_text_password_nuova, "field 'editTextPasswordNuova'", EditText.class);
    target.editTextPasswordAttuale = Utils.findRequiredViewAsType(source, R.id.edit_text_password_attuale, "field 'editTextPasswordAttuale'", EditText.class);
    target.editTextConfermaPassword = Utils.findRequiredViewAsType(source, R.id.edit_text_conferma_password, "field 'editTextConfermaPassword'", EditText.class);
    target.remaining_projects = Utils.findRequiredViewAsType(source, R.id.remaining_projects, "field 'remaining_projects'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_invia, "field 'buttoInvia' and method 'inviaPremuto'");
    target.buttoInvia = Utils.castView(view, R.id.button_invia, "field 'buttoInvia'", Button.class);
    view2131755223 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviaPremuto();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentProfilo target = this.target;
    // Unbinding twice throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViewProfilo = null;
    target.editTextNome = null;
    target.editTextEmail = null;
    target.editTextPasswordNuova = null;
    target.editTextPasswordAttuale = null;
    target.editTextConfermaPassword = null;
    target.remaining_projects = null;
    target.buttoInvia = null;

    // Removing the listeners stops the views from keeping the fragment reachable through them.
    view2131755224.setOnClickListener(null);
    view2131755224 = null;
    view2131755223.setOnClickListener(null);
    view2131755223 = null;
  }
}
