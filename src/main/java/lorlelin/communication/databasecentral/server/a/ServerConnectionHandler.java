/*
 * Serves one client socket on its own thread. It first runs the opening handshake that yields the
 * client's application type, then loops on reads with a 3-second timeout. Each timeout is a tick
 * at which the handler acts on actionStatus, which other threads set through setActionStatus. It
 * sends a heartbeat when idle, pushes database or pool settings, or steps through a two-phase
 * master switch that waits for another thread to set the commit status. A failure sets the error
 * status and stops the loop, after which isTerminated turns true and the socket is closed;
 * ConnectionManager polls isTerminated to drop the handler.
 */
package lorlelin.communication.databasecentral.server.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

import lorlelin.communication.databasecentral.a.a.RunningFlag;
import lorlelin.communication.databasecentral.server.ActionManager;
import lorlelin.communication.databasecentral.server.ServerSettings;

public class ServerConnectionHandler
    implements Runnable, RunningFlag {
  private Socket socket = null;
  private DataInputStream din = null;
  private DataOutputStream dout = null;
  private boolean isTerminated = false;
  private boolean keepRunning = true;
  private int actionStatus = ActionManager.ACTION_STATUS_IDLE;
  /**
   * Stays -1 until the opening handshake returns; ConnectionManager treats -1 as not yet reported,
   * and the value is also the index into the pool settings.
   */
  private int applicationType = -1;
  private ServerSettings actionManager = null;
  /**
   * Milliseconds a read may block before timing out; this is also the tick between pending actions
   * while the client sends nothing.
   */
  private static final int SOCKET_TIMEOUT = 3000;

  public ServerConnectionHandler(Socket socket, ServerSettings actionManager) throws
      Exception {
    socket.setSoTimeout(SOCKET_TIMEOUT);
    din = new DataInputStream(socket.getInputStream());
    dout = new DataOutputStream(socket.getOutputStream());
    this.socket = socket;
    this.actionManager = actionManager;
    // Streams and fields are all set before the thread starts, and any failure here propagates so
    // the caller can skip this socket.
    new Thread(this, "ServerConnectionHandler").start();
  }

  public String getAddress() {
    return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
  }

  /**
   * Only clears the flag; the worker thread notices it at its next loop check, after a read
   * returns or times out, and then closes the socket.
   */
  public void terminate() {
    setKeepRunning(false);
  }

  public synchronized int getApplicationType() {
    return applicationType;
  }

  private synchronized void setApplicationType(int applicationType) {
    this.applicationType = applicationType;
  }

  public synchronized void setActionStatus(int actionStatus) {
    this.actionStatus = actionStatus;
  }

  public synchronized int getActionStatus() {
    return actionStatus;
  }

  public synchronized boolean isTerminated() {
    return isTerminated;
  }

  private synchronized void setTerminated(boolean terminated) {
    isTerminated = terminated;
  }

  public synchronized boolean isKeepRunning() {
    return keepRunning;
  }

  private synchronized void setKeepRunning(boolean keepRunning) {
    this.keepRunning = keepRunning;
  }

  /**
   * Each close has its own try so a failure on one stream still lets the others and the socket be
   * closed.
   */
  private void closeConnection() {
    try {
      din.close();
    }
    catch (Throwable ex1) {
    }
    try {
      dout.close();
    }
    catch (Throwable ex2) {
    }
    try {
      socket.close();
    }
    catch (Throwable ex3) {
    }
  }

  private void log(String message) {
    System.out.println(message);
  }

  /***************************************************************************/
  /*                  Perform Modification to a user-client                  */
  /***************************************************************************/

  private boolean performMasterSwitch() {
    // Two phases: the database setting goes out with command 20002 and the reply must be 10001.
    // The handler then parks in READY_DONE until another thread sets COMMIT, and only then sends
    // 20003 and expects 10003. Any mismatch returns false, and the caller sets ERROR.
    log("performMasterSwitch client: " + getAddress() + " - start");
    lorlelin.communication.databasecentral.a.DatabaseConfig setting =
        actionManager.getDatabaseSetting();
    /**********************    Stage 1 : prepare     **************************/
    setActionStatus(ActionManager.ACTION_STATUS_MASTER_SWITCH_READY_PERFORM);
    boolean status = modifyClientState(20002, setting,
                                       10001);
    if (status == false) {
      return false;
    }
    /**********************    Stage 2 : ready      ***************************/
    setActionStatus(ActionManager.ACTION_STATUS_MASTER_SWITCH_READY_DONE);
    log("performMasterSwitch client: " + getAddress() +
        " - ready - wait for commit");
    // waitForStatus also returns when the handler is told to stop, so the status is checked again
    // here rather than assumed.
    waitForStatus(ActionManager.ACTION_STATUS_MASTER_SWITCH_COMMIT);
    if (getActionStatus() != ActionManager.ACTION_STATUS_MASTER_SWITCH_COMMIT) {
      return false;
    }
    /**********************    Stage 3 : commit     ***************************/
    setActionStatus(ActionManager.ACTION_STATUS_MASTER_SWITCH_COMMIT_PERFORM);
    status = modifyClientState(20003,
                               null,
                               10003);
    if (status == false) {
      return false;
    }
    /**********************    Stage 4 : done       ***************************/
    setActionStatus(ActionManager.ACTION_STATUS_MASTER_SWITCH_COMMIT_DONE);
    log("performMasterSwitch client: " + getAddress() + " - commit - done");
    // Returning the run flag makes a terminate during the switch count as a failure, so the status
    // becomes ERROR.
    return isKeepRunning();
  }

  private boolean performModifyConnectionPoolSetting() {
    try {
      // The settings array is indexed by application type, so a type of -1 or one past the end
      // throws and is caught below as a failure.
      lorlelin.communication.databasecentral.a.ConnectionPoolSettings[] poolSetting =
          actionManager.getConnectionPoolSetting()[
          getApplicationType()];
      // One-way: the settings are written and the status moves to DONE without reading any reply.
      lorlelin.communication.databasecentral.a.a.CommandProtocol.writeCommand(din,
          dout, 20006, poolSetting, this);
      setActionStatus(ActionManager.ACTION_STATUS_MODIFY_CONNECTION_POOL_SETTING_DONE);
    }
    catch (Exception ex) {
      System.out.println("Error in performModifyConnectionPoolSetting: " +
                         ex);
      return false;
    }
    return isKeepRunning();
  }

  private boolean performModifyDatabaseSetting() {
    try {
      lorlelin.communication.databasecentral.a.a.CommandProtocol.writeCommand(din,
          dout, 20005, actionManager.getDatabaseSetting(), this);
      setActionStatus(ActionManager.ACTION_STATUS_MODIFY_DATABASE_SETTING_DONE);
    }
    catch (Exception ex) {
      System.out.println("Error in performModifyDatabaseSetting: " + ex);
      return false;
    }
    return isKeepRunning();
  }

  /**
   * Writes one command and reads exactly one reply; true only when the reply's ID equals
   * commandIDSuccess, while a null reply, a different ID or any exception gives false.
   */
  private boolean modifyClientState(int commandIDToModifyState,
                                    Object payload, int commandIDSuccess) {
    try {
      lorlelin.communication.databasecentral.a.a.CommandProtocol.writeCommand(din,
          dout, commandIDToModifyState, payload, this);
      lorlelin.communication.databasecentral.a.a.CommandPacket result =
          lorlelin.communication.databasecentral.a.a.CommandProtocol.readCommand(din, dout,
          this);
      if (result == null || result.getCommandID() != commandIDSuccess) {
        return false;
      }
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Polls about every 500 ms, checking after the first 150 ms of each cycle; there is no time
   * limit, so it ends only on the wanted status or when the run flag clears.
   */
  private void waitForStatus(int status) {
    while (isKeepRunning() == true) {
      snor(150);
      if (getActionStatus() == status) {
        break;
      }
      snor(350);
    }
  }

  private void snor(int milli) {
    try {
      Thread.currentThread().sleep(milli);
    }
    catch (Throwable ex) {}
  }

  /**
   * Writes command 20004 with no payload and reads no reply, so only a failed write counts as a
   * failed heartbeat.
   */
  private boolean performHeartBeatCheck() {
    try {
      lorlelin.communication.databasecentral.a.a.CommandProtocol.writeCommand(din,
          dout, 20004, null, this);
    }
    catch (Exception ex) {
      System.out.println("Error in performHeartBeatCheck: " + ex);
      return false;
    }
    return true;
  }

  /***************************************************************************/
  /*                                   RUN                                   */
  /***************************************************************************/

  public void run() {
    try {
      // On handshake failure the run flag is cleared so the loop below is skipped, and
      // applicationType stays -1.
      int applicationTypeL =
          lorlelin.communication.databasecentral.a.a.CommandProtocol.serveConnectionInit(
          din, dout, actionManager.getDatabaseSetting(),
          actionManager.getConnectionPoolSetting(), this
          );
      setApplicationType(applicationTypeL);
    }
    catch (Exception ex) {
      System.out.println("Error in serveConnectionInit: " + ex);
      setKeepRunning(false);
    }
    // Read timeouts are used as ticks to perform pending actions
    while (isKeepRunning() == true) {
      try {
        // A read that returns without timing out just loops again; actions run only in the timeout
        // branch, so a client that keeps sending delays them.
        lorlelin.communication.databasecentral.a.a.CommandProtocol.readOverhead(din);
      }
      catch (InterruptedIOException ex) {
        if (getActionStatus() == ActionManager.ACTION_STATUS_MASTER_SWITCH_READY) {
          if (performMasterSwitch() == false) {
            setActionStatus(ActionManager.ACTION_STATUS_ERROR);
          }
        }
        else if (getActionStatus() == ActionManager.ACTION_STATUS_MODIFY_DATABASE_SETTING) {
          if (performModifyDatabaseSetting() == false) {
            setActionStatus(ActionManager.ACTION_STATUS_ERROR);
          }
        }
        else if (getActionStatus() == ActionManager.ACTION_STATUS_MODIFY_CONNECTION_POOL_SETTING) {
          if (performModifyConnectionPoolSetting() == false) {
            setActionStatus(ActionManager.ACTION_STATUS_ERROR);
          }
        }
        else if (getActionStatus() == ActionManager.ACTION_STATUS_IDLE) {
          if (performHeartBeatCheck() == false) {
            setActionStatus(ActionManager.ACTION_STATUS_ERROR);
          }
        }
        // Any step above that set ERROR ends the loop at its next check.
        if (getActionStatus() == ActionManager.ACTION_STATUS_ERROR) {
          terminate();
        }
      }
      catch (Exception ex) {
        // Any other exception from the read ends the handler with the error status.
        terminate();
        setActionStatus(ActionManager.ACTION_STATUS_ERROR);
      }
    }
    // Terminated is set before the socket is closed, so the manager may log the removal while
    // closing is still under way.
    setTerminated(true);
    closeConnection();
  }
}
