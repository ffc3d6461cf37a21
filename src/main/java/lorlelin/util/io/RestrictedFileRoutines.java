package lorlelin.util.io;

import java.io.File;
import java.util.Vector;

import lorlelin.util.StringFunctions;

/**
 * This class implements utility functions related to files and directories
 * which are specific to this project's purposes.
 * 1. containsFileType : detects the existence of any file, by looking for
 * 							certain file extensions
 */
public class RestrictedFileRoutines {
	/**
	 *
	 * @param rootDirectoryIn Directory to scan
	 * @param restrictedExtensionsIn The extensions of files to search for.
	 * 								The extension is the file name after the '.' character
	 * @param timeoutInMillisecondsIn How long to wait
	 * @return true if at least one of the restrictedExtensionsIn is found in the rootDirectoryIn
	 * @throws Exception This method times out
	 */
	public static boolean containsFileType(
		String rootDirectoryIn,
		String[] restrictedExtensionsIn,
		int timeoutInMillisecondsIn)
		throws Exception
	{
		// A path with no separator gets one appended, so "C:" becomes "C:\".
		if (rootDirectoryIn.indexOf(File.separatorChar)==-1)
		rootDirectoryIn=rootDirectoryIn+File.separatorChar;

		Vector directoriesPendingExploration =
			new Vector(10,20);
		directoriesPendingExploration.addElement(
			new File(rootDirectoryIn));

		//Keep track of how long it takes to do this
		long startTime=System.currentTimeMillis();

		// Breadth-first: directories are taken from the front and subdirectories appended to the
		// back.
		while (directoriesPendingExploration.size() >0)
		{
			// Always explore from the top of the Vector, removing as you go

			File currentDir=(File)directoriesPendingExploration.elementAt(0);
			directoriesPendingExploration.removeElementAt(0);

			File[] files=currentDir.listFiles();
			if (files!=null)
			{
			for (int i=0; i<files.length; i++)
			{
				//did we explore everything already within the timeout
				if (System.currentTimeMillis()-startTime >timeoutInMillisecondsIn)
				throw new Exception("Directory Search Timeout");

				File file=files[i];
				if (file.isDirectory())
				directoriesPendingExploration.addElement(file);
				else if (doesMatchExtension(file,restrictedExtensionsIn))
				return true;
			}
			}
		}
		return false;
	}
	private static boolean doesMatchExtension(File file, String[] extensions)
	{
		String filename = file.getName();
		for (int i=0; i<extensions.length; i++)
		{
			String extension=extensions[i];
		// Any position of "."+extension in the name counts, not only the end.
		if (StringFunctions.indexOfIgnoreCase(filename,"."+extension,0) >=0)
		return true;
		}
		return false;
	}
	public static void main(String[] args)
	{

		String [] filteredExtensions=new String[]{"mp3","wma"};
		try{
		boolean isFound=containsFileType("c:\\LocalDevCode\\",filteredExtensions,10000);
		System.out.println("Found it: "+ isFound);
		}
		catch (Exception e)
		{System.out.println("Timeout Out!!");}
	}
}
