/*
 * Loads the fingerprint page in an off-screen WebView, waits for it to finish, then runs the
 * page's getFingerprint function with the app ID and user name. The page answers through
 * showResult, exposed to JavaScript as "android". showResult merges that answer with DeviceInfo's
 * data on a background thread and hands it to FingerprintEncoder. Static fields hold the current
 * WebView and its load progress, so each getBrowser call replaces the previous page state.
 */
package identify.fingerprint.com.mylibrary;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 隐藏浏览器，用于采集指纹
 */
public class FingerprintBrowser {

	/**
	 * Replaced on every getBrowser call; ErastonAuth.init also assigns one.
	 */
	static WebView webView;
	/**
	 * Last reported load progress, 0 to 100, set by the chrome client below.
	 */
	static int progress;
	static long startTime;

	//JS回调，接收页面采集的指纹数据
	@JavascriptInterface
	public static void showResult(final String result)
	{
		// collectDeviceInfo does file, database and process work, so it runs on its own thread;
		// the upload later moves to the UI thread.
		new Thread(){
			@Override
			public void run() {
				if (result == null){
					return;
				}
				// Reads DeviceBinder.context, which the DeviceBinder constructor must already have
				// set.
				String devinfo = DeviceInfo.collectDeviceInfo(DeviceBinder.context, result);
				FingerprintEncoder.encodeInput(devinfo);
			}

		}.start();
	}


	//创建隐藏浏览器并加载指纹页面
	public static void getBrowser(Context context) {
		startTime = System.currentTimeMillis();
		// Reset so that a 100 left from an earlier page cannot trigger the script early.
		progress = 0;
		webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		//得支持JS吧？特别是拿指纹这种。
		webSettings.setJavaScriptEnabled(true);
		//注册JS接口，供页面回调showResult
		webView.addJavascriptInterface(new FingerprintBrowser(), "android");
		webView.loadUrl("https://www.auth-service.example:7780/fingerprint.html");
		webView.setWebViewClient(new WebViewClient() {
			//页面加载完成
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				//页面加载完成后执行js函数获取指纹

				if(progress ==100){
					// The progress check restricts the script to a page whose progress has reached
					// 100.
					startTime = System.currentTimeMillis();
					// Values are escaped for single-quoted JavaScript literals so a quote or
					// newline in them cannot end the string early; for example, O'Neil becomes
					// O\'Neil.
					String script = "javascript:getFingerprint('" + escapeJs(ErastonAuth.appID) + "','" + escapeJs(ErastonAuth.userName) + "','" + "android" + "')";
					webView.loadUrl(script);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops any navigation the page starts, which keeps the WebView on
				// the fingerprint page.
				return true;//消费掉
			}

			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
				// 证书无效时中止加载
				handler.cancel();
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			//当加载进度发生变化时
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progress = newProgress;
			}
		});
	}

	//转义JS字符串中的特殊字符
	private static String escapeJs(String value) {
		// String.valueOf turns null into "null"; backslashes are escaped first so that the
		// backslashes added for quotes and newlines are not doubled.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
}
