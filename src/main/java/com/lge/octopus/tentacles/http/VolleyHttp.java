/*
 * Sends POST requests with a JSON body or no body through one Volley queue held by the
 * process-wide singleton. Callers chain getInstance().get(context).post(...); get must have run at
 * least once before any post, because post uses mRequestQueue directly. Both Volley listeners feed
 * the caller's single Listener, and the boolean tells success from error.
 */
package com.lge.octopus.tentacles.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * HttpClient on Volley; one request queue for the whole process, made from the first context given.
 */
public class VolleyHttp implements HttpClient {
    private static final VolleyHttp sINSTANCE = new VolleyHttp();

    private RequestQueue mRequestQueue;

    public static VolleyHttp getInstance() {
        return sINSTANCE;
    }

    /**
     * Synchronized so that two first callers cannot build two queues; later contexts are ignored.
     * Only the application context is kept, so the queue does not hold on to an activity.
     */
    public synchronized HttpClient get(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return this;
    }

    @Override
    public void post(String url, Listener listener) {
        post(url, null, listener);
    }

    /**
     * A null body posts nothing; otherwise the JSON text is the body.
     */
    @Override
    public void post(String url, final JSONObject body, final Listener listener) {
        // An anonymous StringRequest subclass, so the reply reaches the listener as text while the
        // body and content type are supplied by the overrides below.
        mRequestQueue.add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onResponse(true, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResponse(false, error.toString());
                    }
                }) {
            @Override
            public String getBodyContentType() {
                // Declared as JSON even when no body is sent.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Encoded as UTF-8 to match the charset in the content type; a null return makes
                // Volley send no body.
                return body == null ? null : body.toString().getBytes(Charset.forName("UTF-8"));
            }
        });
    }
}
