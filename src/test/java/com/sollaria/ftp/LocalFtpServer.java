package com.sollaria.ftp;

import com.sollaria.lib.Log;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A real FTP server (Apache FtpServer) on 127.0.0.1 with one user who may write, for the tests
 * and for trying the library on this machine. Any FTP server serves the library itself.
 */
public class LocalFtpServer {
	
	private final FtpServer server;
	private final Listener listener;
	
	/**
	 * Starts serving rootDir on the given port (0: any free port, see getPort).
	 */
	public LocalFtpServer(int port, File rootDir, String user, String password) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		BaseUser ftpUser = new BaseUser();
		ftpUser.setName(user);
		ftpUser.setPassword(password);
		ftpUser.setHomeDirectory(rootDir.getAbsolutePath());
		ftpUser.setAuthorities(Collections.singletonList(new WritePermission()));
		serverFactory.getUserManager().save(ftpUser);
		server = serverFactory.createServer();
		server.start();
	}
	
	public int getPort() {
		return listener.getPort();
	}
	
	public void stop() {
		server.stop();
	}
	
	/**
	 * Arguments: port rootDir user password. Serves until the process is ended.
	 */
	public static void main(String[] args) throws FtpException {
		File rootDir = new File(args[1]);
		rootDir.mkdirs();
		LocalFtpServer ftpServer = new LocalFtpServer(Integer.parseInt(args[0]), rootDir, args[2], args[3]);
		Log.logNow("FTP server listening on 127.0.0.1 port " + ftpServer.getPort() + ", user '" + args[2] + "', root " + rootDir.getAbsolutePath() + " - end the process (Ctrl+C) to stop it.\n");
	}
}
