package com.sollaria.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide named settings, such as "dateTol" and "verbose".
 */
public class Globals {
	
	private static final Map<String, Object> values = new ConcurrentHashMap<>();
	
	public static Object get(String name, Object def) {
		Object value = values.get(name);
		return (value != null) ? value : def;
	}
	
	public static void set(String name, Object value) {
		values.put(name, value);
	}
}
