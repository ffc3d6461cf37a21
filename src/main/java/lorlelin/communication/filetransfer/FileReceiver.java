package lorlelin.communication.filetransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Prepares a folder and name for the file to be received and
 * appends each received fragment in sequence order
 *
 */
public class FileReceiver {
	
	//source information
	private int sourceID = -1;
	/**
	 * Built without the destination root so it equals the sender's identifier for the same parent
	 * directory and name.
	 */
	private String sourceFileIdentifier = "";
	
	//destination information
	private String destinationRootDirectory = "";
	private String destinationParentDirectory = "";
	private String destinationFileName = "";
	private String destinationDirectory = "";
	private File destinationFile = null;
	private FileOutputStream destinationFileOS = null;
	
	//sequence numbers
	private int totalSequenceNumber = 0;
	private long totalFileSize = 0;
	private int expectedSequenceNumber = 0;
	private long bytesReceived = 0;
	
	//fragment buffer where the packet are being stored 
	//when not yet in order
	private Vector fragmentBuffer = null;

	//status of this file
	private int status = -2;
	
	//To avoid multiple creation on go
	private boolean isFileCreated = false;
	
	/**
	 * Creates the receiver for a file to be received
	 * @param sourceIDL
	 * @param destinationRootDirectoryL
	 * @param destinationParentDirectoryL
	 * @param destinationFileNameL
	 * @param totalSequenceNumberL
	 * @param totalFileSizeL
	 */
	public FileReceiver(int sourceIDL, String destinationRootDirectoryL,
			String destinationParentDirectoryL, String destinationFileNameL, 
			int totalSequenceNumberL,long totalFileSizeL)
	{
		expectedSequenceNumber = 0;
		
		sourceID = sourceIDL;
		destinationRootDirectory = FileTransferUtils.naturalizeFileName(destinationRootDirectoryL);
		destinationParentDirectory = FileTransferUtils.naturalizeFileName(destinationParentDirectoryL);
		destinationFileName = FileTransferUtils.naturalizeFileName(destinationFileNameL);
		totalSequenceNumber = totalSequenceNumberL;
		totalFileSize = totalFileSizeL;
		
		sourceFileIdentifier = FileTransferUtils.createSourceFileIdentifier(sourceID,destinationParentDirectory,destinationFileName);
		
		// Holds fragments that arrived ahead of expectedSequenceNumber until they can be written
		// in order.
		fragmentBuffer = new Vector(3,1);
		status = -1;
	}
	
	/**
	 * Merges the creation of all the directories 
	 * / root + parent + filename
	 * @return
	 */
	private boolean createFile()
	{
		/*Create the directory*/
		destinationDirectory = "";
		
		// The destination is root + separator + parent; an empty part is left out, and with only a
		// parent the path is relative to the working directory.
		if (destinationRootDirectory.length() > 0)
			destinationDirectory = new StringBuffer().append(destinationRootDirectory).append(File.separator).toString();
		
		if (destinationParentDirectory.length() > 0)
			destinationDirectory = new StringBuffer().append(destinationDirectory).append(destinationParentDirectory).toString();

		try {
			File base;
			// The containment base is the root if given, otherwise the working directory if a
			// parent is given, otherwise the target's own parent directory.
			if (destinationRootDirectory.length() > 0)
				base = new File(destinationRootDirectory);
			else if (destinationDirectory.length() > 0)
				base = new File("").getAbsoluteFile();
			else
				base = new File(destinationDirectory, destinationFileName).getAbsoluteFile().getParentFile();
			
			// Both paths are canonical, so a name or parent containing ".." that resolves outside
			// the base is refused and no file is created.
			if (!isWithin(base.getCanonicalFile(), new File(destinationDirectory, destinationFileName).getCanonicalFile()))
				return false;
			
			File directory = new File(destinationDirectory);
			
			if (!directory.exists())
			{
				directory.mkdirs();
			}
			destinationFile = new File(destinationDirectory,destinationFileName);
			// FileOutputStream truncates any existing file with this name.
			destinationFileOS = new FileOutputStream(destinationFile);		
			
		} 
		catch (Exception e) {
			return false;
		}

		return true;
	}
	
	
	/**
	 * Return true if the given file lies underneath the given directory
	 * @param base
	 * @param target
	 * @return
	 */
	private static boolean isWithin(File base, File target)
	{
		// Walks the target's ancestors only, so a target equal to base itself is not within it.
		for (File f = target.getParentFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(base))
				return true;
		}
		return false;
	}
	
	/**
	 * Write a data buffer to the current destination file
	 * @param data
	 * @return
	 */
	private boolean writeDestinationFile(byte[] data)
	{
		try 
		{
			destinationFileOS.write(data);
			// Counted only after a successful write, so the transfer ratio reflects bytes on disk.
			bytesReceived += data.length;
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error in writeDestinationFile: ").append(e).toString());
			return false;
		}
	}
	
	/**
	 * Get the destination file
	 * @return
	 */
	public File getDestinationFile()
	{
		return destinationFile;
	}
	
	
	/**
	 * Close the destination file
	 * @return
	 */
	public boolean closeDestinationFile()
	{
		try 
		{
			// If createFile never succeeded the stream is null and this returns false through the
			// catch.
			destinationFileOS.close();
			fragmentBuffer.removeAllElements();
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error in closeDestinationFile: ").append(e).toString());
			return false;
		}
	}
	
	/**
	 * Update the expected file sequence number
	 */
	private void updateExpectedSequence()
	{
		//last sequence, create ACK status for the current file
		if (expectedSequenceNumber == (totalSequenceNumber-1)){
			expectedSequenceNumber = -3;
			status = -3;
		}
		else expectedSequenceNumber++;
	}
	
	/**
	 * Return true if this buffer is in order of the current file
	 * 
	 * @param fragment
	 * @return
	 */
	public boolean receiveFileSequence(FileFragment fragment)
	{
		//invalid source file identifier, ignoring	
		if (fragment.getSourceFileIdentifier().equals(sourceFileIdentifier) == false)
			return false;
		
		//create the file, receiving the first packet   
		if(isFileCreated == false){
			// The file is created on the first fragment with this identifier, in order or not; if
			// creation fails the fragment is rejected and creation is tried again with the next
			// one.
			boolean stat = createFile();
			if(stat)
				isFileCreated = true;
			else
				return false;
		}
		
		//File already complete received, ignore
		if (expectedSequenceNumber == -3)
			return true;
		
		//invalid sequence number, ignore
		if ((fragment.getSequenceNumber() > -1) && (fragment.getSequenceNumber() < totalSequenceNumber))
		{
			try 
			{
				//write the data if this is the one expected
				if (expectedSequenceNumber == fragment.getSequenceNumber())
				{
					if (writeDestinationFile(fragment.getFragment()))
					{
						updateExpectedSequence();
						
						if (status == -3)
						{
							closeDestinationFile();
							return true;
						}

						int fragmentIndex = -1;
						FileFragment fragmentTemp = null;
						
						//Continuously find next available fragment and write them to destination file
						while (fragmentBuffer.size() > 0)
						{
							//O(N)! This should be replaced with a better search algorithm
							fragmentIndex = findFragment(expectedSequenceNumber);
							if (fragmentIndex == -1)
								break;		//fragment not found

							//get the fragment and write it to file
							fragmentTemp = (FileFragment) fragmentBuffer.elementAt(fragmentIndex);
							if (fragmentTemp != null)
							{
								if (writeDestinationFile(fragmentTemp.getFragment()))
								{
									//remove the fragment from the current buffer
									//for memory management purposes
									fragmentBuffer.removeElementAt(fragmentIndex);
									
									//update the expected sequence
									updateExpectedSequence();
									
									//all fragment has been received, 
									//close the current fragment 
									if (status == -3)
									{
										closeDestinationFile();
										return true;
									}
								}
								//unable to write to file, return error
								else return false;
							}
							else return false;
						}
						//successfully written the received data
						return true;
					}
					else return false;
				} 
				//not the expected fragment, put it in the fragment buffer
				else {
					// Any other in-range sequence is buffered without a duplicate check.
					fragmentBuffer.addElement(fragment);
					return true;
				}
			} catch (Exception e) {System.out.println(new StringBuffer().append("Error in reveiving file requence: ").append(e).toString());
			}
		}
		
		//invalid sequence, ignore
		return false;
	}

	
	/**
	 * Return the index of the fragment specifed by the sequence number
	 * @param fragmentSequenceNumber
	 * @return -1 if fragment not found
	 */
	private int findFragment(int fragmentSequenceNumber)
	{
		FileFragment fragment = null;
		// Returns the first match only.
		for (int i=0; i < fragmentBuffer.size(); i++)
		{
			fragment = (FileFragment) fragmentBuffer.elementAt(i);
			if (fragment != null)
				if (fragment.getSequenceNumber() == fragmentSequenceNumber)
					return i;	//fragment found
		}
		return -1;	//fragment not found
	}
	
	/**
	 * Return the current expected file sequence
	 * @return
	 */
	public int getExpectedFileSequence()
	{
		return expectedSequenceNumber;
	}
	
	
	/**
	 * Return the source ID
	 * @return
	 */
	public int getsourceID()
	{
		return sourceID;
	}
	
	/**
	 * Returns the source file Identifier
	 * @return
	 */
	public String getSourceFileIdentifier()
	{
		return sourceFileIdentifier;
	}
	
	public int getTotalSequenceNumber()
	{
		return totalSequenceNumber;
	}
	
	/**
	 * Gets the current transfer ratio
	 * @return
	 */
	public float getTransferRatio()
	{
		double percent = 0D;
		try {
			percent = (double) bytesReceived / (double) totalFileSize;
			return (float) percent;
		} catch (Exception e) {
			return 0F;
		}
	}
	
	public long getBytesReceived()
	{
		return bytesReceived;
	}
	
	public int getStatus()
	{
		return status;
	}

}
