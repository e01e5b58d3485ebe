package com.valrevia.sim.sdk;

/**
 *  ValreviaSim callback function */

public interface ValreviaSimCallback {
	/**
	 * @deprecated
	 * @param resp
	 */
	@Deprecated
	void onMsgBack(byte[] resp);

	void onMsgBack(String packageName, String appName);

	void onConnectionStateChange(int connState);

	/** @deprecated **/
	@Deprecated
	void onMsgWrite(int write);
}
