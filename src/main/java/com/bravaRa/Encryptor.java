/*
 * Offers static RSA and AES helpers that all share one encryptor instance.
 */
package com.bravaRa;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Static entry to the crypto that AppMobiEncryptor holds.
 */
public class Encryptor {
	/**
	 * Made once when the class loads and used by every static call.
	 */
	private static final AppMobiEncryptor encryptor = new AppMobiEncryptor();

	/** Decrypts Base64 RSA/PKCS1 data with a Base64 PKCS8 RSA private key; "" when it can't. */
	public static String decrypt(String data, String rsaPrivateKey) {
		try {
			// The key must be Base64 text of PKCS8 bytes; any exception on the way, from bad
			// Base64 to a wrong key, ends in the empty string.
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(rsaPrivateKey, Base64.DEFAULT));
			RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
			return encryptor.decryptwithRSAPrivateKey(data, key);
		} catch (Exception e) {
			return "";
		}
	}

	public static String encyrptUsingAES(String aesKey, String vector, String data) {
		return encryptor.encyrptUsingAES(aesKey, vector, data);
	}

	public static String decyrptUsingAES(String aesKey, String vector, String data) {
		return encryptor.decyrptwithAESKey(aesKey, vector, data);
	}

	/**
	 * Returns a whole key pair, private key included.
	 */
	public static KeyPair getRSAPublicKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return encryptor.getRSAPublicKey();
	}
}
