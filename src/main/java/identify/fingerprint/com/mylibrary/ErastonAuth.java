/*
 * Public entry point. init stores the activity, context and app ID in static fields and loads the
 * fingerprint page in a JavaScript-enabled WebView. The three device methods then follow the same
 * order: a connectivity check, the user name, a new DeviceBinder to refresh its static context and
 * storage paths, and the start call. When offline, they report through onSuccess with code "200"
 * instead of onFailed. Results arrive later on the callback passed in.
 */
package identify.fingerprint.com.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public class ErastonAuth {

	public static Activity activity;//传入的主页面上下文
	public static Context context;//传入的activity中得到的context
	public static String appID;//传入的部署的项目ID
	public static String userName;//用户名（传入）


	public static boolean isHaveNet(Context context) {
		return DeviceInfo.isNetworkAvailable(context);
	}
	//初始化函数，传入activity context appID（应用id）
	public static void init(Activity act, Context con, String id){
		// Must run before any other library call: DeviceStorage's static paths and every device
		// method read these fields.
		activity = act;
		context = con;
		appID = id;
		//预创建隐藏浏览器。
		FingerprintBrowser.webView = new WebView(context);
		FingerprintBrowser.webView.getSettings().setJavaScriptEnabled(true);
		FingerprintBrowser.webView.loadUrl("https://www.auth-service.example:7780/fingerprint.html");
	}

	//设备绑定（注册）
	public static void bindDevice(String userid, HttpCallBack callback) {
		// The offline result returns before userName changes, so the previous user's name stays in
		// place.
		if(!isHaveNet(context)){
			CallbackInfo callbackInfo = new CallbackInfo();
			callbackInfo.setCode("200");
			callbackInfo.setMessage("\u65e0\u7f51\u7edc\u53ef\u7528");
			if(callback != null){
				callback.onSuccess(callbackInfo);
			}
			return;
		}
		// Set before the DeviceBinder constructor, which builds the storage paths from it.
		userName = userid;
		// The instance is discarded; it is built only for its effect on DeviceBinder's static
		// fields.
		new DeviceBinder(activity, context);
		DeviceBinder.startBind(callback);
	}

	//设备解绑
	public static void unwrappingDevice(String userid, HttpCallBack callback) {
		if(!isHaveNet(context)){
			CallbackInfo callbackInfo = new CallbackInfo();
			callbackInfo.setCode("200");
			callbackInfo.setMessage("\u65e0\u7f51\u7edc\u53ef\u7528");
			if(callback != null){
				callback.onSuccess(callbackInfo);
			}
			return;
		}
		userName = userid;
		new DeviceBinder(activity, context);
		DeviceBinder.startUnbind(callback);
	}

	//设备验证
	public static void checkoutDevice(String userid, HttpCallBack callback) {
		if(!isHaveNet(context)){
			CallbackInfo callbackInfo = new CallbackInfo();
			callbackInfo.setCode("200");
			callbackInfo.setMessage("\u65e0\u7f51\u7edc\u53ef\u7528");
			if(callback != null){
				callback.onSuccess(callbackInfo);
			}
			return;
		}
		userName = userid;
		new DeviceBinder(activity, context);
		DeviceBinder.startCheck(callback);
	}

}
