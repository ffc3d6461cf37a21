package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the response to a request for the status of a crawl.
 */

public class CrawlStatusResponse extends AbstractResponse implements Packable {

    /** serial version*/
    private static final long serialVersionUID = 2709883220192300540L;

    /** To hold a single ByteArray*/
    private byte[] dataBuffer;

   /** File action type for CrawlStatusResponse objects. */
    public static final int fileActionType = FileActionType.CRAWLSTATUSRESPONSE_TYPE;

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
	 * The constructor for the <code>CrawlStatusResponse</code> object class.
	 * 
	 * @param file
	 *            The original folder this response is for.
	 * @param actionID
	 *            The unique action ID of the original request.
	 * @param dataBuffer
	 *            The requested data in the buffer.
	 * @param result
	 */
	public CrawlStatusResponse(final FileIdentifier file, final int actionID, final byte[] dataBuffer, final int result) {
		super(file, actionID, result);
		// The array is stored by reference; the caller's later changes show through.
		this.dataBuffer = dataBuffer;
	}

	/**
	 * The constructor for the <code>CrawlStatusResponse</code> object class.
	 * This constructor call also specifies an error. This error should be
	 * printable.
	 * 
	 * @param file
	 *            The original folder this response is for.
	 * @param actionID
	 *            The unique action ID of the original request.
	 * @param dataBuffer
	 *            The requested data in the buffer.
	 * @param result
	 * @param response
	 */
	public CrawlStatusResponse(final FileIdentifier file, final int actionID, final byte[] dataBuffer, final int result, final Exception response) {
		// Same as above, but with an exception attached.
		super(file, actionID, result, response);
		this.dataBuffer = dataBuffer;
	}

	/**
	 * Default constructor to be called from implementing functions.
	 */
	public CrawlStatusResponse() {
		// Empty shell for getFrom: null file, action ID 0, result 0, no exception.
		super(null, 0, 0, null);
	}

	/**
	 * This is the shallow or deep copy constructor.
     * 
	 * @param statusResponse
	 *            The response being copied.
	 * @param makeDeepCopy
	 *            Whether the data buffer is copied.
	 */
	public CrawlStatusResponse(final CrawlStatusResponse statusResponse, final boolean makeDeepCopy) {
		// A new FileIdentifier is built from the source's file. The exception is dropped, because
		// null is passed in its place.
		super(new FileIdentifier(statusResponse.getFile()), statusResponse.getActionID(), statusResponse.getResult(), null);
		// A null buffer stays null either way. With makeDeepCopy false, both responses share one
		// array.
		if (makeDeepCopy && (statusResponse.dataBuffer != null)) {
			this.dataBuffer = new byte[statusResponse.dataBuffer.length];
			System.arraycopy(statusResponse.dataBuffer, 0, this.dataBuffer, 0, statusResponse.dataBuffer.length);
		} else {
			this.dataBuffer = statusResponse.dataBuffer;
		}
	}

	/**
	 * This is the shallow or deep copy constructor.
	 * 
     * @param statusResponse
     *            The response being copied.
     * @param actionId
     *            The new actionId, normally to be used to send it to another
     *            user.
     * @param makeDeepCopy
     *            Whether the data buffer is copied.
	 */
	public CrawlStatusResponse(final CrawlStatusResponse statusResponse, final int actionId, final boolean makeDeepCopy) {
		// Same as the copy above, except that the caller's actionId replaces the source's.
		super(new FileIdentifier(statusResponse.getFile()), actionId, statusResponse.getResult(), null);
		if (makeDeepCopy && (statusResponse.dataBuffer != null)) {
			this.dataBuffer = new byte[statusResponse.dataBuffer.length];
			System.arraycopy(statusResponse.dataBuffer, 0, this.dataBuffer, 0, statusResponse.dataBuffer.length);
		} else {
			this.dataBuffer = statusResponse.dataBuffer;
		}
	}

	/**
	 * This is the deep copy constructor.
	 * 
	 * @param statusResponse
	 *            The response being copied.
	 */
	public CrawlStatusResponse(final CrawlStatusResponse statusResponse) {
		super(new FileIdentifier(statusResponse.getFile()), statusResponse.getActionID(), statusResponse.getResult(), null);
		// Always copies a non-null buffer, so no array is shared.
		if (statusResponse.dataBuffer != null) {
			this.dataBuffer = new byte[statusResponse.dataBuffer.length];
			System.arraycopy(statusResponse.dataBuffer, 0, this.dataBuffer, 0, statusResponse.dataBuffer.length);
		} else {
			this.dataBuffer = null;
		}
	}

	/**
	 * The only implementation that is allowed to use or access the data buffer.
	 * 
	 * @return csvData.
	 */
	public byte[] csvData() {
		// Returns the internal array itself; writing into it changes this response.
		return dataBuffer;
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
		return CrawlStatusResponse.fileActionType;
	}

	/**
	 * See class Packable
	 */
	public void addTo(final PackedClass packed) {
		// After the superclass fields, the buffer is the only field, and it is always written; a
		// null buffer is written as null.
		super.addTo(packed);
		packed.addBytes(this.dataBuffer);
	}

	/**
	 * See class Packable
	 */
	public void getFrom(final PackedClass packed) throws IOException {
		super.getFrom(packed);
		// Always reads a byte field after the superclass fields.
		this.dataBuffer = packed.getBytes();
	}
}
