/*
 * Keeps RSA private keys in a shared in-memory KeyStore that is saved to an app-private file, and
 * combines those keys with AES-CBC to encrypt and decrypt strings and files. init must run first:
 * it sets the device key, which doubles as the keystore file password, and creates the shared
 * store. The store methods add entries under "server-private" and "device-private".
 * saveKeyStoretoFile writes the store out, and getRSAKeywithAlias reloads the file before each
 * lookup. getToken RSA-unwraps an AES key and IV kept in SharedPreferences, then AES-decrypts the
 * stored token. The two public-key methods go the other way: they wrap a fresh AES key and IV for
 * a recipient and sign the ciphertext with the device key.
 */
package com.bravaRa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.LOG;

class AppMobiEncryptor {

	/**
	 * Shared singleton set by init; getToken and the public-key methods call through it rather
	 * than through this.
	 */
	public static AppMobiEncryptor encryptor = null;
	/**
	 * Preference key for the Base64, AES-encrypted token that getToken reads.
	 */
	private final String SECURITY_TOKEN = "_SECURITY_PREFS_TOKEN";
	/**
	 * Preference keys for the RSA-wrapped, Base64 AES key and IV that getToken unwraps before
	 * decrypting the token.
	 */
	private static final String SECURITY_AESKEY = "_SECURITY_PREFS_AESKEY";
	private static final String SECURITY_AESIV = "_SECURITY_PREFS_AESIV";
	/**
	 * Set by storeServerPrivateRSAKeyInKeychain; later reads of the server key go through keyStore
	 * instead.
	 */
	private RSAPrivateKey serverPrivateKey;
	/**
	 * Static, so every init call replaces it even when the singleton already exists; it is the
	 * password for both storing and loading bs.keystore, so it must match between save and load.
	 */
	private static String mstrDeviceKey;
	
	/**
	 * Created by the first init and shared by all instances; getRSAKeywithAlias replaces its
	 * contents with the file's on every call.
	 */
	static KeyStore keyStore;
	/**
	 * Holds the key most recently returned by getRSAKeywithAlias.
	 */
	private RSAPrivateKey key;
	
	/**
	 * Synchronized so two first calls cannot both build an instance. The device key is replaced on
	 * every call, but the KeyStore is created and loaded only on the first. If creation or loading
	 * throws, the error is only printed, and later setKeyEntry calls then fail with
	 * KeyStoreException.
	 */
	public static synchronized AppMobiEncryptor init(String strDeviceKey){
		mstrDeviceKey = strDeviceKey;
		if (encryptor == null) {
			encryptor = new AppMobiEncryptor();
			try {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// A KeyStore must be loaded before use; load(null) starts it empty.
				keyStore.load(null);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return encryptor;
	}
	
	@SuppressLint("TrulyRandom")
	public KeyPair getRSAPublicKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		KeyPairGenerator kg = null;
		try {
			kg = KeyPairGenerator.getInstance("RSA", "BC");
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		kg.initialize(1024);
		return kg.genKeyPair();
	}
	
	/**
	 * Expects Base64 of a PKCS#8 DER-encoded RSA private key. Keeps the parsed key in
	 * serverPrivateKey and adds it to keyStore under "server-private" with no entry password. Any
	 * exception is swallowed, because the catch only reads the message. The entry reaches disk
	 * only after saveKeyStoretoFile.
	 */
	public void storeServerPrivateRSAKeyInKeychain(String _serverKey){
		
		byte[] key = Base64.decode(_serverKey, Base64.DEFAULT);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);

		try {
			KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
			serverPrivateKey = (RSAPrivateKey) kf.generatePrivate(keySpec);
			
			// setKeyEntry requires a certificate chain with a private key; the chain used is the
			// default trust manager's accepted issuers.
			keyStore.setKeyEntry("server-private", serverPrivateKey, null, generateCertificateForKey().getAcceptedIssuers());
		
		} catch (Exception e) {
			e.getLocalizedMessage();
		}
	}

	/**
	 * Same scheme as the server key, under "device-private", the alias the public-key methods sign
	 * with.
	 */
	public void storeDevicePrivateKeyInKeychain(RSAPrivateKey privateKey){
		try {
			keyStore.setKeyEntry("device-private", privateKey, null, generateCertificateForKey().getAcceptedIssuers());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Issues no certificate. It initialises the default TrustManagerFactory with a null KeyStore,
	 * which selects the platform's default trust anchors, and returns the first manager cast to
	 * X509TrustManager. It returns null if the factory fails, and callers calling
	 * getAcceptedIssuers on it then throw.
	 */
	private X509TrustManager generateCertificateForKey(){
		
		X509TrustManager xtm = null;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tmf.init((KeyStore)null);
			xtm = (X509TrustManager)tmf.getTrustManagers()[0];
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		
		return xtm;
	}
	
	/**
	 * Writes the whole keyStore to the app-private file "bs.keystore", replacing any earlier
	 * contents, locked with mstrDeviceKey. init must have set a non-null device key first.
	 */
	public void saveKeyStoretoFile(Context context){
		
		try (FileOutputStream fos = context.openFileOutput("bs.keystore", Context.MODE_PRIVATE)) {
			keyStore.store(fos, mstrDeviceKey.toCharArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads keyStore from bs.keystore on every call, so in-memory entries not yet saved are
	 * dropped, then returns the key under alias. It returns null when the file is missing, since
	 * FileNotFoundException is an IOException, when the password is wrong, when any listed error
	 * occurs, or when the alias is absent.
	 */
	public synchronized RSAPrivateKey getRSAKeywithAlias(Context context, String alias){
		
		try (FileInputStream fis = context.getApplicationContext().openFileInput("bs.keystore")) {
			keyStore.load(fis, mstrDeviceKey.toCharArray());
			
			// Entries were stored with a null password, so they are read back with null.
			key = (RSAPrivateKey)keyStore.getKey(alias, null);
			return key;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Base64-decodes data, decrypts it with RSA PKCS#1 v1.5, and turns the plaintext into a String
	 * using the platform default charset. It returns "" when privateKey is null or decryption
	 * fails; getToken treats "" as failure.
	 */
	public String decryptwithRSAPrivateKey(String data, RSAPrivateKey privateKey){
		
		String decryptedText = "";
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			
			if(privateKey != null){
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				byte[] bytedata = Base64.decode(data, Base64.DEFAULT);
				byte[] decryptedBytes = cipher.doFinal(bytedata);
				decryptedText = new String(decryptedBytes);
				
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}catch (BadPaddingException e) {
			e.printStackTrace();
		}
		catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		return decryptedText;
	}
	
	/**
	 * All three inputs are Base64. The decoded key length picks the AES size (16, 24 or 32 bytes),
	 * the IV must decode to 16 bytes, and data is the ciphertext. On a caught crypto error it
	 * returns data unchanged, still encrypted, rather than null.
	 */
	public String decyrptwithAESKey(String AESKey, String Vector, String data) {
		byte[] bytekey = Base64.decode(AESKey, Base64.DEFAULT);
		// byte[].toString gives the array's type and hash, not the key bytes.
		Log.v("message","" + bytekey.toString());
		SecretKeySpec specs = new SecretKeySpec(bytekey, "AES");
		// Decoding the string's bytes gives the same result as decoding the string itself.
		byte[] iv = Base64.decode(Vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(iv);

		Cipher dCipher;
		try {
			dCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			dCipher.init(Cipher.DECRYPT_MODE, specs, vect);
			byte[] databytes = Base64.decode(data.getBytes(), Base64.DEFAULT);
			byte[] b = dCipher.doFinal(databytes);
			return new String(b);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Mirrors decyrptwithAESKey. It encrypts data's default-charset bytes and returns Base64 text;
	 * Base64.DEFAULT adds line breaks, including a trailing newline. It returns "" on any failure,
	 * including invalid Base64, which the outer catch takes.
	 */
	public String encyrptUsingAES(String AESKey, String Vector, String data) {
		try {
			
			byte[] bytekey = Base64.decode(AESKey, Base64.DEFAULT);
			SecretKeySpec specs = new SecretKeySpec(bytekey, "AES");
			byte[] iv = Base64.decode(Vector.getBytes(), Base64.DEFAULT);
			IvParameterSpec vect = new IvParameterSpec(iv);
			
			try { 
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, specs, vect);
				// PKCS5 always adds padding: a 5-byte input becomes one 16-byte block, and a
				// 16-byte input becomes 32 bytes.
				byte[] b = cipher.doFinal(data.getBytes());
				return Base64.encodeToString(b, Base64.DEFAULT);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Decrypts the file in place, then strips a trailing ".enc", so /x/a.txt.enc becomes /x/a.txt.
	 * It returns true only when the rename succeeds. Contents are rewritten before the rename, so
	 * false can still mean the data was decrypted.
	 */
	public boolean decryptFilewithAES(File file , String AESKey, String vector){
		boolean isSuccessfulDecrytion = false;
		try {
			
			byte[] bytekey = Base64.decode(AESKey, Base64.DEFAULT);
			SecretKeySpec specs = new SecretKeySpec(bytekey, "AES");
			
			byte[] iv = Base64.decode(vector.getBytes(), Base64.DEFAULT);
			IvParameterSpec vect = new IvParameterSpec(iv);
	 
			try { 
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, specs, vect);
				
				// The whole file is held in memory twice, as input and output, and the int cast
				// limits the size to what an array can hold.
				byte[] inputBytes = new byte[(int) file.length()];
				try (FileInputStream inputStream = new FileInputStream(file)) {
					inputStream.read(inputBytes);
				}
	 
				// A wrong key or damaged data throws BadPaddingException here, before the file is
				// opened for writing, so the file stays as it was.
				byte[] outputBytes = cipher.doFinal(inputBytes);
				
				// Opening the stream truncates the file; until the write completes, the original
				// contents are gone.
				try (FileOutputStream outputStream = new FileOutputStream(file)) {
					outputStream.write(outputBytes);
				}
				
				// Drop the ".enc" marker from the decrypted file's name
				File newfile = new File(file.getAbsolutePath().replaceAll("\\.enc$", ""));
				isSuccessfulDecrytion = file.renameTo(newfile);
	 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				isSuccessfulDecrytion = false;
			} catch (IOException e) {
				e.printStackTrace();
				isSuccessfulDecrytion = false;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				isSuccessfulDecrytion = false;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				isSuccessfulDecrytion = false;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				isSuccessfulDecrytion = false;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				isSuccessfulDecrytion = false;
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
				isSuccessfulDecrytion = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccessfulDecrytion;
	}
	
	/**
	 * Same in-place encryption as encryptwithAES, but it keeps the file name and reports no
	 * result. Invalid Base64 in AESKey or vector throws IllegalArgumentException to the caller,
	 * because decoding happens outside the try.
	 */
	public void encryptFilewithAES(File file , String AESKey, String vector){
		
		byte[] bytekey = Base64.decode(AESKey, Base64.DEFAULT);
		SecretKeySpec specs = new SecretKeySpec(bytekey, "AES");
		
		byte[] iv = Base64.decode(vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(iv);
 
		try { 
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, specs, vect);
			
			byte[] inputBytes = new byte[(int) file.length()];
			try (FileInputStream inputStream = new FileInputStream(file)) {
				inputStream.read(inputBytes);
			}
 
			byte[] outputBytes = cipher.doFinal(inputBytes);
			
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(outputBytes);
			}
 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Encrypts in place and appends ".enc" (a.txt becomes a.txt.enc), the suffix
	 * decryptFilewithAES strips. It returns true only when both the write and the rename succeed.
	 */
	public boolean encryptwithAES(File file , String AESKey, String vector){
		boolean isSuccessfulEncrytion = false;
		byte[] bytekey = Base64.decode(AESKey, Base64.DEFAULT);
		SecretKeySpec specs = new SecretKeySpec(bytekey, "AES");
		
		byte[] iv = Base64.decode(vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(iv);
 
		try { 
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, specs, vect);
			
			byte[] inputBytes = new byte[(int) file.length()];
			try (FileInputStream inputStream = new FileInputStream(file)) {
				inputStream.read(inputBytes);
			}
 
			byte[] outputBytes = cipher.doFinal(inputBytes);
			
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(outputBytes);
			}
			
			File newfile = new File(file.getAbsolutePath().concat(".enc"));
			isSuccessfulEncrytion = file.renameTo(newfile);
 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		} catch (IOException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			isSuccessfulEncrytion = false;
		}
		return isSuccessfulEncrytion;
	}
	
	/**
	 * Needs the saved keystore to hold "server-private" and prefs to hold the wrapped key and IV.
	 * It returns null when unwrapping the key yields "", which happens when the key, the
	 * preferences or decryption is missing or fails. Otherwise it returns decyrptwithAESKey's
	 * result, which is the still-encrypted token if the AES step fails.
	 */
	public String getToken(Context context, SharedPreferences prefs){
		
		RSAPrivateKey serverKey = encryptor.getRSAKeywithAlias(context, "server-private");
		
		String AesKey = prefs.getString(SECURITY_AESKEY, "");
		String AesVector = prefs.getString(SECURITY_AESIV, "");
		
		// The unwrapped strings must themselves be Base64 text, since decyrptwithAESKey decodes
		// them again.
		String DecryptedKey = encryptor.decryptwithRSAPrivateKey(AesKey, serverKey);
		String DecryptedVector = encryptor.decryptwithRSAPrivateKey(AesVector, serverKey);
		
		String token = prefs.getString(SECURITY_TOKEN, "");
		// A non-empty string always has a non-empty byte array, so this is an emptiness test on
		// DecryptedKey.
		byte[] keyarray = DecryptedKey.getBytes();
		
		if(keyarray.length > 0){
			return encryptor.decyrptwithAESKey(DecryptedKey, DecryptedVector, token);
		}
		return null;
	}
	
	
	/**
	 * Encrypts the file in place with a fresh 256-bit AES key and random IV, RSA-wraps both with
	 * the recipient's Base64 X.509 public key, and signs the ciphertext with SHA256withRSA using
	 * the device key. It returns a map with "aeskey" and "signature". On any caught failure the
	 * map is empty and an app event is logged, with a category naming the kind of failure.
	 */
	public HashMap<String,String> encryptFilewithPublicKey(Context context , File file, String publicKey){
		
		HashMap<String,String> properties = new HashMap<String,String>();
		
		boolean isFileExists = file.exists();
		LOG.v("message", "" + isFileExists);
		
		PublicKey pubKey = null;
		IvParameterSpec ivSpec = null;
		SecretKeySpec sks = null;
		 
		try {
			
			SecureRandom sr = new SecureRandom();
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(256, sr);
			sks = new SecretKeySpec((kg.generateKey()).getEncoded(), "AES");
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			SecureRandom randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");
			// The AES block size is 16, so the IV is 16 bytes.
			byte[] iv = new byte[cipher.getBlockSize()];
			randomSecureRandom.nextBytes(iv);
			ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, sks, ivSpec);
			
			byte[] fileBytes = FileUtils.convertFileToByteArray(file);
			byte[] outputBytes = cipher.doFinal(fileBytes);
			
			byte[] publicBytes = Base64.decode(publicKey, Base64.DEFAULT);
			
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
		
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			pubKey = keyFactory.generatePublic(keySpec);
			
			// The AES key and IV are each wrapped with the recipient's RSA public key
			Cipher AEScipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			AEScipher.init(Cipher.ENCRYPT_MODE, pubKey);
			// A 32-byte key easily fits one PKCS#1 block; for example, a 2048-bit RSA key allows
			// up to 245 bytes.
			byte[] secret = AEScipher.doFinal(sks.getEncoded());
			String base64String = Base64.encodeToString(secret, Base64.DEFAULT);
			
			AEScipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] vectorSecret = AEScipher.doFinal(ivSpec.getIV());
			String vectorBase64 = Base64.encodeToString(vectorSecret, Base64.DEFAULT);
			
			Signature sig = Signature.getInstance("SHA256withRSA");
			// This reloads the keystore from disk. If it returns null, initSign throws
			// InvalidKeyException, which is logged as E2EEIncorrectKeys and leaves the map empty.
			PrivateKey privateKey = encryptor.getRSAKeywithAlias(BravaRaController.sharedController.activity, "device-private");
			sig.initSign(privateKey);
			
			// The signature covers only the ciphertext, not the wrapped key or IV.
			sig.update(outputBytes);
			byte[] signature = sig.sign();
			String sign = Base64.encodeToString(signature, Base64.DEFAULT);
			
			// the file is overwritten only once its key and signature are made, so a failure leaves it as it was
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(outputBytes);
			}
			
			// "~~" never occurs in Base64, so a receiver can split the value there. Each part ends
			// with the newline Base64.DEFAULT appends.
			properties.put("aeskey", base64String + "~~" + vectorBase64);
			properties.put("signature", sign);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","file~" + e.getMessage());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","file~" + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEKeysFailure","file~" + e.getMessage());
		} catch (BadPaddingException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEKeysFailure","file~" + e.getMessage());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEIncorrectKeys","file~" + e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","file~" + e.getMessage());
		} catch (SignatureException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","file~" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEIncorrectKeys","file~" + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","file~" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","file~" + e.getMessage());
		} 
		
		return properties;
	}
	
	
	/**
	 * Same hybrid scheme as encryptFilewithPublicKey, applied to a string in its default-charset
	 * bytes. It also returns "message" holding the Base64 ciphertext, and on failure returns an
	 * empty map. InvalidAlgorithmParameterException is only printed, with no app event.
	 */
	public HashMap<String,String> encryptMessagewithPublicKey(Context context , String message, String publicKey){
		
		HashMap<String,String> properties = new HashMap<String,String>();
		
		PublicKey pubKey = null;
		IvParameterSpec ivSpec = null;
		SecretKeySpec sks = null;
		
		try {
			SecureRandom sr = new SecureRandom();
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(256, sr);
			sks = new SecretKeySpec((kg.generateKey()).getEncoded(), "AES");
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			SecureRandom randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");
			byte[] iv = new byte[cipher.getBlockSize()];
			randomSecureRandom.nextBytes(iv);
			ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, sks, ivSpec);
			
			byte[] msgBytes = message.getBytes();
			
			byte[] outputBytes = cipher.doFinal(msgBytes);
			String encMsg = Base64.encodeToString(outputBytes, Base64.DEFAULT);
			
			byte[] publicBytes = Base64.decode(publicKey, Base64.DEFAULT);
			
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			pubKey = keyFactory.generatePublic(keySpec);
			
			Cipher AEScipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			AEScipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] secret = AEScipher.doFinal(sks.getEncoded());
			String base64String = Base64.encodeToString(secret, Base64.DEFAULT);

			AEScipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] vectorSecret = AEScipher.doFinal(ivSpec.getIV());
			String vectorBase64 = Base64.encodeToString(vectorSecret, Base64.DEFAULT);

			Signature sig = Signature.getInstance("SHA256withRSA");
			// A null key here makes initSign throw InvalidKeyException, which this method logs as
			// E2EEKeysFailure, unlike the file method.
			PrivateKey privateKey = encryptor.getRSAKeywithAlias(BravaRaController.sharedController.activity, "device-private");
			
			sig.initSign(privateKey);
			
			sig.update(outputBytes);
			
			byte[] signature = sig.sign();
			String sign = Base64.encodeToString(signature, Base64.DEFAULT);
			
			properties.put("aeskey", base64String + "~~" + vectorBase64);
			properties.put("signature", sign);
			properties.put("message", encMsg);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","message~" + e.getMessage());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEKeysFailure","message~" + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEKeysFailure","message~" + e.getMessage());		
		} catch (BadPaddingException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEKeysFailure","message~" + e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","message~" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEIncorrectKeys","message~" + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEKeysFailure","message~" + e.getMessage());
		} catch (SignatureException e) {
			e.printStackTrace();
			BravaRaController.sharedController.logAppEvent("E2EEEncryptionFailure","message~" + e.getMessage());
		}
		
		return properties;
	}
	
	// Seed material: 20 random characters followed by the current date and time
	private String generateRandomString() {
	    // 62 characters: indices 0–25 lowercase, 26–51 uppercase, 52–61 digits.
	    String SALTCHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	    StringBuilder salt = new StringBuilder();
	    Random rnd = new SecureRandom();
	    while (salt.length() < 20) {
	        // nextFloat is in [0,1), so index runs from 0 to 61; for example, 0.5 gives 31, which
	        // is 'F'.
	        int index = (int) (rnd.nextFloat() * SALTCHARS.length());
	        salt.append(SALTCHARS.charAt(index));
	    }
	    Calendar c = Calendar.getInstance();
	    
	    String yy = "" + c.get(Calendar.YEAR);
	    // MONTH is zero-based, and no field is zero-padded, so month 1 day 12 and month 11 day 2
	    // both append "112".
	    String mm = "" + c.get(Calendar.MONTH);
	    String dd = "" + c.get(Calendar.DAY_OF_MONTH);
	    
	    String hour = "" +  c.get(Calendar.HOUR_OF_DAY);
	    String min = "" + c.get(Calendar.MINUTE);
	    
	    String saltStr = salt.toString().concat(yy + mm + dd + hour + min);
	    return saltStr;

	}
}
