/*
 * Measures how long each disk-interface call takes and adds the time to a running total for that
 * operation. Each overridden method notes the start time and passes the call to the superclass,
 * which was built with the wrapped DiskInterface. It then adds the elapsed milliseconds to the
 * PerformanceRecord stored under an operation name in a map that the constructor fills once.
 * closeFile also logs the whole map, and each record prints itself as one aligned line.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.util.logger.LoggerFactory;
import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.TreeConnection;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public class JLanAdapterPerformanceLogger extends DiskInterfaceDecorator {
    /**
     * The logger class is looked up by name through loadClass. If that lookup fails, class
     * initialisation fails with NoClassDefFoundError.
     */
    private static final com.priritia.util.logger.Logger LOGGER = LoggerFactory.getLogger(loadClass("com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterPerformanceLogger"));
    /**
     * These values are map keys and also the labels that appear in the log. Some operations share
     * a key: deleteFile and deleteDirectory both count under "delete", renameFile counts under
     * "move", and startSearch counts under "getChildList".
     */
    private static final String CREATE_FILE = "createFile";
    private static final String CREATE_FOLDER = "createDir";
    private static final String OPEN_FOLDER = "openDir";
    private static final String OPEN_FILE = "openFile";
    private static final String READ = "getFileData";
    private static final String GET_CHILDREN = "getChildList";
    private static final String GET_FILE_INFO = "getFileInfo";
    private static final String SET_FILE_INFO = "setFileInfo";
    private static final String WRITE = "setFileData";
    private static final String FLUSH = "flushFile";
    private static final String MOVE_FILE = "move";
    private static final String CLOSE = "close";
    private static final String DELETE = "delete";
    private static final String TRUNCATE = "truncate";
    private static final String EXISTS = "exists";
    /**
     * The map is written only in the constructor and only read after that. Updates to each record
     * are guarded by the synchronized increaseTime instead.
     */
    private Map performanceRecordMap = new ConcurrentHashMap();


    /**
     * There is one record per operation name. setTime silently skips any name that has no record,
     * so a new operation constant also needs an entry here, or its timings are lost.
     */
    public JLanAdapterPerformanceLogger(DiskInterface diskInterfaceToDecorate) {
        super(diskInterfaceToDecorate);
        PerformanceRecord pr;
        pr = new PerformanceRecord(CREATE_FILE);
        performanceRecordMap.put(CREATE_FILE, pr);
        pr = new PerformanceRecord(CREATE_FOLDER);
        performanceRecordMap.put(CREATE_FOLDER, pr);
        pr = new PerformanceRecord(OPEN_FOLDER);
        performanceRecordMap.put(OPEN_FOLDER, pr);
        pr = new PerformanceRecord(OPEN_FILE);
        performanceRecordMap.put(OPEN_FILE, pr);
        pr = new PerformanceRecord(READ);
        performanceRecordMap.put(READ, pr);
        pr = new PerformanceRecord(GET_CHILDREN);
        performanceRecordMap.put(GET_CHILDREN, pr);
        pr = new PerformanceRecord(GET_FILE_INFO);
        performanceRecordMap.put(GET_FILE_INFO, pr);
        pr = new PerformanceRecord(SET_FILE_INFO);
        performanceRecordMap.put(SET_FILE_INFO, pr);
        pr = new PerformanceRecord(MOVE_FILE);
        performanceRecordMap.put(MOVE_FILE, pr);
        pr = new PerformanceRecord(WRITE);
        performanceRecordMap.put(WRITE, pr);
        pr = new PerformanceRecord(FLUSH);
        performanceRecordMap.put(FLUSH, pr);
        pr = new PerformanceRecord(CLOSE);
        performanceRecordMap.put(CLOSE, pr);
        pr = new PerformanceRecord(DELETE);
        performanceRecordMap.put(DELETE, pr);
        pr = new PerformanceRecord(TRUNCATE);
        performanceRecordMap.put(TRUNCATE, pr);
        pr = new PerformanceRecord(EXISTS);
        performanceRecordMap.put(EXISTS, pr);
    }

    /**
     * Elapsed time is wall-clock milliseconds. For example, a start of 1000 and a now of 1003 adds
     * 3 to the total and 1 to the count. A call shorter than the clock's resolution adds 0 but is
     * still counted.
     */
    private void setTime(long startTime, String operationName) {
        PerformanceRecord record = (PerformanceRecord) performanceRecordMap.get(operationName);
        if (record == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long time = now - startTime;
        record.increaseTime(time);

    }

    /**
     * Every close logs all records, not just the close timing, so the log grows with the number of
     * closes.
     */
    public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile param)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.closeFile(sess, tree, param);
		// setTime runs only if super returns normally. A call that throws is neither timed nor
		// counted, and the same holds for every timed method here.
		setTime(startTime, CLOSE);
        LOGGER.info(performanceRecordMap);
    }

    public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.createDirectory(sess, tree, params);
		setTime(startTime, CREATE_FOLDER);
    }

    public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        NetworkFile fi = super.createFile(sess, tree, params);
		setTime(startTime, CREATE_FILE);
        return fi;
    }

    public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.deleteDirectory(sess, tree, dir);
		setTime(startTime, DELETE);
    }

    public void deleteFile(SrvSession sess, TreeConnection tree, String name)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.deleteFile(sess, tree, name);
		setTime(startTime, DELETE);
    }

    /**
     * This method declares no checked exception, so every call that returns normally is counted.
     */
    public int fileExists(SrvSession sess, TreeConnection tree, String name) {
        long startTime = System.currentTimeMillis();
        int i = super.fileExists(sess, tree, name);
		setTime(startTime, EXISTS);
        return i;
    }

    public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile fi)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.flushFile(sess, tree, fi);
		setTime(startTime, FLUSH);
    }

    public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        FileInfo fi = super.getFileInformation(sess, tree, name);
		setTime(startTime, GET_FILE_INFO);
        return fi;
    }

    public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        NetworkFile fi = super.openFile(sess, tree, params);
		setTime(startTime, OPEN_FILE);
        return fi;
    }

    public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz,
                        long filePos)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        int i = super.readFile(sess, tree, file, buf, bufPos, siz, filePos);
		setTime(startTime, READ);
        return i;
    }

    public void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.renameFile(sess, tree, oldName, newName);
		setTime(startTime, MOVE_FILE);
    }

    public void setFileInformation(SrvSession sess, TreeConnection tree, String name, FileInfo info)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.setFileInformation(sess, tree, name, info);
		setTime(startTime, SET_FILE_INFO);
    }

    /**
     * Only setting up the search is timed under getChildList. Going through the SearchContext
     * afterwards is not measured.
     */
    public SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath, int attrib)
            throws java.io.FileNotFoundException {
        long startTime = System.currentTimeMillis();
        SearchContext sc = super.startSearch(sess, tree, searchPath, attrib);
		setTime(startTime, GET_CHILDREN);
        return sc;
    }

    public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        super.truncateFile(sess, tree, file, siz);
		setTime(startTime, TRUNCATE);
    }

    public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int siz,
                         long fileoff)
            throws java.io.IOException {
        long startTime = System.currentTimeMillis();
        int i = super.writeFile(sess, tree, file, buf, bufoff, siz, fileoff);
		setTime(startTime, WRITE);
        return i;
    }

    /**
     * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
     * initCause returns a Throwable, so the outer catch rethrows it through sneakyThrow without a
     * checked declaration.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * The cast to T is erased at run time, so any Throwable, checked or not, is thrown as is. The
     * RuntimeException return type only lets callers write "throw sneakyThrow(t)"; the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


    /**
     * The total time and the call count always change together in increaseTime, so the average is
     * total divided by count.
     */
    private class PerformanceRecord {
        private final String name;
        private int count = 0;
        private long time = 0;


        private PerformanceRecord(String name) {
            this.name = name;
        }

        /**
         * Synchronized so that calls finishing at the same time on different sessions do not lose
         * updates to time or count.
         */
        private synchronized void increaseTime(long duration) {
            this.time += duration;
            this.count++;
        }

        /**
         * Left-aligns the text by padding spaces on the right. Text longer than the width keeps
         * only its tail after "...", so the result is exactly paddedLength long. For example, 20
         * characters at width 16 become "..." plus the last 13 characters (substring from 7).
         */
        private void appendLeftPaddedString(StringBuffer sb, String string, int paddedLength) {
            if (string.length() > paddedLength) {
                sb.append("...");
                sb.append(string.substring(string.length() - paddedLength + 3));
            } else {
                int nspaces = paddedLength - string.length();
                sb.append(string);
                for (int i = 0; i < nspaces; i++) {
                    sb.append(' ');
                }
            }
        }

        /**
         * Right-aligns the text by putting spaces in front. If the text is longer than the width,
         * nspaces is negative, the loop does not run, and the text is appended whole.
         */
        private void appendRightPaddedString(StringBuffer sb, String string, int paddedLength) {
            int nspaces = paddedLength - string.length();
            for (int i = 0; i < nspaces; i++) {
                sb.append(' ');
            }
            sb.append(string);
        }


        /**
         * This is only the StringBuffer's starting capacity, not a limit on the output length.
         */
        private int resultStringLength = 200;

        private int paddedNameLength = 16;

        private int paddedCountLength = 12;
        private int paddedTTimeLength = 12;
        private int paddedATimeLength = 12;


        public String toString() {
            // time is in milliseconds, so multiplying by 1000 gives microseconds. For example, 5
            // ms over 2 calls gives avg 2500 and total 5000. With count 0, 0.0/0 is NaN, which the
            // int cast turns into 0. A total above Integer.MAX_VALUE microseconds, about 2147
            // seconds, is clamped to that value by the cast.
            int avgTimeInMicros = (int) (1000.0 * time / count);
            int totalTimeInMicros = (int) (1000.0 * time);
            StringBuffer result = new StringBuffer(resultStringLength);
            // Each record starts with a tab and ends with a newline, so the records logged from
            // the map appear one per line.
            result.append("\tPerformanceRecord");
            result.append(": opern=");
            appendLeftPaddedString(result, name, paddedNameLength);
            result.append(": count=");
            appendRightPaddedString(result, Integer.toString(count), paddedCountLength);
            result.append(": ttime=");
            appendRightPaddedString(result, Integer.toString(totalTimeInMicros), paddedTTimeLength);
            result.append(": atime=");
            appendRightPaddedString(result, Integer.toString(avgTimeInMicros), paddedATimeLength);
            result.append("\n");
            return result.toString();
        }


    }

}
