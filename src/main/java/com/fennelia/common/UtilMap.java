package com.fennelia.common;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class UtilMap {

	/**
	 * Builds a map from alternating keys and values: toMap("a", 1, "b", 2).
	 */
	public static Map<String, Object> toMap(Object... keysAndValues) {
		// Keeps the order in which the arguments were given.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// The check i + 1 < length drops a trailing key that has no value: toMap("a", 1, "b")
		// gives {a=1}.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			// Keys must be Strings, or the cast throws ClassCastException.
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Copies a Bundle's entries into a map; a missing Bundle gives an empty map.
	 */
	public static Map<String, Object> fromBundle(Bundle bundle) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				map.put(key, bundle.get(key));
			}
		}
		return map;
	}
}
