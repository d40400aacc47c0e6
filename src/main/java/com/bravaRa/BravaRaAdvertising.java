/*
 * Records a cross-promotion click with a server and then opens either the promoted app or its
 * store page. runPromotion builds a tilde-separated message from the host app, release, device ID,
 * a GMT timestamp, device model and OS version, IP, target app, promo code and promotion, then
 * sends it by HTTP GET on the calling thread. If the reply body contains the marker expected from
 * the chosen server, the shared controller's processPromoClick is called. After that, the app
 * launch or store page opens whatever the request's outcome was.
 */
package com.bravaRa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BravaRaAdvertising {

	private Activity activity;

      public BravaRaAdvertising(Activity _activity) {
            activity = _activity;
      }

	public void runPromotion(String appname, String storeurl, String promotion, String protocol, String packageStr, String query)
	{
		// The timestamp is formatted with a GMT calendar, so it does not depend on the device's
		// time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		sdf.setCalendar(cal);
		String dt = sdf.format(new Date());

		String localip = BravaRaController.sharedController.getIPFromServer();
		CloudAppConfigData configData = BravaRaController.sharedController.configData;

		String code = BravaRaController.sharedController.getPromoCode();

		String xmlstring = String.format("XPROMO_CLICK~%s~%s~%s~%s~Android~%s~%s~%s~%s~%s~%s",
                                                 configData.appName, configData.releaseName, BravaRaController.sharedController.strDeviceID, dt, Build.MODEL, Build.VERSION.RELEASE, localip, appname, code, promotion);

		// The whole message becomes a single encoded MessageBody query value.
		String xmlstring_out = URLEncoder.encode(xmlstring);
		String url = "";
		String success = "";

		// A non-null amazonServer selects that host and the "<SendMessageResponse" marker;
		// otherwise psAnalyticsServer is used with the "message sent" marker.
		if (configData.amazonServer != null) {

			success = "<SendMessageResponse";			
			url = configData.amazonServer + "/appmobi_xpromo_clickthrough?Action=SendMessage&MessageBody=" + xmlstring_out + "&Version=2009-02-01";			

		} else {

			success = "message sent";			
			url = configData.psAnalyticsServer + "/appmobi_xpromo_clickthrough?Action=SendMessage&MessageBody=" + xmlstring_out + "&Version=2009-02-01";

		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse res = null;
		try {
			HttpGet httpget = new HttpGet(url);
			res = httpclient.execute(httpget);

		} catch (Exception e) {
			Log.d("[appMobi]", e.getMessage(), e);
		}

		// res stays null when execute threw, and in that case no click is recorded.
		if (res != null) {

			String s = "";
			if (res.getEntity() != null) {
				// size the initial buffer from the content length, up to 1024; the buffer grows as needed
				long contentLength = res.getEntity().getContentLength();
				int bufSize = 1024;

				// An unknown length of -1 keeps 1024, a length of 300 gives 300, and 5000 starts
				// at 1024.
				if (contentLength > 0 && contentLength < bufSize)
					bufSize = (int) contentLength;

				ByteArrayOutputStream baos = new ByteArrayOutputStream(bufSize);

				try {
					// If the copy fails, the error is only logged, and whatever bytes were read
					// are still searched for the marker.
					FileUtils.copyInputStream(res.getEntity().getContent(), baos);
				} catch (Exception e) {
					Log.d("[appMobi]", e.getMessage(), e);
				}

				s = baos.toString();
				if (s.indexOf(success) != -1) {
					BravaRaController.sharedController.processPromoClick();
				}
			}
		}
		// The connection manager is shut down whether or not the request succeeded.
		httpclient.getConnectionManager().shutdown();

		String runcommand = String.format("%s://PROMORUN&PROMO=%s&APP=%s?%s", protocol, promotion, configData.appName, query);

		Intent LaunchIntent = null;
		try {
			// A null launch intent, or an exception while looking it up, means the package is
			// treated as not installed, so the store URL is opened.
			LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageStr);
		} catch (Exception e) {
		}

		if (LaunchIntent == null) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeurl)));
			} catch (Exception e) {
				Log.d("[appMobi]", "XPROMO - Error launching store URL - " + e.getMessage());
			}
		} else {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(runcommand)));
			} catch (Exception e) {
				Log.d("[appMobi]", "XPROMO - Error launching app via protocol handler - " + e.getMessage());
			}
		}
	}



}
