/*
 * Fetches a URL with one GET and writes the body to dir/filename. It returns true only for a 200
 * answer that has a body; any thrown error is logged and reported as false.
 */
package com.bravaRa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a file from the platform server into a folder.
 */
public class BravaRaDownloader {

	public static boolean get(String url, Context context, String filename, File dir) {
		return get(url, context, filename, dir, null);
	}

	/** With prefs, the stored security token goes along as the other requests send it. */
	public static boolean get(String url, Context context, String filename, File dir, SharedPreferences prefs) {
		try {
			HttpGet httpget = new HttpGet(url);
			// A missing stored token is sent as an empty header value.
			if (prefs != null)
				httpget.setHeader("token", prefs.getString("_SECURITY_PREFS_TOKEN", ""));
			HttpResponse response = new DefaultHttpClient().execute(httpget);
			// Nothing is created on disk when the answer is refused.
			if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null)
				return false;
			// Creates any missing folders; an existing file of the same name is overwritten.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, filename));
			FileUtils.copyInputStream(response.getEntity().getContent(), out);
			out.close();
			return true;
		} catch (Exception e) {
			Log.d("[appMobi]", "download failed: " + url, e);
			return false;
		}
	}
}
