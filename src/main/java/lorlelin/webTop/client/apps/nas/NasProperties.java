/*
 * Reads the NAS settings from the configuration file named by AppRegistry and pushes them into
 * other components. These settings are verbose logging for the file monitor, image scaling and
 * native file utility classes, plus the folder the file monitor watches. getNasProperties runs the
 * steps in the needed order and loads the file first, because both setters read the static
 * propertyFile and would throw a NullPointerException while it is still null. All state is static,
 * so every instance shares it.
 */
package lorlelin.webTop.client.apps.nas;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.net.SocketFileMonitorImpl;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.NativeFileUtilityNASJNIImpl;

import lorlelin.util.PropertyFile;
import lorlelin.webTop.client.apps.AppRegistry;

public class NasProperties {
    private static boolean isLoggingNASALL = false;
    private static boolean isLoggingNASThumbnail = false;
    private static boolean isLoggingNASInotify = false;
    private static boolean isLoggingFileJNIUtil = false;

    private static String inotifyWatchFolder = null;
    private static boolean inotifyWatchFolderRecursive = false;
    /**
     * Every key read here defaults to false or null, so a missing key leaves logging off and no
     * watch folder set.
     */
    private static boolean defaultBoolValue = false;
    private static String defaultStringValue = null;

    private static PropertyFile propertyFile = null;

    public static final String NAS_DEBUG_ALL = "nasDebugAll";
    public static final String NAS_DEBUG_THUMBNAIL = "nasDebugThumbnail";
    public static final String NAS_BEBUDG_INOTIFY = "nasDebugInotify";

    public static final String NAS_INOTIFY_WATCH_FOLDER = "nasInotifyWatchFolder";
    public static final String NAS_INOTIFY_WATCH_FOLDER_RECURSIVE = "nasInotifyWatchFolderRecursive";
    public static final String NAS_FILE_JNI_UTIL = "nasFileJniUtil";

    public NasProperties() {
    }


    public void loadPropertyFile() throws Exception {
        propertyFile = new PropertyFile(AppRegistry.getConfigurationFileStr());
    }


    public void setInotifyWatchFolder() throws Exception {

        inotifyWatchFolder = propertyFile.getStringValue(NAS_INOTIFY_WATCH_FOLDER, defaultStringValue);
        inotifyWatchFolderRecursive = propertyFile.getBooleanValue(NAS_INOTIFY_WATCH_FOLDER_RECURSIVE, defaultBoolValue);

        // Without a folder entry the file monitor is left untouched, and the recursive flag goes
        // unused.
        if (inotifyWatchFolder != null)
            SocketFileMonitorImpl.setWatchFolder(inotifyWatchFolder, inotifyWatchFolderRecursive);

    }


    public void setNasDebugOptions() throws Exception {

        // The all-components key switches on all three verbose modes, and each key below can
        // switch one of them on. No key here turns any of them off, so one true value is enough to
        // keep a mode on.
        isLoggingNASALL = propertyFile.getBooleanValue(NAS_DEBUG_ALL, defaultBoolValue);
        if (isLoggingNASALL) {
            SocketFileMonitorImpl.setVerboseStatus(true);
            ImageScalingHandler.setVerboseStatus(true);
            NativeFileUtilityNASJNIImpl.setVerboseStatus(true);
        }

        isLoggingNASThumbnail = propertyFile.getBooleanValue(NAS_DEBUG_THUMBNAIL, defaultBoolValue);
        if (isLoggingNASThumbnail) {
            ImageScalingHandler.setVerboseStatus(true);
        }

        isLoggingNASInotify = propertyFile.getBooleanValue(NAS_BEBUDG_INOTIFY, defaultBoolValue);
        if (isLoggingNASInotify) {
            SocketFileMonitorImpl.setVerboseStatus(true);
        }

        isLoggingFileJNIUtil = propertyFile.getBooleanValue(NAS_FILE_JNI_UTIL, defaultBoolValue);
        if (isLoggingFileJNIUtil) {
            NativeFileUtilityNASJNIImpl.setVerboseStatus(true);
        }
    }


    public void getNasProperties() throws Exception {
        System.out.println("[NASPropertires] getNasProperties(), Enter >>>");

        loadPropertyFile();
        setNasDebugOptions();
        setInotifyWatchFolder();
    }


}
