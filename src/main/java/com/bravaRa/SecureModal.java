/*
 * Gson shape of a list of secure entries, tagged with app name and device id; securedata starts
 * empty, so new instances can be appended to at once.
 */
package com.bravaRa;

import java.util.ArrayList;

public class SecureModal {
	public String appname;
	public String deviceid;
	public String IsMasterData;
	public ArrayList<SecureData> securedata=new ArrayList<SecureData>();  
}
