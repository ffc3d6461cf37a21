/*
 * A JUnit 3 test that makes sure a fixed file exists before each test, sets its access time to now
 * through the native file utility, and prints the time read back. It asserts nothing, so it fails
 * only if a call throws.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.NativeFileHelper;

import java.io.File;
import java.util.Date;

import junit.framework.TestCase;


public class FileAccessTimeTest extends TestCase {
  private String fileName = "C:\\testEDF.txt";

  public FileAccessTimeTest() {
  }
  protected void setUp() throws Exception {
    super.setUp();
    File file = new File(fileName);
    // createNewFile runs only when the file is missing, so an existing file keeps its contents.
    if(!file.exists()) {
      file.createNewFile();
    }
  }
  protected void tearDown() throws Exception {
    super.tearDown();
  }
  public void testGetFileAccessTime() throws Exception {
    NativeFileHelper.getNativeFileUtilityImplementation().setFileAccessTime(fileName, new Date());
    Date date = NativeFileHelper.getNativeFileUtilityImplementation().getFileAccessTime(fileName);
    System.out.println(date);
  }
}
