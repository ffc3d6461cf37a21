package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <p/>
 * Title: Description: call the JNI (java native interface) to get/set file attribute
 */
public class NasFileUtility extends JavaFileUtility {
    /**
     * Logger
     */
    private transient static Logger log = LoggerFactory.getLogger(NasFileUtility.class);
    /**
     * define the constant for success exit value
     */
    private static final int EXIT_VALUE_SUCCESS = 0;

    /**
     * Inherits the time methods of JavaFileUtility, so times fall back to last-modified and setting the access
     * time does nothing.
     */
    public NasFileUtility() {
    }

    /**
     * get the file attribute
     * @param fileName
     * @return int
     */
    public int getFileAttributes(String fileName) {
        // A null result or any exception leaves only the directory flag set. The hidden flag is
        // never reported here.
        int fileAttributes = 0;
        final java.io.File file = new java.io.File(fileName);
        if (file.isDirectory()) {
            fileAttributes = NativeFileHelper.setDirectory(fileAttributes);
        }
        try {
            String outputMsg = NativeFileUtilityNASJNIImpl.getFileAttribute(fileName);
            // Positions follow an ls -l mode string: 1, 4 and 7 are the owner, group and other
            // read flags, and 2, 5 and 8 the matching write flags. "-r--r--r--" counts as
            // read-only and "-rw-r--r--" does not.
            if (outputMsg != null) {
                // readable by someone but writable by nobody means read-only
                if ((outputMsg.charAt(1) == 'r') ||
                    (outputMsg.charAt(4) == 'r') ||
                    (outputMsg.charAt(7) == 'r')){
                    if ((outputMsg.charAt(2) != 'w') &&
                        (outputMsg.charAt(5) != 'w') &&
                        (outputMsg.charAt(8) != 'w')){
                        if (NativeFileUtilityNASJNIImpl.getVerboseStatus())
                            System.out.println(fileName + "  is READ-ONLY !!!");
                        fileAttributes = NativeFileHelper.setReadOnly(fileAttributes);
                    }
                }
            } else {
                log.error("[getFileAttributes] error on file /" +
                fileName);
            }
        } catch (Exception e) {
            log.error("[getFileAttributes] error on file /" +
                    fileName + "/.", e);
        }
        return fileAttributes;
    }

    /**
     * get the file attribute, use java Runtime environment
     * @param fileName
     * @return int
     */
    public int getFileAttributes_RuntimeExec(String fileName) {
        int fileAttributes = 0;
        final java.io.File file = new java.io.File(fileName);
        if (file.isDirectory()) {
            fileAttributes = NativeFileHelper.setDirectory(fileAttributes);
        }
        try {
            Process proc = null;
            String[] cmd  = new String[3];
            cmd[0] = "sh";
            cmd[1] = "-c";
            // -d makes ls describe a directory itself instead of its entries, so the mode string
            // starts the first line. quoteForShell keeps a quote inside the name from ending the
            // quoted word.
            cmd[2] = "ls -d -l '" + quoteForShell(fileName) + "'";
            proc = Runtime.getRuntime().exec(cmd);
            // Both streams are read on their own threads so the child cannot stall on a full pipe
            // while waitFor blocks.
            StreamGobbler outputMsgSG = new StreamGobbler("outputMsg", proc.getInputStream());
            StreamGobbler errorMsgSG = new StreamGobbler("errorMsg", proc.getErrorStream());
            outputMsgSG.start();
            errorMsgSG.start();
            int exitValue = proc.waitFor();
            outputMsgSG.thread.join();
            errorMsgSG.thread.join();
            String outputMsg = outputMsgSG.getResult();
            String errorMsg = errorMsgSG.getResult();
            proc.destroy();

            // A short or missing output makes charAt throw; the catch below logs it and returns
            // just the directory flag.
            if (exitValue == EXIT_VALUE_SUCCESS) {
                if ((outputMsg.charAt(1) == 'r') ||
                    (outputMsg.charAt(4) == 'r') ||
                    (outputMsg.charAt(7) == 'r')) {
                    if ((outputMsg.charAt(2) != 'w') &&
                       (outputMsg.charAt(5) != 'w') &&
                       (outputMsg.charAt(8) != 'w')) {
                        fileAttributes = NativeFileHelper.setReadOnly(fileAttributes);
                    }
                }
            } else {
                log.error("[getFileAttributes] error on file /" + fileName +
                           "/" + ", error message=" + errorMsg);
            }
        } catch (Exception e) {
            log.error("[getFileAttributes] error on file /" +
                    fileName + "/.", e);
        }
        return fileAttributes;
    }

    /**
     * set the file Attributes
     * @param lpFileName
     * @param dwFileAttributes
     * @return boolean
     */
    public boolean setFileAttributes(String lpFileName,
            int dwFileAttributes) {
        int returnValue = 0;
        int fileMode;
        // Only the read-only bit picks the read and write bits; every other bit in dwFileAttributes is ignored.
        if (NativeFileHelper.isReadOnly(dwFileAttributes)) {
            fileMode = 292;
        } else {
            fileMode = 438;
        }
        // keep execute for owner, group and other on directories and executable files
        java.io.File file = new java.io.File(lpFileName);
        if (file.isDirectory() || file.canExecute()) {
            fileMode |= 73;
        }

        returnValue = NativeFileUtilityNASJNIImpl.setFileAttribute(lpFileName, fileMode);
        // The native call reports success as 0.
        if (returnValue == 0) {
            return true;
        } else {
            log.error("[setFileAttributes] error on file /" +
                    lpFileName);
            return false;
        }
    }

    /**
     * set the file Attributes, use java Runtime environment
     * @param lpFileName
     * @param dwFileAttributes
     * @return boolean
     */
    public boolean setFileAttributes_RuntimeExec(String lpFileName,
            int dwFileAttributes) {
        int exitValue = 0;
        try {
            log.info(" lpFileName : " + lpFileName +
                     " , dwFileAttributes : " + dwFileAttributes);
            Process proc = null;
            // Both commands grant read to everyone. Clearing read-only grants write to everyone
            // rather than restoring an earlier mode.
            if (NativeFileHelper.isReadOnly(dwFileAttributes)) {
                String[] cmd = new String[3];
                cmd[0] = "sh";
                cmd[1] = "-c";
                cmd[2] = "chmod a+r,a-w '" + quoteForShell(lpFileName) + "'";
                proc = Runtime.getRuntime().exec(cmd);
            } else {
                String[] cmd = new String[3];
                cmd[0] = "sh";
                cmd[1] = "-c";
                cmd[2] = "chmod a+r,a+w '" + quoteForShell(lpFileName) + "'";
                proc = Runtime.getRuntime().exec(cmd);
            }
            // Any nonzero exit, and not only an exception, counts as failure below.
            exitValue = proc.waitFor();
            proc.destroy();
        } catch (Exception e) {
            log.error("[setFileAttributes] error on file /" +
                lpFileName + "/.", e);
            return false;
        }

        if (exitValue == EXIT_VALUE_SUCCESS)
            return true;
        else{
            log.error("[setFileAttributes] error on file /" +
                lpFileName + "/" + ", The exit value=" + exitValue);
            return false;
        }
    }

    /**
     * escape single quotes so the value stays inside a single-quoted shell word
     * @param value
     * @return String
     */
    private static String quoteForShell(String value) {
        // Each ' becomes '\'' which closes the quote, adds an escaped quote and reopens it, so a'b
        // becomes a'\''b. A null value becomes the text null.
        return String.valueOf(value).replace("'", "'\\''");
    }

    /**
     * reads a process stream on its own thread and keeps the text
     */
    public class StreamGobbler implements Runnable {
        private String name;
        private InputStream is;
        private String result = null;
        private Thread thread;

        public StreamGobbler(String name, InputStream is) {
            this.name = name;
            this.is = is;
        }

        /**
         * start handler
         */
        public void start() {
            thread = new Thread(this);
            thread.start();
        }

        /**
         * read the stream until its end
         */
        public void run() {
            // Lines are rejoined with \n, so the text ends with a newline whenever any line was
            // read. If reading throws, result stays null.
            StringBuffer buffer = new StringBuffer();
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                while (true) {
                    String lineStr = br.readLine();
                    if (lineStr == null)
                        break;
                    buffer.append(lineStr).append("\n");
                }
                is.close();
                result = buffer.toString();
            } catch (Exception e) {
                log.error("[StreamGobber]" + name + " error :" + e);
            }
        }

        /**
         * get the result
         * @return String
         */
        public String getResult() {
            return result;
        }
    }
}
