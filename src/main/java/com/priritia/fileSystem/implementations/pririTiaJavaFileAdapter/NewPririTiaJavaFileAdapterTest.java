/*
 * Tests drive PririTiaJavaFileAdapter through a SynchManager and check the response codes the
 * adapter returns. setUp maps the volume name to TestUtil.ROOTPATH, wires the SynchManager to the
 * adapter and builds a small fixture tree on disk with TestUtil. Each test builds FileIdentifiers
 * whose paths start with volumePath, sends one request or an ordered batch through sendAndWait,
 * and inspects the returned list: the helpers treat code 0 as success and code 1 as an error.
 * Cleanup goes straight to the disk through ROOTPATH, closing each existing path through the
 * adapter before deleting it.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * Test the NewPririTiaJavaFileAdapter class
 * 
 */
public class NewPririTiaJavaFileAdapterTest extends TestCase {
	/**
	 * Set in setUp to 40 ASCII bytes (10 'a', 10 'A', 10 'w', 10 'W'), so the fixture files
	 * written with it are 40 bytes long; the truncate sizes 39, 40 and 41 are derived from this
	 * length.
	 */
	private byte[] testdata;
	private String volumeName = "Volume1";
	/**
	 * Request paths are volumePath plus a fixture path, for example "/Volume1/testdata.txt", while
	 * clearFiles reaches the same entry on disk as ROOTPATH plus "/testdata.txt"; the mapping
	 * registered in setUp ties the two forms together.
	 */
	private String volumePath = "/" + volumeName;
	private String fileName = "/testdata.txt";
	private String nullDirName = "/nulldir";
	private String dirName = "/dir";
	private String zeroFileName = "/sizeequals0.txt";
	private String largeFileName = "/sizelarge10.txt";
	private String wordFileName = "/word.doc";
	private SessionIdentifier sessionId;
	/**
	 * Passed to every sendAndWait call, so it bounds how long each single request or batch may
	 * wait; the unit is whatever SynchManager uses.
	 */
	private static final int TIMEOUT = 16;
	private SynchManager synchManager;
	/**
	 * Only used by closeFile to print the result code of a close.
	 */
	private static Logger log = LoggerFactory.getLogger(NewPririTiaJavaFileAdapterTest.class);

	/**
	 * constructor
	 */
	public NewPririTiaJavaFileAdapterTest() {
	}

	/**
	 * set up before every test
	 */
	protected void setUp() {
		// set the test data content
		testdata = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".getBytes();
		// Every FileIdentifier in these tests uses this one session and a null third argument.
		sessionId = new SessionIdentifier("test", "testuser");
		PririTiaJavaFileAdapter javaFileAdapter = new PririTiaJavaFileAdapter();
		// Registered before any request is built, so that paths beginning with "/Volume1" can be
		// tied to the directory TestUtil works in.
		VolumeMappingRegistry.getInstance().addMapping(volumeName,
				TestUtil.ROOTPATH);
		// The SynchManager is built on the adapter and also added as the adapter's file action
		// listener; both steps happen here before any request is sent.
		synchManager = new SynchManager(javaFileAdapter);
		javaFileAdapter.addFileActionListener(synchManager);
		// The fixture is created directly through TestUtil rather than through the adapter, so a
		// broken create request in the adapter cannot break the setup of unrelated tests.
		prepareFolderAndFile();
	}

	/**
	 * tears down after every test
	 */
	protected void tearDown() {
		// Order matters because java.io.File.delete removes a directory only when it is empty: the
		// three files under dirName come before dirName itself, and the null entry, which
		// clearFiles turns into the root directory, comes last.
		Vector paths = new Vector();
		paths.add(fileName);
		paths.add(nullDirName);
		paths.add(dirName + wordFileName);
		paths.add(dirName + zeroFileName);
		paths.add(dirName + largeFileName);
		paths.add(dirName);
		paths.add(null);
		clearFiles(paths);
	}
	
	/**
	 * Sends a CloseRequest through the synchronous path and logs the code of the first response
	 * when the list is not empty; clearFiles calls it before each delete so a file the adapter may
	 * still hold open is closed before it is removed.
	 */
	private void closeFile(FileIdentifier file) {
		CloseRequest request = new CloseRequest(file);
		List result = sendRequest(request);
		if (result.size() > 0) {
			log.print(new Integer(((ConfirmationResponse) result.get(0))
					.getResult()).toString());
		}
	}

	/**
	 * synchronized send request
	 * 
	 * @param action action
	 * @return result list
	 */
	private List sendRequest(PririTiaFileAction action) {
		// Wraps the single action in a one-element list so single requests and batches share the
		// same sendAndWait path; callers then expect a list with the response at index 0.
		ArrayList fileActions = new ArrayList();
		fileActions.add(action);
		return sendRequests(fileActions);
	}
	
	private List sendRequests(List actions) {
		// The batch tests assert one response per action at the same index as its request, so this
		// list is read in request order.
		return synchManager.sendAndWait(actions, TIMEOUT);
	}
	
	/**
	 * clearFiles
	 * 
	 * @param paths		file/directory path vector
	 */
	private void clearFiles(Vector paths) {
		// A null or empty list is a no-op.
		if (paths == null || paths.size() == 0) {
			return;
		}
		File tmpFile = null;
		String path = null;
		for (int i = 0; i < paths.size(); i++) {
			path = (String) paths.elementAt(i);
			// A null entry stands for ROOTPATH itself, which is how tearDown removes the fixture
			// root after everything under it.
			if (path == null) {
				tmpFile = new File(TestUtil.ROOTPATH);
			} else {
				tmpFile = new File(TestUtil.ROOTPATH + path);
			}
			// Paths that do not exist are skipped, so callers can list entries that were never
			// created, were already deleted through the adapter or may have been moved elsewhere.
			if (tmpFile.exists()) {
				closeFile(new FileIdentifier(sessionId, 
						volumePath + path, null));
				tmpFile.delete();
			}
		}
	}

	/**
	 * assert that the first result is an error confirmation (result code 1)
	 * @param desc the assert fail error message
	 * @param result the result 
	 */
	private void assertNullPointerResult(String desc, List result) {
		// Checks only the first response and does not check the list size, unlike the list
		// overload of assertCommonSuccess.
		assertNotNull(desc, result);
		assertTrue(desc, result.get(0) instanceof ConfirmationResponse);
		assertEquals(desc, ((ConfirmationResponse) result.get(0)).getResult(),
				1);
	}

	/**
	 * the assert success result
	 * @param desc the assert fail error message
	 * @param result the result object
	 */
	private void assertCommonSuccess(String desc, Object result) {
		// Used on single elements of a batch result; since List.get returns Object, a call with
		// result.get(i) picks this overload instead of the List one.
		assertNotNull(desc, result);
		assertTrue(desc, result instanceof ConfirmationResponse);
		assertEquals(desc, ((ConfirmationResponse) result).getResult(),
				0);
	}

	/**
	 * the assert success result
	 * @param desc the assert fail error message
	 * @param resultList the result object
	 */
	private void assertCommonSuccess(String desc, List resultList) {
		// Picked whenever the argument's static type is List; besides requiring code 0 it also
		// requires exactly one response, which fits the single-request helper.
		assertNotNull(desc, resultList);
		assertEquals(desc, 1, resultList.size());
		Object result = resultList.get(0);
		assertTrue(desc, result instanceof ConfirmationResponse);
		assertEquals(desc, ((ConfirmationResponse) result).getResult(),
				0);
	}
	
	/**
	 * prepare folder and file for the test 
	 */
	private void prepareFolderAndFile() {
		// Resulting tree under ROOTPATH: testdata.txt (40 bytes), an empty nulldir, and dir
		// holding sizeequals0.txt (0 bytes), sizelarge10.txt (40 bytes) and word.doc (40 bytes);
		// the child-list counts later in this file depend on exactly these entries.
		try {
			// populate the directory with file structure
			TestUtil.createDirectory(null);
			// The root is created first (the null argument), then dir, so the files placed inside
			// dir have a parent.
			TestUtil.createDirectory(dirName);
			// create a file that has size == 0
			TestUtil.createFile(dirName + zeroFileName);
			
			// create a file that has size > 0
			File file = TestUtil.createFile(dirName + largeFileName);
			// The file name suggests a size of 10, but the content written is all 40 bytes of
			// testdata.
			TestUtil.writeFile(file, testdata);

			// create a doc file that has size > 0
			file = TestUtil.createFile(dirName + wordFileName);
			TestUtil.writeFile(file, testdata);

			// nulldir is left empty here; tests that add entries under it remove them again so
			// tearDown's delete of nulldir can succeed.
			TestUtil.createDirectory(nullDirName);
			file = TestUtil.createFile(fileName);
			
			// add content to the test file
			TestUtil.writeFile(file, testdata);
		} catch (Exception e) {
			// Any exception while building the fixture fails the test from setUp.
			e.printStackTrace();
			fail("prepare folder and file: unexcepted exception");
		}
	}

	/**
	 * test an unsupported request
	 */
	public void testUnsupportedRequest() {
		FileIdentifier fileId = null;
		UnsupportedFileAction request = null;
		List result = null;
		try {
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName,
					null);
			// The request is sent for an existing empty directory, so the code of 1 expected below
			// comes from the request type and not from a missing path.
			request = new UnsupportedFileAction(fileId);
			result = sendRequest(request);
			String assertMsg = "testUnsupportedRequest";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof ConfirmationResponse);
			assertEquals(assertMsg, ((ConfirmationResponse) result.get(0))
					.getResult(), 1);
			
		} catch (Exception e) {
			// Only Exceptions are caught here; JUnit assertion failures are Errors, so they pass
			// through and are reported with their own messages.
			fail("testUnsupportedRequest: unexcepted exception thrown");
		}
	}

	/**
	 * test the open request
	 */
	public void testOpenRequest() {
		FileIdentifier fileId = null;
		OpenRequest request = null;
		List result = null;
		try {
			//open a existed file with readable & writable mode
			fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
			// Per the comment above, mode 3 is read and write; the file is not closed here, since
			// tearDown's clearFiles closes testdata.txt before deleting it.
			request = new OpenRequest(fileId, 3);
			result = sendRequest(request);
			assertCommonSuccess("testOpenRequest: open a existed file with readable and writable mode." , result);
			
			//open a not existed file with readable mode
			fileId = new FileIdentifier(sessionId, volumePath + '/' + "noExistedFile", null);
			request = new OpenRequest(fileId, 1);
			result = sendRequest(request);
			// A path with nothing on disk must produce code 1.
			assertNullPointerResult("testOpenRequest: open a not existed file with readable mode." , result);
			
			//open a existed directory with readable mode
			fileId = new FileIdentifier(sessionId, volumePath + dirName, null);
			request = new OpenRequest(fileId, 1);
			result = sendRequest(request);
			// Directories open with code 0 in read mode and, in the next case, in write mode as
			// well.
			assertCommonSuccess("testOpenRequest: open a existed file with readable mode." , result);
			
			//open a existed directory with writable mode
			fileId = new FileIdentifier(sessionId, volumePath + dirName, null);
			request = new OpenRequest(fileId, 2);
			result = sendRequest(request);
			assertCommonSuccess("testOpenRequest: open a existed directory with writable mode." , result);
			
			//open a not existed directory with readable mode
			fileId = new FileIdentifier(sessionId, volumePath + '/' + "noExistedDir", null);
			request = new OpenRequest(fileId, 1);
			result = sendRequest(request);
			assertNullPointerResult("testOpenRequest: open a not existed directory with readable mode." , result);
			
		} catch (Exception e) {
			fail("testOpenRequest: unexcepted exception thrown");
		}
	}

	/**
	 * test the createDirectory Request
	 */
	public void testCreateDirectoryRequest() {
		FileIdentifier fileId = null;
		CreateDirectoryRequest request = null;
		List result = null;
		Vector paths = new Vector();
		try {
			// The new directory goes inside the empty nulldir created by setUp.
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName + '/' + "tcddir1", null);
			request = new CreateDirectoryRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testCreateDirectoryRequest: create a new directory", result);
			
		} catch (Exception e) {
			fail("testCreateDirectoryRequest: unexcepted exception thrown");
		} finally {
			// Runs whether or not the assertion passed, so nulldir is empty again before tearDown
			// tries to delete it.
			paths.add(nullDirName + '/' + "tcddir1");
			clearFiles(paths);
		}
	}

	/**
	 * test the createFile Request
	 */
	public void testCreateFileRequest() {
		FileIdentifier fileId = null;
		CreateFileRequest request = null;
		List result = null;
		Vector paths = new Vector();
		try {
			// exist filename
			fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
			// testdata.txt already exists, so creating it again must be rejected with code 1.
			request = new CreateFileRequest(fileId);
			result = sendRequest(request);
			assertNullPointerResult("testCreateFileRequest: exist filename", result);
			
			// not exist filename
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName + '/' + "tcffile1.txt", null);
			// The new file under nulldir is expected to be created with code 0 and is removed in
			// the finally block.
			request = new CreateFileRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testCreateFileRequest: not exist filename", result);
			
		} catch (Exception e) {
			fail("testCreateFileRequest: unexcepted exception thrown");
		} finally {
			paths.add(nullDirName + '/' + "tcffile1.txt");
			clearFiles(paths);
		}
	}

	/**
	 * test the delete Request
	 */
	public void testDeleteRequest() {
		FileIdentifier fileId = null;
		DeleteRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		try {
			// test exist null directory
			tmpName = nullDirName + '/' + "tddir1";
			// The entry is made with TestUtil.createFile and then deleted through the adapter; it
			// is still listed for cleanup in case the delete leaves it behind.
			TestUtil.createFile(tmpName);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testDeleteRequest: test exsit null directory", result);
			
			// test exist not null directory
			tmpName = nullDirName + '/' + "tddir2";
			// A directory holding one file must not be deleted (code 1); tddir2 is listed twice
			// because clearFiles walks in order: the first delete of the still non-empty directory
			// does nothing, the file is deleted next, and the second entry then removes the now
			// empty directory.
			TestUtil.createDirectory(tmpName);
			paths.add(tmpName);
			TestUtil.createFile(tmpName + '/' + "tdfile1.txt");
			paths.add(tmpName + '/' + "tdfile1.txt");
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertNullPointerResult("testDeleteRequest: test exsit not null directory", result);
			
			// test not exsit directory
			tmpName = nullDirName + '/' + "tddir3";
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			// Deleting a path that does not exist is expected to report success (code 0), as is
			// the missing file case further down.
			assertCommonSuccess("testDeleteRequest: test not exsit directory", result);
			
			// test exsit file
			tmpName = nullDirName + '/' + "tdfile2.txt";
			TestUtil.createFile(tmpName);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testDeleteRequest: test exsit file", result);
			
			// test not exsit file
			tmpName = nullDirName + '/' + "tdfile3.txt";
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			// As with the missing directory, deleting an absent file must return code 0.
			assertCommonSuccess("testDeleteRequest: test not exsit file", result);
			
		} catch (Exception e) {
			e.printStackTrace();
			fail("testDeleteRequest: unexcepted exception thrown");
		} finally {
			clearFiles(paths);
		}
	}

	/**
	 * test the getChildList request(include error and valid parameter)
	 */
	public void testGetChildListRequest(){
		FileIdentifier fileId = null;
		GetChildListRequest request = null;
		List result = null;
		String assertMsg = null;
		// The pattern and the file-info flag are shared by every case until the pattern is changed
		// to "*.doc" near the end.
		String pattern = "*";
		int index = 0;
		int maxCount = 1;
		short getFileInfo = 20;
		try {
			// test not exist directory
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName + '/' + "tgcldir1", null);
			// Both a missing directory and, in the next case, a plain file must yield a
			// GetChildListResponse with code 1.
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test not exist directory";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, ((GetChildListResponse) result.get(0)).getResult());

			// test file
			index = 0;
			maxCount = 1;
			fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test file";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, ((GetChildListResponse) result.get(0)).getResult());

			// test directory, child include file & dir
			index = 0;
			maxCount = 3;
			// Lists the volume root, which holds dir, nulldir and testdata.txt, so with index 0
			// and maxCount 3 exactly 3 entries come back.
			fileId = new FileIdentifier(sessionId, volumePath + '/', null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, child include file & dir";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, maxCount, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());

			// test directory, child include file & dir, index=1
			index = 1;
			// Starting at index 1 of those 3 root entries leaves 2, hence the expected maxCount -
			// 1.
			maxCount = 3;
			fileId = new FileIdentifier(sessionId, volumePath + '/', null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, child include file & dir, index=1";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, maxCount - 1, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());

			// test directory, index<0
			index = -1;
			// A negative index on an existing directory must give code 1; the next case does the
			// same for a negative maxCount.
			maxCount = 1;
			fileId = new FileIdentifier(sessionId, volumePath + dirName, null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, index<0";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, ((GetChildListResponse) result.get(0)).getResult());

			// test directory, maxCount<0
			index = 1;
			maxCount = -1;
			fileId = new FileIdentifier(sessionId, volumePath + dirName, null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, maxCount<0";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, ((GetChildListResponse) result.get(0)).getResult());

			// test directory, maxCount>max size
			index = 1;
			// dir holds 3 files; from index 1 only 2 remain, so asking for 5 must return 2 rather
			// than fail.
			maxCount = 5;
			fileId = new FileIdentifier(sessionId, volumePath + dirName, null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, maxCount>max size";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 2, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());

			// test directory, pattern="*.doc"
			index = 0;
			maxCount = 3;
			// Only word.doc in dir matches "*.doc", so 1 entry is expected even though maxCount is
			// 3.
			pattern = "*.doc";
			fileId = new FileIdentifier(sessionId, volumePath + dirName, null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, pattern=\"*.doc\"";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 1, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
		} catch (Exception e) {
			fail("testGetChildListRequest: unexcepted exception thrown");
		}
	}

	/**
	 * test the getFileData request(valid and invalid parameter)
	 */
	public void testGetFileDataRequest(){
		FileIdentifier fileId = null;
		GetFileDataRequest request = null;
		List result = null;
		String assertMsg = null;
		long fileOffset = 0;
		// Each read asks for 10 bytes from offset 0 until the negative cases below.
		int size = 10;
		FileHash currentHash = new FileHash();
		try{
			// test directory
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName, null);
			// Reading a directory and, in the next case, a missing file must both return a
			// GetFileDataResponse with code 1.
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: test directory";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetFileDataResponse);
			assertEquals(assertMsg, 1, ((GetFileDataResponse) result.get(0)).getResult());
			
			//test file not exis
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName + '/' + "tgfdfile1.txt", null);
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: test file not exis";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetFileDataResponse);
			assertEquals(assertMsg, 1, ((GetFileDataResponse) result.get(0)).getResult());

			// test file, filesize==0
			fileId = new FileIdentifier(sessionId, volumePath + dirName + zeroFileName, null);
			// Reading the 0-byte file succeeds with code 0 but must report a size of -1.
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: filesize==0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 0, ((GetFileDataResponse) result.get(0)).getResult());
			assertEquals(assertMsg, -1, ((GetFileDataResponse) result.get(0)).getSize());
			
			// test file, content>size
			fileId = new FileIdentifier(sessionId, volumePath + dirName + largeFileName, null);
			// sizelarge10.txt holds 40 bytes, so a 10-byte read from offset 0 must return a
			// positive size.
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: filesize>0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 0, ((GetFileDataResponse) result.get(0)).getResult());
			assertTrue(assertMsg, ((GetFileDataResponse) result.get(0)).getSize() > 0);
			
            // test existing file and the offset < 0
            fileOffset = -1;
            // An offset of -1 on an existing file must give code 1; the following case does the
            // same for a size of -1.
            size = 10;
            fileId = new FileIdentifier(sessionId, volumePath + dirName + largeFileName, null);
            request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: test file, offset<0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 1, ((GetFileDataResponse) result.get(0)).getResult());
			
            // test existing file and size < 0
            fileOffset = 0;
            size = -1;
            fileId = new FileIdentifier(sessionId, volumePath + dirName + largeFileName, null);
            request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: test file, size<0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 1, ((GetFileDataResponse) result.get(0)).getResult());
			
		} catch(Exception e){
			e.printStackTrace();
			fail("testGetFileDataRequest: unexcepted exception thrown");
		}
	}

	/**
	 * test the move request
	 */
	public void testMoveRequest(){
		FileIdentifier fileId = null;
		MoveRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		try{
			// test directory
			tmpName = nullDirName + '/' + "tmdir1";
			// The directory is created directly on disk, then moved to a new sibling name under
			// nulldir through the adapter.
			TestUtil.createDirectory(tmpName);
			
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new MoveRequest(fileId, volumePath + nullDirName + '/' + "tmdir2");
			result = sendRequest(request);
			assertCommonSuccess("testMoveRequest: test directory", result);
			
			// test newPathName exist
			fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
			// The target sizeequals0.txt already exists, so the move must fail with code 1 and
			// testdata.txt stays where it was.
			request = new MoveRequest(fileId, volumePath + dirName + zeroFileName);
			result = sendRequest(request);
			assertNullPointerResult("testMoveRequest: newPathName exist", result);

			// test newPathName is an existing directory
			tmpName = dirName + '/' + "tmfile3.txt";
			TestUtil.createFile(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			// Moving a file onto the path of an existing directory (nulldir itself, not a path
			// inside it) must also give code 1.
			request = new MoveRequest(fileId, volumePath + nullDirName);
			result = sendRequest(request);
			assertEquals(1, ((ConfirmationResponse) result
					.get(0)).getResult());

		} catch(Exception e){
			fail("testMoveRequest: unexcepted exception thrown");
		}  finally {
			// Both possible locations of each moved entry are listed, nested entries before their
			// parents, since clearFiles ignores paths that are absent.
			paths.add(nullDirName + '/' + "tmdir2" + '/' + "tmdir1");
			paths.add(nullDirName + '/' + "tmdir2");
			paths.add(dirName + '/' + "tmfile3.txt");
			paths.add(nullDirName + '/' + "tmfile3.txt");
			clearFiles(paths);
		}
	}

	/**
	 * test the setFileData(include valid & invalid parameter) request
	 */
	public void testSetFileDataRequest(){
		FileIdentifier fileId = null;
		SetFileDataRequest request = null;
		List result = null;
		long fileOffset = 0;
		int size = 10;
		// Copies the first 10 bytes of testdata, all 'a', which are the same as the first 10 bytes
		// already in testdata.txt, so the successful write below leaves that file's content
		// unchanged.
		byte[] dataBuffer = new byte[10];
		int bufferOffset = 0;
		for (int i = 0; i < 10; i++) {
			dataBuffer[i] = testdata[i];
		}
		FileHash currentHash = new FileHash();
		try{
			// test directory
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName, null);
			// Writing to a directory must give code 1; the next case expects the same for a path
			// with no file on disk.
			request = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer, currentHash);
			result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test directory", result);

			// test not exist file
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName + "tsfdfile1.txt" , null);
			request = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer, currentHash);
			result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test not exist file", result);
			
			// test exist file
			fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
			// Writing 10 bytes at offset 0 of an existing 40-byte file must succeed with code 0.
			request = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer, currentHash);
			result = sendRequest(request);
			assertCommonSuccess("testSetFileDataRequest: test exist file", result);
			
            // test existing file and the offset < 0
            fileOffset = -1;
            // A negative file offset must be rejected with code 1; the next case does the same for
            // a negative size.
            size = 10;
            fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
            request = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer, currentHash);
            result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test exist file, offset<0", result);
			
            // test existing file and size < 0
            fileOffset = 0;
            size = -1;
            fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
            request = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer, currentHash);
            result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test exist file, size<0", result);
			
            // test existing file and the bufferOffset < 0
            fileOffset = 0;
            size = 10;
            bufferOffset = -1;
            fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
            // Only this case uses the six-argument constructor, which takes the buffer offset; the
            // other writes use the five-argument form with no buffer offset.
            request = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer, bufferOffset, currentHash);
            result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test exist file, bufferOffset<0", result);
			
		} catch(Exception e){
			fail("testSetFileDataRequest: unexcepted exception thrown");
		}
	}

	/**
	 * test the setFileInfoRequest(include valid and invalid parameter) 
	 * 
	 */
	public void testSetFileInfoRequest(){
		FileIdentifier fileId = null;
		SetFileInfoRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		try{
			// test correct set
			tmpName = nullDirName + '/' + "tsfifile1.txt";
			TestUtil.writeFile(TestUtil.createFile(tmpName), testdata);
			// The current time in milliseconds as a decimal string, used for all three time
			// attributes below.
			String date = new Long((new Date()).getTime()).toString();
			ArrayList fileInfo = new ArrayList();
			// Attributes are passed as "name=value" strings; all seven settable ones must be
			// accepted together with code 0.
			fileInfo.add("createdTime=" + date);
			fileInfo.add("accessTime=" + date);
			fileInfo.add("modifiedTime=" + date);
			fileInfo.add("readOnly=true");
			fileInfo.add("hidden=true");
			fileInfo.add("archive=true");
			fileInfo.add("system=true");
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new SetFileInfoRequest(fileId, fileInfo);
			result = sendRequest(request);
			assertCommonSuccess("testSetFileInfoRequest: test correct set", result);
			
			// test error set(isDirectory can not be set) 
			fileInfo = new ArrayList();
			// A list holding isDirectory, size and childCount must be refused as a whole with code
			// 1.
			fileInfo.add("isDirectory=true");
			fileInfo.add("size=10");
			fileInfo.add("childCount=10");
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new SetFileInfoRequest(fileId, fileInfo);
			result = sendRequest(request);
			assertNullPointerResult("testSetFileInfoRequest: test error set", result);

		} catch(Exception e){
			fail("testSetFileInfoRequest: unexcepted exception thrown");
		} finally {
			paths.add(tmpName);
			clearFiles(paths);
		}
	}

	/**
	 * test the truncateFile(include valid and invalid parameter) request
	 */
	public void testTruncateFileRequest() {
		FileIdentifier fileId = null;
		TruncateFileRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		int size = 1;
		try {
			// test directory
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName, null);
			// Truncating a directory and then a missing file must both give code 1.
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertNullPointerResult("testTruncateFileRequest: test directory", result);

			// test file not exist
			fileId = new FileIdentifier(sessionId, volumePath + nullDirName + '/' + "ttffile1.txt", null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertNullPointerResult("testTruncateFileRequest: test file not exist", result);
			
			// test file, size=0
			size = 0;
			// Each size case uses a fresh 40-byte file, so an earlier truncation cannot affect a
			// later one; size 0 must succeed.
			tmpName = nullDirName + '/' + "ttffile2.txt";
			TestUtil.writeFile(TestUtil.createFile(tmpName), testdata);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test file, size=0", result);
			
			// test file, size<filesize
			size = testdata.length - 1;
			// With testdata.length of 40, the target size here is 39, below the file size, and
			// must succeed.
			tmpName = nullDirName + '/' + "ttffile3.txt";
			TestUtil.writeFile(TestUtil.createFile(tmpName), testdata);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test file, size<filesize", result);
			
			// test file, size=filesize
			size = testdata.length;
			// A target of 40, equal to the current size, must also succeed.
			tmpName = nullDirName + '/' + "ttffile4.txt";
			TestUtil.writeFile(TestUtil.createFile(tmpName), testdata);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test file, size==filesize", result);
			
			// test file, size>filesize
			size = testdata.length + 1;
			// A target of 41, larger than the file, is expected to succeed as well rather than be
			// rejected.
			tmpName = nullDirName + '/' + "ttffile5.txt";
			TestUtil.writeFile(TestUtil.createFile(tmpName), testdata);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test file, size>filesize", result);
			
		} catch (Exception e) {
			fail("testTruncateFileRequest: unexcepted exception thrown");
		} finally {
			clearFiles(paths);
		}
	}
	
	/**
	 * test the set FileInfo And Get FileInfo request
	 * 
	 */
	public void testSetAndGetFileInfo() {
		FileIdentifier fileId = null;
		SetFileInfoRequest requestSet = null;
		GetFileInfoRequest requestGet =null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		String assertMsg = null;
		try {
			// The file is written directly to disk with 40 bytes before any request touches it.
			tmpName = nullDirName + '/' + "tsagfifile1.txt";
			TestUtil.writeFile(TestUtil.createFile(tmpName), testdata);
			String date = new Long((new Date()).getTime()).toString();
			
			//set modified, read only properties
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			// This form builds an empty attribute set and fills it with setNameValue instead of
			// passing a list of "name=value" strings.
			requestSet = new SetFileInfoRequest(fileId);
			requestSet.setNameValue("modifiedTime", date);
			requestSet.setNameValue("readOnly", "true");
			
			//get file info
			requestGet = new GetFileInfoRequest(fileId);
			
			//send the setFileInfo and getFileInfo request sequential
			//and check their respond
			ArrayList requests = new ArrayList();
			// Set comes before get in the batch, so the get response at index 1 is expected to
			// show the values written by the set at index 0.
			requests.add(requestSet);
			requests.add(requestGet);
			result = sendRequests(requests);
			
			assertMsg = "testSetAndGetFileInfo";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 2, result.size());
			assertCommonSuccess(assertMsg, result.get(0));
			assertTrue(assertMsg, result.get(1) instanceof GetFileInfoResponse);
			GetFileInfoResponse responseGet = (GetFileInfoResponse)result.get(1);
			// The modified time read back must not be later than the millisecond value that was
			// set.
			assertTrue(assertMsg, new Long(date).longValue() >= responseGet.getModifiedTime());
			assertEquals(assertMsg, true, responseGet.isReadOnly());

		} catch (Exception e) {
			fail("testSetFileInfoRequest: unexcepted exception thrown");
		} finally {
			paths.add(tmpName);
			clearFiles(paths);
		}
	}
	
	/**
	 * test open set get close sequential
	 */
	public void testOpenAndSetAndGetAndClose(){
		FileIdentifier fileId = null;
		OpenRequest reqOpen = null;
		SetFileDataRequest reqSet = null;
		GetFileDataRequest reqGet = null;
		CloseRequest reqClose = null;
		List result = null;
		String assertMsg = null;
		long fileOffset = 0;
		int size = 10;
		byte[] dataBuffer = new byte[10];
		// The 10 bytes to write are the first 10 of testdata, all 'a'.
		for (int i = 0; i < 10; i++) {
			dataBuffer[i] = testdata[i];
		}
		FileHash currentHash = new FileHash();
		try {
			fileId = new FileIdentifier(sessionId, volumePath + fileName, null);
			// Open, write, read and close all share one identifier and are sent as a single
			// ordered batch.
			reqOpen = new OpenRequest(fileId, 3);
			reqSet = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer, currentHash);
			reqGet = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			reqClose = new CloseRequest(fileId);
			
			ArrayList requests = new ArrayList();
			requests.add(reqOpen);
			requests.add(reqSet);
			requests.add(reqGet);
			requests.add(reqClose);
			// Four requests give four responses in the same order: open, write and close must each
			// be a ConfirmationResponse with code 0, and index 2 must carry the data read back.
			result = sendRequests(requests);
			
			assertMsg = "testOpenAndSetAndGetAndClose";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 4, result.size());
			assertCommonSuccess(assertMsg, result.get(0));
			assertCommonSuccess(assertMsg, result.get(1));
			assertTrue(assertMsg, result.get(2) instanceof GetFileDataResponse);
			// The read of 10 bytes at offset 0 comes after the write in the same batch, so it must
			// return exactly the bytes in dataBuffer.
			assertTrue(assertMsg,
					Arrays.equals(((GetFileDataResponse)result.get(2)).getFileData(), dataBuffer));
			assertCommonSuccess(assertMsg, result.get(3));
		} catch (Exception e) {
			fail("testOpenAndSetAndGetAndClose: unexcepted exception thrown");
		}
	}
}
