// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves:
// the intent actions and extras that the push service and the app exchange.
package com.google.android.gcm;

/**
 * Fewer constants than the library: no unregister or retry actions.
 */
public final class GCMConstants {
	public static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	public static final String GSF_PACKAGE = "com.google.android.gsf";

	private GCMConstants() {
	}
}
