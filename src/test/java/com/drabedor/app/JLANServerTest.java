package com.drabedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file server program: it starts from its configuration file and stops on request. */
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
}
