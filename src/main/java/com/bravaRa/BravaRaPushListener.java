/*
 * Connects the controller to GCM and to the notification tray. refreshGCMRegistration either
 * reuses the stored GCM registration ID or asks GCM for one, and that answer arrives in
 * onRegistered; both paths end in the controller's registerDevice. Each incoming message puts up a
 * tray notification and has the controller fetch notifications. The notification opens the app
 * with a flag that init later reads into isPushStart.
 */
package com.bravaRa;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * The GCM intent service (CordovaGCMBroadcastReceiver names it): registration with GCM, incoming
 * push messages and the tray notification.
 */
public class BravaRaPushListener extends GCMBaseIntentService {
	/**
	 * Intent extra that marks a launch from the tray notification.
	 */
	static final String PUSH_START = "BravaRa.pushStart";
	private static final String CHANNEL = "BravaRa.push";
	/**
	 * One fixed ID, so each new notification replaces the previous one and removeTrayNotification
	 * clears it.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set only by init and false until it runs.
	 */
	public static boolean isPushStart = false;

	public BravaRaPushListener() {
		super();
	}

	/** Notes whether the app was opened from the push notification. */
	public static void init() {
		Activity activity = BravaRaController.sharedController.activity;
		isPushStart = activity.getIntent() != null
				&& activity.getIntent().getBooleanExtra(PUSH_START, false);
	}

	public static void refreshGCMRegistration(Context context, boolean shouldFire) {
		String registrationId = GCMRegistrar.getRegistrationId(context);
		// An empty ID means there is no registration yet; GCM then answers through onRegistered,
		// which always asks for the event to fire.
		if (registrationId.length() == 0)
			GCMRegistrar.register(context, BravaRaController.sharedController.gcmProjectID);
		else
			BravaRaController.sharedController.registerDevice(registrationId, shouldFire);
	}

	public static void showTrayNotification(Context context, String message, String data, String count,
			String userkey, boolean alert) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push",
				alert ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Falls back to a plain main intent for this package when the package has no launch
		// intent.
		if (launch == null)
			launch = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
		launch.putExtra(PUSH_START, true);
		PendingIntent content = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(message)
				.setContentText(data)
				.setNumber(Integer.parseInt(count))
				.setContentIntent(content)
				.setAutoCancel(true)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	public static void removeTrayNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		BravaRaController.sharedController.registerDevice(registrationId, true);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		showTrayNotification(context, intent.getStringExtra("message"), intent.getStringExtra("data"), "1",
				intent.getStringExtra("userkey"), true);
		BravaRaController.sharedController.updatePushNotifications();
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("[appMobi]", "GCM error: " + errorId);
	}
}
