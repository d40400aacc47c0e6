package com.bravaRa.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.bravaRa.BravaRaPushListener;
import com.bravaRa.server.PlatformServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: the server replacement, the Cordova activity, and a page
 * stand-in that hands calls to PluginManager.exec as cordova.js's bridge does and reads back what
 * the plug-in sends to the page from Cordova's NativeToJsMessageQueue.
 */
public class Host {
	/**
	 * Thread names counted as the plug-in's work while they run; IntentService names its thread
	 * IntentService[name].
	 */
	private static final String[] WORKERS = { "updateWorker", "pushWorker", "userWorker", "installWorker",
			"updatePushNotifications", "BravaRaController:logAppEvent", "AppMobiInternalPush:registerDevice",
			"IntentService[GCMIntentService]" };

	public final PlatformServer server;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final List<String> out = new ArrayList<>();
	private final PluginManager plugins;
	private final NativeToJsMessageQueue queue;
	private final WebView webView;
	private int dialogs;
	private List<Notification> notifications = new ArrayList<>();
	private int callbackId;

	public Host() throws Exception {
		// Android's default KeyStore type; the JVM's PKCS12 rejects the chain AppMobiEncryptor stores
		Security.setProperty("keystore.type", "BKS");
		System.setProperty("javax.net.ssl.trustStoreType", "JKS"); // the JVM's own trust store stays readable
		controller = Robolectric.buildActivity(MainActivity.class);
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Built from the app's configURL, appName and appSecret before setup() runs onCreate, so
		// the plug-in's first requests find it.
		server = new PlatformServer(string(app, "configURL"), string(app, "appName"), string(app, "appSecret"));
		activity = controller.setup().get();
		// Cordova's private fields, read by name; a rename in Cordova breaks this.
		CordovaWebViewImpl cordovaWebView = (CordovaWebViewImpl) field(activity, "appView");
		plugins = cordovaWebView.getPluginManager();
		queue = (NativeToJsMessageQueue) field(cordovaWebView, "nativeToJsMessageQueue");
		webView = (WebView) cordovaWebView.getView();
		// Lets the launch URL load and the startup work finish.
		settle();
	}

	private static String string(android.content.Context app, String name) {
		// A name that is not a string resource gives id 0, and getString then throws.
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	/** One call of the page: cordova.exec(success, error, "BravaRa", action, args). */
	public List<String> call(String action, String jsonArgs) {
		int from = out.size();
		// Ids run BravaRa1, BravaRa2 ... so each call's callbacks differ; only this call's lines
		// are returned, as a copy.
		String id = "BravaRa" + (++callbackId);
		out.add("> " + action + " " + jsonArgs + "  [" + id + "]");
		plugins.exec("BravaRa", action, id, jsonArgs);
		settle();
		return new ArrayList<>(out.subList(from, out.size()));
	}

	public void pause() {
		controller.pause();
		settle();
	}

	public void resume() {
		controller.resume();
		settle();
	}

	/** Waits for the plug-in's background work and the main looper, reading what reaches the page. */
	public void settle() {
		try {
			waitForWork();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void waitForWork() throws Exception {
		// Returns after 8 quiet rounds of 50 ms (about 400 ms with nothing new) or after 60 s,
		// without failing.
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 8 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// | rather than || so every source is read each round, even when an earlier one was
			// busy.
			boolean busy = drain() | pageLoad() | android() | busy();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(50);
		}
	}

	/** Busy while a thread of the plug-in, Cordova's pool or AsyncTask runs; Cordova's load timer only waits. */
	private boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Waiting threads don't count, so idle pool threads and timers don't hold settle.
			boolean running = t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED;
			boolean ours = t.getName().startsWith("pool-") || t.getName().startsWith("AsyncTask");
			for (String name : WORKERS)
				ours |= t.getName().equals(name);
			if (ours && running)
				return true;
		}
		return false;
	}

	/** A URL given to the web view loads as a page does: started, then finished. */
	private boolean pageLoad() throws Exception {
		ShadowWebView shadow = shadowOf(webView);
		String url = shadow.getLastLoadedUrl();
		if (url == null)
			return false;
		// The last URL is cleared so the same load is not replayed next round; the field name is
		// Robolectric's.
		Field last = ShadowWebView.class.getDeclaredField("lastUrl");
		last.setAccessible(true);
		last.set(shadow, null);
		shadow.getWebViewClient().onPageStarted(webView, url, null);
		queue.setBridgeMode(0); // cordova.js polls the queue
		shadow.getWebViewClient().onPageFinished(webView, url);
		File file = url.startsWith("file:") ? new File(url.substring(5)) : null;
		out.add("page loaded: " + url + (file != null && file.exists() ? " " + new String(Files.readAllBytes(file.toPath())) : ""));
		return true;
	}

	/** What Android shows or starts: dialogs, tray notifications, activities, services. */
	private boolean android() {
		boolean any = false;
		// dialogs counts the dialogs already seen; each new one is read once, and only alert
		// dialogs are printed.
		for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++, any = true)
			if (ShadowDialog.getShownDialogs().get(dialogs) instanceof AlertDialog) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(dialogs));
				out.add("dialog: " + shadow.getTitle() + " | " + String.valueOf(shadow.getMessage()).replace("\n", " / "));
			}
		List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Any change in the tray reprints every notification; an empty tray after a change prints
		// a removal.
		if (!shown.equals(notifications)) {
			notifications = new ArrayList<>(shown);
			for (Notification n : shown)
				out.add("tray notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | "
						+ n.extras.get(Notification.EXTRA_TEXT) + " (" + n.number + ")");
			if (shown.isEmpty())
				out.add("tray notification removed");
			any = true;
		}
		Intent started;
		while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
			out.add("activity started: " + started.getAction() + " " + started.getData());
			any = true;
		}
		while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
			// The push listener service is really run; other services are only reported.
			if (started.getComponent() != null && started.getComponent().getClassName().equals(
					BravaRaPushListener.class.getName()))
				Robolectric.buildService(BravaRaPushListener.class, started).create().startCommand(0, 1);
			else
				out.add("service asked: " + started.getAction() + " sender=" + started.getStringExtra("sender"));
			any = true;
		}
		return any;
	}

	/** Clicks a button (BUTTON_POSITIVE, BUTTON_NEUTRAL...) of the dialog on screen. */
	public void click(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		settle();
	}

	/** A path as the page names it: relative ones are under the web view's folder (app_webview). */
	public File file(String path) {
		return path.startsWith("/") ? new File(path) : new File(activity.getDir("webview", Context.MODE_PRIVATE), path);
	}

	public String deviceId() {
		return com.bravaRa.BravaRaController.sharedController.strDeviceID;
	}

	/** Android has this app installed, with a launcher activity. */
	public void install(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
	}

	/** The push service sends an intent to the app, as Android delivers it. */
	public void fromGcm(Intent intent) {
		// The app's package and category, as push intents carry them, so the app's own receiver
		// takes it.
		activity.sendBroadcast(intent.addCategory(activity.getPackageName()).setPackage(activity.getPackageName()));
		settle();
	}

	private boolean drain() {
		boolean any = false;
		String encoded;
		// popAndEncode returns "length message" pairs back to back, e.g. "6 Jf(1);" for the script
		// f(1);. A J message is script to run; the others are callbacks, S for success and F for
		// error.
		while ((encoded = queue.popAndEncode(false)) != null) {
			any = true;
			int i = 0;
			while (i < encoded.length()) {
				int space = encoded.indexOf(' ', i);
				int len = Integer.parseInt(encoded.substring(i, space));
				String message = encoded.substring(space + 1, space + 1 + len);
				out.add(message.charAt(0) == 'J' ? "js: " + message.substring(1) : "callback: " + message);
				i = space + 1 + len;
			}
		}
		return any;
	}

	private static Object field(Object target, String name) throws Exception {
		// Fields such as appView are declared in a superclass, so the chain is walked up.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	public void close() {
		pause(); // the plug-in's last requests finish before the server goes
		controller.stop().destroy();
		// The server stops last, after the activity is destroyed.
		server.stop();
	}
}
