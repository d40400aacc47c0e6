/*
 * Turns a JSON reply string into a new AMCResponse: result takes the "rtn" value only when
 * rtn_code equals the success code and is "fail" otherwise, then an optional "data" object fills
 * security settings, push ID, token, key strings, a UI flag, a rule action, user details, OAuth
 * providers and a list of notifications. getInstance hands out one lazily created parser, and
 * every getParsedData call replaces responseBeingParsed with a fresh response. A JSONException
 * ends parsing early, and whatever was filled in up to that point is still returned.
 */
package com.bravaRa;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *   This is the response parser class - we break down the returned JSON here
 *
 */
public class AMJSONParser {
      /**
       * Reply codes the server sends in "rtn_code"; of these, only kSuccess is compared against in
       * the shown code.
       */
      private String kSuccess = "R000";
      private String kInvalidAction = "R001";
      private String kInvalidParam = "R002";
      private String kMissingParam = "R003";
      private String kDataNotFound = "R004";
      private String kError = "R005";
      private String kValueExists = "R006";
      private String kInvalidToken = "R007";
      private String kNoResult = "R008";

      static AMJSONParser parser;
      private AMCResponse responseBeingParsed;

      /**
       * Creates the parser on first call and returns that same instance afterwards.
       */
      public static AMJSONParser getInstance() {
            if (parser == null) {
                  parser = new AMJSONParser();
            }
            return parser;

      }
      public AMCResponse getParsedData(String jsonData) {


            responseBeingParsed = new AMCResponse();
            // Parse JSON
            Log.v("message", "Parsing response");
            try {
                  JSONObject jObject = new JSONObject(jsonData);
                  String rtn_code = jObject.getString("rtn_code");
                  // Any code other than the success code, such as R004, leaves result as "fail"
                  // while message and data are still read below.
                  if (rtn_code.equals(kSuccess)) {
                        responseBeingParsed.result = jObject.getString("rtn");
                  }
                  else {
                        responseBeingParsed.result = "fail";
                  }
                  if (jObject.has("message")) {
						responseBeingParsed.message = jObject.getString("message");
                  }
				  if (jObject.has("data")) {
						Object obj = jObject.get("data");
						// Only an object under "data" is read field by field; a string value is
						// just logged.
						if (obj instanceof JSONObject) {
							  JSONObject data = jObject.getJSONObject("data");
							  if (data.has("securitylevel")) responseBeingParsed.SecurityLevel = data.getString("securitylevel");
							  if (data.has("securitytype")) responseBeingParsed.SecurityType = data.getString("securitytype");
							  if (data.has("securedataallowed")) {
									// The boolean is copied explicitly, so SecureDataAllowed
									// changes only when the key is present.
									if (data.getBoolean("securedataallowed")) responseBeingParsed.SecureDataAllowed = true;
									else responseBeingParsed.SecureDataAllowed = false;
							  }
							  // Unlike the other fields, pushID is reset to an empty string when
							  // the key is missing.
							  if (data.has("pushandroidprojectid")) responseBeingParsed.pushID = data.getString("pushandroidprojectid");
							  else responseBeingParsed.pushID = "";
							  if (data.has("token")) responseBeingParsed.token = data.getString("token");
							  if (data.has("aeskey")) responseBeingParsed.keys.aeskey = data.getString("aeskey");
							  if (data.has("aesiv")) responseBeingParsed.keys.aesiv = data.getString("aesiv");
							  if (data.has("rsaprivatekey")) responseBeingParsed.keys.rsaprivatekey = data.getString("rsaprivatekey");

							  if (data.has("uidisabled")) responseBeingParsed.UIDisabled = data.getBoolean("uidisabled");
							  if (data.has("action")) {
									// Gson maps the "action" object onto ruleActions, and only its
									// ActionName and Event are kept.
									ruleActions rule = new Gson().fromJson(data.getJSONObject("action").toString(), ruleActions.class);
									responseBeingParsed.action = rule.ActionName;
									responseBeingParsed.event = rule.Event;
							  }

							  if (data.has("email")) responseBeingParsed.email = data.getString("email");
							  if (data.has("user")) responseBeingParsed.user = data.getString("user");

							  if (data.has("providers")) {

								    // Each provider entry is mapped by Gson to an OAuthProvider
								    // and appended in array order; an empty array adds nothing.
								    if (data.getJSONArray("providers").length() > 0) {
								    for (int i = 0; i < data.getJSONArray("providers").length(); i++) {
										  JSONObject providers_data = data.getJSONArray("providers").getJSONObject(i);
										  
										  Gson gson = new Gson();
										  OAuthProvider provider = gson.fromJson(providers_data.toString(), OAuthProvider.class);
										  
										  responseBeingParsed.oAuthProviders.add(provider);
									}
								  }
							  }

							  if (data.has("message")) {
								    // Here "message" inside data is read as an array of
								    // notifications, separate from the top-level message string.
								    for (int i=0; i< data.getJSONArray("message").length(); i++) {
										  AMCNotification notification  = new AMCNotification();
										  JSONObject message = data.getJSONArray("message").getJSONObject(i);
										  // The id arrives as a string and is parsed to an int; a
										  // non-numeric id throws NumberFormatException, which the
										  // JSONException handler does not catch.
										  if (message.has("id")) notification.ident = Integer.parseInt(message.getString("id"));
										  if (message.has("msg")) notification.message = message.getString("msg");										  
										  String notificationData = "";
										  if (message.has("data")) {
												notificationData = message.getString("data");
												// A blank or whitespace-only data string is stored
												// as it is; any other value is passed through
												// Encryptor.decrypt with the controller's RSA
												// private key first.
												if (!notificationData.trim().equalsIgnoreCase(""))notificationData = Encryptor.decrypt(notificationData, BravaRaController.sharedController.getRSAPrivateKey());
												notification.data = notificationData;
										  }
										  if (message.has("url")) notification.url = message.getString("url");
										  if (message.has("target")) notification.target = message.getString("target");
										  // The html field is Base64 text and is decoded to bytes,
										  // then turned into a String with the platform default
										  // charset.
										  if (message.has("html")) notification.richhtml = new String(Base64.decode(message.getString("html"), Base64.DEFAULT));
										  if (message.has("richurl")) notification.richurl = message.getString("richurl");

										  // A notification counts as rich when either rich field
										  // has text; for example, decoded html with an empty
										  // richurl still gives true.
										  notification.isRich = (notification.richurl.length() > 0 || notification.richhtml.length() > 0);

										  if (message.has("userkey")) notification.userkey = message.getString("userkey");
										  responseBeingParsed.notifications.add(notification);
									}
							  }

						}
                        if (obj instanceof String) {
                              Log.v("[appMobi]", "Here we go");
                        }
                  }
            } catch (JSONException e) {
                  e.printStackTrace();
            }

            return responseBeingParsed;
      }
}
