/*
 * Implements NativeFileUtility on top of Kernel32 through JNA, with no state of its own: each
 * method fetches Kernel32.INSTANCE and makes its calls. Attribute bits pass straight to
 * GetFileAttributes and SetFileAttributes. For times, a handle is opened with CreateFile, and
 * GetFileTime or SetFileTime moves a FileTime. FileTimeToSystemTime and SystemTimeToFileTime
 * convert between FileTime and SystemTime, which is mapped to or from a Date through a GMT
 * Calendar. If any read step fails, the getters give Date(0).
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p/>
 * Title: Description: call the native kernel API through JNA to get/set file attribute
 */
public class WindowsFileUtility implements NativeFileUtility {
    public WindowsFileUtility() {
    }

    /**
     * get the file attribute
     * @param fileName
     * @return int
     */
    public int getFileAttributes(String fileName) {
        // Directories come back with NativeFileHelper.clearReadOnly applied; every other result is returned
        // exactly as the native call gives it.
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32 kernel32 =
                com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.INSTANCE;
        // The native result is kept as is; only the directory case below changes it.
        int fileAttributes = kernel32.GetFileAttributes(fileName);
        if (NativeFileHelper.isDirectory(fileAttributes)) {
            fileAttributes = NativeFileHelper.clearReadOnly(fileAttributes);
        }
        return fileAttributes;
    }

    /**
     * set the file attribute
     * @param fileName
     * @param dwFileAttributes
     * @return boolean
     */
    public boolean setFileAttributes(String fileName, int dwFileAttributes) {
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32 kernel32 =
                com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.INSTANCE;
        // Every bit in dwFileAttributes goes to the native call, while JavaFileUtility applies
        // only the read-only flag, and the native boolean is the result.
        return kernel32.SetFileAttributes(fileName, dwFileAttributes);
    }

    /**
     * Get the file access time
     * @param fileName
     * @return java.util.Date
     */
    public Date getFileAccessTime(String fileName) {
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32 kernel32 =
                com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.INSTANCE;
        // This handle is opened for reading, with Integer.MIN_VALUE as the access argument;
        // setFileAccessTime opens with a different access value.
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary.Handle hFile =
                kernel32.CreateFile(fileName, Integer.MIN_VALUE, 3, null, 3, 128, null);
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.FileTime lpLastAccessTime =
                new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.FileTime();
        // The && short-circuits, so GetFileTime runs only on a valid handle. Only the access-time
        // slot is filled; creation and write slots are null.
        boolean read = hFile != com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.INVALID_HANDLE_VALUE
                && kernel32.GetFileTime(hFile, null, lpLastAccessTime, null);
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.SystemTime systemTime =
                new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.SystemTime();
        // Conversion runs only if the handle and GetFileTime both succeeded, so a failure anywhere
        // leaves read false.
        read = read && kernel32.FileTimeToSystemTime(lpLastAccessTime, systemTime);
        // The handle is closed before read is tested, so both the success and the Date(0) path
        // pass through this call.
        kernel32.CloseHandle(hFile);
        // A path that cannot be opened or read gives time 0, which callers take as unknown (as
        // JavaFileUtility gives for a missing file).
        if (!read) {
            return new Date(0);
        }
        final Calendar cal = Calendar.getInstance();
        // GMT makes the SystemTime fields count as UTC rather than local time.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // SystemTime months start at 1 and Calendar months at 0, so wMonth 3 becomes Calendar
        // month 2 (MARCH).
        cal.set(systemTime.wYear, systemTime.wMonth - 1, systemTime.wDay,
                systemTime.wHour, systemTime.wMinute, systemTime.wSecond);
        return cal.getTime();
    }

    /**
     * set the file access time
     * @param fileName
     * @param accessDate
     */
    public void setFileAccessTime(String fileName, Date accessDate) {
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32 kernel32 =
                com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.INSTANCE;
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary.Handle hFile =
                kernel32.CreateFile(fileName, 1073741824, 3, null, 3, 128, null);
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.FileTime lpLastAccessTime =
                new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.FileTime();
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.SystemTime systemTime =
                new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.SystemTime();
        final Calendar cal = Calendar.getInstance();
        // Fields are read in GMT to match the UTC SystemTime expected by SystemTimeToFileTime.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(accessDate);
        systemTime.wYear = (short) cal.get(Calendar.YEAR);
        // The reverse of the getter's shift: Calendar.MARCH (2) is stored as wMonth 3. Each field
        // is cast to short; milliseconds are not copied, so they are dropped.
        systemTime.wMonth = (short) (cal.get(Calendar.MONTH) + 1);
        systemTime.wDay = (short) cal.get(Calendar.DAY_OF_MONTH);
        systemTime.wHour = (short) cal.get(Calendar.HOUR_OF_DAY);
        systemTime.wMinute = (short) cal.get(Calendar.MINUTE);
        systemTime.wSecond = (short) cal.get(Calendar.SECOND);
        kernel32.SystemTimeToFileTime(systemTime, lpLastAccessTime);
        // Null creation and write slots leave those times alone, so only the access time is
        // written. Neither this result nor the conversion result is checked, since the method
        // returns void.
        kernel32.SetFileTime(hFile, null, lpLastAccessTime, null);
        kernel32.CloseHandle(hFile);
    }

    /**
     * get the file create time
     * @param fileName
     * @return java.util.Date
     */
    public Date getFileCreateTime(String fileName) {
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32 kernel32 =
                com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.INSTANCE;
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary.Handle hFile =
                kernel32.CreateFile(fileName, Integer.MIN_VALUE, 3, null, 3, 33554560, null);
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.FileTime lpCreationTime =
                new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.FileTime();
        boolean read = hFile != com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.INVALID_HANDLE_VALUE
                && kernel32.GetFileTime(hFile, lpCreationTime, null, null);
        final com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.SystemTime systemTime =
                new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32.SystemTime();
        read = read && kernel32.FileTimeToSystemTime(lpCreationTime, systemTime);
        kernel32.CloseHandle(hFile);
        if (!read) {
            return new Date(0);
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // As in getFileAccessTime, wMonth is shifted down by one for Calendar, and the fields are
        // read in GMT.
        cal.set(systemTime.wYear, systemTime.wMonth - 1, systemTime.wDay,
                systemTime.wHour, systemTime.wMinute, systemTime.wSecond);
        return cal.getTime();
    }
}
