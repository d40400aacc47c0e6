/*
 * GCM broadcast receiver that hands incoming push intents to a fixed intent service class.
 */
package com.bravaRa;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CordovaGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.bravaRa.BravaRaPushListener";
	}
}
