/*
 * Plain holder for one OAuth provider's settings: client and consumer credentials, options, scope,
 * and login and base URLs.
 */
package com.bravaRa;

public class OAuthProvider {
	public String provider;
	public String clientId;
	public String clientSecret;
	public String options;
	public String appKey;
	public String appScope;
	public String loginUrl;
	public String baseUrl;
	public String consumerKey;
	public String consumerSecretKey;
}
