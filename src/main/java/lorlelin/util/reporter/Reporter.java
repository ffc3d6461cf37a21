package lorlelin.util.reporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;

import lorlelin.util.io.HttpUtil;
import lorlelin.webTop.client.databaseObject.TableSetManager;

/**
 * This class is used to post error reports to the server.
 * Run doReport to let the user approve of the report.
 */
public class Reporter implements Runnable {

  private String username;
  private String message;
  private File[] files;
  private boolean success = false;
  private static String securityServerUrl = null;
  /**
   * Compared with the first byte of the server's response.
   */
  public static final int RETURN_CODE_SUCCESS = 1;
  
  public static void setSecurityServerUrl (String ssUrl) {
    securityServerUrl = ssUrl; 
  }

  /**
   * Counts first, then fills, keeping only existing files in input order. For example, 5 names
   * with 2 existing files give an array of length 2.
   */
  public static File[] getFiles(String[] filenames) {
    int validCount = getValidFileCount(filenames);
    File[] result = new File[validCount];
    int index = 0;
    for (int i=0; i<filenames.length; i++) {
      String filename = filenames[i];
      File file = new File(filename);
      if (file.exists()) {
        result[index++] = file;
      }
      // Once every counted file is placed, the remaining names are not checked.
      if (index == validCount) { //We found the correct amount of files (some may be missing)
        break;
      }
    }
    return result;
  }
  
  public static int getValidFileCount (String[] filenames) {
    int validCount=0;
    for (int i=0; i<filenames.length; i++) {
      String filename = filenames[i];
      File file = new File(filename);
      if (file.exists()) {
        validCount ++;
      }
    }
    return validCount;
  }
  
  
  /**
   *  Zip up the files together with the message into the given stream.
   */
  public static void makeZip(OutputStream outStream, File[] files, String message) {
    // Create a buffer for reading the files
    byte[] buf = new byte[1024];
    try {
      // Create the ZIP file
      ZipOutputStream out = new ZipOutputStream(outStream);
      // Compress the files
      for (int i=0; i<files.length; i++) {
        File file = files[i];
        FileInputStream in = new FileInputStream(file);
        // Add ZIP entry to output stream.
        out.putNextEntry(new ZipEntry(file.getName()));
        // Transfer bytes from the file to the ZIP file
        int len;
        // read returns -1 at end of file.
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        // Complete the entry
        out.closeEntry();
        in.close();
      }
      // Add the message to the zip file
      if (message != null && message.length() > 0) {
        out.putNextEntry(new ZipEntry("UserMessage.txt"));

        byte[] messageBytes = message.getBytes();
        out.write(messageBytes, 0, messageBytes.length);

        // Complete the entry
        out.closeEntry();
      }
      // Complete the ZIP file
      out.close();
    } catch (IOException e) {
      throw new RuntimeException("Could not build the report zip", e);
    }
  }
  
  public static boolean sendZipToServer(String username, byte[] zipData) {
    String encodedUsername;
    try {
      // String.valueOf turns a null username into "null". UTF-8 is always supported on the Java
      // platform.
      encodedUsername = URLEncoder.encode(String.valueOf(username), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      encodedUsername = String.valueOf(username);
    }
    String url =securityServerUrl + "servlet/lorlelin.webTop.server.reporting.ReporterServlet?username="+encodedUsername+ "&nodeID="+TableSetManager.getRootNodeID();
    System.out.println("URL: " + url);
    byte[] resultData = HttpUtil.getPostResult(url, zipData);  
    // A null or empty response counts as failure. Success means the first byte equals
    // RETURN_CODE_SUCCESS.
    if (resultData == null) {
      return false;
    }
    if (resultData.length == 0) { 
      return false;
    } 
    return resultData[0] == RETURN_CODE_SUCCESS;
    
  }

  /**
   * This is the main call for doing the reporter thing.
   * Returns true if the user approved of the report; the report is then
   * sent on a separate thread.
   * Returns false if the user did not approve of the report.
   * @param ownerDialog
   * @param username
   * @return true if the report was approved and sending was started.
   */
  public static boolean doReport(JDialog ownerDialog, String username) {
    // Names are resolved against the current working directory. Missing files are left out.
    String[] filenames = new String[] {"Lorlelin.txt", "logFile.txt", "logFile.txt.1", "logFile.txt.2", "logFile.txt.3"};  
    File[] files = getFiles(filenames);
    ReporterApprovalGui reporterApprovalGui;
    if (ownerDialog != null) {
      reporterApprovalGui = new ReporterApprovalGui(ownerDialog, files);
    } else {
      // With no owner dialog, a new frame that is never shown serves as owner.
      JFrame ownerFrame = new JFrame();
      reporterApprovalGui = new ReporterApprovalGui(ownerFrame, files);
    }

    // The dialog is modal and blocks in its constructor, so the user has already answered here.
    if (reporterApprovalGui.getIsApproved()) {
      // The constructor starts the send thread. The true return means only that the report was
      // approved, not that it was sent.
      new Reporter(username, reporterApprovalGui.getMessage(), files);
      return true;
    }
    return false;
  }

  public void run() {
    try {
      // The initial capacity of 100000 bytes grows as needed.
      ByteArrayOutputStream zipStream = new ByteArrayOutputStream(100000);
      makeZip(zipStream, files, message);
      zipStream.flush();
      byte[] zipData = zipStream.toByteArray();
      System.out.println("Made Zip of size: " + zipData.length);
      success = sendZipToServer(username, zipData);
      System.out.println("Posting to url finished:  success=" +success);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public Reporter(String username, String message, File[] files) {
    this.username = username;
    this.message = message;
    this.files = files;
    // The thread starts inside the constructor, so creating a Reporter sends the report.
    Thread thread = new Thread(this);
    thread.setName("Reporter");
    thread.start();
  }
  
  public static void main(String[] args) {
    String ssUrl = "http://localhost:8080/";
    setSecurityServerUrl(ssUrl);
    boolean isSuccessful = doReport(null, "testuser");
    System.out.println("Report done  success="+isSuccessful);
  }
}
