package com.sollaria.lib;

public class ThreadHelper {
	
	/**
	 * Sleeps without throwing; an interrupt is kept on the thread.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
}
