package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * The Windows kernel32 calls for file attributes, file times and directory change
 * notification, with the structures they fill. Loaded on first use, so only on Windows.
 */
public interface Kernel32 extends WinNativeLibrary {

    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, DEFAULT_OPTIONS);

    Handle CreateFile(String lpFileName, int dwDesiredAccess, int dwShareMode, Pointer lpSecurityAttributes,
            int dwCreationDisposition, int dwFlagsAndAttributes, Handle hTemplateFile);

    boolean CloseHandle(Handle hObject);

    int GetFileAttributes(String lpFileName);

    boolean SetFileAttributes(String lpFileName, int dwFileAttributes);

    boolean GetFileTime(Handle hFile, FileTime lpCreationTime, FileTime lpLastAccessTime, FileTime lpLastWriteTime);

    boolean SetFileTime(Handle hFile, FileTime lpCreationTime, FileTime lpLastAccessTime, FileTime lpLastWriteTime);

    boolean FileTimeToSystemTime(FileTime lpFileTime, SystemTime lpSystemTime);

    boolean SystemTimeToFileTime(SystemTime lpSystemTime, FileTime lpFileTime);

    int GetLastError();

    Handle CreateIoCompletionPort(Handle fileHandle, Handle existingCompletionPort, Pointer completionKey,
            int numberOfConcurrentThreads);

    boolean ReadDirectoryChangesW(Handle hDirectory, FileNotifyInformation lpBuffer, int nBufferLength, boolean bWatchSubtree,
            int dwNotifyFilter, IntByReference lpBytesReturned, Overlapped lpOverlapped, Pointer lpCompletionRoutine);

    boolean GetQueuedCompletionStatus(Handle completionPort, IntByReference lpNumberOfBytes,
            HandleByReference lpCompletionKey, PointerByReference lpOverlapped, int dwMilliseconds);

    /** FILETIME: 100-nanosecond intervals since 1601, in two halves. */
    class FileTime extends Structure {
        public int dwLowDateTime;
        public int dwHighDateTime;

        protected List getFieldOrder() {
            return Arrays.asList(new String[] { "dwLowDateTime", "dwHighDateTime" });
        }
    }

    /** SYSTEMTIME. */
    class SystemTime extends Structure {
        public short wYear;
        public short wMonth;
        public short wDayOfWeek;
        public short wDay;
        public short wHour;
        public short wMinute;
        public short wSecond;
        public short wMilliseconds;

        protected List getFieldOrder() {
            return Arrays.asList(new String[] { "wYear", "wMonth", "wDayOfWeek", "wDay", "wHour", "wMinute",
                    "wSecond", "wMilliseconds" });
        }
    }

    /** OVERLAPPED. */
    class Overlapped extends Structure {
        public Pointer Internal;
        public Pointer InternalHigh;
        public int Offset;
        public int OffsetHigh;
        public Pointer hEvent;

        protected List getFieldOrder() {
            return Arrays.asList(new String[] { "Internal", "InternalHigh", "Offset", "OffsetHigh", "hEvent" });
        }
    }

    /**
     * FILE_NOTIFY_INFORMATION: a buffer of change records, each giving the offset of the next, an
     * action and a UTF-16 file name.
     */
    class FileNotifyInformation extends Structure {
        public int NextEntryOffset;
        public int Action;
        public int FileNameLength;
        public char[] FileName = new char[1];

        protected List getFieldOrder() {
            return Arrays.asList(new String[] { "NextEntryOffset", "Action", "FileNameLength", "FileName" });
        }

        private FileNotifyInformation() {
        }

        /** @param size the size of the whole buffer in bytes */
        public FileNotifyInformation(int size) {
            super(new com.sun.jna.Memory(size));
        }

        public String getFilename() {
            return new String(getPointer().getCharArray(12, FileNameLength / 2));
        }

        /** @return the record after this one in the buffer, or null after the last */
        public FileNotifyInformation next() {
            if (NextEntryOffset == 0)
                return null;
            FileNotifyInformation next = new FileNotifyInformation();
            next.useMemory(getPointer(), NextEntryOffset);
            next.read();
            return next;
        }
    }
}
