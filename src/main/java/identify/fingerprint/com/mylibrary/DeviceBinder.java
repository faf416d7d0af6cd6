/*
 * Runs one device-binding round trip. A start method stores the requested action and callback in
 * static fields and opens the hidden fingerprint browser. Later, postFingerprint (reached from
 * FingerprintEncoder) sends the encoded fingerprint under the action's method name and reports the
 * parsed reply to that callback. Because action, callback, context and activity are static, a
 * start call made before the pending reply arrives replaces the values that reply's handler reads.
 * The constructor must run before any start method, since it sets the context and rebuilds the
 * storage paths for the current user name.
 */
package identify.fingerprint.com.mylibrary;

import android.app.Activity;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 设备绑定类（设备注册类）
 *
 */
public class DeviceBinder {
	/**
	 * Created once and reused, because the constructor builds it only while it is still null.
	 */
	private static FinalHttp http;
	public static Context context;
	public static Activity activity;
	/**
	 * Read again inside the asynchronous response handler, so the value at reply time, not at send
	 * time, decides how the reply is parsed.
	 */
	private static String action = "bind";//用户行为,bind注册，unbind解绑，check验证
	public static HttpCallBack callback;//回调接口、
	/**
	 * Time of the latest post, taken just before the request is sent.
	 */
	static long requestTime;


	public DeviceBinder(Activity act, Context con) {
		if (http == null){
			http = new FinalHttp();
		}
		activity = act;
		context = con;
		action = "bind";//默认绑定
		// The storage paths embed ErastonAuth.userName, so they are rebuilt here after the caller
		// has set the user name; DeviceStorage's static initializers ran with whatever name was
		// current at class load.
		DeviceStorage.erastone360Dir = DeviceStorage.userDir("erastone360");
		DeviceStorage.baidukejiDir = DeviceStorage.userDir("baidukeji");
	}

	//绑定设备
	public static void startBind(HttpCallBack back){
		// Only records state; the upload happens later, when the page in the hidden browser
		// returns its fingerprint through FingerprintBrowser, DeviceInfo and FingerprintEncoder to
		// postFingerprint.
		action = "bind";
		callback = back;
		//唤醒浏览器采集指纹通过下面方法。
		FingerprintBrowser.getBrowser(context);
	}

	//解绑设备
	public static void startUnbind(HttpCallBack back){
		action = "unbind";
		callback = back;
		//唤醒浏览器采集指纹。
		FingerprintBrowser.getBrowser(context);
	}

	//检查绑定。
	public static void startCheck(HttpCallBack back){
		action = "check";
		callback = back;
		//唤醒浏览器采集指纹。
		FingerprintBrowser.getBrowser(context);
	}

	//准备上传指纹
	public static void postFingerprint(final String fingerData) {
		//对用户名做MD5处理
		final String md5UserID = md5Upper(ErastonAuth.userName);
		final CallbackInfo result = new CallbackInfo();
		AjaxParams ajaxParams = new AjaxParams();
		//动作，方法
		if(action.equals("bind")){
			// Bind sends no deviceID, because the server issues one in its reply.
			ajaxParams.put("method", "bindDevice");
		} else if(action.equals("unbind")){
			ajaxParams.put("method", "unbindDevice");
			// Unbind and check send the locally stored ID, which is "" when none of the three
			// stores holds one.
			ajaxParams.put("deviceID", getDeviceId());
		} else if(action.equals("check")) {
			ajaxParams.put("method", "checkDevice");
			ajaxParams.put("deviceID", getDeviceId());
		}

		ajaxParams.put("appID", ErastonAuth.appID);
		// The server receives only a 16-character fragment of the user name's MD5 hash, not the
		// name itself.
		ajaxParams.put("userID", md5UserID);
		ajaxParams.put("fingerprint",fingerData);
		ajaxParams.put("clientType", "android");
		ajaxParams.put("extend", "suyi");
		requestTime = System.currentTimeMillis();
		// Every parsed or unparsable reply reaches callback.onSuccess with a code in the result;
		// only transport failures go to onFailed.
		http.post("https://www.auth-service.example:7780/api", ajaxParams, new AjaxCallBack(){
			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				String code = null;
				String message = null;
				try {
					JSONObject jsonObject = new JSONObject(o.toString());
					// getString throws when a field is missing, which lands in the catch block and
					// yields code "1000".
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
					// Code "0" is success; any other code is passed to the callback with its
					// message unchanged.
					if (code.equals("0")) {
						result.setCode(code);
						result.setMessage(message);
						if (action.equals("bind")) {
							// A successful bind stores the new ID in all three places getDeviceId
							// reads: the "def" file, shared preferences, and the database row
							// keyed by package name + user name + "deviceID".
							result.setDeviceID(jsonObject.getString("deviceID"));
							//注册到文件中
							DeviceStorage.writeFile(DeviceStorage.baidukejiDir, "def", jsonObject.getString("deviceID"));
							DeviceStorage.saveSharedPref(context, jsonObject.getString("deviceID"), "deviceID");
							UserInfo userinfo = new UserInfo();
							userinfo.setUserKey(context.getPackageName()+ErastonAuth.userName+"deviceID");
							userinfo.setUserValue(jsonObject.getString("deviceID"));
							DeviceStorage.saveUserInfo(context, userinfo);
						} else if (action.equals("unbind")) {
							//解绑没东西
						} else if (action.equals("check")) {
							// An empty deviceID in a check reply means the server has no binding,
							// which is reported as code "-102" even though the server code was
							// "0".
							String deviceId = jsonObject.getString("deviceID");
							//双确认
							if(getDeviceId()=="" && deviceId != ""){
								DeviceStorage.writeFile(DeviceStorage.baidukejiDir, "def", jsonObject.getString("deviceID"));
								DeviceStorage.saveSharedPref(context, jsonObject.getString("deviceID"), "deviceID");
								UserInfo userinfo = new UserInfo();
								userinfo.setUserKey(context.getPackageName()+ErastonAuth.userName+"deviceID");
								userinfo.setUserValue(jsonObject.getString("deviceID"));
								DeviceStorage.saveUserInfo(context, userinfo);
							}
							if(deviceId.equals("")){
								result.setCode("-102");
								result.setMessage("\u8bbe\u5907\u672a\u7ed1\u5b9a");
							} else {
								result.setDeviceID(jsonObject.getString("deviceID"));
								// isSafe and isVirtualDevice are read only when an ID exists; if
								// either is missing, the exception path reports code "1000".
								result.setSafe(jsonObject.getBoolean("isSafe"));
								result.setVirtualDevice(jsonObject.getBoolean("isVirtualDevice"));
							}
						}
						if (callback != null) callback.onSuccess(result);
					} else {
						result.setCode(code);
						result.setMessage(message);
						if (callback != null) callback.onSuccess(result);
					}
				}catch (Exception e){
					// message holds the server text if it was parsed before the failure, otherwise
					// null.
					result.setCode("1000");
					result.setMessage(message);
					result.setDataException(e.toString());
					if (callback != null) callback.onSuccess(result);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Network and HTTP errors go to onFailed with the library's error number and text.
				super.onFailure(t, errorNo, strMsg);
				//回调错误。
				if (callback != null) callback.onFailed(t, errorNo, strMsg);
			}
		});
	}

	//自定义MD5规则。
	private static String md5Upper(String userKey) {
		// Hex-encodes the MD5 digest of the UTF-8 user name as 32 lowercase digits, keeps
		// characters 6 through 21 (16 characters) and uppercases them.
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(userKey.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] byteArray = md5.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// A byte such as 0x0a gives the one-digit hex "a", which is padded to "0a" so that
			// every byte takes two characters and the substring offsets stay aligned.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		//只返回16位（中间）
		return md5StrBuff.substring(6,22).toUpperCase();
	}

	//获得DEVICEID
	public static String getDeviceId(){
		// "" means not found; each of the three readers returns "" for an absent value.
		String strPref="", strFile="", strUser="", deviceID = "";
		strPref = DeviceStorage.loadSharedPref(context,"deviceID");
		strUser = DeviceStorage.loadUserValue(context, context.getPackageName()+ErastonAuth.userName+"deviceID");
		strFile = DeviceStorage.readFile(DeviceStorage.baidukejiDir + "def");
		//任何一个地方不为空，那使用有值优先
		if(!strPref.equals("") || !strUser.equals("") || !strFile.equals("")) {
			if(!strPref.equals("")){
				deviceID = strPref;
				if(strUser.equals("")){
					UserInfo userinfo = new UserInfo();
					userinfo.setUserKey(context.getPackageName()+ErastonAuth.userName+"deviceID");
					userinfo.setUserValue(deviceID);
					DeviceStorage.saveUserInfo(context, userinfo);
				}
				if(strFile.equals("")){
					DeviceStorage.writeFile(DeviceStorage.baidukejiDir, "def", deviceID);
				}
			} else if(!strUser.equals("")){
				deviceID = strUser;
				if(strPref.equals("")){
					DeviceStorage.saveSharedPref(context, deviceID, "deviceID");
				}
				if(strFile.equals("")){
					DeviceStorage.writeFile(DeviceStorage.baidukejiDir, "def", deviceID);
				}
			} else if(!strFile.equals("")){
				deviceID = strFile;
				if(strPref.equals("")){
					DeviceStorage.saveSharedPref(context, deviceID, "deviceID");
				}
				if(strUser.equals("")){
					UserInfo userinfo = new UserInfo();
					userinfo.setUserKey(context.getPackageName()+ErastonAuth.userName+"deviceID");
					userinfo.setUserValue(deviceID);
					DeviceStorage.saveUserInfo(context, userinfo);
				}
			}
			return deviceID;
		} else {//都为空则返回空
			// All three stores are empty, so deviceID is still "".
			return deviceID;
		}
	}

}
