/*
 * Tests a file adapter that maps a named volume onto a local root directory, by sending request
 * objects through a synchronous manager and checking the response codes it returns. Before every
 * test, setUp registers the volume mapping, wires the manager to the adapter and builds a fixed
 * tree of directories and files on disk. Each test builds a FileIdentifier from the session plus
 * "/Volume1" and a path, wraps it in one request type, sends it alone and inspects only the first
 * response. A result code of 0 marks success and 1 marks a rejected request.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.TestUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

/**
 * JUnit runs setUp before each test method, so the fixture tree is rebuilt every time. Nothing in
 * this class removes the entries a test creates, moves or changes, so they stay on disk for later
 * tests.
 */
public class PririTiaJavaFileAdapterTest extends TestCase {

	/**
	 * Create the test case
	 *
	 * @param testName
	 *            name of the test case
	 */
	public PririTiaJavaFileAdapterTest(String testName) {
		super(testName);
		// The name is also kept in a field of its own, because getName below is overridden to read
		// this field.
		name = testName;
	}

	/**
	 * Returns exactly the testName passed to the constructor.
	 */
	public String getName() {
		return name;
	}

	private String name;
	/**
	 * Every sendAndWait call gets this value as its wait limit; the unit is whatever SynchManager
	 * applies.
	 */
	private static final int TIMEOUT = 16;
	private String volumeName = "Volume1";
	/**
	 * Char plus String concatenates, giving "/Volume1", which matches the volume name registered
	 * in setUp; every request path starts with this prefix.
	 */
	private String volumePath = '/' + volumeName;
	private String fileName = "/testdata.txt";
	/**
	 * An empty directory in the fixture. Several tests create their scratch entries inside it, and
	 * others use it as a target that must be rejected because it is a directory or already exists.
	 */
	private String nullDirName = "/nulldir";
	private String dirName = "/dir";
	/**
	 * Created but never written, so it stays zero bytes long for the empty-read case.
	 */
	private String zeroFileName = "/sizeequals0.txt";
	/**
	 * Filled with all of testdata, so it holds 40 bytes, more than the 10 that the read test asks
	 * for.
	 */
	private String largeFileName = "/sizelarge10.txt";
	/**
	 * The only fixture name ending in ".doc", which the "*.doc" pattern case relies on.
	 */
	private String wordFileName = "/word.doc";
	private SessionIdentifier sessionId;
	private SynchManager synchManager;
	/**
	 * Forty ASCII letters in four runs of ten. Its length sets the truncate sizes 39, 40 and 41,
	 * and its first ten bytes feed the write test.
	 */
	private byte[] testdata;

	protected void setUp() {
		//prepare data
		testdata = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".getBytes();
		sessionId = new SessionIdentifier("test", "testuser");
		PririTiaJavaFileAdapter javaFileAdapter = new PririTiaJavaFileAdapter();
		// The volume is mapped to TestUtil.ROOTPATH before any request is sent. The fixture
		// helpers and the "/Volume1" paths are both expected to resolve to that same directory.
		VolumeMappingRegistry.getInstance().addMapping(volumeName, TestUtil.ROOTPATH);
		synchManager = new SynchManager(javaFileAdapter);
		// The manager wraps the adapter and is also registered as its file action listener, so
		// both directions between them are linked before any request is sent.
		javaFileAdapter.addFileActionListener(synchManager);
		// The fixture is built only after the wiring is done; an exception here fails the test
		// from inside setUp.
		prepareFolderAndFile();
	}

	/**
	 * Wraps one action in a single-element list, so its response is expected at index 0 of the
	 * returned list, the only entry the asserts read.
	 */
	private List sendRequest(PririTiaFileAction action) {
		ArrayList fileActions = new ArrayList();
		fileActions.add(action);
		return sendRequests(fileActions);
	}

	private List sendRequests(List actions) {
		// Hands the whole batch to the manager with TIMEOUT as the limit and returns the manager's
		// list as is. A null list is the first thing the asserts check for.
		return synchManager.sendAndWait(actions, TIMEOUT);
	}

	/**
	 * Common test: the response is a confirmation with result code 1
	 */
	private void assertNullPointerResult(String desc, List result) {
		// Only the first element is checked. An empty list makes get(0) throw
		// IndexOutOfBoundsException, and the calling test's catch block turns that into a failure
		// with its own message.
		assertNotNull(desc, result);
		assertTrue(desc, result.get(0) instanceof ConfirmationResponse);
		// Fails unless the code is exactly 1; no other nonzero code is accepted.
		assertEquals(desc, ((ConfirmationResponse) result.get(0)).getResult(), 
				1);
	}

	/**
	 * Common test: the response is a confirmation with result code 0
	 */
	private void assertCommonSuccess(String desc, List result) {
		assertNotNull(desc, result);
		assertTrue(desc, result.get(0) instanceof ConfirmationResponse);
		// Any code other than 0, including 1, fails here.
		assertEquals(desc, ((ConfirmationResponse) result.get(0)).getResult(), 
				0);
	}

	/**
	 * prepare a folder and a file in the folder
	 *  
	 */
	public void prepareFolderAndFile() {
		// Any exception while building the fixture prints its stack trace and fails, since later
		// cases depend on every entry existing.
		try {
			//if Create"null" directory fail, test fail.
			TestUtil.createDirectory(null);
			//create directory for future test
			TestUtil.createDirectory(dirName);
			//create a file with size equals 0, for later test (getFileDataRequest)
			TestUtil.createFile(dirName + zeroFileName);
			//create a file witch size larger than 10, for later test (getFileDataRequest)
			File tmpFile = TestUtil.createFile(dirName + largeFileName);
			TestUtil.writeFile(tmpFile, testdata);
			tmpFile = TestUtil.createFile(dirName + wordFileName);
			// word.doc also gets the 40 bytes. /dir now holds three files: one empty and two of 40
			// bytes.
			TestUtil.writeFile(tmpFile, testdata);
			//directory no children
			TestUtil.createDirectory(nullDirName);
			tmpFile = TestUtil.createFile(fileName);
			// The root-level /testdata.txt also holds the 40 bytes. Together with /dir and
			// /nulldir it gives the root the three entries that the child-list cases count.
			TestUtil.writeFile(tmpFile, testdata);
		} catch (Exception e) {
			e.printStackTrace();
			fail("prepare folder and file: unexcepted exception");
		}

	}

	public void testCreateDirectoryRequest() {
		FileIdentifier fileId = null;
		CreateDirectoryRequest request = null;
		List result = null;
		try {
			//test (can't create)exist directory
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName,
					null);
			// nulldir already exists from setUp, so creating it again must be rejected with code
			// 1.
			request = new CreateDirectoryRequest(fileId);
			result = sendRequest(request);
			assertNullPointerResult(
				"testCreateDirectoryRequest: new dir exist",
				result);
			//test (can create)new directory
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath
						+ nullDirName
						+ '/'
						+ "tcddir1",
					null);
			// tcddir1 is a new name inside nulldir, so creating it must succeed with code 0.
			request = new CreateDirectoryRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess(
				"testCreateDirectoryRequest: new dir not exist",
				result);

		} catch (Exception e) {
			// The catch covers only Exception. JUnit assertion failures are Errors, so they pass
			// through with their own messages, and this message appears only for unexpected
			// exceptions such as a failed cast or an empty result list.
			fail("testCreateDirectoryRequest: unexcepted exception thrown");
		}
	}

	public void testCreateFileRequest() {
		FileIdentifier fileId = null;
		CreateFileRequest request = null;
		List result = null;
		try {
			//the fileName="/testdata.txt"
			//test (can't create)Exist file
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + fileName,
					null);
			// /testdata.txt was written in setUp, so creating it again must return code 1.
			request = new CreateFileRequest(fileId);
			result = sendRequest(request);
			assertNullPointerResult(
				"testCreateFileRequest: exist filename",
				result);
			//test (can create)none Exist file
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath
						+ nullDirName
						+ '/'
						+ "tcffile1.txt",
					null);
			// tcffile1.txt does not exist yet in nulldir, so creating it succeeds with code 0.
			request = new CreateFileRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess(
				"testCreateFileRequest: not exist filename",
				result);

		} catch (Exception e) {
			fail("testCreateFileRequest: unexcepted exception thrown");
		}

	}

	/**
	 * operations for preparing test data for testDeleteRequest
	 *  
	 */
	public void prepareTestDeleteRequest() {
		String tmpName = null;
		try {
			// Builds three entries under nulldir: an empty directory tddir1, a directory tddir2
			// holding tdfile1.txt, and a file tdfile2.txt. Exceptions are only printed, so a
			// failed step shows up later as a wrong result code.
			tmpName = nullDirName +'/'+ "tddir1";
			TestUtil.createDirectory(tmpName);
			tmpName = nullDirName +'/'+ "tddir2";
			TestUtil.createDirectory(tmpName);
			TestUtil.createFile(tmpName+'/'+"tdfile1.txt");
			tmpName = nullDirName +'/'+ "tdfile2.txt";
			TestUtil.createFile(tmpName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testDeleteRequest() {
		FileIdentifier fileId = null;
		DeleteRequest request = null;
		List result = null;
		String tmpName = null;
		try {
			// The five delete cases expect these codes in order: empty directory deleted (0),
			// non-empty directory refused (1), missing directory refused (1), file deleted (0),
			// missing file refused (1).
			prepareTestDeleteRequest();
			// test exsit null directory
			tmpName = nullDirName +'/'+ "tddir1";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+ tmpName,
					null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testDeleteRequest: test exsit null directory", result);
			// test exsit not null directory
			tmpName = nullDirName +'/'+ "tddir2";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + tmpName,
					null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			// tddir2 still holds tdfile1.txt, so the delete must be refused rather than removing
			// the directory and its contents.
			assertNullPointerResult("testDeleteRequest: test exsit not null directory", result);
			// test not exsit directory
			tmpName = nullDirName +'/'+ "tddir3";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+tmpName,
					null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertNullPointerResult("testDeleteRequest: test not exsit directory", result);
			// test exsit file
			tmpName = nullDirName +'/'+ "tdfile2.txt";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+tmpName,
					null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testDeleteRequest: test exsit file", result);
			// test not exsit file
			tmpName = nullDirName +'/'+ "tdfile3.txt";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+tmpName,
					null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertNullPointerResult("testDeleteRequest: test not exsit file", result);

		} catch (Exception e) {
			fail("testDeleteRequest: unexcepted exception thrown");
		}
	}

	/**
	 *Test nonexist directory: return error. 
	 *Test file : return error
	 *Test correct directory(child include file & dir ):return file list.
	 *Test incorrect parameter(index < 0 ):return error. 
	 *Test incorrect parameter(maxCount < 0):return error.
	 *Test maxCount > direct child files existed: return all remaining children.
	 *Test patern(*.doc): return doc files only.
	 *
	 */
	public void testGetChildListRequest() {
		FileIdentifier fileId = null;
		GetChildListRequest request = null;
		List result = null;
		String assertMsg = null;
		//parameters
		String pattern = "*";
		int index = 0;
		int maxCount = 1;
		// Passed unchanged to every child-list request; its meaning is defined by
		// GetChildListRequest.
		short getFileInfo = 20;
		try {
			//test not exist directory
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName + '/'+ "tgcldir1",
					null);
			// tgcldir1 does not exist in nulldir. The response must still be a
			// GetChildListResponse, but with code 1.
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test not exist directory";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, 
							((GetChildListResponse) result.get(0)).getResult());
			
			// test file
			index = 0;
			maxCount = 1;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + fileName,
					null);
			// /testdata.txt is a file, so listing its children is refused with code 1.
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test file";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, 
							((GetChildListResponse) result.get(0)).getResult());
			
			// test directory,
			// scenario: child = include file & dir
			index = 0;
			maxCount = 3;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + '/',
					null);
			// Lists the volume root with index 0 and maxCount 3. The expected size of exactly 3
			// assumes the root holds /dir, /nulldir and /testdata.txt. No instanceof check is made
			// here, so a response of another type fails through the cast and the catch block.
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, child include file & dir";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, maxCount, 
							((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			// test directory
			// scenario: contain file & dir, index=1
			index = 1;
			maxCount = 3;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + '/',
					null);
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, child include file & dir, index=1";
			assertNotNull(assertMsg, result);
			// Index 1 skips the first entry: 3 root entries minus 1 leaves 2. The expected
			// maxCount - 1 equals 2 only because the root holds exactly maxCount entries.
			assertEquals(assertMsg, maxCount - 1, 
							((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			// test directory
			// scenario: contain file & dir,
			// index=-1, pattern = "*"
			index = -1;
			maxCount = 1;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName,
					null);
			// A negative start index is refused with code 1, even though /dir exists.
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, index<0";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, 
							((GetChildListResponse) result.get(0)).getResult());
			
			// test directory
			// scenario: contain file & dir,
			// maxCount < 0, pattern = "*"
			index = 1;
			maxCount = -1;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName,
					null);
			// A negative maxCount is refused with code 1 in the same way.
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, maxCount<0";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetChildListResponse);
			assertEquals(assertMsg, 1, 
							((GetChildListResponse) result.get(0)).getResult());
			
			
			// test directory
			// scenario: contain file & dir,
			// maxCount > maxSize, pattern = "*"
			index = 1;
			maxCount = 5;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName,
					null);
			// /dir holds three files, so only 2 remain from index 1. Asking for 5 must return
			// those 2 rather than failing.
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, maxCount>max size";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 2, 
						((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			// test directory
			// scenario: contain file & dir,
			// pattern = "*.doc"
			index = 0;
			maxCount = 3;
			// Among /dir's files only word.doc matches "*.doc", so one entry comes back with index
			// 0 and maxCount 3.
			pattern = "*.doc";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName,
					null);
			request =
				new GetChildListRequest(
					fileId,
					pattern,
					index,
					maxCount,
					getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test directory, pattern=\"*.doc\"";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 1, 
					((GetChildListResponse) result.get(0)).getPririTiaFileList().size());

		} catch (Exception e) {
			fail("testGetChildListRequest: unexcepted exception thrown");
		}
	}

	/**
	 * Test directory:return error; test not exist file: return error.
	 * Test offset<0:return error; Test size<0:return error. 
	 * Test filesize=0, the returned data length = -1. 
	 * Test filesize>0 && size>0, the returned data length > 0.
	 */
	public void testGetFileDataRequest() {
		FileIdentifier fileId = null;
		GetFileDataRequest request = null;
		List result = null;
		String assertMsg = null;
		//parameters
		long fileOffset = 0l;
		int size = 10;
		// One empty FileHash is shared by every read request in this test.
		FileHash currentHash = new FileHash();
		try {
			// test directory
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName,
					null);
			// nulldir is a directory, so reading from it gives a GetFileDataResponse with code 1.
			request =
				new GetFileDataRequest(
					fileId,
					fileOffset,
					size,
					currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: test directory";
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0) instanceof GetFileDataResponse);
			assertEquals(assertMsg, 1, 
						((GetFileDataResponse) result.get(0)).getResult());

			// test not exist file
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName + '/'+ "tgfdfile1.txt",
					null);
			// tgfdfile1.txt is never created, so this read must also return code 1.
			request =
				new GetFileDataRequest(
					fileId,
					fileOffset,
					size,
					currentHash);
			result = sendRequest(request);
			assertNotNull(assertMsg, result);
			assertTrue(assertMsg, result.get(0)	instanceof GetFileDataResponse);
			assertEquals(assertMsg, 1, 
					((GetFileDataResponse) result.get(0)).getResult());

			// test file filesize==0
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName + zeroFileName,
					null);
			// The empty file reads successfully with code 0 but reports size -1, not 0; this test
			// depends on that value.
			request =
				new GetFileDataRequest(
					fileId,
					fileOffset,
					size,
					currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: filesize==0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 0,
							((GetFileDataResponse) result.get(0)).getResult());
			assertEquals(assertMsg, -1, 
							((GetFileDataResponse) result.get(0)).getSize());

			// test file filesize > 0 && size > 0
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName + largeFileName,
					null);
			// Reading 10 bytes from offset 0 of the 40-byte file succeeds and reports a positive
			// size; the exact count is not checked.
			request =
				new GetFileDataRequest(
					fileId,
					fileOffset,
					size,
					currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: filesize>0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 0, 
							((GetFileDataResponse) result.get(0)).getResult());
			assertTrue(assertMsg, ((GetFileDataResponse) result.get(0)).getSize() > 0);

			// test offset<0:
			fileOffset = -1l;
			size = 10;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName + largeFileName,
					null);
			request =
				new GetFileDataRequest(
					fileId,
					fileOffset,
					size,
					currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: test file, offset<0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 1, 
							((GetFileDataResponse) result.get(0)).getResult());

			// test size<0:
			fileOffset = 0l;
			// A size of -1 from offset 0 must also be refused with code 1.
			size = -1;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + dirName + largeFileName,
					null);
			request =
				new GetFileDataRequest(
					fileId,
					fileOffset,
					size,
					currentHash);
			result = sendRequest(request);
			assertMsg = "testGetFileDataRequest: test file, size<0";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 1, 
							((GetFileDataResponse) result.get(0)).getResult());

		} catch (Exception e) {
			fail("testGetFileDataRequest: unexcepted exception thrown");
		}
	}

	/**
	 * Preparing for moveRequest.
	 * 
	 */
	public void prepareTestMoveRequest() {
		String tmpName = null;
		try {
			// Creates /nulldir/tmdir1 and /dir/tmfile3.txt for the move cases; exceptions are only
			// printed.
			tmpName = nullDirName +'/'+ "tmdir1";
			TestUtil.createDirectory(tmpName);
			tmpName = dirName + '/' + "tmfile3.txt";
			TestUtil.createFile(tmpName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Test moving directory: return succ. Test new File Name: return error.
	 * Test new directory: return succ
	 */
	public void testMoveRequest() {
		FileIdentifier fileId = null;
		MoveRequest request = null;
		List result = null;
		String tmpName = null;
		try {
			prepareTestMoveRequest();
			// test directory
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName+ '/'+ "tmdir1",
					null);
			// Renames tmdir1 to tmdir2 inside nulldir. The target is passed as a full volume path,
			// not a bare name.
			request =
				new MoveRequest(
					fileId,
					volumePath + nullDirName + '/'+ "tmdir2");
			result = sendRequest(request);
			assertCommonSuccess("testMoveRequest: test directory", result);

			// test new file name (exist)
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + fileName,
					null);
			// Moving /testdata.txt onto the existing /dir/sizeequals0.txt must be refused with
			// code 1.
			request =
				new MoveRequest(
					fileId,
					volumePath + dirName + zeroFileName);
			result = sendRequest(request);
			assertNullPointerResult(
				"testMoveRequest: newPathName exist",
				result);
			// test new file name (not exist)
			tmpName = dirName + '/' + "tmfile3.txt";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + tmpName,
					null);
			// The target is a new name inside nulldir, and code 0 is expected.
			request =
				new MoveRequest(
					fileId,
					volumePath + nullDirName + '/' + "tmfile3.txt");
			result = sendRequest(request);
			assertCommonSuccess("testMoveRequest: newPathName not exist", result);

		} catch (Exception e) {
			fail("testMoveRequest: unexcepted exception thrown");
		}
	}
	/**
	 *<br>Test setFileDataRequest:
	 *<br>* Test directory:return error;
	 *<br>* Test not exist file: return error; Test exist file: return succ.
	 *<br>* Test offset<0, size<0, bufferOffset<0: return error. 
	 */
	public void testSetFileDataRequest() {
		FileIdentifier fileId = null;
		SetFileDataRequest request = null;
		List result = null;
		//parameters
		long fileOffset = 0l;
		int size = 10;
		// A ten-byte buffer matching the size of 10 passed in most cases below.
		byte[] dataBuffer = new byte[10];
		int bufferOffset = 0;
		//init data
		for (int i = 0; i < 10; i++)
			dataBuffer[i] = testdata[i];
		// After the loop the buffer holds testdata's first ten bytes, all 'a'.
		FileHash currentHash = new FileHash();
		try {
			
			// test directory
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName,
					null);
			// The five-argument constructor passes no buffer offset; only the last case supplies
			// one.
			request =
				new SetFileDataRequest(
					fileId,
					fileOffset,
					size,
					dataBuffer,
					currentHash);
			result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test directory", result);

			// test not exist file
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName+"tsfdfile1.txt",
					null);
			// The path joins nulldir and the name without a slash, giving
			// "/Volume1/nulldirtsfdfile1.txt". No such name exists directly under the root, so the
			// write is refused with code 1.
			request =
				new SetFileDataRequest(
					fileId,
					fileOffset,
					size,
					dataBuffer,
					currentHash);
			result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test not exist file", result);

			// test exist file
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + fileName,
					null);
			request =
				new SetFileDataRequest(
					fileId,
					fileOffset,
					size,
					dataBuffer,
					currentHash);
			// Writing at offset 0 of /testdata.txt succeeds. It writes the same ten 'a' bytes the
			// file already starts with, so the content stays the same.
			result = sendRequest(request);
			assertCommonSuccess("testSetFileDataRequest: test exist file", result);


			// test exist file, offset<0
			fileOffset = -1l;
			size = 10;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + fileName,
					null);
			request =
				new SetFileDataRequest(
					fileId,
					fileOffset,
					size,
					dataBuffer,
					currentHash);
			// An offset of -1 is refused with code 1, even though the file and buffer are valid.
			result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test exist file, offset<0", result);

			// test exist file, size<0
			fileOffset = 0l;
			size = -1;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + fileName,
					null);
			request =
				new SetFileDataRequest(
					fileId,
					fileOffset,
					size,
					dataBuffer,
					currentHash);
			// A size of -1 is refused with code 1.
			result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test exist file, size<0", result);

			// test exist file, bufferOffset<0
			fileOffset = 0l;
			size = 10;
			bufferOffset = -1;
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + fileName,
					null);
			// This is the only case that uses the six-argument constructor, passing a bufferOffset
			// of -1, which must be refused with code 1.
			request =
				new SetFileDataRequest(
					fileId,
					fileOffset,
					size,
					dataBuffer,
					bufferOffset,
					currentHash);
			result = sendRequest(request);
			assertNullPointerResult("testSetFileDataRequest: test exist file, bufferOffset<0", result);

		} catch (Exception e) {
			fail("testSetFileDataRequest: unexcepted exception thrown");
		}

	}

	/**
	 * Preparing for SetFileInfoRequest
	 */
	public void prepareTestSetFileInfoRequest() {
		String tmpName = null;
		try {
			// Creates a 40-byte file in nulldir as the target for both attribute requests;
			// exceptions are only printed.
			tmpName = nullDirName +'/'+ "tsfifile1.txt";
			File tmpFile = TestUtil.createFile(tmpName);
			TestUtil.writeFile(tmpFile, testdata);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * test correct fileInfo return common Success
	 *<br>test incorrect fileInfo return error
	 */
	public void testSetFileInfoRequest() {
		FileIdentifier fileId = null;
		SetFileInfoRequest request = null;
		List result = null;
		String tmpName = null;
		try {
			prepareTestSetFileInfoRequest();
			tmpName = nullDirName +'/'+ "tsfifile1.txt";

			// The current time as epoch milliseconds in decimal, shared by all three time keys.
			String date = new Long((new Date()).getTime()).toString();
			//fileInfo
			ArrayList fileInfo = new ArrayList();

			//test correct fileInfo
			fileInfo.add("createdTime=" + date);
			fileInfo.add("accessTime=" + date);
			fileInfo.add("modifiedTime=" + date);
			fileInfo.add("readOnly=true");
			fileInfo.add("hidden=true");
			fileInfo.add("archive=true");
			fileInfo.add("system=true");
			// Each entry is a "key=value" string. These seven keys, three times and four boolean
			// flags, must all be accepted with code 0.
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+tmpName,
					null);
			request = new SetFileInfoRequest(fileId, fileInfo);
			result = sendRequest(request);
			assertCommonSuccess("testSetFileInfoRequest: test correct set", result);

			//test error fileInfo
			fileInfo = new ArrayList();
			// isDirectory, size and childCount are keys the request must reject, so this list gets
			// code 1. If the first request took effect, the file is already marked readOnly and
			// hidden by now.
			fileInfo.add("isDirectory=true");
			fileInfo.add("size=10");
			fileInfo.add("childCount=10");
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+tmpName,
					null);
			request = new SetFileInfoRequest(fileId, fileInfo);
			result = sendRequest(request);
			assertNullPointerResult("testSetFileInfoRequest: test error set", result);
		} catch (Exception e) {
			fail("testSetFileInfoRequest: unexcepted exception thrown");
		}
	}

	/**
	 * operations for preparing test data for testTruncateFileRequest
	 *  
	 */
	public void prepareTestTruncateFileRequest() {
		String tmpName = null;
		try {
			// Creates four files of 40 bytes each, one per size case, so no case sees a file that
			// another case has already truncated.
			tmpName = nullDirName +'/'+ "ttffile2.txt";
			File tmpFile = TestUtil.createFile(tmpName);
			TestUtil.writeFile(tmpFile, testdata);
			tmpName = nullDirName +'/'+ "ttffile3.txt";
			tmpFile = TestUtil.createFile(tmpName);
			TestUtil.writeFile(tmpFile, testdata);

			tmpName = nullDirName +'/'+ "ttffile4.txt";
			tmpFile = TestUtil.createFile(tmpName);
			TestUtil.writeFile(tmpFile, testdata);

			tmpName = nullDirName +'/'+ "ttffile5.txt";
			tmpFile = TestUtil.createFile(tmpName);
			TestUtil.writeFile(tmpFile, testdata);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *<br>Test incorrect: directory or not exist file = return error.
	 *<br>Test exist file, size >= 0: return succ.
	 * 
	 */
	public void testTruncateFileRequest() {
		FileIdentifier fileId = null;
		TruncateFileRequest request = null;
		List result = null;
		String tmpName = null;
		int size = 1;
		try {
			prepareTestTruncateFileRequest();
			//incorrect test
			// test directory=/nulldir
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName,
					null);
			// With size 1, truncating nulldir is refused because it is a directory.
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertNullPointerResult("testTruncateFileRequest: test directory", result);

			// test not exist file=/nulldir/ttffile1.txt
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + nullDirName + '/'+ "ttffile1.txt",
					null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertNullPointerResult("testTruncateFileRequest: test file not exist", result);

			//correct test: 
			//* Exist file, size = 0
			//* Exist file, size < filesize
			//* Exist file, size = filesize
			//* Exist file, size > filesize
			size = 0;
			tmpName = nullDirName +'/'+ "ttffile2.txt";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + tmpName,
					null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test file, size=0", result);

			// With 40 bytes in testdata, this case truncates to 39, one byte short of the file
			// length.
			size = testdata.length - 1;
			tmpName = nullDirName +'/'+ "ttffile3.txt";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+ tmpName,
					null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess(
				"testTruncateFileRequest: test file, size<filesize",
				result);

			// 40 equals the file length, so the file keeps its size and the request must still
			// return 0.
			size = testdata.length;
			tmpName = nullDirName +'/'+ "ttffile4.txt";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath + tmpName,
					null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test file, size==filesize",result);

			// 41 is one byte past the end of the file; the request must still succeed, so a size
			// larger than the file is accepted too.
			size = testdata.length + 1;
			tmpName = nullDirName +'/'+ "ttffile5.txt";
			fileId =
				new FileIdentifier(
					sessionId,
					volumePath+ tmpName,
					null);
			request = new TruncateFileRequest(fileId, size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test file, size>filesize",result);

		} catch (Exception e) {
			fail("testTruncateFileRequest: unexcepted exception thrown");
		}

	}

}
