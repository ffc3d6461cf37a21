package lorlelin.communication.filetransfer;

import java.io.File;

/**
 * Represent a file AV transfer session in the receiving side
 * A session is uniquely identified by the sourceID
 * The destination file will be created from the sourceID information
 * 
 */
public class ReceiveSession {

	//for fast identifier file transfer sessions
	public int sourceID = -1;
	
	//destination information
	private String rootDirectory = "";
	
	//sequence information
	private String[] directoryNames = null;
	private String[] fileNames = null;
	private long[] fileSizes = null;
	private int[] numberOfSequences = null;
	private long totalFileSize = 0;
	private int totalNumberOfFiles = 0;
	
	//file sequence information
	private FileReceiver[] destinationFiles = null;
	private int[] acknowledgement = null;
	
	public ReceiveSession(int sourceIDL, String rootDirectoryL,
		String[] directoryNamesL, String[] fileNamesL,
		long[] fileSizesL, int[] numberOfSequencesL)
	{
		//make sure that there is at least one file to be received
		if (fileNamesL != null)
		{
			sourceID = sourceIDL;
			
			//destination information
			rootDirectory = rootDirectoryL;
			directoryNames = directoryNamesL;
			fileNames = fileNamesL;
			fileSizes = fileSizesL;
			numberOfSequences = numberOfSequencesL;
			// File count comes from fileSizes; directoryNames, fileNames and numberOfSequences are
			// indexed in parallel and need at least this many entries.
			totalNumberOfFiles = fileSizes.length;
			
			for (int i=0; i < totalNumberOfFiles; i++)
				totalFileSize += fileSizes[i];
			
			initializeFiles();
		}
	}
	
	public File getDestinationFile(int index){
		File file = null;
		// An out-of-range index or a session without receivers yields null instead of an
		// exception.
		try{
			file = destinationFiles[index].getDestinationFile();
		}catch(Exception E){ } //Do nothing	
		return file;
	}
	
	private boolean initializeFiles()
	{
		// Receivers are created only when there is at least one file;
		// otherwise destinationFiles stays null.
		if (totalNumberOfFiles > 0)
		{
			destinationFiles = new FileReceiver[totalNumberOfFiles];
			acknowledgement = new int[totalNumberOfFiles];

			for (int i=0; i < totalNumberOfFiles; i++)
			{
				destinationFiles[i] = new FileReceiver(
						sourceID, rootDirectory,
						directoryNames[i], fileNames[i], 
						numberOfSequences[i], fileSizes[i]);
				acknowledgement[i] = 0;
			}
		}
		return false;
	}
	
	/**
	 * Returns the total number of files in this session
	 * @return
	 */
	public int getTotalNumberOfFiles()
	{
		return totalNumberOfFiles;
	}

	
	/**
	 * Find the file receiver using the source file uniuqe id
	 * @param sourceFileIdentifierL
	 * @return
	 */
	private FileReceiver findFileReceiver(String sourceFileIdentifierL)
	{
		for (int i=0; i < totalNumberOfFiles; i++)
		{
			// The first receiver with a matching identifier wins; two files with the same
			// directory and name share one identifier, so only the first ever receives data.
			if (destinationFiles[i].getSourceFileIdentifier().equals(sourceFileIdentifierL))
			{
				return destinationFiles[i]; 
			}
		}
		return null;
	}
	
	/**
	 * Receive a section or fragment 
	 * (buffer or sequence) of one of the files 
	 * @param fragmentL
	 * @return
	 */
	public boolean receiveFileSequence(FileFragment fragmentL)
	{
		if (fragmentL == null)
			return false;
		
		FileReceiver rec = findFileReceiver(fragmentL.getSourceFileIdentifier()); 
		if (rec != null)
		{
			// True means a receiver was found, not that the fragment was written.
			rec.receiveFileSequence(fragmentL);
			return true;
		}
		return false;
	}
	

	/**
	 * Return true if all files have been receivd
	 * @return
	 */
	public boolean isDone()
	{
		// With no files the loop never runs and the session counts as done.
		for (int i=0; i < totalNumberOfFiles; i++)
			if (destinationFiles[i].getStatus() != -3)
				return false;
		return true;
	}
	
	/**
	 * Gets the acknowledgment status of each file
	 * @return
	 */
	public int[] getAcknowledgmentStatus()
	{
		// Refills and returns the same array each call; entries of -3 mark finished files and
		// other values the next sequence each file expects.
		int sequence = 0;
		for (int i=0; i < totalNumberOfFiles; i++){
			sequence = destinationFiles[i].getExpectedFileSequence();
			acknowledgement[i] = sequence;
		}
		return acknowledgement;
	}
	
	
	public void printAcknowledgmentStatus()
	{
		for (int i=0; i < totalNumberOfFiles; i++)
			System.out.println(new StringBuffer("              ack: ").append(acknowledgement[i]).toString());
	}
	
	
	/**
	 * Gets the current transfer ratio of all files in this section
	 * @return
	 */
	public float getTransferRatio()
	{
		double ratio = 0;
		long totalByteReceived = 0;
		for (int i=0; i < totalNumberOfFiles; i++)
			totalByteReceived += destinationFiles[i].getBytesReceived();
		try {
			ratio = (double) totalByteReceived / (double) totalFileSize;
			return (float) ratio;
		} catch (Exception e) {
			return 0F;
		}
	}
	
	
	/**
	 * Closes all files
	 */
	public void closeDestinationFiles()
	{
		for (int i=0; i < totalNumberOfFiles; i++)
			destinationFiles[i].closeDestinationFile();
	}
}
