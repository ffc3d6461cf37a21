package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

import lorlelin.webTop.device.webDisk.device.PriritiaNASNativeUtils;

/**
 * Picks the file attribute and time implementation for this machine, and reads and sets the DOS
 * attribute bits (read-only 0x01, hidden 0x02, system 0x04, directory 0x10, archive 0x20) in an
 * attribute value.
 */
public class NativeFileHelper {

    public static final int FILE_ATTRIBUTE_READONLY = 0x01;
    public static final int FILE_ATTRIBUTE_HIDDEN = 0x02;
    public static final int FILE_ATTRIBUTE_SYSTEM = 0x04;
    public static final int FILE_ATTRIBUTE_DIRECTORY = 0x10;
    public static final int FILE_ATTRIBUTE_ARCHIVE = 0x20;

    private static NativeFileUtility implementation;

    /**
     * @return the kernel calls (WindowsFileUtility) on Windows, the NAS native library (NasFileUtility) where it loads, else
     *         plain Java (JavaFileUtility)
     */
    public static synchronized NativeFileUtility getNativeFileUtilityImplementation() {
        if (implementation == null) {
            if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
                implementation = new WindowsFileUtility();
            } else if (PriritiaNASNativeUtils.loadLibrary()) {
                implementation = new NasFileUtility();
            } else {
                implementation = new JavaFileUtility();
            }
        }
        return implementation;
    }

    public static boolean isReadOnly(int attributes) {
        return (attributes & FILE_ATTRIBUTE_READONLY) != 0;
    }

    public static boolean isHidden(int attributes) {
        return (attributes & FILE_ATTRIBUTE_HIDDEN) != 0;
    }

    public static boolean isSystem(int attributes) {
        return (attributes & FILE_ATTRIBUTE_SYSTEM) != 0;
    }

    public static boolean isDirectory(int attributes) {
        return (attributes & FILE_ATTRIBUTE_DIRECTORY) != 0;
    }

    public static boolean isArchive(int attributes) {
        return (attributes & FILE_ATTRIBUTE_ARCHIVE) != 0;
    }

    public static int setReadOnly(int attributes) {
        return attributes | FILE_ATTRIBUTE_READONLY;
    }

    public static int clearReadOnly(int attributes) {
        return attributes & ~FILE_ATTRIBUTE_READONLY;
    }

    public static int setHidden(int attributes) {
        return attributes | FILE_ATTRIBUTE_HIDDEN;
    }

    public static int setSystem(int attributes) {
        return attributes | FILE_ATTRIBUTE_SYSTEM;
    }

    public static int setDirectory(int attributes) {
        return attributes | FILE_ATTRIBUTE_DIRECTORY;
    }

    public static int setArchive(int attributes) {
        return attributes | FILE_ATTRIBUTE_ARCHIVE;
    }
}
