/*
 * One stored secret: an id, a lookup key, an AES-encrypted value, and a syncStatus that
 * BravaRaSecure sets to 0 while unsynced and to 1 once the server returns ok.
 */
package com.bravaRa;

public class SecureData {

	public String id;
	public String key;
	public String value;
	public int syncStatus;
	
	/**
	 * Decrypts the given AES key and vector with the RSA key, then AES-encrypts data with them.
	 */
	public String getEncryptedText(String data, String key, String vector, String RSAKey) {
		
		String DecryptedKey = Encryptor.decrypt(key,RSAKey);
		String DecryptedVector = Encryptor.decrypt(vector,RSAKey);
		return Encryptor.encyrptUsingAES(DecryptedKey,DecryptedVector,data);
	}
	
	public String getPlainText(String encodedData, String key, String value, String RSAKey) {
		
		// Ignore Key
		return encodedData;
	}
	
}
