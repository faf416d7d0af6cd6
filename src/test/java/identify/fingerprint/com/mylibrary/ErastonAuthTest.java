/*
 * Runs ErastonAuth end to end under Robolectric. Before each test it starts the local auth
 * service, initialises the library with app ID "app-1" on a fresh activity, and empties the uuid
 * and deviceID stores. Each call goes through call, which plays the fingerprint page when needed
 * and runs the main looper until the shared callback has filled answer or failure. Tests cover
 * bind, check, unbind, a null callback, no network and a stopped service.
 */
package identify.fingerprint.com.mylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.function.BiConsumer;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

//bind, check and unbind through ErastonAuth, against the auth service and fingerprint page stand-ins
@RunWith(RobolectricTestRunner.class)
public class ErastonAuthTest {
	private Activity activity;
	private AuthServiceStub service;
	private CallbackInfo answer;
	private Throwable failure;

	/**
	 * A single instance is shared by all tests. Each branch only stores its argument, so a test
	 * reads the outcome from answer or failure after call returns.
	 */
	private final HttpCallBack<CallbackInfo> callback = new HttpCallBack<CallbackInfo>() {
		@Override
		public void onSuccess(CallbackInfo info) {
			answer = info;
		}

		@Override
		public void onFailed(Throwable t, int errorNo, String strMsg) {
			failure = t;
		}
	};

	@Before
	public void setUp() throws Exception {
		service = AuthServiceStub.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ErastonAuth.init(activity, activity, "app-1");
		// clearStores also deletes every UserInfo row, so these two calls leave no uuid or device
		// ID in any of the three stores.
		LocalJobsTest.clearStores(activity, "uuid");
		LocalJobsTest.clearStores(activity, "deviceID");
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * Resets both outcome fields, then starts the job. If no success arrived during the job, it
	 * loads the fingerprint page so the job can go on. It then waits up to 20 seconds for either
	 * field. It returns answer, which is null after a failure or a timeout.
	 */
	private CallbackInfo call(BiConsumer<String, HttpCallBack> job, String user) throws Exception {
		answer = null;
		failure = null;
		job.accept(user, callback);
		if (answer == null) {
			FingerprintPageStub.load();
		}
		FingerprintPageStub.runMainLooperUntil(() -> answer != null || failure != null);
		return answer;
	}

	@Test
	public void initLoadsTheFingerprintPageWithJavaScript() {
		assertTrue(FingerprintBrowser.webView.getSettings().getJavaScriptEnabled());
		// init already points the shared WebView at the fingerprint page. FingerprintPageStub.load
		// later works on this same FingerprintBrowser.webView.
		assertEquals("https://www.auth-service.example:7780/fingerprint.html", FingerprintBrowser.webView.getUrl());
	}

	@Test
	public void bindKeepsTheServiceDeviceIdInAllThreeStores() throws Exception {
		CallbackInfo bound = call(ErastonAuth::bindDevice, "alice");
		assertEquals("0", bound.getCode());
		// The service builds the ID from the first 32 hex digits of a SHA-256 digest of
		// appID/userID/fingerprint, hence the fixed length.
		assertEquals(32, bound.getDeviceID().length());
		String id = bound.getDeviceID();
		assertEquals(id, DeviceBinder.getDeviceId());
		// The order is shared preferences, database, file, as LocalJobsTest.stores returns them.
		assertArrayEquals(new String[]{id, id, id}, LocalJobsTest.stores(activity, "deviceID"));
	}

	@Test
	public void checkAnswersForBoundAndNeverBoundUsers() throws Exception {
		String id = call(ErastonAuth::bindDevice, "alice").getDeviceID();
		CallbackInfo checked = call(ErastonAuth::checkoutDevice, "alice");
		assertEquals("0", checked.getCode());
		assertEquals(id, checked.getDeviceID());
		assertTrue(checked.isSafe());
		// The service finds an emulator sign in the build fields the library sends, so a
		// Robolectric device counts as virtual.
		assertTrue(checked.isVirtualDevice());
		// carol has no binding. The service answers code 0 with an empty device ID, and the test
		// expects that to reach the app as "-102".
		assertEquals("-102", call(ErastonAuth::checkoutDevice, "carol").getCode());
	}

	@Test
	public void checkWritesTheDeviceIdBackForABoundUserWithEmptiedStores() throws Exception {
		String id = call(ErastonAuth::bindDevice, "alice").getDeviceID();
		LocalJobsTest.clearStores(activity, "deviceID");
		CallbackInfo checked = call(ErastonAuth::checkoutDevice, "alice");
		assertEquals(id, checked.getDeviceID());
		// With the stores emptied, the device ID sent no longer equals the bound one. The
		// service's isSafe requires both ID and fingerprint to match, so it reports false.
		assertFalse(checked.isSafe());
		// The ID returned by the check is written back into all three stores.
		assertArrayEquals(new String[]{id, id, id}, LocalJobsTest.stores(activity, "deviceID"));
	}

	@Test
	public void eachUserKeepsItsOwnDeviceIdFile() throws Exception {
		String id = call(ErastonAuth::bindDevice, "alice").getDeviceID();
		call(ErastonAuth::bindDevice, "bob");
		// The preference file name includes the user, so only alice's entry goes and bob's stays.
		activity.getSharedPreferences(DeviceStorage.deviceIdKey + activity.getPackageName() + "alice", Context.MODE_PRIVATE).edit().clear().commit();
		// Deletes every UserInfo row, bob's included.
		FinalDb.create(activity, false).deleteByWhere(UserInfo.class, "1=1");
		// Even after bob's bind, alice's check returns alice's ID and the stores take it.
		assertEquals(id, call(ErastonAuth::checkoutDevice, "alice").getDeviceID());
		assertArrayEquals(new String[]{id, id, id}, LocalJobsTest.stores(activity, "deviceID"));
	}

	@Test
	public void bindWithoutACallbackStillBinds() throws Exception {
		ErastonAuth.bindDevice("alice", null);
		FingerprintPageStub.load();
		// With no callback to signal the end, the wait watches the stored device ID, which is
		// empty until the bind completes.
		FingerprintPageStub.runMainLooperUntil(() -> !DeviceBinder.getDeviceId().equals(""));
		assertEquals(32, DeviceBinder.getDeviceId().length());
	}

	@Test
	public void unbindDropsTheBindingAndPassesTheServiceRefusalOn() throws Exception {
		call(ErastonAuth::bindDevice, "alice");
		assertEquals("0", call(ErastonAuth::unwrappingDevice, "alice").getCode());
		assertEquals("-102", call(ErastonAuth::checkoutDevice, "alice").getCode());
		CallbackInfo refused = call(ErastonAuth::unwrappingDevice, "alice");
		// The second unbind still reaches the service, and its code "3" and message come back
		// unchanged.
		assertEquals("3", refused.getCode());
		assertEquals("device not bound", refused.getMessage());
	}

	@Test
	public void withoutNetworkNoRequestIsMade() throws Exception {
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(network).setActiveNetworkInfo(null);
		assertEquals("200", call(ErastonAuth::bindDevice, "alice").getCode());
		// requests() counts every hit on /api, so zero shows the library answered without any
		// network call.
		assertEquals(0, service.requests());
	}

	@Test
	public void serviceNotAnsweringCallsOnFailed() throws Exception {
		service.stop();
		// With the server stopped the connection fails, so onFailed runs and answer stays null.
		assertNull(call(ErastonAuth::bindDevice, "alice"));
		assertNotNull(failure);
	}
}
