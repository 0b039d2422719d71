/*
 * Client for the app's web service, built on Ion. Each public method shows a progress dialog and
 * sends one HTTP request (JSON body, query string or multipart) to `domain` plus a Constants path.
 * It dismisses the dialog in the completion callback, checks the status code, parses the body with
 * JsonUtil and the model parsers, then calls a caller-supplied Callable. Session-bound methods
 * first ask DateUtils whether the session token must be refreshed; if so, they log in the device
 * again through remakeLoginToRefresh and re-run themselves. The four sync overloads chain these
 * calls to upload locally stored projects, view points and assets one record at a time.
 */
package it.mivonix.immobiliarevr.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.model.LocalAsset;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.LocalViewPoint;
import it.mivonix.immobiliarevr.model.NewProject;
import it.mivonix.immobiliarevr.model.NewViewPoint;
import it.mivonix.immobiliarevr.model.Place;
import it.mivonix.immobiliarevr.model.Project;
import it.mivonix.immobiliarevr.model.User;
import it.mivonix.immobiliarevr.utils.BaseSharedPreferences;
import it.mivonix.immobiliarevr.utils.CallableArrayList;
import it.mivonix.immobiliarevr.utils.CallableHashMap;
import it.mivonix.immobiliarevr.utils.Constants;
import it.mivonix.immobiliarevr.utils.DateUtils;
import it.mivonix.immobiliarevr.utils.JsonUtil;
import it.mivonix.immobiliarevr.utils.UnzipCallbacks;
import it.mivonix.immobiliarevr.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApiClient {
    public static final String TAG = ApiClient.class.getSimpleName();

    /**
     * Prefix for every endpoint URL: each request is built as domain plus a Constants path, so
     * changing this value redirects every call this client makes.
     */
    String domain;

    /**
     * Preference store shared by all calls: it holds the user token, the device unique id, the
     * session token with its expiration, and the per-project download date written after an unzip.
     */
    private BaseSharedPreferences mPrefs;
    private Context mContext;
    /**
     * Created anew by every downloadResources call and attached to Ion so Ion can update its
     * horizontal progress bar; dismissed in that download's callback.
     */
    private ProgressDialog mDownloadProgressDialog;
    /**
     * Created anew by every updatePicture call; like the download dialog it is non-cancelable and
     * dismissed only in the upload callback.
     */
    private ProgressDialog mUploadProgressDialog;
    /**
     * Single spinner shared by most calls. Several methods replace its message and nothing
     * restores it, so later calls show whatever message the last caller set.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The context is used to build dialogs, toasts and alerts, so it has to be one that can show a
     * dialog. The shared spinner starts with the api_call_in_progress_2 message.
     */
    public ApiClient(Context context) {
        mContext = context;
        domain = Constants.WS_DOMAIN;
        mPrefs = new BaseSharedPreferences(context);
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_call_in_progress_2));
    }

    /**
     * Logs the user in with a username and password. On OK it stores the returned user token,
     * which registerDevice and remakeLoginToRefresh later read back from preferences, and then
     * runs funcOk.
     */
    public void loginUser(String username, String password, final Callable funcOk, final CallableHashMap funcNotOk) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Username", username);
        jsonObject.addProperty("Password", password);

        String url = domain + Constants.WS_LOGIN_USER;
        // Shown before the request and dismissed as the first step of the callback, so every
        // outcome closes it.
        mProgressDialog.show();
        Ion.with(mContext)
                .load(url)
                .setJsonObjectBody(jsonObject)
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        mProgressDialog.dismiss();
                        // Ion reports a transport failure with a null result and an exception in
                        // e; both that case and any status other than OK go to handleError.
                        if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                            String resultAsString = result.getResult();
                            JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                            // The body is expected as {"UserToken": {"Value": "..."}}; only the
                            // inner Value string is kept.
                            String userToken = resultAsJsonObject.get("UserToken").getAsJsonObject().get("Value").getAsString();
                            mPrefs.setUserToken(userToken);
                            try {
                                // Any exception thrown by funcOk is caught here and dropped
                                // without being logged.
                                funcOk.call();
                            } catch (Exception e1) {
                            }
                        } else {
                            // funcNotOk is passed through, so the caller gets the error message in
                            // a map instead of an alert.
                            handleError(funcNotOk, result, e);
                        }
                    }
                });
    }

    /**
     * Exchanges a user token and a device id for a session token. On OK it stores the token
     * together with its expiration string, then runs funcOk. It does the same work as
     * remakeLoginToRefresh but takes the values as parameters.
     */
    public void loginDevice(String userToken, String deviceUid, final Callable funcOk, final CallableHashMap funcNotOk) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("UserToken", userToken);
        jsonObject.addProperty("DeviceUID", deviceUid);
        String url = domain + Constants.WS_LOGIN_DEVICE;
        mProgressDialog.show();
        Ion.with(mContext)
                .load(url)
                .setJsonObjectBody(jsonObject)
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        mProgressDialog.dismiss();
                        if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                            String resultAsString = result.getResult();
                            JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                            // The body is expected as {"SessionToken": {"Value": ...,
                            // "ExpirationDate": ...}}; both inner fields are read as strings.
                            JsonObject sessionTokenAsJson = resultAsJsonObject.get("SessionToken").getAsJsonObject();
                            String sessionToken = sessionTokenAsJson.get("Value").getAsString();
                            String expirationDate = sessionTokenAsJson.get("ExpirationDate").getAsString();
                            mPrefs.setSessionToken(sessionToken, expirationDate);
                            Log.d(TAG, "session token received");
                            try {
                                funcOk.call();
                            } catch (Exception e1) {
                            }
                        } else {
                            handleError(funcNotOk, result, e);
                        }
                    }
                });
    }

    /**
     * Registers this device for the stored user. The body is filled from preferences, not from
     * parameters, so it only sends a usable token after loginUser has stored one.
     */
    public void registerDevice(final Callable funcOk) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("UserToken", mPrefs.getUserToken());
        jsonObject.addProperty("DeviceUID", mPrefs.getDeviceUniqueId());
        jsonObject.addProperty("DeviceType", Constants.DEVICE_TYPE);
        String url = domain + Constants.WS_REGISTER_DEVICE;
        mProgressDialog.show();
        Ion.with(mContext)
                .load(url)
                .setJsonObjectBody(jsonObject)
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        mProgressDialog.dismiss();
                        // A CONFLICT reply counts as success, exactly like OK, so funcOk runs for
                        // either code.
                        if (result != null && (result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK || result.getHeaders().code() == Constants.API_RESPONSE_CODE_CONFLICT)) {
                            try {
                                funcOk.call();
                            } catch (Exception e1) {
                            }
                        } else {
                            // No failure callback is given, so handleError shows an alert dialog.
                            handleError(null, result, e);
                        }
                    }
                });
    }

    /**
     * Loads the projects shared with the user and hands them to funcOk as a list of Project.
     */
    public void getSharedProjects(String sessionToken, final CallableArrayList funcOk) {

        // Session-refresh pattern used by every session-bound method: when a refresh is due, a
        // closure that calls this method again is passed to remakeLoginToRefresh, which runs it
        // after storing a new token. The retried call checks the expiry again, so it sends the
        // request only once the stored expiration no longer demands a refresh.
        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = new Callable() {
                @Override
                public Object call() throws Exception {
                    // The retry reads the token from preferences and not the captured sessionToken
                    // argument, because that argument is the stale token that caused the refresh.
                    getSharedProjects(mPrefs.getSessionToken(), funcOk);
                    return null;
                }
            };
            remakeLoginToRefresh(func);
        } else {

            String baseUrl = domain + Constants.WS_GET_SHARED_PROJECTS;

            // A GET request with the token as a query parameter; Uri.Builder percent-encodes the
            // value when it appends it.
            Uri builtUri = Uri.parse(baseUrl).buildUpon()
                    .appendQueryParameter("SessionToken", sessionToken)
                    .build();
            String urlAsString = builtUri.toString();

            mProgressDialog.show();
            Ion.with(mContext)
                    .load(urlAsString)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonArray resultAsJsonArray = JsonUtil.getJsonArrayFromString(resultAsString);
                                ArrayList<Project> listaProgetti = new ArrayList<>();

                                // Every array element is treated as a JSON object and parsed with
                                // Project.parseProject; the list keeps the server's order.
                                for (JsonElement element : resultAsJsonArray) {
                                    final JsonObject jsonObject = element.getAsJsonObject();
                                    Project project = Project.parseProject(jsonObject);
                                    listaProgetti.add(project);
                                }

                                // The list is stored on the callback object before call(), so the
                                // callback reads its data from itself rather than from an
                                // argument.
                                funcOk.setArray(listaProgetti);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Loads the user's own projects. An OK reply passes the parsed list to funcOk. A NO_CONTENT
     * reply runs funcNoContent, which is called here without a null check. Any other outcome shows
     * an alert.
     */
    public void getMyProjects(String sessionToken, final CallableArrayList funcOk, final Callable funcNoContent) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = new Callable() {
                @Override
                public Object call() throws Exception {
                    // Both the fresh token and the two callbacks are captured, so the retried call
                    // behaves like the first one.
                    getMyProjects(mPrefs.getSessionToken(), funcOk, funcNoContent);
                    return null;
                }
            };
            remakeLoginToRefresh(func);
        } else {

            String baseUrl = domain + Constants.WS_GET_PROJECT_BY_USER;

            Uri builtUri = Uri.parse(baseUrl).buildUpon()
                    .appendQueryParameter("SessionToken", sessionToken)
                    .build();
            String urlAsString = builtUri.toString();

            mProgressDialog.show();
            Ion.with(mContext)
                    .load(urlAsString)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonArray resultAsJsonArray = JsonUtil.getJsonArrayFromString(resultAsString);
                                ArrayList<Project> listaProgetti = new ArrayList<>();

                                for (JsonElement element : resultAsJsonArray) {
                                    final JsonObject jsonObject = element.getAsJsonObject();
                                    Project project = Project.parseProject(jsonObject);
                                    listaProgetti.add(project);
                                }

                                funcOk.setArray(listaProgetti);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_NO_CONTENT) {
                                try {
                                    funcNoContent.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Loads public projects. It sends no session token and does no refresh check, so it can run
     * before any login.
     */
    public void getPublicProjects(final CallableArrayList funcOk, final Callable funcNoContent) {
        String baseUrl = domain + Constants.WS_GET_PUBLIC_PROJECTS;

        // Parsing and rebuilding the URI adds no query parameters; the URL equals domain plus the
        // path.
        Uri builtUri = Uri.parse(baseUrl).buildUpon()
                .build();
        String urlAsString = builtUri.toString();

        mProgressDialog.show();
        Ion.with(mContext)
                .load(urlAsString)
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        mProgressDialog.dismiss();
                        if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                            String resultAsString = result.getResult();
                            JsonArray resultAsJsonArray = JsonUtil.getJsonArrayFromString(resultAsString);
                            ArrayList<Project> listaProgetti = new ArrayList<>();

                            for (JsonElement element : resultAsJsonArray) {
                                final JsonObject jsonObject = element.getAsJsonObject();
                                Project project = Project.parseProject(jsonObject);
                                listaProgetti.add(project);
                            }

                            funcOk.setArray(listaProgetti);
                            try {
                                funcOk.call();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_NO_CONTENT) {

                            // With a null funcNoContent, an empty list is stored on funcOk, but
                            // funcOk is not called, so the caller sees no completion for an empty
                            // reply.
                            if (funcNoContent != null) {
                                try {
                                    funcNoContent.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                ArrayList<Project> listaProgetti = new ArrayList<>();
                                funcOk.setArray(listaProgetti);
                            }
                        } else {
                            handleError(null, result, e);
                        }
                    }
                });
    }

    /**
     * Looks up an account by email address. On OK it passes the parsed User under KEY_API_DATA. If
     * parsing or the callback throws, it shows the api_share_error toast instead of an alert.
     */
    public void getAccountByEmail(String email, final CallableHashMap funcOk) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = new Callable() {
                @Override
                public Object call() throws Exception {
                    // The lambda captures the email address, so the refreshed retry sends the same
                    // address with the new session token.
                    getAccountByEmail(email, funcOk);
                    return null;
                }
            };
            remakeLoginToRefresh(func);
        } else {

            String baseUrl = domain + Constants.WS_GET_ACCOUNT_BY_EMAIL;

            JsonObject jsonObject = new JsonObject();
            // The token is read from preferences at send time, so a token just stored by
            // remakeLoginToRefresh is the one used.
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            jsonObject.addProperty("DesEmail", email);

            mProgressDialog.show();
            Ion.with(mContext)
                    .load(baseUrl)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                // Parsing and the callback share one try, so a body that does not
                                // parse as a User ends in the toast below, and funcOk never runs.
                                try {
                                    String resultAsString = result.getResult();
                                    JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                    User user = User.parseUser(resultAsJsonObject);
                                    HashMap map = new HashMap<>();
                                    map.put(Constants.KEY_API_DATA, user);
                                    funcOk.setHashMap(map);
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    Toast.makeText(mContext, R.string.api_share_error, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Downloads a project archive to internal storage, then extracts it on a background thread. On
     * success the UnzipCallbacks listener receives the project id. projectID must be a decimal
     * integer string, because it is converted with Integer.valueOf for the target folder.
     */
    public void downloadResources(String projectUrl, final String projectID, final UnzipCallbacks zipListener) {

        // A non-cancelable horizontal dialog, handed to Ion below so the bar follows the bytes
        // written to the file.
        mDownloadProgressDialog = new ProgressDialog(mContext);
        mDownloadProgressDialog.setMessage(mContext.getResources().getString(R.string.api_download_in_progress));
        mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadProgressDialog.setCancelable(false);
        mDownloadProgressDialog.show();

        // The archive is named after the project id; for example, id "42" is written to
        // <filesDir>/42.zip.
        File newFile = new File(mContext.getFilesDir().getAbsolutePath() + "/" + projectID + ".zip");

        Ion.with(mContext)
                .load(projectUrl)
                .progressDialog(mDownloadProgressDialog)
                .write(newFile)
                .withResponse()
                .setCallback(new FutureCallback<Response<File>>() {
                    @Override
                    public void onCompleted(Exception e, Response<File> result) {
                        mDownloadProgressDialog.dismiss();
                        // Ion reports failure through e; an error status (404, 500, ...) also
                        // writes its body to the file, so only a 200 counts as the archive.
                        if (e == null && result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                            // The shared spinner is reused for the extraction phase. Its
                            // api_work_in_progress message stays in place for later calls that do
                            // not set their own.
                            mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_work_in_progress));
                            mProgressDialog.show();
                            // The archive is extracted into the project location followed by
                            // /test_video/. Integer.valueOf throws NumberFormatException here if
                            // projectID is not numeric, inside the callback after the download
                            // finished.
                            DecompressTask decompressTask = new DecompressTask(mContext, result.getResult().getAbsolutePath(), Utils.getProjectLocation(mContext, Integer.valueOf(projectID)).getAbsolutePath() + "/test_video/", zipListener, projectID);
                            decompressTask.execute();
                        } else {
                            // Only the exception is passed, because the response type is File and
                            // not String. Without an exception the message is generic; with one,
                            // it reflects the connection state.
                            handleError(null, null, e);
                        }
                    }
                });
    }

    /**
     * Extracts a downloaded project archive into the target folder and then deletes the archive.
     * When every entry is extracted, it completes by stamping the project's download date in
     * preferences and calling the unzip listener with the project id; otherwise it shows an alert.
     */
    private class DecompressTask extends AsyncTask<Void, Void, Void> {
        /**
         * Receives the project id once extraction has finished and preferences have been updated.
         */
        private UnzipCallbacks mZipListener;
        private String _zipFile;
        private String _location;
        /**
         * Shadows the outer client's context; the task reads strings and shows dialogs through the
         * outer instance's members.
         */
        private Context mContext;
        private String mProjectID;
        /**
         * Set on the background thread when any step throws, and read in onPostExecute on the main
         * thread to choose between the alert and the listener.
         */
        private boolean mFailed;

        /**
         * The target folder is created right away on the calling thread, before execute(), so it
         * exists even for an archive with no entries.
         */
        public DecompressTask(Context context, String zipFile, String location, UnzipCallbacks listener, String projectID) {
            _zipFile = zipFile;
            _location = location;
            mContext = context;
            mZipListener = listener;
            mProjectID = projectID;

            _dirChecker("");
        }

        @Override
        public Void doInBackground(Void... params) {
            try (FileInputStream fin = new FileInputStream(_zipFile);
                 ZipInputStream zin = new ZipInputStream(fin)) {
                ZipEntry ze = null;
                // getNextEntry returns null after the last entry, which ends the loop.
                while ((ze = zin.getNextEntry()) != null) {
                    Log.d(TAG, "Unzipping " + ze.getName());

                    // An entry that escapes the target folder makes _entryFile throw, which ends
                    // the whole extraction in the catch below. The zip file is then left on disk,
                    // because the delete is skipped, and the streams are closed by the try.
                    File entryFile = _entryFile(ze.getName());
                    // A directory entry is created only when the folder is not already there. The
                    // return value of mkdirs is not checked, so a failure shows up when a file
                    // inside it is opened.
                    if (ze.isDirectory()) {
                        if (!entryFile.isDirectory()) {
                            entryFile.mkdirs();
                        }
                    } else {
                        // Parent folders are created here, because archives often list files in
                        // subfolders without separate directory entries.
                        entryFile.getParentFile().mkdirs();
                        try (FileOutputStream fout = new FileOutputStream(entryFile);
                             BufferedOutputStream bufout = new BufferedOutputStream(fout)) {
                            // Copies in 1024-byte chunks and writes only the count each read
                            // returns. For example, a 2,500-byte entry might arrive as 1024, 1024
                            // and 452 bytes, then -1 at the end of the entry.
                            byte[] buffer = new byte[1024];
                            int read = 0;
                            while ((read = zin.read(buffer)) != -1) {
                                bufout.write(buffer, 0, read);
                            }

                            // The entry is closed before the output streams so the next
                            // getNextEntry call starts from a clean position. The try closes the
                            // streams even when writing throws.
                            zin.closeEntry();
                        }
                    }

                }
                // Closed before the delete so the file is no longer held open. Closing it again in
                // the try-with-resources has no further effect.
                zin.close();

                // elimino il file zip
                File zipFile = new File(_zipFile);
                Log.d(TAG, "deleting zip file : " + _zipFile);
                // The result of delete() is not checked; a leftover archive does not change
                // mFailed.
                zipFile.delete();

            } catch (Exception e) {
                Log.e(TAG, "unzip exception", e);
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A failed extraction leaves the project not downloaded and shows the generic alert.
            if (mFailed) {
                mProgressDialog.dismiss();
                // With a null result and a null exception, handleError falls back to the generic
                // message and shows it as an alert.
                handleError(null, null, null);
                return;
            }
            // update preferences
            mPrefs.setStringPreference(mProjectID, DateUtils.getCurrentDateWithServerFormat());
            mProgressDialog.dismiss();
            mZipListener.onUnzipEnded(mProjectID);
        }

        /**
         * Resolves an entry name against the canonical target folder and rejects names that leave
         * it. With base /x/test_video, "a/b.png" resolves to /x/test_video/a/b.png and is
         * accepted, while "../c" resolves to /x/c and throws.
         */
        private File _entryFile(String name) throws IOException {
            File base = new File(_location).getCanonicalFile();
            File f = new File(base, name).getCanonicalFile();
            // Comparing with the separator appended stops a sibling like /x/test_video2 from
            // passing as a prefix match. The equals test accepts a name that resolves to the base
            // folder itself.
            if (!f.equals(base) && !f.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Zip entry outside target folder: " + name);
            }
            return f;
        }

        /**
         * The name is appended to _location with no separator, which works because the location
         * passed in already ends with "/".
         */
        private void _dirChecker(String dir) {
            File f = new File(_location + dir);

            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }

    /**
     * Loads the logged-in user's details with a GET request carrying the session token. The parsed
     * User reaches funcOK under KEY_API_DATA.
     */
    public void getUser(final CallableHashMap funcOK) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = new Callable() {
                @Override
                public Object call() throws Exception {
                    getUser(funcOK);
                    return null;
                }
            };
            remakeLoginToRefresh(func);
        } else {

            String baseUrl = domain + Constants.WS_GET_USER_DETAILS;
            Uri builtUri = Uri.parse(baseUrl)
                    .buildUpon()
                    .appendQueryParameter("SessionToken", mPrefs.getSessionToken())
                    .build();

            String urlAsString = builtUri.toString();

            mProgressDialog.show();
            Ion.with(mContext)
                    .load(urlAsString)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                User user = User.parseUser(resultAsJsonObject);
                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, user);
                                funcOK.setHashMap(map);

                                try {
                                    funcOK.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Changes the account password. funcOk is called with no data stored on it, and any exception
     * it throws is dropped silently.
     */
    public void updatePassword(String currentPassword, String newPassword, final CallableHashMap funcOk) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                // Both passwords are captured by the lambda, so the retry after a refresh sends
                // the same values.
                updatePassword(currentPassword, newPassword, funcOk);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            // The session token goes in the JSON body here, not in the query string as the GET
            // calls do.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            jsonObject.addProperty("CurrentPassword", currentPassword);
            jsonObject.addProperty("NewPassword", newPassword);

            String url = domain + Constants.WS_SET_ACCOUNT_PASSWORD;

            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Updates the profile fields and passes the User parsed from the reply to funcOk, so the
     * caller gets the server's copy of the record rather than its own input.
     */
    public void updateUser(String firstName, String lastName, String city, String address, final CallableHashMap funcOk) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                updateUser(firstName, lastName, city, address, funcOk);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            jsonObject.addProperty("FirstName", firstName);
            jsonObject.addProperty("LastName", lastName);
            jsonObject.addProperty("Address", address);
            jsonObject.addProperty("City", city);

            String url = domain + Constants.WS_UPDATE_PROFILE;

            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                User user = User.parseUser(resultAsJsonObject);
                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, user);
                                funcOk.setHashMap(map);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Uploads the file as a multipart "archive" part declared as application/zip, using its own
     * progress dialog. On 200 the returned "FileURL" is passed under key_api_data. Any other
     * outcome closes the dialog and shows the error alert.
     */
    public void updatePicture(String filePath, final CallableHashMap funcOK) {

        // Refresh check as in the other session-bound calls; the file path is captured for the
        // retry.
        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                updatePicture(filePath, funcOK);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            /*
            Utilizzo del progressDialog
             */
            mUploadProgressDialog = new ProgressDialog(mContext);
            mUploadProgressDialog.setMessage(mContext.getResources().getString(R.string.api_upload_picture_in_progress));
            mUploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUploadProgressDialog.setCancelable(false);
            mUploadProgressDialog.show();
            String url = domain + Constants.WS_UPDATE_PHOTO;

            // Multipart POST: the session token as a text part and the file under the part name
            // "archive".
            Ion.with(mContext)
                    .load(url)
                    .progressDialog(mUploadProgressDialog)
                    .setMultipartParameter("SessionToken", mPrefs.getSessionToken())
                    .setMultipartFile("archive", "application/zip", new File(filePath))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mUploadProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                // The success toast is shown before parsing, so it appears even if
                                // the reply carries no FileURL.
                                Toast.makeText(mContext, R.string.api_upload_picture_success, Toast.LENGTH_SHORT).show();
                                String resultAsString = result.getResult();
                                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                // The URL of the stored file is taken from the reply and passed on
                                // under KEY_API_DATA.
                                String fileUrl = JsonUtil.getJsonStringField(resultAsJsonObject, "FileURL");
                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, fileUrl);
                                funcOK.setHashMap(map);
                                try {
                                    funcOK.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Logs the device in again with the user token and device id stored in preferences, stores the
     * new session token and expiration, then runs funcOK, which is the retry closure built by the
     * caller.
     */
    private void remakeLoginToRefresh(final Callable funcOK) {

        String url = domain + Constants.WS_LOGIN_DEVICE;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("UserToken", mPrefs.getUserToken());
        jsonObject.addProperty("DeviceUID", mPrefs.getDeviceUniqueId());
        mProgressDialog.show();
        Ion.with(mContext)
                .load(url)
                .setJsonObjectBody(jsonObject)
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        mProgressDialog.dismiss();
                        // Only an OK reply counts as success, so here a CONFLICT goes to
                        // handleError like any other code.
                        if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                            String resultAsString = result.getResult();
                            JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                            JsonObject sessionTokenAsJson = resultAsJsonObject.get("SessionToken").getAsJsonObject();
                            String sessionToken = sessionTokenAsJson.get("Value").getAsString();
                            String expirationDate = sessionTokenAsJson.get("ExpirationDate").getAsString();
                            mPrefs.setSessionToken(sessionToken, expirationDate);
                            Log.d(TAG, "session token received");
                            try {
                                // Runs the retry. Its exceptions are printed, and the caller's own
                                // callbacks are not called.
                                funcOK.call();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // On failure the retry never runs, so the original request is dropped,
                            // and only an alert is shown.
                            handleError(null, result, e);
                        }
                    }
                });
    }

    /**
     * Fetches one project's details with a POST request and passes the parsed Project to funcOk
     * under KEY_API_DATA.
     */
    public void getProjectDetails(int projectID, final CallableHashMap funcOk) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                getProjectDetails(projectID, funcOk);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            jsonObject.addProperty("ProjectID", projectID);

            String url = domain + Constants.WS_GET_PROJECT_DETAILS;

            // Switches the shared spinner to the api_call_in_progress message; the change stays in
            // place for later calls.
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_call_in_progress));
            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                Project project = Project.parseProject(resultAsJsonObject);

                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, project);
                                funcOk.setHashMap(map);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Shares a project with a user. Each optional field is sent only when it is present. An OK
     * reply passes the parsed Project to funcOk. A CONFLICT reply shows a dedicated alert, and
     * funcOk is not called.
     */
    public void shareProject(int projectId, String userId, String userFirstName, String userLastName, final CallableHashMap funcOk) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                shareProject(projectId, userId, userFirstName, userLastName, funcOk);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            // -1 means no project id, and the ProjectID field is left out of the body.
            if (projectId != -1) {
                jsonObject.addProperty("ProjectID", projectId);
            }
            if (userId != null && !userId.equals("") && !userId.isEmpty()) {
                // userId must be a decimal string. Integer.parseInt throws NumberFormatException
                // here, in the caller's thread, before any request starts.
                jsonObject.addProperty("UserID", Integer.parseInt(userId));
            }
            if (userFirstName != null && !userFirstName.equals("") && !userFirstName.isEmpty()) {
                // Names go under the DesNome and DesCognome keys, which only this call uses.
                jsonObject.addProperty("DesNome", userFirstName);
            }
            if (userLastName != null && !userLastName.equals("") && !userLastName.isEmpty()) {
                jsonObject.addProperty("DesCognome", userLastName);
            }

            String url = domain + Constants.WS_SHARE_PROJECT;
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_call_in_progress));
            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                Project project = Project.parseProject(resultAsJsonObject);

                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, project);
                                funcOk.setHashMap(map);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_CONFLICT) {
                                /*
                                 * 409 (Conflict)
                                 */

                                Utils.showAlertDialog(mContext, mContext.getString(R.string.share_conflict_title), mContext.getString(R.string.share_conflict_message));
                            } else {
                                handleError(null, result, e);
                            }
                        }
                    });
        }
    }

    /**
     * Creates a project on the server with all status flags false. On OK the parsed NewProject
     * reaches funcOk under KEY_API_DATA. On any failure funcNotOk is called, and no alert appears.
     */
    public void addProject(String name, String desc,
                           final CallableHashMap funcOk,
                           final CallableHashMap funcNotOk,
                           ProgressDialog progressDialog) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                addProject(name, desc, funcOk, funcNotOk, progressDialog);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            if (name != null && !name.equals("") && !name.isEmpty()) {
                jsonObject.addProperty("Name", name);
            }
            if (desc != null && !desc.equals("") && !desc.isEmpty()) {
                jsonObject.addProperty("Description", desc);
            }
            // flag di stato del progetto
            jsonObject.addProperty("IsActive", false);
            jsonObject.addProperty("IsConfirmed", false);
            jsonObject.addProperty("IsPublic", false);

            String url = domain + Constants.WS_ADD_PROJECT;
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_call_in_progress));
            // The shared spinner is shown, and the caller's dialog is also handed to Ion for
            // progress. The callback dismisses only the spinner.
            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .progressDialog(progressDialog)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                NewProject project = NewProject.parseProject(resultAsJsonObject);
                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, project);
                                funcOk.setHashMap(map);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                // Unlike handleError, this path stores no message on funcNotOk
                                // before calling it.
                                try {
                                    funcNotOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Creates a view point under project PrgProject for place PrgPlace. The name and description
     * are optional, the headings start at 0 and both flags start false. On OK the parsed
     * NewViewPoint reaches funcOk under KEY_API_DATA; on any failure funcNotOk is called.
     */
    public void addViewPoint(int PrgProject, int PrgPlace, String name, String desc, boolean defaultView,
                             final CallableHashMap funcOk,
                             final CallableHashMap funcNotOk,
                             ProgressDialog progressDialog) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                addViewPoint(PrgProject, PrgPlace, name, desc, defaultView,
                        funcOk, funcNotOk, progressDialog);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            jsonObject.addProperty("PrgProject", PrgProject);
            jsonObject.addProperty("PrgPlace", PrgPlace);
            if (name != null && !name.equals("") && !name.isEmpty()) {
                jsonObject.addProperty("Name", name);
            }
            if (desc != null && !desc.equals("") && !desc.isEmpty()) {
                jsonObject.addProperty("Description", desc);
            }
            // Both headings are sent as 0.0 doubles, so the server receives numeric defaults for
            // the new view point.
            jsonObject.addProperty("NumHeadingAtv", 0d);
            jsonObject.addProperty("NumHeadingAth", 0d);
            jsonObject.addProperty("BlnDefaultView", defaultView);
            jsonObject.addProperty("IsConfirmed", false);
            jsonObject.addProperty("IsActive", false);

            String url = domain + Constants.WS_ADD_VIEW_POINT;

            mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_call_in_progress));
            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .progressDialog(progressDialog)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);
                                NewViewPoint viewPoint = NewViewPoint.parseViewPoint(resultAsJsonObject);
                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, viewPoint);
                                funcOk.setHashMap(map);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                try {
                                    funcNotOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Uploads one image file for a view point as multipart. It shows and dismisses no dialog of
     * its own; only the caller's dialog is given to Ion for progress. An OK reply calls funcOk,
     * and anything else calls funcNotOk, neither with data.
     */
    public void uploadViewPointPhoto(int PrgViewPoint, String image,
                                     final CallableHashMap funcOk,
                                     final CallableHashMap funcNotOk,
                                     ProgressDialog progressDialog) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                uploadViewPointPhoto(PrgViewPoint, image, funcOk, funcNotOk, progressDialog);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            String url = domain + Constants.WS_UPLOAD_VIEW_POINT_PHOTO;

            Ion.with(mContext)
                    .load(url)
                    .progressDialog(progressDialog)
                    .setTimeout(1 * 1000 * 60)
                    .setMultipartParameter("SessionToken", mPrefs.getSessionToken())
                    .setMultipartParameter("PrgViewPoint", String.valueOf(PrgViewPoint))
                    .setMultipartFile("image", "image/*", new File(image))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                try {
                                    funcNotOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Loads the list of places with a POST request carrying the session token. Elements that are
     * null or not JSON objects are skipped, and the List<Place> reaches funcOk under KEY_API_DATA.
     */
    public void getPlaces(final CallableHashMap funcOk,
                          final Callable funcNotOk) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                getPlaces(funcOk, funcNotOk);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            String url = domain + Constants.WS_GET_PLACES;

            mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_call_in_progress));
            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonArray parsedResult = JsonUtil.getJsonArrayFromString(resultAsString);
                                List<Place> places = new ArrayList<>();

                                for (JsonElement place : parsedResult) {
                                    if (place != null && place.isJsonObject())
                                        places.add(Place.parsePlace(place.getAsJsonObject()));
                                }

                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, places);
                                funcOk.setHashMap(map);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                // Any non-OK outcome, including a transport failure, calls
                                // funcNotOk, with no message and no alert.
                                try {
                                    funcNotOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Loads the view points of project PrgProject and passes a List<NewViewPoint> under
     * KEY_API_DATA. The list is empty when the reply does not parse as an array.
     */
    public void getViewPoints(int PrgProject,
                              final CallableHashMap funcOk,
                              final Callable funcNotOk) {

        if (DateUtils.mustRefreshSessionToken(mContext)) {
            Callable func = () -> {
                getViewPoints(PrgProject, funcOk, funcNotOk);
                return null;
            };
            remakeLoginToRefresh(func);
        } else {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("SessionToken", mPrefs.getSessionToken());
            jsonObject.addProperty("PrgProject", PrgProject);
            String url = domain + Constants.WS_GET_VIEW_POINTS;

            mProgressDialog.setMessage(mContext.getResources().getString(R.string.api_call_in_progress));
            mProgressDialog.show();
            Ion.with(mContext)
                    .load(url)
                    .setJsonObjectBody(jsonObject)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            mProgressDialog.dismiss();
                            if (result != null && result.getHeaders().code() == Constants.API_RESPONSE_CODE_OK) {
                                String resultAsString = result.getResult();
                                JsonArray parsedResult = JsonUtil.getJsonArrayFromString(resultAsString);
                                List<NewViewPoint> viewPoints = new ArrayList<>();
                                // A null parse result gives an empty list, and funcOk still runs.
                                if (parsedResult != null) {
                                    for (JsonElement viewPoint : parsedResult) {
                                        if (viewPoint != null && viewPoint.isJsonObject())
                                            viewPoints.add(NewViewPoint.parseViewPoint(viewPoint.getAsJsonObject()));
                                    }
                                }

                                HashMap map = new HashMap<>();
                                map.put(Constants.KEY_API_DATA, viewPoints);
                                funcOk.setHashMap(map);
                                try {
                                    funcOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                try {
                                    funcNotOk.call();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Chooses a user-facing message from the response status or from the exception, then gives it
     * to funcNotOk when one is supplied, or else shows it in an alert.
     */
    private void handleError(CallableHashMap funcNotOk, Response<String> result, Exception e) {
        String message = mContext.getString(R.string.generic_error_message);
        if (result != null) {
            // For example, 401 and ACCESS_DENIED both map to the access-denied text, NO_CONTENT
            // maps to the no-data text, and any other code keeps the generic message.
            switch (result.getHeaders().code()) {
                case 401:
                case Constants.API_RESPONSE_CODE_ACCESS_DENIED: {
                    message = mContext.getString(R.string.message_accesso_negato);
                    break;
                }
                case Constants.API_RESPONSE_CODE_NO_CONTENT: {
                    message = mContext.getString(R.string.message_non_ci_sono_dati);
                    break;
                }
                default:
                    message = mContext.getString(R.string.generic_error_message);
                    break;
            }
            // The body's Message field is only logged and never shown. A body that does not parse
            // is caught here and does not change the message chosen above.
            try {
                String resultAsString = result.getResult();
                JsonObject resultAsJsonObject = JsonUtil.getJsonObjectFromString(resultAsString);

                // messaggio di errore del WebService
                if (resultAsJsonObject.has("Message")) {
                    Log.d(TAG, "messaggio errore webservice : " + resultAsJsonObject.get("Message").getAsString());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) {
            if (!Utils.isConnected(mContext)) {
                message = mContext.getString(R.string.connessione_assente);
            } else {
                message = mContext.getString(R.string.generic_error_message);
            }
        }
        // When funcNotOk is given, it is called instead of showing an alert, and it receives the
        // message under key_api_message.
        if (funcNotOk != null) {
            HashMap map = new HashMap<>();
            map.put(Constants.KEY_API_ERROR_MESSAGE, message);
            funcNotOk.setHashMap(map);
            try {
                funcNotOk.call();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            Utils.showAlertDialog(mContext, mContext.getString(R.string.generic_attention_title), message);
        }
    }

    /**
     * Pushes every stored LocalProject to the server, deleting each one once it is fully uploaded,
     * then calls funcOk. For a project P with view point V and assets A1 and A2, the order is:
     * create P, create V, upload A1, delete A1, upload A2, delete A2, delete V, delete P, then
     * look for the next project. Any failed request calls funcNotOk and stops the chain. Records
     * already created keep local=false, so a later run does not create them again.
     */
    public void sync(CallableHashMap funcOk, CallableHashMap funcNotOk, ProgressDialog progressDialog) {
        final LocalProject project = LocalProject.first(LocalProject.class);
        // With no project left, the chain is finished and the caller's funcOk runs.
        if (project == null) {
            try {
                funcOk.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // This wrapper runs once the project and all its children are synced. It deletes the
        // project and starts over, so LocalProject.first returns the next one.
        sync(new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                project.delete();
                sync(funcOk, funcNotOk, progressDialog);
                return super.call();
            }
        }, funcNotOk, progressDialog, project);
    }

    /**
     * Makes sure the project exists on the server, then syncs its view points one by one. When
     * none remain, funcOk runs, which is the delete-and-continue wrapper above.
     */
    public void sync(CallableHashMap funcOk, CallableHashMap funcNotOk,
                     ProgressDialog progressDialog, final LocalProject project) {
        if (project.isLocal()) {
            // The project's address is sent as the description. On success the server id is stored
            // and the project is marked non-local before re-entering, so the next pass skips
            // creation.
            addProject(project.getName(), project.getAddress(), new CallableHashMap() {
                @Override
                public Void call() throws Exception {
                    NewProject newProject = (NewProject) this.getHashMap().get(Constants.KEY_API_DATA);
                    // The server's PrgProgetto id is saved here because addViewPoint later sends
                    // it as PrgProject for this project's view points.
                    project.setPrgProgetto(newProject.PrgProgetto);
                    project.setLocal(false);
                    project.save();
                    sync(funcOk, funcNotOk, progressDialog, project);
                    return super.call();
                }
            }, funcNotOk, progressDialog);
            return;
        }

        // Only the first remaining view point is handled. The wrapper below deletes it when done,
        // so the next pass reaches the next one.
        final LocalViewPoint viewPoint = project.firstViewPoint();
        if (viewPoint == null) {
            try {
                funcOk.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        sync(new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                viewPoint.delete();
                sync(funcOk, funcNotOk, progressDialog, project);
                return super.call();
            }
        }, funcNotOk, progressDialog, project, viewPoint);
    }

    /**
     * Makes sure the view point exists on the server, then uploads its assets one by one. It calls
     * funcOk, the project-level wrapper, when no assets remain.
     */
    public void sync(CallableHashMap funcOk, CallableHashMap funcNotOk,
                     ProgressDialog progressDialog, final LocalProject project, final LocalViewPoint viewPoint) {
        if (viewPoint.isLocal()) {
            // View points created by sync are never the default view, and the project's server id
            // links them to the project.
            addViewPoint(project.getPrgProgetto(), viewPoint.getPrgPlace(), viewPoint.getName(),
                    viewPoint.getDesc(), false, new CallableHashMap() {
                        @Override
                        public Void call() throws Exception {
                            NewViewPoint newViewPoint = (NewViewPoint) this.getHashMap().get(Constants.KEY_API_DATA);
                            // The server id is stored because uploadViewPointPhoto sends it as
                            // PrgViewPoint.
                            viewPoint.setPrgViewPoint(newViewPoint.Id);
                            viewPoint.setLocal(false);
                            viewPoint.save();
                            sync(funcOk, funcNotOk, progressDialog, project, viewPoint);
                            return super.call();
                        }
                    }, funcNotOk, progressDialog);
            return;
        }

        // The wrapper below deletes each asset once its upload is done and re-enters this level,
        // which then picks the next first asset.
        final LocalAsset asset = viewPoint.firstAsset();
        if (asset == null) {
            try {
                funcOk.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        sync(new CallableHashMap() {
            @Override
            public Void call() throws Exception {
                asset.delete();
                sync(funcOk, funcNotOk, progressDialog, project, viewPoint);
                return super.call();
            }
        }, funcNotOk, progressDialog, project, viewPoint, asset);
    }

    /**
     * Uploads one asset if it is still local. Otherwise it calls funcOk, the view-point-level
     * wrapper that deletes the asset and moves on.
     */
    public void sync(CallableHashMap funcOk, CallableHashMap funcNotOk, ProgressDialog progressDialog,
                     final LocalProject project, final LocalViewPoint viewPoint, final LocalAsset asset) {
        if (asset.isLocal()) {
            uploadViewPointPhoto(viewPoint.getPrgViewPoint(), asset.getPath(), new CallableHashMap(){
                @Override
                public Void call() throws Exception {
                    asset.setLocal(false);
                    asset.save();
                    // Re-entering with the asset now marked non-local takes the else branch, so
                    // the wrapper's delete runs only after the upload succeeded.
                    sync(funcOk, funcNotOk, progressDialog, project, viewPoint, asset);
                    return super.call();
                }
            }, funcNotOk, progressDialog);
        } else {
            try {
                funcOk.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }
}
