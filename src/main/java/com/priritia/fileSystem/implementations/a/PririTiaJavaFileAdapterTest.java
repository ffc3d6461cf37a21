/*
 * JUnit 3 tests that drive a file-system adapter through request objects and check the result
 * codes that come back. setUp builds a fresh adapter for every test, registers volumeName against
 * pathName, wraps the adapter in a DelaySimulator and hands that to a SynchManager. Every request
 * then goes through sendRequest and sendAndWait. Each test names entries as volumeName plus a
 * relative path, sends one request at a time and inspects element 0 of the returned list, where
 * the helpers treat result 0 as success and 1 as failure. The prepare methods create under
 * pathName the entries that the delete, move, set-info and truncate tests expect to find, so they
 * must run before those tests.
 */
package com.priritia.fileSystem.implementations.a;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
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
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

/**
 * JUnit 3 runs each public void test method on its own instance of this class and calls setUp
 * first, so no test sees another test's adapter or manager, though all of them share the files on
 * disk.
 */
public class PririTiaJavaFileAdapterTest extends TestCase {

  private static Logger log = LoggerFactory.getLogger(PririTiaJavaFileAdapterTest.class);
  
  /**
   * Holds the test method name given to the constructor, so that getName can return it.
   */
  private String name;
  /**
   * Evaluates to 16 and is passed unchanged to sendAndWait for every batch; SynchManager decides
   * what unit it is in.
   */
  private static final int TIMEOUT = (15+1);
  
  /**
   * Forty ASCII characters, so testdata is 40 bytes long; the truncate sizes 39, 40 and 41 and the
   * ten-byte write buffer are all derived from this length.
   */
  private String TESTDATA = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";
  private byte[] testdata;
  
  /**
   * Requests build names by plain concatenation, for example volumeName + nullDirName + "/tcddir1"
   * gives "Volume1/nulldir/tcddir1".
   */
  private String volumeName = "Volume1";   // must be root of following map
  /**
   * Absolute disk path that the prepare methods use with java.io.File; it is the same root that
   * setUp registers for volumeName.
   */
  private String pathName = "e:/test/mionetjavafileadapter";
  
  /**
   * Relative names start with '/' so that appending them to volumeName or pathName yields a
   * separated path, for example "Volume1/testdata.txt". The tests expect testdata.txt at the root
   * and nulldir and dir as directories.
   */
  private String fileName = "/testdata.txt";
  private String nullDirName = "/nulldir";
  private String dirName = "/dir";
  
  /**
   * Both files are expected to already exist inside dir: the first is empty, and the second has at
   * least one byte.
   */
  private String zeroFileName = "/sizeequals0.txt";
  private String largeFileName = "/sizelarge10.txt";
  
  /**
   * Expected to be the only entry in dir that matches the pattern "*.doc".
   */
  private String wordFileName = "/word.doc";
  
  private SessionIdentifier sessionId;
  
  private com.priritia.fileSystem.SynchManager synchManager;
  
  
  /**
   * JUnit 3 passes the name of the test method to run; it is kept both in TestCase and in the
   * local field.
   */
  public PririTiaJavaFileAdapterTest(String name) {
    super(name);
    this.name = name;
  }
  
  /**
   * Overrides TestCase.getName and returns the locally stored copy.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Converts TESTDATA to bytes and builds a fresh adapter, simulator and SynchManager before each
   * test method, so the volume mapping is registered again on every run.
   */
  protected void setUp() {
    testdata = TESTDATA.getBytes();
    sessionId = new SessionIdentifier("test", "testuser");
    PririTiaJavaFileAdapter pririTiaJavaFileAdapter = new PririTiaJavaFileAdapter();
    
    // Maps the volume key to the disk root, so that request paths starting with volumeName and the
    // File paths starting with pathName refer to the same tree.
    com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping(volumeName, pathName);
    
    // Every request reaches the adapter only through this wrapper.
    DelaySimulator javaFile = new DelaySimulator(pririTiaJavaFileAdapter);
    
    // The manager is built over the simulator, which carries the requests on to the adapter.
    synchManager = new com.priritia.fileSystem.SynchManager(javaFile);
    // Registers the manager as a file-action listener of the same simulator; both links are in
    // place before any test sends a request.
    javaFile.addFileActionListener(synchManager);
  }
  
  /**
   * Wraps one action in a single-element list, so the response to it is expected at index 0.
   */
  private List sendRequest(PririTiaFileAction fileAction) {
    ArrayList requests = new ArrayList();
    requests.add(fileAction);
    return sendRequests(requests);
  }
  
  /**
   * Returns whatever sendAndWait returns for the batch; the tests treat a null list as a failure
   * and read the response to the first request at index 0.
   */
  private List sendRequests(List requests) {
    return synchManager.sendAndWait(requests, TIMEOUT);
  }
  
  /**
   * File.mkdir creates only the last path element and returns false when the directory exists or
   * its parent is missing. That result is ignored, so re-preparing an existing directory is
   * silent.
   */
  private void createDirectory(String dirName) {
    File file = new File(dirName);
    // Needs pathName and every parent directory to exist, or the directory is not created.
    file.mkdir();
  }
  
  /**
   * File.createNewFile returns false when the file already exists, and that is ignored, so an
   * existing file is reused. It throws IOException when the parent directory is missing, which the
   * prepare methods catch and print.
   */
  private File createFile(String fileName) throws IOException {
    File file = new File(fileName);
    file.createNewFile();
    return file;
  }
  
  /**
   * Writes data at the start of the file through a FileChannel opened in read-write mode.
   */
  private void writeFile(File file, byte[] data) throws IOException {
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    FileChannel fc = raf.getChannel();
    // Writes from position 0 without truncating, so a longer existing file keeps the bytes past
    // data.length. A newly created file ends up exactly 40 bytes long with testdata.
    fc.position(0);
    ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
    fc.write(bb);
    // Closes the channel and then the RandomAccessFile it came from.
    fc.close();
    raf.close();
  }
  
  /**
   * Passes only when the first response is a ConfirmationResponse whose result is 1; it looks at
   * nothing after index 0.
   */
  private void assertCommonFail(String msg, List resultList) {
    assertNotNull(msg, resultList);
    // The type check runs before the cast, so a different response type fails here as an assertion
    // and not as a ClassCastException.
    assertTrue(msg, resultList.get(0) instanceof ConfirmationResponse);
    assertEquals(msg, ((ConfirmationResponse)resultList.get(0)).getResult(), 1);
  }
  
  /**
   * Mirror of assertCommonFail that expects result 0.
   */
  private void assertCommonSuccess(String msg, List resultList) {
    assertNotNull(msg, resultList);
    assertTrue(msg, resultList.get(0) instanceof ConfirmationResponse);
    assertEquals(msg, ((ConfirmationResponse)resultList.get(0)).getResult(), 0);
  }

  /**
   * Expects nulldir to exist already and its child tcddir1 to be absent.
   */
  public void testCreateDirectoryRequest() {
    FileIdentifier id = null;
    CreateDirectoryRequest createDirectoryRequest = null;
    List result = null;
    
    // test directory is existed
    try {
      id = new FileIdentifier(sessionId, (volumeName + nullDirName), null);
      createDirectoryRequest = new CreateDirectoryRequest(id);
      result = sendRequest(createDirectoryRequest);
      // Creating a directory that already exists is expected to fail with result 1.
      assertCommonFail("testCreateDirectoryRequest: new dir exist", result);
      
      // test directory is not existed
      id = new FileIdentifier(sessionId, (volumeName + nullDirName + '/' + "tcddir1"), null);
      createDirectoryRequest = new CreateDirectoryRequest(id);
      result = sendRequest(createDirectoryRequest);
      // After this passes, tcddir1 exists on disk, so a second run against the same tree gets a
      // different result at this step unless the directory is removed first.
      assertCommonSuccess("testCreateDirectoryRequest: new dir not exist", result);
    } catch (Exception e) {
      // Assertion failures are AssertionFailedError, which is an Error, so they pass this catch
      // with their own message. Only exceptions such as an index or cast error on the response
      // land here.
      fail("testCreateDirectoryRequest: unexcepted exception thrown");
    }
  }
  
  /**
   * Expects testdata.txt at the volume root and no tcffile1.txt in nulldir.
   */
  public void testCreateFileRequest() {
    FileIdentifier id = null;
    CreateFileRequest createFileRequest = null;
    List result = null;
    
    // test file is existed
    try {
      id = new FileIdentifier(sessionId, (volumeName + fileName), null);
      createFileRequest = new CreateFileRequest(id);
      result = sendRequest(createFileRequest);
      // Creating a file whose name already exists is expected to fail.
      assertCommonFail("testCreateFileRequest: exist filename", result);
      
      // test file is not existed
      id = new FileIdentifier(sessionId, (volumeName + nullDirName + '/' + "tcffile1.txt"), null);
      createFileRequest = new CreateFileRequest(id);
      result = sendRequest(createFileRequest);
      // Like tcddir1, this file exists after a passing run, so later runs depend on it being
      // removed.
      assertCommonSuccess("testCreateFileRequest: not exist filename", result);
    } catch (Exception e) {
      fail("testCreateFileRequest: unexcepted exception thrown");
    }
  }

  
  /**
   * Prepares the delete cases: tddir1 stays empty, tddir2 gets one file, and tdfile2.txt is a
   * plain file. tddir3 and tdfile3.txt are deliberately not created.
   */
  public void prepareTestDeleteRequest() {
    // test directory name or path name
    String tmpName = null;
    
    try {
      // test directory is null directory
      tmpName = nullDirName + '/' + "tddir1";
      createDirectory(pathName + tmpName);
      
      // test directory is not null directory
      tmpName = nullDirName + '/' + "tddir2";
      // The directory has to be created before the file inside it, because createNewFile throws
      // when the parent is missing.
      createDirectory(pathName + tmpName);
      createFile(pathName + tmpName + '/' + "tdfile1.txt");
      
      // test file is existed
      tmpName = nullDirName + '/' + "tdfile2.txt";
      createFile(pathName + tmpName);
      
      // test dir and file is not existed (prepare nothing)
    } catch (Exception e) {
      // Exceptions are only printed, so a failed preparation shows up later as failed assertions
      // in testDeleteRequest.
      e.printStackTrace();
    }
  }
  
  /**
   * Relies on the entries left by prepareTestDeleteRequest; each case sends one DeleteRequest and
   * checks only the confirmation result.
   */
  public void testDeleteRequest() {
    FileIdentifier id = null;
    DeleteRequest deleteRequest = null;
    List result = null;
    
    // test directory name or path name
    String tmpName = null;
    
    try {
      // test directory is null directory
      tmpName = nullDirName + '/' + "tddir1";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      deleteRequest = new DeleteRequest(id);
      result = sendRequest(deleteRequest);
      // An empty directory is expected to be deleted successfully.
      assertCommonSuccess("testDeleteRequest: test exsit null directory", result);
      
      // test directory is not null directory
      tmpName = nullDirName + '/' + "tddir2";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      deleteRequest = new DeleteRequest(id);
      result = sendRequest(deleteRequest);
      // A directory that still holds tdfile1.txt must not be deleted, so this case expects
      // failure.
      assertCommonFail("testDeleteRequest: test exsit not null directory", result);
      
      // test directory is not existed
      tmpName = nullDirName + '/' + "tddir3";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      deleteRequest = new DeleteRequest(id);
      result = sendRequest(deleteRequest);
      // Deleting a directory that was never created is expected to fail and not to count as
      // already done.
      assertCommonFail("testDeleteRequest: test not exsit directory", result);
      
      // test file is existed
      tmpName = nullDirName + '/' + "tdfile2.txt";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      deleteRequest = new DeleteRequest(id);
      result = sendRequest(deleteRequest);
      // Removes the tdfile2.txt file created by the prepare step.
      assertCommonSuccess("testDeleteRequest: test exsit file", result);
      
      // test file is not existed
      tmpName = nullDirName + '/' + "tdfile3.txt";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      deleteRequest = new DeleteRequest(id);
      result = sendRequest(deleteRequest);
      // tdfile3.txt is never created, so this case expects failure.
      assertCommonFail("testDeleteRequest: test not exsit file", result);
    } catch (Exception e) {
      fail("testDeleteRequest: unexcepted exception thrown");
    }
  }

  
  /**
   * Checks paging and filtering of directory listings; index is the first child to return and
   * maxCount is the most children to return.
   */
  public void testGetChildListRequest() {
    FileIdentifier id = null;
    GetChildListRequest getChildListRequest = null;
    List result = null;
    
    String assertMessage = null;
    
    // "*" matches every child until the last case narrows it.
    String pattern = "*";
    int index = 0;
    int maxCount = 1;
    // Passed unchanged to every listing request in this test.
    short possibleInfo = 20;
    
    try {
      // test directory is not existed
      id = new FileIdentifier(sessionId, (volumeName + nullDirName + '/' + "tgcldir1"), null);
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      // Listing a directory that does not exist is expected to return result 1 in a
      // GetChildListResponse.
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test not exist directory";
      assertNotNull(assertMessage, result);
      assertTrue(assertMessage, result.get(0) instanceof GetChildListResponse);
      assertEquals(assertMessage, 1, ((GetChildListResponse)result.get(0)).getResult());
      
      // test file
      index = 0;
      maxCount = 1;
      id = new FileIdentifier(sessionId, (volumeName + fileName), null);
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test file";
      assertNotNull(assertMessage, result);
      assertTrue(assertMessage, result.get(0) instanceof GetChildListResponse);
      // Listing a plain file such as testdata.txt is also expected to fail.
      assertEquals(assertMessage, 1, ((GetChildListResponse)result.get(0)).getResult());
      
      // test directory, child include file & dir, maxCount = 3
      // with existed file and directory, maxCount=3
      index = 0;
      maxCount = 3;
      id = new FileIdentifier(sessionId, (volumeName + '/'), null);
      // volumeName + '/' gives "Volume1/", which is the root of the mapped tree.
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test directory, child include file & dir";
      assertNotNull(assertMessage, result);
      // No type check precedes this cast, so a wrong response type ends in the generic catch. The
      // case expects the root to hold at least three matching children.
      assertEquals(assertMessage, maxCount, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
      
      // test directory, child include file & dir, index = 1
      // with existed file and directory, maxCount=3
      index = 1;
      maxCount = 3;
      id = new FileIdentifier(sessionId, (volumeName + '/'), null);
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test directory, child include file & dir, index=1";
      assertNotNull(assertMessage, result);
      // Expects 2 with index 1 and maxCount 3; this holds when the root has exactly three
      // children, because skipping the first leaves two.
      assertEquals(assertMessage, maxCount-1, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
      
      // test directory
      // with directory, index<0
      index = -1;
      maxCount = 1;
      id = new FileIdentifier(sessionId, (volumeName + dirName), null);
      // A negative index is expected to be rejected with result 1 and not to be clamped to 0.
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test directory, index<0";
      assertNotNull(assertMessage, result);
      assertTrue(assertMessage, result.get(0) instanceof GetChildListResponse);
      assertEquals(assertMessage, 1, ((GetChildListResponse)result.get(0)).getResult());
      
      // test directory
      // with directory, maxCount<0
      index = 1;
      maxCount = -1;
      id = new FileIdentifier(sessionId, (volumeName + dirName), null);
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      // A negative maxCount is likewise expected to be rejected with result 1.
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test directory, maxCount<0";
      assertNotNull(assertMessage, result);
      assertTrue(assertMessage, result.get(0) instanceof GetChildListResponse);
      assertEquals(assertMessage, 1, ((GetChildListResponse)result.get(0)).getResult());
      
      // test directory
      // with directory, maxCount>max size
      index = 1;
      maxCount = 5;
      id = new FileIdentifier(sessionId, (volumeName + dirName), null);
      // With three children in dir, starting at index 1 leaves two, which is fewer than the five
      // asked for, so the expected size is 2 and not 5.
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test directory, maxCount>max size";
      assertNotNull(assertMessage, result);
      assertEquals(assertMessage, 2, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
      
      // test directory, pattern
      // set pattern
      index = 0;
      maxCount = 3;
      // Only word.doc is expected to match, so exactly one entry comes back even though maxCount
      // allows three.
      pattern = "*.doc";
      id = new FileIdentifier(sessionId, (volumeName + dirName), null);
      getChildListRequest = new GetChildListRequest(id, pattern, index, maxCount, possibleInfo);
      result = sendRequest(getChildListRequest);
      assertMessage = "testGetChildListRequest: test directory, pattern=\"*.doc\"";
      assertNotNull(assertMessage, result);
      // Both this count and the one above depend on dir holding no extra entries, such as
      // tmfile3.txt before testMoveRequest moves it out.
      assertEquals(assertMessage, 1, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
    } catch (Exception e) {
      fail("testGetChildListRequest: unexcepted exception thrown");
    }
  }
  
  /**
   * Each case asks for 10 bytes from offset 0 unless noted, and checks the result code of the
   * GetFileDataResponse.
   */
  public void testGetFileDataRequest() {
    FileIdentifier id = null;
    GetFileDataRequest getFileDataRequest = null; 
    List result = null;
    
    String assertMessage = null;
    
    long fileOffset = 0;
    int size = 10;

    // One empty FileHash is shared by every request in this test.
    FileHash currentHash = new FileHash();
    
    try {
      // test directory
      id = new FileIdentifier(sessionId, (volumeName + nullDirName), null);
      // Reading from a directory is expected to fail with result 1.
      getFileDataRequest = new GetFileDataRequest(id, fileOffset, size, currentHash);
      result = sendRequest(getFileDataRequest);
      assertMessage = "testGetFileDataRequest: test directory";
      assertNotNull(assertMessage, result);
      assertTrue(assertMessage, result.get(0) instanceof GetFileDataResponse);
      assertEquals(assertMessage, 1, ((GetFileDataResponse)result.get(0)).getResult());
      
      // test file, which does not exist
      id = new FileIdentifier(sessionId, (volumeName + nullDirName + '/' + "tgfdfile1.txt"), null);
      getFileDataRequest = new GetFileDataRequest(id, fileOffset, size, currentHash);
      result = sendRequest(getFileDataRequest);
      assertMessage = "testGetFileDataRequest: test file, which does not exist";
      assertNotNull(assertMessage, result);
      assertTrue(assertMessage, result.get(0) instanceof GetFileDataResponse);
      assertEquals(assertMessage, 1, ((GetFileDataResponse)result.get(0)).getResult());
      
      // test file, fileSize==0
      // with existed file, fileSize == 0 bytes
      id = new FileIdentifier(sessionId, (volumeName + dirName + zeroFileName), null);
      getFileDataRequest = new GetFileDataRequest(id, fileOffset, size, currentHash);
      result = sendRequest(getFileDataRequest);
      assertMessage = "testGetFileDataRequest: filesize==0";
      assertNotNull(assertMessage, result);
      assertEquals(assertMessage, 1, ((GetFileDataResponse)result.get(0)).getResult());
      // Asking for 10 bytes of an empty file is expected to report failure (1) while also
      // returning a size of 0.
      assertEquals(assertMessage, 0, ((GetFileDataResponse)result.get(0)).getSize());

      // test file, fileSize>0, correct data
      // with existed file
      id = new FileIdentifier(sessionId, (volumeName + dirName + largeFileName), null);
      // Reads sizelarge10.txt in dir with offset 0 and size 10.
      getFileDataRequest = new GetFileDataRequest(id, fileOffset, size, currentHash);
      result = sendRequest(getFileDataRequest);
      assertMessage = "testGetFileDataRequest: filesize>0";
      assertNotNull(assertMessage, result);
      assertEquals(assertMessage, 0, ((GetFileDataResponse)result.get(0)).getResult());
      // Only checks that a positive number of bytes came back; the bytes themselves are not
      // compared.
      assertTrue(assertMessage, ((GetFileDataResponse)result.get(0)).getSize() > 0);

      // test file, fileOffset<0
      // set fileOffset<0, have existed file
      fileOffset = -1;
      size = 10;
      id = new FileIdentifier(sessionId, (volumeName + dirName + largeFileName), null);
      // Offset -1 on an existing file is expected to be rejected with result 1.
      getFileDataRequest = new GetFileDataRequest(id, fileOffset, size, currentHash);
      result = sendRequest(getFileDataRequest);
      assertMessage = "testGetFileDataRequest: test file, offset<0";
      assertNotNull(assertMessage, result);
      assertEquals(assertMessage, 1, ((GetFileDataResponse)result.get(0)).getResult());

      // test file, size<0
      // set size<0, have existed file
      fileOffset = 0;
      size = -1;
      id = new FileIdentifier(sessionId, (volumeName + dirName + largeFileName), null);
      // Size -1 with offset 0 is expected to be rejected with result 1.
      getFileDataRequest = new GetFileDataRequest(id, fileOffset, size, currentHash);
      result = sendRequest(getFileDataRequest);
      assertMessage = "testGetFileDataRequest: test file, size<0";
      assertNotNull(assertMessage, result);
      assertEquals(assertMessage, 1, ((GetFileDataResponse)result.get(0)).getResult());
    } catch (Exception e) {
      fail("testGetFileDataRequest: unexcepted exception thrown");
    }
  }

  
  /**
   * Creates tmdir1 for the directory rename and tmfile3.txt in dir for the file move; it adds
   * nothing for the case where the target exists.
   */
  public void prepareTestMoveRequest() {
    // test directory name or path name
    String tmpName = null;
    
    try {
      // test 1: directory
      tmpName = nullDirName + '/' + "tmdir1";
      // createDirectory only creates the last element, so nulldir must already exist under
      // pathName.
      createDirectory(pathName + tmpName);
      
      // test 3: correct move (newPathName not exist)
      tmpName = dirName + '/' + "tmfile3.txt";
      createFile(pathName + tmpName);
    } catch (Exception e) {
      // Printed and not rethrown, so a missing source shows up later as a failed move assertion.
      e.printStackTrace();
    }
  }
  
  /**
   * Relies on prepareTestMoveRequest and on sizeequals0.txt existing in dir.
   */
  public void testMoveRequest() {
    FileIdentifier fileId = null;
    MoveRequest moveRequest = null;
    List result = null;
    
    // test directory name or path name
    String tmpName = null;
    
    try {
      // test 1: directory
      fileId = new FileIdentifier(sessionId, (volumeName + nullDirName + '/' + "tmdir1"), null);
      // Renames tmdir1 to tmdir2 within nulldir; tmdir2 must not exist beforehand for success to
      // be expected.
      moveRequest = new MoveRequest(fileId, (volumeName + nullDirName + '/' + "tmdir2"));
      result = sendRequest(moveRequest);
      assertCommonSuccess("testMoveRequest: test directory", result);
      
      // test 2: newPathName exist
      fileId = new FileIdentifier(sessionId, (volumeName + fileName), null);
      moveRequest = new MoveRequest(fileId, (volumeName + dirName + zeroFileName));
      result = sendRequest(moveRequest);
      // The target name is already taken by sizeequals0.txt, so the move must fail and leave that
      // file in place for the file-data test.
      assertCommonFail("testMoveRequest: newPathName exist", result);
      
      // test 3: correct move (newPathName not exist)
	  tmpName = dirName + '/' + "tmfile3.txt";
      fileId = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      // Moves tmfile3.txt from dir into nulldir under the same name; afterwards dir again holds
      // only the three entries the listing test counts.
      moveRequest = new MoveRequest(fileId, (volumeName + nullDirName + '/' + "tmfile3.txt"));
      result = sendRequest(moveRequest);
      assertCommonSuccess("testMoveRequest: newPathName not exist", result);
    } catch (Exception e) {
      fail("testMoveRequest: unexcepted exception thrown");
    }
  }
  
  /**
   * Each request carries 10 bytes of testdata; the cases vary the target and the offsets.
   */
  public void testSetFileDataRequest() {
    FileIdentifier id = null;
    SetFileDataRequest setFileDataRequest = null;
    List result = null;
    
    long fileOffset = 0;
    int size = 10;
    
    // The buffer is sized by the first value of size and is not resized when size later changes to
    // -1.
    byte[] dataBuffer = new byte[size];
    // Copies the first 10 bytes of testdata, which are all 'a'.
    for (int i=0; i<size; i++) dataBuffer[i] = testdata[i];
    
    int bufferOffset = 0;
    
    FileHash currentHash = new FileHash();
    
    try {
      // test directory
      id = new FileIdentifier(sessionId, (volumeName + nullDirName), null);
      // Writing to a directory is expected to fail.
      setFileDataRequest = new SetFileDataRequest(id, fileOffset, size, dataBuffer, currentHash);
      result = sendRequest(setFileDataRequest);
      assertCommonFail("testSetFileDataRequest: test directory", result);
      
      // test not exist file
      id = new FileIdentifier(sessionId, (volumeName + nullDirName + "tsfdfile1.txt"), null);
      setFileDataRequest = new SetFileDataRequest(id, fileOffset, size, dataBuffer, currentHash);
      result = sendRequest(setFileDataRequest);
      assertCommonFail("testSetFileDataRequest: test not exist file", result);
      
      // test exist file
      id = new FileIdentifier(sessionId, (volumeName + fileName), null);
      // The only case that expects success: it asks to write 10 bytes at offset 0 of testdata.txt.
      setFileDataRequest = new SetFileDataRequest(id, fileOffset, size, dataBuffer, currentHash);
      result = sendRequest(setFileDataRequest);
      assertCommonSuccess("testSetFileDataRequest: test exist file", result);
      
      // test, which is exist file, but offset<0 
      fileOffset = -1;
      size = 10;
      id = new FileIdentifier(sessionId, (volumeName + fileName), null);
      // Offset -1 is expected to be rejected even though the file exists.
      setFileDataRequest = new SetFileDataRequest(id, fileOffset, size, dataBuffer, currentHash);
      result = sendRequest(setFileDataRequest);
      assertCommonFail("testSetFileDataRequest: test exist file, offset<0", result);
      
      // test, which is exist file, but size<0 
      fileOffset = 0;
      size = -1;
      id = new FileIdentifier(sessionId, (volumeName + fileName), null);
      // Size -1 with a 10-byte buffer is expected to be rejected.
      setFileDataRequest = new SetFileDataRequest(id, fileOffset, size, dataBuffer, currentHash);
      result = sendRequest(setFileDataRequest);
      assertCommonFail("testSetFileDataRequest: test exist file, size<0", result);
      
      // test, which is exist file, but bufferOffset<0
      fileOffset = 0;
      size = 10;
      bufferOffset = -1;
      id = new FileIdentifier(sessionId, (volumeName + fileName), null);
      // Uses the constructor that takes an explicit buffer offset; the earlier requests use the
      // form without one. Offset -1 is expected to be rejected.
      setFileDataRequest = new SetFileDataRequest(id, fileOffset, size, dataBuffer, bufferOffset, currentHash);
      result = sendRequest(setFileDataRequest);
      assertCommonFail("testSetFileDataRequest: test exist file, bufferOffset<0", result);
    } catch (Exception e) {
      fail("testSetFileDataRequest: unexcepted exception thrown");
    }
    
  }

  /**
   * Creates tsfifile1.txt in nulldir and fills it with the 40 test bytes for the set-info test.
   */
  public void prepareTestSetFileInfoRequest() {
    // test directory name or path name
    String tmpName = null;
    
    try {
      // correct set
      tmpName = nullDirName + '/' + "tsfifile1.txt";

      // createFile returns the File, which writeFile then fills from position 0.
      writeFile(createFile(pathName + tmpName), testdata);
      
      // error set (prepare nothing)
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends file attributes as a list of "name=value" strings and checks that settable ones succeed
   * and the others fail.
   */
  public void testSetFileInfoRequest() {
    FileIdentifier fileId = null;
    SetFileInfoRequest setFileInfoRequest = null;
    List result = null;

		// test directory name or path name
		String tmpName = null;

		try {

			// correct set
			tmpName = nullDirName + '/' + "tsfifile1.txt";

			// format: <infoname>=<infovalue>
			String date = new Long((new Date()).getTime()).toString();
			// The time string is Date.getTime() in decimal, the number of milliseconds since the
			// epoch, and the same value is used for all three timestamps.
			ArrayList fileInfo = new ArrayList();
			fileInfo.add("createdTime=" + date);
			fileInfo.add("accessTime=" + date);
			fileInfo.add("modifiedTime=" + date);

			// Flags are sent as the strings "true", in the same name=value form as the times.
			fileInfo.add("readOnly=true");
			fileInfo.add("hidden=true");
			fileInfo.add("archive=true");
			fileInfo.add("system=true");

			fileId = new FileIdentifier(sessionId, (volumeName + tmpName), null);
			// Requires tsfifile1.txt from prepareTestSetFileInfoRequest.
			setFileInfoRequest = new SetFileInfoRequest(fileId, fileInfo);
			result = sendRequest(setFileInfoRequest);
			assertCommonSuccess("testSetFileInfoRequest: test correct set", result);
			
			// error set (retun commonFail.)
			fileInfo = new ArrayList();
			// These describe the kind, size and child count of the entry, and a request to set
			// them is expected to fail as a whole.
			fileInfo.add("isDirectory=true");
			fileInfo.add("size=10");
			fileInfo.add("childCount=10");

			fileId = new FileIdentifier(sessionId, (volumeName + tmpName), null);
			setFileInfoRequest = new SetFileInfoRequest(fileId, fileInfo);
			result = sendRequest(setFileInfoRequest);
			// Sent to the same file, which the first request has just marked readOnly and hidden.
			assertCommonFail("testSetFileInfoRequest: test error set", result);
		} catch (Exception e) {
			fail("testSetFileInfoRequest: unexcepted exception thrown");
		}

	}
	
  /**
   * Creates four separate 40-byte files, one for each truncate size, so that no case starts from a
   * file already changed by another.
   */
  public void prepareTestTruncateFileRequest() {
    // test directory name or path name
    String tmpName = null;
    
    try {
      // return true in desiredSize = 0 
      tmpName = nullDirName + '/' + "ttffile2.txt";
      // Each file is new and receives all 40 bytes, so each starts exactly as long as testdata.
      writeFile(createFile(pathName + tmpName), testdata);
      
      // return true in testdata.length > disiredSize  
      tmpName = nullDirName + '/' + "ttffile3.txt";
      writeFile(createFile(pathName + tmpName), testdata);
      
      // return true in testdata.length = disiredSize  
      tmpName = nullDirName + '/' + "ttffile4.txt";
      writeFile(createFile(pathName + tmpName), testdata);
      
      // return true in testdata.length < disiredSize  
      tmpName = nullDirName + '/' + "ttffile5.txt";
      // The file for the grow case is also 40 bytes, so a requested size of 41 is one byte past
      // its end.
      writeFile(createFile(pathName + tmpName), testdata);
      
      // return false in directory and not exist (prepare nothing)
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Relies on the files from prepareTestTruncateFileRequest; ttffile1.txt is never created.
   */
  public void testTruncateFileRequest() {
    FileIdentifier id = null;
    TruncateFileRequest truncateFileRequest = null;
    List result = null;
    
    // test directory name or filename
    String tmpName = null;
    
    // Size 1 is only used for the directory and missing-file cases, which must fail whatever the
    // size is.
    int size = 1;
    
    try {
      // test directory
      id = new FileIdentifier(sessionId, (volumeName + nullDirName), null);
      // Truncating a directory is expected to fail.
      truncateFileRequest = new TruncateFileRequest(id, size);
      result = sendRequest(truncateFileRequest);
      assertCommonFail("testTruncateFileRequest: test directory", result);
      
      // test not existed file  (return false)
      id = new FileIdentifier(sessionId, (volumeName + nullDirName + '/' + "ttffile1.txt"), null);
      truncateFileRequest = new TruncateFileRequest(id, size);
      result = sendRequest(truncateFileRequest);
      assertCommonFail("testTruncateFileRequest: test file not exist", result);
      
      // return true in desiredSize = 0 
      // test that desiredSize is 0
      size = 0;
      tmpName = nullDirName + '/' + "ttffile2.txt";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      truncateFileRequest = new TruncateFileRequest(id, size);
      result = sendRequest(truncateFileRequest);
      // Truncating to 0 is expected to succeed and empty ttffile2.txt.
      assertCommonSuccess("testTruncateFileRequest: test file, size=0", result);

      // return true in testdata.length > disiredSize  
      // test desiredSize < filesize
      size = testdata.length - 1;
      // 40 - 1 = 39, so this case shortens the file by one byte.
      tmpName = nullDirName + '/' + "ttffile3.txt";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      truncateFileRequest = new TruncateFileRequest(id, size);
      result = sendRequest(truncateFileRequest);
      // Expects success when the file shrinks from 40 to 39 bytes.
      assertCommonSuccess("testTruncateFileRequest: test file, size<filesize", result);
      
      // return true in testdata.length = disiredSize  
      // test desiredSize == filesize
      size = testdata.length;
      // Asking for the current length, 40, is expected to succeed as a no-op size.
      tmpName = nullDirName + '/' + "ttffile4.txt";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      truncateFileRequest = new TruncateFileRequest(id, size);
      result = sendRequest(truncateFileRequest);
      assertCommonSuccess("testTruncateFileRequest: test file, size==filesize", result);
      
      // return true in testdata.length < disiredSize  
      // test desiredSize > filesize
      size = testdata.length + 1;
      // 40 + 1 = 41, so this case asks the file to grow by one byte.
      tmpName = nullDirName + '/' + "ttffile5.txt";
      id = new FileIdentifier(sessionId, (volumeName + tmpName), null);
      truncateFileRequest = new TruncateFileRequest(id, size);
      result = sendRequest(truncateFileRequest);
      // Expects success even though the requested size exceeds the current size.
      assertCommonSuccess("testTruncateFileRequest: test file, size>filesize", result);
    } catch (Exception e) {
      fail("testTruncateFileRequest: unexcepted exception thrown");
    }
  }
  
}
