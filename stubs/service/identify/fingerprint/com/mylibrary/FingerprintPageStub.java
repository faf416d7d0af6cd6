/*
 * Stand-in for the fingerprint page (https://www.auth-service.example:7780/fingerprint.html),
 * which Robolectric's WebView neither loads nor runs. On the WebView that
 * FingerprintBrowser.getBrowser made, it reports progress 100 and page finished
 * through the clients that the code set, reads the javascript:getFingerprint(...)
 * call that the code then loads, and answers it as the page's script would,
 * through the object registered as "android", with the browser facts of that WebView.
 */
package identify.fingerprint.com.mylibrary;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Shadows;

public class FingerprintPageStub {
	private static final String ARG = "'((?:[^'\\\\]|\\\\.)*)'";
	private static final Pattern CALL = Pattern.compile("javascript:getFingerprint\\(" + ARG + "," + ARG + "," + ARG + "\\)");

	public static void load() throws Exception {
		WebView view = FingerprintBrowser.webView;
		view.getWebChromeClient().onProgressChanged(view, 100);
		view.getWebViewClient().onPageFinished(view, view.getUrl());
		Matcher call = CALL.matcher(view.getUrl());
		if (!call.matches()) {
			return;
		}
		DisplayMetrics screen = view.getContext().getResources().getDisplayMetrics();
		JSONObject browser = new JSONObject()
				.put("userAgent", view.getSettings().getUserAgentString())
				.put("language", view.getContext().getResources().getConfiguration().getLocales().get(0).toLanguageTag())
				.put("screen", screen.widthPixels + "x" + screen.heightPixels)
				.put("appID", unescape(call.group(1)))
				.put("userID", unescape(call.group(2)))
				.put("clientType", unescape(call.group(3)));
		Object android = Shadows.shadowOf(view).getJavascriptInterface("android");
		android.getClass().getMethod("showResult", String.class).invoke(android, browser.toString());
	}

	private static String unescape(String js) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < js.length(); i++) {
			char c = js.charAt(i);
			if (c == '\\' && ++i < js.length()) {
				c = js.charAt(i) == 'n' ? '\n' : js.charAt(i) == 'r' ? '\r' : js.charAt(i);
			}
			text.append(c);
		}
		return text.toString();
	}

	//the device's main loop, which Robolectric keeps paused: runs what is posted to it until done, 20 s at most
	public static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
