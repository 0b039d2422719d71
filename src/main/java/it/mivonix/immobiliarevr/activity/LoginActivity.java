package it.mivonix.immobiliarevr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.api.ApiClient;
import it.mivonix.immobiliarevr.model.Place;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.CallableHashMap;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Logs in with username and password: user token, device registration, session token, then the
 * places are fetched and stored for the camera flow before the main screen opens in a new task.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText username;
    private EditText password;

    private ApiClient mApiClient;
    private BaseSharedPreferences mPrefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mApiClient = new ApiClient(this);
        mPrefs = new BaseSharedPreferences(this);

        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                login();
            }
        });
    }

    private void login() {
        final String user = username.getText().toString().trim();
        final String pass = password.getText().toString();

        // An empty field is refused here, without calling the web service.
        if (user.isEmpty() || pass.isEmpty()) {
            Utils.showAlertDialog(this, getString(R.string.generic_attention_title), getString(R.string.login_empty_fields));
            return;
        }

        // ApiClient calls this instead of its own alert when the login is refused.
        final CallableHashMap funcNotOk = new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                Utils.showAlertDialog(LoginActivity.this, getString(R.string.generic_attention_title), getString(R.string.login_failed));
                return super.call();
            }
        };

        mApiClient.loginUser(user, pass, new Callable() {
            @Override
            public Object call() throws Exception {
                // A device already registered answers 409, which registerDevice counts as done.
                mApiClient.registerDevice(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        mApiClient.loginDevice(mPrefs.getUserToken(), mPrefs.getDeviceUniqueId(), new Callable() {
                            @Override
                            public Object call() throws Exception {
                                getPlaces();
                                return null;
                            }
                        }, funcNotOk);
                        return null;
                    }
                });
                return null;
            }
        }, funcNotOk);
    }

    /**
     * The fetched places replace the stored ones; if they cannot be fetched the stored ones are
     * kept and the login still goes on.
     */
    private void getPlaces() {
        mApiClient.getPlaces(new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                final List<Place> places = (List<Place>) getHashMap().get(Constants.KEY_API_DATA);
                Place.deleteAll(Place.class);
                Place.saveInTx(places);
                startMain();
                return super.call();
            }
        }, new Callable() {
            @Override
            public Object call() throws Exception {
                startMain();
                return null;
            }
        });
    }

    private void startMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
