package it.mivonix.immobiliarevr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.mivonix.immobiliarevr.activity.LoginActivity;
import it.mivonix.immobiliarevr.model.CameraType;
import it.mivonix.immobiliarevr.stub.CameraStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host: the web-service stand-in (and, with -Dcamera=LG or RICOH, the camera
 * stand-in), then the launcher activity under Robolectric, printing each screen it shows. With
 * -Duser and -Dpassword it signs in on the login screen as a user would and prints the main screen.
 * Not part of the test suite (run it with -Dtest=StartApp, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSetup.webService();
        System.out.println("web service stand-in: " + System.getProperty("ws.domain"));
        String camera = System.getProperty("camera");
        if (camera != null) {
            CameraStub stub = new CameraStub(CameraType.valueOf(camera));
            stub.start(0);
            String prefix = camera.equals("LG") ? "lg.camera." : "ricoh.camera.";
            System.setProperty(prefix + "host", "127.0.0.1");
            System.setProperty(prefix + "port", "" + stub.port());
            System.out.println(camera + " camera stand-in: http://127.0.0.1:" + stub.port());
        }

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        show(Robolectric.buildActivity(launcherClass(launcher), launcher).setup().get());

        String user = System.getProperty("user");
        if (user == null) return;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.login_button).performClick();
        TestSetup.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(launcherClass(next), next).setup().get();
        // the lists arrive from the web service
        long end = System.currentTimeMillis() + 3000;
        TestSetup.waitFor(() -> System.currentTimeMillis() > end);
        show(main);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Prints the screen and returns the activity it handed on to, if any. */
    private static Activity show(Activity activity) throws Exception {
        StringBuilder screen = new StringBuilder("\n=== " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"\n");
        texts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return activity;
        System.out.println("-> starts " + next.getComponent().getShortClassName());
        return show(Robolectric.buildActivity(launcherClass(next), next).setup().get());
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
