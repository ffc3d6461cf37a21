package lorlelin.webTop.device.webDisk.device;

public class PriritiaNASNativeUtils {

    private static boolean isVerbose = false;

    private static boolean isLibraryLoaded = false;

    /**
     * Loads the library at most once per JVM; synchronized so concurrent callers can't both load
     * it. Any Throwable, e.g. UnsatisfiedLinkError, returns false and leaves a later call free to
     * retry.
     */
    public static synchronized boolean loadLibrary() {
        String libraryName = "PriritiaNativeUtils";
        // Logged on every call, even when already loaded.
        System.out.println(new StringBuffer().append("PriritiaNASNativeUtils: System.loadLibrary:").append(libraryName).toString());
        if (isLibraryLoaded) {
            return true;
        }
        try {
            System.loadLibrary(libraryName);
            isLibraryLoaded = true;
            System.out.println("========================================================");
            System.out.println(new StringBuffer().append("=>=>=>   Library ").append(libraryName)
                    .append(" Loaded Successfully!!!").toString());
            System.out.println("========================================================");
            return true;
        } catch (Throwable e) {
            System.out.println("========================================================");
            System.out.println(new StringBuffer().append("  >=#>=#> ERROR !!! : FAILED to Load Native Library ")
                    .append(libraryName).toString());
            System.out.println("========================================================");
            return false;
        }
    }

    /**
     * Executes the given command natively.
     *
     * @param command the command to be executed
     * @return the result code of the native call
     */
    public static native int runtimeExec_native(
            String[] command);

    /**
     * Returns the raw file system statistics of the given mount point path:
     * array[0]: block size, array[1]: fragment size, array[2]: block count, array[3]: available blocks.
     *
     * @param path  the target path to be detected
     * @return an long array with the file system statistics
     */
    public static native long[] getDiskInfo_native(
            String path);

    /**
     * This method is used for getting disks' USED size and FREE size, the input parameter is the mount point path.
     * the JNI capsule in Java layer.
     *
     * @param path  the target path to be detected
     * @return an long array for disk information, array[0]: used size array[1]: free size
     */
    public static long[] getDiskInfo_jni(String path) {
        long[] diskSizeInfo = new long[2];
        // The native result must hold at least four entries; null or a shorter array throws here.
        long[] diskInfo = getDiskInfo_native(path);

        long f_bsize = diskInfo[0];
        long f_frsize = diskInfo[1];
        long f_blocks = diskInfo[2];
        long f_bavail = diskInfo[3];

        // Blocks not available are counted as used. Example: f_bsize and f_frsize 4096, f_blocks
        // 1000, f_bavail 250 give used 3,072,000 and free 1,024,000 bytes.
        diskSizeInfo[0] = f_bsize * (f_blocks - f_bavail);
        diskSizeInfo[1] = f_frsize * f_bavail;

        return diskSizeInfo;
    }

    /**
     * Sets the attribute flags of the given file.
     *
     * @param fileName the file to change
     * @param attr the attribute flags to set
     * @return the result code of the native call
     */
    public static native int setFileAttribute_native(
            String fileName, int attr);

    /**
     * Returns the attribute flags of the given file.
     *
     * @param fileName the file to query
     * @return the result of the native call
     */
    public static native int getFileAttribute_native(String fileName);

}
