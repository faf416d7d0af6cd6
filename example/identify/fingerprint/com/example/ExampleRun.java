/*
 * Drives ExampleActivity under Robolectric through one fixed script against the local auth service
 * started by AuthServiceStub.start. It binds alice and bob, checks both plus the never-bound
 * carol, unbinds alice and checks her again, then removes the active network and checks bob once
 * more. Every step goes through call, which waits on the activity's answers counter. The service
 * is stopped in finally, so its port is released even if a step throws.
 */
package identify.fingerprint.com.example;

import android.content.Context;
import android.net.ConnectivityManager;

import identify.fingerprint.com.mylibrary.AuthServiceStub;
import identify.fingerprint.com.mylibrary.FingerprintPageStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Runs the example app under Robolectric against the stand-ins in stubs/service
 * (the auth service and the fingerprint page). Not part of the test run; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	private ExampleActivity app;

	@Test
	public void run() throws Exception {
		AuthServiceStub service = AuthServiceStub.start();
		try {
			app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			call(() -> app.bind("alice"));
			call(() -> app.bind("bob"));
			call(() -> app.check("alice"));
			call(() -> app.check("bob"));
			call(() -> app.check("carol"));
			call(() -> app.unbind("alice"));
			call(() -> app.check("alice"));
			ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network info, the last check of bob runs offline. ErastonAuthTest
			// shows the library then answers code 200 without sending any request.
			Shadows.shadowOf(network).setActiveNetworkInfo(null);
			call(() -> app.check("bob"));
		} finally {
			service.stop();
		}
	}

	/**
	 * Takes a snapshot of answers and runs the step. If no reply came back during the step, it
	 * plays the fingerprint page so the library can continue to its request. It then runs the
	 * paused main looper until the count rises or 20 seconds pass. On a timeout the script simply
	 * moves on, since nothing is asserted.
	 */
	private void call(Runnable call) throws Exception {
		final int before = app.answers;
		call.run();
		if (app.answers == before) {
			FingerprintPageStub.load();
		}
		FingerprintPageStub.runMainLooperUntil(() -> app.answers > before);
	}
}
