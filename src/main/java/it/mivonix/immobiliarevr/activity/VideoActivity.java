/*
 * Shows a VR tour in an XWalkView. It loads the URL from the "key_url" extra or, when none is
 * given, a tour page from an embedded HTTP server rooted at the project folder. That server fills
 * the folder lazily: a requested file that is missing on disk is first copied from the app assets
 * with the same relative path, then served. The layout follows orientation, fullscreen in
 * landscape and normal otherwise, both at creation and on configuration changes, and the server
 * runs until onDestroy.
 */
package it.mivonix.immobiliarevr.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xwalk.core.XWalkView;

public class VideoActivity extends AppCompatActivity {

    public static final String TAG = "DebugVideoActivity";
    private NanoHTTPD nanoHTTPD;
    private int mProjectID;
    private String mVrURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        // A missing project id becomes 0, and that value then picks the folder the local server
        // serves.
        mProjectID = intent.getIntExtra(Constants.KEY_PROJECT_ID, 0);

        mVrURL = intent.getStringExtra(Constants.KEY_URL);

        startWebView();

        setupUI(getResources().getConfiguration());
    }

    private void startWebView() {

        Log.d(TAG, "starting webview");

        String url = mVrURL;

        // Without a given URL the tour is served locally from the project folder on
        // localhost:8080, and the URL is built from the server's own host and port.
        if (url == null) {

            nanoHTTPD = new VideoServer();
            try {
                // A start failure is reported and closes the viewer, as no server would answer.
                nanoHTTPD.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            url = String.format(
                    "http://%s:%d/test_video/tour.html",
                    nanoHTTPD.getHostname(),
                    nanoHTTPD.getListeningPort());
        }

        final XWalkView webView = (XWalkView) findViewById(R.id.web_view);

        if (webView != null) {

            webView.load(url, null);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        setupUI(newConfig);
    }

    /**
     * Landscape switches to immersive fullscreen and hides the action bar and the rotate hint; any
     * other orientation restores the system bars and shows the hint. The null checks let this run
     * on layouts that lack any of these views.
     */
    private void setupUI(Configuration config) {

        //getting view objects
        final View root = findViewById(R.id.root);
        final ActionBar actionBar = getSupportActionBar();
        final XWalkView webView = (XWalkView) findViewById(R.id.web_view);
        View rotate_phone = findViewById(R.id.rotate_phone);

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (root != null) {

                // Turning off fitsSystemWindows lets the content extend under the hidden bars.
                root.setFitsSystemWindows(false);
            }

            // Full Screen
            if (actionBar != null) {
                actionBar.hide();
            }

            if (webView != null) {

                // IMMERSIVE_STICKY keeps the bars hidden; they reappear only briefly after a swipe
                // from the screen edge.
                webView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            if (rotate_phone != null) {

                rotate_phone.setVisibility(View.GONE);
            }

        } else {

            if (root != null) {

                root.setFitsSystemWindows(true);
            }

            // Restore Screen
            if (actionBar != null) {

                actionBar.show();
            }

            if (webView != null) {

                webView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
            }

            if (rotate_phone != null) {

                rotate_phone.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The server is stopped before super.onDestroy so its port is released; it is null when a
        // URL was given.
        if (nanoHTTPD != null) {
            nanoHTTPD.stop();
            nanoHTTPD = null;
        }
        super.onDestroy();
    }

    private class VideoServer extends SimpleWebServer {

        public VideoServer() {

            super("localhost", 8080,
                    Utils.getProjectLocation(
                            VideoActivity.this,
                            mProjectID),
                    true);
        }

        // Copies missing files from the assets into the project folder before serving them
        @Override
        public Response serve(IHTTPSession session) {

            // Dropping the leading slash turns the request into a path relative to both the
            // project folder and the assets, e.g. "/test_video/tour.html" becomes
            // "test_video/tour.html".
            String uri = session.getUri().trim().substring(1);

            File base = Utils.getProjectLocation(
                    VideoActivity.this,
                    mProjectID);

            File file = new File(
                    base,
                    uri);

            try {

                // Paths that resolve outside the project folder are never copied into; they go
                // straight to the default handling, as does a failed path check.
                if (!isInside(base, file)) {

                    return super.serve(session);
                }

            } catch (IOException ex) {

                return super.serve(session);
            }

            // Only a missing file is copied, from the asset with the same relative path; an
            // existing file is served as is, and any copy failure falls back to the default
            // handler.
            if (!file.exists()) {

                // The parent folders must exist before FileOutputStream can create the file.
                file.getParentFile().mkdirs();

                InputStream is;

                try {

                    is = getAssets().open(uri);

                } catch (IOException ex) {

                    return super.serve(session);
                }

                FileOutputStream fos;

                try {

                    fos = new FileOutputStream(
                            file);

                } catch (FileNotFoundException ex) {

                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }

                    return super.serve(session);
                }

                // Both streams are closed when the copy ends, whether it completed or not.
                try (InputStream in = is; FileOutputStream out = fos) {

                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[1024];

                    int length = is.read(buffer);

                    while (length != -1) {

                        fos.write(buffer, 0, length);

                        length = is.read(buffer);
                    }

                } catch (IOException ex) {

                    // A copy cut short leaves no partial file to be served now or later.
                    file.delete();

                    return super.serve(session);
                }
            }

            return super.serve(session);
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
         * before the prefix test stops base "/p/5" from accepting "/p/55/x", while "/p/5/../6/x"
         * becomes "/p/6/x" and is rejected.
         */
        private boolean isInside(File base, File file) throws IOException {

            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();

            return filePath.equals(basePath)
                    || filePath.startsWith(
                            basePath.endsWith(File.separator)
                                    ? basePath
                                    : basePath + File.separator);
        }

    }
}
