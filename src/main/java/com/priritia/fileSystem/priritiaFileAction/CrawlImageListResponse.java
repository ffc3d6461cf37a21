package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the response to a request for a list of images within a container.
 */

public class CrawlImageListResponse extends AbstractResponse implements Packable {

    /** mandatory serial version */
    private static final long serialVersionUID = 2709883220192300541L;

    /** dataBuffer, stores list of items of the directory in the CSV format */
    private byte[] dataBuffer; // For folders, this is the CSV byte buffer.

    /** recurse (boolean) recurse is true if the folder crawl was done with the recurse parameter else false */
    private boolean recurse;
    
    private boolean zipFile;

    /** hasNext (boolean), indicates if another page exists */
    private boolean hasNext = false;
    
	/** File action type for CrawlImageListResponse objects. */
    public static final int fileActionType = FileActionType.CRAWLIMAGELISTRESPONSE_TYPE;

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
	 * The constructor for the <code>CrawlImageListResponse</code> object class.
	 * 
	 * @param file
	 *            The original folder this response is for.
	 * @param actionID
	 *            The unique action ID of the original request.
	 * @param dataBuffer
	 *            The requested csv data in the buffer.
	 * 
     * @param recurse
     *            whether the folder crawl was done with the recurse parameter.
     * @param zipFile
     *            Or whether there was a zip file in it
     * @param result
     * @param hasNext
     * 			  indicates if the crawl has another page of results
	 */
	public CrawlImageListResponse(final FileIdentifier file, final int actionID, final byte[] dataBuffer, final boolean recurse, final boolean zipFile, final int result, final boolean hasNext) {
		super(file, actionID, result);
		// The array is stored by reference, not copied.
		this.dataBuffer = dataBuffer;
		this.recurse = recurse;
		this.zipFile = zipFile;
		this.hasNext = hasNext;
		
	}

	/**
	 * The constructor for the <code>CrawlImageListResponse</code> object class. This
	 * constructor call also specifies an error. This error should be printable.
	 * 
	 * @param file
	 *            The original folder this response is for.
	 * @param actionID
	 *            The unique action ID of the original request.
	 * @param dataBuffer
	 *            The requested csv data in the buffer.
  	 * 
     * @param recurse
     *            whether the folder crawl was done with the recurse parameter.
     * @param zipFile
     *            Or whether there was a zip file in it
	 * @param result
	 * @param response
	 */
	public CrawlImageListResponse(final FileIdentifier file, final int actionID, final byte[] dataBuffer, final boolean recurse, final boolean zipFile, 
			final int result, final Exception response) {
		// This error constructor takes no hasNext argument, so hasNext stays false.
		super(file, actionID, result, response);
		this.dataBuffer = dataBuffer;
		this.recurse = recurse;
		this.zipFile = zipFile;
	}

	/**
	 * Default constructor to be called from implementing functions.
	 */
	public CrawlImageListResponse() {
		// Empty shell for getFrom: null file, action ID 0, result 0, no exception, hasNext false.
		super(null, 0, 0, null);
	}

	/**
	 * This is the shallow or deep copy constructor.
     * 
	 * @param response
	 *            The response being copied.
	 * @param makeDeepCopy
	 *            Whether the data buffer is copied.
	 */
	public CrawlImageListResponse(final CrawlImageListResponse response, final boolean makeDeepCopy) {
		// A new FileIdentifier is built from the source's file. The exception is not copied,
		// because null is passed in its place.
		super(new FileIdentifier(response.getFile()), response.getActionID(), response.getResult(), null);
		// A null buffer stays null either way. With makeDeepCopy false, both responses share one
		// array.
		if (makeDeepCopy && (response.dataBuffer != null)) {
			this.dataBuffer = new byte[response.dataBuffer.length];
			System.arraycopy(response.dataBuffer, 0, this.dataBuffer, 0, response.dataBuffer.length);
		} else {
			this.dataBuffer = response.dataBuffer;
		}
		this.recurse = response.recurse;
		this.zipFile = response.zipFile;
		this.hasNext = response.hasNext;
	}

	/**
	 * This is the shallow or deep copy constructor.
	 * 
     * @param response
     *            The response being copied.
     * @param actionId
     *            The new actionId, normally to be used to send it to another
     *            user.
     * @param makeDeepCopy
     *            Whether the data buffer is copied.
	 */
	public CrawlImageListResponse(final CrawlImageListResponse response, final int actionId, final boolean makeDeepCopy) {
		// Same as the copy above, except that the caller's actionId replaces the source's.
		super(new FileIdentifier(response.getFile()), actionId, response.getResult(), null);
		if (makeDeepCopy && (response.dataBuffer != null)) {
			this.dataBuffer = new byte[response.dataBuffer.length];
			System.arraycopy(response.dataBuffer, 0, this.dataBuffer, 0, response.dataBuffer.length);
		} else {
			this.dataBuffer = response.dataBuffer;
		}
		this.recurse = response.recurse;
		this.zipFile = response.zipFile;
		this.hasNext = response.hasNext;
	}

	/**
	 * This is the deep copy constructor.
	 * 
	 * @param response
	 *            The response being copied.
	 */
	public CrawlImageListResponse(final CrawlImageListResponse response) {
		super(new FileIdentifier(response.getFile()), response.getActionID(), response.getResult(), null);
		// Always copies a non-null buffer, so no array is shared.
		if (response.dataBuffer != null) {
			this.dataBuffer = new byte[response.dataBuffer.length];
			System.arraycopy(response.dataBuffer, 0, this.dataBuffer, 0, response.dataBuffer.length);
		} else {
			this.dataBuffer = null;
		}
		this.recurse = response.recurse;
		this.zipFile = response.zipFile;
		this.hasNext = response.hasNext;
	}

	/**
	 * The only implementation that is allowed to use or access the data buffer.
	 * 
	 * @return csvData.
	 */
	public byte[] csvData() {
		// Returns the internal array, not a copy. Changes to it affect this response and any
		// shallow copies.
		return dataBuffer;
	}

	/**
	 * Returns the recurse value of the corresponding request.
	 *
	 * @return recurse or not
	 * @see CrawlImageListRequest#getRecurse()
	 */
	public boolean getRecurse() {
		return recurse;
	}

	/**
	 * Returns whether the response has zip file or not
	 * 
	 * @return true or false if the response is zipped or not
	 */
	public boolean getZipFile() {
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
     * Check if there's another page after this one.
     * 
     * @return whether there's another page for this container
     */
    public boolean hasNext() {
        // Comes from the constructor or from getFrom; the error and default constructors leave it
        // false.
        return hasNext;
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
		return CrawlImageListResponse.fileActionType;
	}

	/**
	 * See class Packable
	 */
	public void addTo(final PackedClass packed) {
		// Wire order is the superclass fields, recurse, zipFile, hasNext, then the buffer. hasNext
		// sits before the bytes, so getFrom must read it there too.
		super.addTo(packed);
		packed.addBoolean(recurse);
		packed.addBoolean(zipFile);
		packed.addBoolean(hasNext);
		// The buffer is always written, a null one as null, and always last.
		packed.addBytes(this.dataBuffer);
	}

	/**
	 * See class Packable
	 */
	public void getFrom(final PackedClass packed) throws IOException {
		// Mirrors addTo: three booleans, then the byte field.
		super.getFrom(packed);
		recurse = packed.getBoolean();
		zipFile = packed.getBoolean();
		hasNext = packed.getBoolean();
		this.dataBuffer = packed.getBytes();
	}

}
