/*
 * Callbacks a disk data group invokes on its user to release it or report file changes.
 */
package lorlelin.webTop.device.disksharing.cache;

public interface DiskDataGroupUserInterface {
	
	public boolean canReleaseDiskDataGroup();
	
	public void releaseDiskDataGroup();
	
	public void internalModifyFileID(long newFileID);
	
	public void internalDeleteAndResetRandomAccessFile();
	
}
