package identify.fingerprint.com.mylibrary;

public interface HttpCallBack<T> {
	void onSuccess(T t);
	/**
	 * @param t
	 *            请求失败处理
	 * @param errorNo
	 *            错误码
	 * @param strMsg
	 *            错误信息
	 */
	void onFailed(Throwable t, int errorNo, String strMsg);
}
