/*
 * Drives a Cordova plugin's start-up, update and analytics on Android through one shared
 * controller held in a static field. pluginInitialize creates that controller, and
 * initializeApp(CallbackContext, ...) then resolves the device ID. On a private stack it asks the
 * server for the security level, may register the device to get a token and keys, and finally
 * downloads and parses the app config. The config then starts worker threads that check for and
 * install web bundle updates, refresh push registration and send start-up data. Analytics events
 * are queued, persisted to disk under a lock and flushed to the server when it can be reached.
 * Results reach JavaScript through the plugin callback and through DOM events injected into the
 * web view.
 */
package com.bravaRa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BravaRaController {

	/**
	 * Preference key for the per-install device key that initializeApp(String, String, String)
	 * creates once and then reuses.
	 */
	public final String DEVICE_KEY = "_AMC_DEVICE_KEY_";

	/**
	 * Name of the private SharedPreferences file that holds every stored value: counters, security
	 * data, device key and the fallback device ID.
	 */
	public static final String USER_DEFAULTS = "_PLUGIN_PREFS_";

	/**
	 * Preference key for the session token from the init call; it is removed whenever the server's
	 * security level or type changes, which forces a fresh registration.
	 */
	public final String SECURITY_TOKEN = "_SECURITY_PREFS_TOKEN";

	/**
	 * Preference key for the AES key exactly as the server sent it; installUpdate decrypts it with
	 * the server RSA key before unpacking a bundle.
	 */
	public final String SECURITY_AESKEY = "_SECURITY_PREFS_AESKEY";

	/**
	 * Preference key for the AES IV as the server sent it; it is decrypted the same way as the AES
	 * key.
	 */
	public final String SECURITY_AESIV = "_SECURITY_PREFS_AESIV";

	public final String SECURITY_RSA = "_SECURITY_PREFS_RSA";

	/**
	 * Preference key for the security level as a string; the code branches on the values "1", "2"
	 * and "3".
	 */
	public final String SECURITY_LEVEL = "_SECURITY_LEVEL";

	public final String SECURITY_OAUTH = "_SECURITY_OAUTH";

	/**
	 * Preference key for the security type (for example "oauth" or "LDAP"); it is only compared
	 * when the level is "3".
	 */
	public final String SECURITY_TYPE = "_SECURITY_TYPE";

	/**
	 * Plugin callback for initialization results; successes and some errors are sent with
	 * keep-callback so that later results can still use it.
	 */
	public CallbackContext callbackContext;

	/**
	 * Progress dialog that installWorker creates and dismisses, both times on the UI thread.
	 */
	ProgressDialog installProgress = null;

	/**
	 * When true, the next initializeThread starts updateWorker. enterBackground sets it again, so
	 * every return to the foreground checks for updates once more.
	 */
	protected boolean bFirstTime = false;

	/**
	 * Set when the app was opened from a push notification; initializeThread counts it once and
	 * then clears it.
	 */
	protected boolean bPushStart = false;

	/**
	 * True between enterBackground and the next successful enterForeground; while it is set, push
	 * updates are deferred through bPushUpdated.
	 */
	protected boolean bPaused = false;

	/**
	 * Marks a push update that arrived while paused; enterForeground then runs
	 * updatePushNotifications on a thread.
	 */
	protected boolean bPushUpdated = false;

	/**
	 * Set when the launch intent carried a promo URI; promoCode and promoApp hold that URI's PROMO
	 * and APP query values until enterBackground clears them.
	 */
	protected boolean bPromoStart = false;
	protected String promoCode = "";
	protected String promoApp = "";

	String appName;
	private String appSecret;
	public Activity activity;
	public CordovaWebView webView;

	/**
	 * Single live controller that pluginInitialize replaces; most code reaches state through it
	 * rather than through this.
	 */
	public static BravaRaController sharedController;
	/**
	 * Parsed app config; null until a config file has been downloaded and parsed, and most workers
	 * do nothing while it stays null.
	 */
	public CloudAppConfigData configData;
	/**
	 * Per-install key of the form hash.millis that is sent with events. It differs from
	 * strDeviceID, which comes from the hardware or a stored UUID.
	 */
	public String strDeviceKey;
	public String strDeviceID;
	public String gcmProjectID;
	/**
	 * Set by initializeApp(String, String, String) to baseDirectory/app/rel/appconfig.xml;
	 * initializeAppforUser reports success only when that file exists.
	 */
	private File configPath;
	private String userName;
	private String pass;

	public BravaRaPush cloudPush;
	public BravaRaAdvertising cloudAdvertising;
	public BravaRaSecure cloudSecure;
	

	/**
	 * Pending analytics event strings; each holds a literal %s where appEventWorker inserts the
	 * device IP. All changes happen while holding lock.
	 */
	private List<String> arAppEvents;
	/**
	 * The session, push-start and usage-minute counters are loaded from prefs and written back at
	 * the start of each logAppEvent.
	 */
	private int sessionCount;
	private int pushStartCount;
	private int usageCount;
	/**
	 * Session start in epoch seconds; it is reset by initializeThread and enterBackground and used
	 * to count minutes of use.
	 */
	private long sessionStart;
	
	public String baseConfigURL;
	/**
	 * Read from the web view preference "privateStack"; it selects the security-level handshake
	 * and the private config endpoint.
	 */
	private static boolean isPrivateStack=false; 

	SharedPreferences prefs;
	/**
	 * Monitor that serializes changes to arAppEvents, and the sending of those events, across the
	 * logging threads; initLogObjects sets it to this.
	 */
	Object lock;
	String strToken;

	/**
	 * Replaces the shared controller with a new one bound to the activity and web view, reads the
	 * privateStack preference, and loads counters and queued events. The controller is new, so
	 * configData is still null and initLogObjects sends nothing from here.
	 */
	static synchronized void pluginInitialize(Activity _activity,
			CordovaWebView _webview) {
		BravaRaController.sharedController = new BravaRaController();
		sharedController.activity = _activity;
		sharedController.webView = _webview;
		isPrivateStack = _webview.getPreferences().getBoolean("privateStack", false);
	    _activity.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
		sharedController.initLogObjects();
	}

	/**
	 * Starts plugin setup for the given credentials. It builds the push and advertising helpers,
	 * reads configURL, appName and appSecret from string resources, and seeds AppMobiEncryptor
	 * with the secret before any request is made. The device ID is resolved only once, and
	 * BravaRaSecure is created after it because it needs that ID. A private stack then goes
	 * through the security-level handshake; otherwise the app config is loaded directly.
	 */
	public void initializeApp(CallbackContext _callbackContext,
			String _userName, String _passWord) {
		sharedController.cloudPush = new BravaRaPush(
				sharedController.activity);
		sharedController.callbackContext = _callbackContext;
		sharedController.cloudAdvertising = new BravaRaAdvertising(
				sharedController.activity);
		
		sharedController.baseConfigURL = getStringResourceByName("configURL");
		sharedController.appName = getStringResourceByName("appName");
		sharedController.appSecret = getStringResourceByName("appSecret");
		AppMobiEncryptor.init(sharedController.appSecret);
		sharedController.userName = _userName;
		sharedController.pass = _passWord;

		if (sharedController.strDeviceID == null)
			sharedController.strDeviceID = sharedController.getDeviceID();
		sharedController.cloudSecure = new BravaRaSecure(sharedController.activity, appName, strDeviceID);
		
		if(isPrivateStack)
			checkSecurityLevelforUser();
		else
			initializeAppforUser();
	}

	/**
	 * Looks up a string resource by name in the app package. The resource must exist:
	 * getIdentifier returns 0 for a missing name, and getString then throws.
	 */
	private String getStringResourceByName(String aString) {
		String packageName = activity.getPackageName();
		int resId = activity.getResources().getIdentifier(aString, "string",
				packageName);
		return activity.getString(resId);
	}

	/**
	 * Asks the server for the app's security level and decides how to continue. An inactive app
	 * either raises the inactive event or fails the callback, depending on UIDisabled. A change in
	 * level, or in type at level 3, drops the stored token and the credentials. Without a token,
	 * level 3 oauth or LDAP with no user name asks JavaScript for input, and the other cases
	 * register the device through initializeUser. With a token, setup goes straight to
	 * initializeAppforUser.
	 */
	private void checkSecurityLevelforUser() {
		
		String urlString = baseConfigURL
				+ "/api/platform/GETSECURITYLEVEL?appname=" + appName+"&android=true";
		AMCResponse resp = getResponse(urlString);
		if (resp != null && !resp.result.equals("fail")) {
			
			boolean isUIDisabled = resp.UIDisabled;
			// An inactive app with its UI disabled only raises appMobi.app.inactive with success
			// true; the plugin callback is not answered.
			if(resp.message.equalsIgnoreCase("app is inactive") && isUIDisabled==true){
				sendInActiveStatus(true);
				return ;
			}
				
			sharedController.gcmProjectID = resp.pushID;
			// An inactive app whose UI stays enabled fails the initialization callback with the
			// server's message.
			if(resp.message.equals("app is inactive") && !isUIDisabled){
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("success", false);
				properties.put("message", resp.message);	
				JSONObject obj=new JSONObject(properties);
				this.callbackContext.error(obj);
				return;
			}
			sendInActiveStatus(false);
			final boolean securityDataAllowed=resp.SecureDataAllowed;
			prefs.edit().putBoolean("SecureDataAllowed", securityDataAllowed).commit();
			String securityLevel = prefs.getString(SECURITY_LEVEL, null);
			String securityType = prefs.getString(SECURITY_TYPE, "");
			// First run on this device: the server's level and type are stored as they are, and
			// any stored token is kept.
			if (securityLevel == null) {
				prefs.edit().putString(SECURITY_LEVEL, resp.SecurityLevel)
						.commit();
				prefs.edit().putString(SECURITY_TYPE, resp.SecurityType)
						.commit();

			} else {
				String strServerSecurityLevel = resp.SecurityLevel;
				String strServerSecurityType = resp.SecurityType;
				// Example: a stored level of "3" with type "LDAP" against a server level of "3"
				// with type "oauth" matches here. The token and credentials are then cleared, so
				// the user has to authenticate again under the new type.
				if (!securityLevel.equals(strServerSecurityLevel)
						|| (securityLevel.equals("3") && !securityType.trim()
								.equals(strServerSecurityType))) {
					prefs.edit().remove(SECURITY_TOKEN).commit();
					prefs.edit()
							.putString(SECURITY_LEVEL, resp.SecurityLevel)
							.commit();
					prefs.edit()
							.putString(SECURITY_TYPE, resp.SecurityType)
							.commit();
					sharedController.userName = "";
					sharedController.pass = "";
				}
			}
			String strToken = prefs.getString(SECURITY_TOKEN, null);

			// no stored token
			if (strToken == null) {
				// OAuth login cannot be done in the plugin, so the providers are sent to
				// JavaScript, which is expected to finish by calling registerOAuth.
				if (resp.SecurityLevel.equals("3")
						&& resp.SecurityType.equals("oauth")) {
					
					HashMap<String, OAuthProvider> provider = new HashMap<String, OAuthProvider>();
					
					 final  HashMap<String, Object> properties = new HashMap<String, Object>();

					 // getProviders needs a non-empty map, so an empty provider list is reported
					 // as an initialization error instead.
					 if(resp.oAuthProviders.size()>0){
						 for(int i=0;i<resp.oAuthProviders.size();i++){
							 provider.put(resp.oAuthProviders.get(i).provider, resp.oAuthProviders.get(i));
						 }
						 properties.put("BravaRa.OAuth.providers",getProviders(provider));
						 properties.put("oauth", true);
						 properties.put("success", false);
						 properties.put("message", "oAuth Login required");
						 sharedController.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppMobiEvent event = new AppMobiEvent(
											"appMobi.user.input", properties);
									sharedController.fireJSEvent(event);
								}
							});
							 
						 return;
					 }
					 else{
							properties.put("success", false);
							properties.put("message", "Error occured in plugin initialization");
							JSONObject obj=new JSONObject(properties);
							PluginResult result = new PluginResult(
									PluginResult.Status.ERROR, obj);
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
						}
			     }
				else if (resp.SecurityLevel.equals("3")
						&& resp.SecurityType.equalsIgnoreCase("LDAP")
						&& (sharedController.userName.equals("null") || sharedController.userName
								.equals(""))) {

					final HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put("success", false);
					properties.put("oauth", false);
					properties.put("message", "user input required");
					sharedController.activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							AppMobiEvent event = new AppMobiEvent(
									"appMobi.user.input", properties);
							sharedController.fireJSEvent(event);
						}
					});
				} else {
					// Every other tokenless case registers the device now, including LDAP with
					// credentials and levels "1" and "2".
					initializeUser(resp.SecurityLevel);

				}

			} else {
				initializeAppforUser();
			}
		}

		else if (resp != null) {
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("success", false);
			properties.put("message", "" + resp.message);
			JSONObject obj=new JSONObject(properties);
			this.callbackContext.error(obj);
		} else {
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("success", false);
			properties.put("message", "An unexpected error occured");
			JSONObject obj=new JSONObject(properties);
			this.callbackContext.error(obj);
		}

	}

	/**
	 * Fetches the server's security level and reports whether it differs from the stored one. The
	 * type only counts at level "3". Example: stored "2" against server "3" returns true; stored
	 * "1" against server "1" returns false even if the types differ. A true result also removes
	 * the token so that re-initialization registers again; a missing response or a missing level
	 * on either side returns false.
	 */
	private boolean isSecurityTypeUpdated() {
		String urlString = baseConfigURL
				+ "/api/platform/GETSECURITYLEVEL?appname=" + appName+"&android=true";
		AMCResponse resp = getResponse(urlString);
		if (resp == null) // server unreachable: the device keeps what it has
			return false;

		String serverSecurityLevel = resp.SecurityLevel;
		String serverSecurityType = resp.SecurityType;
		String deviceSecurityLevel = prefs
				.getString(SECURITY_LEVEL, null);
		String deviceSecurityType = prefs.getString(SECURITY_TYPE, "");

		if (deviceSecurityLevel == null || serverSecurityLevel == null)
			return false;

		if (serverSecurityLevel.equals(deviceSecurityLevel)
				&& (!serverSecurityLevel.equals("3") || serverSecurityType
						.equals(deviceSecurityType)))
			return false;
		else {
			prefs.edit().remove(SECURITY_TOKEN).commit();
			return true;
		}
	}

	/**
	 * Registers the device with the init endpoint. The JSON body depends on the level: "1" sends
	 * the device ID, app name and app key. "2" adds a freshly generated device RSA public key. "3"
	 * also adds the user's AUTHUSER and AUTHPW. Any other level posts an empty object. On result
	 * "ok" the token and keys are stored and setup continues with initializeAppforUser; otherwise
	 * the callback gets an error.
	 */
	private void initializeUser(String securityLevel) {
		String urlString = baseConfigURL + "/api/platform/init";
		JSONObject postdata = new JSONObject();

		if (securityLevel.equals("1")) {
			try {
				postdata.accumulate("deviceid", sharedController.strDeviceID);
				postdata.accumulate("appname", appName);
				postdata.accumulate("appkey", appSecret);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (securityLevel.equals("2")) {
			HashMap<String, String> keys = initializeSecurityType2();

			try {
				postdata.accumulate("appkey", appSecret);
				// The key map holds the key URI-encoded, so it is decoded back to plain Base64
				// before it goes into the JSON body.
				postdata.accumulate("devicersapublickey", EncodingUtil.decodeURIComponent(keys
						.get("rsaPublicKey")));
				postdata.accumulate("deviceid", sharedController.strDeviceID);
				postdata.accumulate("appname", appName);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		if (securityLevel.equals("3")) {
			HashMap<String, String> keys = initializeSecurityType2();
			try {

				postdata.accumulate("appkey", appSecret);
				postdata.accumulate("devicersapublickey", EncodingUtil.decodeURIComponent(keys
						.get("rsaPublicKey")));
				postdata.accumulate("deviceid", sharedController.strDeviceID);
				postdata.accumulate("appname", appName);
				postdata.accumulate("AUTHUSER", userName);
				postdata.accumulate("AUTHPW", pass);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AMCResponse response = getResponse(urlString, postdata);
		if (response != null) {
			if (response.result.equalsIgnoreCase("ok")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(SECURITY_TOKEN, response.token).commit();
				initializeDecryptionWithKeys(response.keys);
				initializeAppforUser();

			} else {
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("success", false);
				properties.put("message", "" + response.message);
				JSONObject obj=new JSONObject(properties);
				this.callbackContext.error(obj);
			}
		} else {
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("success", false);
			properties.put("message", "An unexpected error occured");
			JSONObject obj=new JSONObject(properties);
			this.callbackContext.error(obj);
		}
	}

	/**
	 * Stores the server's AES key and IV in preferences, and puts the server's RSA private key
	 * into the AppMobiEncryptor keystore. The keystore is then written to a file so that
	 * getSeverRSAKey can load it later.
	 */
	private void initializeDecryptionWithKeys(EncryptorKeys keys) {

		prefs.edit().remove(SECURITY_RSA).commit(); // the server key is kept in the keystore alone
		prefs.edit().putString(SECURITY_AESKEY, keys.aeskey).commit();
		prefs.edit().putString(SECURITY_AESIV, keys.aesiv).commit();
		AppMobiEncryptor.encryptor.storeServerPrivateRSAKeyInKeychain(keys.rsaprivatekey);
		AppMobiEncryptor.encryptor.saveKeyStoretoFile(activity);
	}

	/**
	 * Makes a fresh security-level request. It returns true only when the message is exactly "app
	 * is inactive" and UIDisabled is set; an unreachable server counts as active.
	 */
	public boolean checkInActiveStatus(){
		String urlString = baseConfigURL
				+ "/api/platform/GETSECURITYLEVEL?appname=" + appName+"&android=true";
		AMCResponse resp = getResponse(urlString);
		if(resp != null && "app is inactive".equals(resp.message) && resp.UIDisabled){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Performs a GET and parses the body with AMJSONParser into an AMCResponse. The appkey header
	 * is added only when the secret is non-empty. Network and parse failures are logged and give
	 * null, which callers treat as an unreachable server.
	 */
	private AMCResponse getResponse(String urlString) {
		Log.d("[appMobi]", urlString);
		AMCResponse data = null;
		InputStream inputStream = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(urlString);
			String appkey = BravaRaController.sharedController.appSecret;

			if (appkey.length() > 0) {
				httpget.setHeader("appkey",
						BravaRaController.sharedController.appSecret);
			}

			HttpResponse httpResponse = httpClient.execute(httpget);
			HttpEntity httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();

		} catch (UnsupportedEncodingException e1) {
			Log.e("UnsupportedEncodingException", e1.toString());
			e1.printStackTrace();
		} catch (ClientProtocolException e2) {
			Log.e("ClientProtocolException", e2.toString());
			e2.printStackTrace();
		} catch (IllegalStateException e3) {
			Log.e("IllegalStateException", e3.toString());
			e3.printStackTrace();
		} catch (IOException e4) {
			Log.e("IOException", e4.toString());
			e4.printStackTrace();
		}

		try {
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					inputStream, "utf-8"), 8);
			StringBuilder sBuilder = new StringBuilder();

			String line = null;
			while ((line = bReader.readLine()) != null) {
				// Line breaks are kept while reading, unlike convertInputStreamToString, which
				// joins lines with nothing between them.
				sBuilder.append(line + "\n");
			}

			inputStream.close();
			String result = sBuilder.toString();

			AMJSONParser parser = AMJSONParser.getInstance();
			data = parser.getParsedData(result);
		} catch (Exception e) {
			Log.e("StringBuilding & BufferedReader",
					"Error converting result " + e.toString());
		}
		return data;
	}

	/**
	 * Posts the JSON as the request body with JSON Accept and Content-type headers, then parses
	 * the reply. Any exception, including a missing response body, results in null.
	 */
	private AMCResponse getResponse(String urlString, JSONObject params) {
		AMCResponse data = null;
		InputStream inputStream = null;

		String result = "";

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlString);
			String json = "";

			json = params.toString();
			StringEntity se = new StringEntity(json);
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse httpResponse = httpclient.execute(httpPost);
			inputStream = httpResponse.getEntity().getContent();

			if (inputStream != null) {
				result = convertInputStreamToString(inputStream);
				AMJSONParser parser = AMJSONParser.getInstance();
				data = parser.getParsedData(result);

			}

		} catch (Exception e) {
			Log.d("InputStream", e.getLocalizedMessage());
		}

		return data;
	}

	/**
	 * Reads the stream to the end, joining lines without separators, then closes the stream.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

	/**
	 * Generates a device RSA key pair and keeps the private key in preferences through saveRSAKey.
	 * It returns the public key as Base64 and then URI-encoded under "rsaPublicKey". If key
	 * generation fails the map stays empty, so callers' get returns null.
	 */
	private HashMap<String, String> initializeSecurityType2() {
		HashMap<String, String> data = new HashMap<String, String>();
		try {

			KeyPair pair = Encryptor.getRSAPublicKey();
			RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
			PublicKey publicKey = pair.getPublic();
			saveRSAKey(privateKey);
			byte[] RSAKey = publicKey.getEncoded();
			String strRSA = Base64.encodeToString(RSAKey, Base64.DEFAULT);
			data.put("rsaPublicKey", encode(strRSA));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return data;
	}

	private String encode(String RSA) {
		return EncodingUtil.encodeURIComponent(RSA);
	}

	/**
	 * Finishes initialization once security is settled. It loads the app config, sets up the push
	 * listener, and reports success only if appconfig.xml exists on disk. The same properties also
	 * go out as the bravaRa.plugin.initialize DOM event. Keep-callback leaves the callback usable
	 * for later results, such as a repeat initialization from enterForeground.
	 */
	private void initializeAppforUser() {
		sharedController.initializeApp(appName, "RELEASE", "PRODUCTION");

		BravaRaPushListener.init();

		// User callback for initializing plugin
		final HashMap<String, Object> properties = new HashMap<String, Object>();
		if (sharedController.configPath.exists()) {
			properties.put("success", true);
			properties.put("deviceid", sharedController.strDeviceID);
			properties.put("appname", appName);
			properties.put("os", "Android");
			JSONObject obj=new JSONObject(properties);
			PluginResult result = new PluginResult(PluginResult.Status.OK,  obj);
			result.setKeepCallback(true);

			callbackContext.sendPluginResult(result);

		} else {

			properties.put("success", false);
			properties.put("message", "Error occured in plugin initialization");
			JSONObject obj=new JSONObject(properties);
			PluginResult result = new PluginResult(
					PluginResult.Status.ERROR, obj);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}

		sharedController.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppMobiEvent event = new AppMobiEvent(
						"bravaRa.plugin.initialize", properties);
				sharedController.fireJSEvent(event);
			}
		});

	}

	/**
	 * Sets lock to this, restores the counters and the pending event list, and tries to send
	 * pending events right away. Sending happens only when configData is already loaded, because
	 * appEventWorker reads its server fields.
	 */
	public void initLogObjects() {
		lock = this;

		prefs = activity.getSharedPreferences(BravaRaController.USER_DEFAULTS, Activity.MODE_PRIVATE);

		sessionCount = prefs.getInt("BravaRa.sessionCount", 0);
		pushStartCount = prefs.getInt("BravaRa.pushStartCount", 0);
		usageCount = prefs.getInt("BravaRa.usageCount", 0);

		arAppEvents = new ArrayList<String>();
		loadEvents();

		if (arAppEvents.size() > 0) {
			if (lock == null)
				return;

			synchronized (lock) {
				if (configData != null) {
					appEventWorker();

				}
			}
		}
	}

	/**
	 * Root folder for downloaded configs, bundles, the www tree and the event file: the app's
	 * files directory plus BravaRa.
	 */
	public File baseDirectory() {

		File directory = new File(activity.getApplicationContext()
				.getFilesDir(), "BravaRa");
		return directory;
	}

	/**
	 * Encrypts the text with Triple DES in ECB mode and PKCS7 padding, and returns Base64. Six
	 * four-letter parts give a 24-byte UTF-8 key, so the 192-bit array is filled exactly; a
	 * shorter key would be padded with zero bytes.
	 */
	private static String doEncryption(String text) {
		byte[] cipherText = null;
		try {
			String code1 = "near";
			String code2 = "here";
			String code3 = "care";
			String code4 = "farm";
			String code5 = "barn";
			String code6 = "fern";
			String code = String.format("%s%s%s%s%s%s", code3, code1, code4,
					code6, code5, code2);
			final byte[] secretKeyBytes = code.getBytes("utf-8");

			final byte[] keyBytes = new byte[24]; // Java needs 192bits
			System.arraycopy(secretKeyBytes, 0, keyBytes, 0,
					Math.min(secretKeyBytes.length, 24));

			final SecretKey key = new SecretKeySpec(keyBytes, "DESede");
			final Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			final byte[] plainTextBytes = text.getBytes("utf-8");
			cipherText = cipher.doFinal(plainTextBytes);
		} catch (Exception e) {
			Log.d("[appMobi]", e.getMessage(), e);
		}

		return Base64.encodeToString(cipherText, Base64.DEFAULT);
	}

	/**
	 * Asks the server to echo the device's public IP. Only a 200 reply whose body is 1 to 15
	 * characters long is accepted, which is enough for dotted IPv4 text. A content length of 16 or
	 * more, any failure, or no reply gives "OFFLINE".
	 */
	public String getIPFromServer() {
		String ip = null;
		String url = sharedController.baseConfigURL
				+ "/api/platform/ECHOIP";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;

		try {
			response = httpclient.execute(new HttpGet(url));
		} catch (Exception ex) {

			Log.d("[appMobi]", "(" + url + ")" + ex.getMessage(), ex);

		}
		if (response != null && response.getEntity() != null
				&& response.getEntity().getContentLength() < 16) {

			int responseLength = (int) response.getEntity().getContentLength();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					responseLength > 0 ? responseLength : 1024);
			try {
				FileUtils
						.copyInputStream(response.getEntity().getContent(), baos);
			} catch (Exception ex) {
			}

			String temp = baos.toString();
			if (response.getStatusLine().getStatusCode() == 200) {
				if (temp.length() > 0 && temp.length() < 16)
					ip = temp;
			}
		}

		if (ip == null)
			ip = "OFFLINE";

		return ip;
	}

	/**
	 * Adds the device ID and platform as query parameters, starting with '&' if the URL already
	 * has a query and with '?' otherwise. Example: base/appconfig.xml becomes
	 * base/appconfig.xml?deviceid=ID&platform=Android.
	 */
	String appendDeviceIdAndPlatform(String string) {
		try {
			string = string + (string.indexOf('?') != -1 ? '&' : '?')
					+ "deviceid=" + strDeviceID + "&platform=Android";
		} catch (Exception ex) {
			if (Debug.isDebuggerConnected())
				Log.d("[appMobi]",
						"unable to retrieve appmobi.js from server config" + ex.getMessage(),ex);
		}
		return string;
	}


	/**
	 * Builds a device-tagged code and encrypts it. First come 3 to 9 random values from 0 to 254
	 * written as hex, then ~deviceID~, then another 3 to 9 hex values, for example "a3f1~ID~7c02".
	 * The random parts make each call's output different.
	 */
	public String getPromoCode() {
		String deviceId = sharedController.strDeviceID;
		Random randomGenerator = new Random();
		int rand1 = 3 + randomGenerator.nextInt(7);
		int rand2 = 3 + randomGenerator.nextInt(7);

		String random = "";
		for (int i = 0; i < rand1; i++) {
			random += String.format("%x", randomGenerator.nextInt(255));
		}
		random = random + String.format("~%s~", deviceId);
		for (int i = 0; i < rand2; i++) {
			random += String.format("%x", randomGenerator.nextInt(255));
		}

		return doEncryption(random);
	}

	/**
	 * Parses an app config XML file with a SAX handler and returns the data, or null on any error.
	 * On success it also stores the result in configData, so every caller changes the controller's
	 * current config as a side effect. The file is read once as text and then opened again for the
	 * parser.
	 */
	private CloudAppConfigData parseAppConfig(File config) {
		CloudAppConfigData data = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// the config comes from the network, so external entities are not resolved
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
				Log.d("[appMobi]", "external entity features not supported", fe);
			}
			CloudAppConfigHandler handler = new CloudAppConfigHandler(config);
			xr.setContentHandler(handler);

			InputStream xml = new FileInputStream(config);
			convertStreamToString(xml);
			try (InputStream in = config.toURL().openStream()) {
				xr.parse(new InputSource(in));
			}
			data = handler.getParsedData();
			configData = data;
		} catch (Exception se) {
			Log.e("error", "AppConfig Parsing Error", se);
		}
		return (data);
	}

	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Downloads appconfig.xml into baseDirectory/app/rel. A private stack uses baseConfigURL's
	 * GETAPPCONFIG endpoint; otherwise the hosted feed is used with app, release and the given
	 * device value. Spaces are encoded as %20 before the request. Returns the downloader's success
	 * flag.
	 */
	private boolean downloadAppConfig(String app, String rel, String pkg,
			String strDeviceID) {
		String configURL = String
				.format("https://cservices.vendor.example/external/clientservices.aspx?feed=getappconfig&pw=&app=%s&pkg=PRODUCTION&rel=%s&redirect=1&platform=android&deviceid=%s",
						app, rel, strDeviceID);
		if (isPrivateStack) {
			configURL = String.format(this.baseConfigURL
					+ "/api/platform/GETAPPCONFIG?app=" + app
					+ "&pkg=PRODUCTION&redirect=true");
		}

		configURL = configURL.replace(" ", "%20");

		boolean didSucceed = BravaRaDownloader.get(configURL,
				activity.getApplicationContext(), "appconfig.xml", new File(
						sharedController.baseDirectory(), app + "/" + rel));

		return didSucceed;
	}

	void processPromoClick() {
		this.logAppEvent("PROMO_CLICK");
	}

	void processAdvertClick() {
		this.logAppEvent("ADVERT_CLICK");
	}

	void processPurchasingAction() {
		this.logAppEvent("PURCHASE_ACTION");
	}
	
	/**
	 * Called when the app leaves the foreground. It clears push and promo state, sets bFirstTime
	 * so that the next start checks updates again, and logs APP_STOP. The session's minutes are
	 * added to usageCount, rounded up: 61 seconds gives (61+59)/60 = 2, 60 seconds gives 1, and 0
	 * seconds gives 0.
	 */
	public void enterBackground() {
		bPaused = true;
		bFirstTime = true;
		bPushStart = false;
		bPromoStart = false;
		promoApp = "";
		promoCode = "";
		
		logAppEvent("APP_STOP");
		String js="BravaRa.pushStart=false;";
		sendJavascript(js);
		long stop = System.currentTimeMillis()/1000;
		int minutes = (int)((stop + 59 - sessionStart)/60.0);
		usageCount+= minutes;
		sessionStart=stop;										
	}

	/**
	 * Called when the app returns to the foreground. If the server marks the app inactive with its
	 * UI disabled, only the inactive event is sent. Otherwise a loaded config resumes: a deferred
	 * push update runs on its own thread and the session restarts. A missing config, or a changed
	 * security level or type, runs the whole initialization again with the stored callback and
	 * credentials. Both checks make network calls on the calling thread.
	 */
	public void enterForeground() {
		if(checkInActiveStatus())
			sendInActiveStatus(true);
		else{
			sendInActiveStatus(false);
		if (configData != null) {
			if (bPushUpdated) {
				new Thread("updatePushNotifications") {
					public void run() {
						updatePushNotifications();
					}
				}.start();

			}
			initializeApp(sharedController.appName, "RELEASE", "PRODUCTION");
			bPaused = false;
		}
		// isSecurityTypeUpdated runs only when configData is non-null; when it returns true the
		// token is already gone, so the re-initialization registers the device again.
		if (configData == null  || isSecurityTypeUpdated()) {
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "initialising App...",
							Toast.LENGTH_LONG).show();
				}
			});
			initializeApp(sharedController.callbackContext,
					sharedController.userName, sharedController.pass);
		}
		
	}
	}

	/**
	 * Loads device state and the app config and starts a session. The block that reads promo data
	 * from the launch URI, loads or creates the device key, flags a push start and downloads and
	 * parses the config runs only while strDeviceKey is null. Later calls skip it and only push
	 * the update flags to JavaScript and start a new session thread.
	 */
	public void initializeApp(String app, String rel, String pkg) {
		if (strDeviceKey == null) {
			bPromoStart = false;
			bFirstTime = true;

			Uri openurl = activity.getIntent().getData();
			if (openurl != null) {
				if (openurl.toString().contains("PROMORUN&PROMO")) {
					bPromoStart = true;
					promoApp = openurl.getQueryParameter("APP");
					promoCode = openurl.getQueryParameter("PROMO");

				}
			}

			strDeviceKey = prefs.getString(DEVICE_KEY, null);

			if (strDeviceKey == null) {
				// New device key: the device ID's hash code, a dot, then the current millisecond
				// count. Example: hash -12345 gives "-12345." followed by the time, and the key
				// then stays in prefs for later runs.
				strDeviceKey = (String.valueOf(strDeviceID.hashCode()) + "." + String
						.valueOf(System.currentTimeMillis())).replace(' ', '+');
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(DEVICE_KEY, strDeviceKey);
				editor.commit();

			}

			// The push flag is set and sent to JavaScript on the UI thread, so its timing relative
			// to initializeThread's check of bPushStart depends on when the UI thread runs it.
			if (sharedController.isPushStart()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BravaRaController.this.bPushStart = true;
						BravaRaController.sharedController
								.sendJavascript("BravaRa.pushStart="
										+ BravaRaController.this.bPushStart
										+ ";");
					}
				});
			}

			if (configData == null) {
				configPath = new File(baseDirectory(), app + "/" + rel
						+ "/appconfig.xml");
				// An existing config file is not downloaded again; later versions arrive through
				// downloadUpdate.
				if (!configPath.exists()) {
					try {
						this.downloadAppConfig(app, rel, pkg, strDeviceKey);

					} catch (Exception ex) {
						Log.v("[appMobi]", "error in getting config");
					}
				}
				if (configPath.exists()) {
					configData = parseAppConfig(configPath);
				}
			}

		}

		// Only go if you have good config data
		if (configData != null) {

			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
										
				}
			});

			sharedController
					.sendJavascript("BravaRa.updateAvailable="
							+ sharedController.isAnUpdateDownloaded() + ";");

			// getStringFromObject quotes and escapes the message so that it becomes a valid
			// JavaScript string literal.
			sharedController.sendJavascript("BravaRa.updateMessage="+ getStringFromObject(sharedController.configData.updateMessage) + ";");

			
			initializeThread();
		}
	}

	/**
	 * Opens a new session: resets sessionStart and logs PROMO_START and PUSH_START (counting the
	 * push start once) when flagged. The first call after start-up or after a pause launches
	 * updateWorker on its own thread.
	 */
	private void initializeThread() {
		sessionStart = System.currentTimeMillis()/ 1000;
		if (configData != null) {

			if (bPromoStart) {
				logAppEvent("PROMO_START");
			}

			if (bPushStart) {
				bPushStart = false;
				pushStartCount++;
				logAppEvent("PUSH_START");

			}

			if (bFirstTime) {
				bFirstTime = false;
				new Thread("updateWorker") {
					public void run() {
						updateWorker();
					}
				}.start();
			}
		}

	}

	private boolean isPushStart() {
		return BravaRaPushListener.isPushStart;

	}

	/**
	 * Installs an update that is already downloaded, for update types 1 and 2. It then starts the
	 * push and user workers and checks the server for a newer config and bundle. After that check
	 * appconfig.xml is parsed again. If a new bundle arrived and the config has updates,
	 * newappconfig.xml decides the action: type 1 installs with a notice, 2 does nothing yet, 3
	 * asks the user and 4 tells JavaScript.
	 */
	private void updateWorker() {
		if ((configData.updateType == 1 || configData.updateType == 2)
				&& this.updateAvailable(configData)) {
			notifyUserAndInstall(configData);

		} else {
			configData.updateType = 4;
		}

		if (configData.hasPush) {
			new Thread("pushWorker") {
				public void run() {
					pushWorker();
				}
			}.start();
		}

		new Thread("userWorker") {
			public void run() {
				userWorker();
			}
		}.start();

		File configPath = new File(sharedController.baseDirectory(),
				appName + "/" + configData.releaseName + "/appconfig.xml");
		boolean bUpdate = downloadUpdate(configData);
		// downloadUpdate may have replaced appconfig.xml with the downloaded copy, so the config
		// is parsed again from disk.
		configData = parseAppConfig(configPath);

		// Check if an update was downloaded
		if (bUpdate && configData.hasUpdates) {
			File appConfig = new File(sharedController.baseDirectory(),
					appName + "/" + configData.releaseName + "/newappconfig.xml");
			configData = parseAppConfig(appConfig);

			if (configData.updateType == 1)
				notifyUserAndInstall(configData);
			else if (configData.updateType == 2) {
				// Do nothing
			} else if (configData.updateType == 3) {
				promptUserForInstall(configData);
			} else if (configData.updateType == 4) {
				notifyAppForInstall(configData);
			}
		}
	}

	/**
	 * Counts a session, logs APP_START and posts one start record. The record is a ~-separated
	 * line made of the start kind, app, release, device ID, GMT time, model, OS version, IP, promo
	 * app, the encrypted device code and the promo code. It is sent as a message to amazonServer
	 * when configured, and otherwise to baseConfigURL as form data.
	 */
	private void userWorker() {

		sessionCount++;

		logAppEvent("APP_START");

		// Format the Begin Session Call prior to issue
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		format.setCalendar(cal);
		String dateTime = format.format(new Date());

		String localip = getIPFromServer();

		String temp = null;
		String start =  this.bPromoStart ? "XPROMO_RUN_PROMO"
				: "XPROMO_RUN_HOME";
		bPromoStart = false; // read here, after initializeThread logged PROMO_START
		String code = promoCode;
		String deviceCode = getPromoCode();

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;
		// With no promo app from the launch URI, the record names this app itself.
		if (promoApp == null || promoApp.length() == 0)
			promoApp = configData.appName;

		String page = String.format("%s~%s~%s~%s~%s~Android~%s~%s~%s~%s~%s~%s",
				start, configData.appName, configData.releaseName,
				strDeviceID, dateTime, Build.MODEL, Build.VERSION.RELEASE,
				localip, promoApp, deviceCode, code);

		String pageStr = URLEncoder.encode(page);
		String success = "";
		String url="";
		JSONObject params=new JSONObject();
					
		if (configData.amazonServer != null) {
			success = "<SendMessageResponse";
			url = configData.amazonServer
					+ "/appmobi_xpromo_appstart?Action=SendMessage&MessageBody="
					+ pageStr + "&Version=2009-02-01";
		} else {
			success = "message sent";
			url =  sharedController.baseConfigURL;
			try {
				params.accumulate("appname", sharedController.appName);
				params.accumulate("data", pageStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", pageStr));
		nameValuePairs.add(new BasicNameValuePair("appname",
				sharedController.appName));

		response = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);
		} catch (Exception ex) {
		}

		if (response != null && response.getEntity() != null) {
			int responseLength = (int) response.getEntity().getContentLength();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					responseLength > 0 ? responseLength : 1024);
			try {
				FileUtils
						.copyInputStream(response.getEntity().getContent(), baos);
			} catch (Exception ex) {
			}

			temp = baos.toString();
			if (!(temp.indexOf(success) != -1)) {
			}

		}
	}

	/**
	 * Runs on a worker thread. The UI thread shows the progress dialog and clears the web view,
	 * the bundle is installed here, then the UI thread loads the new index page and dismisses the
	 * dialog. Both UI runnables go through the same UI queue in order, so the dismiss always finds
	 * the dialog that the first runnable created.
	 */
	private void installWorker() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				installProgress = ProgressDialog.show(activity, "",
						"Installing update");
				clearApp();
			}
		});

		// Perform File Actions.
		installUpdate(configData);

		// Back on UI Thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runApp();
				installProgress.dismiss();
				installProgress = null;
			}
		});
	}

	/**
	 * Downloads baseURL/bundleName, with the device and platform parameters added, as
	 * newbundle.zip in the config's root directory. A null baseURL or any failure returns false.
	 */
	private boolean downloadBundle(CloudAppConfigData appconfig) {
		if (appconfig.baseURL == null)
			return false;
		boolean ok = false;
		try {
			String bundleURL = appconfig.baseURL + "/" + appconfig.bundleName;
			bundleURL = appendDeviceIdAndPlatform(bundleURL);
			ok = BravaRaDownloader
					.get(bundleURL, activity.getApplicationContext(),
							"newbundle.zip",
							new File(appconfig.rootDirectory));
		} catch (Exception ex) {
		}
		return ok;
	}

	/**
	 * Fetches the server's appconfig.xml as newappconfig.xml and compares appVersion values.
	 * Example: stored 3 against fetched 3 replaces appconfig.xml with the fetched copy, deletes
	 * the new file and returns false. Fetched 4 downloads the bundle and, on success, copies the
	 * new config over appconfig.xml while keeping newappconfig.xml, so updateAvailable sees both
	 * files. Parsing also sets configData to the fetched config.
	 */
	private boolean downloadUpdate(CloudAppConfigData appconfig) {
		boolean ok = false;
		File configFile = new File(appconfig.rootDirectory, "newappconfig.xml");
		String configURL = appconfig.baseURL + "/" + "appconfig.xml";
		configURL = appendDeviceIdAndPlatform(configURL);

		// Download Config to new config File
		try {
			ok = BravaRaDownloader.get(configURL,
					activity.getApplicationContext(), "newappconfig.xml",
					new File(appconfig.rootDirectory));
		} catch (Exception ex) {
		}

		if (!ok) {
			configFile.delete();
			return false;
		}

		CloudAppConfigData newConfig = parseAppConfig(configFile);

		if (newConfig == null) {
			configFile.delete();
			return false;
		}

		File oldconfigFile = new File(appconfig.rootDirectory, "appconfig.xml");

		// Compare Old to New appVersion

		boolean isNewVersionAvailable = newConfig.appVersion > appconfig.appVersion;

		if (!isNewVersionAvailable) {
			oldconfigFile.delete();
			FileUtils.copyFile(configFile, oldconfigFile);
			configFile.delete();
			return false;
		}

		ok = downloadBundle(newConfig);

		if (!ok) {
			// the stored config keeps the old version, so the download is tried again
			configFile.delete();
			return false;
		}

		oldconfigFile.delete();
		FileUtils.copyFile(configFile, oldconfigFile);
		return ok;

	}

	/**
	 * An update counts as ready only when both the new config and the new bundle are on disk, the
	 * pair that downloadUpdate leaves after a successful download.
	 */
	public boolean updateAvailable(CloudAppConfigData config) {
		File configFile = new File(config.rootDirectory, "newappconfig.xml");
		File bundleFile = new File(config.rootDirectory, "newbundle.zip");

		if (configFile.exists() && bundleFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	private void startInstallation() {
		new Thread("installWorker") {
			public void run() {
				installWorker();
			}
		}.start();

	}

	/**
	 * For every type except 3 it shows an update dialog whose text depends on the type. It always
	 * starts the installation, which does not wait for the dialog. Type 3 skips the dialog because
	 * promptUserForInstall has already asked.
	 */
	private void notifyUserAndInstall(CloudAppConfigData appconfig) {
		if (appconfig.updateType != 3) {
			final CloudAppConfigData config = appconfig;
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertBldr = new AlertDialog.Builder(
							activity);
					alertBldr.setTitle("Application Update");
					if (config.updateType == 1) {
						alertBldr
								.setMessage("Description of update:\n"
										+ config.updateMessage
										+ "\n\nThe update will now be installed.");
					} else if (config.updateType == 2) {
						alertBldr
								.setMessage("Description of update:\n"
										+ config.updateMessage
										+ "\n\nThe update was just installed.");
					} else if (config.updateType == 4) {
						alertBldr
								.setMessage("The update will now be installed.");
					} else {
						alertBldr.setMessage("Description of update: \n"
								+ configData.updateMessage);
					}
					alertBldr.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertBldr.show();
				}
			});
		}
		startInstallation();
	}

	/**
	 * Sends appMobi.device.update.available to JavaScript. The message is taken from configData,
	 * not from the argument.
	 */
	private void notifyAppForInstall(CloudAppConfigData appconfig) {
		final HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("message", configData.updateMessage);
		AppMobiEvent event = new AppMobiEvent("appMobi.device.update.available",
				properties);
		sharedController.fireJSEvent(event);

	}

	private boolean installUpdate(CloudAppConfigData appconfig) {
		File appcacheDir = new File(sharedController.baseDirectory() + File.separator
				+ "www");
		File bundleFile = new File(appconfig.rootDirectory, "newbundle.zip");
		boolean ok = true;
         
        String rsaKey=getSeverRSAKey();
        String AesKey=prefs.getString(SECURITY_AESKEY, "");
        String AesVector=prefs.getString(SECURITY_AESIV, "");
         
        String DecryptedKey = Encryptor.decrypt(AesKey, rsaKey);
        String DecryptedVector = Encryptor.decrypt(AesVector,rsaKey);
       
		File configFile = new File(appconfig.rootDirectory, "newappconfig.xml");
		File oldconfigFile = new File(appconfig.rootDirectory, "appconfig.xml");

		// Without a bundle nothing is moved or deleted, and the caller gets false.
		if (!bundleFile.exists())
			return false;

		File appmobiTemp = new File(sharedController.baseDirectory()
				+ File.separator + "Temp");
		FileUtils.deleteDirectory(appmobiTemp);

		if (appcacheDir.exists()) {
			appcacheDir.renameTo(appmobiTemp);
		}

		try {
			FileUtils.deleteDirectory(appcacheDir);
			appcacheDir.mkdirs();
			FileUtils.unpackArchive(bundleFile, appcacheDir, DecryptedKey,DecryptedVector);
			
			FileUtils.checkDirectory(appcacheDir);
		} catch (FileNotFoundException e) {
			ok = false;

		} catch (IOException e) {
			ok = false;
		} catch (Exception e) {
			ok = false;
		}

		FileUtils.copyDirectory(appmobiTemp, appcacheDir);
		bundleFile.delete();
		oldconfigFile.delete();
		FileUtils.deleteDirectory(appmobiTemp);
		configFile.renameTo(oldconfigFile);

		return ok;
	}

	/**
	 * Reads a whole file into memory in 1 KB steps; read errors after opening end the loop early
	 * with the bytes read so far.
	 */
	private byte[] getByteArray(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			for (int readNum; (readNum = fis.read(buf)) != -1;) {
				// Writes len bytes from the specified byte array starting at
				// offset off to this byte array output stream.
				bos.write(buf, 0, readNum);
				System.out.println("read " + readNum + " bytes,");
			}
		} catch (IOException ex) {
		}
		byte[] bytes = bos.toByteArray();

		return bytes;
	}

	/**
	 * Drops the web view's cache, including files on disk, and its history before the new bundle
	 * is loaded.
	 */
	public void clearApp() {
		this.webView.clearCache(true);
		this.webView.clearHistory();
		
	}

	/**
	 * Loads the installed bundle's index.html from baseDirectory/www as a file URL.
	 */
	public void runApp() {
		String indexFileStr = sharedController.baseDirectory() + File.separator
				+ "www" + File.separator + "index.html";
		webView.loadUrlIntoView("file:///" + indexFileStr, false);
	}

	/**
	 * Lets JavaScript start installing the current config's update; a type 3 config installs
	 * without another dialog.
	 */
	public void installManualUpdate() {
		notifyUserAndInstall(configData);
	}

	/**
	 * Asks the user on the UI thread: Yes installs through notifyUserAndInstall, and No only tells
	 * JavaScript that an update is available.
	 */
	private void promptUserForInstall(CloudAppConfigData appconfig) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBldr = new AlertDialog.Builder(
						BravaRaController.this.activity);
				alertBldr.setTitle("Application Update");
				alertBldr.setMessage("Description of update: \n"
						+ configData.updateMessage + "\nDo you want to install now?");
				alertBldr.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								notifyUserAndInstall(configData);
							}
						});
				alertBldr.setNeutralButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								notifyAppForInstall(configData);
							}
						});
				alertBldr.show();
			}
		});
	}

	/**
	 * Reports whether a bundle is waiting in the config's root directory; configData must be
	 * loaded.
	 */
	public boolean isAnUpdateDownloaded() {
		File bundleFile = new File(configData.rootDirectory, "newbundle.zip");
		return bundleFile.exists();
	}

	public void registerDevice(String registrationId, boolean bShouldFireEvent) {
		cloudPush.registerDevice(registrationId, bShouldFireEvent);
	}

	/**
	 * When the config has push and a push server, it refreshes the GCM registration for a known
	 * push user unless a deferred update is pending, then clears that flag.
	 */
	private void pushWorker() {
		if (configData != null && configData.hasPush) {
			if (configData.pushServer != null) {
				if ((cloudPush.strPushUser.length() != 0) && !bPushUpdated) {
					BravaRaPushListener.refreshGCMRegistration(activity,
							false);

				}
				bPushUpdated = false;
			}
		}
	}

	/**
	 * While paused it only marks the update as pending, and enterForeground runs it later;
	 * otherwise it forwards to the push helper at once.
	 */
	public void updatePushNotifications() {
		if (bPaused)
			bPushUpdated = true;
		else
			cloudPush.updatePushNotifications();
	}

	private String[] appInfo = null;

	public String[] getAppInfo() {

		return appInfo;
	}

	/**
	 * Restores the pending event list from storeview.dat, written by saveEvents as a JSON string
	 * array. A missing file gives an empty list. A read or parse error keeps the list the caller
	 * prepared, and the error is logged only when a debugger is attached.
	 */
	private void loadEvents() {
		File filename = new File(baseDirectory(), "storeview.dat");
		if (filename.exists()) {
			// Restore events from disk
			try {
				FileInputStream fis = new FileInputStream(filename);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileUtils.copyInputStream(fis, baos);
				arAppEvents = new Gson().fromJson(baos.toString(),
						new TypeToken<List<String>>() {
						}.getType());
				if (arAppEvents == null)
					arAppEvents = new ArrayList<String>();
			} catch (Exception ex) {
				if (Debug.isDebuggerConnected())
					Log.d("[appMobi]", ex.getMessage(), ex);
			}
		} else {
			arAppEvents = new ArrayList<String>();
		}

	}

	/**
	 * Overwrites storeview.dat with the whole list as JSON; callers hold lock. Write errors leave
	 * the events in memory only.
	 */
	private void saveEvents() {
		File eventsFile = new File(baseDirectory(), "storeview.dat");

		String json = new Gson().toJson(arAppEvents);

		try {
			FileWriter writer = new FileWriter(eventsFile);
			writer.write(json);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			if (Debug.isDebuggerConnected())
				Log.d("[appMobi]", e.getMessage(), e);
		}
	}
	
	public void logAppEvent(String event){
		logAppEvent(event, "");
	}

	/**
	 * Writes the counters to prefs first, then builds the event on a new thread. The event is ten
	 * ~-separated fields whose tenth is a literal %s for the IP, followed by session count, push
	 * starts, usage minutes including the open session, 0 and two empty fields. Example: APP_START
	 * with value "" begins "APP_START~~app~rel~key~". Under lock the event is queued, saved and an
	 * immediate send is tried.
	 */
	public void logAppEvent(String event, String value){

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("BravaRa.sessionCount", sessionCount);
		editor.putInt("BravaRa.pushStartCount", pushStartCount);
		editor.putInt("BravaRa.usageCount", usageCount);
		editor.commit();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		format.setCalendar(cal);
		String dateTime = format.format(new Date());

		long stop = System.currentTimeMillis()/1000;
		
		// Minutes of the current session so far, rounded up in the same way as enterBackground;
		// they are added to the reported usage but not to usageCount.
		final int minutes = (int)((stop + 59 - sessionStart)/60.0);
		
		new Thread("BravaRaController:logAppEvent") {

			public void run() {
				String eventstr = String.format("%s~%s~%s~%s~%s~%s~%s~%s~%s~%s",
						event,value,configData.appName, configData.releaseName, strDeviceKey,
						dateTime, "Android", Build.MODEL,
						Build.VERSION.RELEASE, "%s");

				eventstr += String.format("~%d~%d~%d~%d~%s~%s",
						sessionCount, pushStartCount, usageCount + minutes, 0, "", "");

				synchronized (lock) {
					arAppEvents.add(eventstr);
					saveEvents();
					appEventWorker();

				}

			}
		}.start();

	}
	
	/**
	 * Sends each queued event, with its %s placeholder replaced by the device IP. It posts to
	 * amazonServer as a queue message or to psAnalyticsServer as form data with the token header.
	 * An event is removed, and the file rewritten, only when the reply contains the expected
	 * success text; anything else stays for the next run. When offline it returns at once.
	 */
	public void appEventWorker() {

		// Get Local IP or OFFLINE
		String localip = getIPFromServer();

		// Leave if you are offline
		if (localip == "OFFLINE")
			return;

		try {
			// The loop walks a copy, so removing a sent event from arAppEvents does not disturb
			// the iteration.
			for (String event : new ArrayList<String>(arAppEvents)) {
				String page = String.format(event, localip);
				String newpage = URLEncoder.encode(page);
				String success = "";
				String url="";
				
				if (configData.amazonServer != null) {
					success = "<SendMessageResponse";
					url = configData.amazonServer
							+ "/appmobi_user_queue?Action=SendMessage&MessageBody="
							+ newpage + "&Version=2009-02-01";
				} else {
					success = "PSTracking event saved";
					url = sharedController.configData.psAnalyticsServer;
				}
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("data", page));
				nameValuePairs.add(new BasicNameValuePair("appname",
						sharedController.appName));

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = null;
				HttpPost http = new HttpPost(url);
				
				http.setHeader("token", prefs.getString(SECURITY_TOKEN,"0"));
				
				try {
					
					http.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(http);
					Log.v("[appMobi]","Log App Event response:"+response);
				} catch (Exception ex) {
				}
				if (response != null && response.getEntity() != null) {
					int responseLength = (int) response.getEntity()
							.getContentLength();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(
							responseLength > 0 ? responseLength : 1024);
					try {
						FileUtils.copyInputStream(response.getEntity()
								.getContent(), baos);
					} catch (Exception ex) {
					}
					
					if (!(baos.toString().indexOf(success) == -1)) {
						arAppEvents.remove(event);
						saveEvents();
					}
				}
			}
		} catch (ConcurrentModificationException ex) {
			Log.v("[appMobi]", "concurrent modification exception as:"
					+ ex);
		}
	}
	
	/**
	 * Returns the telephony device ID when there is one. Otherwise it uses the build serial via
	 * reflection on releases after Froyo, and ANDROID_ID on older ones. If that is empty,
	 * "unknown" or the one listed value, a random UUID is used, generated once and stored under
	 * device-id so that later runs report the same ID.
	 */
	public String getDeviceID() {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Activity.TELEPHONY_SERVICE);
		String id = tm.getDeviceId();
		if (id == null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				try {
					Field serial = Build.class.getField("SERIAL");
					id = (String) serial.get(Build.class);
					if ("unknown".equals(id))
						id = "";
				} catch (Exception ex) {
					ex.printStackTrace();
					id = "";
				}
			} else
				id = Settings.Secure.getString(
						activity.getContentResolver(),
						Settings.Secure.ANDROID_ID);

			if ("".equals(id)
					|| "9774d56d682e549c".equals(id)) {
				final String USER_DATA = "device-id";

				id = prefs.getString(USER_DATA, "0000");
				if (id == "0000") {
					UUID uuid = UUID.randomUUID();
					id = uuid.toString();
					// Read Device ID, Save to Prefs
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(USER_DATA, id);
					editor.commit();
				}
			}
		}
		return id;
	}
	
	/**
	 * Builds one script that creates a DOM event of the given type, sets each property on it and
	 * dispatches it on document. Example: type x with success false gives
	 * e.initEvent('x',true,true);e.success=false; before the dispatch. The three named keys are
	 * instead assigned as raw global values, and their values must end with their own semicolon.
	 * These keys are matched by reference, so callers must pass the same literal strings.
	 */
	void fireJSEvent(AppMobiEvent event) {

		String js = "";

		js = "var e = document.createEvent('Events');e.initEvent('"
				+ event.getType() + "'" + ",true,true);";

		for (String key : event.getProperties().keySet()) {
			Object value = event.getProperties().get(key);

			if (key == "BravaRa.notifications") {
				js += "BravaRa.notifications=" + value;
				continue;
			}
			if (key == "BravaRa.securedData") {
				js += "BravaRa.securedData=" + value;
				continue;
			}
			if (key == "BravaRa.OAuth.providers") {
				js += "BravaRa.OAuth.providers=" + value;
				continue;
			}
			js += "e." + key + "=" + getStringFromObject(value) + ";";
		}

		js += "document.dispatchEvent(e);";

		Log.v("[appMobi]" ,event.getType()+"");
		
		sendJavascript(js);

	}

	/**
	 * Turns a value into JavaScript source. Strings are single-quoted with backslashes, quotes and
	 * line breaks escaped, so it's becomes 'it\'s'. Integers and booleans use toString. A HashMap
	 * becomes {key:"value",...} with each formatted value inside double quotes, and anything else
	 * is treated as an ArrayList and becomes [a,b]. Values must be one of these types and not
	 * null, and maps must not be empty.
	 */
	public String getStringFromObject(Object obj) {

		String stringValue = null;
		Integer integerValue = null;
		Boolean boolValue = null;
		ArrayList<Object> arr = null;
		HashMap<String, Object> hashMapValue = null;
		String arrayValue = null;
		String hashValue = null;

		if (obj instanceof String) {
			stringValue = (String) obj;
			return "'" + stringValue.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r") + "'";
		}

		if (obj instanceof Integer) {
			integerValue = (Integer) obj;
			return integerValue.toString();

		}

		if (obj instanceof Boolean) {
			boolValue = (Boolean) obj;
			return boolValue.toString();

		}

		else if (obj instanceof HashMap) {
			hashMapValue = (HashMap<String, Object>) obj;
			hashValue = "{";

			Collection<String> keys = hashMapValue.keySet();
			// The last key decides where the comma is left out, so the map's keySet order has to
			// be the same in both iterations.
			String lastKey = keys.toArray()[keys.size() - 1].toString();

			for (String i : hashMapValue.keySet()) {
				Object value = hashMapValue.get(i);
				hashValue += i + ":\"" + getStringFromObject(value) + "\"";
				if (!(i.equals(lastKey))) {
					hashValue = hashValue + ",";
				}
			}
			hashValue = hashValue + "}";
			return hashValue;

		} else {
			arr = (ArrayList<Object>) obj;
			arrayValue = "[";
			for (int i = 0; i < arr.size(); i++) {

				if (i != 0) {
					arrayValue = arrayValue + ",";
				}
				arrayValue = arrayValue + getStringFromObject(arr.get(i));
			}
			arrayValue = arrayValue + "]";
			return arrayValue;
		}
	}

	public void sendJavascript(final String javascript) {
		this._sendJavascript(javascript);
	}

	/**
	 * Posts the script to the web view's UI thread, so it can be called from worker threads.
	 * KitKat and later use the web view's sendJavascript; older releases load a javascript: URL.
	 */
	private void _sendJavascript(final String javascript) {
		this.webView.getView().post(new Runnable() {
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					BravaRaController.this.webView
							.sendJavascript(javascript);
				else
					BravaRaController.this.webView.loadUrl("javascript:"
							+ javascript);
			}
		});
	}
	
	/**
	 * Keeps the device's RSA private key as Base64 in prefs under RSAPRivate, overwriting the key
	 * from any earlier registration.
	 */
	public void saveRSAKey(PrivateKey key) {
		String privateKey = Base64.encodeToString(key.getEncoded(),
				Base64.DEFAULT);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("RSAPRivate", privateKey);
		editor.commit();

	}
	
	/**
	 * Returns the private key that matches the stored level: the device key for levels "2" and
	 * "3", the server key from the keystore for level "1", and an empty string otherwise.
	 */
	public String getRSAPrivateKey() {
		String securityType=prefs.getString(SECURITY_LEVEL, "");
		if(securityType.equals("2") || securityType.equals("3"))
			return prefs.getString("RSAPRivate", "");
		else if(securityType.equals("1"))
			       return  getSeverRSAKey();
		    	   else 
		    		return "";
	}
	
	/**
	 * Loads the server-private key from the AppMobiEncryptor keystore as Base64, or an empty
	 * string when none is stored.
	 */
	public String getSeverRSAKey() {
		RSAPrivateKey key = AppMobiEncryptor.encryptor.getRSAKeywithAlias(activity, "server-private");
		return key == null ? "" : Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
	}
	
	/**
	 * Sends appMobi.app.inactive, where success is true when the app is inactive; the message text
	 * is the same either way.
	 */
	private void sendInActiveStatus(final boolean success){
		final HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("success",success);
		properties.put("message", "App is Inactive");
		sharedController.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppMobiEvent event = new AppMobiEvent(
						"appMobi.app.inactive", properties);
				sharedController.fireJSEvent(event);
			}
		});
		
	}
	
	/**
	 * These three accessors return the stored AES key, IV and token as they are, or an empty
	 * string when absent; the key and IV are still in the form the server sent.
	 */
	public String getAESKEY(){
		return prefs.getString(SECURITY_AESKEY, "");
	}
	
	public String getvector(){
		return prefs.getString(SECURITY_AESIV, "");
	}

	public String getToken(){
		return prefs.getString(SECURITY_TOKEN, "");
	}
	


	/**
	 * Builds a JavaScript array literal from the providers, ending in a semicolon, such as
	 * [{"provider":"p","clientId":"c","clientSecret":"s","appScope":"a"}];. fireJSEvent assigns it
	 * to BravaRa.OAuth.providers without adding quotes. The map must not be empty, because the
	 * last comma is found with lastIndexOf.
	 */
	public String getProviders(HashMap<String,OAuthProvider> providers) {
		StringBuilder notes = new StringBuilder();
		Set<String> keys = providers.keySet();

		for (String key : keys) {
			OAuthProvider note = providers.get(key);

			notes.append("{");
			notes.append("\"provider\":");
			notes.append(String.format("\"%1$s\"", note.provider));
			notes.append(",\"clientId\":");
			notes.append(String.format("\"%1$s\"", note.clientId));
			notes.append(",\"clientSecret\":");
			notes.append(String.format("\"%1$s\"", note.clientSecret));
			notes.append(",\"appScope\":");
			notes.append(String.format("\"%1$s\"", note.appScope));
			notes.append("},");

			
		}
		String js="["+ notes.toString().substring(0,notes.lastIndexOf(",")) +"];";

		return js;
	}
	
	/**
	 * Completes an OAuth login started by the user-input event. It forces level "3", sends a fresh
	 * device RSA key with the access_token and provider from the JSON string, and on "ok" stores
	 * the token and keys and finishes setup. Unparseable JSON leaves an empty object, so getString
	 * throws, the exception is caught and the token and provider are left out of the request.
	 */
	public void registerOAuth(final String oAuthString){
		String urlString = baseConfigURL + "/api/platform/init";
		prefs.edit().putString(SECURITY_LEVEL, "3").commit();
		JSONObject oAuth=new JSONObject();
		try {
			oAuth=new JSONObject(oAuthString);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject postdata = new JSONObject();
		HashMap<String, String> keys = initializeSecurityType2();

		try {
			postdata.accumulate("appkey", appSecret);
			postdata.accumulate("devicersapublickey", EncodingUtil.decodeURIComponent(keys
					.get("rsaPublicKey")));
			postdata.accumulate("deviceid", sharedController.strDeviceID);
			postdata.accumulate("appname", appName);
			postdata.accumulate("oauthToken", oAuth.getString("access_token"));
			postdata.accumulate("provider", oAuth.getString("provider"));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		AMCResponse response = getResponse(urlString, postdata);
		
		if (response != null && "ok".equalsIgnoreCase(response.result)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SECURITY_TOKEN, response.token).commit();
			initializeDecryptionWithKeys(response.keys);
			initializeAppforUser();
			
		} else {
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("success", false);
			properties.put("message", response == null ? "An unexpected error occured" : "" + response.message);
			JSONObject obj = new JSONObject(properties);
			this.callbackContext.error(obj);
		}
		
	}
	
}
