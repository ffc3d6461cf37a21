package lorlelin.communication.filetransfer;

/**
 * This class represent the fragment or a buffer
 * of a source file and its corresponding sequence number.
 * 
 * It is created on the sending side and used in the receiving
 * side where it combine all fragment and write them to file
 *
 */
public class FileFragment {

	/**
	 * Receivers match fragments to files by this identifier, not by file name.
	 */
	private String sourceFileIdentifier = "";
	private byte[] fragment = null;
	private int sequenceNumber = -1;

	
	/**
	 * Construct a fragment from source file
	 * @param sourceFileIdentifierL
	 * @param fragmentL
	 * @param sequenceNumberL
	 */
	public FileFragment(String sourceFileIdentifierL, byte[] fragmentL, int sequenceNumberL)
	{
		sourceFileIdentifier = sourceFileIdentifierL;
		// The array is stored as passed, not copied, so later changes to it are seen through
		// getFragment.
		fragment = fragmentL;
		sequenceNumber = sequenceNumberL;
	}
	
	/**
	 * Return the source file identifier
	 * @return
	 */
	public String getSourceFileIdentifier()
	{
		return sourceFileIdentifier;
	}

	/**
	 * Get the current buffer fragment
	 * @return
	 */
	public byte[] getFragment() {
		return fragment;
	}

	/**
	 * Returns the current sequence number
	 * @return
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}
}
