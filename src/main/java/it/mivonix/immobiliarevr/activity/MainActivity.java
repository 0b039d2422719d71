package it.mivonix.immobiliarevr.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.fragment.FragmentHome;
import it.mivonix.immobiliarevr.fragment.FragmentProfilo;
import it.mivonix.immobiliarevr.fragment.FragmentProgetti;
import it.mivonix.immobiliarevr.fragment.FragmentProgettiCondivisi;
import it.mivonix.immobiliarevr.model.User;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.CallUserListener;
import it.mivonix.immobiliarevr.utils.CallableHashMap;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.SyncListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The launcher. The first launch goes to the welcome pages in a new task (which then go on to the
 * login); afterwards it shows the home, projects, shared and profile sections, one at a time, from
 * a bottom navigation. It keeps the logged-in user for the fragments and handles logout and the
 * change of the profile photo.
 */
public class MainActivity extends AppCompatActivity implements CallUserListener, SyncListener {

    private static final int PICK_IMAGE_REQUEST_CODE = 716;

    /**
     * Null until onCallUser has loaded it; FragmentHome reads it for the quota and for sharing.
     */
    public User mUser;

    private ApiClient mApiClient;
    private BaseSharedPreferences mPrefs;
    private BottomNavigationView navigation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new BaseSharedPreferences(this);

        // The flag is saved first, so the welcome pages are shown only once.
        if (!mPrefs.isWelcomeShowed()) {
            mPrefs.setWelcomeShowed(true);
            final Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        mApiClient = new ApiClient(this);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        show(new FragmentHome());
                        break;
                    case R.id.nav_progetti:
                        show(new FragmentProgetti());
                        break;
                    case R.id.nav_condivisi:
                        show(new FragmentProgettiCondivisi());
                        break;
                    case R.id.nav_profilo:
                        show(new FragmentProfilo());
                        break;
                }
                return true;
            }
        });

        if (savedInstanceState == null) {
            show(new FragmentHome());
        }
    }

    private void show(final Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Reloads the user, with the projects still left, into mUser.
     */
    @Override
    public void onCallUser() {
        mApiClient.getUser(new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                mUser = (User) getHashMap().get(Constants.KEY_API_DATA);
                return super.call();
            }
        });
    }

    /**
     * Passes the sync on to the projects section, whose tabs then reload.
     */
    @Override
    public void synced() {
        final Fragment fragment = shownFragment();
        if (fragment instanceof FragmentProgetti) {
            ((FragmentProgetti) fragment).synced();
        }
    }

    public void setFragmentProgetti() {
        navigation.setSelectedItemId(R.id.nav_progetti);
    }

    /**
     * Forgets the tokens (downloaded projects and the welcome flag stay) and opens the login in a
     * new, cleared task.
     */
    public void logout() {
        mPrefs.setUserToken("");
        mPrefs.setSessionToken("", "");
        mUser = null;

        final Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void showDialogChangeProfileImage() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.profile_image_message)
                .setNegativeButton(R.string.generic_dismiss, null)
                .setPositiveButton(R.string.profile_image_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, null), PICK_IMAGE_REQUEST_CODE);
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // super hands the results of the fragments' own requests on to them.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            // The picked image is copied to a file, because the upload takes a file path.
            final File file = new File(getCacheDir(), "profile_image");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                return;
            }

            mApiClient.updatePicture(file.getPath(), new CallableHashMap() {
                @Override
                public Void call() throws Exception {
                    // Like the user's PhotoURL, the returned FileURL is relative to WS_DOMAIN.
                    final String fileUrl = (String) getHashMap().get(Constants.KEY_API_DATA);
                    final Fragment fragment = shownFragment();
                    if (fragment instanceof FragmentProfilo) {
                        Glide.with(MainActivity.this)
                                .load(Constants.WS_DOMAIN + fileUrl)
                                .bitmapTransform(new CropCircleTransformation(Glide.get(MainActivity.this).getBitmapPool()))
                                .into(((FragmentProfilo) fragment).getTargetProfilo());
                    }
                    return super.call();
                }
            });
        }
    }
}
