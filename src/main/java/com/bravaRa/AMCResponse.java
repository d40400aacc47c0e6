/*
 * Carries the fields of one parsed server answer as public values; the key holder and both lists
 * are created up front and start out empty.
 */
package com.bravaRa;

import java.util.ArrayList;

/**
 * One answer of the platform server, as AMJSONParser breaks it down.
 */
public class AMCResponse {
	public String result;
	public String message = "";
	public String SecurityLevel;
	public String SecurityType;
	public boolean SecureDataAllowed;
	public boolean UIDisabled;
	public String pushID;
	public String token;
	public EncryptorKeys keys = new EncryptorKeys();
	public String email;
	public String user;
	public ArrayList<OAuthProvider> oAuthProviders = new ArrayList<OAuthProvider>();
	public ArrayList<AMCNotification> notifications = new ArrayList<AMCNotification>();
	public String action;
	public String event;
}
