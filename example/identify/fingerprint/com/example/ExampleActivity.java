/*
 * Sets up ErastonAuth with the fixed APP_ID when the activity is created. It then exposes three
 * user-named actions that each hand ErastonAuth a callback from printer. The callback labels its
 * output with the action and user, and counts every reply in answers, so a driver such as
 * ExampleRun can tell when a call has come back.
 */
package identify.fingerprint.com.example;

import android.app.Activity;
import android.os.Bundle;

import identify.fingerprint.com.mylibrary.CallbackInfo;
import identify.fingerprint.com.mylibrary.ErastonAuth;
import identify.fingerprint.com.mylibrary.HttpCallBack;

/**
 * Example app: binds, checks and unbinds this device for a user and prints what comes back.
 */
public class ExampleActivity extends Activity {
	public static final String APP_ID = "example-app";
	/**
	 * Raised once per reply, on success and on failure alike. ExampleRun compares it before and
	 * after a call to know the reply has arrived.
	 */
	public int answers;//how many calls have come back

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity is passed as both of the first two arguments. The tests also call init
		// before any bind, check or unbind, so the three public methods expect onCreate to have
		// run.
		ErastonAuth.init(this, this, APP_ID);
	}

	public void bind(String user) {
		ErastonAuth.bindDevice(user, printer("bind " + user));
	}

	public void check(String user) {
		ErastonAuth.checkoutDevice(user, printer("check " + user));
	}

	public void unbind(String user) {
		ErastonAuth.unwrappingDevice(user, printer("unbind " + user));
	}

	/**
	 * Every reply ends with answers one higher, because both branches bump the counter. So a
	 * failed call ends ExampleRun's wait just as a successful one does. The label is captured once
	 * per call, for example "check carol", so interleaved replies stay distinguishable in the
	 * output.
	 */
	private HttpCallBack<CallbackInfo> printer(final String call) {
		return new HttpCallBack<CallbackInfo>() {
			@Override
			public void onSuccess(CallbackInfo info) {
				answers++;
				System.out.println(call + ": code=" + info.getCode() + " message=" + info.getMessage()
						+ " deviceID=" + info.getDeviceID() + " isSafe=" + info.isSafe()
						+ " isVirtualDevice=" + info.isVirtualDevice());
			}

			@Override
			public void onFailed(Throwable t, int errorNo, String strMsg) {
				answers++;
				System.out.println(call + ": failed errorNo=" + errorNo + " " + strMsg);
			}
		};
	}
}
