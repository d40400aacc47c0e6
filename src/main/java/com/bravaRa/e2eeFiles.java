/*
 * Plain holder for a file's AES key, signature, path, sender device and sender public key.
 */
package com.bravaRa;

public class e2eeFiles {

    public String aeskey;

    public String signature;
    public String filepath;
    public String senderdeviceid;
    public String senderPublicKey;

}
