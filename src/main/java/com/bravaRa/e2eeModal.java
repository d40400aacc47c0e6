/*
 * Pairs a device id with that device's public key, both as strings.
 */
package com.bravaRa;

public class e2eeModal {

    public String deviceid;
    public String publickey;

}
