/*
 * Downloads a URL on a background thread, reads the whole body as text, turns it into a
 * LoadUnlockCodeRsp through the supplied ResponseParser, and hands the result to the
 * ResponseCallback on the main thread. Any exception inside the try (bad URL, I/O error, parser
 * failure) leaves the result null, and the callback then receives null.
 */
package com.welbefen.opendoor;

import android.os.AsyncTask;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadTask extends AsyncTask<String, Integer, LoadUnlockCodeRsp> {
	private ResponseParser parser;
	private ResponseCallback callback;

	public DownLoadTask(ResponseParser parser,ResponseCallback callback) {
		this.parser = parser;
		this.callback = callback;
	}
	/**
	 * Rebuilds the body line by line and ends each line with "\n", so "a\r\nb" becomes "a\nb\n";
	 * gives null when there is no stream.
	 */
	StringBuffer toStringBuffer(InputStream is) throws IOException {
		if (is == null)
			return null;
		BufferedReader buffer = new BufferedReader(
				new InputStreamReader(is));
		StringBuffer sbBuffer = new StringBuffer();
		String line = null;
		while ((line = buffer.readLine()) != null) {
			sbBuffer.append(line);
			sbBuffer.append("\n");
		}
		is.close();
		return sbBuffer;
	}

	@Override
	protected LoadUnlockCodeRsp doInBackground(String... urls) {
		LoadUnlockCodeRsp rsp = null;
		String urlStr = urls[0];
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			InputStream in = urlConn.getInputStream();
			rsp = parser.parser(toStringBuffer(in).toString());
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConn != null) {
				// Runs on both success and failure, so the connection is released either way.
				urlConn.disconnect();
			}
		}
		return rsp;
	}

	@Override
	protected void onPostExecute(LoadUnlockCodeRsp result) {
		super.onPostExecute(result);
		// With no callback the parsed result is dropped.
		if(callback != null){
			callback.onPostNetReq(result);
		}

	}

}
