package lorlelin.communication.filetransfer;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * This class represent a target file and provides function
 * to receive ACK and checks for missing frames from the receiver
 * 
 */
public class SourceFile {

	//source information
	private int sourceID = -1;
	/**
	 * Only rootDirectory, parentDirectory and fileName decide where sequenceFile is opened; the
	 * root is left out of sourceFileIdentifier.
	 */
	private String rootDirectory = "";				//root directory
	private String parentDirectory = "";	//directory structure underneath root directory
	private String fileName = "";					//file name
	
	//unique identification for this source file
	private String sourceFileIdentifier = "";
	
	private RandomAccessFile accessFile = null;	//used to access file sequence
	private File sequenceFile = null;			//file object associate with this class
	
	//acknowledgment sequence number
	private int acknowledgeSequenceNumber = Integer.MIN_VALUE;
	private int acknowledgementCounter = 0;
	
	//sequence numbers
	private int nextSequenceNumber = 0;
	private int totalSequenceNumber = 0;
	private long totalFileSize = 0;
	
	//sequence status information
	private byte[] sequenceStatus = null;
	/**
	 * Per-sequence states: never sent (or queued for resend), sent and awaiting ACK, acknowledged.
	 * SEQ_ACK is also -3, the value FileReceiver reports as its expected sequence once a file is
	 * complete, so receiveAcknowledgement treats it as a whole-file ACK.
	 */
	private static final byte SEQ_NULL = -1;
	private static final byte SEQ_SENT = -2;
	private static final byte SEQ_ACK = -3;
	
	
	//status of this source file
	private int status = -2;
	
	/**
	 * Creates the source file to be transferred from the given location
	 * @param sourceIDL
	 * @param rootDirectoryL
	 * @param parentDirectoryL
	 * @param fileNameL
	 */
	public SourceFile(int sourceIDL,String rootDirectoryL,
			String parentDirectoryL, String fileNameL)
	{
		sourceID = sourceIDL;
		
		//normalize all directory names 
		rootDirectory = FileTransferUtils.naturalizeFileName(rootDirectoryL);
		parentDirectory = FileTransferUtils.naturalizeFileName(parentDirectoryL);
		fileName = FileTransferUtils.naturalizeFileName(fileNameL);
		// The identifier uses sourceID, parent directory and file name but not the root, as
		// FileReceiver does, so both sides match when they share the same parent and name.
		sourceFileIdentifier = FileTransferUtils.createSourceFileIdentifier(sourceID,parentDirectory, fileName);
		
		/*define directory structure*/
		//file uses default root directory (local filesystem)
		String directory = "";
		// The four branches cover every empty/non-empty mix of root and parent; an empty part is
		// left out of the path instead of producing a leading separator.
		if ((rootDirectory.length() == 0) && (parentDirectory.length() == 0)){
			sequenceFile = new File(fileName);
		}
		
		//file uses specified root directory with no specified parent directory
		else if ((rootDirectory.length() > 0) && (parentDirectory.length() == 0)){ 
			sequenceFile = new File(new File(rootDirectory),fileName);
		}
		
		//file uses specified parent directory with no specified root directory
		else if ((rootDirectory.length() == 0) && (parentDirectory.length() > 0))
		{ 
			sequenceFile = new File(new File(parentDirectory),fileName);
		}
		
		//file uses both specified root and parent directories
		else if ((rootDirectory.length() > 0) && (parentDirectory.length() > 0))
		{
			sequenceFile = new File(new File(new StringBuffer().append(rootDirectory).append(File.separator).append(parentDirectory).toString()),fileName);
		}
		
		// -1 marks a constructed source file that has not been fully acknowledged yet.
		status = -1;
	}

	/**
	 * Receive and ACK for this file sequence 
	 * @param sequenceNumber acknowledged sequence number
	 */
	public void receiveAcknowledgement(int sequenceNumber){
		//Assume acknowledgment is positive if any
		//True ACK for this file
		if(sequenceNumber == SEQ_ACK){
			// Whole-file ACK: every sequence is marked acknowledged, the retransmit counter is
			// cleared and the file is closed.
			status = -3;
			acknowledgeSequenceNumber = SEQ_ACK;
			acknowledgementCounter = 0;
			
			//update all sequence status
			for(int i = 0; i < totalSequenceNumber; ++i){ 
				sequenceStatus[i] = SEQ_ACK;
			}
			closeFile();
			return;
		} else {
			//Mark all previous sequence as recieved if any
			//ACK must inclusive, ACK <n> will be used for all previous unACK
			for (int i = 0; i <= sequenceNumber; i++){
				updateSequenceStatus(i, SEQ_ACK);
			}
		}
		//Tolerance for positive acknowledgments
		if (acknowledgeSequenceNumber == sequenceNumber){
			// The third receipt of the same number resets it to SEQ_NULL and leaves the counter at
			// 3 or more, which makes getNextFileSequence resend that sequence ahead of new ones.
			acknowledgementCounter++;
			
			//current sequence number has been acknowledged 3 times. we begin to try and resend.
			if (acknowledgementCounter >= 3) 
				updateSequenceStatus(acknowledgeSequenceNumber, SEQ_NULL);
		} 
		else {
			
			//receiver is advancing the sequence number, continue to next sequence
			acknowledgeSequenceNumber = sequenceNumber;
			acknowledgementCounter = 1;
		}
	}
	
	/**
	 * returns the number of sequence where no acknowledgement has been received.
	 * @return
	 */
	public int getNumberOfNonAcknowlegdeSequence()
	{
		int sum = 0;
		// Counts sent-but-unacknowledged sequences only up to the first SEQ_NULL slot, so one
		// reset for resend also ends the count there.
		for (int i=0; i < totalSequenceNumber; i++)
		{
			if (sequenceStatus[i] == SEQ_NULL)
				break;
			if (sequenceStatus[i] == SEQ_SENT)
				sum++;
		}
		return sum;
	}
	
	/**
	 * Uses to calculate the current transfer ratio
	 * @return
	 */
	public float getTransferRatio()
	{
		double ratio = 0D;
		int sum = 0;
		// Only the contiguous acknowledged prefix counts: with 10 sequences and 0..2 acknowledged
		// but 3 not, the ratio is 0.3 whatever follows.
		for (int i=0; i < totalSequenceNumber; i++)
		{
			if (sequenceStatus[i] != SEQ_ACK)
				break;
			sum++;
		}
		try {
			ratio = (double) sum / (double) totalSequenceNumber;
			return (float) ratio;
		} catch (Exception e) {
			return 0F;
		}
	}
	
	private void updateSequenceStatus(int sequenceNumber, byte status)
	{
		// Out-of-range numbers and calls before loadFile are ignored silently.
		if ((sequenceStatus != null) && (sequenceNumber >= 0) && (sequenceNumber < totalSequenceNumber))
			sequenceStatus[sequenceNumber] = status;
	}
	
	/**
	 * Returns the current file sequence acknowledgment number
	 * @return
	 */
	public int getAcknowledgeSequenceNumber()
	{
		return acknowledgeSequenceNumber;
	}
	
	public int getAcknowledgementCounter()
	{
		return acknowledgementCounter;
	}
	
	/**
	 * Return the current status of the sending process 
	 * @return status
	 */
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * Prepare the target data/video sequence file
	 *
	 */
	public boolean loadFile()
	{
		// Once accessFile is open, later calls do nothing and return true.
		if (accessFile == null)
		{
			try 
			{
				accessFile = new RandomAccessFile(sequenceFile, "r");
				totalSequenceNumber = FileTransferUtils.calculateTotalSequenceNumber(sequenceFile);
				totalFileSize = sequenceFile.length();
				if ((totalSequenceNumber > 0) && (totalFileSize > 0))
				{
					// Every sequence starts unsent; getNextFileSequence then hands them out in
					// order.
					sequenceStatus = new byte[totalSequenceNumber];
					for (int i=0; i < totalSequenceNumber; ++i)
						sequenceStatus[i] = SEQ_NULL; 
					return true;
				}
				else return false;
			} catch (Exception e)
			{
				System.out.println(new StringBuffer().append("Error in loading sequence file: ").append(e).toString());
				return false;
			}
			
		}
		return true;
	}
	
	
	/**
	 * Closes the current file when all acknowledgments are
	 * okay
	 */
	public boolean closeFile()
	{
		if (accessFile != null)
		{
			try 
			{
				accessFile.close();
				return true;
			} catch (Exception e)
			{
				System.out.println(new StringBuffer().append("Error in closing sequence file: ").append(e).toString());
				return false;
			}
			
		}
		return true;
	}
	
	
	/**
	 * Return FileFragment object that holds the data and sequence number
	 * of the next sequence to send
	 * @return return  FileFragment object if there is a non-sent target 
	 * 					fragment, null otherwise
	 */
	public FileFragment getNextFileSequence()
	{
		FileFragment fragment = null;
		
		//Same sequence acknowledged repeatedly. Retransmit
		if (acknowledgementCounter >= 3)
		{
			fragment = getFileSequence(acknowledgeSequenceNumber);
			if (fragment != null)
			{
				updateSequenceStatus(acknowledgeSequenceNumber, SEQ_SENT);
				acknowledgementCounter = 0;
			}
			return fragment;
		} 
		else {
			if (nextSequenceNumber < totalSequenceNumber && nextSequenceNumber >= 0)
			{
				// nextSequenceNumber advances only after a successful read, so a failing sequence
				// is tried again instead of skipped.
				fragment = getFileSequence(nextSequenceNumber);
				if (fragment != null)
				{
					updateSequenceStatus(nextSequenceNumber, SEQ_SENT);
					nextSequenceNumber++;
				}
				return fragment;
			} else return null;
		}
	}
	
	
	/**
	 * Gets the current next sequence number
	 * @return
	 */
	public int getNextSequenceNumber()
	{
		return nextSequenceNumber;
	}
	
	
	/**
	 * Return an object that hold the fragment of the file at the given sequence
	 * along with its sequence number
	 * @param sequence
	 * @return
	 */
	private FileFragment getFileSequence(int sequence)
	{
		//make sure sequence number specified is valid
		if ((sequence < totalSequenceNumber) && (sequence >= 0))
		{	
			try 
			{
				//move to the sequence
				accessFile.seek((long) sequence*16384);
				
				// Each sequence is 16384 bytes at offset sequence*16384, and the last takes what
				// is left: a 40000-byte file in three sequences gives 16384, 16384 and 7232 bytes,
				// the last starting at 32768.
				byte[] filebuffer = null;

				//if last sequence, retrieve the remaining bytes
				if (sequence == (totalSequenceNumber-1))
					filebuffer = new byte[(int) (accessFile.length()-accessFile.getFilePointer())];
				else filebuffer = new byte[16384];
				
				//read the buffer from the file
				accessFile.readFully(filebuffer);

				//return a FileFragment object
				return new FileFragment(sourceFileIdentifier, filebuffer, sequence);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("Error in getting file sequence ").append(sequence).append(": ").append(e).toString());
				return null;
			}
		}
		else return null;
	}
	
	/**
	 * Returns the total amount of file sequence needed to send the file
	 * @return
	 */
	public int getTotalSequenceNumber()
	{
		return totalSequenceNumber;
	}
	
	/**
	 * Returns the total file size in bytes
	 * @return
	 */
	public long getTotalFileSize()
	{
		return totalFileSize;
	}
	
	
	/**
	 * Returns the source identifier
	 * @return
	 */
	public String getSourceFileIdentifier()
	{
		return sourceFileIdentifier;
	}
}
