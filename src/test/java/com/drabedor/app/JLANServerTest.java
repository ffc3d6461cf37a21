package com.drabedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabedor.server.SrvSession;
import com.drabedor.server.config.ServerConfiguration;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.smb.server.SMBServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file server program (T1): it starts from its configuration file, serves its shares and stops on request. */
public class JLANServerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Records the checkpoints the server passes. */
  static class RecordingServer extends JLANServer {
    final List checkPoints = Collections.synchronizedList(new ArrayList());
    final ByteArrayOutputStream console = new ByteArrayOutputStream();

    protected void checkPoint(PrintStream out, int checkPt) {
      checkPoints.add(new Integer(checkPt));
    }

    protected PrintStream createOutputStream() {
      return new PrintStream(console, true);
    }

    ServerConfiguration config;

    protected ServerConfiguration loadConfiguration(PrintStream console, String[] args) throws Exception {
      return config = super.loadConfiguration(console, args);
    }
  }

  /** Starts the server from the configuration on a thread of its own and waits until it runs. */
  private static Thread startRunning(final RecordingServer server, File config) throws InterruptedException {
    final String[] args = new String[] { config.getPath() };
    Thread thread = new Thread(new Runnable() {
      public void run() {
        server.start(args);
      }
    });
    thread.start();
    waitFor(server.checkPoints, JLANServer.CheckPointRunning);
    return thread;
  }

  private static void waitFor(List checkPoints, int checkPoint) throws InterruptedException {
    for (int i = 0; i < 100 && !checkPoints.contains(new Integer(checkPoint)); i++)
      Thread.sleep(50);
  }

  @Test
  public void startsFromItsConfigurationAndStopsOnRequest() throws Exception {
    File config = folder.newFile("jlanserver.xml");
    FileWriter writer = new FileWriter(config);
    writer.write("<jlanserver><SMB><host name=\"TESTSRV\"/></SMB><shares/></jlanserver>");
    writer.close();

    RecordingServer server = new RecordingServer();
    Thread thread = startRunning(server, config);
    assertTrue(server.checkPoints.contains(new Integer(JLANServer.CheckPointCreateSMBServer)));
    assertTrue(server.checkPoints.contains(new Integer(JLANServer.CheckPointServersStarted)));
    assertTrue(thread.isAlive());

    JLANServer.shutdownServer(null);
    thread.join(5000);
    assertFalse(thread.isAlive());
    assertEquals(new Integer(JLANServer.CheckPointFinished),
        server.checkPoints.get(server.checkPoints.size() - 1));
    assertTrue(server.checkPoints.contains(new Integer(JLANServer.CheckPointServersStopped)));
  }

  @Test
  public void missingConfigurationEndsTheStartWithAnError() {
    RecordingServer server = new RecordingServer();
    server.start(new String[] { new File(folder.getRoot(), "none.xml").getPath() });
    assertTrue(server.console.toString().indexOf("Failed to load server configuration") >= 0);
    assertFalse(server.checkPoints.contains(new Integer(JLANServer.CheckPointServersStart)));
    assertTrue(JLANServer.m_shutdown);
  }

  @Test
  public void theShippedShareServesItsFolderToASession() throws Exception {
    File shared = folder.newFolder("shared");
    FileWriter note = new FileWriter(new File(shared, "note.txt"));
    note.write("on the share");
    note.close();
    String shipped = new String(Files.readAllBytes(Paths.get(getClass().getResource("/jlanserver.xml").toURI())), "UTF-8");
    File config = folder.newFile("jlanserver.xml");
    FileWriter writer = new FileWriter(config);
    writer.write(shipped.replace("<LocalPath>shared</LocalPath>", "<LocalPath>" + shared.getPath() + "</LocalPath>"));
    writer.close();

    RecordingServer server = new RecordingServer();
    Thread thread = startRunning(server, config);
    try {
      SMBServer smb = (SMBServer) server.config.getServer(0);
      SrvSession session = smb.openSession("client");
      TreeConnection tree = smb.connectTree(session, "SHARED");
      DiskInterface driver = tree.getInterface();

      SearchContext search = driver.startSearch(session, tree, "\\*", 0);
      FileInfo info = new FileInfo();
      assertTrue(search.nextFileInfo(info));
      assertEquals("note.txt", info.getFileName());
      assertFalse(search.hasMoreFiles());

      NetworkFile file = driver.openFile(session, tree, new FileOpenParams("\\note.txt", 0, 0, 0));
      byte[] read = new byte[64];
      int length = driver.readFile(session, tree, file, read, 0, read.length, 0);
      driver.closeFile(session, tree, file);
      assertEquals("on the share", new String(read, 0, length, "UTF-8"));
    } finally {
      JLANServer.shutdownServer(null);
      thread.join(5000);
    }
  }
}
