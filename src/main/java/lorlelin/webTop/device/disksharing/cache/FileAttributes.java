/*
 * Holds a file's length and last-modified time, both -1 until set stores them together; set also
 * prints the pair to standard output when file-system logging is switched on.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.io.Serializable;

import lorlelin.util.g.LoggingFlags;

public class FileAttributes implements Serializable {

	static final long serialVersionUID = 6319338686336050837L;

	private long length = -1;

	private long lastModified = -1;


	public long getLength() {
		return length;
	}


	public long getLastModified() {
		return lastModified;
	}


	public void set(long lastModified, long length) {
		this.lastModified = lastModified;
		this.length = length;
		if (LoggingFlags.isLoggingFileSystem()) {
			System.out.println("Set ATT ATT ATT ATT ATT ATT ATT ATT ATT ATT: "
							+ lastModified + ":" + length);
		}
	}

	
}
