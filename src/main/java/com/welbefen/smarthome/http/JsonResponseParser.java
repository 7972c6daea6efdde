/*
 * Turns the server's JSON replies into Respones objects and converts other objects to and from
 * JSON with Gson, through one shared instance.
 */
package com.welbefen.smarthome.http;

import com.google.gson.Gson;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON replies of the server.
 */
public class JsonResponseParser {

	
	private JsonResponseParser() {
		
	}
	
	/**
	 * The JVM creates INSTANCE once, on the first getInstance call, and class initialisation makes
	 * that creation thread-safe.
	 */
	private static class SingletonHolder{
		private static final JsonResponseParser INSTANCE=new JsonResponseParser();
	}
	
	public static JsonResponseParser getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	
	/**
	 * Converts JSON to an object of the given class.
	 */
	public <T> Object parseJson(String json,Class<T> clazz){
		Gson gson=new Gson();
		return gson.fromJson(json, clazz);
	}
	
	
	public <T>  Respones<T> decodeResponse(String json,Class<T> clazz){
		return parseResponse(json, clazz);
	}
	
	 
	/**
	 * Reads a reply; data only when status is true. Null for null or empty json.
	 */
	public <T> Respones<T> parseResponse(String json,Class<T> clazz){
		if(json == null || json.equals(""))
			return null;
		Respones<T> resp=new Respones<T>();
		String data = null;
		
		Gson gson=new Gson();
		try {
			
			JSONObject jsonObject = new JSONObject(json);
			// A missing msg, code or status key throws, leaving the fields read before it set.
			resp.setMsg(jsonObject.getString("msg"));
			resp.setCode(jsonObject.getString("code"));
			
			Boolean status = jsonObject.getBoolean("status");
			resp.setStatus(status);
			// With a false status data is never read and the reply returns with no data.
			if(!status){
				return resp;
			}
			
			data = jsonObject.getString("data");  
		} catch (JSONException e) {
			e.printStackTrace();
			// Status becomes false with the unknown-error text only if none was set; a failure
			// reading data keeps status true with null data.
			if (resp.getStatus() == null) {
				resp.setStatus(false);
				resp.setMsg(MyApp.getInstance().getString(R.string.unknown_error));
			}
		}
		if(String.class==clazz){
			resp.setData((T)data);
		}else{
			resp.setData(gson.fromJson(data,clazz));
		}
		return resp;
	}
	
	
	public String toJson(Object o) {
		Gson gson = new Gson();
		return gson.toJson(o) ;
	}
	
	
	
}
