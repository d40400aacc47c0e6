/*
 * Drives the plug-in's file encryption and DRM calls on real files under the web view's folder,
 * with the server replacement at security level 1 unless a test changes it. encryptStorage and
 * encryptCustomPath take "1" to encrypt or "0" to decrypt, then a folder. The DRM tests first
 * register a push user with a registration ID, then fetch an encrypted sample from the local
 * server. The rule tests set a protection rule on the server's device record, and the next DRM
 * call acts on it.
 */
package com.bravaRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Storage encryption and DRM at security level 1. */
public class StorageTest extends HostTest {
	/**
	 * The second argument is filled with "0" or "1"; "0" gets an invalid status and "1" a valid
	 * one.
	 */
	static final String DRM = "[\"http://127.0.0.1:18080/drm/sample.jpg\", \"%s\"]";
	@Before
	public void initialize() {
		host.call("initialize", "[\"\", \"\"]");
	}

	/**
	 * Relative paths land under app_webview through host.file, so the plug-in's folder names find
	 * these files.
	 */
	File write(String path, String text) throws Exception {
		File file = host.file(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void localStorageIsEncryptedThenGivenBack() throws Exception {
		File plain = write("Local Storage/file__0.localstorage", "hello local storage");
		assertTrue(has(host.call("encryptStorage", "[\"1\", \"Local Storage\"]"), "Files have been successfully encrypted."));
		// Encryption replaces each file with a copy ending in ".enc" and deletes the plain one.
		File sealed = new File(plain.getPath() + ".enc");
		assertFalse(plain.exists());
		assertFalse(new String(Files.readAllBytes(sealed.toPath()), StandardCharsets.UTF_8).contains("hello"));
		// Decrypting restores the original name and bytes.
		assertTrue(has(host.call("encryptStorage", "[\"0\", \"Local Storage\"]"), "Files have been Decrypted."));
		assertEquals("hello local storage", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
		// Initialize runs again so the plug-in picks up level "2", and encryption still works at
		// that level.
		host.server.securityLevel = "2";
		host.call("initialize", "[\"\", \"\"]");
		assertTrue(has(host.call("encryptStorage", "[\"1\", \"Local Storage\"]"), "Files have been successfully encrypted."));
		assertTrue(new File(plain.getPath() + ".enc").exists());
	}

	@Test
	public void customPathReportsEachFile() throws Exception {
		File dir = write("custom/a.txt", "a").getParentFile();
		write("custom/b.txt", "b");
		List<String> out = host.call("encryptCustomPath", "[\"1\", \"" + dir.getPath() + "\"]");
		// The directory listing order isn't fixed, so either order of the two report lines passes.
		assertTrue(out.toString(), has(out, "a.txt is Encrypted\\nb.txt is Encrypted\\n") || has(out, "b.txt is Encrypted\\na.txt is Encrypted\\n"));
		assertTrue(has(host.call("encryptCustomPath", "[\"0\", \"" + dir.getPath() + "\"]"), "a.txt is decrypted"));
		// An empty path and a bare relative name get the same refusal.
		assertTrue(has(host.call("encryptCustomPath", "[\"1\", \"\"]"), "{\"success\":false,\"message\":\"Please provide valid path.\"}"));
		assertTrue(has(host.call("encryptCustomPath", "[\"1\", \"my notes\"]"), "Please provide valid path."));
		File kept = write("kept/sub/c.txt", "c"); // a folder that can't be copied as a file
		// The folder holds only a subfolder; the callback reports "F" and the file inside is left
		// in place.
		assertTrue(has(host.call("encryptCustomPath", "[\"1\", \"" + kept.getParentFile().getParent() + "\"]"), "callback: F"));
		assertTrue(kept.exists());
	}

	@Test
	public void fileIsKeptWhenItCannotBeSealedForARecipient() throws Exception {
		File file = write("custom/c.txt", "c");
		// "AAAA" can't serve as a usable public key, so the file keeps its plain content instead
		// of being lost.
		AppMobiEncryptor.encryptor.encryptFilewithPublicKey(host.activity, file, "AAAA");
		assertEquals("c", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * The DRM and rule tests call this first, so the push user and its registration ID exist
	 * before any decrypt.
	 */
	void addKeyUser() {
		host.call("addPushUser", "[\"abc\", \"def\", \"abc@example.com\"]");
		host.fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "g"));
	}

	@Test
	public void drmSampleIsDecryptedOnlyWithAGoodKey() throws Exception {
		addKeyUser();
		File image = new File(host.activity.getFilesDir(), "Image/encrypted_image.jpg");
		assertTrue(has(host.call("decryptDRMResource", String.format(DRM, "0")), "e.statuscode='invalid'"));
		// An invalid status writes no image.
		assertFalse(image.exists());
		List<String> out = host.call("decryptDRMResource", String.format(DRM, "1"));
		assertTrue(out.toString(), has(out, "e.statuscode='valid'") && has(out, "e.filePath='" + image.getPath() + "'"));
		// The decrypted file must match the server's sample byte for byte.
		assertArrayEquals(host.server.drmSample, Files.readAllBytes(image.toPath()));
		assertTrue(has(host.server.analytics, "DRM-SampleContent-Accessed~valid~"));
	}

	@Test
	public void protectionRulesActAndAreCleared() {
		addKeyUser();
		// A rule is an action plus an event name; the event name appears in the message, as in
		// "EVENT: alarm -Rotating Keys.".
		host.server.device(host.deviceId()).rule = new String[] { "ROTATE_KEYS", "alarm" };
		assertTrue(has(host.call("decryptDRMResource", String.format(DRM, "1")), "appmobi.protection.action',true,true);e.success=true;e.message='EVENT: alarm -Rotating Keys.'"));
		// After acting, the plug-in has the server clear the rule, so the next rule starts from
		// null.
		assertNull(host.server.device(host.deviceId()).rule);
		assertEquals("", BravaRaController.sharedController.getToken());
		host.server.device(host.deviceId()).rule = new String[] { "WIPE_APP_DATA", "alarm" };
		assertTrue(has(host.call("decryptDRMResource", String.format(DRM, "1")), "-Wiping Data."));
		// Wiping empties the AES key and deletes the keystore file.
		assertEquals("", BravaRaController.sharedController.getAESKEY());
		assertFalse(new File(host.activity.getFilesDir(), "bs.keystore").exists());
		host.server.device(host.deviceId()).rule = new String[] { "DISABLE_APP", "alarm" };
		assertTrue(has(host.call("decryptDRMResource", String.format(DRM, "1")), "-Disabling App"));
		// Three rules acted, yet the server records two cleanups.
		assertEquals(2, host.server.cleanedActions.size());
	}
}
