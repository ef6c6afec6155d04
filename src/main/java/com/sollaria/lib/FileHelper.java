/*
 * Gives the per-user data folder from the environment, and writes a byte array to a file after
 * making any missing parent folders.
 */
package com.sollaria.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileHelper {
	
	/**
	 * The per-user application data folder: APPDATA where it is set, else the user's home.
	 */
	public static File getAppDataDir() {
		String appData = System.getenv("APPDATA");
		if (appData != null && !appData.isEmpty())
			return new File(appData);
		return new File(System.getProperty("user.home"));
	}
	
	public static void writeByteArrayToFile(byte[] bytes, File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		// isDirectory is checked first because mkdirs returns false when the folder already
		// exists; any other false from mkdirs stops the write.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Unable to make directory: " + parent);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}
