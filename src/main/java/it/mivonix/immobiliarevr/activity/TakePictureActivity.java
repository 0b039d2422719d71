/*
 * Runs an activity that drives a 360° camera over its HTTP command API to capture one picture per
 * viewpoint and store it in a local project. Creating the activity, or handing it a new intent,
 * clears the per-capture state and starts a chain of requests: start a session, set image capture
 * mode, check the remaining picture count, then loop live preview until the capture button sets
 * `take`. A capture is then polled through the status endpoint until done. The file is downloaded
 * into the cache directory, saved as a `LocalViewPoint` and `LocalAsset`, and deleted from the
 * camera. The camera type from the intent picks the host, the preview command and how the preview
 * is shown.
 */
package it.mivonix.immobiliarevr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.ubiqstudio.MJpegInputStream;
import com.ubiqstudio.MJpegView;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.model.LocalAsset;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.model.LocalViewPoint;
import it.mivonix.immobiliarevr.model.Place;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class TakePictureActivity extends AppCompatActivity {
    /**
     * Media type for the JSON body that the OkHttp Ricoh preview request posts, since that request
     * is built by hand rather than through Ion.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String RICOH_PROTOCOL = "http";
    private static final String RICOH_IP = "192.168.1.1";
    private static final String RICOH_PORT = "80";

    private static final String LG_PROTOCOL = "http";
    private static final String LG_IP = "192.168.43.1";
    private static final String LG_PORT = "6624";

    private static final String OSC_COMMANDS_EXECUTE = "/osc/commands/execute";
    private static final String OSC_COMMANDS_EXECUTE_NAME = "name";
    private static final String OSC_COMMANDS_EXECUTE_PARAMETERS = "parameters";

    private static final String OSC_COMMANDS_STATUS = "/osc/commands/status";
    private static final String OSC_COMMANDS_STATUS_ID = "id";

    private static final String COMMAND_OUTPUT_ID = "id";
    private static final String COMMAND_OUTPUT_ERROR = "error";
    private static final String COMMAND_OUTPUT_ERROR_CODE = "code";
    private static final String COMMAND_OUTPUT_STATE = "state";
    private static final String COMMAND_OUTPUT_STATE_DONE = "done";
    private static final String COMMAND_OUTPUT_STATE_IN_PROGRESS = "inProgress";
    private static final String COMMAND_OUTPUT_STATE_ERROR = "error";
    private static final String COMMAND_OUTPUT_RESULTS = "results";
    private static final String COMMAND_OUTPUT_PROGRESS = "progress";
    private static final String COMMAND_OUTPUT_PROGRESS_COMPLETION = "completion";

    private static final String CAMERA_GET_LIVE_PREVIEW_NAME_RICOH = "camera._getLivePreview";
    private static final String CAMERA_GET_LIVE_PREVIEW_NAME_LG = "camera.getLivePreview";
    private static final String CAMERA_GET_LIVE_PREVIEW_PARAMETER_SESSION_ID = "sessionId";

    private static final String CAMERA_TAKE_PICTURE_NAME = "camera.takePicture";
    private static final String CAMERA_TAKE_PICTURE_PARAMETER_SESSION_ID = "sessionId";
    private static final String CAMERA_TAKE_PICTURE_OUTPUT_RESULTS_FILE_URL = "fileUrl";
    private static final String CAMERA_TAKE_PICTURE_OUTPUT_RESULTS_FILE_URI = "fileUri";

    private static final String CAMERA_START_SESSION_NAME = "camera.startSession";
    private static final String CAMERA_START_SESSION_OUTPUT_RESULTS_SESSION_ID = "sessionId";

    private static final String CAMERA_SET_OPTIONS_NAME = "camera.setOptions";
    private static final String CAMERA_SET_OPTIONS_PARAMETER_SESSION_ID = "sessionId";
    private static final String CAMERA_SET_OPTIONS_PARAMETER_OPTIONS = "options";
    private static final String CAMERA_SET_OPTIONS_PARAMETER_OPTIONS_CAPTURE_MODE = "captureMode";
    private static final String CAMERA_SET_OPTIONS_PARAMETER_OPTIONS_CAPTURE_MODE_IMAGE = "image";

    private static final String CAMERA_GET_OPTIONS_NAME = "camera.getOptions";
    private static final String CAMERA_GET_OPTIONS_PARAMETER_SESSION_ID = "sessionId";
    private static final String CAMERA_GET_OPTIONS_PARAMETER_OPTION_NAMES = "optionNames";
    private static final String CAMERA_GET_OPTIONS_OUTPUT_RESULTS_OPTIONS = "options";
    private static final String OPTION_REMAINING_PICTURES_NAME = "remainingPictures";

    private static final String CAMERA_DELETE_NAME = "camera.delete";
    private static final String CAMERA_DELETE_PARAMETER_FILE_URLS = "fileUrls";
    private static final String CAMERA_DELETE_PARAMETER_SESSION_ID = "sessionId";

    /**
     * Only the Ricoh live preview uses this client, because that preview needs a blocking call
     * whose response body stays open as a stream; every other request goes through Ion.
     */
    private final OkHttpClient client = new OkHttpClient();

    @BindView(R.id.preview_lg) ImageView preview_lg;
    @BindView(R.id.preview_ricoh) MJpegView preview_ricoh;
    @BindView(R.id.name) EditText name;
    @BindView(R.id.location) TextView location;
    @BindView(R.id.button_scatta) Button scatta;

    private static final String EXTRA_PLACE_ID = "extraPlaceID";
    /**
     * Null until a place is chosen in the location dialog; a capture is refused while it is null.
     */
    private Integer placeID;

    /**
     * Builds the full camera URL for an API path or a file path. A missing leading slash is added,
     * so "osc/commands/execute" and "/osc/commands/execute" give the same URL. If the intent's
     * camera type matches neither RICOH nor LG, the result stays null.
     */
    private String getOscAbsoluteUrl(final String oscPath) {
        String url = null;
        final String safePath;

        if (!oscPath.startsWith("/")) {
            safePath = "/"+oscPath;
        } else {
            safePath = oscPath;
        }

        switch (ProjectActivity.cameraType(getIntent())) {
            case RICOH: {
                url = RICOH_PROTOCOL+"://"+System.getProperty("ricoh.camera.host", RICOH_IP)+":"+System.getProperty("ricoh.camera.port", RICOH_PORT)+safePath;
                break;
            }

            case LG: {
                url = LG_PROTOCOL+"://"+System.getProperty("lg.camera.host", LG_IP)+":"+System.getProperty("lg.camera.port", LG_PORT)+safePath;
                break;
            }
        }

        return url;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // `onIntent` clears `placeID` here, but Android calls `onRestoreInstanceState` after
        // `onCreate`, so a saved place is put back after this reset.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);
        ButterKnife.bind(this);
        // The state must be cleared before `startSession`, because the request chain it starts
        // reads `sessionId` and `take`.
        onIntent(getIntent());
        startSession();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` comes first because `getOscAbsoluteUrl`, `getLivePreview` and the result
        // listeners read `getIntent()` later, not the intent passed in here.
        setIntent(intent);
        onIntent(intent);
        startSession();
    }

    private void onIntent(final Intent intent) {
        // Brings every capture field back to its start value, so a reused instance begins a fresh
        // viewpoint with no session, no pending command and no downloaded file. `take = false`
        // lets polling return to live preview.
        sessionId = null;
        take = false;
        commandId = null;
        fileUrl = null;
        placeID = null;
        name.setText("");
        location.setText("");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the chosen place survives recreation; the session, command id and file URL are
        // rebuilt by the request chain.
        if (placeID != null) {
            outState.putInt(EXTRA_PLACE_ID, placeID);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(EXTRA_PLACE_ID)) {
            placeID = savedInstanceState.getInt(EXTRA_PLACE_ID);
        }
    }

    @OnClick(R.id.location)
    public void locationClicked() {
        // All stored places are loaded each time the dialog opens, so places added since the last
        // click appear too.
        final List<Place> places = Place.listAll(Place.class);

        new AlertDialog.Builder(this).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return places.size();
            }

            @Override
            public Place getItem(final int position) {
                return places.get(position);
            }

            @Override
            public long getItemId(final int position) {
                // The row id comes from `getId()`, while a click stores `getPlaceID()`; these are
                // separate values, and only the second is kept.
                return getItem(position).getId();
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView textView;

                // A recycled row is reused only when it is already a `TextView`; otherwise a new
                // one is made, so any other view type passed in is ignored.
                if (convertView instanceof TextView) {
                    textView = (TextView) convertView;
                } else {
                    textView = new TextView(parent.getContext());
                }

                final Place place = getItem(position);
                textView.setText(place.getName());
                textView.setGravity(Gravity.CENTER);
                final int padding = getResources().getDimensionPixelOffset(R.dimen.drawable_pad);
                textView.setPadding(padding, padding, padding, padding);
                return textView;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final Place place = places.get(which);
                // Both the id and the label are updated from the same list entry, so the shown
                // name always matches `placeID`.
                placeID = place.getPlaceID();
                location.setText(place.getName());
            }
        }).create().show();
    }

    /**
     * Set from the startSession reply and sent with every later command; it stays null if that
     * reply was not "done".
     */
    private String sessionId;
    /**
     * Read by `_poll` on each cycle to choose between another live preview frame and a capture.
     * Only `onIntent` resets it, so after a capture attempt every later poll tries to capture
     * again.
     */
    private boolean take;

    @OnClick(R.id.button_scatta)
    public void scattaClicked() {
        // The name is trimmed, so a name of only spaces counts as empty and raises the dialog.
        final String name = this.name.getText().toString().trim();

        if (name.isEmpty()) {
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.no_viewpoint_name_title)
                    .setMessage(R.string.no_viewpoint_name_message)
                    .setPositiveButton(R.string.no_viewpoint_name_dismiss, null)
                    .create()
                    .show();
        } else if (placeID == null) {
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.no_viewpoint_location_title)
                    .setMessage(R.string.no_viewpoint_location_message)
                    .setPositiveButton(R.string.no_viewpoint_location_dismiss, null)
                    .create()
                    .show();
        } else {
            // For LG, the preview loop is still re-posting `poll`, so the next cycle sees this
            // flag and captures without any further call.
            take = true;

            switch (ProjectActivity.cameraType(getIntent())) {
                case RICOH: {
                    // the ricoh live preview is a stream that does not keep polling,
                    // so polling has to be restarted to take the picture
                    poll();
                    break;
                }
            }
        }
    }

    /**
     * The button is hidden with GONE rather than disabled, so it takes no layout space while no
     * preview has arrived.
     */
    private void setActive(final Button view, final boolean active) {
        view.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void startSession() {
        // The capture button stays hidden until the first preview frame or stream arrives.
        setActive(scatta, false);

        final JsonObject commandObject = new JsonObject();
        commandObject.addProperty(OSC_COMMANDS_EXECUTE_NAME, CAMERA_START_SESSION_NAME);

        Ion.with(this).load(getOscAbsoluteUrl(OSC_COMMANDS_EXECUTE)).noCache().setJsonObjectBody(commandObject)
                .asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(final Exception e, final Response<JsonObject> result) {
                final JsonObject output;

                // A network failure, a null response or a missing body all collapse to a null
                // output, so the code below takes the no-session path.
                if ((e == null) && (result != null)) {
                    output = result.getResult();
                } else {
                    output = null;
                }

                final String state;

                if (output != null) {
                    final JsonPrimitive statePrimitive = output.getAsJsonPrimitive(COMMAND_OUTPUT_STATE);
                    state = statePrimitive.getAsString();
                } else {
                    state = null;
                }

                // `sessionId` is set only when the command reports "done"; any other state leaves
                // it as `onIntent` set it.
                if ((state != null) && state.equals(COMMAND_OUTPUT_STATE_DONE)) {
                    final JsonObject results = output.getAsJsonObject(COMMAND_OUTPUT_RESULTS);
                    final JsonPrimitive sessionIdPrimitive = results.getAsJsonPrimitive(CAMERA_START_SESSION_OUTPUT_RESULTS_SESSION_ID);
                    sessionId = sessionIdPrimitive.getAsString();
                }

                // The chain moves on whether or not a session was obtained, so the preview still
                // starts on cameras that answer without one.
                setCaptureMode();
            }
        });
    }

    private void setCaptureMode() {
        final JsonObject options = new JsonObject();
        options.addProperty(CAMERA_SET_OPTIONS_PARAMETER_OPTIONS_CAPTURE_MODE, CAMERA_SET_OPTIONS_PARAMETER_OPTIONS_CAPTURE_MODE_IMAGE);

        final JsonObject parameters = new JsonObject();
        // Requests image capture mode for the session just opened; the reply is not read.
        parameters.addProperty(CAMERA_SET_OPTIONS_PARAMETER_SESSION_ID, sessionId);
        parameters.add(CAMERA_SET_OPTIONS_PARAMETER_OPTIONS, options);

        final JsonObject commandObject = new JsonObject();
        commandObject.addProperty(OSC_COMMANDS_EXECUTE_NAME, CAMERA_SET_OPTIONS_NAME);
        commandObject.add(OSC_COMMANDS_EXECUTE_PARAMETERS, parameters);

        Ion.with(this).load(getOscAbsoluteUrl(OSC_COMMANDS_EXECUTE)).noCache().setJsonObjectBody(commandObject)
                .asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(final Exception e, final Response<JsonObject> result) {
                // The next step runs on success and on failure alike.
                checkRemainingPictures();
            }
        });
    }

    private void checkRemainingPictures() {
        final JsonArray optionNames = new JsonArray();
        // Asks only for the remaining-picture count, so the reply's options object should hold
        // just that key.
        optionNames.add(OPTION_REMAINING_PICTURES_NAME);

        final JsonObject parameters = new JsonObject();
        parameters.addProperty(CAMERA_GET_OPTIONS_PARAMETER_SESSION_ID, sessionId);
        parameters.add(CAMERA_GET_OPTIONS_PARAMETER_OPTION_NAMES, optionNames);

        final JsonObject commandObject = new JsonObject();
        commandObject.addProperty(OSC_COMMANDS_EXECUTE_NAME, CAMERA_GET_OPTIONS_NAME);
        commandObject.add(OSC_COMMANDS_EXECUTE_PARAMETERS, parameters);

        Ion.with(this).load(getOscAbsoluteUrl(OSC_COMMANDS_EXECUTE)).noCache().setJsonObjectBody(commandObject)
                .asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(final Exception e, final Response<JsonObject> result) {
                final JsonObject response;

                // Each nested level is checked for null before it is read, so a failed request or
                // a reply missing results, options or the count falls through to the default
                // below.
                if ((e == null) && (result != null)) {
                    response = result.getResult();
                } else {
                    response = null;
                }

                final JsonObject results;

                if (response != null) {
                    results = response.getAsJsonObject(COMMAND_OUTPUT_RESULTS);
                } else {
                    results = null;
                }

                final JsonObject options;

                if (results != null) {
                    options = results.getAsJsonObject(CAMERA_GET_OPTIONS_OUTPUT_RESULTS_OPTIONS);
                } else {
                    options = null;
                }

                final JsonPrimitive remainingPicturesPrimitive;

                if (options != null) {
                    remainingPicturesPrimitive = options.getAsJsonPrimitive(OPTION_REMAINING_PICTURES_NAME);
                } else {
                    remainingPicturesPrimitive = null;
                }

                final int remainingPictures;

                if (remainingPicturesPrimitive != null) {
                    remainingPictures = remainingPicturesPrimitive.getAsInt();
                } else {
                    // A missing count becomes `Integer.MAX_VALUE`, so an unknown free space never
                    // raises the warning.
                    remainingPictures = Integer.MAX_VALUE;
                }

                // The warning shows at 4 or fewer; a count of 5 passes. The dialog does not block,
                // and polling starts at once either way.
                if (remainingPictures < 5) {
                    new AlertDialog.Builder(TakePictureActivity.this).setTitle(R.string.memory_warning_title)
                            .setMessage(R.string.memory_warning_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }

                // Starts the preview and capture loop that runs for the rest of the capture.
                poll();
            }
        });
    }

    private void poll() {
        // A new `Handler` is bound to the looper of the calling thread. The callbacks that call
        // `poll` run on the UI thread, so `_poll` runs there on a later message rather than nested
        // inside the caller. Without that, the LG preview loop would recurse on every frame.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                _poll();
            }
        });
    }

    private void _poll() {
        // Late network callbacks can arrive after `finish()`; this check stops the loop from
        // sending more requests or touching views once the activity is going away.
        if (!isDestroyed() && !isFinishing()) {
            if (take) {
                // The Ricoh preview stream holds an open HTTP response. It is closed before
                // capturing so the camera's preview connection ends before `camera.takePicture` is
                // sent.
                if (mJpegInputStream != null) {
                    try {
                        mJpegInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The fields are cleared so a later `_poll` does not close the same stream
                    // twice.
                    mJpegInputStream = null;
                }

                if (liveInputStream != null) {
                    try {
                        liveInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    liveInputStream = null;
                }

                takePicture();
            } else {
                // With `take` false the loop keeps fetching preview.
                getLivePreview();
            }
        }
    }

    private void getLivePreview() {
        switch (ProjectActivity.cameraType(getIntent())) {
            case LG: {
                getLivePreviewLG();
                break;
            }

            case RICOH: {
                getLivePreviewRICOH();
                break;
            }
        }
    }

    private void getLivePreviewLG() {
        final JsonObject parameters = new JsonObject();
        parameters.addProperty(CAMERA_GET_LIVE_PREVIEW_PARAMETER_SESSION_ID, sessionId);

        final JsonObject commandObject = new JsonObject();
        commandObject.addProperty(OSC_COMMANDS_EXECUTE_NAME, CAMERA_GET_LIVE_PREVIEW_NAME_LG);
        commandObject.add(OSC_COMMANDS_EXECUTE_PARAMETERS, parameters);

        // For LG each `getLivePreview` reply is decoded as a single bitmap, so the preview is a
        // series of separate requests driven by `poll`.
        Ion.with(this).load(getOscAbsoluteUrl(OSC_COMMANDS_EXECUTE)).noCache().setJsonObjectBody(commandObject).asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(final Exception e, final Bitmap result) {
                        if ((e == null) && (result != null)) {
                            final Glide glide = Glide.get(TakePictureActivity.this);
                            final BitmapPool bitmapPool = glide.getBitmapPool();
                            // Each frame is cropped to a circle sized to the `ImageView`'s current
                            // width and height, using Glide's shared bitmap pool.
                            final Transformation<Bitmap> transformation = new CropCircleTransformation(bitmapPool);
                            final Resource<Bitmap> source = new BitmapResource(result, bitmapPool);
                            final Resource<Bitmap> cropped = transformation.transform(source, preview_lg.getWidth(), preview_lg.getHeight());
                            preview_lg.setImageBitmap(cropped.get());
                            preview_lg.setVisibility(View.VISIBLE);
                            preview_ricoh.setVisibility(View.GONE);
                        }

                        // The button is shown and the next poll is posted even when this frame
                        // failed, so LG polling runs until `take` is set or the activity finishes.
                        setActive(scatta, true);
                        poll();
                    }
                });
    }

    /**
     * Both fields are written on the preview thread and read on the UI thread by `_poll` and
     * `setSource`.
     */
    private InputStream liveInputStream;
    private MJpegInputStream mJpegInputStream;

    private void getLivePreviewRICOH() {
        // `execute()` blocks, and Android forbids network calls on the main thread, so the request
        // runs on a plain thread. Only the view updates are sent back with `runOnUiThread`.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JsonObject parameters = new JsonObject();
                parameters.addProperty(CAMERA_GET_LIVE_PREVIEW_PARAMETER_SESSION_ID, sessionId);

                final JsonObject commandObject = new JsonObject();
                commandObject.addProperty(OSC_COMMANDS_EXECUTE_NAME, CAMERA_GET_LIVE_PREVIEW_NAME_RICOH);
                commandObject.add(OSC_COMMANDS_EXECUTE_PARAMETERS, parameters);

                final Request request = new Request.Builder().url(getOscAbsoluteUrl(OSC_COMMANDS_EXECUTE))
                        .post(RequestBody.create(JSON, commandObject.toString()))
                        .build();

                final okhttp3.Response response;

                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    // An I/O failure ends the thread silently with no retry, so the capture button
                    // stays hidden.
                    return;
                }

                if ((response != null) && response.isSuccessful()) {
                    // The response body is kept open and wrapped as an MJPEG stream. `MJpegView`
                    // then reads frames from it until `_poll` closes it.
                    liveInputStream = response.body().byteStream();
                    mJpegInputStream = new MJpegInputStream(liveInputStream);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preview_ricoh.setSource(mJpegInputStream);
                            preview_ricoh.setVisibility(View.VISIBLE);
                            preview_lg.setVisibility(View.GONE);
                            // Unlike the LG path, nothing calls `poll` here, so the scatta handler
                            // must start the capture itself.
                            setActive(scatta, true);
                        }
                    });
                }
            }
        }).start();
    }

    private void takePicture() {
        final JsonObject parameters = new JsonObject();
        parameters.addProperty(CAMERA_TAKE_PICTURE_PARAMETER_SESSION_ID, sessionId);

        final JsonObject commandObject = new JsonObject();
        commandObject.addProperty(OSC_COMMANDS_EXECUTE_NAME, CAMERA_TAKE_PICTURE_NAME);
        commandObject.add(OSC_COMMANDS_EXECUTE_PARAMETERS, parameters);

        // The same callback handles the first reply and every status reply, so an "inProgress"
        // answer leads into `pollStatus`.
        Ion.with(this).load(getOscAbsoluteUrl(OSC_COMMANDS_EXECUTE)).noCache().setJsonObjectBody(commandObject)
                .asJsonObject().setCallback(takePictureCallback);
    }

    private void pollStatus() {
        // Posted for the same reason as in `poll`: the status loop would otherwise recurse inside
        // the previous callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                _pollStatus();
            }
        });
    }

    private void _pollStatus() {
        if (!isDestroyed() && !isFinishing()) {
            final JsonObject commandObject = new JsonObject();
            // The status request carries only the command id from the last "inProgress" reply.
            commandObject.addProperty(OSC_COMMANDS_STATUS_ID, commandId);

            // Replies return to `takePictureCallback`, which either polls again, downloads the
            // file or reports an error.
            Ion.with(this).load(getOscAbsoluteUrl(OSC_COMMANDS_STATUS)).noCache()
                    .setJsonObjectBody(commandObject).asJsonObject().setCallback(takePictureCallback);
        }
    }

    private final FutureCallback<JsonObject> takePictureCallback = new FutureCallback<JsonObject>() {
        @Override
        public void onCompleted(final Exception e, final JsonObject result) {
            // A request error or empty reply goes to `error`, which also posts `poll`; since
            // `take` is still true, that poll sends another capture request.
            if (e != null) {
                TakePictureActivity.this.error(e.getMessage());
            } else if (result == null) {
                TakePictureActivity.this.error(getResources().getString(R.string.unexpected_error));
            } else {
                final JsonPrimitive statePrimitive = result.getAsJsonPrimitive(COMMAND_OUTPUT_STATE);
                final String state = statePrimitive.getAsString();

                if (state.equals(COMMAND_OUTPUT_STATE_DONE)) {
                    commandId = null;
                    final JsonObject results = result.getAsJsonObject(COMMAND_OUTPUT_RESULTS);
                    final JsonPrimitive fileUrlPrimitive = results.getAsJsonPrimitive(CAMERA_TAKE_PICTURE_OUTPUT_RESULTS_FILE_URL);
                    // The file location is read from "fileUrl" and, only when that key is missing,
                    // from "fileUri". If neither is present, `fileUrl` is null when the download
                    // starts.
                    final JsonPrimitive fileUriPrimitive = fileUrlPrimitive == null ? results.getAsJsonPrimitive(CAMERA_TAKE_PICTURE_OUTPUT_RESULTS_FILE_URI) : null;
                    fileUrl = fileUrlPrimitive != null ? fileUrlPrimitive.getAsString()
                            : (fileUriPrimitive != null ? fileUriPrimitive.getAsString() : null);
                    downloadPicture();
                } else if (state.equals(COMMAND_OUTPUT_STATE_ERROR)) {
                    // `commandId` is cleared on both "done" and "error", so it is non-null only
                    // while a capture is in progress.
                    commandId = null;
                    final JsonObject errorObject = result.getAsJsonObject(COMMAND_OUTPUT_ERROR);
                    final JsonPrimitive errorCodePrimitive = errorObject.getAsJsonPrimitive(COMMAND_OUTPUT_ERROR_CODE);
                    final String errorCode = errorCodePrimitive.getAsString();
                    TakePictureActivity.this.error(errorCode);
                } else if (state.equals(COMMAND_OUTPUT_STATE_IN_PROGRESS)) {
                    // Any state other than the three handled here is ignored, so the loop stops
                    // without a dialog.
                    final JsonPrimitive idPrimitive = result.getAsJsonPrimitive(COMMAND_OUTPUT_ID);
                    commandId = idPrimitive.getAsString();
                    pollStatus();
                }
            }
        }
    };

    private void error(final String message) {
        // The dialog does not block, so `poll` below runs right away; with `take` still true, that
        // restarts the capture rather than returning to preview.
        new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();

        poll();
    }

    /**
     * Command id of a capture in progress; `_pollStatus` sends it to the status endpoint.
     */
    private String commandId;
    /**
     * File location reported by the camera. It is used both as a path under the cache directory
     * and as the download URL, and it is cleared once the delete request returns.
     */
    private String fileUrl;

    private void downloadPicture() {
        final File cacheDir = getCacheDir();
        // The camera's path is placed under the app cache directory. For example, "a/b.jpg"
        // becomes cacheDir/a/b.jpg.
        final File dest = new File(cacheDir, fileUrl);

        // A path whose canonical form leaves the cache directory, such as one that climbs with
        // "..", is rejected before any file is written.
        if (!isInside(cacheDir, dest)) {
            error(getResources().getString(R.string.unexpected_error));
            return;
        }

        // Creates any subfolders the camera path contains, since `write(dest)` needs the parent
        // folder to exist.
        dest.getParentFile().mkdirs();

        Ion.with(this).load(getOscAbsoluteUrl(fileUrl)).noCache().write(dest).withResponse()
                .setCallback(new FutureCallback<Response<File>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<File> result) {
                        if (e != null) {
                            TakePictureActivity.this.error(e.getMessage());
                        } else if (result == null) {
                            TakePictureActivity.this.error(getResources().getString(R.string.unexpected_error));
                        } else {
                            final File file = result.getResult();
                            final String name = TakePictureActivity.this.name.getText().toString().trim();
                            // The viewpoint is tied to the project whose id is in the launching
                            // intent, and to the place and trimmed name chosen in this screen. The
                            // asset then links that viewpoint to the local file path.
                            final LocalProject project = LocalProject.findById(LocalProject.class, ProjectActivity.projectID(getIntent()));
                            final LocalViewPoint viewPoint = new LocalViewPoint(project, placeID, name, null);
                            viewPoint.save();
                            final LocalAsset asset = new LocalAsset(project, viewPoint, file.getPath());
                            asset.save();

                            // The camera copy is deleted only after both records are saved; on a
                            // failed download it stays on the camera.
                            deleteRemotePicture();
                        }
                    }
                });
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. A
     * trailing separator is added to the base, so a base of /base does not match /base2/x; /base/x
     * passes. A canonicalisation failure counts as outside.
     */
    private static boolean isInside(final File base, final File file) {
        try {
            final String basePath = base.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void deleteRemotePicture() {
        final JsonArray fileUrls = new JsonArray();
        fileUrls.add(fileUrl);

        final JsonObject parameters = new JsonObject();
        parameters.addProperty(CAMERA_DELETE_PARAMETER_SESSION_ID, sessionId);
        parameters.add(CAMERA_DELETE_PARAMETER_FILE_URLS, fileUrls);

        final JsonObject commandObject = new JsonObject();
        commandObject.addProperty(OSC_COMMANDS_EXECUTE_NAME, CAMERA_DELETE_NAME);
        commandObject.add(OSC_COMMANDS_EXECUTE_PARAMETERS, parameters);

        Ion.with(this).load(getOscAbsoluteUrl(OSC_COMMANDS_EXECUTE)).noCache().setJsonObjectBody(commandObject)
                .asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(final Exception e, final Response<JsonObject> result) {
                // The delete reply is not checked; the file URL is cleared and the next-step
                // dialog opens even if the delete failed.
                fileUrl = null;

                new AlertDialog.Builder(TakePictureActivity.this).setTitle(R.string.more_title)
                        .setMessage(R.string.more_message)
                        .setPositiveButton(R.string.more_positive, moreListener)
                        .setNegativeButton(R.string.more_negative, doneListener)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    private final DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Ends with RESULT_OK and the intent built by `ProjectActivity.takePictureIntent` from
            // the launching intent.
            setResult(Activity.RESULT_OK, ProjectActivity.takePictureIntent(getIntent()));
            finish();
        }
    };

    private final DialogInterface.OnClickListener moreListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final Intent intent = ProjectActivity.takePictureIntent(getIntent());
            // Relaunches this same activity with a copy of the intent. Whether that reaches this
            // instance through `onNewIntent` or creates a new one depends on the launch settings,
            // but both paths clear state and start a new session.
            intent.setClass(TakePictureActivity.this, TakePictureActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.take_picture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The done item ends the screen through `cancel`, and the event still goes on to `super`.
        if (item.getItemId() == R.id.opt_done) {
            cancel();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // `super` is not called, so back always goes through `cancel` and sets a result before
        // finishing.
        cancel();
    }

    private void cancel() {
        // Returns the unchanged launching intent with RESULT_OK. Unlike `doneListener`, it does
        // not go through `takePictureIntent`.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
