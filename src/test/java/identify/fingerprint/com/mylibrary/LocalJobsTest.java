/*
 * Tests the library's local parts without the service. It covers DeviceStorage's shared
 * preferences, database rows and files. It checks that DeviceBinder and DeviceInfo read a device
 * ID or uuid from whichever of three stores holds one and copy it into the other two. It also
 * checks the device facts JSON and FingerprintEncoder's parameters and character shift. setUp
 * fixes the user to alice and empties both types' stores. ErastonAuthTest also uses the static
 * helpers at the end.
 */
package identify.fingerprint.com.mylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ErastonAuth.init(activity, activity, "app-1");
		ErastonAuth.userName = "alice";
		// The new instance is not kept. The tests below reach DeviceBinder only through its static
		// getDeviceId.
		new DeviceBinder(activity, activity);
		clearStores(activity, "uuid");
		clearStores(activity, "deviceID");
	}

	@Test
	public void sharedPrefsAreKeptPerTypeAndUser() {
		DeviceStorage.saveSharedPref(activity, "U1", "uuid");
		DeviceStorage.saveSharedPref(activity, "D1", "deviceID");
		assertEquals("U1", DeviceStorage.loadSharedPref(activity, "uuid"));
		assertEquals("D1", DeviceStorage.loadSharedPref(activity, "deviceID"));
		ErastonAuth.userName = "bob";
		// The preference file name includes the user, so bob's lookup misses alice's "U1". A
		// missing value reads as "", not null.
		assertEquals("", DeviceStorage.loadSharedPref(activity, "uuid"));
	}

	@Test
	public void userInfoIsFoundAndASecondSaveReplacesIt() {
		DeviceStorage.saveUserInfo(activity, userInfo("alice's key", "v1"));
		DeviceStorage.saveUserInfo(activity, userInfo("other", "v3"));
		DeviceStorage.saveUserInfo(activity, userInfo("alice's key", "v2"));
		// The later save of a key replaces the earlier one. An unknown key reads as "".
		assertEquals("v2", DeviceStorage.loadUserValue(activity, "alice's key"));
		assertEquals("v3", DeviceStorage.loadUserValue(activity, "other"));
		assertEquals("", DeviceStorage.loadUserValue(activity, "missing"));
	}

	@Test
	public void fileIsWrittenAndReadBack() {
		DeviceStorage.writeFile(DeviceStorage.erastone360Dir, "abc", "值-1");
		// readFile takes the full path, while writeFile takes directory and name separately.
		// Non-ASCII text survives the round trip.
		assertEquals("值-1", DeviceStorage.readFile(DeviceStorage.erastone360Dir + "abc"));
		assertEquals("", DeviceStorage.readFile(DeviceStorage.erastone360Dir + "missing"));
	}

	@Test
	public void deviceIdComesFromWhicheverStoreHoldsOneAndIsWrittenBack() {
		// setUp emptied all three stores, so there is no ID yet.
		assertEquals("", DeviceBinder.getDeviceId());
		// Store 0 is preferences, 1 is the database and 2 is the file. Each pass fills only one
		// store, then expects getDeviceId to find it and copy it into the other two.
		for (int store = 0; store < 3; store++) {
			clearStores(activity, "deviceID");
			putInStore(activity, "deviceID", store, "D" + store);
			assertEquals("D" + store, DeviceBinder.getDeviceId());
			assertArrayEquals(new String[]{"D" + store, "D" + store, "D" + store}, stores(activity, "deviceID"));
		}
	}

	@Test
	public void deviceFactsHoldTheAndroidFactsTheBrowserJsonAndOneUuid() throws Exception {
		JSONObject facts = new JSONObject(DeviceInfo.collectDeviceInfo(activity, "{\"userAgent\":\"UA\"}"));
		assertEquals("android", facts.getString("client_type"));
		assertEquals(Build.BRAND, facts.getJSONObject("android").getString("brand"));
		assertEquals(Build.MODEL, facts.getJSONObject("android").getString("model"));
		// Without READ_PHONE_STATE the imei field holds the four-letter string "null". The last
		// test below grants the permission and expects something else.
		assertEquals("null", facts.getJSONObject("android").getString("imei"));
		assertEquals("UA", facts.getJSONObject("browser").getString("userAgent"));
		String uuid = facts.getString("uuid");
		assertArrayEquals(new String[]{uuid, uuid, uuid}, stores(activity, "uuid"));
		// The first call made the uuid and saved it everywhere. This second call must reuse it
		// rather than make a new one.
		assertEquals(uuid, new JSONObject(DeviceInfo.collectDeviceInfo(activity, "{}")).getString("uuid"));
	}

	@Test
	public void uuidComesBackFromAnyOneStore() throws Exception {
		String uuid = new JSONObject(DeviceInfo.collectDeviceInfo(activity, "{}")).getString("uuid");
		for (int store = 0; store < 3; store++) {
			clearStores(activity, "uuid");
			putInStore(activity, "uuid", store, uuid);
			assertEquals(uuid, new JSONObject(DeviceInfo.collectDeviceInfo(activity, "{}")).getString("uuid"));
			assertArrayEquals(new String[]{uuid, uuid, uuid}, stores(activity, "uuid"));
		}
	}

	@Test
	public void phoneFactsAreReadOnlyWithThePhoneStatePermission() throws Exception {
		Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		JSONObject facts = new JSONObject(DeviceInfo.collectDeviceInfo(activity, "{}"));
		assertNotEquals("null", facts.getJSONObject("android").optString("imei"));
	}

	@Test
	public void paramsAreDerivedFromTheAppId() {
		// The pair is the stride and then the shift, as AuthServiceStub.isVirtualDevice uses them
		// when decoding. For "app-1" it shifts back by 7 every second character from index 0.
		assertArrayEquals(new int[]{2, 7}, FingerprintEncoder.deriveParams("app-1"));
		assertArrayEquals(new int[]{3, 8}, FingerprintEncoder.deriveParams("abc"));
		//a long app ID overflows the seed below zero
		assertArrayEquals(new int[]{5, 7}, FingerprintEncoder.deriveParams("com.example.shop.app.8-release-key-8"));
	}

	@Test
	public void shiftCharWrapsLettersAndDigitsAndLeavesTheRest() {
		// Letters wrap within their own case modulo 26. For example, 'z'+3 runs past a and b to
		// 'c', and 'b'-7 is 1-7 = -6, that is 20 = 'u'; for capitals, 'Y'+7 = 31 mod 26 = 5 = 'F'.
		// Digits wrap modulo 10, so '8'+7 = 15 gives '5'. Any other character, such as '+', comes
		// back unchanged.
		assertEquals('h', FingerprintEncoder.shiftChar('a', 7));
		assertEquals('c', FingerprintEncoder.shiftChar('z', 3));
		assertEquals('u', FingerprintEncoder.shiftChar('b', -7));
		assertEquals('F', FingerprintEncoder.shiftChar('Y', 7));
		assertEquals('5', FingerprintEncoder.shiftChar('8', 7));
		assertEquals('+', FingerprintEncoder.shiftChar('+', 7));
	}

	//the three stores of a type ("uuid" or "deviceID"): shared preferences, database, file
	static String[] stores(Context context, String type) {
		// The database key is package name + user name + type, and the path comes from file. Empty
		// stores read as "".
		return new String[]{DeviceStorage.loadSharedPref(context, type),
				DeviceStorage.loadUserValue(context, context.getPackageName() + ErastonAuth.userName + type),
				DeviceStorage.readFile(file(type))};
	}

	/**
	 * 0 selects preferences, 1 the database, and 2 or any other number the file.
	 */
	static void putInStore(Context context, String type, int store, String value) {
		if (store == 0) {
			DeviceStorage.saveSharedPref(context, value, type);
		} else if (store == 1) {
			DeviceStorage.saveUserInfo(context, userInfo(context.getPackageName() + ErastonAuth.userName + type, value));
		} else {
			// writeFile wants a directory ending in a separator plus a file name, so the path from
			// file is split back into those two parts.
			DeviceStorage.writeFile(new File(file(type)).getParent() + File.separator, new File(file(type)).getName(), value);
		}
	}

	static void clearStores(Context context, String type) {
		// The preference file name is the type's key prefix + package + current user, so only that
		// user's entry for this type is cleared.
		String prefs = (type.equals("uuid") ? DeviceStorage.uuidKey : DeviceStorage.deviceIdKey) + context.getPackageName() + ErastonAuth.userName;
		context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
		// This deletes every UserInfo row regardless of type or user, so clearing one type also
		// empties the other type's database store.
		FinalDb.create(context, false).deleteByWhere(UserInfo.class, "1=1");
		new File(file(type)).delete();
	}

	/**
	 * uuid lives in erastone360Dir + "abc" and deviceID in baidukejiDir + "def". The path holds no
	 * user name, so all users share one file per type.
	 */
	private static String file(String type) {
		return type.equals("uuid") ? DeviceStorage.erastone360Dir + "abc" : DeviceStorage.baidukejiDir + "def";
	}

	private static UserInfo userInfo(String key, String value) {
		UserInfo userInfo = new UserInfo();
		userInfo.setUserKey(key);
		userInfo.setUserValue(value);
		return userInfo;
	}
}
