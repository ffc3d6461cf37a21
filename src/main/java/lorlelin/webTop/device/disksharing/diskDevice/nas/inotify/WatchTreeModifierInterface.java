/*
 * Operations that keep a peer's folder watch list in step with this process.
 */
package lorlelin.webTop.device.disksharing.diskDevice.nas.inotify;

public interface WatchTreeModifierInterface
{
	public void addFolder     ( String path );
	public void removeFolder  ( String path );
	public void terminate     ( );
	
	public void addAllFoldersAgain ( );
}
