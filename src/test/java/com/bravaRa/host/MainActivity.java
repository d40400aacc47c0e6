package com.bravaRa.host;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** What a Cordova app's MainActivity is: it loads the launch URL. */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// launchUrl is set from config.xml by super.onCreate, so it is read after.
		loadUrl(launchUrl);
	}
}
