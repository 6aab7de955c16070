package com.fennelia.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class UtilMap {

	/**
	 * Builds a map from alternating keys and values: toMap("a", 1, "b", 2).
	 */
	public static Map<String, Object> toMap(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
