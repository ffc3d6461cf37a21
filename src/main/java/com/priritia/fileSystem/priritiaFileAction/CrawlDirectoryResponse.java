package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the response to a request for folder contents.
 */

public class CrawlDirectoryResponse extends AbstractResponse implements Packable {

    /** serial version*/
    private static final long serialVersionUID = 2709883220192300540L;

    /** To hold a single ByteArray*/
    private byte[] dataBuffer; // For folders, this is the CSV byte buffer.

    /** This is the local version of the defines of the file crawl will be recursive*/
    private boolean recurse;
    
    private boolean zipFile;
    

	/** File action type for CrawlDirectoryResponse objects. */
    public static final int fileActionType = FileActionType.CRAWLDIRECTORYRESPONSE_TYPE;

    /** Media file extensions */
    private static Set mediaFileExtensions = new HashSet();

    /**static code block to add items to extension list*/
    static {
        // Entries are lowercase and have no leading dot. HashSet lookups are case-sensitive, so
        // "MP3" or ".mp3" would not match.
        final String[] mayBeUnencrypted = { "aac", /* Advanced Audio Coding Codec, MPEG-2 Part 7 */
        "aif", /* Audio Interchange File Format */
        "aiff", /* Audio Interchange File Format */
        "avi", /* audio video interleave, Cross Platform */
        "flac", /* Free Lossless Audio Codec, Cross Platform */
        "m4a", /* MPEG-4 Audio Layer */
        "m4p", /* MPEG-4 Audio (protected) */
        "mkv", /* Content Container */
        "mov", /* QuickTime File Format */
        "mp3", /* MPEG Audio Layer 3, MPEG-1 Part 3 & MPEG-2 Part 3 */
        "mp4", /* MPEG-4 Part 14 */
        "mpeg", /* Motion Picture Experts Group */
        "mpg", /* Motion Picture Experts Group */
        "mts", /* MPEG-2 TS (Transport Stream) */
        "ogg", /* Ogg, Cross Platform */
        "tp", /* Transport Stream */
        "ts", /* Video File Transport Steam (vlc) */
        "wav", /* WAV Sound file */
        "wma", /* Windows Media Audio */
        "wmv", /* Windows Media Video */
        };

        // Fills the shared static set once, when the class loads.
        for (int i = 0; i < mayBeUnencrypted.length; i++) {
            mediaFileExtensions.add(mayBeUnencrypted[i]);
        }

    }

	/**
	 * The constructor for the <code>CrawlDirectoryResponse</code> object class.
	 * 
	 * @param file
	 *            The original folder this response is for.
	 * @param actionID
	 *            The unique action ID of the original request.
	 * @param dataBuffer
	 *            The requested csv data in the buffer.
     * @param recurse
     *            Whether the folder crawl was done with the recurse parameter.
     * @param zipFile
     *            Or whether there was a zip file in it
     *            
	 */
	public CrawlDirectoryResponse(final FileIdentifier file, final int actionID, final byte[] dataBuffer, final boolean recurse, final boolean zipFile,
			final int result) {
		super(file, actionID, result);
		// The array is stored by reference, not copied. Later changes the caller makes to it show
		// through here.
		this.dataBuffer = dataBuffer;
		this.recurse = recurse;
		this.zipFile = zipFile;
	}

	/**
	 * The constructor for the <code>CrawlDirectoryResponse</code> object class.
	 * This constructor call also specifies an error. This error should be
	 * printable.
	 * 
	 * @param file
	 *            The original folder this response is for.
	 * @param actionID
	 *            The unique action ID of the original request.
	 * @param dataBuffer
	 *            The requested csv data in the buffer.
     * @param recurse
     *            Whether the folder crawl was done with the recurse parameter.
     * @param zipFile
     *            Or whether there was a zip file in it
	 * @param result
	 * @param response
	 */
	public CrawlDirectoryResponse(final FileIdentifier file, final int actionID, final byte[] dataBuffer, final boolean recurse, final boolean zipFile,
			final int result, final Exception response) {
		// The error variant still carries the buffer and both flags.
		super(file, actionID, result, response);
		this.dataBuffer = dataBuffer;
		this.recurse = recurse;
		this.zipFile = zipFile;
	}

	/**
	 * Default constructor to be called from implementing functions.
	 */
	public CrawlDirectoryResponse() {
		// Empty shell for getFrom: null file, action ID 0, result 0, no exception.
		super(null, 0, 0, null);
	}

	/**
	 * This is the shallow or deep copy constructor.
	 * 
	 * @param directoryResponse
	 *            The response being copied.
	 * @param makeDeepCopy
	 *            Whether the data buffer is copied.
	 */
	public CrawlDirectoryResponse(final CrawlDirectoryResponse directoryResponse, final boolean makeDeepCopy) {
		// A new FileIdentifier is built from the source's file. The exception is not carried over,
		// because null is passed in its place.
		super(new FileIdentifier(directoryResponse.getFile()), directoryResponse.getActionID(), directoryResponse.getResult(), null);
		// A null source buffer goes to the else branch and stays null, even when a deep copy was
		// asked for. With makeDeepCopy false, both responses share one array.
		if (makeDeepCopy && (directoryResponse.dataBuffer != null)) {
			this.dataBuffer = new byte[directoryResponse.dataBuffer.length];
			System.arraycopy(directoryResponse.dataBuffer, 0, this.dataBuffer, 0, directoryResponse.dataBuffer.length);
		} else {
			this.dataBuffer = directoryResponse.dataBuffer;
		}
		this.recurse = directoryResponse.recurse;
		this.zipFile = directoryResponse.zipFile;
	}

	/**
	 * This is the shallow or deep copy constructor.
	 * 
     * @param directoryResponse
     *            The response being copied.
     * @param actionId
     *            The new actionId, normally to be used to send it to another
     *            user.
     * @param makeDeepCopy
     *            Whether the data buffer is copied.
	 */
	public CrawlDirectoryResponse(final CrawlDirectoryResponse directoryResponse, final int actionId, final boolean makeDeepCopy) {
		// Same as the copy above, except that the caller's actionId replaces the source's.
		super(new FileIdentifier(directoryResponse.getFile()), actionId, directoryResponse.getResult(), null);
		if (makeDeepCopy && (directoryResponse.dataBuffer != null)) {
			this.dataBuffer = new byte[directoryResponse.dataBuffer.length];
			System.arraycopy(directoryResponse.dataBuffer, 0, this.dataBuffer, 0, directoryResponse.dataBuffer.length);
		} else {
			this.dataBuffer = directoryResponse.dataBuffer;
		}
		this.recurse = directoryResponse.recurse;
		this.zipFile = directoryResponse.zipFile;
	}

	/**
	 * This is the deep copy constructor.
	 * 
	 * @param directoryResponse
	 *            The response being copied.
	 */
	public CrawlDirectoryResponse(final CrawlDirectoryResponse directoryResponse) {
		super(new FileIdentifier(directoryResponse.getFile()), directoryResponse.getActionID(), directoryResponse.getResult(), null);
		// This path always copies a non-null buffer, so the new response never shares the array.
		if (directoryResponse.dataBuffer != null) {
			this.dataBuffer = new byte[directoryResponse.dataBuffer.length];
			System.arraycopy(directoryResponse.dataBuffer, 0, this.dataBuffer, 0, directoryResponse.dataBuffer.length);
		} else {
			this.dataBuffer = null;
		}
		this.recurse = directoryResponse.recurse;
		this.zipFile = directoryResponse.zipFile;
	}

	/**
	 * The only implementation that is allowed to use or access the data buffer.
	 * 
	 * @return csvData.
	 */
	public byte[] csvData() {
		// Returns the internal array itself. Writing into it changes this response and any shallow
		// copies.
		return dataBuffer;
	}

	/**
	 * Returns the recurse value of the corresponding request.
	 *
	 * @return recurse 
	 * @see CrawlDirectoryRequest#getRecurse()
	 */
	public boolean getRecurse() {
		return recurse;
	}

	public boolean getzipFile() {
		return zipFile;
	}

	/**
	 * Unsecured transmission is not allowed for this response.
	 * 
	 * @return false.
	 */
	public boolean allowUnsecuredTransmission() {
		return false;
	}

	/**
	 * This is a read only action. Nothing updates the file system. Hence return
	 * false.
	 * 
	 * @return false
	 */
	public boolean updatesFileSystem() {
		return false;
	}

    /**
     * Text Description
     * 
     * @return description
     */
    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer(100);

		stringBuffer.append(super.toString());

		return stringBuffer.toString();
	}

	/**
	 * This action returns file Action Type
	 * 
	 * @return FileActionType for File action of type Response.
	 */
	public int getFileActionType() {
		return CrawlDirectoryResponse.fileActionType;
	}

	/**
	 * See class Packable
	 */
	public void addTo(final PackedClass packed) {
		// Wire order is the superclass fields, recurse, zipFile, then the buffer. The buffer comes
		// last, so nothing may be added after it without also changing getFrom.
		super.addTo(packed);
		packed.addBoolean(recurse);
		packed.addBoolean(zipFile);
		// The bytes are always written; a null buffer is written as null.
		packed.addBytes(this.dataBuffer);
	}

	/**
	 * See class Packable
	 */
	public void getFrom(final PackedClass packed) throws IOException {
		super.getFrom(packed);
		recurse = packed.getBoolean();
		zipFile = packed.getBoolean();
		// Always reads a byte field after the two booleans.
		this.dataBuffer = packed.getBytes();
	}
}
