package com.sollaria.lib;

public class Log {
	
	public static void log(String msg) {
		System.out.print(msg);
	}
	
	public static void logLn(String msg) {
		System.out.println(msg);
	}
	
	public static void logNow(String msg) {
		System.out.print(msg);
		System.out.flush();
	}
	
	/**
	 * Prints the line only when the setting "verbose" in Globals is true.
	 */
	public static void logVLn(String msg) {
		if ((boolean) Globals.get("verbose", false))
			System.out.println(msg);
	}
}
