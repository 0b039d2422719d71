package com.lge.octopus.tentacles.http;

import org.json.JSONObject;

/**
 * Posts requests to the camera's HTTP endpoints.
 */
public interface HttpClient {
    void post(String url, Listener listener);

    void post(String url, JSONObject body, Listener listener);
}
