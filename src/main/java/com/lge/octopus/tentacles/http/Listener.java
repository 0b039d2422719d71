package com.lge.octopus.tentacles.http;

/**
 * Answer to one HttpClient request, delivered on the main thread.
 */
public interface Listener {
    /**
     * @param success {@code true} for a 2xx answer, whose body is the message; otherwise the message
     *                names the Volley error, e.g. "com.android.volley.NoConnectionError: ...".
     */
    void onResponse(boolean success, String message);
}
