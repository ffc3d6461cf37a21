/*
 * Keeps a shared list of ServerConnectionHandler objects, one per accepted socket, and runs its
 * own thread that prunes finished ones. addConnection wraps a socket in a handler, which starts
 * its own thread, and raises a change flag. Every two seconds the manager thread removes handlers
 * that report isTerminated. When the flag is set, it logs a table of the remaining clients. The
 * list and the flag are only touched inside methods synchronized on this manager, and terminate
 * stops both the loop and every handler.
 */
package lorlelin.communication.databasecentral.server.a;

import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.databasecentral.server.CentralLog;
import lorlelin.communication.databasecentral.server.ServerSettings;

public class ConnectionManager
    implements Runnable {
  private static Log log = LogFactory.getLog(ConnectionManager.class);

  /**
   * Vector of ServerConnectionHandler with initial capacity and growth increment of 128; read and
   * changed only under this manager's lock.
   */
  private Vector handlers = null;
  private boolean keepRunning = true;
  private ServerSettings actionManager = null;
  /**
   * Set when a handler is added or removed, and cleared by the manager thread after it has logged
   * the client table.
   */
  boolean isHandlerChanges = false;

  public ConnectionManager(ServerSettings actionManager) {
    this.actionManager = actionManager;
    handlers = new Vector(128, 128);
    // The thread starts inside the constructor, so run can begin before the caller holds the
    // reference; handlers is already assigned by then.
    new Thread(this, "ConnectionManager").start();
  }

  private synchronized boolean isHandlerChanges() {
    return isHandlerChanges;
  }

  private synchronized void setHandlerChanges(boolean handlerChanges) {
    this.isHandlerChanges = handlerChanges;
  }

  public synchronized void addConnection(Socket socket) {
    // If the handler cannot be built, for example because setting the timeout or opening a stream
    // throws, the trace is printed and the socket is not added to the list.
    try {
      ServerConnectionHandler handlerServer = new ServerConnectionHandler(
          socket, actionManager);
      handlers.addElement(handlerServer);
      log("");
      log("Add Connection: " + handlerServer.getAddress());
      setHandlerChanges(true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Copies into a new array so callers can walk it without holding the manager lock.
   */
  public synchronized ServerConnectionHandler[] getConnections() {
    ServerConnectionHandler[] result = new ServerConnectionHandler[
        handlers.size()];
    for (int i = 0; i < handlers.size(); i++) {
      result[i] = (ServerConnectionHandler) handlers.elementAt(i);
    }
    return result;
  }

  public synchronized void terminate() {
    // The run loop only sees this flag at the top of its next pass, after the current sleep and
    // any pending client-table wait.
    keepRunning = false;
    ServerConnectionHandler serverConnectionHandler = null;
    for (int i = 0; i < handlers.size(); i++) {
      serverConnectionHandler = (ServerConnectionHandler) handlers.elementAt(i);
      serverConnectionHandler.terminate();
    }
  }

  private synchronized boolean isKeepRunning() {
    return keepRunning;
  }

  private synchronized void monitor() {
    ServerConnectionHandler serverConnectionHandler = null;
    for (int i = 0; i < handlers.size(); i++) {
      serverConnectionHandler = (ServerConnectionHandler) handlers.elementAt(i);
      if (serverConnectionHandler.isTerminated() == true) {
        setHandlerChanges(true);
        log("");
        log("Remove Connection: " + serverConnectionHandler.getAddress());
        handlers.removeElementAt(i);
        // Steps back after a removal because later elements shift down one place: with [A,B,C] and
        // B finished at i=1, C moves to index 1, i becomes 0 and the loop's i++ checks index 1
        // again.
        i--;
      }
    }
  }

  public void run() {
    log.info("");
    log.info("Connection Manager Thread Start");
    log.info("");
    while (isKeepRunning() == true) {

      try {
        Thread.currentThread().sleep(2000);
        monitor();
        // printConnection runs on this thread but outside the lock, so pruning pauses for up to
        // eight seconds while it waits.
        if (isHandlerChanges() == true) {
          printConnection();
          setHandlerChanges(false);
        }
      }
      catch (Throwable ex) {
        ex.printStackTrace();
      }
    }
    log.info("Connection Manager Thread Done");
  }

  // Waits up to 8 seconds for all clients to report their application type
  private void printConnection() {
    long now = System.currentTimeMillis();
    ServerConnectionHandler[] handlers = null;
    boolean isPrint = true;
    while (true) {
      if (System.currentTimeMillis() - now >= 8000) {
        break;
      }
      try {
        Thread.currentThread().sleep(500);
      }
      catch (Throwable ex1) {
      }
      ;
      handlers = getConnections();
      if (handlers == null) {
        break;
      }
      // Reset on each pass; a handler's type stays -1 until its thread finishes the opening
      // handshake, so a single -1 means another poll.
      isPrint = true;
      for (int i = 0; i < handlers.length; i++) {
        if (handlers[i].getApplicationType() == -1) {
          isPrint = false;
        }
      }
      if (isPrint == true) {
        break;
      }
    }
    log("");
    logHandlers(handlers);
  }

  /**
   * Public and static so any caller with a handler array can print the same table; a null array
   * prints a NULL line between the two marker lines.
   */
  public static void logHandlers(ServerConnectionHandler[] handlers) {
    log("" + new java.util.Date(System.currentTimeMillis()));
    log("Central Client Information ------------------------------ 0");
    if (handlers == null) {
      log("Handlers: NULL");
      log("Central Client Information ------------------------------ 1");
      return;
    }
    log("Number of Clients: " + handlers.length);
    ServerConnectionHandler handler = null;
    for (int i = 0; i < handlers.length; i++) {
      handler = handlers[i];
      // Numbers below 10 get two spaces after the dot and others one, so "9.  " and "10. " line
      // up.
      if (i + 1 < 10) {
        log((i + 1) + ".  ActionStat: " +
            handler.getActionStatus() +
            ", Address:" + handler.getAddress() +
            ", AppType:" +
            handler.getApplicationType());
      }
      else {
        log((i + 1) + ". ActionStat: " +
            handler.getActionStatus() +
            ", Address:" + handler.getAddress() +
            ", AppType:" +
            handler.getApplicationType());
      }
    }
    log("Central Client Information ------------------------------ 1");
  }

  /**
   * Sends each line both to the commons-logging logger and, timestamped, to the CentralLog message
   * store.
   */
  private static void log(String message) {
    log.info(message);
    CentralLog.get().addMessageWithTimeStamp(message);
  }
}
