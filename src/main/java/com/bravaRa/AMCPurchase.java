package com.bravaRa;

/**
 * AMCPurchase() - Class to return info about a single purchase
 */
public class AMCPurchase {
	/**
	 * Fields are package-private, so only com.bravaRa classes set them.
	 */
	String app, rel, url;
	boolean isAuthorized, installed;

	
}
