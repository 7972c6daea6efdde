/*
 * Sends form-encoded POST requests to the smart-home server and turns the outcome into a JSON
 * string. enqueue and its wrappers store the handler, path, body and message code on the instance,
 * then start a thread. That thread calls doPost and either forwards the body to the caller's
 * handler or, when the decoded code is "9999", signals the application's re-login handler. doPost
 * can also be called directly and blocks until the body is read. Failures, non-200 codes and empty
 * bodies become a JSON object with status false and a four-digit code.
 */
package com.welbefen.smarthome.utlis;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.http.JsonResponseParser;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class HttpPoster {

	/**
	 * Written by doPost and read by RequestRunnable after post returns, so both work on the same
	 * instance field.
	 */
	String responseBody;

	HttpURLConnection conn;

	URL url;
	/**
	 * Obtained once in the constructor from the re-login handler and used only for the "9999"
	 * case.
	 */
	Message message;
	private String requestBody;
	private Handler handler;
	public int messageWhat;
	public String path;
	/**
	 * Read timeout only; the connect timeout is fixed at 10 seconds in doPost.
	 */
	private int timeoutMillis = 15000;

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public String doPost(String apiPath, String params){

		Log.d("http post " + apiPath, params);
		try {
			// The host comes from the welbefen.host system property, else a built-in default; the
			// port and context path are fixed.
			URL realUrl = new URL("http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":8080/smarthome/" + apiPath);
			this.url = realUrl;
			conn = (HttpURLConnection) realUrl.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(timeoutMillis);
			// Argument 0 selects the default chunk length, so the body is streamed without a
			// Content-Length header.
			conn.setChunkedStreamingMode(0);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String language = MyApp.getInstance().getLanguageTag();
			conn.setRequestProperty("Accept-Language", language);
			Log.e("Accept-Language",language);

			conn.connect();
			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes());
			os.flush();
			os.close();
			try {
				// Waiting for the status line can time out here, and the inner catch turns that
				// into code "0002" rather than leaving the body unset.
				int respCode = conn.getResponseCode();
				if (respCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int read;
					byte[] buf = new byte[1024];
					while ((read = is.read(buf)) != -1) {
						baos.write(buf, 0, read);
					}
					responseBody = baos.toString();
					baos.close();
					is.close();
				} else {
					Log.e("http","ResponseCode:" + respCode);
					// A non-200 status becomes a synthetic body with the status zero-padded to
					// four digits, so 404 gives code "0404" plus the server's reason phrase.
					responseBody = String.format(Locale.getDefault(),  "{\"status\":false,\"code\":\"%04d\",\"msg\":\"%s\"}", respCode, conn.getResponseMessage());
				}
			} catch (SocketTimeoutException e) {
				String msg = MyApp.getInstance().getString(R.string.connect_fail);
				responseBody = String.format(Locale.getDefault(),  "{\"status\":false,\"code\":\"%04d\",\"msg\":\"%s\"}", 2, msg);
				e.printStackTrace();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		// A body still unset after an IOException or a connect timeout becomes code "0000"; an
		// empty body becomes "0001".
		if (responseBody == null) {
			Log.w("http response " + apiPath, "null");
			String msg = MyApp.getInstance().getString(R.string.connect_fail);
			responseBody = String.format(Locale.getDefault(), "{\"status\":false,\"code\":\"%04d\",\"msg\":\"%s\"}", 0, msg);
		} else if (responseBody.equals("")) {
			Log.w("http response " + apiPath, " "  + responseBody);
			String msg = MyApp.getInstance().getString(R.string.unknown_error);
			responseBody = String.format(Locale.getDefault(), "{\"status\":false,\"code\":\"%04d\",\"msg\":\"%s\"}", 1, msg);
		}

		Log.d("http return " + apiPath, "" + responseBody);
		return responseBody;
	}

	public void sendWithParams(Handler handler, String path, Map<String, String> params) {
		sendWithParamsAndWhat(handler, path, params, 0);
	}

	/**
	 * Chains to the no-argument constructor so the re-login message is still obtained before the
	 * timeout is replaced.
	 */
	public HttpPoster(int timeoutMillis) {
		this();
		this.timeoutMillis = timeoutMillis;
	}

	public void sendWithBody(Handler handler, String pathWithParams, String body) {
		enqueue(handler, pathWithParams, body, 0);
	}

	public void sendWithParamsAndWhat(Handler handler, String path, Map<String, String> params, int what) {
		String body = "";
		for (String key : params.keySet()) {
			// Only values are URI-encoded, so {a="x y"} yields "a=x%20y&", and keys are written as
			// given.
			body += key + "=" + Uri.encode(params.get(key)) + "&";
		}
		// Drops the trailing "&"; an empty map sends an empty body.
		enqueue(handler, path, body.isEmpty() ? body : body.substring(0, body.length() - 1), what);
	}

	public HttpPoster() {
		message = MyApp.getInstance().reLoginHandler.obtainMessage();
	}
	/**
	 * The worker thread reads these fields, so they are all assigned before the thread starts.
	 */
	public void enqueue(Handler handler, String path, String body, int what) {
		this.handler = handler;
		requestBody = body;
		messageWhat = what;
		this.path = path;
		new Thread(new RequestRunnable()).start();
	}
	class RequestRunnable implements Runnable {
		@Override
		public void run() {
			post(path, requestBody);
			// With no handler the request still runs, but its result is neither decoded nor
			// delivered.
			if (handler == null) {
				return;
			}
			Respones respones = JsonResponseParser.getInstance().decodeResponse(responseBody, String.class);
			// Code "9999" goes to the re-login handler with what 11 instead of to the caller's
			// handler.
			if (respones.getCode() != null && "9999".equals(respones.getCode())){
				message.what = 11;
				MyApp.getInstance().reLoginHandler.sendMessage(message);
			}else {
				// Otherwise the raw JSON string goes back as obj, with the caller's message code
				// as what.
				Message message = handler.obtainMessage();
				message.what = messageWhat;
				message.obj = responseBody;
				handler.sendMessage(message);
			}
		}
	}



	public String post(String path, String body) {
		return doPost(path, body);
	}
}
