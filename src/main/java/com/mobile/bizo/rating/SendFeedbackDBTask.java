/*
 * AsyncTask that posts one rating and its text as a form to the feedback server, and reports
 * SUCCESS only when the server answers HTTP 200 with the body ok. Network failures become
 * CONNECTION_ERROR and any other answer becomes SERVER_ERROR; the result reaches the callback on
 * the main thread.
 */
package com.mobile.bizo.rating;

import android.os.AsyncTask;

import com.mobile.bizo.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one feedback (app, stars, text) to the feedback server, which keeps it in its database.
 */
public class SendFeedbackDBTask extends AsyncTask<Void, Void, SendFeedbackDBTask.FeedbackResult> {

	private static final int TIMEOUT_MS = 10000;

	public enum FeedbackResult {
		SUCCESS, CONNECTION_ERROR, SERVER_ERROR
	}

	public interface FeedbackSendCallback {
		void onResult(FeedbackResult result);
	}

	private final String serverUrl;
	private final String appName;
	private final int stars;
	private final String text;
	private final FeedbackSendCallback callback;

	public SendFeedbackDBTask(String serverUrl, String appName, int stars, String text, FeedbackSendCallback callback) {
		this.serverUrl = serverUrl;
		this.appName = appName;
		this.stars = stars;
		this.text = text;
		this.callback = callback;
	}

	@Override
	protected FeedbackResult doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			// A null text is sent as an empty string, but appName must not be null, because the
			// encoder throws NullPointerException, which the catch below doesn't cover.
			String body = "app=" + URLEncoder.encode(appName, "UTF-8") + "&stars=" + stars
					+ "&text=" + URLEncoder.encode(text == null ? "" : text, "UTF-8");
			connection = (HttpURLConnection) new URL(serverUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			// The body is written before the response code is read; getResponseCode is what
			// completes the request.
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return FeedbackResult.SERVER_ERROR;
			}
			InputStream in = connection.getInputStream();
			// Only a single read of up to 64 bytes is looked at, which covers a short
			// acknowledgement.
			byte[] buffer = new byte[64];
			int read = in.read(buffer);
			in.close();
			String answer = read > 0 ? new String(buffer, 0, read, "UTF-8").trim() : "";
			// Case and surrounding whitespace are ignored, so " OK\n" counts as success.
			return "ok".equalsIgnoreCase(answer) ? FeedbackResult.SUCCESS : FeedbackResult.SERVER_ERROR;
		} catch (IOException e) {
			Log.e("SendFeedbackDBTask", "Sending feedback failed", e);
			// Covers encoding, timeout and connection failures alike.
			return FeedbackResult.CONNECTION_ERROR;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(FeedbackResult result) {
		// The callback may be null, in which case the result is dropped.
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
