/*
 * Mirrors a local directory tree onto an FTP server through a shared Apache Commons Net FTPClient,
 * uploading files that are new, resized or newer and optionally deleting remote entries that have
 * no local counterpart. syncDir runs uploadChangedFiles, which recurses through local directories
 * and calls uploadChildFilesIfChanged per directory, which calls uploadFile for each file that
 * differs; purgeExtras then walks the remote side and calls deleteRemoteFile or deleteRemoteTree.
 * Per-instance caches hold remote directory listings and directories already made, and a remote
 * clock offset is measured once, lazily, before the first timestamp comparison. A static online
 * flag gates every operation, and assureOnline lets threads block until it is set again.
 */
package com.sollaria.ftp;

import com.sollaria.lib.FileHelper;
import com.sollaria.lib.Globals;
import com.sollaria.lib.Log;
import com.sollaria.lib.ThreadHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Instances are not synchronized and hold per-connection caches, so one instance is meant to serve
 * the calls made on its FTPClient.
 */
public class FtpHelper {
	
	// <editor-fold defaultstate="collapsed"  desc="Control">
	
	private final HashMap remDirsExisting;
	/**
	 * Cache of remote listings keyed by remote directory path; it is filled by uploadChangedFiles
	 * or getRemoteFile and read by getRemoteFile, so a directory is listed at most once per
	 * instance.
	 */
	private final Map<String, FTPFile[]> remDirLists;
	/**
	 * Added to a remote timestamp to express it in local clock terms; Long.MIN_VALUE marks it as
	 * not yet measured.
	 */
	private long calTimeOffset;			// ms by which locClkTime - remClkTime
	/**
	 * Static and shared by all instances; zero disables timestamp comparison so only size decides
	 * whether a file changed.
	 */
	private static long dateTol = 30;
	
	/**
	 * Volatile so a thread taking FTP offline is seen by other threads without locking.
	 */
	private static volatile boolean online = true;
	/**
	 * Monitor that threads in assureOnline wait on and that setOnline(true) notifies.
	 */
	private static final Object waitForOnline = new Object();
	
	/**
	 * Package-visible connection that every remote operation here uses; it must already be
	 * connected and logged in, since nothing here connects.
	 */
	FTPClient ftp;
	
	public FtpHelper(FTPClient _ftp) {
		ftp = _ftp;
		// Globals may override the tolerance; the current static value is passed as the default,
		// so a later instance inherits whatever the previous one set.
		dateTol = (long) Globals.get("dateTol", dateTol);
		remDirsExisting = new HashMap();
		remDirLists = new HashMap();
		calTimeOffset = Long.MIN_VALUE; // trigger clock calibration on first file check
	}
	
	/**
	 * Going online sets the flag inside the monitor and wakes all waiters; going offline just
	 * clears the flag, so work already in progress is not interrupted, but each later call returns
	 * early.
	 */
	public static void setOnline(boolean yesOrNo) {
		if (yesOrNo) {
			if (!online) {
				Log.logNow("Enabling FTP (puting it online).\n");
				synchronized(waitForOnline) {
					online = true;
					waitForOnline.notifyAll();
				}
			} else
				Log.logNow("FTP already enabled (online).\n");
		} else if (online) {
			Log.logNow("Disabling FTP (taking it offline).\n");
			online = false;
		} else
			Log.logNow("FTP already disabled (offline).\n");
	}
	
	public static boolean isOnline() {
		return online;
	}
	
	/**
	 * Blocks the caller until some thread calls setOnline(true), returning false only when the
	 * waiting thread is interrupted.
	 */
	public static boolean assureOnline() {
		if (online)
			return true;
		synchronized(waitForOnline) {
			// Because setOnline(true) sets the flag while holding this same monitor, checking
			// again here means a notify cannot slip in between the check and the wait.
			if (online) // check again inside synchronized block
				return true;
			try {
				waitForOnline.wait();
				return true;
			} catch(InterruptedException x) {
				// fine, that does it then - return false since we won't be going online
				return false;
			}
		}
	}
	
	public boolean isRemoteClockCalibrated() {
		return (calTimeOffset != Long.MIN_VALUE);
	}
	
	/**
	 * Measures the remote clock offset by writing a one-byte file remotely and locally and
	 * comparing the remote listing timestamp with the local lastModified value; returns false if
	 * either write fails or the remote entry cannot be read.
	 */
	public boolean calibrateRemoteClock(String remoteDirPath) {
		if (!online)
			return false;
		boolean cal = false;
		String localFilePath = FileHelper.getAppDataDir().getAbsolutePath() + File.separator + "com.sampleauthor" + File.separator + "__tempLocalFileForRemoteClockCalibration.txt";
		File localFile = new File(localFilePath);
		String remoteFilePath = remoteDirPath + "/" + "__tempRemoteFileForRemoteClockCalibration.txt";
		Map<String, String> comps = this.getRemoteNameComps(remoteFilePath);
		// The content is irrelevant; only the timestamp the server assigns to the new file is
		// wanted.
		InputStream inStream = new ByteArrayInputStream("X".getBytes());
		FTPFile remFile;
		try {
			ftp.storeFile(remoteFilePath, inStream);
			Log.logVLn("Temp file was stored on remote host for calibration purposes - will be deleted now.");
			// The remote entry is read before the delete that follows, because its timestamp is
			// what the calibration needs.
			remFile = _getRemoteFile(remoteFilePath, comps.get("parent"), comps.get("filename"));
			boolean gone = ftp.deleteFile(remoteFilePath);
			if (!gone)
				Log.logLn("*** Unable to delete remote (temp) file created for remote clock calibration purposes: " + remoteFilePath);
		} catch(IOException x) {
			Log.logLn("*** Unable to write remote (temp) file for clock calibration: " + remoteFilePath);
			return false;
		}
		try {
			FileHelper.writeByteArrayToFile("X".getBytes(), localFile);
		} catch(Exception x) {
			Log.logLn("*** Unable to write local (temp) file for remote clock calibration: " + localFilePath + ", due to error: " + x);
			return false;
		}
		// If the remote entry was not found, the offset stays unset and false is returned, so the
		// next comparison tries to calibrate again.
		if (remFile != null) {
			long locTime = localFile.lastModified();
			long remTime = remFile.getTimestamp().getTimeInMillis();
			// Example: local file stamped 10,000,000 ms and remote entry 9,940,000 ms give an
			// offset of 60,000, which is then added to every remote timestamp compared.
			calTimeOffset = locTime - remTime;
			Log.logVLn("Remote clock calibrated - offset (in seconds): " + (calTimeOffset / 1000));
			cal = true;
			boolean gone = localFile.delete();
			if (!gone)
				Log.logLn("*** Unable to delete local (temp) file created for remote clock calibration purposes: " + localFilePath);
		}
		return cal;
	}
	
	/**
	 * Creates each path component in turn, e.g. "a/b/c" issues makeDirectory for "a", "a/b" and
	 * "a/b/c"; a false result from makeDirectory, such as for an existing directory, is not
	 * treated as failure, only an IOException is.
	 */
	public boolean assureRemoteDir(String remoteDir) {
		if (!online)
			return false;
		if (remDirsExisting.get(remoteDir) != null)
			return true;
		// A leading "/" yields an empty first component, so remPath then builds up as an absolute
		// path.
		String remComps[] = remoteDir.split("/");
		String remPath = "";
		for (String remComp : remComps) {
			remPath += remComp;
			if (remDirsExisting.get(remoteDir) == null) {
				try {
					boolean made = ftp.makeDirectory(remPath);
					if (made)
						Log.logLn("Made remote directory: " + remPath);
				} catch(IOException x) {
					Log.logLn("*** Unable to assure remote directory due to error - " + x);
					ThreadHelper.sleep(500);
					return false;
				}
				// Each prefix reached is recorded so a later call for the same full path returns
				// at the early lookup.
				remDirsExisting.put(remPath, true);
			}
			remPath += "/";
		}
		return true;
	}
	
	/**
	 * Looks up one remote entry, trying the MLST command first and falling back to scanning a
	 * fresh listing of the parent directory for an exact name match; returns null if neither finds
	 * it or the listing fails.
	 */
	private FTPFile _getRemoteFile(String remoteFilePath, String remoteDirPath, String remoteFileName) {
		if (!online)
			return null;
	// The outer label lets an IOException in the listing jump straight to the final null return.
	try_MLST: {
			FTPFile remFile = null;
			try {
				remFile = ftp.mlistFile(remoteFilePath);
				if (remFile != null) {
					Log.logVLn("Remote file info obtained via extended FTP protocol (MLST).");
				}
			} catch(IOException x) {
				// whatever - fall through and try old fashioned way
			}
			if (remFile == null) {
			try_dirlist:
				{
					try {
						FTPFile[] files = ftp.listFiles(remoteDirPath);
						for (FTPFile file : files) {
							if (file.getName().equals(remoteFileName)) {
								remFile = file;
								Log.logVLn("Remote file info obtained via parsed dir listing.");
								// Leaves only the inner block, so control reaches the return of
								// the file just found.
								break try_dirlist;
							}
						}
					} catch(IOException x) {
						// oh well. nothing more to be done on this front - return whatever we've got. one way or the other, ho hum...
						break try_MLST;
					}
				}
			}
			return remFile;
		}
		return null;
	}
	
	/**
	 * Waits for the local file to stop growing, uploads it into a created-if-needed remote
	 * directory, then checks the remote size against the length that was measured; false means the
	 * caller should retry on a later pass.
	 */
	public boolean uploadFile(String localPath, String remoteFilePath) {
		if (!online)
			return false;
		long lastLength = 0;
		File localFile = new File(localPath);
		String localName = localFile.getName();
		Map<String, String> comps = this.getRemoteNameComps(remoteFilePath);
		String remoteName = comps.get("filename");
		String remoteDirPath = comps.get("parent");
		// Only checked when assertions are enabled; the local and remote names are expected to be
		// identical because the remote entry is later searched by the local name.
		assert localName.equals(remoteName) : "filename mismatch";
		InputStream localInputStream;
		try {
			int zero = 0, nonZero = 0;
			boolean bigPrompt = false;
			// Loops while the file is empty (at most 60 one-second waits) or still longer than the
			// previous sample; a non-empty file of steady size exits after one 200 ms recheck, so
			// the loop leaves when two consecutive samples match.
			while ((localFile.length() == 0 || localFile.length() > lastLength) && zero < 60) {
				lastLength = localFile.length();
				if (lastLength == 0) {
					if (++zero == 1)
						Log.log("Filesize is zero");
					else
						Log.log(".");
					Thread.sleep(1000);
					continue;
				}
				++nonZero;
				// Growth past 999,999,999 bytes ends the wait with failure, while 100,000,000 to
				// 999,999,999 bytes keeps waiting in one-second steps without a size limit on the
				// wait.
				if (lastLength > 999999999) { // 1GB
					Log.logLn("*** File has gotten too big to upload (>1GB) - and it's still growing!!! - aborting upload.");
					return false;
				}
				if (lastLength > 99999999) { // 100MB
					if (!bigPrompt) {
						Log.logLn("*** File seems too big to upload - and it's growing! (still hangin' in there though).");
						bigPrompt = true;
					} else
						Log.log(".");
					Thread.sleep(1000);
					continue;
				}
				if (nonZero != 1) {
					if (nonZero == 2)
						Log.logLn("Waiting for filesize to stabilize.");
					else
						Log.log(".");
				}
				Thread.sleep(200);
			}
			if (zero > 0 || nonZero > 1)
				Log.log("\n");
			if (zero > 1)
				Log.logLn("Filesize was zero " + zero + " times.");
			if (nonZero > 2)
				Log.logLn("Filesize non-zero/growing " + nonZero + " times.");
			// Applies when the loop exited after 60 zero-size samples or after the file stopped
			// growing above the limit.
			if (localFile.length() > 999999999) { // 1GB
				Log.logLn("*** File is too big to upload!");
				return false;
			}
			localInputStream = new BufferedInputStream(new FileInputStream(localPath));
		} catch(FileNotFoundException x) {
			Log.logLn("*** File Not Found: " + x);
			return false;
		} catch(InterruptedException y) {
			Log.logLn("*** Unable to complete file uploading due to thread interruption.");
			return false;
		}
		try {
			Log.logLn("Uploading " + localFile.length() + " bytes: '" + localFile.getAbsolutePath() + "' to '" + remoteFilePath + "'");
			// Returning here still reaches the finally block, which closes the opened stream.
			if (!this.assureRemoteDir(remoteDirPath)) {
				return false;
			}
			boolean stored = ftp.storeFile(remoteFilePath, localInputStream);
			localInputStream.close();
			// A file that grew during the transfer was sent only partly, so the upload is reported
			// as failed rather than validated against a stale length.
			if (localFile.length() > lastLength) {
				Log.logLn("*** File has grown since upload initiated - gonna try again next pass...");
				return false;
			}
			if (stored) {
				Log.logVLn("File was stored on remote host.");
				// The remote entry is looked up fresh rather than from the listing cache, since
				// the cached listing predates this upload.
				FTPFile remFile = this._getRemoteFile(remoteFilePath, remoteDirPath, localName);
				long remSize;
				if (remFile != null)
					remSize = remFile.getSize();
				else
					remSize = -1;
				// A negative size means the server gave no usable entry; the upload is then
				// assumed good because storeFile reported success.
				if (remSize >= 0) {
					if (remSize == lastLength) {
						Log.logVLn("File uploaded successfully: " + lastLength + " bytes (validated by server).");
						return true; // upload success.
					}
					// Example: 5,000 bytes local and 4,096 remote gives a diff of 904, reported as
					// a shortfall; a negative diff means the remote copy is larger.
					long diff = lastLength - remSize;
					if (diff > 0) {
						Log.logLn("*** Uploaded file fell short by " + diff + " bytes - will try again later.");
						return false;
					}
					Log.logLn("*** Hmm... - uploaded file is bigger than local file by " + -diff + " bytes - will try again later.");
					return false;
				}
				Log.logVLn("File uploaded successfully: " + lastLength + " bytes (presumably).");
				return true; // upload apparent (assumed) success.
			}
			Log.logLn("*** Unable to store remote file - not sure why..");
			return false;
		} catch(IOException x) {
			Log.logLn("*** Unable to upload file due to IO error: " + x);
			ThreadHelper.sleep(500);
			return false;
		} finally {
			try { localInputStream.close(); }
			catch(IOException x) {
				Log.logVLn("*** Can't close input file - " + x);
			}
		}
	}
	
	/**
	 * Splits on the last "/": "a/b/c.txt" gives filename "c.txt" and parent "a/b"; a path with no
	 * "/" gets parent "". Returns null when offline, so callers that run while offline would fail
	 * on the map.
	 */
	public Map getRemoteNameComps(String remoteFilePath) {
		if (!online)
			return null;
		Map<String, String> comps = new HashMap();
		int pos = remoteFilePath.lastIndexOf('/');
		if (pos >= 0) {
			comps.put("filename", remoteFilePath.substring(pos + 1));
			comps.put("parent", remoteFilePath.substring(0, pos));
		} else {
			comps.put("filename", remoteFilePath);
			comps.put("parent", "");
		}
		return comps;
	}
	
	/**
	 * A false result from the server is logged as the file being absent and still counts as
	 * success; only an IOException returns false.
	 */
	public boolean deleteRemoteFile(String remoteFilePath) {
		if (!online)
			return false;
		Thread.yield();
		Log.logLn("\nDeleting remote file: " + remoteFilePath);
		try {
			boolean deleted = ftp.deleteFile(remoteFilePath);
			if (deleted)
				Log.logVLn("File purged (deleted) successfully.");
			else
				Log.logVLn("File was presumably not there to be purged.");
			
		} catch(IOException x) {
			Log.logLn("*** Unable to delete remote file due to IO error: " + x);
			ThreadHelper.sleep(500);
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes a remote directory depth-first: files in it, then each subdirectory recursively,
	 * then the directory itself; the first subdirectory that fails stops the walk with false.
	 */
	public boolean deleteRemoteTree(String remoteTreePath) {
		if (!online)
			return false;
		Thread.yield();
		Log.logLn("Deleting remote tree: " + remoteTreePath);
		boolean empty = true;
		try {
			// Individual file delete results are not checked; whether the tree is gone is decided
			// by removeDirectory at the end.
			FTPFile[] rFiles = ftp.listFiles(remoteTreePath);
			for (FTPFile rFile : rFiles) {
				empty = false;
				Log.logVLn("Deleting file: " + rFile.getName());
				ftp.deleteFile(remoteTreePath + "/" + rFile.getName());
			}
		} catch(IOException x) {
			Log.logLn("*** Unable to delete file from remote tree due to error - " + x);
			ThreadHelper.sleep(500);
			return false;
		}
		try {
			FTPFile[] rDirs = ftp.listDirectories(remoteTreePath);
			for (FTPFile rDir : rDirs) {
				empty = false;
				Log.logVLn("Deleting dir: " + rDir.getName());
				boolean deleted = this.deleteRemoteTree(remoteTreePath + "/" + rDir.getName());
				if (!deleted)
					return false;
			}
		} catch(IOException x) {
			Log.logLn("*** Unable to delete dir from remote directory tree to IO error - " + x);
			ThreadHelper.sleep(500);
			return false;
		}
		try {
			boolean deleted = ftp.removeDirectory(remoteTreePath);
			if (deleted) {
				Log.logVLn("Deleted remote tree: " + remoteTreePath);
				return true;
			}
			// A failed removal of a directory whose listings were both empty is taken to mean the
			// directory never existed.
			if (empty) { // hmm.. no dice, but looks like it wasn't there in the first place - oh well, i guess that's effectively the same thing...
				Log.logVLn("Presumably, remote tree wasn't there to be deleted: " + remoteTreePath);
				return true;
			}
			Log.logLn("*** Unable to delete remote tree '" + remoteTreePath + "' - it's not empty.");
			return false;
		} catch(IOException x) {
			Log.logLn("*** Unable to delete remote directory due to IO error - " + x);
			ThreadHelper.sleep(500);
			return false;
		}
	}
	
	/**
	 * Finds one entry in the cached listing of its directory, listing and caching it on first use;
	 * a failed listing returns null, which callers treat the same as a missing file.
	 */
	public FTPFile getRemoteFile(String remoteDirPath, String remoteFileName) {
		if (!online)
			return null;
		FTPFile[] remoteFiles = remDirLists.get(remoteDirPath);
		if (remoteFiles == null) {
			try {
				remoteFiles = ftp.listFiles(remoteDirPath);
				remDirLists.put(remoteDirPath, remoteFiles);
			} catch(IOException x) {
				Log.logLn("*** Unable to upload changed files due to IO error: " + x);
				ThreadHelper.sleep(500);
				return null;
			}
		}
		for (FTPFile f : remoteFiles) {
			if (f.getName().equals(remoteFileName))
				return f;
		}
		return null;
	}
	
	/**
	 * Handles only the regular files directly in the local directory; subdirectories are left to
	 * uploadChangedFiles. Returns false if the local directory cannot be listed, calibration
	 * fails, or any upload fails, though other files are still tried after an upload failure.
	 */
	public boolean uploadChildFilesIfChanged(String localPath, String remotePath) {
		if (!online)
			return false;
		boolean childrenUploaded = true;
		File localDir = new File(localPath);
		File[] dirEntsLoc = localDir.listFiles();
		if (dirEntsLoc == null) {
			Log.logLn("*** Unable to list local dir: " + localPath);
			return false;
		}
		for (File dirEnt : dirEntsLoc) {
			Thread.yield();
			if (dirEnt.isFile()) {
				String localFilePath = localPath + File.separator + dirEnt.getName();
				File localFile = new File(localFilePath);
				String remoteFilePath = remotePath + "/" + dirEnt.getName();
				Log.logVLn("Considering whether new or changed, local file: " + localFilePath + " vs. remote file: " + remoteFilePath);
				// Absent remote entry means new; a size difference means changed; equal sizes fall
				// through to the timestamp check only when dateTol is non-zero.
				FTPFile remFile = this.getRemoteFile(remotePath, dirEnt.getName());
				boolean newOrChanged = false; // ... by default
				if (remFile != null) {
					if (remFile.getSize() != localFile.length()) {
						Log.logVLn("Changed (size diff)");
						newOrChanged = true;
					} else if (dateTol != 0) {
						// Calibration happens at most once per instance, on the first same-size
						// file met; failure abandons the rest of this directory.
						if (!this.isRemoteClockCalibrated()) {
							boolean cal = this.calibrateRemoteClock(remotePath);
							if (!cal)
								return false;
						}
						long remTime = remFile.getTimestamp().getTimeInMillis() + calTimeOffset;
						long locTime = localFile.lastModified();
						String locTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(locTime);
						String remTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(remTime);
						Log.logVLn("Local time, " + locTime + ": " + locTimeFmt);
						Log.logVLn("Remote time, " + remTime + ": " + remTimeFmt);
						long diff = locTime - remTime;
						// Example: with dateTol 30 the threshold is 300,000 ms, so a local file
						// 200,000 ms newer than the offset-adjusted remote time counts as the
						// same.
						long diffThresh = dateTol * 10000;
						if (diff > diffThresh) {
							Log.logVLn("Changed (newer) by " + (diff / 1000) + " sec.");
							newOrChanged = true;
						} else
							Log.logVLn("Same (time diff in seconds: " + (diff / 1000) + ")");
					} else
						Log.logVLn("Same (size) - timestamp tolerance not specified.");
				} else {
					Log.logVLn("New");
					newOrChanged = true;
				}
				if (newOrChanged) {
					boolean uploaded = this.uploadFile(localFilePath, remoteFilePath);
					if (!uploaded) {
						Log.logVLn("Child file not uploaded.");
						childrenUploaded = false;
					}
				} else {
					Log.logVLn("Unchanged - no need to upload.");
				}
			}
		}
		return childrenUploaded;
	}
	
	/**
	 * Removes remote files with no local file of the same name, recurses into remote
	 * subdirectories that exist locally, and deletes whole remote trees whose local directory is
	 * gone; any failure sets the result false without stopping the walk.
	 */
	public boolean purgeExtras(String localPath, String remotePath) {
		if (!online)
			return false;
		Thread.yield();
		boolean purged = true;
		// Unreadable local directory aborts before touching the remote side, otherwise every
		// remote entry would look extraneous and be deleted.
		if (new File(localPath).list() == null) {
			Log.logLn("*** Unable to purge remote dir, local dir can't be listed: " + localPath);
			return false;
		}
		try {
			// Listed directly, not through the cache, so files uploaded earlier in the same sync
			// appear.
			FTPFile[] remEnts = ftp.listFiles(remotePath);
			for (FTPFile file : remEnts) {
				if (file.isFile()) {
					String localFilePath = localPath + File.separator + file.getName();
					File localFile = new File(localFilePath);
					String remoteFilePath = remotePath + "/" + file.getName();
					if (localFile.exists()) {
						Log.logVLn("Local file exists (" + localFilePath + ") - corresponds to '" + remoteFilePath + "' in remote dir.");
					} else {
						Log.logVLn("Local file no longer exists (" + localFilePath + ") corresponding to (" + remoteFilePath + ") in remote dir.");
						boolean deleted = this.deleteRemoteFile(remoteFilePath);
						if (!deleted)
							purged = false;
					}
				}
			}
			// An IOException here or in the file pass skips the rest of this directory but still
			// returns normally with false.
			FTPFile[] dirs = ftp.listDirectories(remotePath);
			for (FTPFile dir : dirs) {
				String localDirPath = localPath + File.separator + dir.getName();
				File localSubdir = new File(localDirPath);
				if (localSubdir.exists()) {
					Log.logVLn("Local dir exists (" + localDirPath + ") corresponding to same in remote dir (" + remotePath + ")");
					if (!this.purgeExtras(localDirPath, remotePath + "/" + dir.getName()))
						purged = false;
				} else {
					String remoteDirPath = remotePath + "/" + dir.getName();
					Log.logVLn("Local dir no longer exists (" + localDirPath + ") corresponding to same in remote dir (" + remotePath + ")");
					boolean deleted = this.deleteRemoteTree(remoteDirPath);
					if (!deleted)
						purged = false;
				}
			}
		} catch(IOException x) {
			Log.logLn("*** Unable to purge remote dir due to IO error: " + x);
			ThreadHelper.sleep(500);
			purged = false;
		}
		return purged;
	}
	
	/**
	 * Primes the listing cache for this remote directory so uploadChildFilesIfChanged compares
	 * against it, uploads that directory's changed files, then recurses into each local
	 * subdirectory with the matching remote path.
	 */
	public boolean uploadChangedFiles(String localPath, String remotePath) {
		if (!online)
			return false;
		Thread.yield();
		Log.logLn("Searching for new/changed files in '" + localPath + "' - remote dir: " + remotePath);
		boolean done = true;
		File localDir = new File(localPath);
		// get remote directory listing
		FTPFile[] remoteFiles = remDirLists.get(remotePath);
		// A listing failure here ends this directory and its subtree before any upload is tried.
		if (remoteFiles == null) {
			try {
				remoteFiles = ftp.listFiles(remotePath);
				remDirLists.put(remotePath, remoteFiles);
			} catch(IOException x) {
				Log.logLn("*** Unable to upload changed files due to IO error: " + x);
				ThreadHelper.sleep(500);
				return false;
			}
		}
		// upload local files (if any) that are new or changed (compared to remote)
		boolean uploaded = this.uploadChildFilesIfChanged(localPath, remotePath);
		if (!uploaded) {
			Log.logLn("Child files not uploaded.");
			done = false;
		}
		// now dive down into directories to recursively do same...
		File[] dirEntsLoc = localDir.listFiles();
		// Reached only after the child files were processed, so an unreadable local directory
		// still returns false here.
		if (dirEntsLoc == null)
			return false;
		for (File dirEnt : dirEntsLoc) {
			if (dirEnt.isDirectory()) {
				uploaded = this.uploadChangedFiles(localPath + File.separator + dirEnt.getName(), remotePath + "/" + dirEnt.getName());
				if (!uploaded) {
					Log.logLn("Changed files not uploaded.");
					done = false;
				}
			}
		}
		return done;
	}
	
	/**
	 * Uploads come before the purge so that a failed upload never leaves the remote side with
	 * files removed but not replaced; the result is true only if every step reported success.
	 */
	public boolean syncDir(String localPath, String remotePath, boolean purgeToo) {
		if (!online)
			return false;
		if (purgeToo) {
			Log.logLn("Initiating directory synchronization from '" + localPath + "' to '" + remotePath + "' - after uploading, extranesous files will be purged from remote site.");
		} else {
			Log.logLn("Initiating directory synchronization from '" + localPath + "' to '" + remotePath + "' - extranesous files will not be purged from remote site after uploading.");
		}
		boolean synced = true;

		// commence uploading changed (new or newer) files to remote dir
		boolean uploaded = this.uploadChangedFiles(localPath, remotePath);
		if (!uploaded)
			synced = false;

		// Purging runs even when uploading reported failures; the combined result still records
		// them.
		if (purgeToo) {
			Log.logLn("Commencing to purge extraneous files from remote site, as dictated by request.");
			boolean purged = this.purgeExtras(localPath, remotePath);
			if (!purged)
				synced = false;
		} else {
			Log.logLn("Reminder: not purging extraneous files from remote site, as dictated by request.");
		}
		return synced;
	}
	
	// </editor-fold>
}
