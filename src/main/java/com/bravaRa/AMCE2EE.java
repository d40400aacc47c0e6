/*
 * Serializable record of a shared file's id, sender device, sent date, filename and message.
 */
package com.bravaRa;

import java.io.Serializable;

public class AMCE2EE implements Serializable{

    public String fileid;

    public String senderdeviceid;


    public String sentdate;



    public String filename;

    public String message;
}
