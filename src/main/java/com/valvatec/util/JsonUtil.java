/*
 * Reads one top-level value from a JSON object string and returns null instead of throwing when
 * parsing or lookup fails.
 */
package com.valvatec.util;

import org.json.JSONObject;

public final class JsonUtil {

	public static Object optJsonValue(String strJson, String strKey){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(strJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object object = null;
		if (jsonObject != null ) {
			// opt gives null for a missing key, and the value may be a nested object, an array or
			// a number.
			object = jsonObject.opt(strKey);
		}
		return	object;
	}
	
	public static String getJsonString(String strJson, String key){
		JSONObject object = null;
		try {
			object = new JSONObject(strJson);
		} catch(Exception e) {
			e.printStackTrace();
		}
		String result = null;
		if (object != null) {
			try {
				// getString throws when the key is missing, which leaves result null; a non-string
				// value is turned into text.
				result = object.getString(key);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
}
