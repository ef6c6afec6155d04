package com.sollaria.lib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide named settings, such as "dateTol" and "verbose". A null value stands for unset.
 */
public class Globals {
	
	private static final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());
	
	public static Object get(String name, Object def) {
		Object value = values.get(name);
		return (value != null) ? value : def;
	}
	
	public static void set(String name, Object value) {
		values.put(name, value);
	}
}
