/*
 * Runs one of two background loads, chosen by the constructor used. Built with no arguments (mode
 * 0), it takes URLs as execute arguments and probes each in order with an Apache HttpGet. It opens
 * the first one that does not answer 404, using 15-second timeouts, and returns the body as a
 * ByteArrayBuffer; it returns null when no URL qualifies or an I/O or URI error occurs. Built with
 * a WebView and a URL (mode 1), it reads the HTTP status of the string in params[0]. Then, on the
 * UI thread, it loads the view with the stored URL wrapped in an embedded document viewer when the
 * status is 200, or with a fixed fallback document otherwise.
 */
package app.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ContentLoadTask extends AsyncTask {
	/**
	 * In mode 1 this is the WebView to load; in mode 0 it is replaced by the URL that served the
	 * content.
	 */
	public Object target;
	/**
	 * The URL used by mode 1's onPostExecute; doInBackground reads its URL from params[0] instead.
	 */
	public Object param;
	public final int mode;

	public ContentLoadTask() {
		this.mode = 0;
	}

	public ContentLoadTask(WebView view, String url) {
		this.mode = 1;
		param = url;
		target = view;
	}

	public final Object doInBackground(Object[] params) {
		switch (mode) {
		case 0: {
			URL[] urls = (URL[]) params;
			try {
				if (isCancelled()) {
					return null;
				}

				BufferedInputStream stream = null;
				int index = 0;
				int count = urls.length;

				// use the first address that is not answered with 404
				while (true) {
					if (index >= count) {
						break;
					}

					URL url = urls[index];

					HttpGet httpGet = new HttpGet(
							url.toURI());
					DefaultHttpClient httpClient = new DefaultHttpClient();
					org.apache.http.HttpResponse response = httpClient
							.execute(httpGet);
					httpClient.getConnectionManager().shutdown();
					// Only the probe's status line is used: a 404 moves on to the next URL, and
					// any other status, including an error status such as 500, selects this one.
					if (response.getStatusLine().getStatusCode() == 404) {
						Locale.US.getLanguage();
					} else {
						target = url;
						URLConnection connection = url.openConnection();
						connection.setConnectTimeout(15000);
						connection.setReadTimeout(15000);
						InputStream inputStream = connection
								.getInputStream();
						BufferedInputStream bufferedStream = new BufferedInputStream(
								inputStream);
						if (isCancelled()) {
							bufferedStream.close();
							return null;
						}

						stream = bufferedStream;
						break;
					}

					++index;
				}

				// stream stays null when the array is empty or every URL answered 404, which leads
				// to the null return below.
				if (stream != null) {
					// 5000 is only the starting capacity; append grows the buffer as needed.
					ByteArrayBuffer arrayBuffer = new ByteArrayBuffer(5000);

					// Each pass blocks for one byte, then drains whatever available() reports; a
					// read of -1 ends the body. A cancel returns the bytes read so far, not null.
					while (true) {
						int read;

						read = stream.read();
						if (read == -1) {
							stream.close();
							return arrayBuffer;
						}

						arrayBuffer.append((byte) read);
						if (isCancelled()) {
							stream.close();
							return arrayBuffer;
						}

						while (true) {
							int available = stream
									.available();
							if (available <= 0) {
								break;
							}

							byte[] data = new byte[available];
							read = stream.read(data, 0,
									available);
							arrayBuffer.append(data, 0, read);

							if (isCancelled()) {
								break;
							}
						}
					}
				}
			} catch (IOException | URISyntaxException e) {
				Log.e(ContentLoadTask.class.getName(), "get faq content error",
						e);
			}

			return null;
		}
		default: {
			int responseCode;

			try {
				URL url = new URL((String) params[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				responseCode = conn.getResponseCode();
			} catch (Exception e) {
				Log.e("Tutorial", "Loading webView error:", e);
				// -1 marks a failed request, so onPostExecute falls back to the fixed document.
				responseCode = -1;
			}
			Log.e("openodf", "responseCoder:" + responseCode);
			return responseCode;
		}
		}
	}

	public void onCancelled() {
		switch (mode) {
		case 0: {
			super.onCancelled();
			return;
		}
		default: {
			super.onCancelled();
			return;
		}
		}

	}

	public void onPostExecute(Object result) {
		switch (mode) {
		case 0: {
			super.onPostExecute(result);
			return;
		}
		default: {
			// Any code other than 200, including -1 from a failed request, selects the fallback
			// document.
			int responseCode = (Integer) result;
			String url;
			// Uri.encode escapes the target URL so that its own ? and & characters stay inside the
			// viewer's url parameter.
			if (responseCode == 200) {
				url = "https://docs.google.com/viewer?embedded=true&url="
						+ Uri.encode((String) param);
			} else {
				url = "https://docs.google.com/viewer?embedded=true&url=https://www.meter-vendor.example/app/content/faq_bp/en/tutorial/android/bp_usermanual_en.pdf";
			}
			((WebView) target).loadUrl(url);
		}
		}

	}

	public void onPreExecute() {
		switch (mode) {
		case 0: {
			super.onPreExecute();
			return;
		}
		default: {
			super.onPreExecute();
			return;
		}
		}

	}
}
