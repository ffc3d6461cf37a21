package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.exception.PririTiaAccessDeniedException;
import com.priritia.fileSystem.exception.PririTiaDirectoryNotEmptyException;
import com.priritia.fileSystem.exception.PririTiaFileExistsException;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.exception.PririTiaFileNotFoundException;
import com.priritia.fileSystem.exception.PririTiaPathNotFoundException;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.NativeFileHelper;
import com.priritia.util.StringUtil;
import com.priritia.util.exception.PririTiaException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.webTop.device.disksharing.diskDevice.DiskSizeInfo;

public class PririTiaFileUtils {
    private static final Log LOGGER = LogFactory.getLog(PririTiaFileUtils.class);
    private static final boolean DEBUG = LOGGER.isDebugEnabled();

    private static final String PririTiaRootPrefix = "/";

    private static PririTiaFileUtils singleton;

    /* Obtain the default FileUtils instance */
    public static PririTiaFileUtils getSingleton() {
        if (singleton == null) {
            /* Initialize to NIO by default */
            initializeSingleton(true);
        }
        return singleton;
    }

    /**
     * Invoke to start using a new FileUtils subclass.
     *
     * @param requestNIO if true, use NIO, else IO
     */
    public static synchronized void initializeSingleton(boolean requestNIO) {
        if (singleton != null) {
            return;
        }

        if (requestNIO) {
            singleton = new NioFileUtils();
        } else {
            singleton = new PririTiaFileUtils();
        }
    }

    /**
     * 根据逻辑路径获取真实物理路径<br>
     *
     * @param logicalPath 逻辑路径
     * @return String 真实物理路径
     * @throws PririTiaFileNotFoundException 逻辑路径不合法
     */
    public String getRealPath(String logicalPath) throws PririTiaFileNotFoundException {
        if (!isValidLogicalPath(logicalPath)) {
            throw new PririTiaFileNotFoundException("Failed," + "Please check this logicalPath \" " + logicalPath
                    + " \" is right !");
        }
        return VolumeMappingRegistry.getInstance().toRealPath(logicalPath);
    }

    /**
     * 验证路径是否合法<br>
     *
     * @param path 逻辑路径
     * @return boolean true:合法 false:不合法
     */
    public boolean isValidLogicalPath(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        if (path.startsWith(PririTiaRootPrefix) && (!path.startsWith("//"))) {
            return !hasParentSegment(path);
        }
        return false;
    }

    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取过滤引擎可识别的正则表达式<br>
     * 将客户端过滤模式转换成过滤引擎可识别的正则表达式<br>
     *
     * @param pattern 客户端过滤模式
     * @return pattern 过滤引擎可识别的正则表达式
     */
    protected String getFilterPattern(String pattern) {
        String tempPattern = pattern;
        if ("*".equals(tempPattern)) {
            tempPattern = ".*";
        } else if ("*.*".equals(tempPattern)) {
            tempPattern = ".*\\..*";
        } else {
            if (tempPattern.lastIndexOf(".") != -1) {
                tempPattern = tempPattern.replaceAll("\\.", "\\\\.");
            }
            if (tempPattern.indexOf("*") != -1) {
                tempPattern = tempPattern.replaceAll("\\*", ".*");
            }
        }
        return tempPattern.toLowerCase();
    }

    /**
     * 文件过滤<br>
     *
     * @param pattern 过滤模式
     * @return java.io.FileFilter
     */
    public FileFilter fileFilter(String pattern) {

        if (StringUtil.isEmpty(pattern)) {
            return null;
        }
        // 获取过滤引擎可识别的正则表达式
        final String regex = getFilterPattern(pattern);
        final java.io.FileFilter fileFilter = new java.io.FileFilter() {
            public boolean accept(File file) {
                if (file == null) {
                    return false;
                }
                return file.getName().toLowerCase().matches(regex);
            }
        };
        return fileFilter;
    }

    /** 根据逻辑路径创建IFile */
    public PririTiaFileEntry createPririTiaFile(String logicalPath) throws PririTiaFileIOException {
        String realPath = getRealPath(logicalPath);
        File f = new File(realPath);
        if (!f.exists() && f.length()<=0) {
            throw new PririTiaFileNotFoundException("cannot find file: "
                                                  + logicalPath + " real logicalPath: " + realPath);
        }
        return new PririTiaFileEntry(f, logicalPath);
    }

    /** 根据File对象创建IFile */
    public PririTiaFileEntry createPririTiaFile(File file, String logicalPath) throws PririTiaFileIOException {
        return new PririTiaFileEntry(file, logicalPath);
    }

    /**
     *
     * 删除目录或文件<br>
     *
     * @param pririTiaFile PririTiaFile文件对象
     * @throws PririTiaFileIOException 删除失败
     * @throws PririTiaDirectoryNotEmptyException 目录非空
     * @throws PririTiaFileNotFoundException 文件或目录不存在
     */
    public void delete(PririTiaFileEntry pririTiaFile) throws PririTiaFileIOException {
        final File file = pririTiaFile.getFile();
        if (!file.exists() && file.length()<=0) {
            throw new PririTiaFileNotFoundException("Cannot find directory.");
        }
        //如果是文件
        if (!file.isDirectory()) {
            //尝试关闭文件
            closeFile(pririTiaFile, false);
        }
        //如果是目录
        else {
            final String[] children = file.list();
            if (children != null && children.length > 0) {
                //文件夹非空
                throw new PririTiaDirectoryNotEmptyException(" Cannot delete non-empty directory. ");
            }
        }
        //若删除失败
        if (!file.delete()) {
            throw new PririTiaFileIOException("cannot delete file: "
                                            + getPath(pririTiaFile));
        }
    }

    /**
     * 获得子目录(文件)的个数<br>
     *
     * @param pririTiaFile PririTiaFile文件对象
     * @return int 子目录(文件)的个数
     * @throws PririTiaFileIOException 如果不是文件夹，则抛出此异常
     */
    public int getChildCount(PririTiaFileEntry pririTiaFile) throws PririTiaFileIOException {
        if (!pririTiaFile.isDirectory()) {
            throw new PririTiaFileIOException("file is not a directory");
        }
        final String[] chidren = pririTiaFile.getFile().list();
        return (chidren != null) ? chidren.length : 0;
    }

    /**
     * 获得此文件夹下的子目录(文件)，过滤掉系统文件<br>
     *
     * @param pririTiaFile PririTiaFile文件对象
     * @param offset 从此index的文件开始取
     * @param maxCount 最大返回的子目录(文件)个数
     * @param preloadHint 未使用
     * @param pattern 匹配模式
     * @return List 子目录(文件)列表
     * @throws PririTiaFileIOException 读取失败的时候抛出
     * @throws PririTiaAccessDeniedException 不是文件夹
     */
    @SuppressWarnings("boxing")
    public List getChildren(PririTiaFileEntry pririTiaFile, int offset, int maxCount, short preloadHint, String pattern) throws PririTiaFileIOException {
        if (!pririTiaFile.isDirectory()) {
            throw new PririTiaAccessDeniedException("file is not a directory");
        }
        if (maxCount < 0) {
            throw new PririTiaFileIOException("Failed,max count must more than zero !");
        }
        if (StringUtil.isEmpty(pattern)) {
            throw new PririTiaFileIOException("Failed , pattern is null or blank !");
        }

        try {
            final List childrenList = new ArrayList(); //保存文件的列表
            int childCount = getChildCount(pririTiaFile);
            if (childCount < offset)
            {
                return childrenList;
            }

            final FileFilter fileFilter = fileFilter(pattern);
            final File[] children = pririTiaFile.getFile().listFiles(fileFilter);

            if (children != null) {
                childCount = children.length;
                int differCount = childCount - offset;
                //如果请求的最大数大于剩余的子文件个数
                if (maxCount > differCount) {
                    for (int i = offset; i < childCount; i++) {
                        File childFile = null;
                        try {
                            //取出指定的每个文件，塞到列表
                            childFile = children[i];
                            //根据文件夹的逻辑路径和下级文件名创建新的IFile
                            PririTiaFileEntry newPririTiaFile =
                                    createPririTiaFile(childFile, pririTiaFile.getLogicalPath() + '/' +
                                            childFile.getName());
                            //将非系统文件存入列表
                            if (!isLimitedFile(newPririTiaFile))
                                childrenList.add(newPririTiaFile);

                        } catch (PririTiaFileNotFoundException ex) {
                        }
                    }
                    // 返回的个数不够
                    return childrenList;
                }
                //如果用户需求的结果个数小于总数
                int t = offset + maxCount;
                for (int i = offset; i < (t); i++) {
                    //取出指定的每个文件，塞到列表
                    File childFile = children[i];
                    try {
                        String parentPath = pririTiaFile.getLogicalPath();
                        PririTiaFileEntry newPririTiaFile =
                                createPririTiaFile((parentPath.endsWith("/") ? parentPath : parentPath + '/') +
                                        childFile.getName());
                        //将非系统文件存入列表
                        if (!isLimitedFile(newPririTiaFile))
                            childrenList.add(newPririTiaFile);
                    } catch (PririTiaFileNotFoundException ex) {}
                }
                return childrenList;
            } else  //如果没有子目录
            {
                return childrenList;
            }
        } catch (Exception e) {
            LOGGER.debug(e);
            throw new PririTiaFileIOException(e);
        }
    }

    private static boolean isLimitedFile(PririTiaFileEntry file) {
        int fa = NativeFileHelper.getNativeFileUtilityImplementation().getFileAttributes(file.
                getRealPath());
        return NativeFileHelper.isSystem(fa);
    }

    /**
     * 读取文件内容<br>
     *
     * <pre>
     * @param pririTiaFile PririTiaFile文件对象
     * @param offset 指定的读取点
     * @param size 读取大小
     * @param dataBuffer 数据缓冲区
     * @param bufferOffset 缓冲区偏移量
     * @param currentHash 客户端已有内容的哈希
     * </pre>
     *
     * @return int 已读取的字节数<br>-1没读到东西 -2读取内容与currentHash一致
     * @throws PririTiaFileIOException <br>PririTiaFileIOException
     * 无数据缓冲区或读取失败的时候抛出
     */
    public int basicRead(PririTiaFileEntry pririTiaFile, long offset, int size,
                         byte[] dataBuffer, int bufferOffset,
                         com.priritia.fileSystem.FileHash currentHash) throws PririTiaFileIOException {
        if (dataBuffer == null) {
            throw new PririTiaFileIOException("data buffer is null");
        }
        try {
            //移动文件指针到客户端指定的读取位置
            pririTiaFile.getRandomAccessFile().seek(offset);
            //读取，并保存返回，以便告知客户端是否已读完成
            int rdlen =
                    pririTiaFile.getRandomAccessFile().read(dataBuffer,
                                                          bufferOffset, size);
            // 如果没有哈希直接返回读取的字节数
            if (currentHash == null || currentHash.equals(new FileHash())) {
                return rdlen;
            } else {
                FileHash readFileHash = new FileHash(dataBuffer,
                        bufferOffset, size);

                return (currentHash.equals(readFileHash))?-2:rdlen;

            }

        } catch (Exception e) {
            LOGGER.debug(e);
            throw new PririTiaFileIOException(e);
        }
    }

    /**
     * 写入文件的内容<br>
     *
     * @param pririTiaFile PririTiaFile文件对象
     * @param offset 开始写的位置
     * @param size 写入的data大小
     * @param dataBuffer 数据缓冲区
     * @param bufferOffset 缓冲区位置
     * @param currentHash 客户端已有内容的哈希
     * @throws PririTiaFileIOException 写文件失败的时候抛出
     */
    public void basicWrite(PririTiaFileEntry pririTiaFile, long offset, int size,
                           byte[] dataBuffer, int bufferOffset,
                           FileHash currentHash) throws PririTiaFileIOException {
        try {
            // 当目标偏移量+数据大小 > 磁盘文件大小的时候，应该改变文件长度
            long fileLength = pririTiaFile.getRandomAccessFile().length();
            if (offset + size > fileLength) {
                pririTiaFile.getRandomAccessFile().setLength(offset + size);
            }
            // 如果写0字节的数据,则直接返回
            if (size == 0) {
                return;
            }

            RandomAccessFile randomAccessFile = pririTiaFile.
                    getRandomAccessFile();
            if (currentHash == null || currentHash.equals(new FileHash())) {
                randomAccessFile.seek(offset);
                pririTiaFile.getRandomAccessFile().write(dataBuffer, bufferOffset,
                        size);

            } else {
                // 先读出该段内容，与currentHash不一致时才写入
                byte[] byteRead = new byte[size];
                randomAccessFile.seek(offset);
                randomAccessFile.read(byteRead, 0, size);
                FileHash readFileHash = new FileHash(byteRead, 0, size);
                if (!currentHash.equals(readFileHash)) {
                    randomAccessFile.seek(offset);
                    pririTiaFile.getRandomAccessFile().write(dataBuffer,
                            bufferOffset, size);
                }
            }

        }
        //以下针对文件写入失败
        catch (Exception e) {
            LOGGER.debug("Write file fail," + e.getMessage());
            throw new PririTiaFileIOException(e);
        }
    }

    /**
     * 完全移动，包括子目录(文件),允许重命名<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param newPathName 目的路径
     * @exception PririTiaException 用户无权限或其他IO问题，则抛出
     */
    public void move(PririTiaFileEntry pririTiaFile, String newPathName) throws
            PririTiaException {
        String newParentRealPath = getRealPath(newPathName);
        File newParentFile = new File(newParentRealPath);
        String oldFilePath = pririTiaFile.getRealPath();
        //判断新文件的路径是否存在
        if(newParentFile.getParent() == null || !newParentFile.getParentFile().exists()){
            //如果新文件的父目录不存在，则抛异常
            throw new PririTiaPathNotFoundException("Move Failed, this file path " +
                                                  newPathName +
                                                  " not exists");
        } else if (!oldFilePath.equals(newParentFile.getPath())) {
            //判断文件是否已经存在
            if (newParentFile.exists()) {
                throw new PririTiaFileExistsException(
                        "Move Failed, File had already exists"
                );
            }
            //先关闭该文件，以便后面进行重命名过程时，释放文件句柄
            closeFile(pririTiaFile, false);
            if (!pririTiaFile.getFile().renameTo(newParentFile)) {
                throw new PririTiaFileIOException(
                        "Move file to this name \"" +
                        newPathName + "\" failed");
            }
        }
    }

    /**
     * Lock the IFile
     *
     * @param pririTiaFile <code>PririTiaFile</code> file to be locked
     * @param sharedLockType <code>int</code> shared(1) or exclusive(other)
     * @param byteOffset <code>long</code> byte offset
     * @param byteLength <code>long</code> number of bytes to lock
     * @throws PririTiaFileIOException on internal exception
     */
    public void lockFile(PririTiaFileEntry pririTiaFile, int sharedLockType,
                         long byteOffset, long byteLength) throws
            PririTiaFileIOException {
        assert pririTiaFile != null;
        assert byteOffset >= 0;
        assert byteLength >= 0;
        synchronized (pririTiaFile) {
            String filePath = getPath(pririTiaFile);
            if (DEBUG) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("[lockFile] debug: lockType=").append(
                        sharedLockType).append(", file=\"")
                        .append(filePath).append("\"");
                LOGGER.debug(buffer.toString());
            }
            boolean fileOpened = false;
            try {
                // determine shared lock or exclusive lock
                boolean shared = (sharedLockType == 1);
                // open file: read only (1) or read/write (3)
                int mode = shared ? 1 : 3;
                openFile(pririTiaFile, mode, true);
                if (pririTiaFile.getRandomAccessFile() == null) {
                    String exceptionString = "[lockFile] error: cannot lock an unopened file \"" + filePath + "\"";
                    LOGGER.error(exceptionString);
                    throw new PririTiaFileIOException(exceptionString);
                }
                fileOpened = true;
                // try to lock file
                pririTiaFile.tryLockFile(shared);
            } catch (Exception e) {
                // exception - report it
                LOGGER.error("[lockFile] error: " +
                                                        e.getMessage() +
                                                        " on file \"" + filePath + "\"");
                // take back the explicit open; closeFile would drop a lock another open holds
                if (fileOpened) {
                    pririTiaFile.setExplicitClose(true);
                }
                throw new PririTiaFileIOException("[lockFile] error: " + e.getMessage());
            }
        }

    }

    /**
     * Lock a file
     *
     * @param pririTiaFile <code>PririTiaFile</code> file to be locked
     * @param byteOffset <code>long</code> byte offset
     * @param byteLength <code>long</code> number of bytes to lock
     * @param shared <code>boolean</code> shared(true) or exclusive(false)
     * @throws Exception on internal exception
     */
    public void tryLockFile(PririTiaFileEntry pririTiaFile, long byteOffset,
                               long byteLength,
                               boolean shared) throws Exception {
        /* Nothing to do locking feature in this fileSystem! */
    }

    /**
     * Unlock the IFile
     *
     * @param pririTiaFile <code>PririTiaFile</code> file to be unlocked
     * @param byteOffset <code>long</code> byte offset
     * @param byteLength <code>long</code> number of bytes to unlock
     * @throws PririTiaFileIOException on internal exception
     */
    public void unlockFile(PririTiaFileEntry pririTiaFile, long byteOffset,
                           long byteLength) throws PririTiaFileIOException {
        assert pririTiaFile != null;
        assert byteOffset >= 0;
        assert byteLength >= 0;
        synchronized (pririTiaFile) {
            String filePath = getPath(pririTiaFile);
            try {
                // try to unlock file
                if (!pririTiaFile.unlockFile()) {
                    String exceptionString = "[unlockFile] error: file has no locks \"" + filePath + "\"";
                    LOGGER.error(exceptionString);
                    throw new PririTiaFileIOException(exceptionString);

                }
            } catch (Exception e) {
                // exception - report it
                LOGGER.error("[unlockFile] error: " + e.getMessage() + " for file \"" + filePath + "\"");
                throw new PririTiaFileIOException("[unlockFile] error:" + e.getMessage());
            } finally {
                //解锁后关闭文件; a lock another holder keeps stays, with the file open for it
                if (pririTiaFile.hasLockFile()) {
                    pririTiaFile.setExplicitClose(true);
                } else {
                    closeFile(pririTiaFile, true);
                }
            }

        }
    }

    /** 打开文件，以便读写<br>
     * @param  pririTiaFile 原文件
     * @param  requestedAccess   请求的访问权限
     * @param explicit  是否显式打开
     * @throws  PririTiaFileIOException   缺省捕获所有Exception
     * @throws  PririTiaAccessDeniedException    不能对文件夹进行写操作或无访问权限
     * @throws  PririTiaFileNotFoundException 不存在
     *
     */
    @SuppressWarnings("boxing")
    public void openFile(PririTiaFileEntry pririTiaFile, int requestedAccess,
                         boolean explicit) throws
            PririTiaFileIOException, IOException {
        assert pririTiaFile != null;
        final String OPEN_RDWR = "rw";
        final String OPEN_READ = "r";
        PririTiaFileIOException exceptionObject = null;
        boolean isOpen = false;
        synchronized (pririTiaFile) {
            File file = pririTiaFile.getFile();
            if (file == null) {
                String exceptionString = "[openFile] error: null pointer for file";
                LOGGER.error(exceptionString);
                throw new NullPointerException(exceptionString);

            }
            // determine scope of request: write bit (2) not set means read only
            final boolean shared = (requestedAccess & 2) != 2;
            final String modeStr = shared ? OPEN_READ : OPEN_RDWR;
            // process request -- although it might be for write access,
            // directories can only be opened for read access
            RandomAccessFile randomAccessFile = null;
            try {
                if (pririTiaFile.isDirectory()) {
                    if (requestedAccess == 2 || requestedAccess == 3) {
                        final String exceptionString = "[openFile] error: cannot open directory for writing \"" +
                                pririTiaFile.getFile().toString() + "\"";
                        LOGGER.error(exceptionString);
                        exceptionObject = new PririTiaAccessDeniedException(exceptionString);
                    } else {
                        if (!file.exists()) {
                            final String exceptionString = "[openFile] error: cannot open non-existant directory \"" +
                                    pririTiaFile.getFile().toString() + "\"";
                            LOGGER.error(exceptionString);
                            exceptionObject = new PririTiaFileNotFoundException(exceptionString);
                        }
                    }
                } else {
                    //检测文件是否存在
                    if (!file.exists() && file.length()<=0) {
                        throw new FileNotFoundException(file.getAbsolutePath() + " not found.");
                    }

                    pririTiaFile.setExplicitOpen(explicit);
                    isOpen = true;

                    randomAccessFile = pririTiaFile.getRandomAccessFile();
                    if (randomAccessFile == null) {
                        try {
                            randomAccessFile = new RandomAccessFile(file,
                                    modeStr);
                        } catch (FileNotFoundException ex) {
                            throw new PririTiaAccessDeniedException(
                                    "Access denied, access mode: " + modeStr);
                        }
                        pririTiaFile.setRandomAccessFile(randomAccessFile);
                        pririTiaFile.setGrantedAccess(requestedAccess);
                    }
                }
            } catch (FileNotFoundException e) {
                throw new PririTiaFileNotFoundException(e.getMessage());
            }
            catch (PririTiaAccessDeniedException ex) {
              throw ex;
            }
            catch (Exception e) {
                // exception - report it
                throw new PririTiaFileIOException(e.getMessage());
            } finally {
                // a failed open takes back its explicit open
                if (isOpen && randomAccessFile == null) {
                    pririTiaFile.setExplicitClose(explicit);
                }

            }
            // return result
            if (exceptionObject != null) {
                throw exceptionObject;
            }
            // a directory has no handle: its read open ends here
            if (randomAccessFile == null && !pririTiaFile.isDirectory()) {
                String exceptionString = "[openFile] error: cannot open file \"" +
                        pririTiaFile.getFile().toString() + "\"";
                if (isOpen) {
                    pririTiaFile.setExplicitClose(explicit);
                }
                throw new PririTiaFileIOException(exceptionString);
            }
        }
    }

    public void lockWhileOpening(PririTiaFileEntry pririTiaFile, boolean isOpen, boolean explicit,
                           boolean shared) throws PririTiaFileIOException {
        // 此实现不做处理
    }

    /**
     * Call open file on the underlying file system, trying read/write access first, then read only.
     * @param pririTiaFile
     * @throws PririTiaFileIOException
     */
    public void openFile(PririTiaFileEntry pririTiaFile) throws
            PririTiaFileIOException {
        //首先尝试读写权限(3)的open
        try {
            openFile(pririTiaFile, 3, false);
        }catch (Exception exceptionOuter) {
            //再次尝试只读(1)的open
            try {
                openFile(pririTiaFile, 1, false);
            }catch (Exception exceptionInner) {
                final String exceptionString =
                        "[openFile] error: cannot open file on pririTiaFile \"" +pririTiaFile.getFile().toString() + "\"";
                LOGGER.error(exceptionString);
                throw new PririTiaFileIOException(exceptionString);
            }
        }
    }
    /**
     * 获取文件大小<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return long 文件大小
     */
    public long getSize(PririTiaFileEntry pririTiaFile){
        return pririTiaFile.getFile().length();
    }

    /**
     * 获得文件的访问时间<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return long 文件的访问时间
     */
    public long getAccessTime(PririTiaFileEntry pririTiaFile){
        return NativeFileHelper.getNativeFileUtilityImplementation().getFileAccessTime(
                pririTiaFile.getFile().getAbsolutePath()).getTime();
    }

    /**
     * 设置文件的访问时间<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param accessTime 文件访问时间
     */
    public void setAccessTime(PririTiaFileEntry pririTiaFile, long accessTime){
        pririTiaFile.setAccessTime(accessTime);
    }

    /**
     * 获得文件的修改时间<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return 文件的修改时间
     */
    public long getModifiedTime(PririTiaFileEntry pririTiaFile){
        return pririTiaFile.getFile().lastModified();
    }

    /**
     * 设置文件的修改时间<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param modifiedTime 文件修改时间
     * @exception PririTiaFileIOException
     */
    public void setModifiedTime(PririTiaFileEntry pririTiaFile, long modifiedTime)
            throws PririTiaFileIOException{
        try {
            pririTiaFile.getFile().setLastModified(modifiedTime);
            pririTiaFile.setModifiedTime(modifiedTime);
        } catch (Exception e) {
            LOGGER.debug(e);
            throw new PririTiaFileIOException(e);
        }
    }

    /**
     * 获得文件的创建时间<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return 文件的创建时间
     */
    public long getCreatedTime(PririTiaFileEntry pririTiaFile) {
        return pririTiaFile.getCreatedTime();
    }

    /**
     * 设置文件的创建时间<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param createdTime 文件的创建时间
     */
    public void setCreatedTime(PririTiaFileEntry pririTiaFile, long createdTime){
        pririTiaFile.setCreatedTime(createdTime);
    }

    /**
     * 文件是否是存档文件<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return boolean true:是 false:否
     */
    public boolean isArchive(PririTiaFileEntry pririTiaFile){
        return pririTiaFile.isArchive();
    }

    /**
     * 设置文件的存档属性<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param archive 是否是存档文件
     */
    public void setArchive(PririTiaFileEntry pririTiaFile, boolean archive){
        pririTiaFile.setArchive(archive);
    }

    /**
     * 设置授权的操作模式<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param grantedAccess 授权的功能模式码
     */
    public void setGrantedAccess(PririTiaFileEntry pririTiaFile, int grantedAccess) {
        pririTiaFile.setGrantedAccess(grantedAccess);
    }

    /**
     * 获得授权的操作模式<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return grantedAccess 获得授权的功能模式码<br>
     */
    public int getGrantedAccess( PririTiaFileEntry pririTiaFile) {
        return pririTiaFile.getGrantedAccess();
    }

    /**
     * 文件是否隐藏<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return boolean true:是 false:否
     */
    public boolean isHidden(PririTiaFileEntry pririTiaFile){
        return pririTiaFile.getFile().isHidden();
    }

    /**
     * 设置文件的隐藏属性<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param hidden 文件的隐藏属性
     */
    public void setHidden(PririTiaFileEntry pririTiaFile, boolean hidden){
        pririTiaFile.setHidden(hidden);
    }

    /**
     * 文件是否是系统文件<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return boolean true 是系统文件
     */
    public boolean isSystem(PririTiaFileEntry pririTiaFile) {
        return pririTiaFile.isSystem();
    }

    /**
     * 设置文件的系统文件属性<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param system 是否是系统文件 true:是
     */
    public void setSystem(PririTiaFileEntry pririTiaFile, boolean system) {
        pririTiaFile.setSystem(system);
    }

    /**
     * 文件是否只读<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return boolean true:只读 false:非只读
     */
    public boolean isReadOnly(PririTiaFileEntry pririTiaFile){
        return  !pririTiaFile.getFile().canWrite();
    }

    /**
     * 设置文件的只读属性<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @param readOnly 文件只读属性
     * @exception PririTiaFileIOException
     */
    public void setReadOnly(PririTiaFileEntry pririTiaFile, boolean readOnly)
            throws PririTiaFileIOException {
        try {
            pririTiaFile.setReadOnly(readOnly);
            if (readOnly) {
                pririTiaFile.getFile().setReadOnly();
            }
        }
        catch (Exception e) {
            LOGGER.error("" , e);
            throw new PririTiaFileIOException(e);
        }
    }

    /**
     * 获得文件名<br>
     * @param pririTiaFile PririTiaFile文件对象
     * @return fileName 文件名
     */
    public String getFileName(PririTiaFileEntry pririTiaFile) {
        return pririTiaFile.getFile().getName();
    }

    /**
     * 获得文件全路径,逻辑路径
     * @param pririTiaFile PririTiaFile文件对象
     *
     * @exception PririTiaFileIOException
     */

    public String getPath(PririTiaFileEntry pririTiaFile) throws PririTiaFileIOException {
        return pririTiaFile.getLogicalPath();
    }

    public void copy(PririTiaFileEntry pririTiaFile, String newPathName) throws  PririTiaFileIOException{
        // 空实现
    }

    /** 关闭文件<br>
     * @param pririTiaFile PririTiaFile文件对象
     *
     *
     */

    public void close(PririTiaFileEntry pririTiaFile) throws PririTiaFileIOException{

        try {
            if (pririTiaFile.getRandomAccessFile() != null) {
                pririTiaFile.getRandomAccessFile().close();
                pririTiaFile.setRandomAccessFile(null);
            }
        } catch (IOException ioe) {
            LOGGER.debug(ioe);
            throw new PririTiaFileIOException(ioe);
        }
    }

    /**
     * 关闭本地文件
     * @param pririTiaFile
     * @param explicit
     * @throws PririTiaFileIOException
     */
    public void closeFile(PririTiaFileEntry pririTiaFile, boolean explicit) throws
            PririTiaFileIOException {
        // unlock the file if required
        if (pririTiaFile.hasLockFile()) {
            if (!pririTiaFile.unlockFile()) {
                LOGGER.warn(
                        "[close] warn: lock(s) remain on file \"" +getPath(pririTiaFile) + "\"");
                return;
            }
        }
        // close the file
        try {
            if (pririTiaFile.getRandomAccessFile() != null) {
                pririTiaFile.getRandomAccessFile().close();
                pririTiaFile.setRandomAccessFile(null);
            }
            if (explicit) {
                pririTiaFile.setExplicitClose(true);
            }
        }catch (java.io.IOException ioe) {
            LOGGER.error("[close] error: " + ioe.getMessage());
            throw new PririTiaFileIOException("[close] error:" + ioe.getMessage());
        }

    }
    /**
     * Flush IFile
     *
     * @param pririTiaFile <code>PririTiaFile</code> file to be flushed
     * @throws PririTiaFileIOException on internal exception
     *
     */

    public void flush(PririTiaFileEntry pririTiaFile) throws PririTiaFileIOException {

        if (pririTiaFile.getRandomAccessFile() == null)
            throw new PririTiaFileIOException("file closed");
        try {
            pririTiaFile.getRandomAccessFile().getFD().sync();
        } catch (java.io.IOException ioe) {
            LOGGER.debug(ioe);
            throw new PririTiaFileIOException(ioe);
        }

    }

    /**
     * Truncate IFile
     *
     * @param pririTiaFile <code>PririTiaFile</code> file to be truncated
     * @param newLength <code>long</code> new file length
     * @throws PririTiaFileIOException on internal exception
     *
     */
    public void truncate(PririTiaFileEntry pririTiaFile, long newLength) throws
            PririTiaFileIOException {
        try {
            pririTiaFile.getRandomAccessFile().setLength(newLength);
        } catch (java.io.IOException ioe) {
            LOGGER.debug(ioe);
            throw new PririTiaFileIOException(ioe);
        }

    }

    /**
     *
     * 处理服务端和客户端的文件属性设置请求
     *
     * @param pririTiaFile PririTiaFile文件对象
     * @param key 修改属性的键值
     * @param value 已修改内容
     * @throws Exception 属性键无效或值无法解析
     */
    public void setFileInfo(PririTiaFileEntry pririTiaFile, String key,
                            String value) throws Exception {
        if("createdTime".equals(key)) {
            pririTiaFile.setCreatedTime(Long.parseLong(value));
        } else if("accessTime".equals(key)) {
            pririTiaFile.setAccessTime(Long.parseLong(value));
        } else if("modifiedTime".equals(key)) {
            pririTiaFile.setModifiedTime(Long.parseLong(value));
        } else if("readOnly".equals(key)) {
            pririTiaFile.setReadOnly(("true".equalsIgnoreCase(value)) ? true : false);
        } else if("hidden".equals(key)) {
            pririTiaFile.setHidden(("true".equalsIgnoreCase(value)) ? true : false);
        } else if("archive".equals(key)) {
            pririTiaFile.setArchive(("true".equalsIgnoreCase(value)) ? true : false);
        } else if ("system".equals(key)) {
            pririTiaFile.setSystem(("true".equalsIgnoreCase(value)) ? true : false);
        } else {
            throw new Exception("invalid file attribute");
        }
    }

	public DiskSizeInfo getDiskSizeInfo(String path) {
		return DiskSizeInfo.getDiskSizeInfo(path);
	}
}
