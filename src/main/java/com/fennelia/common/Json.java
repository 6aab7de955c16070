package com.fennelia.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON conversion on top of Android's org.json.
 */
public class Json {

	/**
	 * Wraps maps, collections, arrays, strings, numbers, booleans and nulls; toString() of the result
	 * is the JSON text.
	 */
	public static Object toJson(Object value) {
		return JSONObject.wrap(value);
	}

	/**
	 * Parses JSON text into maps, lists, strings, numbers, booleans and nulls.
	 */
	public static <T> T fromJson(String json, Class<T> type) {
		try {
			// nextValue reads only the first JSON value in the text. type.cast throws
			// ClassCastException if the parsed value has another type, for example a list when Map
			// was asked for.
			return type.cast(toJava(new JSONTokener(json).nextValue()));
		} catch (JSONException e) {
			// Malformed text becomes an unchecked exception, so callers need not handle
			// JSONException.
			throw new IllegalArgumentException(e);
		}
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			// A HashMap, so the key order of the JSON object is not kept.
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL becomes plain null, so the maps and lists hold no org.json types.
		return value == JSONObject.NULL ? null : value;
	}
}
