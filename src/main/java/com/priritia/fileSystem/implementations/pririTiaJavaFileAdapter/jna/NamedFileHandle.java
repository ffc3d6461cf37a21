package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

/**
 * Pairs a full file name with a WinNativeLibrary.Handle. Both fields can be replaced at any time and neither
 * is checked, so either may be null.
 */
public class NamedFileHandle {
    private com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary.Handle handler;
    private String fileFullName;

    /**
     * @param fileFullName
     * @param handler
     */
    public NamedFileHandle(String fileFullName, com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary.Handle handler) {
        this.fileFullName = fileFullName;
        this.handler = handler;
    }

    /**
     * @return Returns the handler.
     */
    public com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary.Handle getHandler() {
        return handler;
    }

    /**
     * @param handler The handler to set.
     */
    public void setHandler(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary.Handle handler) {
        this.handler = handler;
    }

    /**
     * @return Returns the full file name.
     */
    public String getFileFullName() {
        return fileFullName;
    }

    /**
     * @param fileFullName The full file name to set.
     */
    public void setFileFullName(String fileFullName) {
        this.fileFullName = fileFullName;
    }
}
