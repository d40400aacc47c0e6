/*
 * Exercises push through the host. Users are added, GCM registration arrives as a broadcast
 * intent, and messages are sent, refreshed and marked read. Broadcasts are filtered by attributes,
 * and the tray notification and the alert dialog are checked. Page output is matched against the
 * event text that the controller writes.
 */
package com.bravaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Push users, GCM registration, messages, the tray and alert. */
public class PushTest extends HostTest {
	/**
	 * Adds a user, then delivers a GCM registration. It returns only the output from the
	 * registration onward, so earlier events cannot satisfy the checks.
	 */
	List<String> register(String user, String pass) {
		host.call("addPushUser", "[\"" + user + "\", \"" + pass + "\", \"" + user + "@example.com\"]");
		int from = host.out.size();
		host.fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-1"));
		return host.out.subList(from, host.out.size());
	}

	@Test
	public void addUserThenGcmRegistrationEnablesPush() {
		host.call("initialize", "[\"\", \"\"]");
		List<String> out = register("carol", "pw");
		// GCM registration is what enables push: the enable event fires and the server stores the
		// GCM token under this device for the user.
		assertTrue(out.toString(), has(out, "push.enable',true,true);e.success=true;e.message='Successfully registered'"));
		assertTrue(has(out, "appMobi.notification.push.receive"));
		assertEquals("gcm-1", host.server.pushUsers.get("carol").gcmTokens.get(BravaRaController.sharedController.strDeviceID));
	}

	@Test
	public void messageForAnotherUserIsDecryptedWithTheDeviceKeyThenRead() {
		host.server.securityLevel = "2";
		host.call("initialize", "[\"\", \"\"]");
		register("carol", "pwc");
		// Adding a second user makes it the current one; the message goes to the first user, and
		// checkPushUser switches back before reading.
		host.call("addPushUser", "[\"bob\", \"pw\", \"bob@example.com\"]");
		assertTrue(has(host.call("sendPushNotification", "[\"carol\", \"hi\", \"for carol\"]"), "e.success=true;e.message='message sent'"));
		host.call("checkPushUser", "[\"carol\", \"pwc\"]");
		assertTrue(has(host.call("refreshPushNotifications", "[]"), "\"msg\":\"hi\", \"data\":\"for carol\""));
		assertTrue(has(host.call("refreshUserPushNotifications", "[\"carol\", \"pwc\", \"x\", \"0\"]"), "data:\"'for carol'\""));
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("passcode=pwc"));
		// Reading message 1 empties the page's list, removes the tray notification and marks the
		// server's copy read.
		List<String> read = host.call("readPushNotifications", "[\"1\"]");
		assertTrue(read.toString(), has(read, "BravaRa.notifications=[]") && has(read, "tray notification removed"));
		assertTrue(host.server.messages.get(0).read);
	}

	@Test
	public void failedRegistrationIsTriedAgainAndTheLatestUserKept() {
		host.call("initialize", "[\"\", \"\"]");
		CloudAppConfigData config = BravaRaController.sharedController.configData;
		String pushServer = config.pushServer;
		host.call("addPushUser", "[\"carol\", \"pw\", \"carol@example.com\"]");
		config.pushServer = "http://127.0.0.1:9/push"; // the push server is away
		host.fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-1"));
		config.pushServer = pushServer;
		// A later checkPushUser tries the failed registration again, and this time the token
		// reaches the server.
		assertTrue(has(host.call("checkPushUser", "[\"carol\", \"pw\"]"), "e.success=true;e.message='Successfully registered'"));
		assertEquals("gcm-1", host.server.pushUsers.get("carol").gcmTokens.get(host.deviceId()));
		// Adding another user sends the same token for that user and stores its name as the push
		// user in the plug-in preferences.
		host.call("addPushUser", "[\"bob\", \"pw2\", \"bob@example.com\"]");
		assertEquals("gcm-1", host.server.pushUsers.get("bob").gcmTokens.get(host.deviceId()));
		assertEquals("bob", host.activity.getSharedPreferences("_PLUGIN_PREFS_", 0).getString("pushUser", ""));
	}

	@Test
	public void broadcastReachesUsersWithMatchingAttributes() {
		host.call("initialize", "[\"\", \"\"]");
		register("carol", "pw");
		// Each attribute call applies to the current user, so the first user gets team=red and the
		// second team=blue; the team=red broadcast must produce exactly one message, for the first
		// user.
		host.call("setPushUserAttributes", "[\"team=red,level=2\"]");
		host.call("addPushUser", "[\"bob\", \"pw\", \"bob@example.com\"]");
		host.call("setPushUserAttributes", "[\"team=blue\"]");
		host.call("broadcastPushNotification", "[\"news\", \"\", \"team=red\", false]");
		assertEquals(1, host.server.messages.size());
		assertEquals("carol", host.server.messages.get(0).user);
	}

	@Test
	public void userActionsFireTheirEvents() {
		host.call("initialize", "[\"\", \"\"]");
		register("carol", "pw");
		// A wrong passcode still fires the enable event, with success false.
		assertTrue(has(host.call("checkPushUser", "[\"carol\", \"bad\"]"), "push.enable',true,true);e.success=false;e.message='invalid passcode'"));
		assertTrue(has(host.call("editPushUser", "[\"new@example.com\", \"pw2\", \"\"]"), "push.user.edit',true,true);e.success=true"));
		assertEquals("pw2", host.server.pushUsers.get("carol").passcode);
		// A user can be found by email alone; an unknown name fails.
		assertTrue(has(host.call("findPushUser", "[\"\", \"new@example.com\"]"), "e.userID='carol'"));
		assertTrue(has(host.call("findPushUser", "[\"nobody\", \"\"]"), "e.success=false;e.message='user not found'"));
		assertTrue(has(host.call("sendPushUserPass", "[]"), "passcode sent to new@example.com"));
		// Deleting removes the user from the server, and a refresh then reports that no push user
		// is available.
		assertTrue(has(host.call("deletePushUser", "[]"), "push.disable',true,true);e.success=true"));
		assertFalse(host.server.pushUsers.containsKey("carol"));
		assertTrue(has(host.call("refreshPushNotifications", "[]"), "e.message='No push user available.'"));
	}

	@Test
	public void pushOffInTheConfigIsNotAuthorized() {
		// With push off in the server's configuration, push user actions are refused.
		host.server.pushOn = false;
		host.call("initialize", "[\"\", \"\"]");
		assertTrue(has(host.call("addPushUser", "[\"c\", \"p\", \"e\"]"), "e.message='This service has not been authorized'"));
	}

	@Test
	public void incomingMessageShowsTheTrayAndOpensAsPushStart() {
		host.call("initialize", "[\"\", \"\"]");
		register("carol", "pw");
		host.server.addMessage("carol", "ping", "");
		// A RECEIVE intent goes to onMessage, which shows the message as the tray notification's
		// title.
		host.fromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "ping"));
		List<Notification> shown = shadowOf((NotificationManager) host.activity.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("ping", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		// Launching with the notification's saved intent sets the push-start flag that init reads.
		host.activity.setIntent(shadowOf(shown.get(0).contentIntent).getSavedIntent());
		BravaRaPushListener.init();
		assertTrue(BravaRaPushListener.isPushStart);
	}

	@Test
	public void alertShowsItsDialogWithDefaults() {
		host.call("initialize", "[\"\", \"\"]");
		// Empty title and button text fall back to Alert and OK.
		host.call("alert", "[\"Careful\", \"\", \"\"]");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert", shadowOf(dialog).getTitle().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
