package com.bravaRa;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads appconfig.xml:
 * <pre>
 * &lt;CONFIG&gt;
 *   &lt;APP name="..." release="RELEASE" version="1"/&gt;
 *   &lt;UPDATES baseurl="..." bundle="bundle.zip" type="1" message="..."/&gt;
 *   &lt;PUSH server="..."/&gt;
 *   &lt;SERVICES server="..."/&gt;
 *   &lt;ANALYTICS server="..." amazon="..."/&gt;
 * &lt;/CONFIG&gt;
 * </pre>
 * UPDATES and PUSH are there only when the app has them; amazon is optional.
 */
public class CloudAppConfigHandler extends DefaultHandler {
	private final CloudAppConfigData data = new CloudAppConfigData();

	public CloudAppConfigHandler(File config) {
		// The folder holding the file, e.g. /data/app/appconfig.xml gives /data/app.
		data.rootDirectory = config.getParent();
	}

	public CloudAppConfigData getParsedData() {
		return data;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Without namespace processing SAX gives the name in qName; localName is the fallback.
		String name = qName.length() > 0 ? qName : localName;
		// Names match in any case; elements not listed are ignored.
		if (name.equalsIgnoreCase("APP")) {
			data.appName = atts.getValue("name");
			data.releaseName = atts.getValue("release");
			data.appVersion = toInt(atts.getValue("version"));
		} else if (name.equalsIgnoreCase("UPDATES")) {
			data.hasUpdates = true;
			data.baseURL = atts.getValue("baseurl");
			data.bundleName = atts.getValue("bundle");
			data.updateType = toInt(atts.getValue("type"));
			// Keeps the empty default when the attribute is absent.
			if (atts.getValue("message") != null)
				data.updateMessage = atts.getValue("message");
		} else if (name.equalsIgnoreCase("PUSH")) {
			data.hasPush = true;
			data.pushServer = atts.getValue("server");
		} else if (name.equalsIgnoreCase("SERVICES")) {
			data.servicesServer = atts.getValue("server");
		} else if (name.equalsIgnoreCase("ANALYTICS")) {
			data.psAnalyticsServer = atts.getValue("server");
			// amazon stays null when absent.
			data.amazonServer = atts.getValue("amazon");
		}
	}

	/**
	 * A missing or non-numeric value gives 0, e.g. " 3 " gives 3 and "v3" gives 0.
	 */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
