/*
 * Tests a file adapter end to end under JUnit 3. setUp builds a small tree under
 * TestUtil.ROOTPATH: a 40-byte testdata.txt, an empty nulldir, and dir holding an empty .txt file
 * and a 40-byte .txt file. It also maps the volume name to that root and wires synchManager to the
 * adapter. Each test builds FileIdentifier paths as volumeName plus a relative path, sends one
 * request or an ordered batch through sendAndWait with a 150 ms timeout, and checks the result
 * codes, where the shared helpers treat 0 as success and 1 as failure. Entries a test creates are
 * listed and removed in its finally block, each closed through the adapter before deletion, and
 * tearDown removes the base tree so every test starts from the same files.
 */
package com.priritia.fileSystem.implementations.a;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.b;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.k;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.o;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.TestUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * JUnit 3 runs every public void method whose name starts with test, calling setUp before it and
 * tearDown after it, so each test gets a freshly built tree and a new synchManager.
 */
public class PririTiaJavaFileAdapterTest extends TestCase {
    /**
     * Construct a test case with the given name.
     */
    public PririTiaJavaFileAdapterTest(String name) {
        // TestCase uses this name to choose which test method to run; the same argument is also
        // kept in the private field that getName returns.
        super(name);
        this.name = name;
    }

    /**
     * Overrides TestCase.getName to return the copy stored by this class; both copies come from
     * the same constructor argument, so they agree.
     */
    public String getName() {
        return name;
    }

    /**
     * setUp declares no checked exceptions, so the file operations that can throw are wrapped
     * inside prepareFolderAndFile, which turns any failure into a fail call.
     */
    protected void setUp() {
        // getBytes uses the platform default charset, and all 40 characters of TESTDATA are ASCII,
        // so testdata holds 40 bytes in any ASCII-compatible charset; the truncate test derives
        // its sizes 39, 40 and 41 from this length.
        testdata = TESTDATA.getBytes();
        // Every FileIdentifier built in the tests carries this one session, so the CloseRequests
        // sent during cleanup name the same session as the requests that touched the files.
        sessionId = new SessionIdentifier("test", "testuser");
        // The instance is passed only to tmpListener's constructor and is not kept in any field,
        // so the tests reach it only through synchManager.
        k tmpJavaAdapter = new k();

        // The mapping key is volumeName without its leading slash, "Volume1", paired with
        // TestUtil.ROOTPATH. clearFiles relies on this pairing when it turns one relative path
        // into both ROOTPATH plus the path on disk and volumeName plus the path in a
        // FileIdentifier. The call runs on every setUp, so the key is registered again before each
        // test.
        com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.getInstance().addMapping(
                volumeName.substring(1), TestUtil.ROOTPATH);
        e tmpListener = new e(tmpJavaAdapter);
        // tmpListener is given to synchManager's constructor, and synchManager is then registered
        // back on tmpListener, so the two refer to each other; every later sendAndWait call
        // depends on both steps having run.
        synchManager = new b(tmpListener);
        // Registration has to come after construction, because synchManager does not exist until
        // the line above.
        tmpListener.addFileActionListener(synchManager);
        // create folder and file for test program
        prepareFolderAndFile();
    }

    /**
     * Deletion runs in the reverse of prepareFolderAndFile, children before parents: the two files
     * inside dir go before dir itself, and the null-path call that matches createDirectory(null)
     * in setup comes last.
     */
    protected void tearDown() {
        // clear folder and file
        TestUtil.deleteFile(fileName); // testdata.txt
        // Scratch entries that tests create inside nulldir are removed by their own clearFiles
        // calls before this runs.
        TestUtil.deleteFile(nullDirName); // nulldir

        TestUtil.deleteFile(dirName + '/' + zeroFileName); // sizeequals0.txt
        TestUtil.deleteFile(dirName + '/' + largeFileName); // sizelarge10.txt
        TestUtil.deleteFile(dirName); // dir

        TestUtil.deleteFile(null); // folder

    }

    private void prepareFolderAndFile() {
        // tmpFile holds each newly created file only long enough to pass it to writeFile.
        File tmpFile = null;

        try {
            // The null-path folder is created first and dir second, so each later file has a
            // parent to be created in.
            TestUtil.createDirectory(null);
            TestUtil.createDirectory(dirName);
            // This file is left empty; testGetFileDataRequest expects a read of it to return
            // result 0 with size -1.
            TestUtil.createFile(dirName + '/' + zeroFileName);
            tmpFile = TestUtil.createFile(dirName + '/' + largeFileName);
            // Writing the 40 test bytes makes this the non-empty read target. Together with the
            // empty file, it gives dir exactly the two children that testGetChildListRequest
            // expects.
            TestUtil.writeFile(tmpFile, testdata);

            // nulldir starts empty and is the scratch area where tests create and remove their own
            // entries.
            TestUtil.createDirectory(nullDirName);
            tmpFile = TestUtil.createFile(fileName);
            // The root testdata.txt gets the same 40 bytes; several tests write to it, or try to
            // create or move it, and rely on its presence.
            TestUtil.writeFile(tmpFile, testdata);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building the tree fails the test at setup, before any request is
            // sent.
            fail("prepare folder and file: unexcepted exception");
        }
    }

    private void closeFile(FileIdentifier fileId) {
        // The close is built from the given identifier alone and goes through the same
        // single-request path as the tests' own requests.
        CloseRequest request = new CloseRequest(fileId);
        List resultList = sendRequest(request);
        // An empty result list is skipped without error. Otherwise the first response is cast to
        // ConfirmationResponse and its result code is logged rather than asserted, so cleanup
        // continues even when the close reports a failure code.
        if (resultList.size() > 0) {
            log.print(new Integer((
                    (ConfirmationResponse) resultList.get(0)).getResult()).
                    toString());
        }
    }

    private List sendRequest(PririTiaFileAction request) {
        // Wrapping the single request in a fresh list lets single requests and batches share
        // sendRequests.
        ArrayList requests = new ArrayList();

        requests.add(request);

        return sendRequests(requests);
    }

    private List sendRequests(List requests) {
        // Hands the whole list to synchManager.sendAndWait with the 150 ms TIMEOUT and returns
        // that list unchanged. The batch tests index the responses by the position of their
        // requests: 0 for the first, 1 for the second, and so on.
        return this.synchManager.sendAndWait(requests, TIMEOUT);
    }

    // path is a relative path string, combine with the ROOTPATH, then clear
    // the files specified.
    private void clearFiles(Vector paths) throws InterruptedException {
        // A null or empty vector returns at once, so tests can call this from finally even when
        // nothing was created.
        if (paths == null || paths.size() == 0) {
            return;
        }

        File tmpFile = null;
        String relativePath = null;

        // Entries are handled in vector order. Because File.delete removes a directory only when
        // it is empty, a directory listed before its children survives its first entry and needs a
        // later one after them; testDeleteRequest does this by adding tddir2 again after its file.
        for (int i = 0; i < paths.size(); i++) {
            relativePath = (String) paths.elementAt(i);
            // Plain concatenation, so relativePath must begin with a slash, as every path built
            // here from nullDirName or dirName does; "/nulldir/tcddir1" becomes ROOTPATH plus
            // "/nulldir/tcddir1".
            tmpFile = new File(TestUtil.ROOTPATH + relativePath);

            // must be close before delete
            if (tmpFile.exists()) {
            	// The identifier mirrors the disk path under the volume name, for example
            	// "/Volume1/nulldir/tcddir1", so the close is sent for the same entry that is
            	// about to be deleted.
            	FileIdentifier fileId = new FileIdentifier(this.sessionId,
                        this.volumeName + relativePath, null);
            	closeFile(fileId);
                // The boolean returned by delete is ignored, so a failed delete neither stops the
                // loop nor fails the test.
                tmpFile.delete();
            }
        }
    }

    private void createDirectory(String path) {
        // The path is used exactly as given, so callers pass TestUtil.ROOTPATH plus a relative
        // path. mkdir creates only the last level and returns false, without throwing, if the
        // directory exists or its parent is missing.
        File tmpFile = new File(path);
        tmpFile.mkdir();
    }

    private File createFile(String path) throws IOException {
        File tmpFile = new File(path);
        // createNewFile returns false instead of throwing when the file already exists, and that
        // value is ignored, so an existing file is returned as it is.
        tmpFile.createNewFile();

        return tmpFile;
    }

    private void writeFile(File writeFile, byte[] writeData) throws IOException {
        long position = 0;
        // Mode "rw" creates the file if it is missing. Writing starts at position 0 and does not
        // shorten the file, so it ends up exactly the data's length only when it starts empty; the
        // callers here pass a file just returned by createFile.
        RandomAccessFile randomAccessFile = new RandomAccessFile(writeFile,
                "rw");
        FileChannel fileChannel = randomAccessFile.getChannel(); // construct
        // fileChannel
        fileChannel.position(position); // set fileChannel's pointer
        // wrap covers the whole array, so the buffer's remaining count equals writeData.length;
        // for testdata that is 40 bytes.
        ByteBuffer byteBuf = ByteBuffer.wrap(writeData, 0, writeData.length);
        fileChannel.write(byteBuf); // write data

        // The channel is closed before the RandomAccessFile that owns it.
        fileChannel.close();
        randomAccessFile.close();
    }

    private void assertCommonFail(String assertMsg, List resultList) {
        // assertNotNull runs before get(0), so a null list reports the message instead of a
        // NullPointerException. An empty list still throws IndexOutOfBoundsException, which the
        // tests' catch blocks turn into a fail.
        assertNotNull(assertMsg, resultList);
        assertTrue(assertMsg, resultList.get(0) instanceof ConfirmationResponse);
        // Failure here means the first response is a ConfirmationResponse whose result is exactly
        // 1; any other nonzero code does not pass this check.
        assertEquals(assertMsg,
                ((ConfirmationResponse) resultList.get(0)).getResult(), 1);
    }

    private void assertCommonSuccess(String assertMsg, List resultList) {
        assertNotNull(assertMsg, resultList);
        assertTrue(assertMsg, resultList.get(0) instanceof ConfirmationResponse);
        // Success means a result of exactly 0 in the first response; later responses in the list
        // are not examined.
        assertEquals(assertMsg,
                ((ConfirmationResponse) resultList.get(0)).getResult(), 0);
    }

    /**
     * This overload checks a single response taken from a batch, so the batch tests can check each
     * position on its own.
     */
    private void assertCommonSuccess(String assertMsg, Object result) {
        assertNotNull(assertMsg, result);
        assertTrue(assertMsg, result instanceof ConfirmationResponse);
        assertEquals(assertMsg, ((ConfirmationResponse) result).getResult(), 0);
    }

    /**
     * assure the class can receive not support request
     */
    public void testUnsupportedRequest() {
        // Sends a request of type o for nulldir and expects a ConfirmationResponse carrying 1. The
        // catch turns unexpected exceptions into fail, while assertion failures pass straight
        // through, because JUnit's AssertionFailedError is an Error, not an Exception.
        FileIdentifier fileId = null;
        o testRequest = null;
        List resultList = null;

        try {
            fileId = new FileIdentifier(this.sessionId,
                    this.volumeName + this.nullDirName, null);
            testRequest = new o(fileId);

            resultList = sendRequest(testRequest);
            assertCommonFail("testUnsupportedRequest", resultList);
        } catch (Exception e) {
            fail("testUnsupportedRequest");
        }
    }

    /**
     * create directory test
     */
    public void testCreateDirectoryRequest() {
        // nulldir already exists, so the first create must return 1. The second targets
        // nulldir/tcddir1, which does not exist, and must return 0; finally then removes that
        // directory whatever the outcome.
        FileIdentifier fileId = null;
        CreateDirectoryRequest testRequest = null;
        List resultList = null;
        Vector paths = new Vector();

        try {

            // test exsit folder
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName, null);
            testRequest = new CreateDirectoryRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonFail("testCreateDirectoryRequest: new dir exist",
                    resultList);

            // test create new folder
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName + '/' + "tcddir1", null);
            testRequest = new CreateDirectoryRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testCreateDirectoryRequest: new dir not exist",
                    resultList);
        } catch (Exception e) {
            fail("testCreateDirectoryRequest: unexcepted exception thrown");
        } finally {
            try {
                // Added in finally so the directory is cleared even after a failed assertion;
                // clearFiles skips it if it was never created.
                paths.add(this.nullDirName + '/' + "tcddir1");
                clearFiles(paths);
            } catch (InterruptedException e) {
                fail("testCreateDirectoryRequest: unexcepted exception thrown");
            }
        }
    }

    /**
     * create file test
     */
    public void testCreateFileRequest() {
        // testdata.txt exists from setUp, so creating it again must fail with 1.
        // nulldir/tcffile1.txt is new and must return 0, and finally removes it afterwards.
        FileIdentifier fileId = null;
        CreateFileRequest testRequest = null;
        List resultList = null;
        Vector paths = new Vector();

        try {

            // test exsit file
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            testRequest = new CreateFileRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonFail("testCreateFileRequest: exist filename", resultList);

            // test create new file
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName + '/' + "tcffile1.txt", null);
            testRequest = new CreateFileRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testCreateFileRequest: not exist filename",
                    resultList);
        } catch (Exception e) {
            fail("testCreateFileRequest: unexcepted exception thrown");
        } finally {
            try {
                paths.add(this.nullDirName + '/' + "tcffile1.txt");
                clearFiles(paths);
            } catch (InterruptedException e) {
                fail("testCreateDirectoryRequest: unexcepted exception thrown");
            }
        }
    }

    /**
     * delete dir or file
     */
    public void testDeleteRequest() {
        // Covers five deletes inside nulldir. Deleting an existing entry, a missing directory or a
        // missing file must each give 0, and only the directory that still holds a file must give
        // 1. Every created path goes into paths, so whatever the adapter leaves behind is removed
        // in finally.
        FileIdentifier fileId = null;
        DeleteRequest testRequest = null;
        List resultList = null;
        String tmpStr = null;
        Vector paths = new Vector();

        try {

            // test exsit & null directory
            tmpStr = this.nullDirName + '/' + "tddir1";
            // createFile makes tddir1 on disk as an empty file just before it is deleted through
            // the adapter.
            createFile(TestUtil.ROOTPATH + tmpStr);
            paths.add(tmpStr);
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new DeleteRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testDeleteRequest: test exsit null directory",
                    resultList);

            // test exsit & not null directory
            tmpStr = this.nullDirName + '/' + "tddir2";
            createDirectory(TestUtil.ROOTPATH + tmpStr);
            paths.add(tmpStr);
            createFile(TestUtil.ROOTPATH + tmpStr + '/'
                    + "tdfile1.txt");
            paths.add(tmpStr + '/' + "tdfile1.txt");
            // tddir2 is listed a second time, after its child. clearFiles works in order: its
            // first attempt finds the directory still holding tdfile1.txt, and this entry retries
            // once the child is gone.
            paths.add(tmpStr);
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new DeleteRequest(fileId);

            resultList = sendRequest(testRequest);
            // The adapter must refuse to delete a directory that still has a child, returning 1
            // and leaving both entries for clearFiles.
            assertCommonFail(
                    "testDeleteRequest: test exsit not null directory",
                    resultList);

            // test not exsit directory
            tmpStr = this.nullDirName + '/' + "tddir3";
            // tddir3 is never created, and a delete of a missing path is expected to report 0, not
            // an error.
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new DeleteRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testDeleteRequest: test not exsit directory",
                    resultList);

            // test exsit file
            tmpStr = this.nullDirName + '/' + "tdfile2.txt";
            // tdfile2.txt is created empty and must be deleted with result 0.
            createFile(TestUtil.ROOTPATH + tmpStr);
            paths.add(tmpStr);
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new DeleteRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testDeleteRequest: test exsit file",
                    resultList);

            // test not exsit file
            tmpStr = this.nullDirName + '/' + "tdfile3.txt";
            // tdfile3.txt is never created either, and its delete must also report 0.
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new DeleteRequest(fileId);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testDeleteRequest: test not exsit file",
                    resultList);
        } catch (Exception e) {
            fail("testDeleteRequest: unexcepted exception thrown");
        } finally {
            // clear folder and file
            try {
                clearFiles(paths);
            } catch (InterruptedException e) {
                fail("testDeleteRequest: unexcepted exception thrown");
            }
        }
    }

    /**
     * get childlist info
     */
    public void testGetChildListRequest() {
        // The expected counts assume the tree from setUp: the volume root holds testdata.txt,
        // nulldir and dir (three children), and dir holds sizeequals0.txt and sizelarge10.txt (two
        // children).
        FileIdentifier fileId = null;
        GetChildListRequest testRequest = null;
        List resultList = null;

        String assertMsg = null;
        String pattern = "*";
        int offset = 0;
        int maxCount = 1;
        // The same flags value goes into every request in this test, so only pattern, offset and
        // maxCount vary between cases.
        short getFileInfo = 0x0014;

        try {

            // test non exist directory
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName + '/' + "tgcldir1", null);
            // A path that does not exist must produce a GetChildListResponse with result 1, rather
            // than an exception or an empty list.
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test not exist directory";
            assertNotNull(assertMsg, resultList);
            assertTrue(assertMsg,
                    resultList.get(0) instanceof GetChildListResponse);
            assertEquals(assertMsg, 1,
                    ((GetChildListResponse) resultList.get(0)).getResult());

            // test file
            offset = 0;
            maxCount = 1;

            // testdata.txt is a regular file, and listing children of it must give result 1.
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test file";
            assertNotNull(assertMsg, resultList);
            assertTrue(assertMsg,
                    resultList.get(0) instanceof GetChildListResponse);
            assertEquals(assertMsg, 1,
                    ((GetChildListResponse) resultList.get(0)).getResult());

            // test directory, child include file & dir
            offset = 0;
            maxCount = 3;

            // volumeName followed by '/' addresses the root of the mapped volume, "/Volume1/".
            fileId = new FileIdentifier(this.sessionId, this.volumeName + '/',
                    null);
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test directory, child include file & dir";
            assertNotNull(assertMsg, resultList);
            // With offset 0 and maxCount 3, all three root children fit, so exactly 3 entries are
            // expected.
            assertEquals(assertMsg, maxCount, ((GetChildListResponse) resultList
                    .get(0)).getPririTiaFileList().size());

            // test directory, child include file & dir, offset=1
            offset = 1;
            maxCount = 3;

            fileId = new FileIdentifier(this.sessionId, this.volumeName + '/',
                    null);
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test directory, child include file & dir, index=1";
            assertNotNull(assertMsg, resultList);
            // Offset 1 skips one of the three root children, leaving 3 - 1 = 2 entries even though
            // maxCount still allows 3; this also pins the root to exactly three children.
            assertEquals(assertMsg, maxCount - 1,
                    ((GetChildListResponse) resultList.get(0))
                            .getPririTiaFileList().size());

            // test directory, offset<0
            offset = -1;
            maxCount = 1;

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName, null);
            // A negative offset on an existing directory must be rejected with result 1.
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test directory, index<0";
            assertNotNull(assertMsg, resultList);
            assertTrue(assertMsg,
                    resultList.get(0) instanceof GetChildListResponse);
            assertEquals(assertMsg, 1,
                    ((GetChildListResponse) resultList.get(0)).getResult());

            // test directory, maxCount<0
            offset = 1;
            maxCount = -1;

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName, null);
            // A negative maxCount must also give result 1, even with the valid offset of 1.
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test directory, maxCount<0";
            assertNotNull(assertMsg, resultList);
            assertTrue(assertMsg,
                    resultList.get(0) instanceof GetChildListResponse);
            assertEquals(assertMsg, 1,
                    ((GetChildListResponse) resultList.get(0)).getResult());

            // test directory, maxCount>maxsize
            offset = 0;
            maxCount = 5;

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName, null);
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test directory, maxCount>max size";
            assertNotNull(assertMsg, resultList);
            // maxCount 5 exceeds the two children of dir, so the list is capped at 2 rather than
            // padded or rejected.
            assertEquals(assertMsg, 2, ((GetChildListResponse) resultList
                    .get(0)).getPririTiaFileList().size());

            // test directory, pattern
            offset = 0;
            maxCount = 3;
            // Both files in dir end in .txt, so the "*.txt" pattern keeps 2 of the 2 entries under
            // maxCount 3.
            pattern = "*.txt";
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName, null);
            testRequest = new GetChildListRequest(fileId, pattern, offset,
                    maxCount, getFileInfo);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetChildListRequest: test directory, pattern=\"*.doc\"";
            assertNotNull(assertMsg, resultList);
            assertEquals(assertMsg, 2, ((GetChildListResponse) resultList
                    .get(0)).getPririTiaFileList().size());
        } catch (Exception e) {
            fail("testGetChildListRequest: unexcepted exception thrown");
        }
    }

    /**
     * get file data test
     */
    public void testGetFileDataRequest() {
        // Each valid case reads up to 10 bytes from offset 0. A directory and a missing file must
        // give a GetFileDataResponse with result 1, as must a negative offset or a negative size
        // on the existing 40-byte file.
        FileIdentifier fileId = null;
        GetFileDataRequest testRequest = null;
        List resultList = null;

        String assertMsg = null;
        long offset = 0;
        int size = 10;
        // One empty FileHash is reused for every request in this test.
        FileHash currentHash = new FileHash();

        try {
            // test directory
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName, null);
            testRequest = new GetFileDataRequest(fileId, offset, size,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetFileDataRequest: test directory";
            assertNotNull(assertMsg, resultList);
            assertTrue(assertMsg,
                    resultList.get(0) instanceof GetFileDataResponse);
            assertEquals(assertMsg, 1,
                    ((GetFileDataResponse) resultList.get(0)).getResult());

            // test file ,which not exist
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName + '/' + "tgfdfile1.txt", null);
            testRequest = new GetFileDataRequest(fileId, offset, size,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetFileDataRequest: test file, which does not exist";
            assertNotNull(assertMsg, resultList);
            assertTrue(assertMsg,
                    resultList.get(0) instanceof GetFileDataResponse);
            assertEquals(assertMsg, 1,
                    ((GetFileDataResponse) resultList.get(0)).getResult());

            // test file, which size==0
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName + this.zeroFileName, null);
            // dirName and zeroFileName join as "/dir/sizeequals0.txt" without an extra slash,
            // because the file name carries its own.
            testRequest = new GetFileDataRequest(fileId, offset, size,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetFileDataRequest: filesize==0";
            assertNotNull(assertMsg, resultList);
            assertEquals(assertMsg, 0,
                    ((GetFileDataResponse) resultList.get(0)).getResult());
            // Reading the empty file succeeds with result 0 but must report size -1, not 0.
            assertEquals(assertMsg, -1,
                    ((GetFileDataResponse) resultList.get(0)).getSize());

            // test file, which size>0
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName + this.largeFileName, null);
            testRequest = new GetFileDataRequest(fileId, offset, size,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetFileDataRequest: filesize>0";
            assertNotNull(assertMsg, resultList);
            assertEquals(assertMsg, 0,
                    ((GetFileDataResponse) resultList.get(0)).getResult());
            // The 40-byte file must yield a positive size; only that the size is above 0 is
            // checked, not the exact count.
            assertTrue(assertMsg,
                    ((GetFileDataResponse) resultList.get(0)).getSize() > 0);

            // test file, offset<0
            offset = -1;
            size = 10;
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName + this.largeFileName, null);
            testRequest = new GetFileDataRequest(fileId, offset, size,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetFileDataRequest: test file, offset<0";
            assertNotNull(assertMsg, resultList);
            // An offset of -1 on an existing file must give result 1.
            assertEquals(assertMsg, 1,
                    ((GetFileDataResponse) resultList.get(0)).getResult());

            // test file, size<0
            offset = 0;
            size = -1;
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.dirName + this.largeFileName, null);
            testRequest = new GetFileDataRequest(fileId, offset, size,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertMsg = "testGetFileDataRequest: test file, size<0";
            assertNotNull(assertMsg, resultList);
            // A size of -1 with a valid offset of 0 must give result 1.
            assertEquals(assertMsg, 1,
                    ((GetFileDataResponse) resultList.get(0)).getResult());

        } catch (Exception e) {
            fail("testGetFileDataRequest: unexcepted exception thrown");
        }
    }

    /**
     * move test
     */
    public void testMoveRequest() {
        // Runs three moves. Renaming a new directory inside nulldir to tmdir2 must succeed. Moving
        // testdata.txt onto the existing dir/sizeequals0.txt must fail. Moving a new file from dir
        // into nulldir must succeed. finally lists the source and the target of the file move,
        // because which one remains depends on the outcome.
        FileIdentifier fileId = null;
        MoveRequest testRequest = null;
        List resultList = null;
        String tmpStr = null;
        Vector paths = new Vector();

        try {
            // test move directory
            tmpStr = this.nullDirName + '/' + "tmdir1";
            createDirectory(TestUtil.ROOTPATH + tmpStr);
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            // The destination is a plain volume path string rather than a FileIdentifier, so it
            // carries the "/Volume1" prefix explicitly.
            testRequest = new MoveRequest(fileId, this.volumeName
                    + this.nullDirName + '/' + "tmdir2");

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testMoveRequest: test directory", resultList);

            // test newPathName exist
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            testRequest = new MoveRequest(fileId, this.volumeName
                    + this.dirName + this.zeroFileName);

            resultList = sendRequest(testRequest);
            // The target already exists, so the move must return 1.
            assertCommonFail("testMoveRequest: newPathName exist", resultList);

            // test newPathName no exist
            tmpStr = this.dirName + '/' + "tmfile3.txt";
            createFile(TestUtil.ROOTPATH + tmpStr);
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new MoveRequest(fileId,
                    this.volumeName + this.nullDirName + '/' + "tmfile3.txt");

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testMoveRequest: newPathName not exist",
                    resultList);
        } catch (Exception e) {
            fail("testMoveRequest: unexcepted exception thrown");
        } finally {
            // clear folder and file
            try {
                paths.add(this.nullDirName + '/' + "tmdir2");
                paths.add(this.dirName + '/' + "tmfile3.txt");
                paths.add(this.nullDirName + '/' + "tmfile3.txt");
                // clearFiles skips any listed path that does not exist, so listing both ends of a
                // move is harmless.
                clearFiles(paths);
            } catch (InterruptedException e) {
                fail("testDeleteRequest: unexcepted exception thrown");
            }
        }

    }

    /**
     * set file data test
     */
    public void testSetFileDataRequest() {
        FileIdentifier fileId = null;
        SetFileDataRequest testRequest = null;
        List resultList = null;

        long offset = 0;
        int size = 10;
        byte[] data = new byte[10];
        int bufferOffset = 0;
        
        // copy testdata.
        for(int i = 0; i < 10; i++) {
        	// Copies indexes 0 through 9, so data holds the first ten of the 40 test bytes, and
        	// every request in the test reuses this array.
        	data[i] = this.testdata[i]; 
        }
        FileHash currentHash = new FileHash();

        try {
            // test directory
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName, null);
            testRequest = new SetFileDataRequest(fileId, offset, size, data,
                    currentHash);

            resultList = sendRequest(testRequest);
            // Writing to a directory must fail with result 1.
            assertCommonFail("testSetFileDataRequest: test directory",
                    resultList);

            // test not exist file
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName + "tsfdfile1.txt", null);
            // The path joins nulldir and the file name without a slash, naming a root-level entry
            // that setUp never creates, so the write must fail with 1.
            testRequest = new SetFileDataRequest(fileId, offset, size, data,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertCommonFail("testSetFileDataRequest: test not exist file",
                    resultList);

            // test exist file
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            testRequest = new SetFileDataRequest(fileId, offset, size, data,
                    currentHash);

            resultList = sendRequest(testRequest);
            // testdata.txt exists, so a 10-byte write at offset 0 must report 0; setUp rebuilds
            // the file before the next test, so this write does not reach other tests.
            assertCommonSuccess("testSetFileDataRequest: test exist file",
                    resultList);

            // test exist file, offset<0
            offset = -1;
            size = 10;
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            testRequest = new SetFileDataRequest(fileId, offset, size, data,
                    currentHash);

            resultList = sendRequest(testRequest);
            // A negative file offset must be refused with result 1.
            assertCommonFail("testSetFileDataRequest: test exist file, offset<0",
                    resultList);

            // test exist file, size<0
            offset = 0;
            size = -1;
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            testRequest = new SetFileDataRequest(fileId, offset, size, data,
                    currentHash);

            resultList = sendRequest(testRequest);
            assertCommonFail("testSetFileDataRequest: test exist file, size<0",
                    resultList);

            // test exist file, bufferOffset<0
            offset = 0;
            size = 10;
            bufferOffset = -1;
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            // This overload also takes bufferOffset; with -1 and all other arguments valid, the
            // write must fail with 1.
            testRequest = new SetFileDataRequest(fileId, offset, size, data,
                    bufferOffset, currentHash);

            resultList = sendRequest(testRequest);
            assertCommonFail(
                    "testSetFileDataRequest: test exist file, bufferOffset<0",
                    resultList);
        } catch (Exception e) {
            fail("testSetFileDataRequest: unexcepted exception thrown");
        }
    }

    /**
     * set file info test
     */
    public void testSetFileInfoRequest() {
        FileIdentifier fileId = null;
        SetFileInfoRequest testRequest = null;
        List resultList = null;
        String tmpStr = null;
        Vector paths = new Vector();

        try {
            // test correct set
            tmpStr = this.nullDirName + '/' + "tsfifile1.txt";
            // createFile's result feeds writeFile, so the file exists with the 40 test bytes
            // before its info is changed.
            writeFile(
                    createFile(TestUtil.ROOTPATH + tmpStr), testdata);

            // Date.getTime gives milliseconds since the epoch, turned into a decimal string and
            // used for all three time attributes.
            String createdTime = new Long(new java.util.Date().getTime())
                    .toString();
            List fileInfoAttr = new ArrayList();

            // Attributes are sent as "name=value" strings: three times plus four flags set to
            // true, and this whole set must succeed with 0.
            fileInfoAttr.add("createdTime=" + createdTime);
            fileInfoAttr.add("accessTime=" + createdTime);
            fileInfoAttr.add("modifiedTime=" + createdTime);
            fileInfoAttr.add("readOnly=" + "true");
            fileInfoAttr.add("hidden=" + "true");
            fileInfoAttr.add("archive=" + "true");
            fileInfoAttr.add("system=" + "true");

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new SetFileInfoRequest(fileId, fileInfoAttr);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testSetFileInfoRequest: test correct set",
                    resultList);

            // test set invalidate fileInfo
            fileInfoAttr = new ArrayList();
            // isDirectory, size and childCount are attributes the request must refuse, so this
            // second set must fail with 1.
            fileInfoAttr.add("isDirectory=" + "true");
            fileInfoAttr.add("size=" + "10");
            fileInfoAttr.add("childCount=" + "10");
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new SetFileInfoRequest(fileId, fileInfoAttr);
            resultList = sendRequest(testRequest);
            assertCommonFail("testSetFileInfoRequest: test error set",
            resultList);
            
            
        } catch (Exception e) {
            fail("testSetFileInfoRequest: unexcepted exception thrown");
        } finally {
            // clear folder and file
            try {
            	// The file is closed through the adapter and deleted even after a failed
            	// assertion.
            	paths.add(tmpStr);
                clearFiles(paths);
            } catch (InterruptedException e) {
                fail("testDeleteRequest: unexcepted exception thrown");
            }
        }
    }

    /**
     * TruncateFileTest
     */
    public void testTruncateFileRequest() {
        // Truncates to sizes derived from the 40-byte testdata, namely 0, 39, 40 and 41. Each uses
        // its own fresh copy in nulldir, so one truncate does not change the file the next case
        // starts from. All four must succeed, including 41, which is longer than the file, while a
        // directory or a missing file must fail with 1.
        FileIdentifier fileId = null;
        TruncateFileRequest testRequest = null;
        List resultList = null;
        String tmpStr = null;
        Vector paths = new Vector();
        int size = 1;

        try {
            // test directory
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName, null);
            testRequest = new TruncateFileRequest(fileId, size);

            resultList = sendRequest(testRequest);
            assertCommonFail("testTruncateFileRequest: test directory",
                    resultList);

            // test fileNotExist
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.nullDirName + '/' + "ttffile1.txt", null);
            testRequest = new TruncateFileRequest(fileId, size);

            resultList = sendRequest(testRequest);
            assertCommonFail("testTruncateFileRequest: test file not exist",
                    resultList);

            // test setSize=0
            size = 0;
            tmpStr = this.nullDirName + '/' + "ttffile2.txt";
            writeFile(
                    createFile(TestUtil.ROOTPATH + tmpStr), testdata);
            // Each copy is added to paths right after it is created, so clearFiles removes it even
            // if a later step fails.
            paths.add(tmpStr);

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new TruncateFileRequest(fileId, size);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testTruncateFileRequest: test file, size=0",
                    resultList);

            // test setSize<filesize
            size = this.testdata.length - 1;
            tmpStr = this.nullDirName + '/' + "ttffile3.txt";
            writeFile(
                    createFile(TestUtil.ROOTPATH + tmpStr), testdata);
            paths.add(tmpStr);

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new TruncateFileRequest(fileId, size);

            resultList = sendRequest(testRequest);
            assertCommonSuccess("testTruncateFileRequest: test file, size<filesize",
                    resultList);

            // test setSize==filesize
            size = this.testdata.length;
            tmpStr = this.nullDirName + '/' + "ttffile4.txt";
            writeFile(
                    createFile(TestUtil.ROOTPATH + tmpStr), testdata);
            paths.add(tmpStr);

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new TruncateFileRequest(fileId, size);

            resultList = sendRequest(testRequest);
            assertCommonSuccess(
                    "testTruncateFileRequest: test file, size==filesize",
                    resultList);

            // test setSize>filesize
            size = this.testdata.length + 1;
            tmpStr = this.nullDirName + '/' + "ttffile5.txt";
            writeFile(
                    createFile(TestUtil.ROOTPATH + tmpStr), testdata);
            paths.add(tmpStr);

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testRequest = new TruncateFileRequest(fileId, size);

            resultList = sendRequest(testRequest);
            assertCommonSuccess(
                    "testTruncateFileRequest: test file, size>filesize",
                    resultList);

        } catch (Exception e) {
            fail("testTruncateFileRequest: unexcepted exception thrown");
        } finally {
            // clear folder and file
            try {
                clearFiles(paths);
            } catch (InterruptedException e) {
                fail("testDeleteRequest: unexcepted exception thrown");
            }
        }
    }

    /**
     * set file info , then get file info
     */
    public void testSetAndGetFileInfo() {
        // Sends a set and a get for the same file in one batch and expects two responses in that
        // order: a ConfirmationResponse with 0, then a GetFileInfoResponse with result 0. That
        // response must carry a modifiedTime no later than the value sent, and the read-only flag
        // must be on. The get reflects the set only if the batch runs in list order.
        FileIdentifier fileId = null;
        SetFileInfoRequest testSetRequest = null;
        GetFileInfoRequest testGetRequest = null;
        List resultList = null;
        String tmpStr = null;
        Vector paths = new Vector();
        String assertMsg = null;

        try {
            tmpStr = this.nullDirName + '/' + "tsagfifile1.txt";
            
            // create and write tmp file
            writeFile(
                    createFile(TestUtil.ROOTPATH + tmpStr), testdata);

            // Taken once, and used both as the value set and as the bound checked afterwards.
            String createdTime = new Long(new java.util.Date().getTime())
                    .toString();
            List fileInfoAttr = new ArrayList();

            fileInfoAttr.add("modifiedTime=" + createdTime);
            fileInfoAttr.add("readOnly=" + "true");

            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + tmpStr, null);
            testSetRequest = new SetFileInfoRequest(fileId, fileInfoAttr);
            testGetRequest = new GetFileInfoRequest(fileId);
            List requestList = new ArrayList();
            requestList.add(testSetRequest);
            requestList.add(testGetRequest);
            // set and get fileInfo
            resultList = sendRequests(requestList);
            
            // test
            assertMsg = "testSetAndGetFileInfo";
            assertNotNull(assertMsg, resultList);
            // Exactly two responses are required, one per request.
            assertEquals(assertMsg, 2, resultList.size());
            
            assertCommonSuccess(assertMsg,resultList.get(0));

            assertTrue(assertMsg,
                    resultList.get(1) instanceof GetFileInfoResponse);

            assertEquals(assertMsg, ((GetFileInfoResponse) resultList.get(1)).getResult(),
                    0);
        
            GetFileInfoResponse getResponse = (GetFileInfoResponse)resultList.get(1);
            
            // The check lets the returned time equal or fall below the value sent, so a stored
            // time rounded down, such as 1234 ms kept as 1000 ms, still passes. A string from
            // getModifiedTime that does not parse as a long throws NumberFormatException, which
            // the catch turns into a fail.
            assertTrue(assertMsg,new Long(createdTime).longValue() 
            		>= new Long(getResponse.getModifiedTime()).longValue());
            
            // isReadOnly must reflect the readOnly=true sent earlier in the same batch.
            assertTrue(assertMsg, getResponse.isReadOnly());
        } catch (Exception e) {
            e.printStackTrace();
            fail("testSetFileInfoRequest: unexcepted exception thrown");
        } finally {
            // clear folder and file
            try {
            	paths.add(tmpStr);
                clearFiles(paths);
            } catch (InterruptedException e) {
                fail("testSetFileInfoRequest: unexcepted exception thrown");
            }
        }
    }

    /**
     * open and set data and get data and close.
     */
    public void testOpenAndSetAndGetAndClose() {
        // Sends four requests on testdata.txt as one batch. Responses 0, 1 and 3 must be
        // ConfirmationResponses with 0, and response 2 must return the same 10 bytes the set
        // request wrote at offset 0. No finally block is needed, because tearDown removes
        // testdata.txt.
        FileIdentifier fileId = null;
        OpenRequest reqOpen = null;
        SetFileDataRequest reqSet = null;
        GetFileDataRequest reqGet = null;
        CloseRequest reqClose = null;
        List resultList = null;

        String assertMsg = null;
        long offset = 0;
        int size = 10;
        byte[] data = new byte[10];
        
        // copy testdata.
        for(int i = 0; i < 10; i++) {
        	data[i] = this.testdata[i]; 
        }
        FileHash currentHash = new FileHash();

        try {
            fileId = new FileIdentifier(this.sessionId, this.volumeName
                    + this.fileName, null);
            reqOpen = new OpenRequest(fileId, 3);
            reqSet = new SetFileDataRequest(fileId, offset, size, data,
                    currentHash);
            // The read uses the same offset and size as the write, so it covers exactly the
            // written range.
            reqGet = new GetFileDataRequest(fileId, offset, size, currentHash);
            reqClose = new CloseRequest(fileId);
            
            List requestList = new ArrayList();
            requestList.add(reqOpen);
            requestList.add(reqSet);
            requestList.add(reqGet);
            requestList.add(reqClose);
            // open, write, read and close in one batch
            resultList = sendRequests(requestList);

            // test
            assertMsg = "testOpenAndSetAndGetAndClose";
            assertNotNull(assertMsg, resultList);
            // Four responses are required, one per request, and each is checked at the position of
            // its request.
            assertEquals(assertMsg, 4, resultList.size());
            
            assertCommonSuccess(assertMsg,resultList.get(0));

            assertCommonSuccess(assertMsg,resultList.get(1));
            
            assertTrue(assertMsg,
                    resultList.get(2) instanceof GetFileDataResponse);
            // Arrays.equals compares contents element by element, and a null returned by
            // getFileData makes it return false, so the assertion fails instead of throwing.
            assertTrue(assertMsg, Arrays.equals(
            		((GetFileDataResponse) resultList.get(2)).getFileData(),data));
            
            assertCommonSuccess(assertMsg,resultList.get(3));
            
            
        } catch (Exception e) {
        	fail("testOpenAndSetAndGetAndClose: unexcepted exception thrown");
		}
        
    }

    /**
     * Timeout of the request in ms.
     */
    private static final int TIMEOUT = 150;

    /**
     * the test data
     */
    private static final String TESTDATA = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";

    /**
     * the test data byte array
     */
    private byte[] testdata;

    /**
     * This is the volume prefix for the test
     */
    private String volumeName = "/Volume1";

    /**
     * This is the base path for the test in the file system
     */
    private String pathName = "e:/test/mionetjavafileadapter";

    /**
     * This is the testdata.txt file name for read test
     */
    private String fileName = "/testdata.txt";

    /**
     * This is the empty sub folder
     */
    private String nullDirName = "/nulldir";

    /**
     * This is the sub folder holding the zero size and the large test file
     */
    private String dirName = "/dir";

    /**
     * This is the test file size for 0 byte
     */
    private String zeroFileName = "/sizeequals0.txt";

    /**
     * This is the test file larger than 10 byte
     */
    private String largeFileName = "/sizelarge10.txt";

    /**
     * This is the sub file name for read file
     */
    private String wordFileName = "/word.doc";

    /**
     * The name of this test case.
     */
    private String name;

    /**
     * The adapter needs a session identifier for the requests.
     */
    private SessionIdentifier sessionId;

    /**
     * The synchronous manager sends synchronous requests to the adapter.
     */
    private b synchManager;
    /**
     * The logger is obtained once for the class in the static block below and shared by all test
     * instances; closeFile is its only user here.
     */
    private static Logger log;

    static {
        log = LoggerFactory.getLogger(PririTiaJavaFileAdapterTest.class);
    }
}
