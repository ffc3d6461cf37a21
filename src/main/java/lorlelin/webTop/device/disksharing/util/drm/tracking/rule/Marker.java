/*
 * Default marker that never writes a mark and never reports one; MarkerMP3 overrides all three
 * methods for its own format.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking.rule;

import java.io.File;
import java.io.RandomAccessFile;

public class Marker {
	public void encodeSharedMark(byte[] data, int dataoffset, int datasize, 
	long filepointer, long filelength) {
	}
	public void encodeSharedMark(File file) {
	}
	public boolean isSharedMarkPresent (RandomAccessFile raf) throws Exception {
		return false;
	}
}
