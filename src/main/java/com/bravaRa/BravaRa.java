/*
 * Routes each Cordova call by its action name to the shared controller or to its push, secure data
 * and promotion parts. Four actions (alert and the three storage ones) run at once on the calling
 * thread. Every other action is handed to Cordova's thread pool and dispatched there by runAction,
 * which turns unknown names and JSON errors into error callbacks. The storage object is made on
 * first use. Pause and resume forward to the controller only once it has been set up.
 */
package com.bravaRa;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class that Cordova calls: cordova.exec(success, error, "BravaRa", action, args).
 */
public class BravaRa extends CordovaPlugin {
	/**
	 * Made lazily by storage(); it stays null until the first storage action.
	 */
	private AppMobiEncryptStorarge storage;

	@Override
	protected void pluginInitialize() {
		// Hands the activity and web view to the controller before any action arrives.
		BravaRaController.pluginInitialize(cordova.getActivity(), webView);
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		final BravaRaController controller = BravaRaController.sharedController;
		// These four finish on the caller's thread, so a missing required argument makes getString
		// throw out of execute instead of reaching an error callback.
		switch (action) {
		case "alert":
			controller.cloudPush.alert(args.optString(0), args.optString(1), args.optString(2));
			return true;
		case "encryptStorage":
			storage().encryptStorage(args.getString(0), args.getString(1), callbackContext);
			return true;
		case "encryptCustomPath":
			storage().encryptCustomPath(args.getString(0), args.getString(1), callbackContext);
			return true;
		case "decryptDRMResource":
			storage().decryptDRMResource(args.getString(0), args.getString(1));
			return true;
		}
		// Because execute still returns true, an unknown action is reported only through the
		// callback's error: action "foo" gives "unknown action foo".
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					if (!runAction(controller, action, args, callbackContext))
						callbackContext.error("unknown action " + action);
				} catch (JSONException e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
		return true;
	}

	/**
	 * Returns false only for a name that no case matches; getString throws JSONException for a
	 * missing required argument, while optString gives "" or the stated default.
	 */
	private boolean runAction(BravaRaController controller, String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		BravaRaPush push = controller.cloudPush;
		switch (action) {
		case "initialize":
			controller.initializeApp(callbackContext, args.optString(0), args.optString(1));
			break;
		case "registerOAuth":
			// registerOAuth takes only the token text, so the context is stored on the controller
			// for its later answer.
			controller.callbackContext = callbackContext;
			// toString lets the argument be either a JSON object or plain text.
			controller.registerOAuth(args.get(0).toString());
			break;
		case "installUpdate":
			controller.installManualUpdate();
			break;
		case "addPushUser":
			push.addPushUser(args.getString(0), args.getString(1), args.getString(2));
			break;
		case "checkPushUser":
			push.checkPushUser(args.getString(0), args.getString(1));
			break;
		case "editPushUser":
			push.editPushUser(args.optString(0), args.optString(1), args.optString(2));
			break;
		case "deletePushUser":
			push.deletePushUser();
			break;
		case "sendPushUserPass":
			push.sendPushUserPass();
			break;
		case "setPushUserAttributes":
			push.setPushUserAttributes(args.getString(0));
			break;
		case "findPushUser":
			push.findPushUser(args.optString(0), args.optString(1));
			break;
		case "sendPushNotification":
			push.sendPushNotification(args.getString(0), args.getString(1), args.optString(2));
			break;
		case "broadcastPushNotification":
			push.broadcastPushNotification(args.getString(0), args.optString(1), args.optString(2),
					args.optBoolean(3));
			break;
		case "refreshPushNotifications":
			push.refreshPushNotifications();
			break;
		case "refreshUserPushNotifications":
			// A missing fourth argument defaults to "0".
			push.refreshUserPushNotifications(args.getString(0), args.getString(1), args.getString(2),
					args.optString(3, "0"));
			break;
		case "readPushNotifications":
			push.readPushNotifications(args.getString(0), true);
			break;
		case "saveSecureData":
			controller.cloudSecure.saveSecureData(args.getString(0), args.getString(1), args.getString(2),
					args.getString(3));
			break;
		case "readSecureData":
			controller.cloudSecure.readSecureData(args.getString(0), args.getString(1));
			break;
		case "sync":
			controller.cloudSecure.sync();
			break;
		case "runPromotion":
			controller.cloudAdvertising.runPromotion(args.getString(0), args.getString(1), args.getString(2),
					args.getString(3), args.getString(4), args.optString(5));
			break;
		default:
			return false;
		}
		return true;
	}

	private AppMobiEncryptStorarge storage() {
		// The device ID is read from the controller once, when the object is first made.
		if (storage == null)
			storage = new AppMobiEncryptStorarge(cordova.getActivity(), BravaRaController.sharedController.strDeviceID);
		return storage;
	}

	@Override
	public void onPause(boolean multitasking) {
		// Skipped while no configuration has been loaded.
		if (BravaRaController.sharedController.configData != null)
			BravaRaController.sharedController.enterBackground();
	}

	@Override
	public void onResume(boolean multitasking) {
		// Runs on the thread pool so the resume callback returns at once; it is skipped until a
		// configuration URL is known.
		if (BravaRaController.sharedController.baseConfigURL != null)
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					BravaRaController.sharedController.enterForeground();
				}
			});
	}
}
