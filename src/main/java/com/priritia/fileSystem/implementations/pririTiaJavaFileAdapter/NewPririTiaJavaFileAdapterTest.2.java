package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.b;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.TestUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class NewPririTiaJavaFileAdapterTest extends TestCase {

  private static Logger log = LoggerFactory.getLogger(h.class);

  private static final int TIMEOUT = 16;

  private static final long TIMER_TIMEOUT = 20000;

  private String volumeName = "Volume1";

  private b synchManager;
  private k javaFileAdapter;

  /**
   * Maps a test key to a file path under the root; each path begins with "/".
   */
  private HashMap pathMap = new HashMap();

  private SessionIdentifier sessionId;

  private byte[] testdata;

  protected void setUp() {
    testdata = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".getBytes();

    sessionId = new SessionIdentifier("test", "testuser");
    javaFileAdapter = new k();
    // Volume1 must be mapped to the test root before any request, or the identifiers built in
    // getFileIdentifier would not reach the files prepareFiles creates.
    a_2.getInstance().addMapping(volumeName, TestUtil.ROOTPATH);
    synchManager = new b(javaFileAdapter);
    // The listener is registered before any request is sent through synchManager.
    javaFileAdapter.addFileActionListener(synchManager);

    // open test
    pathMap.put("one_open", "/one_open.txt");
    pathMap.put("one_getdata", "/one_getdata.txt");
    pathMap.put("one_setdata", "/one_setdata.txt");
    pathMap.put("one_truncate", "/one_truncate.txt");
    pathMap.put("one_flush", "/one_flush.txt");
    // test two requests open at the first time, the cache
    // is opened
    pathMap.put("open_setdata", "/open_setdata.txt");
    // test one request is setdata, sleep, the
    // cache is closed
    pathMap.put("setdata_sleep", "/setdata_sleep.txt");
    // open and modify, close and reopen, the cache
    // is opened
    pathMap.put("open_reopen", "/open_reopen.txt");

    prepareFiles();
  }

  private void prepareFiles() {
    // Iteration order does not matter here, since each file is created on its own.
    Iterator iter = pathMap.values().iterator();
    try {
      // first, create the root directory
      TestUtil.createDirectory(null);
      String path = null;
      File file = null;
      while (iter.hasNext()) {
        // then, build file
        path = (String) iter.next();
        file = TestUtil.createFile(path);
        // and fill file
        if (path.indexOf("one_getdata") >= 0 || path.indexOf("one_truncate") >= 0) {
          TestUtil.writeFile(file, testdata);
        }
        if (path.indexOf("one_truncate") >= 0) {
          TestUtil.writeFile(file, testdata);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      fail("prepare test files fail!");
    }
  }

  protected void tearDown() {
    Iterator iter = pathMap.keySet().iterator();
    File tmpFile = null;
    String path = null;
    String key = null;
    while (iter.hasNext()) {
      key = (String) iter.next();
      path = (String) pathMap.get(key);
      tmpFile = new File(TestUtil.ROOTPATH + path);
      if (tmpFile.exists()) {
        // A close is sent before deleting, so no file the test opened stays open after it is
        // removed; files that were never created are skipped.
        closeFile(getFileIdentifier(key));
        tmpFile.delete();
      }
    }
    // Removes the root directory made by createDirectory(null) in prepareFiles, after its files
    // are gone.
    TestUtil.deleteFile(null);
  }

  private void closeFile(FileIdentifier file) {
    CloseRequest request = new CloseRequest(file);
    sendRequest(request);
  }

  private List sendRequest(PririTiaFileAction action) {
    List requests = new ArrayList();
    requests.add(action);
    return sendRequests(requests);
  }

  private List sendRequests(List requests) {
    // Every request list goes through sendAndWait with the same TIMEOUT.
    return synchManager.sendAndWait(requests, TIMEOUT);
  }

  private FileIdentifier getFileIdentifier(String key) {
    String path = (String) pathMap.get(key);
    // Example: key "one_open" gives "/Volume1/one_open.txt", which resolves under
    // TestUtil.ROOTPATH through the mapping added in setUp.
    path = "/" + volumeName + path;
    return new FileIdentifier(sessionId, path);
  }

  private boolean isOkResponses(List responses) {
    boolean ok = true;
    for (int i = 0; i < responses.size(); i++) {
      // a result of 1 marks a failed response
      if (((AbstractResponse) responses.get(i)).getResult() == 1) {
        ok = false;
      }
    }
    return ok;
  }

  public void testOneOpen() {

    long fileOffset = 0;
    int size = 10;
    byte[] dataBuffer = new byte[size];
    // Copies the first 10 bytes of testdata, all 'a', as the data to write.
    for (int i = 0; i < size; i++) {
      dataBuffer[i] = testdata[i];
    }
    FileHash currentHash = new FileHash();

    try {
      List requests = new ArrayList();
      OpenRequest reqOpen = new OpenRequest(getFileIdentifier("one_open"), 1);
      requests.add(reqOpen);
      SetFileDataRequest reqSet = new SetFileDataRequest(getFileIdentifier("one_setdata"),
              fileOffset, size, dataBuffer, currentHash);
      requests.add(reqSet);
      GetFileDataRequest reqGet = new GetFileDataRequest(getFileIdentifier("one_getdata"),
              fileOffset, size, currentHash);
      requests.add(reqGet);
      TruncateFileRequest reqTrun = new TruncateFileRequest(getFileIdentifier("one_truncate"),
              size);
      requests.add(reqTrun);

      ConcurrentHashMap map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      // setUp builds a new adapter for every test, so each test starts with no opened files.
      assertEquals("testOneOpen: before request", 0, map.size());
      List responses = sendRequests(requests);
      assertTrue("testOneOpen: verify responses", isOkResponses(responses));

      String msg = "testOneOpen: verify responses";
      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      // Four requests on four different files leave four entries, so set, get and truncate also
      // add an entry for a file that no open request named.
      assertEquals(msg, 4, map.size());
      assertTrue(msg, map.containsKey(getFileIdentifier("one_open")));
      assertTrue(msg, map.containsKey(getFileIdentifier("one_setdata")));
      assertTrue(msg, map.containsKey(getFileIdentifier("one_getdata")));
      assertTrue(msg, map.containsKey(getFileIdentifier("one_truncate")));

    } catch (Exception e) {
      // Assertion failures are AssertionFailedError, an Error rather than an Exception, so they
      // pass through this catch and report their own message; only other exceptions end up here.
      fail("testOneOpen: unexcepted exception thrown");
    }
  }

  public void testTwoOpen() {

    long fileOffset = 0;
    int size = 10;
    byte[] dataBuffer = new byte[size];
    for (int i = 0; i < size; i++) {
      dataBuffer[i] = testdata[i];
    }
    FileHash currentHash = new FileHash();

    try {

      ConcurrentHashMap map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals("testTwoOpen: before request", 0, map.size());

      OpenRequest reqOpen = new OpenRequest(getFileIdentifier("open_setdata"),
              3);
      List responses = sendRequest(reqOpen);

      String msg = "testTwoOpen open: verify responses";
      assertTrue(msg, isOkResponses(responses));

      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals(msg, 1, map.size());
      assertTrue(msg, map.containsKey(getFileIdentifier("open_setdata")));
      long accessTimeOne = ((g) map.get(getFileIdentifier("open_setdata")))
              .getAccessTime();

      SetFileDataRequest reqSet = new SetFileDataRequest(getFileIdentifier("open_setdata"),
              fileOffset, size, dataBuffer, currentHash);
      responses = sendRequest(reqSet);

      msg = "testTwoOpen setdata: verify responses";
      assertTrue(msg, isOkResponses(responses));

      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      // The size stays at 1 after the second request, so the set reused the entry made by the open
      // instead of adding one.
      assertEquals(msg, 1, map.size());
      assertTrue(msg, map.containsKey(getFileIdentifier("open_setdata")));
      long accessTimeTwo = ((g) map.get(getFileIdentifier("open_setdata")))
              .getAccessTime();
      // The entry's access time must not go backwards when the same open file is used again.
      assertTrue(msg, accessTimeTwo >= accessTimeOne);

    } catch (Exception e) {
      fail("testTwoOpen: unexcepted exception thrown");
    }
  }

  public void testOpenClose() {

    long fileOffset = 0;
    int size = 10;
    byte[] dataBuffer = new byte[size];
    for (int i = 0; i < size; i++) {
      dataBuffer[i] = testdata[i];
    }
    FileHash currentHash = new FileHash();

    try {

      ConcurrentHashMap map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals("testOpenClose: before request", 0, map.size());

      SetFileDataRequest reqSet = new SetFileDataRequest(getFileIdentifier("setdata_sleep"),
              fileOffset, size, dataBuffer, currentHash);
      List responses = sendRequest(reqSet);

      String msg = "testOpenClose setdata: verify responses";
      assertTrue(msg, isOkResponses(responses));

      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals(msg, 1, map.size());
      assertTrue(msg, map.containsKey(getFileIdentifier("setdata_sleep")));
      // The test depends on the entry written above being removed from the opened-file map during
      // this wait with no further request, so this test takes at least two minutes to run.
      Thread.sleep(120000);

      msg = "testOpenClose sleep: verify responses";
      assertTrue(msg, isOkResponses(responses));

      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals(msg, 0, map.size());

    } catch (Exception e) {
      fail("testOpenClose: unexcepted exception thrown");
    }
  }

  public void testOpenModifyReOpen() {

    long fileOffset = 0;
    int size = 10;
    byte[] dataBuffer = new byte[size];
    for (int i = 0; i < size; i++) {
      dataBuffer[i] = testdata[i];
    }
    FileHash currentHash = new FileHash();

    try {

      ConcurrentHashMap map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals("testOpenModifyReOpen: before request", 0, map.size());

      List requests = new ArrayList();
      OpenRequest reqOpen = new OpenRequest(getFileIdentifier("open_reopen"),
              3);
      requests.add(reqOpen);
      SetFileDataRequest reqSet = new SetFileDataRequest(getFileIdentifier("open_reopen"),
              fileOffset, size, dataBuffer, currentHash);
      requests.add(reqSet);
      FlushFileRequest reqFlush = new FlushFileRequest(getFileIdentifier("open_reopen"));
      requests.add(reqFlush);
      List responses = sendRequests(requests);

      String msg = "testOpenModifyReOpen open&modify: verify responses";
      assertTrue(msg, isOkResponses(responses));
      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals(msg, 1, map.size());
      assertTrue(msg, map.containsKey(getFileIdentifier("open_reopen")));

      CloseRequest reqClose = new CloseRequest(getFileIdentifier("open_reopen"));
      responses = sendRequest(reqClose);

      msg = "testOpenModifyReOpen close: verify responses";
      assertTrue(msg, isOkResponses(responses));
      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      // The close must remove the entry, so the reopen below starts from an empty map.
      assertEquals(msg, 0, map.size());

      reqOpen = new OpenRequest(getFileIdentifier("open_reopen"), 1);
      responses = sendRequest(reqOpen);

      msg = "testOpenModifyReOpen reopen: verify responses";
      assertTrue(msg, isOkResponses(responses));
      map = javaFileAdapter.getRequestHandler().getOpenedFileMap();
      assertEquals(msg, 1, map.size());
      assertTrue(msg, map.containsKey(getFileIdentifier("open_reopen")));

    } catch (Exception e) {
      fail("testOpenModifyReOpen: unexcepted exception thrown");
    }
  }

}
