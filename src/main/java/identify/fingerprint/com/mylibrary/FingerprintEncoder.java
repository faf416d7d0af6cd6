/*
 * Encodes the combined device JSON and sends it. encodeInput Base64-encodes it and strips the
 * padding, then scramble shifts every n-th letter or digit by an amount derived from the app ID.
 * uploadOnUiThread then posts the result through DeviceBinder.postFingerprint on the activity's UI
 * thread. No step returns a value; each calls the next.
 */
package identify.fingerprint.com.mylibrary;

import android.util.Base64;

/**
 * 对设备指纹混淆编码,简单的混淆算法
 *
 */
public class FingerprintEncoder {

	/**
	 * Time the latest encoding started.
	 */
	static long timestamp;
	//参数：设备指纹信息
	public static void encodeInput(String param){
		//得到时间戳
		timestamp = System.currentTimeMillis();
		//base64编码
		String encoded = Base64.encodeToString(param.getBytes(), Base64.NO_WRAP);
		//去无效编码。
		encoded = encoded.replaceAll("=", "");
		//按key对字符替换和移动。
		scramble(encoded);
	}

	//按key对DATA进行字符替换和移动。
	public static void scramble(String param){
		// Example with app ID "ab": deriveParams gives {3, 8}, so the characters at indexes 0, 3,
		// 6 and so on are shifted by 8 within their class, and "Z" becomes "H".
		int seqCount = param.length();
		String scrambled = "";

		int[] params = deriveParams(ErastonAuth.appID);
		for (int i = 0; i < seqCount; i++) {
			// params[0] is always between 2 and 6, so the modulo never divides by zero.
			if (i % params[0] == 0) {
				scrambled += shiftChar(param.charAt(i), params[1]);
			} else {
				scrambled += param.charAt(i);
			}
		}
		//处理好了直接发送
		uploadOnUiThread(scrambled);
	}

	//在UI线程上传指纹数据
	public static void uploadOnUiThread(final String fingerprint){
		// Moves from the background thread started in showResult to the activity's UI thread;
		// DeviceBinder.activity must be set.
		DeviceBinder.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DeviceBinder.postFingerprint(fingerprint);
			}
		});
	}

	//根据key计算参数，数据替换规则。
	public static int[] deriveParams(String key){
		// Each factor is the char code mod (i+1), plus 1, so it lies between 1 and i+1. Example:
		// "ab" gives 97%1+1 = 1 and 98%2+1 = 1, so seed is 1, p1 is 3 and p2 is 8. An empty key
		// gives the same result.
		int kLen = key.length();
		long seed = 1;
		for (int i = 0; i < kLen; i++) {
			int factor = key.charAt(i) % (i + 1) + 1;
			seed *= factor;
		}
		//将第一个替换规则随机种子取余存入p1
		long p1 = (seed % 5 + 5) % 5 + 2;
		//将第二个替换规则随机种子取余存入p2
		long p2 = (seed % 4 + 4) % 4 + 7;
		// The ((x % m) + m) % m form keeps p1 in 2 to 6 and p2 in 7 to 10 even if seed overflows
		// to a negative value for long keys.
		return new int[]{(int)p1, (int)p2};
	}

	//字符移动。。
	public static char shiftChar(char c, int t){
		// Wraps within a-z, A-Z or 0-9 by one cycle, which covers the shifts of 7 to 10 used here;
		// a digit shifted by 10 comes back unchanged, as in '5' to '5'.
		if (c >= 'a' && c <= 'z') {
			if (c + t > 'z')
				return (char) (c + t - 26);
			else {
				if (c + t < 'a') {
					return (char) (c + t + 26);
				} else {
					return (char) (c + t);
				}
			}
		} else if (c >= 'A' && c <= 'Z') {
			if (c + t > 'Z')
				return (char) (c + t - 26);
			else {
				if (c + t < 'A') {
					return (char) (c + t + 26);
				} else {
					return (char) (c + t);
				}
			}
		} else if (c >= '0' && c <= '9') {
			// Example: '5' shifted by 8 is 61, above '9' (57), so 10 is subtracted and '3' is
			// returned.
			if (c + t > '9')
				return (char) (c + t - 10);
			else {
				if (c + t < '0') {
					return (char) (c + t + 10);
				} else {
					return (char) (c + t);
				}
			}
		}
		//其它字符不发生变化。。。
		return c;
	}
}
