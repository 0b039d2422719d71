/*
 * Shows the signed-in user's profile and lets them change their password. onResume asks ApiClient
 * for the user only while mUser is null. The callback stores the User and fills the name, email,
 * remaining-projects text and a round photo that Glide loads into targetProfilo. The send button
 * calls ApiClient.updatePassword only when a new password is typed and matches its confirmation;
 * otherwise it shows an alert. Logout and taps on the photo are handed to the hosting activity
 * when it is a MainActivity, and getTargetProfilo exposes the image target to outside callers.
 */
package it.mivonix.immobiliarevr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.model.User;
import it.mivonix.immobiliarevr.utils.CallableHashMap;
import it.mivonix.immobiliarevr.utils.Constants;

import java.util.HashMap;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class FragmentProfilo extends Fragment {

    public static final String TAG = FragmentProfilo.class.getSimpleName();

    /**
     * These view fields are set by ButterKnife.bind in onCreateView and set to null by
     * mUnbinder.unbind in onDestroyView, so they are usable only while a view exists.
     */
    @BindView(R.id.image_view_profile)
    ImageView imageViewProfilo;
    @BindView(R.id.edit_text_nome)
    EditText editTextNome;
    @BindView(R.id.edit_text_email)
    EditText editTextEmail;
    @BindView(R.id.edit_text_password_nuova)
    EditText editTextPasswordNuova;
    @BindView(R.id.edit_text_password_attuale)
    EditText editTextPasswordAttuale;
    @BindView(R.id.edit_text_conferma_password)
    EditText editTextConfermaPassword;
    @BindView(R.id.remaining_projects)
    TextView remaining_projects;
    @BindView(R.id.button_invia)
    Button buttoInvia;

    /**
     * Holds the binding made in each onCreateView; onDestroyView unbinds it before the next one
     * replaces it.
     */
    private Unbinder mUnbinder;
    /**
     * Glide target wrapping the current imageViewProfilo; a new one is made for each view and it
     * is null after onDestroyView.
     */
    private Target<GlideDrawable> targetProfilo;

    /**
     * Stays null until the first getUser callback stores a user, and onResume fetches only while
     * it is null, so one fragment instance loads the profile once and not at every resume.
     */
    private User mUser;
    private ApiClient mApiClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the logout item never appears.
        setHasOptionsMenu(true);
        mApiClient = new ApiClient(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profilo, container, false);
        mUnbinder = ButterKnife.bind(this, rootView);
        targetProfilo = new GlideDrawableImageViewTarget(imageViewProfilo);
        // Formats the string with an empty argument so the label shows before the count arrives;
        // setUserData later formats it again with the real number.
        remaining_projects.setText(getResources().getString(R.string.profile_remaining_projects,""));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views and their image target are let go; the next onCreateView makes them again.
        mUnbinder.unbind();
        targetProfilo = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profilo, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false when the host is not a MainActivity, so the logout item then reports the
        // selection as unhandled.
        boolean result = false;

        if (item.getItemId() == R.id.opt_logout) {

            Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).logout();
                result = true;
            }

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mUser == null)
            getUserDetail();
    }

    @OnClick(R.id.image_view_profile)
    void showDialogChangeProfileImage() {
        Activity activity = getActivity();
        // When hosted by any other activity, a tap on the photo does nothing.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showDialogChangeProfileImage();
        }
    }

    @OnClick(R.id.button_invia)
    void inviaPremuto() {
        // An empty new-password field wins first: it shows the "data unchanged" alert even if
        // other fields were edited, because only the password is ever sent; for example "abc" with
        // confirmation "abd" reaches the mismatch alert instead.
        if (isPasswordChanged()) {

            if (isPasswordConfirmed()) {
                updatePassword();

            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setMessage(R.string.password_confirm_error_message);
                // A null listener means the button just closes the dialog.
                alertDialogBuilder.setPositiveButton(R.string.password_confirm_error_dismiss, null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setMessage(R.string.data_unchanged_message);
            alertDialogBuilder.setPositiveButton(R.string.data_unchanged_dismiss, null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void updatePassword() {
        // Both values are trimmed before sending, while isPasswordConfirmed compares the untrimmed
        // text; "abc " typed twice matches and "abc" is sent.
        final String passwordCorrente = editTextPasswordAttuale.getText().toString().trim();
        final String passwordNuova = editTextPasswordNuova.getText().toString().trim();

        // Only the success callback is passed; it shows a toast and leaves the password fields as
        // they are.
        CallableHashMap funcOk = new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                Toast.makeText(getActivity(), R.string.data_update_success, Toast.LENGTH_SHORT).show();
                return null;
            }
        };
        mApiClient.updatePassword(passwordCorrente, passwordNuova, funcOk);

    }

    private boolean isPasswordChanged() {
        // Any text, even spaces only, counts as a change, since the raw text is tested without
        // trimming.
        return !editTextPasswordNuova.getText().toString().isEmpty();
    }

    private boolean isPasswordConfirmed() {
        // Exact, case-sensitive match of the untrimmed texts.
        return editTextPasswordNuova.getText().toString().equals(editTextConfermaPassword.getText().toString());
    }

    private void getUserDetail() {
        CallableHashMap funcOK = new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                // The map is raw, so the value under KEY_API_DATA is cast to User here; an object
                // of another type would throw ClassCastException inside call.
                HashMap params = getHashMap();
                mUser = (User) params.get(Constants.KEY_API_DATA);

                setUserData();

                // After updating the fragment, the callback still returns whatever the base call
                // gives.
                return super.call();
            }
        };
        mApiClient.getUser(funcOK);

    }

    private void setUserData() {

        // The server gives a relative path that is prefixed with WS_DOMAIN; when the path is null
        // or empty nothing is loaded and the image view keeps its current drawable.
        if (mUser.getPhotoUrl() != null && !mUser.getPhotoUrl().isEmpty()) {
            String imageUrl = Constants.WS_DOMAIN + mUser.getPhotoUrl();
            Log.d(TAG, "url from set user data : " + imageUrl);
            // The load follows the fragment's lifecycle, is cropped to a circle using Glide's
            // bitmap pool, and shows ic_photo while loading and on failure.
            Glide.with(this)
                    .load(imageUrl)
                    .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                    .placeholder(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_photo, null))
                    .error(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_photo, null))
                    .into(targetProfilo);
        }

        // Missing names become empty strings, so the join below needs no null checks.
        String nome = "";
        String cognome = "";

        if (mUser.getFirstName() != null && !mUser.getFirstName().isEmpty()) nome = mUser.getFirstName();
        if (mUser.getLastName() != null && !mUser.getLastName().isEmpty()) cognome = mUser.getLastName();

        String fullName = "";

        // The space is added after the first name only, so "Mario" with no last name gives "Mario
        // " with a trailing space, no first name with "Bianchi" gives "Bianchi", and neither gives
        // an empty field.
        if (!nome.isEmpty()) {
            fullName += nome + " ";
        }

        if (!cognome.isEmpty()) {
            fullName += cognome;
        }

        editTextNome.setText(fullName);

        editTextEmail.setText(mUser.getEmail());

        // Fills the count into the same format string used for the empty placeholder in
        // onCreateView.
        remaining_projects.setText(getResources().getString(R.string.profile_remaining_projects, mUser.getRemainedProjectNr()));

    }

    /**
     * Returns null before the first view exists and between onDestroyView and the next
     * onCreateView.
     */
    public Target<GlideDrawable> getTargetProfilo() {
        return targetProfilo;
    }
}
