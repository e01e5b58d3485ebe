/*
 * Lazily created singleton that registers an NzBleReceiver for the ASK and ANSWER actions, at
 * highest priority, and broadcasts an ASK carrying this app's package name. ValreviaSim.connect
 * calls ask before each connection attempt, so any peer that is already connected answers through
 * the receiver.
 */
package com.valrevia.sim.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SdkCommunicateManager {
	private static SdkCommunicateManager instance;
	private Context context;
	private NzBleReceiver receiver;
	private String packageName;
	private ValreviaSimCallback callback;

	private SdkCommunicateManager(Context context, ValreviaSimCallback callback) {
		this.context = context;
		this.callback = callback;
		receiver = new NzBleReceiver(this.callback);
		IntentFilter filter = new IntentFilter("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK");
		filter.addAction("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER");
		filter.setPriority(Integer.MAX_VALUE);
		this.context.registerReceiver(receiver, filter);
	}

	/**
	 * Only the first call's context and callback are used, and only that call registers the
	 * receiver; later arguments are ignored.
	 */
	public static SdkCommunicateManager getInstance(Context context, ValreviaSimCallback callback) {
		if (instance == null) {
			instance = new SdkCommunicateManager(context, callback);
		}
		return instance;
	}

	public void ask() {

		packageName = context.getPackageName();
		Intent intent = new Intent("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK");
		intent.putExtra("PACKAGENAME_ASK", packageName);
		context.sendBroadcast(intent);
	}
}
