/*
 * Checks the building blocks without a host. It covers the JSON parser on a success answer and a
 * rule answer, the config handler's defaults, zip unpacking with and without an AES key, and RSA
 * and AES in Encryptor. The helpers make RSA cipher text and a private key in the forms that
 * Encryptor.decrypt expects.
 */
package com.bravaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the plug-in rests on: the server's answers, the app config, bundles and keys. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Encrypts with the public key using RSA/PKCS1 and returns single-line Base64, the input form
	 * of Encryptor.decrypt.
	 */
	static String rsa(KeyPair pair, String text) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		return Base64.encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	static String privateKey(KeyPair pair) {
		// Base64 of the PKCS8 private key encoding, the key form that Encryptor.decrypt parses.
		return Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
	}

	@Test
	public void parserReadsSuccessFailureAndTheRuleAction() {
		AMCResponse ok = AMJSONParser.getInstance().getParsedData("{\"rtn_code\":\"R000\",\"rtn\":\"ok\",\"message\":"
				+ "\"app is inactive\",\"data\":{\"securitylevel\":\"3\",\"securitytype\":\"LDAP\",\"uidisabled\":true,"
				+ "\"securedataallowed\":false,\"token\":\"t\",\"aeskey\":\"k\",\"aesiv\":\"v\",\"rsaprivatekey\":\"r\"}}");
		assertEquals("ok", ok.result);
		assertTrue(ok.UIDisabled);
		assertFalse(ok.SecureDataAllowed);
		assertEquals("3", ok.SecurityLevel);
		assertEquals("k", ok.keys.aeskey);
		// A missing pushid becomes an empty string rather than null.
		assertEquals("", ok.pushID);
		AMCResponse rule = AMJSONParser.getInstance().getParsedData("{\"rtn_code\":\"R005\",\"rtn\":\"fail\",\"message\":"
				+ "\"m\",\"data\":{\"action\":{\"ActionName\":\"WIPE_APP_DATA\",\"Event\":\"alarm\"}}}");
		assertEquals("fail", rule.result);
		assertFalse(rule.UIDisabled);
		assertEquals("WIPE_APP_DATA", rule.action);
		assertEquals("alarm", rule.event);
	}

	@Test
	public void configHandlerFillsFieldsAndDefaults() throws Exception {
		File config = folder.newFile("appconfig.xml");
		// The file has no PUSH element, no update message and no amazon attribute, so the default
		// for each can be checked.
		Files.write(config.toPath(), ("<CONFIG><APP name=\"a\" release=\"RELEASE\" version=\"3\"/>"
				+ "<UPDATES baseurl=\"http://h/apps/a\" bundle=\"b.zip\" type=\"4\"/>"
				+ "<SERVICES server=\"http://h/s\"/><ANALYTICS server=\"http://h/an\"/></CONFIG>").getBytes());
		javax.xml.parsers.SAXParser parser = javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser();
		CloudAppConfigHandler handler = new CloudAppConfigHandler(config);
		parser.parse(config, handler);
		CloudAppConfigData data = handler.getParsedData();
		assertEquals("a", data.appName);
		assertEquals(3, data.appVersion);
		assertEquals(4, data.updateType);
		assertTrue(data.hasUpdates);
		assertEquals("b.zip", data.bundleName);
		// rootDirectory is the folder that holds the config file.
		assertEquals(folder.getRoot().getPath(), data.rootDirectory);
		assertFalse(data.hasPush);
		assertEquals("", data.updateMessage);
		assertNull(data.amazonServer);
		assertEquals("http://h/an", data.psAnalyticsServer);
	}

	@Test
	public void unpackArchiveDecryptsEntriesWithTheKey() throws Exception {
		String key = Base64.encodeToString(new byte[16], Base64.DEFAULT);
		String iv = Base64.encodeToString(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, Base64.DEFAULT);
		// The entry gets the decoded cipher bytes, so unpackArchive must decrypt them back to the
		// page text inside a subfolder.
		String secret = Encryptor.encyrptUsingAES(key, iv, "<html>new</html>");
		File zip = folder.newFile("b.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("sub/index.html"));
		out.write(Base64.decode(secret, Base64.DEFAULT));
		out.close();
		File dir = folder.newFolder("www");
		FileUtils.unpackArchive(zip, dir, key, iv);
		assertEquals("<html>new</html>", new String(Files.readAllBytes(new File(dir, "sub/index.html").toPath())));
		File plain = folder.newFolder("plain");
		// With an empty key the entry is written unchanged, so its length equals that of the
		// cipher bytes.
		FileUtils.unpackArchive(zip, plain, "", "");
		assertEquals(Base64.decode(secret, Base64.DEFAULT).length, new File(plain, "sub/index.html").length());
	}

	@Test(expected = java.io.IOException.class)
	public void unpackArchiveFailsWithTheWrongKey() throws Exception {
		String key = Base64.encodeToString(new byte[16], Base64.DEFAULT);
		File zip = folder.newFile("b.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("index.html"));
		// Plain text under a key fails decryption, which must surface as an IOException.
		out.write("not encrypted".getBytes());
		out.close();
		FileUtils.unpackArchive(zip, folder.newFolder("www"), key, key);
	}

	@Test
	public void encryptorDecryptsWithThePrivateKeyAndRoundTripsAES() throws Exception {
		KeyPair pair = Encryptor.getRSAPublicKey();
		assertEquals("key text", Encryptor.decrypt(rsa(pair, "key text"), privateKey(pair)));
		// A private key from another pair, or an empty key string, gives the empty string instead
		// of an exception.
		assertEquals("", Encryptor.decrypt(rsa(pair, "key text"), privateKey(Encryptor.getRSAPublicKey())));
		assertEquals("", Encryptor.decrypt("anything", ""));
		String key = Base64.encodeToString(new byte[16], Base64.DEFAULT);
		String sealed = Encryptor.encyrptUsingAES(key, key, "value");
		// The sealed text must not show the plain value, and decrypting with the same key and IV
		// returns it.
		assertFalse(sealed.contains("value"));
		assertEquals("value", Encryptor.decyrptUsingAES(key, key, sealed));
	}
}
