// Stand-in for the GCM client library's GCMRegistrar: asks the push service for a registration
// with an intent, as the real client does, and keeps the registration id that comes back.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMConstants.INTENT_TO_GCM_REGISTRATION);
		intent.setPackage(GCMConstants.GSF_PACKAGE);
		intent.putExtra(GCMConstants.EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra(GCMConstants.EXTRA_SENDER, String.join(",", senderIds));
		context.startService(intent);
	}

	/**
	 * Unlike the library, keeps the id after an app version change.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
