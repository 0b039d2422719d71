/*
 * Polls a device's state endpoint over HTTP POST every three seconds and reports a disconnect
 * after repeated failures. setUrl must run before startPing. startPing sends one request and
 * schedules mGetState, which calls startPing again, so the loop continues until stopPing removes
 * it. Responses arrive through the listener, which shares mRetryCount with the loop.
 */
package com.lge.octopus.tentacles.nsd.ping;

import android.content.Context;
import android.os.Handler;

import com.lge.octopus.tentacles.http.HttpClient;
import com.lge.octopus.tentacles.http.Listener;
import com.lge.octopus.tentacles.http.VolleyHttp;
import com.lge.octopus.utils.Logging;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Ping {
	private static final String TAG = Ping.class.getSimpleName();

	private static final int RETRY_MAX = 3;

	private static final String PORT = "6624";
	private static final String NO_ROUTE_HOST = "No route to host";

	/**
	 * The port and path are fixed; only the host comes from setUrl.
	 */
	static final String mStatusUrl = "http://%s:" + PORT + "/osc/state";

	private static final long sPingInterval = TimeUnit.SECONDS.toMillis(3);

	AtomicInteger mRetryCount = new AtomicInteger(0);

	Handler mHandler;
	final HttpClient mVolleyHttp;
	String mUrl;
	PingCallback mPingCallback;

	public Ping(Context context, PingCallback callback) {
		mPingCallback = callback;
		mVolleyHttp = VolleyHttp.getInstance().get(context);

		// The handler is bound to the looper of the thread that constructs Ping, so every poll
		// runs on that thread.
		mHandler = new Handler();
	}

	Runnable mGetState = new Runnable() {
		@Override
		public void run() {
			startPing();
		}
	};

	public void setUrl(final String host) {
		mUrl = String.format(mStatusUrl, host);
	}

	public void startPing() {
		getState();
		// Removing first leaves a single pending run even when startPing is called repeatedly.
		mHandler.removeCallbacks(mGetState);
		mHandler.postDelayed(mGetState, sPingInterval);
	}

	public void stopPing() {
		Logging.e(TAG, "stop ping");

		mHandler.removeCallbacks(mGetState);
	}

	private void getState() {
		mVolleyHttp.post(mUrl, new Listener() {
			@Override
			public void onResponse(boolean isSuccess, String response) {
				if (isSuccess) {
					Logging.i(TAG, "ping response OK");

					mRetryCount.set(0);
				} else {
					Logging.e(TAG, response);

					// A success resets the count to 0. The third failure in a row reaches
					// processFailedCase, and so does every failure after it until a success.
					if(mRetryCount.incrementAndGet() >= RETRY_MAX) {
						processFailedCase(response);
					}

					Logging.e(TAG, "ping RETRY : " + mRetryCount.get() + " / " + RETRY_MAX);
				}
			}
		});
	}

	private void processFailedCase(String response) {
		Logging.i(TAG, response);

		// A failure whose text lacks "error", in any letter case, leaves the loop running and the
		// callback uncalled.
		if (response != null && response.toLowerCase().contains("error")) {
			mPingCallback.onDisconnected();
			stopPing();
		}
	}

	public interface PingCallback {
		void onDisconnected();
	}
}
