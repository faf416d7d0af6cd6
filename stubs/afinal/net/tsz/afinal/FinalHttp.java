/*
 * Stand-in for the afinal library's FinalHttp, which no registry serves:
 * a form-encoded POST through HttpURLConnection off the main thread, whose
 * reply body (or failure) is handed to the callback on the main looper.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	private static final int TIMEOUT_MILLIS = 15000;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void post(final String url, final AjaxParams params, final AjaxCallBack callBack) {
		// Each post starts its own thread, whereas afinal runs requests on a shared thread pool.
		new Thread() {
			@Override
			public void run() {
				int status = 0;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(params.toString().getBytes("UTF-8"));
					out.close();
					status = connection.getResponseCode();
					if (status >= 400) {
						throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
					}
					final String body = read(connection.getInputStream());
					connection.disconnect();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(body);
						}
					});
				} catch (final Exception e) {
					final int errorNo = status;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, errorNo, e.toString());
						}
					});
				}
			}
		}.start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
