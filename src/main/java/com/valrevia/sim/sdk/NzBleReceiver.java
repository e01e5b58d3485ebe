/*
 * Lets apps that use this SDK on one device find out whether another such app already holds a
 * connection, by exchanging ASK and ANSWER broadcasts. When an ASK comes from another package and
 * this app's connection state is nonzero, the receiver replies with its own package, app name and
 * state. When an ANSWER from another package carries a nonzero state, it reports 28 to the
 * callback and then passes on the answering package and app name.
 */
package com.valrevia.sim.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrevia.applet.BitcoinApplet;

public class NzBleReceiver extends BroadcastReceiver {
	private String packageName;
	private String appName;
	private ValreviaSimCallback callback;

	public NzBleReceiver(ValreviaSimCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-read on every broadcast, so the comparisons below always use the receiving app's own
		// package.
		packageName = context.getPackageName();
		appName = BitcoinApplet.getAppName(context);
		String action = intent.getAction();
		if (action.equals("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK")) {
			String packageName_from_ask = intent.getStringExtra("PACKAGENAME_ASK");
			// The sender's own receiver also gets its ASK, and this package check is what keeps it
			// from answering itself.
			if (ValreviaSim.getConnectionState() != 0 && !packageName.equals(packageName_from_ask)) {
				Intent askIntent = new Intent("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER");
				askIntent.putExtra("PACKAGENAME_ASK", packageName_from_ask);
				askIntent.putExtra("PACKAGENAME_ANSWER", packageName);
				askIntent.putExtra("APPNAME", appName);
				askIntent.putExtra("CONNECTION_STATUS", ValreviaSim.getConnectionState());
				context.sendBroadcast(askIntent);
			}

		} else if (action.equals("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER")) {
			String askPackageName = intent.getStringExtra("PACKAGENAME_ASK");
			String answerPackageName = intent.getStringExtra("PACKAGENAME_ANSWER");
			String appName = intent.getStringExtra("APPNAME");
			int connState = intent.getIntExtra("CONNECTION_STATUS", 0);
			// An answer only counts if it has a nonzero state and comes from a different package.
			if (connState != 0 && !packageName.equals(answerPackageName)) {
				if (this.callback != null) {
					this.callback.onConnectionStateChange(28);
					this.callback.onMsgBack(answerPackageName, appName);
				}
			}
		}
	}
}
