/*
 * Starts one in-process FTP server for the whole class on a free port, rooted in a temporary
 * folder, then checks each FtpHelper job by reading that root directly as plain files. Each call
 * to helper() opens and logs in a new client, and every client is disconnected after its test.
 * Each test writes under its own remote folder. The dateTol setting and FtpHelper's online flag
 * are process-wide, so the tests that change them restore them in finally blocks.
 */
package com.sollaria.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollaria.lib.FileHelper;
import com.sollaria.lib.Globals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of FtpHelper against a real FTP server (LocalFtpServer), checked on the server's folder.
 */
public class FtpHelperTest {
	
	/**
	 * Created before startServer and deleted after stopServer; the server root and every test's
	 * local folders live inside it.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();
	private static LocalFtpServer server;
	private static File root;
	/**
	 * Per instance: JUnit makes a new test object for each test, so this list holds only the
	 * current test's clients.
	 */
	private final List<FTPClient> clients = new ArrayList<>();
	
	@BeforeClass
	public static void startServer() throws Exception {
		root = tmp.newFolder("ftp-root");
		// Port 0 lets the listener pick a free port; helper() reads it back through getPort.
		server = new LocalFtpServer(0, root, "demo", "demo");
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop();
	}
	
	@After
	public void disconnect() throws IOException {
		for (FTPClient ftp : clients)
			ftp.disconnect();
	}
	
	/**
	 * Binary type keeps the bytes exact on both ends, and passive mode has the client open the
	 * data connections; a failed login fails the test at once.
	 */
	private FtpHelper helper() throws IOException {
		FTPClient ftp = new FTPClient();
		clients.add(ftp);
		ftp.connect("127.0.0.1", server.getPort());
		assertTrue(ftp.login("demo", "demo"));
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
		return new FtpHelper(ftp);
	}
	
	/**
	 * getBytes and read both use the platform charset, so ASCII text comes back unchanged;
	 * FileHelper also makes missing folders such as sub/deeper.
	 */
	private static File write(File file, String text) throws IOException {
		FileHelper.writeByteArrayToFile(text.getBytes(), file);
		return file;
	}
	
	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
	
	@Test
	public void syncDirMirrorsTheLocalTree() throws Exception {
		File local = tmp.newFolder();
		write(new File(local, "a.txt"), "alpha");
		write(new File(local, "sub/deeper/b.txt"), "beta");
		assertTrue(helper().syncDir(local.getPath(), "mirror", false));
		assertEquals("alpha", read(new File(root, "mirror/a.txt")));
		assertEquals("beta", read(new File(root, "mirror/sub/deeper/b.txt")));
		// A local folder that can't be listed fails the sync and purges nothing.
		assertFalse(helper().syncDir(new File(local, "missing").getPath(), "mirror", true));
		assertEquals("alpha", read(new File(root, "mirror/a.txt")));
	}
	
	@Test
	public void aFreshSyncUploadsOnlyGrownFilesAndFilesNewerThanTheTolerance() throws Exception {
		File local = tmp.newFolder();
		File past = write(new File(local, "past.txt"), "past");
		File inside = write(new File(local, "inside.txt"), "in");
		File grown = write(new File(local, "grown.txt"), "grow");
		write(new File(local, "same.txt"), "same");
		assertTrue(helper().syncDir(local.getPath(), "rules", false));
		// Same-size marks on the server show whether a file is uploaded again. The remote times are
		// set on a whole minute, as the listing gives them; the default tolerance, 30, is 300 s.
		long remTime = (System.currentTimeMillis() - 3600000) / 60000 * 60000;
		for (String name : new String[] {"past.txt", "inside.txt", "grown.txt", "same.txt"}) {
			File remote = new File(root, "rules/" + name);
			long uploaded = remote.lastModified();
			write(remote, read(remote).toUpperCase());
			// same.txt keeps the time of its upload; its local file was written before that and
			// its size matches, so it stays uppercase.
			remote.setLastModified(name.equals("same.txt") ? uploaded : remTime);
		}
		// 305 s after remTime is 5 s past the tolerance, so past.txt is sent again and its
		// lowercase text returns.
		past.setLastModified(remTime + 305000);
		// 295 s is within the tolerance and the size matches, so inside.txt stays uppercase.
		inside.setLastModified(remTime + 295000);
		// Four bytes grow to five; the size differs, so grown.txt is uploaded whatever the times.
		write(grown, "grown");
		assertTrue(helper().syncDir(local.getPath(), "rules", false));
		assertEquals("past", read(new File(root, "rules/past.txt")));
		assertEquals("IN", read(new File(root, "rules/inside.txt")));
		assertEquals("grown", read(new File(root, "rules/grown.txt")));
		assertEquals("SAME", read(new File(root, "rules/same.txt")));
	}
	
	@Test
	public void withDateTolZeroOnlyTheSizeCounts() throws Exception {
		File local = tmp.newFolder();
		File newer = write(new File(local, "newer.txt"), "newer");
		assertTrue(helper().syncDir(local.getPath(), "sizeOnly", false));
		write(new File(root, "sizeOnly/newer.txt"), "NEWER");
		// An hour ahead, far beyond any tolerance, while the uppercase remote copy keeps the same
		// five bytes.
		newer.setLastModified(System.currentTimeMillis() + 3600000);
		// Set as a Long before helper(), because the FtpHelper constructor reads dateTol.
		Globals.set("dateTol", 0L);
		try {
			FtpHelper helper = helper();
			assertTrue(helper.syncDir(local.getPath(), "sizeOnly", false));
			// With dateTol 0, the sync leaves the remote clock uncalibrated.
			assertFalse(helper.isRemoteClockCalibrated());
		} finally {
			// FtpHelper keeps dateTol in a static too: a helper made at the default puts it back.
			Globals.set("dateTol", 30L);
			new FtpHelper(null);
			// Unsets it again, so Globals.get falls back to each caller's default.
			Globals.set("dateTol", null);
		}
		// The newer local file was not sent, so only a size change counts.
		assertEquals("NEWER", read(new File(root, "sizeOnly/newer.txt")));
	}
	
	@Test
	public void purgeRemovesRemoteExtrasOnlyWhenAsked() throws Exception {
		File local = tmp.newFolder();
		write(new File(local, "keep.txt"), "keep");
		write(new File(local, "sub/keep.txt"), "keep");
		String[] extras = {"purge/extra.txt", "purge/sub/extra.txt", "purge/gone/extra.txt", "purge/gone/deeper/extra.txt"};
		for (String extra : extras)
			write(new File(root, extra), "extra");
		// Without purge, all four remote-only files survive, including those in the folder gone
		// and in gone/deeper.
		assertTrue(helper().syncDir(local.getPath(), "purge", false));
		for (String extra : extras)
			assertTrue(new File(root, extra).exists());
		assertTrue(helper().syncDir(local.getPath(), "purge", true));
		assertFalse(new File(root, "purge/extra.txt").exists());
		assertFalse(new File(root, "purge/sub/extra.txt").exists());
		// The remote-only folder gone is removed along with its nested folder, while sub stays
		// because it holds a local file.
		assertFalse(new File(root, "purge/gone").exists());
		assertEquals("keep", read(new File(root, "purge/keep.txt")));
		assertEquals("keep", read(new File(root, "purge/sub/keep.txt")));
	}
	
	@Test
	public void uploadFileMakesTheRemoteFolders() throws Exception {
		File file = write(new File(tmp.newFolder(), "one.txt"), "one file");
		// Neither upload nor upload/deep exists on the server before this call.
		assertTrue(helper().uploadFile(file.getPath(), "upload/deep/one.txt"));
		assertEquals("one file", read(new File(root, "upload/deep/one.txt")));
	}
	
	@Test
	public void deleteRemoteFileAndTree() throws Exception {
		write(new File(root, "del/file.txt"), "file");
		write(new File(root, "del/tree/a.txt"), "a");
		write(new File(root, "del/tree/sub/deeper/b.txt"), "b");
		FtpHelper helper = helper();
		assertTrue(helper.deleteRemoteFile("del/file.txt"));
		assertFalse(new File(root, "del/file.txt").exists());
		assertTrue(helper.deleteRemoteTree("del/tree"));
		assertFalse(new File(root, "del/tree").exists());
		// A tree that doesn't exist counts as deleted and returns true.
		assertTrue(helper.deleteRemoteTree("del/missing"));
	}
	
	@Test
	public void calibrateRemoteClockRemovesItsTempFiles() throws Exception {
		new File(root, "cal").mkdirs();
		FtpHelper helper = helper();
		// A remote folder that doesn't exist fails calibration and leaves the clock uncalibrated.
		assertFalse(helper.calibrateRemoteClock("cal/missing"));
		assertFalse(helper.isRemoteClockCalibrated());
		assertTrue(helper.calibrateRemoteClock("cal"));
		assertTrue(helper.isRemoteClockCalibrated());
		// The temporary remote files are removed, leaving cal empty, and the next line checks that
		// the local temp file under the app data folder is gone too.
		assertEquals(0, new File(root, "cal").list().length);
		assertFalse(new File(FileHelper.getAppDataDir(), "com.sampleauthor/__tempLocalFileForRemoteClockCalibration.txt").exists());
	}
	
	@Test
	public void offlineOperationsReturnAtOnceAndAssureOnlineWaits() throws Exception {
		FtpHelper helper = helper();
		File file = write(new File(tmp.newFolder(), "off.txt"), "off");
		// The array lets the lambdas store results; results[1] starts true, so a false there was
		// written by the interrupted thread.
		final boolean[] results = {false, true};
		Thread waiter = new Thread(() -> results[0] = FtpHelper.assureOnline());
		Thread interrupted = new Thread(() -> results[1] = FtpHelper.assureOnline());
		// The online flag is static, so every helper and thread sees it; the finally block turns
		// it back on for later tests.
		FtpHelper.setOnline(false);
		try {
			assertFalse(FtpHelper.isOnline());
			// While offline, sync, upload and lookup return false or null at once.
			assertFalse(helper.syncDir(file.getParent(), "offline", false));
			assertFalse(helper.uploadFile(file.getPath(), "offline/off.txt"));
			assertNull(helper.getRemoteFile("", "offline"));
			waiter.start();
			interrupted.start();
			// Interrupting this waiting thread makes assureOnline give up and return false.
			interrupted.interrupt();
			interrupted.join(5000);
			assertFalse(results[1]);
			// After 300 ms the other waiter is still blocked, because the flag is still off.
			waiter.join(300);
			assertTrue(waiter.isAlive());
		} finally {
			FtpHelper.setOnline(true);
		}
		// Turning the flag back on releases the waiter, which then returns true.
		waiter.join(5000);
		assertTrue(results[0]);
		// No remote folder was made, so the offline calls touched nothing on the server.
		assertFalse(new File(root, "offline").exists());
	}
	
	@Test
	public void lookUpNameCompsAndListedRemoteFile() throws Exception {
		write(new File(root, "look/here.txt"), "here");
		FtpHelper helper = helper();
		// Splits at the last slash: the path before it is the parent and the rest is the filename;
		// with no slash the parent is empty.
		Map<String, String> comps = helper.getRemoteNameComps("look/deeper/file.txt");
		assertEquals("look/deeper", comps.get("parent"));
		assertEquals("file.txt", comps.get("filename"));
		assertEquals("", helper.getRemoteNameComps("file.txt").get("parent"));
		// Finds the entry in the listing of look; its size is the four bytes of "here", and a name
		// that isn't listed gives null.
		assertEquals(4, helper.getRemoteFile("look", "here.txt").getSize());
		assertNull(helper.getRemoteFile("look", "absent.txt"));
	}
}
