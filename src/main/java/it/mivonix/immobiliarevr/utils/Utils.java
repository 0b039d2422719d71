/*
 * Small Android helpers: an information dialog, a network check, and lookups of a project's
 * storage folder and of its download record.
 */
package it.mivonix.immobiliarevr.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.mivonix.immobiliarevr.R;

import java.io.File;

public class Utils {

    public Utils() {

    }

    public static void showAlertDialog(Context context, String titolo, String messaggio) {
        AlertDialog alertDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(titolo);

        builder.setMessage(messaggio);

        // A null listener still dismisses the dialog when the button is pressed.
        builder.setPositiveButton(R.string.generic_positive_dismiss, null);

        alertDialog = builder.create();

        alertDialog.show();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, which is reported as not connected; a network that is
        // still connecting counts as connected.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public static File getProjectLocation(Context context, int project_id_server) {
        // Only builds the path under internal storage named by the id; nothing is created on disk.
        String location = context.getFilesDir().getAbsolutePath() + "/" + project_id_server;
        return new File(location);
    }

    public static boolean isProjectDownloaded(Context context, String project_id_server) {
        BaseSharedPreferences prefs = new BaseSharedPreferences(context);
        String dataProgetto = prefs.getStringPreference(project_id_server);

        // Downloaded means that some non-null preference value is stored under the id, whether or
        // not the project folder exists.
        return dataProgetto != null;
    }
}
