/*
 * Builds a list of files for sending from a user's choice in an AWT file dialog: either the one
 * picked file or the files of its directory, recursively if asked. After the file dialog, a
 * confirmation dialog is given this object and may set the public flags doSendWholeDirectory,
 * doSendRecursively and isSendCancelled, which getUserSelection reads once it returns. Results sit
 * in three parallel vectors kept in step at each index: directory relative to rootDirectory, file
 * name and size.
 */
package lorlelin.util.io;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.Vector;

public class FileList
{
	//directory names relative to the rootDirectory
	public Vector directoryNames;
	public Vector fileNames;

	public Vector fileSizes;
	public String rootDirectory = "";
	public boolean doSendWholeDirectory = false;
	public boolean doSendRecursively = false;
	public boolean isSendCancelled = false;


	// returns all the directories relative to the rootDirectory
	// ie. add [rootDirectory] to each of the directories to get the
	// absolute path of the directory
	public String[] getDirectoryNames()
	{
		// Returns null, not an empty array, when nothing was selected; the same holds for the
		// other two getters.
		if (directoryNames.size() > 0)
		{
			String[] names = new String[directoryNames.size()];
			for (int i = 0; i < directoryNames.size(); i++)
			names[i] = (String) directoryNames.elementAt(i);
			return names;
		}
		else return null;
	}
	public String[] getFileNames()
	{
		if (fileNames.size() > 0)
		{
			String[] names = new String[fileNames.size()];
			for (int i = 0; i < fileNames.size(); i++)
			names[i] = (String) fileNames.elementAt(i);
			return names;
		}
		else return null;
	}
	public long[] getFileSizes()
	{
		if (fileSizes.size() > 0)
		{
			long sizes[] = new long[fileSizes.size()];
			for (int i = 0; i < fileSizes.size(); i++)
			sizes[i] = ((Long) fileSizes.elementAt(i)).longValue();
			return sizes;
		}
		else return null;
	}
	public String getRootDirectory() { return rootDirectory; }
	public static String removeTrailingSeparator(String input)
	{
		// Input must be non-empty; only one trailing separator is removed.
		if (input.charAt(input.length() - 1) == File.separatorChar)
		return input.substring(0, input.length() - 1);
		else return input;
	}

	// Removes the last separated word.
	// example: "C:\Program Files\Apps\bin" becomes "C:\Program Files\Apps"
	//			"C:\Program Files\Apps" becomes "C:\Program Files"
	public static String removeLastSeparatedSubstring(String input)
	{
		int startOfFileName = input.lastIndexOf(File.separatorChar);
		// With no separator the whole input is dropped, e.g. "file" gives "".
		if (startOfFileName == -1) return "";
		return input.substring(0, startOfFileName);
	}
	public FileList()
	{
		directoryNames = new Vector();
		fileNames = new Vector();
		fileSizes = new Vector();
	}

   		public boolean getUserSelection(Frame parentFrame)
	{

		  FileDialog fd = new FileDialog(parentFrame, "Select File", FileDialog.LOAD);
 		  fd.show();
 		  // getFile is null when the dialog was dismissed without a choice.
 		  if (fd.getFile() == null) return false;
		  File file= new File(fd.getDirectory()+File.separator+fd.getFile());
		  if (!file.exists()) return false;

		  // Stops here if the confirmation was cancelled; nothing has been added to the vectors
		  // yet.
		  if (!getUserDecision(fd.getDirectory(), fd.getFile(), parentFrame))
		  	return false;

		if (doSendWholeDirectory)
		{
			// Example with a directory of C:\a\b\: the trailing separator is cut to give C:\a\b,
			// its files are gathered, and the root becomes C:\a, so each entry's directory name
			// starts with b.
			String startingDirectory =removeLastSeparatedSubstring(fd.getDirectory());
			getDirectoryContents(startingDirectory);
			rootDirectory = FileList.removeLastSeparatedSubstring(startingDirectory);
		}
		else
		{
			rootDirectory = FileList.removeTrailingSeparator(fd.getDirectory());
			// Empty relative directory: the file sits directly in rootDirectory.
			directoryNames.add("");
			fileNames.add(fd.getFile());
			fileSizes.add(new Long(file.length()));
		}
		return true;
	}

	private boolean getUserDecision(String directory, String file, Frame parentFrame)
	{
		// Reset first so that a cancel left over from an earlier selection doesn't carry over.
		isSendCancelled = false;
		SendFileConfirmDialog sendDecision = new SendFileConfirmDialog(this, parentFrame, directory + File.separator + file);
		sendDecision.setVisible(true);
		System.out.println("Now Exiting User Decision");
		return !isSendCancelled;
	}
 	public static void testFileDialog()
 	{
  		// NOTE: you have a chance to choose the frame here..
  		 Frame f = new Frame("Hello World");
  		 FileDialog fd = new FileDialog(f, "Find the file", FileDialog.SAVE);
  		 fd.show();
  		 System.out.println("got it: " + fd.getDirectory() + ", " + fd.getFile());
 	}

	public void getDirectoryContents(String directory)
	{
		addToContentsList(directory);

		//eliminate circumventing the directory structure of the root directory
		int nonIncludedDirectoryIndex = directory.lastIndexOf(File.separatorChar);
		// Trace for C:\a\b, where the last separator is at index 4: C:\a\b\c\y.txt becomes
		// b\c\y.txt, then the loop below drops the file name, giving b\c.
		if (nonIncludedDirectoryIndex != -1)
		{
			for (int i = 0; i < directoryNames.size(); i++)
			{
				String dirName = (String) directoryNames.elementAt(i);
				dirName = dirName.substring(nonIncludedDirectoryIndex + 1, dirName.length());
				directoryNames.setElementAt(dirName, i);
			}
		}
		for (int i = 0; i < directoryNames.size(); i++)
		{
			String dirName = (String) directoryNames.elementAt(i);
			directoryNames.setElementAt(removeLastSeparatedSubstring(dirName), i);
		}
	}
	private void addToContentsList(String directory)
	{

 		File dir = new File(directory);
 		// listFiles gives null for a non-directory or an I/O error, which the check below handles.
 		File files[] = dir.listFiles();

 		System.out.println("Now Processing: " + directory);

 		// unreadable directories are skipped
 		if (files == null) return;

 		for (int i = 0; i < files.length; i++)
 		{
			// Each file adds its absolute path as a placeholder directory entry, which
			// getDirectoryContents trims later; other entries, and subdirectories when not
			// recursive, are skipped.
			if (files[i].isFile())
			{
				directoryNames.add(files[i].getAbsolutePath());
				fileNames.add(files[i].getName());
				fileSizes.add(new Long(files[i].length()));
			}
			else if (files[i].isDirectory() && doSendRecursively == true)
			{

				addToContentsList(files[i].getAbsolutePath());
			}
 		}

	}

	public void doReport()
	{
		System.out.println("Selected Files: " + directoryNames.size());
		System.out.println("Root Directory: " + rootDirectory);

		for (int i = 0; i < directoryNames.size(); i++)
		{
			System.out.println("File Found:" + directoryNames.elementAt(i) + ", " + fileNames.elementAt(i) + ", " + fileSizes.elementAt(i));
		}
	}
	public static void main(String animal[]) {

		Frame f = new Frame("Hello World");
		FileList fileList = new FileList();
		if (fileList.getUserSelection(f))
			fileList.doReport();
		else
			System.out.println("Cancelled");
	}


}
