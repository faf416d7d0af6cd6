/*
 * A key-value row that DeviceStorage keeps through FinalDb. LocalJobsTest builds its keys as
 * package name + user name + "uuid" or "deviceID".
 */
package identify.fingerprint.com.mylibrary;

/**
 * 数据库中的键值对（userKey，userValue）
 */
public class UserInfo {
	private String userKey;
	private String userValue;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserValue() {
		return userValue;
	}

	public void setUserValue(String userValue) {
		this.userValue = userValue;
	}
}
