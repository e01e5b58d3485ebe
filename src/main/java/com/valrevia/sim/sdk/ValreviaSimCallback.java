package com.valrevia.sim.sdk;

/**
 *  ValreviaSim callback function */

public abstract interface ValreviaSimCallback {
	/**
	 * @deprecated
	 * @param resp
	 */
	@Deprecated
	public abstract void onMsgBack(byte[] resp);

	public abstract void onMsgBack(String packageName, String appName);

	public abstract void onConnectionStateChange(int connState);

	/** @deprecated **/
	@Deprecated
	public abstract void onMsgWrite(int write);
}
