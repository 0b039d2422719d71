/*
 * Walks the profile tab of a logged-in home against the stubbed service. It checks the loaded
 * details and the circle-cropped photo, picks a new image through the chooser result and waits for
 * it to be uploaded and shown. It submits passwords three times, logs out, and then confirms that
 * only the new password logs in. The steps share one MainActivity and must run in this order,
 * because the photo, the password and the logout change server and preference state for the steps
 * that follow. Helpers read fields, press send with a looper idle, and measure the Glide bitmap
 * behind the image view.
 */
package it.mivonix.immobiliarevr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import it.mivonix.immobiliarevr.activity.LoginActivity;
import it.mivonix.immobiliarevr.activity.MainActivity;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the profile's details, password change, photo change and logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() throws Exception {
        TestSetup.webService();
        new BaseSharedPreferences(RuntimeEnvironment.getApplication()).setWelcomeShowed(true);
    }

    @Test
    public void detailsPasswordPhotoAndLogout() throws Exception {
        MainActivity main = MyProjectsTest.login("mario.rossi@example.com", "mario2018");
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_profilo);
        // Idling runs the navigation change so the profile fragment is attached before its fields
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        TestSetup.waitFor(() -> text(main, R.id.edit_text_nome).equals("Mario Rossi"));
        assertEquals("mario.rossi@example.com", text(main, R.id.edit_text_email));
        assertEquals("Progetti rimanenti: 5", text(main, R.id.remaining_projects));
        ImageView photo = main.findViewById(R.id.image_view_profile);
        TestSetup.waitFor(() -> width(photo.getDrawable()) == 32); // the server's 64x32 photo, cropped to a circle

        // change photo: an image is picked, uploaded and shown
        photo.performClick();
        // The dialog's positive button leads to the picker; the started chooser wraps a
        // GET_CONTENT intent for images.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = NotSyncedTest.png(new File(main.getCacheDir(), "picked.png"), 0xffd02020);
        // A file URI is returned as the picked image. A width of 40 matches the 40x40 PNG written
        // by png, which tells it apart from the earlier 32-wide photo.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSetup.waitFor(() -> width(photo.getDrawable()) == 40);
        assertEquals(main.getString(R.string.api_upload_picture_success), ShadowToast.getTextOfLatestToast());

        // password: nothing typed, then a mismatch, then a good one
        send(main);
        // With every password field empty, send only reports that nothing changed.
        assertEquals(main.getString(R.string.data_unchanged_message), latestMessage());
        type(main, R.id.edit_text_password_attuale, "mario2018");
        type(main, R.id.edit_text_password_nuova, "lago2019");
        // The confirmation differs from the new password, so the confirm error is expected.
        type(main, R.id.edit_text_conferma_password, "lago2018");
        send(main);
        assertEquals(main.getString(R.string.password_confirm_error_message), latestMessage());
        type(main, R.id.edit_text_conferma_password, "lago2019");
        send(main);
        // The valid change completes asynchronously, so the test polls for the success toast.
        TestSetup.waitFor(() -> main.getString(R.string.data_update_success).equals(ShadowToast.getTextOfLatestToast()));

        // log out: tokens gone, login in a new cleared task
        assertTrue(shadowOf(main).clickMenuItem(R.id.opt_logout));
        Intent login = MyProjectsTest.started(LoginActivity.class);
        // The flag is checked by mask, since other flags may be set alongside it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        BaseSharedPreferences prefs = new BaseSharedPreferences(main);
        // Joining both tokens lets one assertion require each of them to be empty.
        assertEquals("", prefs.getUserToken() + prefs.getSessionToken());

        // the server now takes only the new password
        LoginTest.logIn("mario.rossi@example.com", "mario2018");
        // The old password is now refused with the login-failed alert, and the next line logs in
        // with the new one.
        TestSetup.waitFor(() -> main.getString(R.string.login_failed).equals(latestMessage()));
        MyProjectsTest.login("mario.rossi@example.com", "lago2019");
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Presses send; the button takes the next press after the looper has run. */
    private static void send(MainActivity main) {
        main.findViewById(R.id.button_invia).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** Width of the loaded photo (the last layer while it fades in over the placeholder). */
    private static int width(Drawable drawable) {
        // While the crossfade runs, the loaded image is layer 1; getCurrent then resolves to the
        // drawable actually being drawn.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        drawable = drawable == null ? null : drawable.getCurrent();
        // Anything other than a Glide bitmap, such as the placeholder or null, counts as width 0,
        // so waitFor keeps polling.
        return drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert was shown; String.valueOf turns a null message into the text
        // "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
