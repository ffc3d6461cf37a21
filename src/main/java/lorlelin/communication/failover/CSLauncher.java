/*
 * Runs a connection server process together with a control listener on localhost port 3333, which
 * other local processes use to query or stop it. main takes the server ID, and start launches the
 * listener thread and then the servers. The listener answers STATUS with the ID, ends a session on
 * QUIT, and on KILL stops accepting and exits the JVM. The static killLauncher and
 * getRunningConnectionServerId are the client side of that line protocol, and eventGenerated logs
 * how the listener thread ended.
 */
package lorlelin.communication.failover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;

import lorlelin.communication.oasis.server.DiscoveryServer;
import lorlelin.communication.server.Server;
import lorlelin.communication.server.CanWorkaround;

public class CSLauncher
    implements GenericEventListener {

  private final static int LAUNCHERPORT = 3333;
  private final static String KILLCOMMAND = "KILL";
  private final static String STATUSCOMMAND = "STATUS";
  private final static String QUITCOMMAND = "QUIT";
  private static Log log = LogFactory.getLog(CSLauncher.class);
  /**
   * Set from the command line before start and reported in STATUS replies.
   */
  private int serverId;

  private WorkThread monitorThread;

  public CSLauncher() throws WrappedException {
    init();
  }

  /**
   * Sends KILL without reading the two greeting lines; errors, such as no listener on the port,
   * are only logged.
   */
  public static void killLauncher() {
    try {
      Socket clientSocket = new Socket("localhost", LAUNCHERPORT);
      PrintWriter pw = new PrintWriter(clientSocket.getOutputStream());
      pw.println(KILLCOMMAND);
      pw.flush();
      clientSocket.close();
    }
    catch (UnknownHostException ex) {
      CSLauncher.log.error(ex);
    }
    catch (IOException ex) {
      CSLauncher.log.error(ex);
    }
  }

  /**
   * Returns -1 when no listener accepts the connection or the reply holds no bracketed ID.
   */
  public static long getRunningConnectionServerId() {
    long connectionServerId = -1;
    try {
      Socket clientSocket = new Socket("localhost", LAUNCHERPORT);
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(clientSocket.
                                getInputStream()));
      // Skips the two greeting lines the listener writes on accept, before STATUS is sent.
      String returnLine = reader.readLine();
      returnLine = reader.readLine();
      PrintWriter pw = new PrintWriter(clientSocket.getOutputStream());
      pw.println(STATUSCOMMAND);
      pw.flush();
      returnLine = reader.readLine();
      int start = returnLine.indexOf("[");
      int end = returnLine.indexOf("]");
      CSLauncher.log.info("CSLauncher status '" + returnLine + "'");
      if (start > -1 && end > -1) {
        // For the reply "CS [7] up", start is 3 and end is 5, so substring(4, 5) yields 7.
        long activeCSId = Long.parseLong(returnLine.substring(start + 1, end));
        CSLauncher.log.info("CSLauncher detected existing connection server [" +
                            activeCSId + "]");
        connectionServerId = activeCSId;
      }
      // Closing without QUIT makes the listener's readLine return null, which ends that session.
      clientSocket.close();
    }
    catch (UnknownHostException ex) {
      CSLauncher.log.error(ex);
    }
    catch (IOException ex) {
      CSLauncher.log.info("No existing connection server detected");
    }
    return connectionServerId;
  }

  public int getServerId() {
    return serverId;
  }

  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public void init() throws WrappedException {
    // The work thread is given this object and the name of the method to run, and this object also
    // receives its finish and exception events.
    this.monitorThread = new WorkThread(this, "monitor");
    this.monitorThread.addThreadListener(this);
    this.monitorThread.setName("CSLauncher");
  }

  public void monitor() {
    try {
      final ServerSocket
          serverSocket;
      boolean killServer = false;
      // Binding fails if another launcher already holds the port; the exception is logged and the
      // process then exits below.
      serverSocket = new ServerSocket(LAUNCHERPORT, 50,
                                      InetAddress.getByName("localhost"));
      while (killServer == false) {
        // Serves one client at a time; the next accept happens only after this session ends.
        Socket socket = serverSocket.accept();
        PrintWriter pw = new PrintWriter(socket.getOutputStream());
        pw.println("CSLauncher v1.0");
        pw.println("Waiting for command...");
        pw.flush();
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(socket.
                                  getInputStream()));
        CSLauncher.log.debug(
            "CSLauncher server socket accepted client socket connection...");
        String command;
        // killServer is tested before each read, so no further line is read once KILL arrives;
        // unknown commands are ignored.
        while (killServer == false &&
               ( (command = reader.readLine()) != null)) {
          CSLauncher.log.debug("command = " + command);
          if (command.equals(KILLCOMMAND)) {
            CSLauncher.log.info("CSLauncher killing CS [" + getServerId() +
                                "]");
            killServer = true;
          }
          else if (command.equals(STATUSCOMMAND)) {
            CSLauncher.log.info("CSLauncher detected status request");
            pw.println("CS [" + getServerId() + "] up");
            pw.flush();
          }
          else if (command.equals(QUITCOMMAND)) {
            CSLauncher.log.info("CSLauncher detected quit command");
            break;
          }
        }
        if (socket.isClosed() == false) {
          socket.close();
        }
      }
    }
    catch (Exception ex) {
      CSLauncher.log.error(ex);
    }
    // Reached after KILL or any error in the listener, and ends the whole process, including the
    // servers started in start.
    System.exit(0);
  }

  public void start() {
    // The listener is started before the servers, and if it cannot bind the port its exit also
    // ends whatever the servers have started.
    this.monitorThread.start();
    new Server();
    Server.startServer(this.serverId);
    DiscoveryServer.startServer();
    CanWorkaround canIDFixWorkaround = new CanWorkaround();
    canIDFixWorkaround.start();
  }

  public static void main(String[] args) {
    try {
      CSLauncher launcher = new CSLauncher();
      // Without a non-empty first argument nothing starts and only an error line is printed; a
      // non-numeric argument throws NumberFormatException, which is logged.
      if (args != null && args.length > 0 && args[0] != null &&
          args[0].length() > 0) {
        launcher.setServerId(Integer.parseInt(args[0]));
        launcher.start();
      }
      else {
        System.out.println(
            "ERROR: connection server ID argument not specified");
      }
    }
    catch (NumberFormatException ex) {
      CSLauncher.log.error(ex);
    }
    catch (WrappedException ex) {
      CSLauncher.log.error(ex);
    }

  }

  public void eventGenerated(GenericEvent event) {

    // Events arrive from the work thread registered in init; the type is read from the "EventType"
    // attribute, and other types are ignored.
    String eventType = (String) event.getAttribute("EventType");
    if ("FinishedEvent".equals(eventType)) {
      CSLauncher.log.info(
          "CSLauncher detected monitor thread terminated normally");
    }
    else if ("ExceptionEvent".equals(eventType)) {
      CSLauncher.log.error(
          "CSLauncher detected an error while monitoring, attributesMap = \n" +
          event.getAttributesMap());
      Throwable t = (Throwable) event.getAttribute("Inner Throwable");
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      // The stack trace is written into a string so the whole trace goes into a single log entry.
      t.printStackTrace(printWriter);
      CSLauncher.log.error("CSLauncher providing error stack trace\n" +
                           stringWriter.toString());
    }
  }
}
