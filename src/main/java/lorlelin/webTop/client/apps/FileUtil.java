package lorlelin.webTop.client.apps;

import com.drabedor.smb.PCShare;
import com.drabedor.smb.client.DiskSession;
import com.drabedor.smb.client.SessionFactory;
import com.drabedor.smb.client.SessionSettings;
import com.drabedor.smb.client.info.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import lorlelin.util.ThreadUtil;

public class FileUtil
{

	/**
	 * <code>deleteDirContents</code>
	 * Deletes the plain files directly inside the directory; subdirectories are left alone.
	 *
	 * @param dir the directory to clear
	 */
	public static void deleteDirContents(File dir)
	{
		// If it's not a directory, then just return.
		if (!dir.isDirectory())
			return;

		// listFiles returns null on an I/O error, handled as nothing to delete.
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
		   if (!file.isDirectory())
		   {
			file.delete();
		   }
		}

	}


	/**
	 * <code>deleteWithRetry</code>
	 * This routine will be more tolerant of file locks during deletion,
	 * it will repeatedly try to delete until it succeeds, sleeping between
	 * each attempt
	 *
	 * @param File file
	 * @param int maxRetryCount
	 * @param int retryInterval
	 */
	public static void deleteWithRetry(File file, int maxRetryCount, int retryInterval, boolean verbose)
	{
	   // A maxRetryCount of zero or less makes no attempt. Nothing is returned, so callers learn
	   // the outcome only from the file's state.
	   for (int i=0; i < maxRetryCount; i++)
	   {
		   boolean successfulDeletion = file.delete();
		   if (verbose)
		   {
			   System.out.println("Deletion File: " + file.getName() + " Attempt: " + i + " Success: " + successfulDeletion);
		   }
		   if (successfulDeletion)
		   {
			   break;
		   }
		   ThreadUtil.snore(retryInterval);
	   }
	}


	/**
	 * Delete this directory and all of its contents.  Returns false only if the path
	 * was skipped for being too short, true otherwise.
	 *
	 * @param dirStr a <code>String</code> value
	 */
	public static boolean deleteDirectory(final String dirStr)
	{

		//
		//	if it looks like a system or invalid path skip it
		//
		if (dirStr.length() < 5) return false;


		// Get the handle on the file
		File file = new File(dirStr);

		// If it's a directory, get the contents
		if (file.isDirectory())
		{
			// Paths shorter than 5 characters, e.g. "C:\" of length 3, were rejected above. list
			// returns null on an I/O error, treated here as empty.
			String[] contents = file.list();
			int size = contents == null ? 0 : contents.length;

			// Call kill on all of the contents
			for (int i = 0; i < size; i++)
			{
				// Children go before the directory itself, since a non-empty directory cannot be
				// deleted.
				deleteDirectory(dirStr + File.separatorChar + contents[i]);
			}
		}

		// Delete the file/directory
		file.delete();
		return true;
	}

	/**
	 * Set this file to be read only and return true if successful
	 *
	 * @param file a <code>File</code> value
	 * @param isReadOnly true for read only, false for writable
	 * @return a <code>boolean</code> value
	 */
	public static boolean setReadOnly(File file, boolean isReadOnly)
	{
		// Check the current setting
		final boolean isCurrentlyReadOnly = !file.canWrite();

		// If it's already set, get out
		if (isCurrentlyReadOnly == isReadOnly)
		{
			return true;
		}

		// If we're supposed to be read only, the set it to read only
		if (isReadOnly)
		{
			file.setReadOnly();
			return true;
		}

		// Since we can't set it to be writable directly, we have to make a copy
		// and delete the original.
		File dest = new File(file.getAbsolutePath() + ".temp");

		// Copy the file
		boolean success = makeCopy(file, dest);
		// The copy's name is the original's with ".temp" appended, e.g. "a.txt" becomes
		// "a.txt.temp".
		if (!success)
			return false;

		// Delete the original
		success = file.delete();
		if (!success)
			return false;

		// Rename the copy back to the original name
		success = dest.renameTo(file);
		if (!success)
			return false;

		return true;
	}

	/**
	 * <code>makeCopy</code>
	 *
	 * @param source a <code>File</code> value
	 * @param dest a <code>File</code> value
	 * @return a <code>boolean</code> value
	 */
	public static boolean makeCopy(File source, File dest)
	{
		try
		{
			FileInputStream fis = new FileInputStream(source);
			// false truncates any existing dest instead of appending.
			FileOutputStream fos = new FileOutputStream(dest, false);
			byte[] buffer = new byte[1024];
			int count;
			while (true)
			{
				// Read a buffersworth
				count = fis.read(buffer);
				// read returns -1 at end of stream; a short read writes only count bytes.
				if (count < 0)
					break;

				// Write out as much as we read in
				fos.write(buffer, 0, count);
			}

			// clean up
			fos.close();
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * <code>getDirItemCount</code>
	 * Return the number of items in this directory
	 * @param String full path of the directory to be checked
	 * @return int the number of items in the directory
	 */
	public static int getDirItemCount(String path)
	{
		// -1 for a missing path, a non-directory or a listing failure; an empty directory gives 0.
		// Subdirectories count as one item each and are not entered.
		File file = new File(path);

		if (!file.exists()) {
			return -1;
		}

		if (!file.isDirectory()) {
			return -1;
		}

		String[] contents = file.list();

		if (contents == null) {
			return -1;
		}

		return contents.length;
	}


	private final static int NATIVE_SMB_PORT = 445;
	private final static int RETRYCOUNT = 3;

	/**
	 * Test if the specified file can be read using native SMB protocol. Typically target is windows server
	 * Returns true if the access is successfull, false otherwise. This method can be
	 * used to check read access to Windows shares.
	 *
	 * @param path String
	 * @return boolean
	 */
	public static boolean canGetFileInfoFromNativeSmbServer(String path)
	{
		DiskSession sess = null;
		try
		{
			PCShare remPath = new PCShare(path);

			// A path naming no file gets "" so getFileInformation below receives a string, not
			// null.
			if (remPath.getFileName() == null)
			{
				remPath.setFileName("");
			}

				SessionSettings settings = SessionFactory.getDefaultSettings();
				settings.setPrimaryProtocol(2);
				settings.setNativeSMBPort(NATIVE_SMB_PORT);

	            sess = SessionFactory.OpenDisk(remPath, settings);


	            // Up to RETRYCOUNT (3) attempts: the first success gives true, and a failed third
	            // attempt gives false.
	            for ( int r=0; r < RETRYCOUNT; r ++) {
	            	try {
		            	FileInfo fileInfo = sess.getFileInformation(remPath.getFileName());
		            	System.out.println( "%% [canGetFileInfoFromNativeSmbServer] for path:"+path + " file info:" + fileInfo);
		            	break;
	            	} catch (Exception ee) {
	            		if (r < RETRYCOUNT-1)
	            			continue;
	            		else if (r ==RETRYCOUNT-1) {
	            			return false;
	            		}
	            	}
	            }
				return true;
		}
		catch (Exception ex)
		{
			// Failures while parsing the path, building settings or opening the disk all end here
			// with false.
			System.out.println( "%% [canGetFileInfoFromNativeSmbServer] for path:"+path );
			return false;
		}
		finally
		{
			// The session is closed on every exit path; close errors are ignored.
			if ( sess != null)
			{
				try
				{
					sess.CloseSession();
				}
				catch (Exception ix)
				{

				}
				sess = null;
			}
		}
	}


	/**
	 * <code>getSystemProperty</code>
	 * Kind of a kludge on windows to retrieve the system property thru command line cmd call.
	 * @param String propertyName
	 * @return String for the systempropertye values
	 */
	public static String getSystemProperty(String propertyName)
	{
	    String result = null;

		//	try to get thru the command prompt
		try
		{
	      Process p = Runtime.getRuntime().exec("cmd /c set " + propertyName );
	      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

	      result = reader.readLine();
		  // Keeps the first output line after its first '=', e.g. "TEMP=C:\Temp" gives "C:\Temp".
		  // With no '=', indexOf is -1 and the whole line is kept.
		  result = result.substring(result.indexOf('=') + 1);

		}
		catch (Exception e)
		{
		  System.out.println("Error in obtaining property: " + e);
		}

		//	fall back to the APPDATA environment variable
		if ( result == null)
		{
			// When cmd yields nothing, APPDATA is returned whatever propertyName was asked for.
			try
			{
				result = System.getenv("APPDATA");
			} catch (Throwable e )
			{
				System.out.println("Error in obtaining property: " + e);
			}
		}

		return result;
	}

}
