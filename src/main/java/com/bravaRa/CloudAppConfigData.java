package com.bravaRa;

/**
 * The app's configuration from the platform server (appconfig.xml), as CloudAppConfigHandler reads it.
 */
public class CloudAppConfigData {
	public String appName;
	public String releaseName;
	public int appVersion;
	public String rootDirectory;

	/**
	 * Set only when their element appears in appconfig.xml.
	 */
	public boolean hasUpdates;
	public int updateType;
	/**
	 * Empty, not null, when UPDATES has no message.
	 */
	public String updateMessage = "";
	public String baseURL;
	public String bundleName;

	public boolean hasPush;
	public String pushServer;
	public String servicesServer;
	public String psAnalyticsServer;
	public String amazonServer;
}
