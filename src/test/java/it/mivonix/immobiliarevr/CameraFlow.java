package it.mivonix.immobiliarevr;

import static it.mivonix.immobiliarevr.TestSetup.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.octopus.FakeCamera;

import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.activity.PairActivity;
import it.mivonix.immobiliarevr.activity.ProjectActivity;
import it.mivonix.immobiliarevr.activity.TakePictureActivity;
import it.mivonix.immobiliarevr.model.CameraType;
import it.mivonix.immobiliarevr.model.Place;
import it.mivonix.immobiliarevr.stub.CameraStub;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The test side of job 6: mario logged in, a camera stand-in, the phone's Wi-Fi, and the project
 * flow's activities handed their intents and results as Android would.
 */
final class CameraFlow {
    static final String MARIO = "mario.rossi@example.com";

    private CameraFlow() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Logs mario in on the web-service stand-in; tokens and places are stored as LoginActivity stores them. */
    static void login() throws Exception {
        BaseSharedPreferences prefs = new BaseSharedPreferences(app());
        prefs.setWelcomeShowed(true);
        prefs.setUserToken(call("/api/Login/User", "Username", MARIO, "Password", "mario2018")
                .getAsJsonObject().getAsJsonObject("UserToken").get("Value").getAsString());
        call("/api/Registration/Device", "UserToken", prefs.getUserToken(), "DeviceUID", prefs.getDeviceUniqueId());
        JsonObject session = call("/api/Login/Device", "UserToken", prefs.getUserToken(),
                "DeviceUID", prefs.getDeviceUniqueId()).getAsJsonObject().getAsJsonObject("SessionToken");
        prefs.setSessionToken(session.get("Value").getAsString(), session.get("ExpirationDate").getAsString());
        Place.deleteAll(Place.class);
        for (JsonElement place : call("/api/ViewPoints/GetPlaces").getAsJsonArray())
            Place.parsePlace(place.getAsJsonObject()).save();
    }

    /** POSTs the key/value pairs (and mario's session token, once he has one) as JSON; the parsed answer. */
    static JsonElement call(String path, Object... keyValues) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("SessionToken", new BaseSharedPreferences(app()).getSessionToken());
        for (int i = 0; i < keyValues.length; i += 2) body.addProperty((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.WS_DOMAIN + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() == 204 ? null : JsonParser.parseString(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = i.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** A camera stand-in on a free loopback port, where TakePictureActivity looks for that type. */
    static CameraStub camera(CameraType type) throws Exception {
        CameraStub camera = new CameraStub(type);
        camera.start(0);
        String prefix = type == CameraType.LG ? "lg" : "ricoh";
        System.setProperty(prefix + ".camera.host", "127.0.0.1");
        System.setProperty(prefix + ".camera.port", String.valueOf(camera.port()));
        return camera;
    }

    /** The phone is on its home network (configured, id returned) before pairing. */
    static int homeNetwork() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        int id = wifi().addNetwork(home);
        FakeCamera.systemJoins("HomeNet");
        shadowOf(wifi().getConnectionInfo()).setNetworkId(id);
        return id;
    }

    /** A RICOH camera's access point shows up in Wi-Fi scans. */
    static ScanResult ricohInRange(String ssid, String bssid) {
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = bssid;
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi()).setScanResults(Collections.singletonList(ap));
        return ap;
    }

    /** The network the app configured for ssid (null while there is none). */
    static WifiConfiguration configured(String ssid) {
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) if (c.SSID.equals("\"" + ssid + "\"")) return c;
        return null;
    }

    /** Once the app has configured ssid, the system joins it (with this BSSID). */
    static void joinWhenConfigured(String ssid, String bssid) throws Exception {
        waitFor(() -> configured(ssid) != null);
        FakeCamera.systemJoins(ssid);
        WifiInfo info = wifi().getConnectionInfo();  // the one the broadcast carries
        shadowOf(info).setNetworkId(configured(ssid).networkId);
        shadowOf(info).setBSSID(bssid);
    }

    /** The list row showing label, clicked. */
    static void clickRow(RecyclerView list, String label) throws Exception {
        View[] row = new View[1];
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i)).getText().toString().equals(label)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        row[0].performClick();
    }

    /** Once the preview shows: name and place given, picture taken; waits for the "another one?" dialog. */
    static void shoot(TakePictureActivity take, String name, int place) throws Exception {
        View button = take.findViewById(R.id.button_scatta);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();  // clicks are debounced until the next frame
        ((EditText) take.findViewById(R.id.name)).setText(name);
        take.findViewById(R.id.location).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(place);
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && take.getString(R.string.more_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /** Request codes of the activities started for a result, by class. */
    private static final Map<Class<?>, Integer> requestCodes = new HashMap<>();

    /** The next started activity of this class (others, such as the help, are passed over). */
    static Intent next(Activity from, Class<?> cls) {
        for (IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (!i.intent.getComponent().getClassName().equals(cls.getName())) continue;
            if (i.requestCode >= 0) requestCodes.put(cls, i.requestCode);
            return i.intent;
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, next(from, cls)).setup();
    }

    /** ProjectActivity relaunched itself (single top): it gets the intent again and starts the step. */
    static <T extends Activity> ActivityController<T> step(ActivityController<ProjectActivity> project, Class<T> cls) {
        project.newIntent(next(project.get(), ProjectActivity.class));
        return started(project.get(), cls);
    }

    /** The pairing step; like a phone's, the WifiInfo it keeps is a copy that later joins leave alone. */
    static PairActivity pair(ActivityController<ProjectActivity> project) {
        PairActivity pair = step(project, PairActivity.class).get();
        WifiInfo now = wifi().getConnectionInfo();
        WifiInfo copy = ShadowWifiInfo.newInstance();
        shadowOf(copy).setSSID(now.getSSID().replace("\"", ""));
        shadowOf(copy).setNetworkId(now.getNetworkId());
        shadowOf(wifi()).setConnectionInfo(copy);
        return pair;
    }

    /** Home with mario loaded: add, then "create with the camera"; the ProjectActivity intent home started. */
    static Intent addWithCamera(MainActivity main) throws Exception {
        waitFor(() -> main.mUser != null);
        main.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return next(main, ProjectActivity.class);
    }

    /** Home gets the flow's result and syncs (2 s later): the dialog it ends with. */
    static AlertDialog sync(MainActivity main, Intent result) throws Exception {
        shadowOf(main).callOnActivityResult(requestCodes.get(ProjectActivity.class), Activity.RESULT_OK, result);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The activity has finished: its result goes back to the one that started it. */
    static void done(Activity parent, Activity child) throws Exception {
        waitFor(child::isFinishing);
        shadowOf(parent).callOnActivityResult(requestCodes.get(child.getClass()),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
