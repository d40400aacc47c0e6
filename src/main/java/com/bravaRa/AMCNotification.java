/*
 * Holds one push notification's fields as public values; rich content defaults to empty strings.
 */
package com.bravaRa;

public class AMCNotification {
	public int ident;
	public String message;
	public String data;
	public String url;
	public String target;
	public String userkey;
	public String richhtml = "";
	public String richurl = "";
	public boolean isRich;
}
