/*
 * Reads and writes login and session values in preferences through PrefsUtils, one key per value.
 * The current session is kept as JSON text and converted by the JsonResponseParser held by MyApp.
 * getCurrentData and saveCurrentData therefore need MyApp.onCreate to have set its instance and
 * parser first.
 */
package com.welbefen.smarthome.myapp;

import android.content.Context;

import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.utlis.PrefsUtils;

public class SessionStore {
	
	/**
	 * A null argument is skipped, so a caller can update one value and leave the stored others as
	 * they are.
	 */
	public static void saveLogin(Context context ,String userPhone,String password,String token) {
		if (userPhone != null) {
			PrefsUtils.putPrefString(context, "userphone", userPhone);
		}
		if (password != null) {
			PrefsUtils.putPrefString(context, "passworld", password);
		}
		if (token != null) {
			PrefsUtils.putPrefString(context, "token", token);
		}
	}

	public static String getCountryCode(Context context) {
		// The "" + prefix turns a null from PrefsUtils into the text "null" rather than returning
		// null; the other getters built this way behave the same.
		return "" + PrefsUtils.getPrefString(context, "countrycode");
	}
	
	public static T_CurrentData2 getCurrentData(Context context) {
		String currentDataJson = PrefsUtils.getPrefString(context, "currentdata");
		// Callers get null, not an empty object, when no session has been saved.
		if (currentDataJson == null || "".equals(currentDataJson)) {
			return null;
		}
		return (T_CurrentData2) MyApp.getInstance().jsonParser.parseJson(currentDataJson,
				T_CurrentData2.class);
	}

	public static String getPassword(Context context) {
		return "" + PrefsUtils.getPrefString(context, "passworld");
	}
	
	public static String getUserPhone(Context context) {
		return "" + PrefsUtils.getPrefString(context, "userphone");
	}

	public static void setCountryCode(Context context, String countryCode) {
		PrefsUtils.putPrefString(context, "countrycode", countryCode);
	}
	public static String getCountry(Context context) {
		return "" + PrefsUtils.getPrefString(context, "country");
	}

	public static void setCurrentDataJson(Context context, String currentDataJson) {
		PrefsUtils.putPrefString(context, "currentdata", currentDataJson);
	}


	public static void setCountry(Context context, String country) {
		PrefsUtils.putPrefString(context, "country", country);
	}

	public static void saveCurrentData(Context context, T_CurrentData2 currentData) {
		String currentDataJson = MyApp.getInstance().jsonParser.toJson(currentData);
		PrefsUtils.putPrefString(context, "currentdata", currentDataJson);
	}
	
}
