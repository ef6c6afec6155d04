package com.sollaria.ftp;

import com.sollaria.lib.Globals;
import com.sollaria.lib.Log;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * The caller's part: connects and logs in an FTPClient, then mirrors a local folder with FtpHelper.
 * Arguments: host port user password localDir remoteDir [purge]
 */
public class SyncExample {
	
	public static void main(String[] args) throws IOException {
		boolean purge = args.length > 6 && args[6].equals("purge");
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(args[0], Integer.parseInt(args[1]));
		} catch(IOException x) {
			Log.logLn("*** Unable to connect to " + args[0] + ":" + args[1] + " - " + x);
			System.exit(1);
		}
		if (!ftp.login(args[2], args[3])) {
			Log.logLn("*** Unable to log in as '" + args[2] + "': " + ftp.getReplyString().trim());
			System.exit(1);
		}
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
		Globals.set("verbose", true);
		boolean synced = new FtpHelper(ftp).syncDir(args[4], args[5], purge);
		Log.logLn("Synchronized: " + synced);
		ftp.logout();
		ftp.disconnect();
	}
}
