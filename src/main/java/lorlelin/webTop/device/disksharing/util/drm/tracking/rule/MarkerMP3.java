/*
 * Places and detects a fixed mark at SHARED_MARK_END_OFFSET bytes before the end of a file. The
 * mark is written either into a buffer while file data passes through, or directly into an
 * existing file, and isSharedMarkPresent reads the same position back.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking.rule;

import java.io.File;
import java.io.RandomAccessFile;

public class MarkerMP3 extends Marker {
	private static final byte[] SHARED_MARK = new byte[]{
		(byte)0x1c, 
		(byte)0x2d
	};
	//The mark is placed this many bytes before the end of the file
	private static final int SHARED_MARK_END_OFFSET = 136;
	
	/**
	 * Writes the mark into the buffer where the buffer covers its position in the file.
	 */
	public void encodeSharedMark(byte[] data, int dataoffset, int datasize, long filepointer, long filelength) {
		// Example: a 1000-byte file gives position 864; a buffer holding file bytes 800 to 899
		// gets the first mark byte at data[dataoffset+64]. Files too short for the offset are left
		// untouched.
		long insertPosition = filelength-SHARED_MARK_END_OFFSET;
		if (insertPosition <= SHARED_MARK.length) {
			return;
		}
		
		for (int i = 0; i < SHARED_MARK.length; i++) {
			insertPosition = insertPosition+i;
			// Only bytes whose file position falls inside this buffer are written, so a mark split
			// across two buffers is completed by the later call.
			if ((insertPosition >= filepointer) &&
					(insertPosition < (filepointer+datasize))) {
				data[dataoffset+(int)(insertPosition-filepointer)] = SHARED_MARK[i];
				System.out.println("encodeSharedMark MP3 A: "+insertPosition+" : "+SHARED_MARK[i]);
			}
		}
	}
	public void encodeSharedMark(File file) {
		RandomAccessFile raf = null;
		try {
			if (file == null) {
				return;
			}
			if (file.exists() == false) {
				return;
			}
			long insertPosition = file.length()-SHARED_MARK_END_OFFSET;
			if (insertPosition <= SHARED_MARK.length) {
				return;
			}
			
			raf = new RandomAccessFile (file, "rw");
			raf.seek(insertPosition);
			raf.write(SHARED_MARK);
			System.out.println("encodeSharedMark MP3 B: "+insertPosition);
		} catch (Throwable ex) {//Should make sure encodeSharedMark does not fail
			System.out.println("Error in encodeSharedMark ()(): "+ex);
		}
		if (raf != null) {
			try {
				raf.close();
			} catch (Throwable ex) {
			}
		}
	}
	public boolean isSharedMarkPresent (RandomAccessFile src) throws Exception {
		long insertPosition = src.length()-SHARED_MARK_END_OFFSET;
		
		// Files of 136 bytes or less give no positive position and report no mark.
		if ((insertPosition <= 0) || 
				((insertPosition + SHARED_MARK.length) >= (src.length()))) {
			return false;
		} else {
			src.seek(insertPosition);
			byte[] result = new byte[SHARED_MARK.length];
			
			for (int i = 0; i < result.length; i++) {
				result[i] = src.readByte();
			}
			//Compare result with SHARED_MARK
			for (int i = 0; i < result.length; i++) {
				if (result[i] != SHARED_MARK[i]) {
					return false;
				}
			}
			
			return true;
		}
	}
}
