/*
 * A mutable holder for one result handed to an app's HttpCallBack, filled through setters and read
 * through getters. The tests show the code as "0" on success and "-102" for a user with no
 * binding. Service codes such as "3" are passed through together with the service's message.
 */
package identify.fingerprint.com.mylibrary;

/**
 * 回调给应用的结果
 */
public class CallbackInfo {
	private String code;
	private String message;
	private String deviceID;
	private boolean safe;
	private boolean virtualDevice;
	private String dataException;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public boolean isSafe() {
		return safe;
	}

	public void setSafe(boolean safe) {
		this.safe = safe;
	}

	public boolean isVirtualDevice() {
		return virtualDevice;
	}

	public void setVirtualDevice(boolean virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	public String getDataException() {
		return dataException;
	}

	public void setDataException(String dataException) {
		this.dataException = dataException;
	}
}
