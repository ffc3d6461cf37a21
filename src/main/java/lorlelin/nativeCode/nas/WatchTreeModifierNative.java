/*
 * Declares static native methods, implemented outside Java, that each take a folder path as a
 * string.
 */
package lorlelin.nativeCode.nas;

public class WatchTreeModifierNative {

	public static native int addWatchedFoler_Inotify(String strFolder);

	public static native void removeWatchedFolder_Inotify(String strFolder);

}
