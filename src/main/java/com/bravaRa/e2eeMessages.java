/*
 * Plain holder for a message or file reference with its AES key, signature, public key and date.
 */
package com.bravaRa;

public class e2eeMessages {

    public String e2eeAeskey;
    public String e2eeSignature;
    public String e2eePublicKey;

    public String e2eeSentdate;



    public String filename;
    public String fileid;

    public String senderdeviceid;
    public String message;
}
