/*
 * Plain holder for an RSA private key and an AES key and IV.
 */
package com.bravaRa;

public class EncryptorKeys {
	
	public String rsaprivatekey;
	public String aeskey;
	public String aesiv;

}
