/*
 * Encrypts and decrypts the files in the app's web storage directories, or in a directory the
 * caller names, with AES, and runs a sample flow that downloads one file and decrypts it. Public
 * entry points start AsyncTask subclasses that show a progress dialog and do the file or network
 * work off the UI thread. Results go back either through the shared callback field or as JS events
 * fired on the UI thread. The AES key and IV come from getKeysForCrypto, which reads private
 * shared preferences that the downloader and token helper also use. When the push server answers
 * with the protection rule message, doActionForEvent reports to the server and clears the stored
 * token.
 */
package com.bravaRa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMobiEncryptStorarge {

	private Activity mActivity;
	private static final String USER_DEFAULTS = "_PLUGIN_PREFS_";
	private SharedPreferences prefs;
	/**
	 * Overwritten by each encryptStorage and encryptCustomPath call and read later by the
	 * background task, so only the latest caller's context gets the result.
	 */
	private CallbackContext callback;
	private String deviceID;
	/**
	 * Compared case-insensitively with a push server message to decide whether the server's action
	 * and event must be carried out.
	 */
	private String ruleMsg = "Invalid action - device is protected for an alarm";
	/**
	 * Plain AES key and IV set by setSecretKeyParamsForType4; while aesKey is null,
	 * getKeysForCrypto falls back to the RSA-wrapped pair in prefs.
	 */
	private String aesKey;
	private String aesVector;
	/**
	 * Preference keys: the first two hold RSA-encrypted AES key and IV strings, the token goes
	 * into request headers, and the level selects the key source.
	 */
	private final String SECURITY_AESKEY = "_SECURITY_PREFS_AESKEY";
	private final String SECURITY_AESIV = "_SECURITY_PREFS_AESIV";
	private final String SECURITY_TOKEN = "_SECURITY_PREFS_TOKEN";
	private final String SECURITY_LEVEL = "_SECURITY_LEVEL";

	/**
	 * Preferences are opened at once because almost every other method reads prefs.
	 */
	public AppMobiEncryptStorarge(Activity _Activity, String _deviceID) {
		mActivity = _Activity;
		deviceID = _deviceID;
		getPreferences();
	}

	/**
	 * Depth-first removal. It stops at the first child that cannot be deleted and returns false,
	 * leaving the remaining entries in place. A plain file skips the loop and is deleted directly.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	// sets the Encryption Keys which are set for Type4

	private void setSecretKeyParamsForType4(String secretKey, String vector) {
		// Stored as given, with no RSA step; getKeysForCrypto returns them unchanged unless the
		// security level preference is "1".
		this.aesKey = secretKey;
		this.aesVector = vector;
	}

	private void getPreferences() {
		// The same preference file is passed to BravaRaDownloader and to the token lookup, so the
		// keys and token they read come from here.
		this.prefs = mActivity.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
	}

	public void encryptStorage(String isEncrypt, String storageType,
			CallbackContext _callback) {
		callback = _callback;
		// "1" in any letter case selects encryption and anything else selects decryption. A
		// storageType other than "Local Storage" or "IndexedDB" matches no case in the task, so
		// the callback is never answered.
		if (isEncrypt.equalsIgnoreCase("1"))
			new encryptAsync().execute(new String[] { isEncrypt, storageType });
		else
			new decryptAsync().execute(new String[] { isEncrypt, storageType });

	}

	/*
	 * 
	 * DRM sample content, which is accesing the web url provided by the user
	 * and decrypting if that is an encrypted resource
	 */
	public void decryptDRMResource(String url, String isGoodKey) {
		// if the license check is valid
		if (isGoodKey.equalsIgnoreCase("1")) {
			// The download and network calls must stay off the UI thread, so the work runs in an
			// AsyncTask behind a progress dialog.
			new decryptFileAsync().execute(new String[] { url, isGoodKey });
		}

		else {
			// if the license check failed
			final HashMap<String, Object> properties = new HashMap<String, Object>();
			// This path has no callback, so the failure is reported only as a JS event, built here
			// and fired on the UI thread.
			properties.put("statuscode", "invalid");
			properties.put("message", "DRM file decryption failed, invalid key");
			BravaRaController.sharedController.logAppEvent(
					"DRM-SampleContent-Accessed", "invalid");
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					final AppMobiEvent ev = new AppMobiEvent(
							"DRM-SampleContent-Accessed", properties);
					BravaRaController.sharedController.fireJSEvent(ev);
				}
			});

		}

	}

	/**
	 * Runs on the background thread. It asks the push server for messages and, only on an "ok"
	 * result, downloads the file into files/Image/encrypted_image.jpg. It then unwraps the stored
	 * AES key and IV with the RSA key and decrypts the file at that same path. A response carrying
	 * the rule message triggers doActionForEvent instead. A null response, or any other message,
	 * ends with no event.
	 */
	public void decryptDRMFile(String url, String isGoodKey) {

		// create url to get the Keys from Server
		String urlString = BravaRaController.sharedController.configData.pushServer
				+ "/GetMessagesForUser?appname="
				+ BravaRaController.sharedController.configData.appName
				+ "&user=abc" + "&device=" + deviceID + "&passcode=def";

		// get response back from Server
		AMCResponse response = getPushServerResponse(urlString);

		if (response != null && response.result.equalsIgnoreCase("ok")) {

			// The downloader also gets prefs, so it can read the same stored values that this
			// class uses.
			boolean didSucceed = BravaRaDownloader
					.get(url,
							mActivity.getApplicationContext(),
							"encrypted_image.jpg",
							new File(mActivity.getFilesDir().getAbsoluteFile()
									+ File.separator + "Image"), prefs);

			if (didSucceed) {

				// The same alias is used in getKeysForCrypto. Both paths unwrap the prefs values
				// with one key, so the DRM file and the storage files share one AES pair.
				RSAPrivateKey serverKey = AppMobiEncryptor.encryptor
						.getRSAKeywithAlias(mActivity, "server-private");
				// Both values are RSA-encrypted strings, and each defaults to an empty string when
				// it was never stored.
				String AesKey = prefs.getString(SECURITY_AESKEY, "");
				String AesVector = prefs.getString(SECURITY_AESIV, "");

				// decrypting AES key with RSA private key
				String DecryptedKey = AppMobiEncryptor.encryptor
						.decryptwithRSAPrivateKey(AesKey, serverKey);

				// decrypting AES vector with RSA private key
				String DecryptedVector = AppMobiEncryptor.encryptor
						.decryptwithRSAPrivateKey(AesVector, serverKey);

				// Decrypting the Encrypted image with AesKey and Vector
				boolean isSuccess = AppMobiEncryptor.encryptor
						.decryptFilewithAES(
								new File(mActivity.getFilesDir()
										.getAbsoluteFile()
										+ File.separator
										+ "Image"
										+ File.separator
										+ "encrypted_image.jpg"), DecryptedKey,
								DecryptedVector);

				final HashMap<String, Object> properties = new HashMap<String, Object>();

				if (isSuccess) {
					properties.put("statuscode", "valid");
					properties.put("message", "DRM file decryption successful");
					// filePath is the path the file was downloaded to, and decryption wrote back
					// to that path, so the page can open it directly.
					properties.put(
							"filePath",
							mActivity.getFilesDir().getAbsoluteFile()
									+ File.separator + "Image"
									+ File.separator + "encrypted_image.jpg");
					BravaRaController.sharedController.logAppEvent(
							"DRM-SampleContent-Accessed", "valid");
				} else {
					properties
							.put("statuscode", "invalid");
					properties.put("message",
							"DRM file decryption failed");
					BravaRaController.sharedController.logAppEvent(
							"DRM-SampleContent-Accessed", "invalid");
				}

				// This posts through the controller's activity rather than mActivity, because the
				// event belongs to the controller.
				BravaRaController.sharedController.activity.runOnUiThread(new Runnable() {
					public void run() {
						final AppMobiEvent ev = new AppMobiEvent(
								"DRM-SampleContent-Accessed", properties);
						BravaRaController.sharedController.fireJSEvent(ev);
					}
				});
			} else {// if failed to download encrypted image
				// This branch reports to the page but logs no app event, unlike the two outcomes
				// above.
				final HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("statuscode", "invalid");
				properties.put("message", "Invalid URL for image");
				BravaRaController.sharedController.activity.runOnUiThread(new Runnable() {
					public void run() {
						final AppMobiEvent ev = new AppMobiEvent(
								"DRM-SampleContent-Accessed", properties);
						BravaRaController.sharedController.fireJSEvent(ev);
					}
				});
			}
		} else if (response != null && ruleMsg.equalsIgnoreCase(response.message)) {
			// The server refused because a protection rule fired; its action names the branch
			// taken below.
			doActionForEvent(response.action, response.event);
		}

	}

	// do the action for the event occurred
	private String doActionForEvent(String action, String event) {

		// An action that matches no case leaves this empty, and nothing else happens.
		String message = "";

		// Each branch first fires a status event under appmobi.protection.action, then acts.
		switch (action) {

		case "ROTATE_KEYS":

			message = "EVENT: " + event + " -Rotating Keys.";

			sendStatus(true, message, "appmobi.protection.action");

			// put a toast for success
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity,
							"Keys have been rotated successfully.",
							Toast.LENGTH_LONG).show();
				}
			});

			// This must run before the token is removed, because getResponse puts the stored token
			// into the header of the CleanProtectionActions request.
			sendSuccessEventToServer(action);

			// remove the token on success
			prefs.edit().remove(SECURITY_TOKEN).commit();
			break;

		case "WIPE_APP_DATA":

			message = "EVENT: " + event + " -Wiping Data.";

			sendStatus(true, message, "appmobi.protection.action");

			// put a toast for success
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity,
							"Data has been wiped successfully.",
							Toast.LENGTH_LONG).show();
				}
			});

			sendSuccessEventToServer(action);

			// remove the token on success
			prefs.edit().remove(SECURITY_TOKEN).commit();

			// This runs last, after the server report. It clears every preference, including the
			// key pair and the level, so later getKeysForCrypto calls find nothing stored.
			clearApplicationData();
			break;

		case "DISABLE_APP":

			// Unlike the other two actions, this sends no confirmation to the server and shows no
			// toast.
			message = "EVENT: " + event + " -Disabling App";

			sendStatus(true, message, "appmobi.protection.action");

			// remove the token on success
			prefs.edit().remove(SECURITY_TOKEN).commit();

			break;
		}

		return message;

	}

	private void sendSuccessEventToServer(String actionName) {
		// The server report is best effort: the result is only logged, and a failure changes
		// nothing locally.
		String urlString = BravaRaController.sharedController.baseConfigURL
				+ "/api/platform/" + "CleanProtectionActions";
		// create JSON object to send to server
		JSONObject postdata = new JSONObject();
		try {
			postdata.accumulate("appname",
					BravaRaController.sharedController.appName);
			postdata.accumulate("deviceid", deviceID);
			postdata.accumulate("actionname", actionName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// check if JSON has some data
		if (postdata.length() > 0) {
			AMCResponse resp = getResponse(urlString, postdata);
			if (resp != null && resp.result.equalsIgnoreCase("ok"))
				Log.v("[appMobi]", actionName);
		}
	}

	// get the response from a url based on the post data
	private AMCResponse getResponse(String urlString, JSONObject params) {
		// POSTs the JSON as UTF-8 and parses the body. A non-200 status parses an empty string
		// instead, and any exception returns null, which callers treat as failure.
		AMCResponse data = null;
		String result = "";
		try {
			URL _url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) _url
					.openConnection();

			connection.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Only requests to this endpoint carry the token header; other POSTs made through this
			// method go without it.
			if (urlString.contains("CleanProtectionActions")) {
				String token = AppMobiEncryptor.encryptor.getToken(mActivity,
						prefs);
				connection.addRequestProperty("token", token);
			}

			// here output will be data bytes
			OutputStream os = connection.getOutputStream();
			os.write(params.toString().getBytes("UTF-8"));

			os.close();

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				while ((line = br.readLine()) != null) {
					result += line;
				}
				br.close();
			}

			else {
				result = "";

			}
			connection.disconnect();

			data = AMJSONParser.getInstance().getParsedData(result);
		} catch (Exception e) {
			Log.d("InputStream", e.getLocalizedMessage());
		}

		return data;
	}

	private void clearApplicationData() {
		File cache = mActivity.getFilesDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("files")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
		prefs.edit().clear().commit();

		new File(mActivity.getFilesDir() + File.separator + "bs.keystore")
				.delete();
	}

	private void sendStatus(final boolean success, String message,
			final String type) {

		final HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("success", success);
		properties.put("message", message);

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				final AppMobiEvent ev = new AppMobiEvent(type, properties);
				BravaRaController.sharedController.fireJSEvent(ev);

			}
		});

	}

	/**
	 * GETs the URL with the token header. Unlike getResponse, a non-200 status skips parsing and
	 * returns null. Any exception is printed and also yields null.
	 */
	public AMCResponse getPushServerResponse(String urlString) {
		AMCResponse data = null;
		try {
			URL obj = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			// get the token
			String token = AppMobiEncryptor.encryptor.getToken(mActivity, prefs);
			// add token to header request
			con.addRequestProperty("token", token);

			int responseCode = con.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				BufferedReader in = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				AMJSONParser parser = AMJSONParser.getInstance();
				data = parser.getParsedData(response.toString());
			}
			con.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	
	/*
	 * 
	 * Custom Storage encryption equivalent to local and indexedDB storage
	 * encryption
	 */
	
	public void encryptCustomPath(String isEncrypt, String path,
			CallbackContext _callback) {
		callback = _callback;

		// An empty path, or one that fails URI parsing through the recursive call below, is
		// answered with callback.success carrying success=false, not with callback.error.
		if (path.length() != 0) {

			URI uri = null;

			try {
				uri = new URI(path);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				encryptCustomPath(isEncrypt, "", _callback); // answered as no valid path
				return;
			}

			String customDirPath = uri.getPath();

			if (isEncrypt.equalsIgnoreCase("1"))
				new encryptAsync().execute(new String[] { isEncrypt, "custom",
						customDirPath });
			else
				new decryptAsync().execute(new String[] { isEncrypt, "custom",
						customDirPath });

		} else {

			final HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("success", false);
			properties.put("message", "Please provide valid path.");
			JSONObject obj = new JSONObject(properties);
			callback.success(obj);

		}

	}

	/**
	 * Decrypts a storage area. params holds the flag, the storage type and, for "custom" only, the
	 * directory path.
	 */
	private class decryptAsync extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialgue;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute already runs on the UI thread, where runOnUiThread runs the action at
			// once, so the dialog exists before onPostExecute dismisses it.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {

					dialgue = ProgressDialog.show(mActivity, "Appmobi",
							"Decrypting Resources.");

				}
			});
		}

		@Override
		protected Void doInBackground(String... params) {
			// auto decrypt call
			switch (params[1]) {

			case "Local Storage":
				decryptLocalStorage("Local Storage", false);
				break;

			case "IndexedDB":
				// IndexedDB data is handled only in this leveldb folder under the app's webview
				// directory.
				decryptLocalStorage("IndexedDB" + File.separator
						+ "file__0.indexeddb.leveldb", false);
				break;

			case "custom":
				// params[2] is the path already taken from the URI by encryptCustomPath.
				decryptLocalStorage(params[2], true);

				break;

			default:
				break;

			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			dialgue.dismiss();

		}

	}

	/**
	 * Wraps decryptDRMFile so its network and file work leave the UI thread. params holds the URL
	 * and the key flag.
	 */
	private class decryptFileAsync extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialogue;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					dialogue = ProgressDialog.show(mActivity, "Appmobi",
							"Decrypting File, Please wait");
				}
			});
		}

		@Override
		protected Void doInBackground(String... params) {
			decryptDRMFile(params[0], params[1]);
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			dialogue.dismiss();
		}

	}

	/**
	 * Encrypts a storage area, with params laid out as in decryptAsync.
	 */
	private class encryptAsync extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialogue;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					dialogue = ProgressDialog.show(mActivity, "Appmobi",
							"Encrypting Resouces");

				}
			});

		}

		@Override
		protected Void doInBackground(String... params) {

			String isEncrypt = params[0];

			// Both callers create this task only when the flag equals "1", so the check passes on
			// those paths.
			if (isEncrypt.equalsIgnoreCase("1")) {

				// auto encrypt call
				switch (params[1]) {

				case "Local Storage":
					encryptLocalStorage("Local Storage", false);
					break;

				case "IndexedDB":
					encryptLocalStorage("IndexedDB" + File.separator
							+ "file__0.indexeddb.leveldb", false);
					break;

				case "custom":
					encryptLocalStorage(params[2], true);

					break;

				default:
					break;
				}

			}

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			dialogue.dismiss();

		}

	}

	/**
	 * Works only on the top-level files of the directory. Names ending ".enc" are decrypted, and
	 * other files are reported as already decrypted. If the path is not a directory, the callback
	 * is never answered.
	 */
	private void decryptLocalStorage(final String directoryName,
			boolean isCustomPath) {

		// decrption for autodecrypt and custom file
		final StringBuilder builder = new StringBuilder();
		String localStoragePath;
		// Non-custom names resolve under the app's private webview directory, for example the
		// app_webview folder plus "/Local Storage".
		if (!isCustomPath)
			localStoragePath = mActivity.getApplicationContext()
					.getDir("webview", Context.MODE_PRIVATE).toString()
					+ File.separator + directoryName;
		else
			localStoragePath = directoryName;

		//
		// Html5 local storage is saved at this location
		// /data/data/<package name>/app_webview/Local Storage
		File myFile = new File(localStoragePath);

		boolean isdecrypted = false;
		if (myFile.isDirectory()) {

			for (final File child : myFile.listFiles()) {

				if (child.getAbsolutePath().endsWith(".enc")) {

					isdecrypted = decryptFileOnPath(child, false);

					// A custom path gets one line per file: "a.txt.enc" produces "a.txt is
					// decrypted". The built-in areas get a fixed message instead.
					if (isdecrypted) {
						if (isCustomPath)
							builder.append(child.getName()
									.replace(".enc", "") + " is decrypted\n");
					} else {
						if (isCustomPath)
							builder.append(child.getName()
									.replace(".enc", "")
									+ " is not decrypted\n");
					}
				} else {
					if (isCustomPath)
						builder.append(child.getName().replace(".enc", "")
								+ " is already decrypted\n");
				}

			}

			if (isCustomPath) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {

						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								final HashMap<String, Object> properties = new HashMap<String, Object>();
								properties.put("success", true);
								properties.put("message", builder.toString()
										+ "");
								JSONObject obj = new JSONObject(properties);

								callback.success(obj);
							}
						});

					}
				});
			} else {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						final HashMap<String, Object> properties = new HashMap<String, Object>();
						properties.put("success", true);
						properties.put("message", "Files have been Decrypted.");
						JSONObject obj = new JSONObject(properties);

						callback.success(obj);
					}
				});
			}

		}

	}

	// Encrypting Local storage
	private void encryptLocalStorage(String directory, boolean isCustomPath) {
		// Copies the top-level files into a temporary directory and encrypts the copies. It then
		// replaces the original directory with the temporary one and deletes the temporary
		// directory. A copy failure stops the run before the originals are touched. A missing path
		// ends without a callback.
		final StringBuilder builder = new StringBuilder();

		boolean isEncryptionSuccess = false;
		String StoragePath;
		if (!isCustomPath)
			StoragePath = mActivity.getApplicationContext()
					.getDir("webview", Context.MODE_PRIVATE).toString()
					+ File.separator + directory;
		else
			StoragePath = directory;

		//
		// Html5 local storage is saved at this location
		// /data/data/<package name>/app_webview/Local Storage
		File storageFile = new File(StoragePath);

		if (storageFile.exists()) {

			String tempPath;
			// For a custom path, getFilesDir() and "tempCustomPath" are joined with no separator,
			// so the temp directory sits beside files, named "files" followed by "tempCustomPath".
			if (!isCustomPath)
				tempPath = mActivity.getApplicationContext()
						.getDir("webview", Context.MODE_PRIVATE).toString()
						+ File.separator
						+ "tempFile"
						+ File.separator + directory;
			else
				tempPath = mActivity.getApplicationContext().getFilesDir()
						+ "tempCustomPath";

			File tempFile = new File(tempPath);

			// delete directory and create a new one

			FileUtils.deleteDirectory(tempFile);
			FileUtils.buildDirectory(tempFile);

			// Copy All the files to tempFile Directory

			if (storageFile.exists()) {
				for (File file : storageFile.listFiles()) {
					try {
						copyFile(file, new File(tempFile.getAbsolutePath()
								+ File.separator + file.getName()));
					} catch (IOException e) {
						e.printStackTrace();
						// the original stays untouched when it can't all be copied
						FileUtils.deleteDirectory(tempFile);
						callback.error(file.getName() + " could not be copied: " + e.getMessage());
						return;
					}
				}
			}

			// Encrypt all the files in tempFile Directory

			if (storageFile.isDirectory()) {

				// Files already ending ".enc" are not encrypted again. A file that fails is still
				// copied back and listed as "is not Encrypted" in the custom report.
				for (final File child : tempFile.listFiles()) {

					if (!child.getAbsolutePath().endsWith(".enc")) {
						isEncryptionSuccess = encryptFileOnPath(child, true);

						if (isEncryptionSuccess) {
							if (isCustomPath)
								builder.append(child.getName().replace(".enc",
										"") + " is Encrypted\n");
						} else {
							if (isCustomPath)
								builder.append(child.getName().replace(".enc",
										"")
										+ " is not Encrypted\n");
						}

					} else {
						if (isCustomPath)
							builder.append(child.getName().replace(".enc", "")
									+ " is already Encrypted\n");
					}
				}
			}

			// delete Directory and copy Encrypted Files to the original

			FileUtils.deleteDirectory(storageFile);
			FileUtils.buildDirectory(storageFile);
			FileUtils.copyDirectory(tempFile, storageFile);

			// then delete tempFile Directory
			FileUtils.deleteDirectory(tempFile);
			if (isCustomPath) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						final HashMap<String, Object> properties = new HashMap<String, Object>();
						properties.put("success", true);
						properties.put("message", builder.toString() + "");
						JSONObject obj = new JSONObject(properties);
						callback.success(obj);

					}
				});
			} else {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						final HashMap<String, Object> properties = new HashMap<String, Object>();
						properties.put("success", true);
						properties.put("message",
								"Files have been successfully encrypted.");
						JSONObject obj = new JSONObject(properties);

						callback.success(obj);
					}
				});
			}

		}
	}

	// Copy files to the temporary storage
	void copyFile(File src, File dst) throws IOException {

		// A missing source is only logged, not thrown, so encryptLocalStorage goes on with the
		// next file. An existing destination is overwritten.
		if (src.exists()) {

			// try-with-resources closes both streams even when a read or write throws, and the
			// IOException still reaches the caller.
			try (InputStream in = new FileInputStream(src);
					OutputStream out = new FileOutputStream(dst)) {
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 at end of file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			Log.v("appMobi", "Copy file successful.");

		} else {
			Log.v("appMobi", "Copy file failed. Source file missing.");
		}

	}

	/**
	 * Called only from encryptLocalStorage with true. The keys are fetched again for each file, so
	 * the RSA unwrap, when it is used, runs once per file.
	 */
	private boolean encryptFileOnPath(File file, boolean isEncryption) {
		boolean isEncryptionSuccess = false;

		HashMap<String, String> Secretkeys = getKeysForCrypto();
		String decryptedKey = Secretkeys.get("AesKey");
		String decryptedVector = Secretkeys.get("AesVector");

		if (isEncryption)
			isEncryptionSuccess = AppMobiEncryptor.encryptor
					.encryptwithAES(file, decryptedKey, decryptedVector);
		else
			AppMobiEncryptor.encryptor.decryptFilewithAES(file, decryptedKey,
					decryptedVector);

		return isEncryptionSuccess;

	}

	/**
	 * Fetches the keys for each file in the same way and returns the AES helper's result, which
	 * drives the per-file report.
	 */
	private boolean decryptFileOnPath(File file, boolean isEncryption) {
		boolean isDecryptionSuccess = false;

		HashMap<String, String> Secretkeys = getKeysForCrypto();
		String decryptedKey = Secretkeys.get("AesKey");
		String decryptedVector = Secretkeys.get("AesVector");

		isDecryptionSuccess = AppMobiEncryptor.encryptor.decryptFilewithAES(
				file, decryptedKey, decryptedVector);

		return isDecryptionSuccess;

	}

	private HashMap<String, String> getKeysForCrypto() {

		// A level of "1" forces the RSA-wrapped pair from prefs even when aesKey is set. For
		// example, level "1" gives the unwrapped stored pair, while level "2" with aesKey set
		// returns aesKey and aesVector as they are.
		String SecurityLevel = prefs.getString(SECURITY_LEVEL, null);

		HashMap<String, String> keys = new HashMap<String, String>();

		// the server's keys, unless keys for Type4 were set
		if (SecurityLevel.equalsIgnoreCase("1") || aesKey == null) {
			RSAPrivateKey serverKey = AppMobiEncryptor.encryptor
					.getRSAKeywithAlias(mActivity, "server-private");
			String AesKey = prefs.getString(SECURITY_AESKEY, "");
			String AesVector = prefs.getString(SECURITY_AESIV, "");

			// decrypting AES key with RSA private key
			String DecryptedKey = AppMobiEncryptor.encryptor
					.decryptwithRSAPrivateKey(AesKey, serverKey);

			// decrypting AES vector with RSA private key
			String DecryptedVector = AppMobiEncryptor.encryptor
					.decryptwithRSAPrivateKey(AesVector, serverKey);

			// The map always holds both entries. Callers read them by these exact names.
			keys.put("AesKey", DecryptedKey);
			keys.put("AesVector", DecryptedVector);
		}

		else {

			keys.put("AesKey", aesKey);
			keys.put("AesVector", aesVector);
		}

		return keys;

	}

}
