/*
 * JUnit 3 tests for the file adapter behind PririTiaFileManager. They drive open, listing, child
 * counting, deletion, reads, writes, moves and truncation through the manager singleton against
 * real files under TestUtil.ROOTPATH. Each test gets its PririTiaFile from
 * getPririTiaFileFileAdapter, which maps the volume name to ROOTPATH in VolumeRegistry before
 * asking the manager for the file, so every path given to it starts with the volume name. The
 * assertions expect the layout built by prepareFolderAndFile, and the prepare and clear pairs add
 * and remove extra files that would change the listings and counts checked elsewhere. Most cases
 * follow one pattern: an illegal call must throw PririTiaFileIOException and a legal one must not.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.exception.PririTiaFileNotFoundException;
import com.priritia.util.TestUtil;
import com.priritia.util.exception.PririTiaException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * Each test method builds its own PririTiaFile handles; the fields hold only fixture names and the
 * shared payload.
 */
public class PririTiaJavaFileAdapterTest extends TestCase {
    /**
     * Name given to the constructor, kept so getName can return it.
     */
    private String name;
    /**
     * Payload set in setUp: 40 bytes, ten each of a, A, w and W. Its length is what the move check
     * compares against, and its first ten bytes feed the write and truncate cases.
     */
    private byte[] testdata;

    public PririTiaJavaFileAdapterTest(String name) {
        super(name);
        this.name = name;
    }

    /**
     * Returns the name passed to the constructor.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Root-level data file; relative to ROOTPATH on disk, or prefixed with volumeName in the
     * manager's path space.
     */
    private String fileName = "/PririTiaFileImplTestData.txt";
    /**
     * Directory created empty; testGetChildCount expects zero children in it, and the delete,
     * write, move and truncate helpers put their temporary entries inside it.
     */
    private String nullDirName = "/nulldir";
    /**
     * Directory holding the zero-byte and the 40-byte file, which the listing and count tests
     * assume are its only two entries.
     */
    private String dirName = "/dir";
    private String zeroFileName = "sizeequals0.txt";
    private String largeFileName = "sizelarge10.txt";
    /**
     * Must match the key given to VolumeRegistry in getPririTiaFileFileAdapter. Every path passed to
     * the file manager starts with it.
     */
    private String volumeName = "Volume1";


    /**
     * Runs before every test but only sets the payload; it creates no files.
     */
    protected void setUp() {
        testdata = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".getBytes();
    }

    /**
     * Builds the fixture with TestUtil: /dir with its two files, the empty /nulldir, and the root
     * data file, with each directory made before the files inside it. Any exception fails the
     * calling test.
     */
    public void prepareFolderAndFile() {
        try {
            TestUtil.createDirectory(null);
            TestUtil.createDirectory(dirName);
            TestUtil.createFile(dirName + '/' + zeroFileName);
            File file = TestUtil.createFile(dirName + '/' + largeFileName);
            // Only this file and the root data file get the payload; sizeequals0.txt stays at zero
            // bytes, which testBasicRead relies on for its -1 result.
            TestUtil.writeFile(file, testdata);
            TestUtil.createDirectory(nullDirName);
            file = TestUtil.createFile(fileName);
            TestUtil.writeFile(file, testdata);
        } catch (Exception e) {
            e.printStackTrace();
            fail("prepare folder and file: unexcepted exception");
        }
    }

    /**
     * Removes the fixture in reverse order: the files inside /dir go before /dir itself, and the
     * call mirroring createDirectory(null) comes last.
     */
    public void clearFolderAndFile() {
        TestUtil.deleteFile(fileName);
        TestUtil.deleteFile(nullDirName);
        TestUtil.deleteFile(dirName + '/' + zeroFileName);
        TestUtil.deleteFile(dirName + '/' + largeFileName);
        TestUtil.deleteFile(dirName);
        TestUtil.deleteFile(null);
    }

    /**
     * Opening must be refused for a directory and allowed for a regular file.
     */
    public void testOpen() {
        PririTiaFile fileImpl = null;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            // Opening a directory must throw PririTiaFileIOException.
            fail("testOpen: test directory, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }

        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + fileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
        } catch (PririTiaFileIOException e) {
            fail("testOpen: test exist file, unexcepted exception thrown");
        }
    }

    /**
     * offset skips that many entries and maxCount caps how many are returned. Each finally block
     * restores offset 0, maxCount 1 and an empty paths list, so every case starts from the same
     * defaults.
     */
    public void testGetChildren() {
        PririTiaFile fileImpl = null;
        List children = null;
        Vector paths = new Vector();
        int offset = 0;
        int maxCount = 1;
        // preloadHint and the "*" pattern stay fixed; only offset and maxCount vary between cases.
        short preloadHint = 20;
        String pattern = "*";

        // Listing the children of a regular file must throw.
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + fileName);
            children = PririTiaFileManager.getSingleton().getChildren(
                    fileImpl, offset, maxCount, preloadHint, pattern);
            fail("testGetChildren: test file, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }

        try {
            maxCount = 3;
            paths.add(volumeName + fileName);
            paths.add(volumeName + dirName);
            paths.add(volumeName + nullDirName);//empty dir
            // The volume name alone addresses ROOTPATH. With maxCount 3 the root must yield three
            // children, and each path the manager reports, volume prefix included, must be one of
            // the three fixture entries.
            fileImpl = getPririTiaFileFileAdapter(volumeName);
            children = PririTiaFileManager.getSingleton().getChildren(
                    fileImpl, offset, maxCount, preloadHint, pattern);
            assertNotNull("testGetChildren: test directory, child include file & dir", children);
            assertTrue("testGetChildren: test directory, child include file & dir", children.size() == 3);
            for (int i = 0; i < 3; i++) {
                assertTrue("testGetChildren: test directory, child include file & dir", paths.contains(PririTiaFileManager.getSingleton().getPath((PririTiaFile) children.get(i))));
            }
        } catch (PririTiaFileIOException e) {
            e.printStackTrace();
            fail("testGetChildren: test directory, child include file & dir, unexcepted exception thrown");
        } finally {
            maxCount = 1;
            paths.clear();
        }

        try {
            offset = 1;
            maxCount = 3;
            paths.add(volumeName + fileName);
            paths.add(volumeName + dirName);
            paths.add(volumeName + nullDirName);//empty dir
            // Same root, written with a trailing slash, but with offset 1: three entries minus the
            // skipped one give 2. A size of 2 with maxCount 3 also shows the root holds exactly
            // three entries. The check does not say which entry was skipped.
            fileImpl = getPririTiaFileFileAdapter(volumeName + "/");
            children = PririTiaFileManager.getSingleton().getChildren(
                    fileImpl, offset, maxCount, preloadHint, pattern);
            assertNotNull("testGetChildren: test directory, child include file & dir, offset=1", children);
            assertTrue("testGetChildren: test directory, child include file & dir, offset=1", children.size() == 2);
            for (int i = 0; i < children.size(); i++) {
                assertTrue("testGetChildren: test directory, child include file & dir, offset=1", paths.contains(PririTiaFileManager.getSingleton().getPath((PririTiaFile) children.get(i))));
            }
        } catch (PririTiaFileIOException e) {
            fail("testGetChildren: test directory, child include file & dir, offset=1, unexcepted exception thrown");
        } finally {
            offset = 0;
            maxCount = 1;
            paths.clear();
        }

        try {
            maxCount = 2;
            paths.add(volumeName + dirName + '/' + zeroFileName);
            paths.add(volumeName + dirName + '/' + largeFileName);
            // /dir must list exactly its two files when maxCount is 2.
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName);
            children = PririTiaFileManager.getSingleton().getChildren(
                    fileImpl, offset, maxCount, preloadHint, pattern);
            assertNotNull("testGetChildren: test directory, child include files", children);
            assertTrue("testGetChildren: test directory, child include files", children.size() == 2);
            for (int i = 0; i < 2; i++) {
                assertTrue("testGetChildren: test directory, child include files", paths.contains(PririTiaFileManager.getSingleton().getPath((PririTiaFile) children.get(i))));
            }
        } catch (PririTiaFileIOException e) {
            fail("testGetChildren: test directory, child include files, unexcepted exception thrown");
        } finally {
            maxCount = 1;
            paths.clear();
        }

        try {
            // A negative offset must be rejected.
            offset = -1;
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName);
            children = PririTiaFileManager.getSingleton().getChildren(fileImpl, offset, maxCount, preloadHint, pattern);
            fail("testGetChildren: test directory, offset<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        } finally {
            offset = 0;
        }

        try {
            // A negative maxCount must be rejected.
            maxCount = -1;
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName);
            children = PririTiaFileManager.getSingleton().getChildren(fileImpl, offset, maxCount, preloadHint, pattern);
            fail("testGetChildren: test directory, maxCount<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        } finally {
            maxCount = 1;
        }

        try {
            // maxCount 5 exceeds the two entries of /dir; the result must be cut to what exists,
            // 2, rather than fail.
            maxCount = 5;
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName);
            children = PririTiaFileManager.getSingleton().getChildren(
                    fileImpl, offset, maxCount, preloadHint, pattern);
            assertNotNull("testGetChildren: test directory, maxCount>max size", children);
            assertTrue("testGetChildren: test directory, maxCount>max size", children.size() == 2);
        } catch (PririTiaFileIOException e) {
            fail("testGetChildren: test directory, maxCount>max size, unexcepted exception thrown");
        } finally {
            maxCount = 1;
        }
    }

    /**
     * Creates inside /nulldir an empty directory tddir1, a directory tddir2 holding tdfile1.txt,
     * and a loose tdfile2.txt. It uses java.io.File on ROOTPATH directly, not the manager. An
     * IOException is only printed.
     */
    public void prepareTestDelete() {
        File tmpDir = null;
        File tmpFile = null;
        String tmpDirName = null;
        String tmpFileName = null;
        try {
            tmpDirName = nullDirName + '/' + "tddir1";
            tmpDir = new File(TestUtil.ROOTPATH + tmpDirName);
            tmpDir.mkdir();

            tmpDirName = nullDirName + '/' + "tddir2";
            tmpDir = new File(TestUtil.ROOTPATH + tmpDirName);
            tmpDir.mkdir();

            tmpFileName = nullDirName + '/' + "tddir2" + '/' + "tdfile1.txt";
            tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
            tmpFile.createNewFile();

            tmpFileName = nullDirName + '/' + "tdfile2.txt";
            tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
            tmpFile.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the same entries, each only if it exists. tdfile1.txt must go before tddir2 because
     * File.delete does not remove a directory that still has contents.
     */
    public void clearTestDelete() {
        File tmpDir = null;
        File tmpFile = null;
        String tmpDirName = null;
        String tmpFileName = null;

        tmpDirName = nullDirName + '/' + "tddir1";
        tmpDir = new File(TestUtil.ROOTPATH + tmpDirName);
        if (tmpDir != null && tmpDir.exists()) {
            tmpDir.delete();
        }

        tmpFileName = nullDirName + '/' + "tddir2" + '/' + "tdfile1.txt";
        tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
        if (tmpFile != null && tmpFile.exists()) {
            tmpFile.delete();
        }

        tmpDirName = nullDirName + '/' + "tddir2";
        tmpDir = new File(TestUtil.ROOTPATH + tmpDirName);
        if (tmpDir != null && tmpDir.exists()) {
            tmpDir.delete();
        }

        tmpFileName = nullDirName + '/' + "tdfile2.txt";
        tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
        if (tmpFile != null && tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    /**
     * Deleting an empty directory must remove it on disk, deleting tddir2 must throw because it
     * still holds tdfile1.txt, and deleting a file must remove it. The disk checks use
     * java.io.File, independent of the manager.
     */
    public void testDelete() {
        PririTiaFile fileImpl = null;
        File tmpDir = null;
        File tmpFile = null;
        String tmpDirName = null;
        String tmpFileName = null;
        try {
            tmpDirName = nullDirName + '/' + "tddir1";
            tmpDir = new File(TestUtil.ROOTPATH + tmpDirName);
            fileImpl = getPririTiaFileFileAdapter(volumeName + tmpDirName);
            PririTiaFileManager.getSingleton().delete(fileImpl);
            assertTrue("testDelete: exit null dir", !tmpDir.exists());
        } catch (PririTiaFileIOException e) {
            fail("testDelete: exsit null directory, unexpected exception thrown");
        }

        try {
            tmpDirName = nullDirName + '/' + "tddir2";
            fileImpl = getPririTiaFileFileAdapter(volumeName + tmpDirName);
            PririTiaFileManager.getSingleton().delete(fileImpl);
            fail("testDelete: exit not null dir, now exception thrown");
        } catch (PririTiaFileIOException e) {
        }

        try {
            tmpFileName = nullDirName + '/' + "tdfile2.txt";
            tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
            fileImpl = getPririTiaFileFileAdapter(volumeName + tmpFileName);
            PririTiaFileManager.getSingleton().delete(fileImpl);
            assertTrue("testDelete: test exsit file", !tmpFile.exists());
        } catch (PririTiaFileIOException e) {
            fail("testDelete: exsit file, unexpected exception thrown");
        }
    }


    /**
     * Counts must be 0 for /nulldir and 2 for /dir, and counting a regular file must throw.
     * Entries left by prepareTestDelete, prepareTestBasicWrite, prepareTestTruncate (all in
     * /nulldir) or prepareTestMove (in /dir) would change these counts.
     */
    public void testGetChildCount() {
        PririTiaFile fileImpl = null;
        int amount;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + nullDirName);
            amount = PririTiaFileManager.getSingleton().getChildCount(fileImpl);
            assertTrue("testChildCount: exit null dir", amount == 0);
        } catch (PririTiaFileIOException e) {
            fail("testChildCount: exsit null directory, unexpected exception thrown");
        }

        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName);
            amount = PririTiaFileManager.getSingleton().getChildCount(fileImpl);
            assertTrue("testChildCount: exit not null dir", amount == 2);
        } catch (PririTiaFileIOException e) {
            fail("testChildCount: exsit not null directory, unexpected exception thrown");
        }

        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + fileName);
            amount = PririTiaFileManager.getSingleton().getChildCount(fileImpl);
            fail("testGetChildCount: test file, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }
    }

    /**
     * Asks the PririTiaFile itself, not the manager, whether it is a directory.
     */
    public void testIsDirectory() {
        PririTiaFile fileImpl = null;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + fileName);
            assertTrue("testIsDirectory: exsit file", !fileImpl.isDirectory());
        } catch (PririTiaFileIOException e) {
            fail("testIsDirectory: exsit file, unexpected exception thrown");
        }

        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName);
            assertTrue("testIsDirectory: exit dir", fileImpl.isDirectory());
        } catch (PririTiaFileIOException e) {
            fail("testIsDirectory: exsit directory, unexpected exception thrown");
        }
    }

    /**
     * Each case reads up to 10 bytes at offset 0 into a 10-byte buffer. In the directory case the
     * catch accepts the exception whether openFile or basicRead throws it.
     */
    public void testBasicRead() {
        PririTiaFile fileImpl = null;
        int amount = 0;
        long offset = 0;
        int size = 10;
        byte[] dataBuffer = new byte[10];
        int bufferOffset = 0;
        FileHash currentHash = new FileHash();

        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + nullDirName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            amount = PririTiaFileManager.getSingleton().basicRead(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicRead: test directory, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }

        try {
            // A zero-byte file must yield -1 rather than 0, marking end of data.
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + zeroFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            amount = PririTiaFileManager.getSingleton().basicRead(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            assertEquals("testBasicRead: test exist file, filesize==0", -1, amount);
        } catch (PririTiaFileIOException e) {
            fail("testBasicRead: test exist file, filesize==0, unexcepted exception thrown");
        }

        try {
            // The 40-byte file has more than size bytes from offset 0, so exactly 10 must come
            // back.
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + largeFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            amount = PririTiaFileManager.getSingleton().basicRead(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            assertEquals("testBasicRead: test exist file, filesize>0", size, amount);
        } catch (PririTiaFileIOException e) {
            fail("testBasicRead: test exist file, filesize>0, unexcepted exception thrown");
        }

        // A negative offset, size or bufferOffset must each be rejected with
        // PririTiaFileIOException. Each value is restored before the next case.
        offset = -1;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + largeFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            amount = PririTiaFileManager.getSingleton().basicRead(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicRead: test exist file, offset<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }
        offset = 0;

        size = -1;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + largeFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            amount = PririTiaFileManager.getSingleton().basicRead(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicRead: test exist file, size<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }
        size = 10;

        bufferOffset = -1;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + largeFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            amount = PririTiaFileManager.getSingleton().basicRead(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicRead: test exist file, bufferOffset<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }
        bufferOffset = 10;
    }

    /**
     * Creates an empty tbwfile2.txt in /nulldir for testBasicWrite; any failure is swallowed.
     */
    public void prepareTestBasicWrite() {
        try {
            String tmpFileName = nullDirName + '/' + "tbwfile2.txt";
            File tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
            tmpFile.createNewFile();
        } catch (Exception e) {
        }
    }

    /**
     * Removes tbwfile2.txt if present, returning /nulldir to empty.
     */
    public void clearTestBasicWrite() {

        String tmpFileName = nullDirName + '/' + "tbwfile2.txt";
        File tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
        if (tmpFile != null && tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    /**
     * Writes the first ten payload bytes into an empty file and reads them back, then repeats the
     * negative-argument checks of testBasicRead for basicWrite.
     */
    public void testBasicWrite() {
        PririTiaFile fileImpl = null;
        String tmpFileName = null;

        long offset = 0;
        //data
        int size = 10;
        byte[] dataBuffer = new byte[10];
        int bufferOffset = 0;
        // Copies testdata[0..9] into dataBuffer, so the buffer holds ten 'a' bytes.
        for (int i = 0; i < 10; i++) {
            dataBuffer[i] = testdata[i];
        }
        //expect data
        byte[] readBuffer = new byte[10];

        FileHash currentHash = new FileHash();

        // Writing to a directory must throw.
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + nullDirName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            PririTiaFileManager.getSingleton().basicWrite(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicWrite: test directory, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }

        try {
            // Writes and then reads back the same range of the empty file; readBuffer must equal
            // dataBuffer byte for byte. The same FileHash object is passed to both calls.
            tmpFileName = nullDirName + '/' + "tbwfile2.txt";
            fileImpl = getPririTiaFileFileAdapter(volumeName + tmpFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            PririTiaFileManager.getSingleton().basicWrite(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            PririTiaFileManager.getSingleton().basicRead(fileImpl, offset, size, readBuffer, bufferOffset, currentHash);
            assertTrue("testBasicWrite: test exist file, filesize==0", Arrays.equals(readBuffer, dataBuffer));
        } catch (PririTiaFileIOException e) {
            e.printStackTrace();
            fail("testBasicWrite: test exist file, filesize==0, unexcepted exception thrown");
        } finally {//close
            // The file is closed whether or not the checks passed; a failure to close also fails
            // the test.
            if (fileImpl != null) {
                try {
                    PririTiaFileManager.getSingleton().close(fileImpl);
                } catch (PririTiaFileIOException e) {
                    fail("testBasicWrite: test exist file, filesize==0, unexcepted exception thrown");
                }
            }
        }


        // Negative offset, size and bufferOffset go to basicWrite one at a time, each restored
        // before the next case, and each must throw.
        offset = -1;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + largeFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            PririTiaFileManager.getSingleton().basicWrite(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicWrite: test exist file, offset<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }
        offset = 0;

        size = -1;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + largeFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            PririTiaFileManager.getSingleton().basicWrite(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicWrite: test exist file, size<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }
        size = 10;

        bufferOffset = -1;
        try {
            fileImpl = getPririTiaFileFileAdapter(volumeName + dirName + '/' + largeFileName);
            PririTiaFileManager.getSingleton().openFile(fileImpl);
            PririTiaFileManager.getSingleton().basicWrite(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            fail("testBasicWrite: test exist file, bufferOffset<0, no exception thrown");
        } catch (PririTiaFileIOException e) {
        }
        bufferOffset = 10;
    }

    /**
     * Creates tmfile3.txt in /dir and writes the whole 40-byte payload into it through the
     * manager, then closes it. While this file exists /dir has three entries, so the tests that
     * expect two must run after clearTestMove.
     */
    public void prepareTestMove() {
        try {
            String fromName = dirName + '/' + "tmfile3.txt";
            File tmpFrom = new File(TestUtil.ROOTPATH + fromName);
            tmpFrom.createNewFile();
            PririTiaFile fileFrom = getPririTiaFileFileAdapter(volumeName + fromName);
            PririTiaFileManager.getSingleton().openFile(fileFrom);
            PririTiaFileManager.getSingleton().basicWrite(fileFrom, 0, testdata.length, testdata, 0, new FileHash());
            PririTiaFileManager.getSingleton().close(fileFrom);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes tmfile3.txt from both places it can be: /dir before a move and /nulldir after one.
     */
    public void clearTestMove() {
        File tmpFrom = new File(TestUtil.ROOTPATH + dirName + '/' + "tmfile3.txt");
        if (tmpFrom != null && tmpFrom.exists()) {
            tmpFrom.delete();
        }
        File tmpTo = new File(TestUtil.ROOTPATH + nullDirName + '/' + "tmfile3.txt");
        if (tmpTo != null && tmpTo.exists()) {
            tmpTo.delete();
        }
    }

    /**
     * Four moves: onto an existing file, to a null name, into an existing directory, and into a
     * directory that already holds a file of the same name. Only the third is expected to succeed.
     */
    public void testMove() {
        PririTiaFile fileFrom = null;

        File tmpTo = null;
        String tmpToName = null;
        File tmpFrom = null;
        String fromName = null;

        try {
            fromName = dirName + '/' + largeFileName;
            fileFrom = getPririTiaFileFileAdapter(volumeName + fromName);
            // The target is the path of the existing data file, so the move must fail with
            // PririTiaFileIOException and the source must still exist. Any other PririTiaException
            // fails the test.
            PririTiaFileManager.getSingleton().move(fileFrom, volumeName + fileName);
            fail("testMove: test file");
        } catch (PririTiaException e) {
            // Only PririTiaFileIOException is accepted, and the source must still be on disk.
            if (e instanceof PririTiaFileIOException) {
                assertTrue("testMove: test file", new File(TestUtil.ROOTPATH + fromName).exists());
            } else {
                fail("testMove: test file, unexcepted exception thrown");
            }
        }

        try {
            fromName = dirName + '/' + largeFileName;
            fileFrom = getPririTiaFileFileAdapter(volumeName + fromName);
            // A null new name is expected to surface as PririTiaFileNotFoundException, again leaving
            // the source in place.
            PririTiaFileManager.getSingleton().move(fileFrom, null);
            fail("testMove: test newName is null, no exception thrown");
        } catch (PririTiaFileNotFoundException e) {
            assertTrue("testMove: test newName is null", new File(TestUtil.ROOTPATH + fromName).exists());
        } catch (PririTiaException e) {
            fail("testMove: test newName is null, unexcepted exception thrown");
        }

        try {
            fromName = dirName + '/' + "tmfile3.txt";
            tmpToName = nullDirName + '/' + "";
            tmpFrom = new File(TestUtil.ROOTPATH + fromName);
            fileFrom = getPririTiaFileFileAdapter(volumeName + fromName);
            // The target is the /nulldir directory, so the file keeps its name and should end up
            // as /nulldir/tmfile3.txt, which the checks below look for on disk.
            PririTiaFileManager.getSingleton().move(fileFrom, volumeName + tmpToName);

            assertTrue("testMove: test newName exist, same name file not exist", !tmpFrom.exists());
            tmpTo = new File(TestUtil.ROOTPATH + tmpToName + '/' + "tmfile3.txt");
            assertTrue("testMove: test newName exist, same name file not exist", tmpTo.exists());
            // The moved file must hold at least the 40 bytes written in prepareTestMove; its long
            // length is cast to int for the comparison.
            long toSize = tmpTo.length();
            assertTrue("testMove: test newName exist, same name file not exist", testdata.length <= (int) toSize);
        } catch (PririTiaException e) {
            fail("testMove: test newName exist, same name file not exist, unexcepted exception thrown");
        } finally {//close
            // The handle used for the move is closed in any outcome.
            if (fileFrom != null) {
                try {
                    PririTiaFileManager.getSingleton().close(fileFrom);
                } catch (PririTiaFileIOException e) {
                    e.printStackTrace();
                    fail("testMove: test newName exist, same name file not exist, unexcepted exception thrown");
                }
            }
        }

        try {
            // createNewFile can throw IOException, which the separate catch below turns into a
            // test failure.
            tmpTo = new File(TestUtil.ROOTPATH + nullDirName + '/' + zeroFileName);
            tmpTo.createNewFile();

            fromName = dirName + '/' + zeroFileName;
            fileFrom = getPririTiaFileFileAdapter(volumeName + fromName);
            // The destination here has no volume prefix. A file with the same name was created in
            // /nulldir beforehand, so the move must fail with PririTiaFileIOException and leave the
            // source where it was.
            PririTiaFileManager.getSingleton().move(fileFrom, nullDirName + '/');
            fail("testMove: test newParent exist, new name exist, no exception thrown");
        } catch (PririTiaException e) {
            if (e instanceof PririTiaFileIOException) {
                assertTrue("testMove: test newParent exist, new name exist", new File(TestUtil.ROOTPATH + fromName).exists());
            } else {
                fail("testMove: test newParent exist, new name exist, unexcepted exception thrown");
            }
        } catch (IOException e) {
            fail("testMove: test newParent exist, new name exist, unexcepted exception thrown");
        } finally {//clear
            // The same-named file in /nulldir is removed in every outcome.
            if (tmpTo != null && tmpTo.exists()) {
                tmpTo.delete();
            }
        }
    }

    /**
     * Creates ttfile0.txt to ttfile3.txt in /nulldir and writes ten 'a' bytes into each, so each
     * starts at 10 bytes. The sizes array is used here only for its length, 4, which must match
     * the arrays in clearTestTruncate and testTruncate.
     */
    public void prepareTestTruncate() {
        PririTiaFile fileImpl = null;
        String tmpFileName = null;
        File tmpFile = null;

        long offset = 0;
        //data
        int size = 10;
        byte[] dataBuffer = new byte[10];
        int bufferOffset = 0;
        for (int i = 0; i < 10; i++) {
            dataBuffer[i] = testdata[i];
        }

        FileHash currentHash = new FileHash();
        // Targets 0, 9, 10 and 11: empty, one byte short, equal to, and one past the written
        // length.
        long[] sizes = new long[]{0, size - 1, size, size + 1};
        try {
            for (int i = 0; i < sizes.length; i++) {
                tmpFileName = nullDirName + '/' + "ttfile" + i + ".txt";
                tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
                tmpFile.createNewFile();
                fileImpl = getPririTiaFileFileAdapter(volumeName + tmpFileName);
                PririTiaFileManager.getSingleton().openFile(fileImpl);
                PririTiaFileManager.getSingleton().basicWrite(fileImpl, offset, size, dataBuffer, bufferOffset, currentHash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the four files by the same index-based names.
     */
    public void clearTestTruncate() {
        File tmpFile = null;
        String tmpFileName = null;
        int size = 10;
        long[] sizes = new long[]{0, size - 1, size, size + 1};
        for (int i = 0; i < sizes.length; i++) {
            tmpFileName = nullDirName + '/' + "ttfile" + i + ".txt";
            tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * File i is truncated to sizes[i], and its length on disk must then not exceed that size. For
     * ttfile1.txt, 10 bytes truncated to 9 must be at most 9; for ttfile3.txt, a target of 11 also
     * accepts the unchanged 10 bytes.
     */
    public void testTruncate() {
        PririTiaFile fileImpl = null;
        String tmpFileName = null;
        File tmpFile = null;

        int size = 10;
        long[] sizes = new long[]{0, size - 1, size, size + 1};
        for (int i = 0; i < sizes.length; i++) {
            try {
                tmpFileName = nullDirName + '/' + "ttfile" + i + ".txt";
                tmpFile = new File(TestUtil.ROOTPATH + tmpFileName);
                fileImpl = getPririTiaFileFileAdapter(volumeName + tmpFileName);
                // Each iteration opens its file and closes it in the finally block, whatever the
                // outcome.
                PririTiaFileManager.getSingleton().openFile(fileImpl);
                PririTiaFileManager.getSingleton().truncate(fileImpl, sizes[i]);
                assertTrue("testTruncate", (sizes[i] >= tmpFile.length()));
            } catch (Exception e) {
                e.printStackTrace();
                fail("testTruncate: unexcepted exception thrown");
            } finally {//close
                if (fileImpl != null) {
                    try {
                        PririTiaFileManager.getSingleton().close(fileImpl);
                    } catch (PririTiaFileIOException e) {
                        fail("testTruncate: unexcepted exception thrown");
                    }
                }
            }
        }
    }

    /**
     * Every PririTiaFile in these tests comes from here. On each call an Initializer is
     * constructed and the mapping from volumeName to ROOTPATH is added before createPririTiaFile
     * resolves the path, which must begin with volumeName.
     */
    private PririTiaFile getPririTiaFileFileAdapter(String path) throws PririTiaFileIOException {
        new Initializer();
        //add volume
        VolumeRegistry.getInstance().addMapping(volumeName, TestUtil.ROOTPATH);
        return PririTiaFileManager.getSingleton().createPririTiaFile(path);
    }
}
