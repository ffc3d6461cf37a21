/*
 * Waits for any TCP connection on port 4588 and treats the caller's address as the host of a
 * shared folder. It then scans that share for non-empty files with a listed extension, rescanning
 * until the file count stops changing. Each file is staged in a temp folder and renamed into a
 * year/date folder under the destination root. Extra copies may go to up to two replication roots,
 * and sources may be deleted afterwards. loadConfigFile must succeed before any of this; run calls
 * it first, and the fields it sets are read by every later step.
 */
package lorlelin.util.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import lorlelin.util.configurationFile.ConfigurationFile;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Load files to Destination from Source in LAN
 */
public class Loader implements Runnable {

	/**
	 * Set from FOLDER_SOURCE; joined to each caller's address in run to build srcPath_m.
	 */
	private String srcFolder_m = null;			// Source folder, shared on the remote host, to search for picture files
	private File srcPath_m = null;
	private File destPath_m = null;				// Destination root, created if not there.
												// Year and date folders are created under it automatically
												// Check the file, if it exists, ignore it 
												// Optionally delete the file from source after copying.
	
	private File[] rplnPath_m = null;			// Create backup for each configured folder
	
	/**
	 * Matched as a plain lower-case suffix of the file name, so no dot is required before the
	 * extension.
	 */
	private Vector extentions = null;			// Array file extension to include
	
	/**
	 * Set only when IS_DELETE is a positive integer.
	 */
	private boolean isDeleteScrFileAfterCopying = false;	// if yes delete the source after load to destination
	/**
	 * Set only when IS_CREATE_NEW_FOLDER is a positive integer; it chooses a per-second folder
	 * instead of a per-day one.
	 */
	private boolean isCreateNewLoadFolder = false;			// if yes create a new Folder under current date

	
	/**
	 * Staging root: copies are written under its dest and repl subfolders before being moved or
	 * replicated.
	 */
	private static final String TEMP_DIR_PATH = "C:/miotemp/temp1/temp2/temp3";
	private static final String TEMP_DIR_DEST = "dest";
	private static final String TEMP_DIR_REPL = "repl";

	private static final String CONFIG_FILE_NAME = "loadersetting.txt";
	
	/**
	 * A connection here carries no data; only its remote address is used.
	 */
	public static final int DATA_AVAILABLE_EVENT_PORT	= 4588;
	
	public Loader() {
		extentions = new Vector(8, 8);
		extentions.addElement("jpg");
	}
	
	public void start() {
		// The thread is non-daemon, so it keeps the JVM alive after main returns.
		new Thread(this, "Loader").start();
	}
	
	/**
	 * This method recurcively scan files starting at the source folder
	 * (to the lowest directory levels) excluding any 0 size files, then 
	 * return result as Vector
	 * @param src
	 * @return
	 */
	private Vector getFiles(File src) {
		// Null, not an empty Vector, is returned for a missing path, a plain file, an unlistable
		// folder, an empty folder or no matches; run treats null as nothing found yet.
		if (!src.exists()) {
			return null;
		}
		
		if (!src.isDirectory()) {
			return null;
		}
		
		File[] files = src.listFiles();
		if (files == null) {
			return null;
		}

		if (files.length <= 0) {
			return null;
		}
		
		Vector result = null;
		Vector subresult = null;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				System.out.println("getFiles 20: " + files[i].getAbsolutePath());
				// Recurses to any depth; subfolder results are flattened into this list.
				subresult = getFiles(files[i]);
				if (subresult != null) {
					if (result == null) {
						result = new Vector(32, 32);
					}

					for (int j = 0; j < subresult.size(); j++) {
						result.addElement(subresult.elementAt(j));
					}
					System.out.println("getFiles 30: " + subresult.size());
				}
			} else {
				// Zero-length files are never collected.
				if (files[i].length() > 0) {
					if (isFileExtentionIncluded(files[i].getName())) {
						if (result == null) {
							result = new Vector(32, 32);
						}
						result.addElement(files[i]);
						System.out.println("getFiles 50: " + files[i].getAbsolutePath());
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Check to see if file extension is included in our group
	 * @param filename
	 * @return
	 */
	private boolean isFileExtentionIncluded(String filename) {
		
		if (filename == null) {
			return false;
		}
		
		String lowerCaseFilename = filename.toLowerCase();
		String ext = null;
		for (int i = 0; i < extentions.size(); i++) {
			ext = (String)extentions.elementAt(i);
			// compare the last string part
			if (lowerCaseFilename.endsWith(ext.toLowerCase())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For each file check if it exists in destination folder, if not copy it 
	 * over.  Do this for each destination year and date, then optinally do
	 * the same for backup destination folder.
	 */
	private boolean verifyAndAddFiles(Vector files, File destPath, File[] rplnPath) {
		try {
			System.out.println("verifyAndAddFiles 10:");
			// Null files means nothing to load; it counts as success and no folders are created.
			if (files == null) {
				System.out.println("verifyAndAddFiles 15: no Files ");
				return true;
			}
			
			// create the root destination folder if not already exists
			if (!destPath.exists()) {
				destPath.mkdirs();
			}
	
			System.out.println("verifyAndAddFiles 20: " + files.size());

			System.out.println("CurrentYear: " + getCurrentYear());
			System.out.println("CurrentDate: " + getCurrentDate(true));
			
			// Make sure that destination folder exists
			File currentYearFolder = getCurrentYearFolderName(destPath);
			if (!currentYearFolder.exists()) {
				currentYearFolder.mkdirs();
			}
			
			File currentDestinationFolder = getCurrentDestinationLoadFolderName(currentYearFolder);
			if (!currentDestinationFolder.exists()) {
				currentDestinationFolder.mkdirs();
			}
			
			File[] currentReplicationFolder = null;
			
			// Handling replication folders
			if (rplnPath != null) {
				// Each replication root gets the same year/date subfolders, and
				// currentReplicationFolder stays parallel to rplnPath.
				currentReplicationFolder = new File[rplnPath.length];
				for (int i = 0; i < currentReplicationFolder.length; i++) {
					currentYearFolder = getCurrentYearFolderName(rplnPath[i]);
					if (!currentYearFolder.exists()) {
						currentYearFolder.mkdirs();
					}
					
					currentReplicationFolder[i] = getCurrentDestinationLoadFolderName(currentYearFolder);
					if (!currentReplicationFolder[i].exists()) {
						currentReplicationFolder[i].mkdirs();
					}	
				}
			}
			
			// process copy
			return loadFiles(files, currentDestinationFolder, currentReplicationFolder);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Load files fromfiles, to destination, and replication folder(s)
	 * @param files
	 * @param destFolder
	 * @param rplnFolder
	 */
	private boolean loadFiles(Vector files, File destFolder, File[] rplnFolder) {
		try {
			File file = null;
			Vector filesToReplicate = null;
			if (rplnFolder != null) {
				// filesToReplicate stays null without replication folders, and copyFile uses that
				// null to skip the second temp copy.
				filesToReplicate = new Vector(files.size());
			}
			Vector filesToDelete = new Vector(files.size());
			
			long startTime = System.currentTimeMillis();
			
			// process copy to destination folder, collecting the source files
			// for deletion and the temporary copies for replication
			for (int i = 0; i < files.size(); i++) {		
				file = (File)files.elementAt(i);
				copyFile(file, destFolder, filesToDelete, filesToReplicate);
			}
			

			System.out.println(" ===> load Files, t: " + (System.currentTimeMillis() - startTime));

			// handle delete of files after copying if required
			if (isDeleteScrFileAfterCopying) {
				for (int i = 0; i < filesToDelete.size(); i++) {
					try {
						((File)filesToDelete.elementAt(i)).delete();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			
			startTime = System.currentTimeMillis();
			
			// handle replication to the replication folder(s) if required
			if ((rplnFolder != null && filesToReplicate.size() > 0)) {
				for (int i = 0; i < filesToReplicate.size(); i++) {	
					// the temporary copy made by copyFile is used rather than
					// the file in the source folder; it is deleted after the
					// last replication folder
					file = (File)filesToReplicate.elementAt(i);
					
					for (int j = 0; j < rplnFolder.length; j++) {					
						// Only the call for the last folder passes true, so the temp copy is kept
						// until every replication folder has been tried; with two folders, j=0
						// keeps it and j=1 deletes it.
						if (j == rplnFolder.length - 1) {
							replicateFile(file, rplnFolder[j], true);
						} else {
							replicateFile(file, rplnFolder[j], false);
						}
					}
				}
			}
			
			System.out.println(" ===> replicate Files, t: " + (System.currentTimeMillis() - startTime));
			
			System.out.println("File to delete ***: " + filesToDelete.size());
			for (int i = 0; i < filesToDelete.size(); i++) {
				System.out.println("File to delete: " + ((File)filesToDelete.elementAt(i)).getAbsolutePath());
			}
		
			if (filesToReplicate != null) {
				System.out.println("File to replicate ***: " + filesToReplicate.size());
				for (int i = 0; i < filesToReplicate.size(); i++) {
					System.out.println("File to replicate: " + ((File)filesToReplicate.elementAt(i)).getAbsolutePath());
				}
			}
			// True once all steps ran, even if single copies failed; those only print a stack
			// trace.
			return true;	
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}
	
	private void playSound() {
		try {
			try {
				FileInputStream fin;
				// Read from the working directory; every failure, including a missing file, is
				// swallowed.
				fin = new FileInputStream("DING.WAV");
				AudioInputStream au = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(fin));
				Clip clip = AudioSystem.getClip();
				clip.open(au);
				clip.start();
				// The sleep lets the clip play before it is closed; Clip.start returns at once.
				Thread.sleep(1500);
				clip.close();
				au.close();
				fin.close();
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Copy a file directly into the replication folder, unless it already
	 * exists there, and optionally delete the source file afterwards.
	 * @param scrFile
	 * @param rplnFolder
	 * @param delete
	 * @return
	 */
	private boolean replicateFile(File scrFile, File rplnFolder, boolean delete) {
		try {
			System.out.println("replicateFile, scrFile: " + scrFile.getName() + ", rplnFolder: " + rplnFolder.getName());
			
			// A missing source or folder counts as done, not as an error.
			if (!scrFile.exists()) {
				return true;
			}
			
			if (!rplnFolder.exists()) {
				return true;
			}
			
			// If the destination file exists, we don't have to copy it.
			// otherwise create one and start copying
			File destFile = new File(rplnFolder + "/" +  scrFile.getName());
			// An existing file with the same name is kept as is, and then scrFile is not deleted
			// even when delete is true.
			if (destFile.exists()) {
				return true;
			}

			// Unlike copyFile, this writes straight into the final folder without a temp file.
			FileOutputStream fout = new FileOutputStream(destFile);
			FileInputStream fin = new FileInputStream(scrFile);
			
			processCopy(fin, new FileOutputStream[] {fout});
			
			fin.close();
			fout.close();
			
			if (delete) {
				scrFile.delete();
			}
			
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * copy a file, and if the file already in the destination folder, then do not copy
	 * @param scrFile
	 * @param destFolder
	 * @return
	 */
	private boolean copyFile(File scrFile, File destFolder, Vector filesToDelete, Vector filesToReplicate) {
		try {
			System.out.println("copyFile, scrFile: " + scrFile.getName() + ", destFolder: " + destFolder.getName());
			
			if (!scrFile.exists()) {
				return true;
			}
			
			if (!destFolder.exists()) {
				return true;
			}
			
			// If the destination file exists, we don't have to copy it.
			// otherwise create one and start copying
			File destFile = new File(destFolder + "/" +  scrFile.getName());
			// Names alone decide: a same-named file in the destination means the source is
			// skipped, whatever its content.
			if (destFile.exists()) {
				return true;
			}
			
			File tempDir = new File(TEMP_DIR_PATH + "/" + TEMP_DIR_DEST);
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			
			File tempFile = new File(tempDir + "/" + scrFile.getName());
			// An earlier temp file with this name is removed first so the new copy starts empty.
			tempFile.delete();
			
			File tempDirPse = null;
			FileOutputStream foutRepl = null;
			File tempFileRepl = null;
			
			if (filesToReplicate != null) {
				tempDirPse = new File(TEMP_DIR_PATH + "/" + TEMP_DIR_REPL);
				if (!tempDirPse.exists()) {
					tempDirPse.mkdirs();
				}
				tempFileRepl = new File(tempDirPse + "/" + scrFile.getName());
				tempFileRepl.delete();
				foutRepl = new FileOutputStream(tempFileRepl);
			}
			FileOutputStream fout = new FileOutputStream(tempFile);
			FileInputStream fin = new FileInputStream(scrFile);
			
			// One read pass feeds both the staging copy and, when present, the replication copy;
			// processCopy skips the null foutRepl.
			boolean status = processCopy(fin, new FileOutputStream[] {fout, foutRepl});
			
			fin.close();
			fout.close();
			
			if (foutRepl != null) {
				foutRepl.close();
			}
			
			if (status) {
				// The temp files take the source's modification time before tempFile is renamed
				// into place.
				tempFile.setLastModified(scrFile.lastModified());
				if (tempFileRepl != null) {
					tempFileRepl.setLastModified(scrFile.lastModified());
				}	
				
				boolean moved = tempFile.renameTo(destFile);
				
				if (filesToReplicate != null) {
					// The replication copy is queued whether or not the rename worked.
					filesToReplicate.addElement(tempFileRepl);
				}
				
				// Only if the file was successfully copied, then add it for further processes
				if (moved && this.isDeleteScrFileAfterCopying && filesToDelete != null) {
					// A source is queued for deletion only after its copy was renamed into the
					// destination.
					filesToDelete.addElement(scrFile);
				}
			}

			// True also for skipped files and for a failed processCopy; only a throwable gives
			// false.
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}

	private boolean processCopy(FileInputStream fis, FileOutputStream[] fout) {
		try {
			// Reads up to 2,000,000 bytes per pass.
			byte[] buf = new byte[2000000];  // about 2 MB read buffer
			int numRead = 0;
			
			// copy from source to every given output stream
			while (true) {
				numRead = fis.read(buf);
				// A read of 0 just loops again; only -1 ends the copy.
				if (numRead > 0) {
					for (int i = 0; i < fout.length; i++) {
						if (fout[i] != null) {
							fout[i].write(buf, 0, numRead);
						}
					}
				} else if (numRead == -1) {
					// Streams are not closed here; copyFile and replicateFile close them.
					return true;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	private File getCurrentDestinationLoadFolderName(File currentYearFolderName) {
		if (this.isCreateNewLoadFolder) {
			// With time included each run gets its own folder, down to the second; otherwise all
			// runs on one day share a folder, and files already there are skipped.
			return new File(currentYearFolderName + "/" + getCurrentDate(true));
		} else {
			return new File(currentYearFolderName + "/" + getCurrentDate(false));
		}
	}
	
	/**
	 * yyyy-MM-dd, with " HH.mm.ss" appended when includeTime is set
	 * @return
	 */
	private String getCurrentDate(boolean includeTime) {
		if (includeTime) {
			// A new SimpleDateFormat is built per call, so no formatter is shared between calls.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
			return sdf.format(new Date(System.currentTimeMillis()));
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.format(new Date(System.currentTimeMillis()));
		}
	}
	
	private File getCurrentYearFolderName(File destPath) {
		return new File(destPath + "/" + getCurrentYear());
	}
	
	/**
	 * could be something like yyyy
	 * @return
	 */
	private String getCurrentYear() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Load configuration file
	 * @return
	 */
	private boolean loadConfigFile() {
		ConfigurationFile configurationFile = null;
		
		String folderSource = null;
		String pathDest = null;
		String pathRepl1 = null;
		String pathRepl2 = null;
		boolean isDelete = false;
		boolean isCreateNewFolder = false;
		
		try {
			configurationFile = new ConfigurationFile(CONFIG_FILE_NAME);
			folderSource = configurationFile.getStringValue("FOLDER_SOURCE", null);
			pathDest = configurationFile.getStringValue("PATH_DESTINATION", null);
			pathRepl1 = configurationFile.getStringValue("PATH_REPLICATION1", null);
			pathRepl2 = configurationFile.getStringValue("PATH_REPLICATION2", null);
			// A missing value gives -1, and only values above 0 turn these on.
			int statIsDelete = configurationFile.getIntValue("IS_DELETE", -1);
			int statIsNewFolder = configurationFile.getIntValue("IS_CREATE_NEW_FOLDER", -1);
			
			if (statIsDelete > 0) {
				isDelete = true;
			}
			
			if (statIsNewFolder > 0) {
				isCreateNewFolder = true;
			}
	
			configurationFile.close();
			
			// Both keys are required; the thrown exception is caught below, which prints it and
			// returns false without changing any field.
			if (folderSource == null || pathDest == null ) {
				throw new Exception("check FOLDER_SOURCE and PATH_DESTINATION");
			}

			this.srcFolder_m = folderSource;

			this.destPath_m = new File(pathDest);
			
			// handle replication paths
			Vector replication = new Vector();
			// Up to two replication roots, in key order.
			if (pathRepl1 != null) {
				replication.addElement(pathRepl1);
			}
			
			if (pathRepl2 != null) {
				replication.addElement(pathRepl2);
			}
						
			if (replication.size() > 0) {
				this.rplnPath_m = new File[replication.size()];
				for (int i = 0; i < this.rplnPath_m.length; i++) {
					this.rplnPath_m[i] = new File((String)replication.elementAt(i));
				}
			}
			
			this.isDeleteScrFileAfterCopying = isDelete;
			this.isCreateNewLoadFolder = isCreateNewFolder;
			
			return true;
		} catch (Throwable t) {
			System.out.println("Error in loading config file, " + CONFIG_FILE_NAME + ": " + t);
			// Closes again in case the exception came before the close in the try block.
			try {
				if (configurationFile != null) {
					configurationFile.close();
				}
			} catch (Throwable t1) {
				
			}
		}
		
		return false;
	}
	
	private String acceptDataAvailableEvent(ServerSocket serverSocket) {
		try {
			// Blocks until a client connects; the socket is closed at once and no data is read.
			Socket socket = serverSocket.accept();
			String address = socket.getInetAddress().getHostAddress();
			try {
				socket.close();
			} catch (Throwable t) {
				
			}
			System.out.println("Got connection from: " + address);
			return address;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	public void run() {
		
		// Without a usable configuration the thread ends before the port is opened.
		if (false == loadConfigFile()) {
			return;
		}
		
		long startTime = System.currentTimeMillis();
		Vector files = null;
		Vector tempFiles = null;
		
		String scrAddress = null;
		ServerSocket serverSocket = null;
		
		try {
			serverSocket = new ServerSocket(DATA_AVAILABLE_EVENT_PORT);
		} catch (Throwable t) {
			// If the port cannot be bound, the thread ends and nothing is loaded.
			System.out.println("Error in starting serverSocket: " + DATA_AVAILABLE_EVENT_PORT + ":" + t);
			return;
		}
		
		while (true) {
			try {
				scrAddress = acceptDataAvailableEvent(serverSocket);
				if (scrAddress != null) {
					System.out.println("-------- Start --------");
					// Builds a path of the form //address/folder, a network share on the calling
					// host.
					this.srcPath_m = new File("//" + scrAddress + "/" + this.srcFolder_m);
					startTime = System.currentTimeMillis();
					files = null;
					
					// rescan until the file count stops changing
					while (true) {
						// sleep, then try again
						for (int i = 0; i < 8; i++) {
							try {
								Thread.sleep(1000);
							} catch (Throwable t) {
								
							}
							tempFiles = getFiles(this.srcPath_m);
							if (tempFiles != null) {
								break;
							}
						}
						
						// After 8 empty attempts the loop stops; files keeps any list from an
						// earlier round, or null if there was none.
						if (tempFiles == null) {
							break;
						}
						
						if (files == null) {
							System.out.println("Total file num 10: " + tempFiles.size());
							
							files = tempFiles;
						} else {
							// Stops when two scans in a row give the same count; example: counts
							// 10, 14, 14 stop at the third scan, and that list is used.
							if (files.size() == tempFiles.size()) {
								files = tempFiles;
								break;
							} else {
								System.out.println("Total file num 20: " + tempFiles.size());
								files = tempFiles;
							}
						}
						
						try {						
							Thread.sleep(1000);
						} catch (Throwable t) {
							
						}
					}
					
					System.out.println("Total file num 30 (process): " + ((files == null) ? "none" : (files.size() + "")));

					// The boolean result is ignored; the sound plays after every event.
					verifyAndAddFiles(files, destPath_m, rplnPath_m);

					playSound();
					
					System.out.println("-------- Done  --------: " + (System.currentTimeMillis() - startTime));
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				// Short pause before accepting the next connection; the loop never ends.
				Thread.sleep(50);
			} catch (Throwable t) {
				
			}
			System.out.println("");
		}
	}
	
	public static void main(String[] args) {
		
		System.out.println("Loader v 1.8");

		Loader loader = new Loader();
		loader.start();
	}
	
}
