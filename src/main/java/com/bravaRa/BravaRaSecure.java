/*
 * Keeps short secret strings on the device, AES-encrypted, in two JSON lists in SharedPreferences:
 * transaction entries under "secure_data" and master entries under "secure_master_data". The
 * constructor loads both lists into SecureModal objects. Each save adds an entry (or, for an
 * existing master key, replaces it), may post it to the server's SaveHashedData endpoint, and
 * writes the whole list back. syncData re-reads both lists from preferences and posts the entries
 * whose syncStatus is 0. A read filters one list by key into the secureData map, which
 * getSecureArray decrypts into an array string. Save, sync and read results go to the page as
 * appMobi.securedata events through the shared controller.
 */
package com.bravaRa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("UseSparseArrays")
public class BravaRaSecure {
	
	Activity activity;
	/**
	 * getSecureData fills this with the entries matching one key, keyed by their id; it stays null
	 * until a read has run, and getSecureArray depends on it.
	 */
	HashMap <String,SecureData>secureData;
	/**
	 * In-memory copies of the persisted transaction and master lists; saves change these and then
	 * write them back whole.
	 */
	private SecureModal secureDataModel;
	private SecureModal secureDataMasterModel;
	private SharedPreferences prefs;
	private String deviceID;
	private String appName;
	
	/**
	 * The activity must be set before getSharedPreferences is called, and prefs must be set before
	 * initialiseSecureModel reads from it.
	 */
	public BravaRaSecure (Activity _activity, String _appName, String _deviceID) {
		this.activity = _activity;
		this.appName = _appName;
		this.prefs = getSharedPreferences();
		this.deviceID = _deviceID;
		initialiseSecureModel();
	}
	
	/**
	 * Private preferences file named by BravaRaController.USER_DEFAULTS; it also holds the
	 * encrypted AES key and IV, the SecureDataAllowed flag and the id counters used below.
	 */
	public SharedPreferences getSharedPreferences() {
		return activity.getSharedPreferences(BravaRaController.USER_DEFAULTS,
				Context.MODE_PRIVATE);
	}

	private void initialiseSecureModel() {
		Gson gson=new Gson();
		String secureData = prefs.getString("secure_data", "");
		String secureMasterData = prefs.getString("secure_master_data", "");
		
		// Missing or blank stored JSON gives a fresh empty model instead of passing blank text to
		// Gson.
		if(secureData.trim().length()==0){
			secureDataModel = new SecureModal();
		}
		else{
			secureDataModel=gson.fromJson(secureData,SecureModal.class);
		}
		if(secureMasterData.trim().length()==0){
			secureDataMasterModel = new SecureModal();
		}
		else{
			secureDataMasterModel=gson.fromJson(secureMasterData,SecureModal.class);
		}
	}
	
	/**
	 * The stored AES key and IV are themselves encrypted, so they are first decrypted with the
	 * server RSA key and then used to AES-decrypt each entry's value.
	 */
	public String getSecureArray() {
		
		String rsaKey = BravaRaController.sharedController.getSeverRSAKey();
	    String AesKey = prefs.getString("_SECURITY_PREFS_AESKEY","");
	    String AesVector = prefs.getString("_SECURITY_PREFS_AESIV","");
	    
	    String DecryptedKey = Encryptor.decrypt(AesKey,rsaKey);
	    String DecryptedVector = Encryptor.decrypt(AesVector,rsaKey);
	    
	    Gson gson = new Gson();
	    StringBuilder notes = new StringBuilder();
	    Set<String> keys = secureData.keySet();
	    for (String key : keys) {
	        SecureData note = secureData.get(key);
	        notes.append("{");
	        notes.append("\"id\":");
	        // The id is appended raw, with no quotes, while key and value go through Gson as
	        // quoted, escaped strings. For example, id 3 and key pin give
	        // {"id":3,"key":"pin",...}.
	        notes.append(note.id);
	        notes.append(",\"key\":");
	        // String.valueOf turns a null key into the text "null" before quoting.
	        notes.append(gson.toJson(String.valueOf(note.key)));
	        notes.append(",\"value\":");
	        notes.append(gson.toJson(String.valueOf(Encryptor.decyrptUsingAES(DecryptedKey,DecryptedVector,note.value))));
	        notes.append("},");
	    }
	    // Every entry is followed by a comma, and the whole string is wrapped as "[" ... "];". So
	    // one entry gives [{...},]; and an empty map gives [];.
	    String js =  "[" + notes.toString() + "];";
		return js;
	}
	
	/*
	 Saves a piece of secure text on the device, as master or transaction data, optionally syncing it to the server*/
	public void saveSecureData(String key, String value, String isMasterData, String isSyncRequired) {
		// A null flag saves nothing and fires no event. A flag of "1" in any case selects the
		// master list, and any other value selects the transaction list.
		if(isMasterData!=null){
			if(isMasterData.equalsIgnoreCase("1")){
				saveSecureMasterData(key,value,isSyncRequired);
			}else{
				saveTransactionData(key,value,isSyncRequired);
			}
		}
	}
	
	private void saveTransactionData(String key, String value, String isSyncRequired) {
		// SecureDataAllowed defaults to false, so until it is set nothing is stored and a failure
		// event is fired.
		boolean IsSecureDataAvailable = prefs.getBoolean("SecureDataAllowed", false);
		HashMap<String,Object> properties = new HashMap<String,Object>();
		
		if(IsSecureDataAvailable){
			
			String rsaKey = BravaRaController.sharedController.getSeverRSAKey();
		    String AesKey = prefs.getString("_SECURITY_PREFS_AESKEY","");
		    String AesVector = prefs.getString("_SECURITY_PREFS_AESIV","");
		    
		    String DecryptedKey = Encryptor.decrypt(AesKey,rsaKey);
		    String DecryptedVector = Encryptor.decrypt(AesVector,rsaKey);
		    String Encryptedvalue = Encryptor.encyrptUsingAES(DecryptedKey,DecryptedVector,value);
		   
			SecureModal modals =  new SecureModal();
			SecureData securedata = new SecureData();
			
			modals.appname = appName;
			modals.deviceid = deviceID;
			// The counter is incremented and committed before the entry is built, so ids start at
			// 1 and keep rising across restarts.
			int id= prefs.getInt("secureIndex", 0);
			id++;
			prefs.edit().putInt("secureIndex", id).commit();
			securedata.id = ""+id;
			securedata.key = key;
			securedata.value = Encryptedvalue;
			modals.securedata.add(securedata);
			
			Gson gson=new Gson();
			// The request body carries only this new entry, not the stored list.
			String json = gson.toJson(modals); 
			
			// isSyncRequired must be non-null here; only "1", in any case, posts to the server.
			if(isSyncRequired.equalsIgnoreCase("1")){
				AMCResponse resp = postSecureEntrytoServer(BravaRaController.sharedController.configData.servicesServer + "/platform/SaveHashedData", json);
				if(resp != null && "ok".equalsIgnoreCase(resp.result)){
					properties.put("success", true);
					properties.put("message", "Secure data saved on device and synced to server");
					securedata.syncStatus = 1;
				}
				else{
					properties.put("success", true);
					properties.put("message", "Secure data saved to device");
					securedata.syncStatus = 0 ;
				}
			}else{
				properties.put("success", true);
				securedata.syncStatus = 0 ;
				properties.put("message", "Secure data saved to device");
			}
			secureDataModel.appname = appName;
			secureDataModel.deviceid = deviceID;
			// The new entry joins the in-memory list, and the whole list is committed under
			// secure_data.
			secureDataModel.securedata.add(securedata);
			String Modaljson = gson.toJson(secureDataModel);
			prefs.edit().putString("secure_data", Modaljson).commit();
		}else{
			properties.put("success", false);
			properties.put("message", "Secure storage not avaliable");
		}
		AppMobiEvent event = new AppMobiEvent("appMobi.securedata.save",properties);
		BravaRaController.sharedController.fireJSEvent(event);
	}
	
	public void sync() {
		
		syncData();
	}
	
	private void syncData() {
		
		// Same SecureDataAllowed gate as saving.
		boolean IsSecureDataAvailable = prefs.getBoolean("SecureDataAllowed", false);
		
		if(IsSecureDataAvailable)
		{
			Gson gson=new Gson();
			String jsonTransData = prefs.getString("secure_data", "");
			String jsonMasterData = prefs.getString("secure_master_data", "");
			// Both lists are read from preferences, not from the in-memory models. Gson returns
			// null for an empty stored string, which skips that list's branch and its event.
			final SecureModal Transobj = gson.fromJson(jsonTransData,SecureModal.class);
			final SecureModal Masterobj = gson.fromJson(jsonMasterData,SecureModal.class);
			
			if(Transobj!=null)
			{
				HashMap<String,Object> properties = new HashMap<String,Object>();
				
				ArrayList<SecureData> mArrTransSecure = Transobj.securedata;
				SecureModal TransModal =  new SecureModal();
				ArrayList<Integer> Secureindex= new ArrayList<Integer>();
				Secureindex.clear();
				
				// Collects every entry with syncStatus 0; Secureindex only supplies the count for
				// the message. For example, statuses [1,0,0] post two entries and report 2.
				for(int i =0;i<mArrTransSecure.size();i++){
					if(mArrTransSecure.get(i).syncStatus==0){
						SecureData data = mArrTransSecure.get(i);
						TransModal.securedata.add(data);
						Secureindex.add(i);
					}
			    }
				if(TransModal.securedata.size()>0){
						TransModal.appname=appName;
						TransModal.deviceid=deviceID;
						String jsonp = gson.toJson(TransModal);
						AMCResponse response = postSecureEntrytoServer(BravaRaController.sharedController.configData.servicesServer + "/platform/SaveHashedData", jsonp);
						// Here the result must be exactly "ok", while saves compare ignoring case.
						if(response != null && "ok".equals(response.result)){
							// The full stored list is passed, not just the posted entries, so
							// every entry ends with syncStatus 1 and replaces the in-memory list.
							processEnteries(mArrTransSecure);
							properties.put("success", "true");
							properties.put("message", "successfully synced "+Secureindex.size()+" Transaction data enteries on server");
						}else{
							properties.put("success", "false");
							properties.put("message", "failure in updating records to the server");
						}
				}else{
						properties.put("success", "true");
						properties.put("message", "All Transaction data enteries are already processed");
				}
				AppMobiEvent event = new AppMobiEvent("appMobi.securedata.sync",properties);
				BravaRaController.sharedController.fireJSEvent(event);
			}
			
			// Mirrors the transaction branch for the master list, so a call with both lists stored
			// fires two sync events.
			if(Masterobj!=null){
				
				HashMap<String,Object> properties = new HashMap<String,Object>();
				ArrayList<SecureData> mArrMasterSecure = Masterobj.securedata;
				SecureModal MasterModal =  new SecureModal();
				ArrayList<Integer> Masterindex= new ArrayList<Integer>();
				Masterindex.clear();
				
				for(int i =0;i<mArrMasterSecure.size();i++){
					if(mArrMasterSecure.get(i).syncStatus==0){
						SecureData data = mArrMasterSecure.get(i);
						MasterModal.securedata.add(data);
						Masterindex.add(i);
					}
			    }
				if(MasterModal.securedata.size()>0){
						MasterModal.appname=appName;
						MasterModal.deviceid=deviceID;
						String jsonp = gson.toJson(MasterModal);
						AMCResponse response = postSecureEntrytoServer(BravaRaController.sharedController.configData.servicesServer + "/platform/SaveHashedData", jsonp);
						if(response != null && "ok".equals(response.result)){
							processMasterEnteries(mArrMasterSecure);
							properties.put("success", "true");
							properties.put("message", "successfully synced "+Masterindex.size()+" master data enteries on server");
						}else{
							properties.put("success", "false");
							properties.put("message", "failure in updating records to the server");
						}
				}else{
						properties.put("success", "true");
						properties.put("message", "All Master data enteries are already processed");
				}

				AppMobiEvent event = new AppMobiEvent("appMobi.securedata.sync",properties);
				BravaRaController.sharedController.fireJSEvent(event);
			}
		}
		else{
			HashMap<String,Object> properties = new HashMap<String,Object>();
			properties.put("success", false);
			properties.put("message", "Secure storage not avaliable");
			AppMobiEvent event = new AppMobiEvent("appMobi.securedata.sync",properties);
			BravaRaController.sharedController.fireJSEvent(event);
		}
	}

	/**
	 * Clears the in-memory transaction list, refills it with the given entry objects, each set to
	 * syncStatus 1, and commits the result as JSON.
	 */
	public void processEnteries(ArrayList<SecureData> data) {
		SecureData sdata = new SecureData(); 
		secureDataModel.securedata.clear();
		for(int i=0 ;i<data.size();i++){
			sdata = data.get(i);
			sdata.syncStatus = 1;
			secureDataModel.securedata.add(sdata);
		}
		Gson gson=new Gson();
		String json = gson.toJson(secureDataModel);
		prefs.edit().putString("secure_data", json).commit();
	}
	
	/**
	 * Same as processEnteries, but for the master list and the secure_master_data preference.
	 */
	public void processMasterEnteries(ArrayList<SecureData> data) {
		SecureData sdata = new SecureData(); 
		secureDataMasterModel.securedata.clear();
		for(int i=0 ;i<data.size();i++){
			sdata = data.get(i);
			sdata.syncStatus = 1;
			secureDataMasterModel.securedata.add(sdata);
		}
		Gson gson=new Gson();
		String json = gson.toJson(secureDataMasterModel);
		prefs.edit().putString("secure_master_data", json).commit();
	}

	// Reading the Data
	public void readSecureData(String key, String MasterData) {
		
		boolean isMasterData;
		// MasterData must not be null; only an exact "1" selects the master list, unlike
		// saveSecureData, which ignores case.
		if(MasterData.equals("1")){
			isMasterData = true;	
		}else{
			isMasterData = false;
		}
		getSecureData(key,isMasterData);
	}
	
	private void getSecureData(String key, boolean isMasterData) {
		SecureData sdata = new SecureData();
		// A new map is made on every call, so only the latest key's matches are kept.
		secureData=new HashMap<String, SecureData>();
		SecureModal modal;
		if(isMasterData==false){
			modal = secureDataModel;
		}else{
			modal = secureDataMasterModel;
		}
		
		for(int i= 0 ; i < modal.securedata.size() ; i++){
			sdata = modal.securedata.get(i);
			// Matching here is exact and case-sensitive against the trimmed key, while master
			// saves find existing keys ignoring case.
			if(sdata.key.equals(key.trim())){
				secureData.put(sdata.id, sdata);
			}
		}
		
		HashMap<String,Object> properties = new HashMap<String,Object>();
		// The decrypted array string is sent under BravaRa.securedData, and success is reported
		// even when nothing matched.
		properties.put("BravaRa.securedData", getSecureArray());
		properties.put("message", "successfully refreshed");
		properties.put("success", true);
		AppMobiEvent event = new AppMobiEvent("appMobi.securedata.read",properties);
		BravaRaController.sharedController.fireJSEvent(event);
		}
	
	/**
	 * Posts the JSON with a token header from the controller. Returns the parsed AMCResponse, or
	 * null when there is no content or when any exception is caught and logged.
	 */
	public AMCResponse postSecureEntrytoServer(String urlString,String strData) {
		
		InputStream is = null;
		String result = "";
		AMCResponse data = null;
		try{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlString);
		StringEntity se = new StringEntity(strData); 
		httpPost.setEntity(se);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");
		httpPost.setHeader("token", BravaRaController.sharedController.getToken());
		HttpResponse httpResponse = httpclient.execute(httpPost);
		HttpEntity httpEntity = httpResponse.getEntity();
		is = httpEntity.getContent();
		
		if (is != null) {
			result = convertStreamToString(is);
			AMJSONParser parser = AMJSONParser.getInstance();
			data = parser.getParsedData(result);
		}
	}
	 catch(Exception e){
		 Log.e("error" ,"AppConfig Parsing Error w/ url: " +urlString, e);
		}
		return data;
	}
	
	/**
	 * Joins the lines with "\n", so the text ends with a newline. The stream is closed, and on a
	 * read error the text read so far is returned.
	 */
	private static String convertStreamToString(InputStream is) {
	     
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}	
	
	private void saveSecureMasterData(String key, String value, String isSyncRequired) {
		
		boolean IsSecureDataAvailable = prefs.getBoolean("SecureDataAllowed", false);
		// When SecureDataAllowed is false, nothing is saved and, unlike transaction saves, no
		// event fires.
		if(IsSecureDataAvailable){
			
			// Master ids come from their own counter, secureMasterIndex, separate from transaction
			// ids.
			int secureDataUniqueID= prefs.getInt("secureMasterIndex", 0);
			secureDataUniqueID++;
			prefs.edit().putInt("secureMasterIndex", secureDataUniqueID).commit();
			SecureData securedata = new SecureData();
			SecureModal model = new SecureModal();
			
			model.appname = appName;
			model.deviceid = deviceID;
			securedata.id = ""+secureDataUniqueID;
			securedata.key = key;
			
			// The AES key, IV and RSA key come from the controller, and
			// SecureData.getEncryptedText decrypts the key and IV before encrypting.
			String encryptedValue = securedata.getEncryptedText(value, BravaRaController.sharedController.getAESKEY(), BravaRaController.sharedController.getvector(), BravaRaController.sharedController.getSeverRSAKey());
			securedata.value = encryptedValue;
			model.securedata.add(securedata);
			
			Gson gson=new Gson();
			String json = gson.toJson(model);
			HashMap<String,Object> properties = new HashMap<String,Object>();
			
			// When the post is skipped, fails or is not ok, success and message stay unset here
			// and are filled in below.
			if(isSyncRequired.equalsIgnoreCase("1")){
				AMCResponse resp = postSecureEntrytoServer(BravaRaController.sharedController.configData.servicesServer + "/platform/SaveHashedData", json);
				if(resp != null && "ok".equalsIgnoreCase(resp.result)){
					properties.put("success", true);
					properties.put("message", "Secure data saved on device and synced to server");
					securedata.syncStatus = 1;
				}
			}
			
			// For an existing key (ignoring case), the entry the map visits last is updated. It is
			// removed from its position and appended, so it moves to the end and keeps its old id.
			// For example, [a,b,c] saving b gives [a,c,b].
			boolean isKeyExists = checkKeyAlreadyExists(key);
			SecureData data = null;
			int position = 0;
			if(isKeyExists){
			HashMap<Integer,SecureData> dataForKey = getDataForKey(key);
			
			for(Map.Entry<Integer, SecureData> e : dataForKey.entrySet()){
				position = e.getKey();
				data = e.getValue();
			}
				// The stored key takes the casing of the new call, and syncStatus copies the
				// result of this save's post.
				data.key= securedata.key;
				data.value = encryptedValue;
				data.syncStatus = securedata.syncStatus;
				secureDataMasterModel.securedata.remove(position);
				secureDataMasterModel.securedata.add(data);
				
				properties.put("success", true);
				// A save that did sync keeps the message set after the post.
				if(data.syncStatus==0){
					properties.put("message", "Secure Master data saved to device");
				}
			}else{
				
					secureDataMasterModel.securedata.add(securedata);
					properties.put("success", true);
					if(securedata.syncStatus==0){
						properties.put("message", "Secure Master data saved to device");
					}
				
			}
			secureDataMasterModel.appname = appName;
			secureDataMasterModel.deviceid = deviceID;
			
			String masterdata = gson.toJson(secureDataMasterModel);
			// apply writes in the background, while the other writes in this class use commit.
			prefs.edit().putString("secure_master_data", masterdata).apply();
			AppMobiEvent event = new AppMobiEvent("appMobi.securedata.save",properties);
			BravaRaController.sharedController.fireJSEvent(event);	
			}
	}

	/**
	 * Case-insensitive search of the master list, matching getDataForKey.
	 */
	private boolean checkKeyAlreadyExists(String key) {
				
				for(int i=0; i < secureDataMasterModel.securedata.size() ;i++){
					
					if(secureDataMasterModel.securedata.get(i).key.equalsIgnoreCase(key)){
						return true;
					}
				}
				 return false;
			}
	
	/**
	 * Maps each list index to its entry for every case-insensitive key match; the caller keeps
	 * whichever entry the iteration reaches last.
	 */
	private HashMap<Integer,SecureData> getDataForKey(String key){
		SecureData securedata = null;
		int position = 0;
		HashMap<Integer,SecureData> KeyData = new HashMap<Integer,SecureData>();
		for(int i=0; i < secureDataMasterModel.securedata.size() ;i++){
			
			if(secureDataMasterModel.securedata.get(i).key.equalsIgnoreCase(key)){
				securedata = secureDataMasterModel.securedata.get(i);
				position = i;
				KeyData.put(position, securedata);
			}
		}
		return KeyData;
	}
}
