/*
 * Acts as the client for a push-message server and reports every outcome to a web layer. Each
 * operation builds a request from the shared controller's config, either as a GET query string or
 * as a JSON POST. It parses the reply into an AMCResponse and fires a named JS event through
 * BravaRaController.sharedController. The push user, passcode and email live in fields and are
 * mirrored in SharedPreferences along with pushToken and pushRegistered: they are loaded in the
 * constructor, written after a successful registration or edit, and removed after a delete.
 * Fetched notifications are cached in pushUserNotifications, which drives the tray notification,
 * the JSON array sent with events, and marking notes as read.
 */
package com.bravaRa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BravaRaPush {
	/**
	 * Empty string means no push user is set; most operations check for "" and stop with a failure
	 * event before any network call.
	 */
	public String strPushUser = null;
	String strPushPass = null;
	String strPushEmail;
	private Activity activity;
	/**
	 * Build.VERSION.SDK is the API level as a string. Below Froyo (API 8), checkPushUser and
	 * addPushUser call registerDevice with the literal token "PREFROYO" instead of refreshing GCM
	 * registration.
	 */
	private boolean isPreFroyo = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO;
	
	/**
	 * Cache of fetched notifications, keyed by String.valueOf(ident). readPushNotifications looks
	 * keys up by the split id text and parses them back to int to find the newest.
	 */
	private HashMap<String, AMCNotification> pushUserNotifications;
	
	SecretKeySpec specs;
	IvParameterSpec IV;	
	
	SharedPreferences prefs;

	/**
	 * Defaults of "" for the three stored credentials let later code call length() and equals() on
	 * the fields without a null check.
	 */
	public BravaRaPush(Activity _activity)
	{
		activity = _activity;
		pushUserNotifications = new HashMap<String,AMCNotification>();
		prefs = getSharedPreferences();
		strPushUser = prefs.getString("pushUser", "");
		strPushPass = prefs.getString("pushPass", "");
		strPushEmail = prefs.getString("pushEmail", "");	
	
	}

    /**
     * Reads the same preferences file as the controller (USER_DEFAULTS), so the push keys share
     * storage with the controller's other settings.
     */
    public SharedPreferences getSharedPreferences() {
    	return activity.getSharedPreferences(BravaRaController.USER_DEFAULTS,Activity.MODE_PRIVATE);
    }	
	
	/**
	 * Performs a GET and parses the body with AMJSONParser. Any failure makes it return null,
	 * which callers treat as "An unexpected error occurred".
	 */
	@SuppressLint("NewApi")
	public AMCResponse getPushServerResponse(String urlString)
	{	
		// Replaces the passcode query value with *** in the log line, so "...&passcode=abc&x=1" is
		// logged as "...&passcode=***&x=1".
		Log.d("[appMobi]", urlString.replaceAll("passcode=[^&]*", "passcode=***"));
		AMCResponse data =null;
		BufferedReader bReader = null;
		StringBuilder sBuilder;
		HttpEntity entity;
		InputStream inputStream = null;
		String line = null;		
		try {
			// defaultHttpClient
			HttpClient httpClient = new DefaultHttpClient();          	
        	HttpGet httpGet = new HttpGet(urlString);
        	// Each request carries the controller's token as a "token" header; the POST variant
        	// sends the same header.
        	httpGet.setHeader("token", BravaRaController.sharedController.getToken());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			entity = httpResponse.getEntity();
			inputStream = entity.getContent();										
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
		// Read response to string
		try {
			// If the first block failed, inputStream is still null and this line throws; the catch
			// below absorbs that, and data stays null.
			bReader=new BufferedReader(new InputStreamReader(inputStream,"utf-8"),8);
			sBuilder=new StringBuilder();
			line = null;
			while ((line = bReader.readLine()) != null) {
				sBuilder.append(line + "\n");
			}
			inputStream.close();
			String strResult=sBuilder.toString();
		           
			AMJSONParser parser = AMJSONParser.getInstance();
			data = parser.getParsedData(strResult);				

		} catch (Exception e) {
			Log.e("StringBuilding & BufferedReader", "Error converting result "+ e.toString());
		} finally {
			try {
				// The stream may already have been closed at the end of the try; closing it again
				// here covers the paths where reading threw first.
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return data;
		
	}
    /**
     * Reads the controller's SECURITY_OAUTH preference, returning false when it has never been
     * stored.
     */
    private boolean isoAuthChecked() {
		return BravaRaController.sharedController.prefs.getBoolean(BravaRaController.sharedController.SECURITY_OAUTH, false);
	}	
	
	/**
	 * Keeps line structure by appending "\n" after every line, so "a\nb" comes back as "a\nb\n".
	 * The stream is closed even if reading throws.
	 */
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
	 * Fetches the current user's messages, caches them, and updates the tray icon. It returns
	 * quietly, with no event, when no user is set or the reply is missing or not "ok".
	 */
	public void getUserNotifications() 
	{
		if (strPushUser.length() == 0)
		{
			return;
		}
		// The credentials and device id go into the query string of a GET; the passcode is masked
		// only in the log.
		String urlString = BravaRaController.sharedController.configData.pushServer + "/GetMessagesForUser?appname=" + 
				BravaRaController.sharedController.configData.appName+"&user="+ strPushUser + "&device="+BravaRaController.sharedController.strDeviceID+"&passcode="+strPushPass;
		AMCResponse	response = getPushServerResponse(urlString);
		// Returns without touching the tray or the cache, so a failed fetch leaves the last tray
		// notification as it was.
		if (response == null || !"ok".equals(response.result)) 
					return;
		AMCNotification latest = null;
		for (int i = 0; i < (response.notifications.size()); i++)
		{
			AMCNotification newNote = response.notifications.get(i);
			AMCNotification oldNote = pushUserNotifications.get(newNote.ident);
			// The richhtml and richurl fields arrive either as plain text or as Base64. Richhtml
			// containing a space or '<' (for example "<p>Hi</p>") is taken as plain; otherwise it
			// is decoded. Richurl is decoded only when it lacks the substring "http".
			if (oldNote == null) 
            {
                                //this is new to us, so add it to my dictionary
                                 //the server base64 rich html, so conveying that in JSON, you have to check what direction and add a few slashes
				if (newNote.richhtml.indexOf(' ') == -1 && newNote.richhtml.indexOf('<') == -1)
                    newNote.richhtml =  new String(Base64.decode(newNote.richhtml,Base64.DEFAULT));
                // Base64.decode throws IllegalArgumentException on text that is not valid Base64.
                // Nothing here catches it, so it would end the whole fetch.
                if (newNote.richurl.indexOf("http") == -1)
                newNote.richurl =  new String(Base64.decode(newNote.richurl,Base64.DEFAULT));
                                

								// Stored under the string form of ident, the same key form
								// readPushNotifications and getNotificationsArray use.
								pushUserNotifications.put(String.valueOf(newNote.ident), newNote);
                
            }
            
            // Tracks the highest ident among this reply's notes, whether newly cached or not; that
            // note's text is what the tray shows.
            if (latest == null) latest = newNote;
            else if (newNote.ident > latest.ident) latest = newNote;
		}
		
		// The count shown is the cache size, not the reply size. For example, 3 cached notes with
		// the newest ident 42 show note 42's message with count "3".
		if (pushUserNotifications.size() > 0 && latest != null)
			BravaRaPushListener.showTrayNotification(activity, latest.message, latest.data, String.valueOf(pushUserNotifications.size()), latest.userkey, false);
		else 
			BravaRaPushListener.removeTrayNotification(activity); 
		
		return;
	}
	
	/**
	 * Builds a JavaScript array literal as text for the "BravaRa.notifications" event property. It
	 * returns "" when no user is set or push is not enabled in config.
	 */
	public String getNotificationsArray()
	{
		if (strPushUser.length() == 0)
		{
                        return "";
		}

		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			return "";
		}
		
        StringBuilder notes = new StringBuilder();
        
		// iterate through hash map entries
        Set<String> keys = pushUserNotifications.keySet();
        // Each entry becomes {"id":7, "msg":"...", ..., "isRich":true} followed by ", ".
        // JSONObject.quote escapes quotes and control characters in the string fields. Order
        // follows HashMap iteration, not ident.
        for (String key : keys) {
                AMCNotification note = pushUserNotifications.get(key);
                notes.append("{");
                notes.append("\"id\":");
                notes.append(note.ident);
                notes.append(", \"msg\":");
                notes.append(JSONObject.quote(note.message));
                notes.append(", \"data\":");
                notes.append(JSONObject.quote(note.data));
                notes.append(", \"userkey\":");
                notes.append(JSONObject.quote(note.userkey));
                notes.append(", \"richhtml\":");
                notes.append(JSONObject.quote(note.richhtml));
                notes.append(", \"richurl\":");
                notes.append(JSONObject.quote(note.richurl));
                notes.append(", \"target\":");
                notes.append(JSONObject.quote(note.target));
                notes.append(", \"url\":");
                notes.append(JSONObject.quote(note.url));
                notes.append(", \"isRich\":");
                notes.append(note.isRich);
                notes.append("}, ");
        }
        
        // The result ends with ";", so it is meant to be placed as a script expression rather than
        // parsed as strict JSON.
        String js = "[" + notes.toString() + "];";
        
        return js;
	}
	
	/**
	 * Runs the fetch, then tells registered listeners, then fires the receive event.
	 * registerDevice calls this on a background thread, so listeners and fireJSEvent run off the
	 * UI thread in that case.
	 */
	public void updatePushNotifications()
	{
		HashMap<String, Object> properties;
		AppMobiEvent event;
		
		properties = new HashMap<String, Object>();	

		//do get notifications
		getUserNotifications();
		
		// Listeners are called even when getUserNotifications returned early without changes.
		if(pnuListeners.size() > 0)
		{
			for(PushNotificationUpdateListener listener : pnuListeners)
			{
				listener.updateOccurred();
			}
		}
		
		// The array is built after the fetch, so it reflects the cache as updated by this call.
		properties.put("BravaRa.notifications", getNotificationsArray());
		properties.put("success", true);
		
		event = new AppMobiEvent("appMobi.notification.push.receive", properties);
		BravaRaController.sharedController.fireJSEvent(event);
	}
	
	/**
	 * Shows a one-button dialog whose button only dismisses it.
	 */
	public void alert(final String message, final String title, String button) {
		// Null, empty, or the literal text "undefined" falls back to "OK"; the title below falls
		// back to "Alert" the same way.
		String myButton = (button == null || button.length() == 0 || button.equals("undefined")) ? "OK" : button;
        final AlertDialog.Builder alertBldr = new AlertDialog.Builder(activity);
        alertBldr.setMessage(message);
        String myTitle = (title == null || title.length() == 0 || title.equals("undefined")) ? "Alert": title;
        alertBldr.setTitle(myTitle);
        alertBldr.setPositiveButton(myButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //dont have to do anything here
            }
        });
        
        // The builder is prepared on the caller's thread, but show() must run on the UI thread, so
        // only that step is posted.
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				alertBldr.show();
			}
        });
        return;
    }
	
	/**
	 * Same fetch as updatePushNotifications, but reported as a refresh event with a message, and
	 * without notifying listeners.
	 */
	public void refreshPushNotifications()
	{
		AppMobiEvent event;
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.refresh", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		HashMap<String, Object> properties;
		properties = new HashMap<String, Object>();
		
		// A missing user is reported as a failure instead of the silent return that
		// getUserNotifications would make.
		if ("".equals(strPushUser)) {
			        properties.put("message", "No push user available.");
				properties.put("success", false);
                                event = new AppMobiEvent("appMobi.notification.push.refresh", properties);
                                BravaRaController.sharedController.fireJSEvent(event);
			return;
		} else {
			//do get notifications
			getUserNotifications();
			properties.put("BravaRa.notifications", getNotificationsArray());
			properties.put("message", "successfully refreshed");
			properties.put("success", true);
		}
				
		event = new AppMobiEvent("appMobi.notification.push.refresh", properties);
		BravaRaController.sharedController.fireJSEvent(event);
	}
	
	/**
	 * Fetches messages for any given credentials and device, newer than the given id. The member
	 * cache and tray are left untouched; results go only into the event.
	 */
	public void refreshUserPushNotifications(String user, String pass, String device, String newerthan)
	{
		String urlString; 
		AppMobiEvent event;
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.userrefresh", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		HashMap<String, Object> properties;
		properties = new HashMap<String, Object>();
		//do refresh
		urlString = BravaRaController.sharedController.configData.pushServer + "/?CMD=ampush.getmessagesforuser&user=" + user + "&passcode=" + pass + "&device=" + device + "&lastid=" + newerthan + "&appname=" + BravaRaController.sharedController.configData.appName;

		// This path uses a CMD query-string form on the server root rather than the named
		// endpoints used elsewhere.
		AMCResponse response = getPushServerResponse(urlString);

		// Keyed by String.valueOf(ident), so two notes with the same ident in one reply collapse
		// into one entry, the later winning.
		HashMap<String,AMCNotification> userNotifications = new HashMap<String,AMCNotification>();
		
		if (response != null && "ok".equals(response.result)) 
		{			
			for (int i = 0; i < (response.notifications.size()); i++) 
			{
				AMCNotification newNote = response.notifications.get(i);						
                                userNotifications.put(String.valueOf(newNote.ident), newNote);
        	}
		}

        // A null or non-"ok" reply leaves this list empty, and the event below is still fired with
        // success true.
        ArrayList<Object> notifications = new ArrayList<Object>();
        
		Set<String> keys = userNotifications.keySet();
        for (String key : keys) {
                AMCNotification note = userNotifications.get(key);
                HashMap<String, Object> notification = new HashMap<String, Object>();
                notification.put("id", note.ident);
                notification.put("msg", note.message);
                notification.put("data", note.data);
                notification.put("userkey", note.userkey);
                notification.put("richhtml", note.richhtml);
                notification.put("richurl", note.richurl);
                notification.put("target", note.target);
                notification.put("url", note.url);
                notification.put("isRich", note.isRich);
                notifications.add(notification);
        }

		// Unlike other events, the list here is a Java list of maps rather than a JavaScript array
		// string, and the user is echoed back.
		properties.put("notifications", notifications);
		properties.put("success", true);
		properties.put("user", user);
		
		
		event = new AppMobiEvent("appMobi.notification.push.userrefresh", properties);
		BravaRaController.sharedController.fireJSEvent(event);
	}
	
	/**
	 * Sends the device's push token to the server for the current user. It skips the network when
	 * the token and user match what was last stored. On success it persists credentials and token,
	 * then refreshes notifications in the background.
	 */
	public void registerDevice(String token,
							   boolean shouldFire) 
	{
		if (!BravaRaController.sharedController.configData.hasPush)
		{
                    return;
		}
		AppMobiEvent event;
		
		HashMap<String, Object> properties = new HashMap<String, Object>();
		
		// Null when the device has never registered, which makes the comparison below always send.
		String prevToken = getSharedPreferences().getString("pushToken", null);
		
		if (token != null) 
		{			
			AMCResponse response = null;
			boolean result = false;
			// Re-registration happens when either the token changed or the in-memory user differs
			// from the stored one. For example, after checkPushUser adopts a new user with the
			// same token, the second test triggers a send.
			if(!token.equals(prevToken) || !strPushUser.equals(getSharedPreferences().getString("pushUser", "")))
			{
				Log.d("[appMobi]:", "token: "+token);

				boolean wasDeviceRegistered = getSharedPreferences().contains("pushRegistered");
				String ampushCommand = null;
				
				if(!wasDeviceRegistered) 
				{
					ampushCommand = "adddevice";
				} 
				else 
				{
					ampushCommand = "adddevice";
				}
				
				String urlString = "", strDeviceModel = "";
				// URLEncoder.encode(String) uses the platform default charset; a model like "Pixel
				// 5" becomes "Pixel+5".
				strDeviceModel = URLEncoder.encode(Build.MODEL);
				String strDeviceKey = BravaRaController.sharedController.strDeviceKey;
				String strApplab = "0";
				// "isapplab" is "1" only for one specific package name; every other app sends "0".
				if (activity.getPackageName().equals("com.appMobi.applab"))
					strApplab ="1";
								
				urlString = BravaRaController.sharedController.configData.pushServer + "/" + ampushCommand;
				JSONObject params = new JSONObject();
				try {
					params.accumulate("appname",  BravaRaController.sharedController.appName);
					params.accumulate("user", strPushUser);
					params.accumulate("email",strPushEmail);
					params.accumulate("passcode", strPushPass);
					params.accumulate("deviceid", BravaRaController.sharedController.strDeviceID);
					params.accumulate("devicekey", strDeviceKey);
					params.accumulate("model", strDeviceModel);
					params.accumulate("type", "android");
					params.accumulate("isapplab",strApplab);
					params.accumulate("gcm", "1");
					params.accumulate("token", token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Posts the JSON body to pushServer + "/adddevice" through the POST overload
				// below.
				response = getPushServerResponse(urlString, params);
				if(response != null && "ok".equals(response.result))
				{
					result = true;
				}
			}
			else
			{
				result = true;
				
			}
			
			// Reached with no reply only when a send was attempted and failed. When the send was
			// skipped, result is already true.
			if(response == null && !result)
			{
				properties.put("message", "An unexpected error occurred");
				properties.put("success", false);
			}
			else
			{
				if(result)
				{
					properties.put("success", true);
					properties.put("message", "Successfully registered");
					// Every success path, including the skipped-send one, rewrites all stored push
					// keys and sets pushRegistered.
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putBoolean("pushRegistered", true);
					// kept once registered, so a failed registration is tried again
					editor.putString("pushUser", strPushUser);
					editor.putString("pushPass", strPushPass);
					editor.putString("pushEmail", strPushEmail);
					editor.putString("pushToken", token);								
					editor.commit();	
					
					// The fetch makes blocking network calls, so it runs on its own thread and
					// this method returns without waiting.
					Thread thread = new Thread("AppMobiInternalPush:registerDevice")
					{
						public void run() 
						{
							updatePushNotifications();
						}
					};
					thread.start();
				}
				else
				{
					// Here response is non-null, because the null case with result false was
					// handled above.
					properties.put("message", response.message);
					properties.put("success", false);
				}
			}
		}
		else
		{	
			// A null token counts as a failure, and the stored registration is not changed.
			properties.put("message", "An unexpected error occurred");
			properties.put("success", false);
		}
		
		// When shouldFire is false, the outcome is only stored, never reported.
		if(shouldFire)
		{
			event = new AppMobiEvent("appMobi.notification.push.enable", properties);
			BravaRaController.sharedController.fireJSEvent(event);
		}
	}
	
    
    
    /**
     * Verifies credentials with the server unless they equal the current ones, then adopts them
     * and starts device registration. It fires an enable failure event when verification fails.
     */
    public void checkPushUser(String userID, String password) {
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			AppMobiEvent event = new AppMobiEvent("appMobi.notification.push.enable", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}	
		AMCResponse response = null;
		boolean skipAMPush = false;
		// Matching credentials skip the network call, so response stays null and success relies on
		// skipAMPush alone.
		if (strPushUser.equals(userID) && strPushPass.equals(password))
		{
			//if same user have same pass just skip checking for cloud push
			skipAMPush = true;
		}	
		
		if (!skipAMPush)
		{
			String urlString = BravaRaController.sharedController.configData.pushServer + "/CheckUser";
			JSONObject params = new JSONObject();
			try {
				params.accumulate("appname", BravaRaController.sharedController.appName);
				params.accumulate("user", userID);
				params.accumulate("passcode", password);
			} catch (Exception e) {
				e.printStackTrace();
			}
			response = getPushServerResponse(urlString, params);
		}
		// checkAppInactive(null) is false, so the skipped path always proceeds to registration.
		if (!checkAppInactive(response))
		{
			if (skipAMPush || (response != null && "ok".equals(response.result)))
			{
				strPushUser = userID;
				strPushPass = password;
				// On the skipped path the current email is kept; on a verified reply the server's
				// email replaces it.
				if (response != null)
					strPushEmail = response.email;
				
                                //register for push notifications
				if (isPreFroyo)
				{
					// With shouldFire true, registerDevice fires the enable event itself, so this
					// branch fires none.
					registerDevice("PREFROYO", true);
				} else {
					BravaRaPushListener.refreshGCMRegistration(activity, true);
				}
			}
			else
			{
				HashMap<String, Object> properties = new HashMap<String, Object>();
				if (response != null)
				{
					// String.valueOf turns a null message into "null", so the contains check
					// cannot throw. Any message containing the phrase is normalized to exactly
					// "user does not exist".
					if (String.valueOf(response.message).contains("user does not exist"))
					{
						properties.put("message", "user does not exist");
						properties.put("success", false);
					} else {
						properties.put("message", response.message);
						properties.put("success", false);
					}
				}
				else
				{
		                        properties.put("message", "An unexpected error occurred");
		                        properties.put("success", false);
				}				
				
				AppMobiEvent event;
				event = new AppMobiEvent("appMobi.notification.push.enable", properties);
				BravaRaController.sharedController.fireJSEvent(event);				
			}
		}
		else
		{
			sendInActiveStatus(true);
		}
	}
    
	/**
	 * Sends params as a JSON POST body and parses the reply. Any exception, including from execute
	 * or parsing, makes it return null.
	 */
	private AMCResponse getPushServerResponse(String urlString, JSONObject params) {
		AMCResponse data =null;
		
		InputStream inputStream = null;
	    String result = "";
	    try {
	 
	        // 1. create HttpClient
	        HttpClient httpclient = new DefaultHttpClient();
	 
	        // 2. make POST request to the given URL
	        HttpPost httpPost = new HttpPost(urlString);
	 
	        String json = "";
	 
	        /// 4. convert JSONObject to JSON to String
	        json = params.toString();
	        		 
	        // 5. set json to StringEntity
	        StringEntity se = new StringEntity(json);
	 
	        // 6. set httpPost entity
	        httpPost.setEntity(se);
	 
	        // 7. Set some headers to inform server about the type of the content   
	        httpPost.setHeader("Accept", "application/json");
	        // StringEntity(String) encodes with ISO-8859-1 by default; this header only labels the
	        // type and adds no charset.
	        httpPost.setHeader("Content-type", "application/json");
	        httpPost.setHeader("token", BravaRaController.sharedController.getToken());
	        
	        // 9. receive response as inputStream
	        HttpResponse httpResponse = httpclient.execute(httpPost);
	        inputStream = httpResponse.getEntity().getContent();
	 
	        // 10. convert inputstream to string
            if(inputStream != null)
	        {	
                // This reader joins lines without separators, unlike the GET path, which keeps
                // "\n".
                result = convertInputStreamToString(inputStream);
				AMJSONParser parser = AMJSONParser.getInstance();
				data = parser.getParsedData(result);	
	        }
	    }
	    catch (Exception e) {
	        // Only the exception's message is logged; data stays null for the caller to handle.
	        Log.d("InputStream", e.getLocalizedMessage());
	    }
	 
	    // 11. return result
	    return data;
    }
    
    /**
     * Concatenates lines with no separator, so a body "a\nb" becomes "ab". The stream is closed
     * only if reading finishes without an exception.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
		   BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		   String line = "";
		   String result = "";
		   while((line = bufferedReader.readLine()) != null)
		   result += line;

		   inputStream.close();
		   return result;

		}

	/**
	 * Creates a push account on the server unless the user, passcode and email all equal the
	 * current ones. It then adopts them and registers the device, like checkPushUser.
	 */
	public void addPushUser(final String userID, String password, String email) {
		final AMCResponse response;
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			AppMobiEvent event = new AppMobiEvent("appMobi.notification.push.enable", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		boolean skipAMPush = false;
		// Email is part of the match here, so changing only the email forces a server call.
		if (strPushUser.equals(userID) && strPushPass.equals(password) && strPushEmail.equals(email) )
		{
			//if same user have same pass/email just skip checking for cloud push
			skipAMPush = true;
		}
		if (!skipAMPush)
		{
			String urlString = BravaRaController.sharedController.configData.pushServer + "/adduser";
			JSONObject params = new JSONObject();
			try {
				params.accumulate("appname", BravaRaController.sharedController.appName);
				params.accumulate("user", userID);
				params.accumulate("email", email);
				params.accumulate("passcode", password);
			} catch (Exception e) {
				e.printStackTrace();
			}
			response = getPushServerResponse(urlString, params);
		}
		else
		{
			// response must be assigned on both branches because it is final.
			response = null;
		}
		// Only a reply whose message is "app is inactive" with UIDisabled set leads to the
		// inactive event.
		if (!checkAppInactive(response))
		{			
			if (skipAMPush || (response != null && "ok".equals(response.result)))
			{				
				strPushUser = userID;
				strPushPass = password;
				// Unlike checkPushUser, the email comes from the caller, not the reply.
				strPushEmail = email;

				//register for push notifications
				if (isPreFroyo)
				{
					registerDevice("PREFROYO", true);
				} else {
					BravaRaPushListener.refreshGCMRegistration(activity, true);
				}
			}
			else
			{				
				HashMap<String, Object> properties = new HashMap<String, Object>();			
				if (response == null)
				{					
					properties.put("message", "An unexpected error occurred");
					properties.put("success", false);
				}
				else
				{
					// Known server messages are mapped to fixed texts; anything else is passed
					// through as is.
					if ("invalid passcode".equals(response.message))
					{
						properties.put("message", "invalid passcode");
						properties.put("success", false);
					}
					else if("app in inactive".equals(response.message))
					{
						properties.put("message", "app is inactive");
						properties.put("success", false);
					}
					else
					{
						properties.put("message", response.message);
						properties.put("success", false);
					}	
				}
				AppMobiEvent event;
				event = new AppMobiEvent("appMobi.notification.push.enable", properties);
				BravaRaController.sharedController.fireJSEvent(event);
			}
		}
		else
		{
			sendInActiveStatus(true);
		}
	}

	/**
	 * Changes the email, passcode and/or user name of the current account. Empty or null arguments
	 * leave that field unchanged, both in the request and locally.
	 */
	public void editPushUser(String email, String newPassword, String newUser) {
		String urlString;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;	
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.user.edit", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		properties = new HashMap<String, Object>();
		
		//edit user
		if ("".equals(strPushUser)) {
			properties.put("message", "No push user available.");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.user.edit", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		} else {
			urlString = BravaRaController.sharedController.configData.pushServer + "/editUser";
			JSONObject params = new JSONObject();
			// Each optional field goes into the body only when non-empty, so the server sees only
			// what changes.
			if (email != null && email.length() > 0)
				try {
					params.accumulate("email", email);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			if (newPassword != null && newPassword.length() > 0)
				try {
					params.accumulate("newpasscode", newPassword);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			if (newUser != null && newUser.length() > 0)
				try {
					params.accumulate("newuser", newUser);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			
			try {				
				// The current user and passcode are always sent alongside the changes.
				params.accumulate("user", strPushUser);
				params.accumulate("passcode", strPushPass);
				params.accumulate("appname", BravaRaController.sharedController.configData.appName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			response = getPushServerResponse(urlString, params);
						
			if (!checkAppInactive(response))
			{
				if (response != null)
				{
					if ("ok".equals(response.result)) {
						properties.put("message", response.message);
						properties.put("success", true);
						
						//save to shared prefs
						final SharedPreferences.Editor editor = getSharedPreferences().edit();
						// Local fields and prefs change only after an "ok" reply. The same
						// non-empty tests as the request keep local state in step with what was
						// sent.
						if (email != null && email.length() > 0)
						{
							strPushEmail = email;
							editor.putString("pushEmail", strPushEmail);
						}
						if (newPassword != null && newPassword.length() > 0)
						{
							strPushPass = newPassword;
							editor.putString("pushPass", strPushPass);
						}
						if (newUser != null && newUser.length() > 0)
						{
							strPushUser = newUser;
							editor.putString("pushUser", strPushUser);
						}
						editor.commit();				
								
					} else {
						// On failure the reported message is the result code text, not
						// response.message; ""+ turns null into "null".
						properties.put("message", ""+response.result);
						properties.put("success", false);
					}
				}
				else
				{						
                    properties.put("message", "An unexpected error occurred");
                    properties.put("success", false);
				}
				event = new AppMobiEvent("appMobi.notification.push.user.edit", properties);
				BravaRaController.sharedController.fireJSEvent(event);
			}
			else
			{
				sendInActiveStatus(true);
			}
		}
	}
	
	/**
	 * Removes this device for the current user on the server. On success it clears every push
	 * credential and registration key, both in memory and in prefs.
	 */
	public void deletePushUser() {
		String urlString;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.disable", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		properties = new HashMap<String, Object>();
		
		if ("".equals(strPushUser)) {
			properties.put("message", "user does not exist");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.disable", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		} else {
			urlString = BravaRaController.sharedController.configData.pushServer + "/deletedevice";
			
			JSONObject params = new JSONObject();
			try {
				params.accumulate("appname", BravaRaController.sharedController.appName);
				params.accumulate("user", strPushUser);
				params.accumulate("passcode", strPushPass);
				params.accumulate("deviceid", BravaRaController.sharedController.strDeviceID);
			} catch (Exception e) {
				e.printStackTrace();
			}				
			// The server call comes before any local change, so a failed call leaves the stored
			// account intact.
			response = getPushServerResponse(urlString, params);
			
			if (!checkAppInactive(response))
			{
				if (response != null && "ok".equals(response.result)) {
					
					// After these removals, registerDevice sees no prior token and no
					// pushRegistered, so the next registration always sends.
					final SharedPreferences.Editor editor = getSharedPreferences().edit();
					
					//TODO: Error handling.. what if fail to delete user info?
					strPushUser = "";
					strPushPass = "";
					strPushEmail = "";
					editor.remove("pushUser");
					editor.remove("pushPass");
					editor.remove("pushEmail");	
					
					//remove token from shared prefs
					editor.remove("pushToken");
					//remove registered bool
					editor.remove("pushRegistered");
					
					editor.commit();											
					
					//TODO: Stop recieving notifications
					properties.put("success", true);
					properties.put("message",  response.message);
				} else {
					// Any failed or missing reply gets the same generic message, even when the
					// server supplied one.
					properties.put("message", "An unexpected error occurred");
					properties.put("success", false);
				}
				event = new AppMobiEvent("appMobi.notification.push.disable", properties);
				BravaRaController.sharedController.fireJSEvent(event);
			}
			else
			{
				sendInActiveStatus(true);
			}
		}
	}
	
	/**
	 * Asks the server, through a GET with appname and user, to handle the passcode for the current
	 * user, and reports the reply's message on success.
	 */
	public void sendPushUserPass() {
		String urlString;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.sendpassword", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		properties = new HashMap<String, Object>();
		if ("".equals(strPushUser)) {
			properties.put("message", "No push user available.");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.sendpassword", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		} else {
			// Only the user name goes into the query; no passcode is sent.
			urlString = BravaRaController.sharedController.configData.pushServer + "/GetPasscode?appname=" + BravaRaController.sharedController.configData.appName +"&user="+strPushUser;
			response = getPushServerResponse(urlString);
			
			if (!checkAppInactive(response))
			{			
				if (response != null) {
					if ("ok".equals(response.result)) {
						properties.put("message", response.message);
						properties.put("success", true);
					} else {
						// Every non-"ok" reply is reported as "user does not exist.", whatever the
						// server said.
						properties.put("message", "user does not exist.");
						properties.put("success", false);
					}
				} else {
					properties.put("message", "An unexpected error occurred.");
					properties.put("success", false);
				}
				event = new AppMobiEvent("appMobi.notification.push.sendpassword", properties);
				BravaRaController.sharedController.fireJSEvent(event);		
			}
			else
			{
				sendInActiveStatus(true);
			}
		}
	}
	
	/**
	 * Posts an attributes string for the current user and relays the server's message in the
	 * editattributes event.
	 */
	public void setPushUserAttributes(String attributes) {
		String urlString;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;		
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.user.editattributes", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		properties = new HashMap<String, Object>();
		if ("".equals(strPushUser)) {
			properties.put("message", "No push user available.");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.user.editattributes", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		} else {
			//TODO: Take care of encoding			
			attributes.replace(' ', '+');
			
			// The body carries appname, user and attributes only.
			urlString = BravaRaController.sharedController.configData.pushServer + "/SetUserAttributes";
			
			JSONObject params = new JSONObject();
			try {
				params.accumulate("appname", BravaRaController.sharedController.appName);
				params.accumulate("user", strPushUser);
				params.accumulate("attributes", attributes);
				
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
			response = getPushServerResponse(urlString, params);
			
			if (!checkAppInactive(response))
			{
				if (response != null) {
					if ("ok".equals(response.result)) {
						properties.put("message", response.message);
						properties.put("success", true);
					} else {
						properties.put("message", response.message);
						properties.put("success", false);
					}
				} else {
					properties.put("message", "An unexpected error occurred.");
					properties.put("success", false);
				}
				event = new AppMobiEvent("appMobi.notification.push.user.editattributes", properties);
				BravaRaController.sharedController.fireJSEvent(event);		
			}
			else
			{
				sendInActiveStatus(true);
			}
		}
	}
	
	/**
	 * Looks up an account by user id or email and reports the found user in the "userID" property.
	 */
	public void findPushUser(String userID,String email) {
		String urlString;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;

		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.user.find", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		properties = new HashMap<String, Object>();
				
		urlString = "";

		// Precedence is: neither given sends only appname; a user id wins over an email when both
		// are given. For example, user "ann" with email "a@x" sends only &user=ann. Values are
		// appended without URL encoding.
		if (userID.length() == 0 && email.length() == 0)
		{
			urlString = BravaRaController.sharedController.configData.pushServer + "/finduser?" + "appname=" + BravaRaController.sharedController.configData.appName; 
		} else if (userID.length() != 0) 
		{
			urlString = BravaRaController.sharedController.configData.pushServer + "/finduser?" + "appname=" + BravaRaController.sharedController.configData.appName +
					"&user=" + userID;
		} else if (email.length() != 0) 
		{
			urlString = BravaRaController.sharedController.configData.pushServer + "/finduser?" + "appname=" + BravaRaController.sharedController.configData.appName + 	"&email=" + email;
		}
			
		response = getPushServerResponse(urlString);
		
		if (!checkAppInactive(response))
		{
			if (response != null) 
			{
				if ("ok".equals(response.result)) 
				{
					properties.put("message", response.message);
					properties.put("success", true);
					properties.put("userID", response.user);
				} 
				else 
				{
					properties.put("message", response.message);
					properties.put("success", false);
				}
			} 
			else 
			{ 
				properties.put("message", "An unexpected error occurred.");
				properties.put("success", false);
			}
			event = new AppMobiEvent("appMobi.notification.push.user.find", properties);
			BravaRaController.sharedController.fireJSEvent(event);
		}
		else
		{
			sendInActiveStatus(true);
		}
	}
	
	/**
	 * Marks cached notes as read on the server, removes them from the cache, updates the tray, and
	 * optionally reports the result.
	 */
	public void readPushNotifications(String notificationIDs, boolean shouldInjectJS)
	{
		String urlString;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.delete", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		properties = new HashMap<String, Object>();
		if ("".equals(strPushUser)) {
			properties.put("message", "No push user available.");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.delete", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		} else {
			
			// IDs arrive separated by "|" and are sent joined by "~". For example, "12|15|99" with
			// only 12 and 15 cached gives "12~15~", trimmed to "12~15".
			String[] tokens = notificationIDs.split("\\|");
			String tokenstr = "";
			for (String token : tokens) 
			{
				AMCNotification oldnote = pushUserNotifications.get(token);
				if (oldnote != null) tokenstr += token + "~";
			}
			response  = null;
			//TODO: Need to handle one case where user passed in notification ids but none of them on client's list. Preferably dont hit network.
			if (tokenstr.length() > 0)
			{
				//trim last ~ on tokens
				tokenstr = tokenstr.substring(0,tokenstr.length()-1);
				String url = BravaRaController.sharedController.configData.pushServer + "/ReadMessages?msgids=" + tokenstr + "&appname=" + BravaRaController.sharedController.configData.appName;
				response = getPushServerResponse(url);
			
			}
			// When no given id was cached, no request is sent and response stays null. This is not
			// inactive, so the failure branch reports the generic error.
			if (!checkAppInactive(response))
			{				
				if (response != null && "ok".equals(response.result)) {
					// Only ids that were in the request list are removed, and only after the
					// server returned "ok".
					for (String token : tokens) 
					{
						AMCNotification oldnote = pushUserNotifications.get(token);
						if (oldnote != null) pushUserNotifications.remove(token);
					}
					
					// keeping in mind, if i have 2 new and remove one, I should be showing an icon
					if (pushUserNotifications.size() > 0)
					{
						// Keys are compared as integers, so between "9" and "10" the newest is
						// "10", where string order would pick "9". Integer.parseInt throws on any
						// key that is not a number.
						AMCNotification latest = pushUserNotifications.get(Collections.max(pushUserNotifications.keySet(),
								(a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b))));
						BravaRaPushListener.showTrayNotification(activity, latest.message, latest.data, String.valueOf(pushUserNotifications.size()), latest.userkey, false);
					}
					else
					{
						BravaRaPushListener.removeTrayNotification(activity);	
					}
					properties.put("BravaRa.notifications", getNotificationsArray());
					properties.put("success", true);
					properties.put("message", response.message);
				} else {
					// The server's message is used when there is a reply, otherwise the generic
					// text.
					properties.put("message", response != null ? response.message : "An unexpected error occurred");
					properties.put("success", false);
				}
				// When shouldInjectJS is false the cache and tray still change, but no event is
				// fired; the inactive event below is not affected by this flag.
				if (shouldInjectJS)
				{
					event = new AppMobiEvent("appMobi.notification.push.delete", properties);
					BravaRaController.sharedController.fireJSEvent(event);
				}
			}
			else
			{
				sendInActiveStatus(true);
			}
		}
	}
	
	/**
	 * Posts a message to one user; data and message are URL-encoded before going into the JSON
	 * body.
	 */
	public void sendPushNotification(String userID, String message, String data) {
		String urlString;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;
		
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.send", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}
		
		urlString = BravaRaController.sharedController.configData.pushServer + "/SendMessage";

		JSONObject params = new JSONObject();
		try {
			params.accumulate("appname", BravaRaController.sharedController.appName);
			params.accumulate("user", userID);
			// URLEncoder.encode(String) uses the platform default charset and turns spaces into
			// "+", so "a b" is sent as "a+b".
			params.accumulate("data", URLEncoder.encode(data));
			params.accumulate("msg", URLEncoder.encode(message));		
		} catch (Exception e) {
			e.printStackTrace();
		}
		response = getPushServerResponse(urlString, params);
			
		if (!checkAppInactive(response))
		{
			properties = new HashMap<String, Object>();	
			if (response != null){
				if ("ok".equals(response.result)) {
					properties.put("success", true);
					properties.put("message", response.message);
				} else {
					properties.put("success", false);
					properties.put("message", response.message); 
				}
			} else {
				properties.put("message", "An unexpected error occured.");
				properties.put("success", false);
			}
			event = new AppMobiEvent("appMobi.notification.push.send", properties);
			BravaRaController.sharedController.fireJSEvent(event);		
		}
		else
		{
			sendInActiveStatus(true);
		}
	}

	/**
	 * Fires the accountmissing event with an empty property map.
	 */
	protected void handleAccountMissing() {
		HashMap<String, Object> properties;
		AppMobiEvent event;
		properties = new HashMap<String, Object>();
		event = new AppMobiEvent("appMobi.notification.push.accountmissing", properties);
		BravaRaController.sharedController.fireJSEvent(event);
	}
	
	/**
	 * Posts a message to every user of the app; skipVendor adds a query flag to the URL.
	 */
	public void broadcastPushNotification(String message, String data, String attributes, boolean skipVendor) {
		String urlString,skip;
		AMCResponse response;
		AppMobiEvent event;
		HashMap<String, Object> properties;
	
		if (BravaRaController.sharedController.configData == null || !BravaRaController.sharedController.configData.hasPush)
		{
			properties = new HashMap<String, Object>();
			properties.put("message", "This service has not been authorized");
			properties.put("success", false);
			event = new AppMobiEvent("appMobi.notification.push.broadcast", properties);
			BravaRaController.sharedController.fireJSEvent(event);
			return;
		}	
		
		skip = "";
		if (skipVendor) 
		{
			skip = "&skipvendor=1";
		}
		
		// replaceFirst turns the leading "&" into "?", so a true flag yields
		// ".../SendBroadCastMessage?skipvendor=1" and false yields no query string.
		urlString = BravaRaController.sharedController.configData.pushServer + "/SendBroadCastMessage" + skip.replaceFirst("&", "?");
		
		JSONObject params = new JSONObject();
		try {
			params.accumulate("appname", BravaRaController.sharedController.appName);
			params.accumulate("data", URLEncoder.encode(data));
			params.accumulate("attributes", URLEncoder.encode(attributes));
			params.accumulate("msg", URLEncoder.encode(message));		
		} catch (Exception e) {
			e.printStackTrace();
		}
		response = getPushServerResponse(urlString, params);
		
		if (!checkAppInactive(response))
		{
			properties = new HashMap<String, Object>();	
			if (response != null)
			{
				if ("ok".equals(response.result)) {
					properties.put("success", true);
					// Success reports a fixed message instead of the server's text.
					properties.put("message", "broadcast message successfull");
				} else {
					properties.put("success", false);
					properties.put("message", response.message);
				}
			} else {
				properties.put("message", "an unexpected error occurred.");
				properties.put("success", false);
			}
			event = new AppMobiEvent("appMobi.notification.push.broadcast", properties);
			BravaRaController.sharedController.fireJSEvent(event);		
		}
		else
		{
			sendInActiveStatus(true);
		}
	}
	
	/**
	 * Fires the app.inactive event on the UI thread. Every caller in this class passes true.
	 */
	private void sendInActiveStatus(final boolean success) {
		final HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("success", success);
		properties.put("message", "App is Inactive");
		
		// The properties map is final so the posted Runnable can use it after this method returns.
		activity.runOnUiThread(new Runnable(){
            public void run() {
            	AppMobiEvent event = new AppMobiEvent("appMobi.app.inactive", properties);
        		BravaRaController.sharedController.fireJSEvent(event);
            }
        });
	}
	
	/**
	 * True only when the reply's message is exactly "app is inactive" and UIDisabled is set. A
	 * null reply, or the message without the flag, lets callers take their normal path.
	 */
	private boolean checkAppInactive(AMCResponse response) {
		if (response != null)
		{
			boolean uiDisabled = response.UIDisabled;
			String message = response.message; 
			if ("app is inactive".equals(message))
			{
				if (uiDisabled)
				{
					return true;
				}
			}
		}		
		return false;
	}
	/**
	 * Initialized at field declaration, so it is ready before the constructor body runs and before
	 * any update.
	 */
	ArrayList<PushNotificationUpdateListener> pnuListeners = new ArrayList<PushNotificationUpdateListener>();
	public void addPushNotificationUpdateListener(PushNotificationUpdateListener listener){
		pnuListeners.add(listener); 
	}
	/**
	 * Callback run by updatePushNotifications after each fetch, before the receive event fires.
	 */
	public interface PushNotificationUpdateListener
	{
		void updateOccurred();		
	}
	
}
