/*
 * Checks the plug-in's secure key/value store through the page's calls, against the server
 * replacement's record of what was synced. saveSecureData takes key, value, a master flag and a
 * sync flag. A master key keeps only its latest value, while other keys keep every value under
 * rising ids. A synced value reaches the server AES-encrypted with the device's key. Each test
 * starts from a fresh initialize.
 */
package com.bravaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bravaRa.server.PlatformServer;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Secure data saved, read and synced. */
public class SecureDataTest extends HostTest {
	@Before
	public void initialize() {
		// Initialize runs first because saves and reads answer only after it has set the plug-in
		// up with the server.
		host.call("initialize", "[\"\", \"\"]");
	}

	@Test
	public void syncedSaveReachesTheServerEncrypted() throws Exception {
		// The sync flag "1" sends the entry at once, so this save alone posts to the server.
		assertTrue(has(host.call("saveSecureData", "[\"card\", \"4111\", \"0\", \"1\"]"),
				"e.message='Secure data saved on device and synced to server'"));
		assertTrue(has(host.call("saveSecureData", "[\"pin\", \"12\", \"1\", \"0\"]"), "e.message='Secure Master data saved to device'"));
		// One post, because the master "pin" was saved with sync "0" and stayed on the device.
		assertEquals(1, host.server.secureData.size());
		JSONObject entry = host.server.secureData.get(0).getJSONArray("securedata").getJSONObject(0);
		assertEquals("card", entry.getString("key"));
		assertNotEquals("4111", entry.getString("value"));
		PlatformServer.Device device = host.server.device(BravaRaController.sharedController.strDeviceID);
		// The server holds the value Base64-encoded and encrypted under this device's AES key, so
		// decrypting with that key must give back "4111".
		byte[] plain = PlatformServer.aes(Cipher.DECRYPT_MODE, device,
				android.util.Base64.decode(entry.getString("value"), android.util.Base64.DEFAULT));
		assertEquals("4111", new String(plain));
		// the key that opens the AES key stays out of the preferences, in the keystore
		assertTrue(!host.activity.getSharedPreferences("_PLUGIN_PREFS_", 0).contains("_SECURITY_PREFS_RSA"));
	}

	@Test
	public void readDecryptsAndMasterKeysAreReplaced() {
		host.call("saveSecureData", "[\"card\", \"4111\", \"0\", \"0\"]");
		host.call("saveSecureData", "[\"card\", \"5500\", \"0\", \"0\"]");
		// Non-master saves under one key accumulate: ids 1 and 2 follow the save order, and the
		// trailing comma is part of the output.
		assertTrue(has(host.call("readSecureData", "[\"card\", \"0\"]"),
				"BravaRa.securedData=[{\"id\":1,\"key\":\"card\",\"value\":\"4111\"},{\"id\":2,\"key\":\"card\",\"value\":\"5500\"},]"));
		host.call("saveSecureData", "[\"pin\", \"1234\", \"1\", \"1\"]");
		host.call("saveSecureData", "[\"pin\", \"9999\", \"1\", \"0\"]");
		// With the master flag, the second save replaces the first, so one entry with id 1
		// remains.
		assertTrue(has(host.call("readSecureData", "[\"pin\", \"1\"]"), "BravaRa.securedData=[{\"id\":1,\"key\":\"pin\",\"value\":\"9999\"},]"));
	}

	@Test
	public void syncSendsWhatIsUnsyncedOnce() throws Exception {
		host.call("saveSecureData", "[\"a\", \"1\", \"0\", \"0\"]");
		host.call("saveSecureData", "[\"b\", \"2\", \"0\", \"1\"]");
		host.call("saveSecureData", "[\"c\", \"3\", \"0\", \"0\"]");
		assertTrue(has(host.call("sync", "[]"), "successfully synced 2 Transaction data enteries on server"));
		// Index 1 is this sync's post, since index 0 came from saving "b" with the sync flag; only
		// "a" and "c" were still unsynced.
		assertEquals(2, host.server.secureData.get(1).getJSONArray("securedata").length());
		// A second sync finds nothing left to send.
		assertTrue(has(host.call("sync", "[]"), "All Transaction data enteries are already processed"));
	}

	@Test
	public void notAllowedByTheServer() {
		host.server.secureDataAllowed = false;
		// Initialize runs again so the plug-in learns that the server now refuses secure data.
		host.call("initialize", "[\"\", \"\"]");
		assertTrue(has(host.call("saveSecureData", "[\"a\", \"1\", \"0\", \"1\"]"), "e.success=false;e.message='Secure storage not avaliable'"));
		assertTrue(has(host.call("sync", "[]"), "securedata.sync',true,true);e.success=false;e.message='Secure storage not avaliable'"));
		// Neither the save nor the sync posted anything.
		assertEquals(0, host.server.secureData.size());
	}
}
