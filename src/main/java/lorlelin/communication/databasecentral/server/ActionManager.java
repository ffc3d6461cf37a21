/*
 * Receives mode commands through actionMode, stores the given database and pool settings, and
 * drives the matching operation across the connected client handlers obtained from the connection
 * manager. Each client-wide operation follows one pattern: write a request status into every live
 * handler, poll until all report the matching done status or the time limit passes, log a
 * per-client result, then reset them to idle. A master switch runs in two phases around the
 * server-side switch: ready, then commit. setConnectionManager and mode 1, which creates the
 * switch implementer, must come before the other modes, because those modes dereference both.
 */
package lorlelin.communication.databasecentral.server;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.databasecentral.server.a.ServerConnectionHandler;

public class ActionManager implements ServerSettings, ActionExecutor
{
  private static Log log = LogFactory.getLog(ActionManager.class);
  
  /**
   * Written together under the object lock by setDatabaseSetting and read back through the
   * synchronized getters.
   */
  private lorlelin.communication.databasecentral.a.DatabaseConfig databaseSetting = null;
  private lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] poolProperty = null;
  
  private lorlelin.communication.databasecentral.server.a.ConnectionManager connectionManager = null;
  
  /**
   * Request codes are written into handlers by this class; the DONE codes are only read here,
   * never set. ERROR is set only on timeout and keeps a handler out of every later status change
   * and wait.
   */
  public static final int ACTION_STATUS_IDLE = 100;
  public static final int ACTION_STATUS_MASTER_SWITCH_READY = 101;
  public static final int ACTION_STATUS_MASTER_SWITCH_READY_PERFORM = 102;
  public static final int ACTION_STATUS_MASTER_SWITCH_READY_DONE = 103;
  public static final int ACTION_STATUS_MASTER_SWITCH_READY_AND_COMMIT_DONE = 104;
  public static final int ACTION_STATUS_MASTER_SWITCH_COMMIT = 105;
  public static final int ACTION_STATUS_MASTER_SWITCH_COMMIT_PERFORM = 106;
  public static final int ACTION_STATUS_MASTER_SWITCH_COMMIT_DONE = 107;
  public static final int ACTION_STATUS_MODIFY_DATABASE_SETTING = 108;
  public static final int ACTION_STATUS_MODIFY_DATABASE_SETTING_DONE = 109;
  public static final int ACTION_STATUS_MODIFY_CONNECTION_POOL_SETTING = 110;
  public static final int ACTION_STATUS_MODIFY_CONNECTION_POOL_SETTING_DONE = 111;
  public static final int ACTION_STATUS_ERROR = 200;
  
  /**
   * Passed to switchMasterDatabase; the handlers' wait limit is this value plus the offset.
   */
  public static final int MASTER_SWITCH_TIME_OUT = 60000;
  /**
   * Added to MASTER_SWITCH_TIME_OUT for every handler wait, giving 60000 + 30000 = 90000 ms per
   * phase.
   */
  private static final int MASTER_SWITCH_TIME_OUT_OFFSET = 30000;
  
  /**
   * Created only by mode 1, so it stays null until an init command has arrived.
   */
  private SwitchImplementer implementer = null;
  
  public void setConnectionManager(lorlelin.communication.databasecentral.server.a.ConnectionManager pConnectionManager)
  {
    connectionManager = pConnectionManager;
  }
  
  private synchronized void setDatabaseSetting(lorlelin.communication.databasecentral.a.DatabaseConfig pDatabaseSetting, lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] pPoolProperty)
  {
    databaseSetting = pDatabaseSetting;
    poolProperty = pPoolProperty;
  }
  
  public synchronized lorlelin.communication.databasecentral.a.DatabaseConfig getDatabaseSetting()
  {
    return databaseSetting;
  }
  
  /**
   * Copies only the outer array: each row is the same array object held in the stored settings, so
   * a caller replacing a row does not affect this object, but changing a row's elements does.
   */
  public synchronized lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] getConnectionPoolSetting()
  {
    if (poolProperty == null) {
      return (lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][]) null;
    }
    lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] result = new lorlelin.communication.databasecentral.a.ConnectionPoolSettings[poolProperty.length][];
    for (int i = 0; i < result.length; i++) {
      result[i] = poolProperty[i];
    }
    return result;
  }
  
  /**
   * Writes to the commons log only, not the central log, including the database checks at the end.
   */
  private void printStatus()
  {
    ServerConnectionHandler[] handlers = connectionManager.getConnections();
    log.info(new Date(System.currentTimeMillis()));
    log.info("Central Client Information ------------------------------ 0");
    log.info(new StringBuffer().append("Number of Clients: ").append(handlers.length).toString());
    
    ServerConnectionHandler handler = null;
    for (int i = 0; i < handlers.length; i++)
    {
      handler = handlers[i];
      // Numbers below 10 get an extra space so the columns line up, e.g. "9.  ActionStat" and "10.
      // ActionStat".
      if (i + 1 < 10) {
        log.info(new StringBuffer().append(i + 1).append(".  ActionStat: ").append(handler.getActionStatus()).append(", Address:").append(handler.getAddress()).append(", AppType:").append(handler.getApplicationType()).toString());
      } else {
        log.info(new StringBuffer().append(i + 1).append(". ActionStat: ").append(handler.getActionStatus()).append(", Address:").append(handler.getAddress()).append(", AppType:").append(handler.getApplicationType()).toString());
      }
    }
    log.info("Central Client Information ------------------------------ 1");
    
    displayDatabaseStatus(false);
  }
  
  /**
   * Every message goes both to the commons log and, time-stamped, to the central log.
   */
  private void log(String message)
  {
    log.info(message);
    CentralLog.get().addMessageWithTimeStamp(message);
  }
  
  /**
   * Each check has its own try, so a failing master check still lets the slave check run. Catching
   * Throwable also covers a null implementer before mode 1.
   */
  private void displayDatabaseStatus(boolean isLog)
  {
    String message = null;
    
    try
    {
      message = new StringBuffer().append("* Master * Database Status: ").append(implementer.checkMasterDatabaseConnection()).toString();
      if (isLog) {
        log(message);
      } else {
        log.info(message);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    try
    {
      message = new StringBuffer().append("* Slave  * Database Status: ").append(implementer.checkSlaveDatabaseConnection()).toString();
      if (isLog) {
        log(message);
      } else {
        log.info(message);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Mode 0 prints status, 1 initialises, 2 switches master, 3 pushes database settings. Modes of
   * 100000 and above push pool settings. Other values are ignored.
   */
  public void actionMode(int mode, lorlelin.communication.databasecentral.a.DatabaseConfig databaseSetting, lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] poolProperty)
  {
    switch (mode)
    {
    case 0: 
      printStatus();
      break;
    case 1: 
      setDatabaseSetting(databaseSetting, poolProperty);
      // The only place the implementer is built, so a later mode 1 replaces it with one made from
      // the new settings.
      implementer = new SwitchImplementer(databaseSetting);
      // The empty message acts as a visual separator between commands in both logs.
      log("");
      log(new StringBuffer().append("ActionManager...Init -->> ").append(databaseSetting.getMaster()).toString());
      break;
    case 2: 
      setDatabaseSetting(databaseSetting, poolProperty);
      log("");
      log(new StringBuffer().append("ActionManager...Master Switch -->> ").append(databaseSetting.getMaster()).toString());
      
      displayDatabaseStatus(true);
      performMasterSwitch();
      break;
    case 3: 
      setDatabaseSetting(databaseSetting, poolProperty);
      log("");
      log("ActionManager...Database Settings Modified -->>");
      performDatabaseSettingUpdate();
      break;
    default: 
      // modes from 100000 up carry the application type of the pool to update
      if (mode >= 100000)
      {
        // For example mode 100003 yields application type 3, and only clients of type 3 are
        // updated.
        int appType = mode - 100000;
        setDatabaseSetting(databaseSetting, poolProperty);
        log("");
        log(new StringBuffer().append("ActionManager...Connection Pool Property Modified -->> appType:").append(appType).toString());
        performConnectionPoolSettingUpdate(appType);
      }
      break;
    }
  }
  
  /**
   * Selects matching handlers in two passes: the first counts them to size the array exactly, the
   * second fills it. Without clients or matches it returns before any status is touched.
   */
  private void performConnectionPoolSettingUpdate(int applicationType)
  {
    log("performCoonectionPoolSettingUpdate 10: Start");
    

    ServerConnectionHandler[] handlers = connectionManager.getConnections();
    if ((handlers == null) || (handlers.length == 0))
    {
      log("performCoonectionPoolSettingUpdate 20: Done");
      return;
    }
    int counter = 0;
    for (int i = 0; i < handlers.length; i++) {
      if (handlers[i].getApplicationType() == applicationType) {
        counter++;
      }
    }
    if (counter == 0)
    {
      log("performCoonectionPoolSettingUpdate 30: Done");
      return;
    }
    ServerConnectionHandler[] newHandlers = new ServerConnectionHandler[counter];
    counter = 0;
    for (int i = 0; i < handlers.length; i++) {
      if (handlers[i].getApplicationType() == applicationType)
      {
        newHandlers[counter] = handlers[i];
        counter++;
      }
    }
    lorlelin.communication.databasecentral.server.a.ConnectionManager.logHandlers(newHandlers);
    

    log(new StringBuffer().append("performCoonectionPoolSettingUpdate 40: Update Clients: ").append(newHandlers.length).toString());
    setActionStatus(newHandlers, ACTION_STATUS_MODIFY_CONNECTION_POOL_SETTING);
    
    // Blocks the caller for up to 90000 ms; clients that have not reached DONE by then are set to
    // ERROR and terminated.
    waitForHandlersStatus(newHandlers, ACTION_STATUS_MODIFY_CONNECTION_POOL_SETTING_DONE, MASTER_SWITCH_TIME_OUT + MASTER_SWITCH_TIME_OUT_OFFSET);
    
    log(new StringBuffer().append("update client result: ").append(newHandlers.length).toString());
    for (int i = 0; i < newHandlers.length; i++) {
      if (newHandlers[i].getActionStatus() == ACTION_STATUS_MODIFY_CONNECTION_POOL_SETTING_DONE) {
        log(new StringBuffer().append("update: ").append(newHandlers[i].getAddress()).append(" - Success").toString());
      } else {
        log(new StringBuffer().append("update: ").append(newHandlers[i].getAddress()).append(" - Fail").toString());
      }
    }
    // Handlers already in ERROR or terminated are skipped, so only clients still alive return to
    // idle.
    setActionStatus(newHandlers, ACTION_STATUS_IDLE);
    
    log("performCoonectionPoolSettingUpdate 50: Update Clients Done");
    

    log("performCoonectionPoolSettingUpdate 60: Done");
  }
  
  private void performDatabaseSettingUpdate()
  {
    log("performDatabaseSettingUpdate 10: Start");
    // The server-side implementer gets the new settings before any client is asked to update, and
    // does so even when no clients are connected.
    implementer.databaseSettingUpdate(databaseSetting);
    

    ServerConnectionHandler[] handlers = connectionManager.getConnections();
    if ((handlers == null) || (handlers.length <= 0))
    {
      log("performDatabaseSettingUpdate 40: Done");
      return;
    }
    lorlelin.communication.databasecentral.server.a.ConnectionManager.logHandlers(handlers);
    

    log("performDatabaseSettingUpdate 20: Update All Clients");
    setActionStatus(handlers, ACTION_STATUS_MODIFY_DATABASE_SETTING);
    
    waitForHandlersStatus(handlers, ACTION_STATUS_MODIFY_DATABASE_SETTING_DONE, MASTER_SWITCH_TIME_OUT + MASTER_SWITCH_TIME_OUT_OFFSET);
    
    log(new StringBuffer().append("update client result: ").append(handlers.length).toString());
    for (int i = 0; i < handlers.length; i++) {
      if (handlers[i].getActionStatus() == ACTION_STATUS_MODIFY_DATABASE_SETTING_DONE) {
        log(new StringBuffer().append("update: ").append(handlers[i].getAddress()).append(" - Success").toString());
      } else {
        log(new StringBuffer().append("update: ").append(handlers[i].getAddress()).append(" - Fail").toString());
      }
    }
    setActionStatus(handlers, ACTION_STATUS_IDLE);
    
    log("performDatabaseSettingUpdate 30: Update Clients Done");
    

    log("performDatabaseSettingUpdate 40: Done");
  }
  
  /**
   * Phase order: ready the clients, switch the database via the implementer, commit the clients,
   * report, then go idle. Each client phase waits up to 90000 ms.
   */
  private void performMasterSwitch()
  {
    log("performMasterSwitch 10: Start");
    

    ServerConnectionHandler[] handlers = connectionManager.getConnections();
    // With no clients the switch runs directly, and the ready and commit phases are skipped.
    if ((handlers == null) || (handlers.length == 0))
    {
      try
      {
        implementer.switchMasterDatabase(databaseSetting, MASTER_SWITCH_TIME_OUT);
      }
      catch (Exception e)
      {
        log(new StringBuffer().append("Error in performMasterSwitch: ").append(e).toString());
      }
      log("performMasterSwitch 11: Done (No Clients)");
      return;
    }
    lorlelin.communication.databasecentral.server.a.ConnectionManager.logHandlers(handlers);
    

    log("performMasterSwitch 20: Ready");
    setActionStatus(handlers, ACTION_STATUS_MASTER_SWITCH_READY);
    
    waitForHandlersStatus(handlers, ACTION_STATUS_MASTER_SWITCH_READY_DONE, MASTER_SWITCH_TIME_OUT + MASTER_SWITCH_TIME_OUT_OFFSET);
    

    log("performMasterSwitch 21: Ready Done");
    


    log("performMasterSwitch 30: Switch Master Database");
    // The exception is held rather than thrown so the commit phase still runs and every client is
    // released even after a failed switch. The failure is reported only in the result.
    Exception switchException = null;
    try
    {
      implementer.switchMasterDatabase(databaseSetting, MASTER_SWITCH_TIME_OUT);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      switchException = e;
    }
    log("performMasterSwitch 31: Switch Done");
    

    log("performMasterSwitch 40: Commit");
    // A client that missed the ready phase is already ERROR or terminated and is skipped here.
    setActionStatus(handlers, ACTION_STATUS_MASTER_SWITCH_COMMIT);
    
    waitForHandlersStatus(handlers, ACTION_STATUS_MASTER_SWITCH_COMMIT_DONE, MASTER_SWITCH_TIME_OUT + MASTER_SWITCH_TIME_OUT_OFFSET);
    

    log("performMasterSwitch 41: Commit Done");
    

    log("performMasterSwitch 50: Result");
    if (switchException == null) {
      log("  *** Master Switch Success ***");
    } else {
      log(new StringBuffer().append("  *** Master Switch Fail: ").append(switchException).append(" ***").toString());
    }
    printSwitchResult(handlers);
    

    setActionStatus(handlers, ACTION_STATUS_IDLE);
    

    log("performMasterSwitch 60: Done");
  }
  
  private void printSwitchResult(ServerConnectionHandler[] handlers)
  {
    log(new StringBuffer().append("Switch Result: ").append(handlers.length).toString());
    


    String status = "";
    for (int i = 0; i < handlers.length; i++)
    {
      ServerConnectionHandler handler = handlers[i];
      // Only COMMIT_DONE counts as success, so clients forced to ERROR, terminated, or left at
      // another status are reported as failed.
      if (handler.getActionStatus() == ACTION_STATUS_MASTER_SWITCH_COMMIT_DONE) {
        status = "Success";
      } else {
        status = "Fail";
      }
      log(new StringBuffer().append("Client: ").append(handler.getAddress()).append("  >>>  ").append(status).toString());
    }
  }
  
  /**
   * Polls about every 500 ms (150 + 350). The elapsed time is tested before the status, so at
   * 90000 ms roughly 180 checks occur. On timeout the laggards are forced before returning.
   */
  private void waitForHandlersStatus(ServerConnectionHandler[] handlers, int status, int timeout)
  {
    long now = System.currentTimeMillis();
    for (;;)
    {
      sleepQuietly(150);
      if (System.currentTimeMillis() - now > timeout)
      {
        forceHandlerStatus(handlers, status);
        break;
      }
      if (checkHandlerStatus(handlers, status)) {
        break;
      }
      sleepQuietly(350);
    }
  }
  
  private void forceHandlerStatus(ServerConnectionHandler[] handlers, int status)
  {
    ServerConnectionHandler handler = null;
    for (int i = 0; i < handlers.length; i++)
    {
      handler = handlers[i];
      // Handlers that already reached the status are spared, even if they got there just after the
      // deadline.
      if ((!handler.isTerminated()) && (handler.getActionStatus() != ACTION_STATUS_ERROR) && 
        (handler.getActionStatus() != status))
      {
        handler.setActionStatus(ACTION_STATUS_ERROR);
        handler.terminate();
      }
    }
  }
  
  /**
   * Returns true when every handler is terminated, in ERROR or at the status. It stops at the
   * first that is not, and an empty array gives true.
   */
  private boolean checkHandlerStatus(ServerConnectionHandler[] handlers, int status)
  {
    ServerConnectionHandler handler = null;
    boolean isStatusAllSet = true;
    for (int i = 0; i < handlers.length; i++)
    {
      handler = handlers[i];
      if ((!handler.isTerminated()) && (handler.getActionStatus() != ACTION_STATUS_ERROR) && 
        (handler.getActionStatus() != status))
      {
        isStatusAllSet = false;
        break;
      }
    }
    return isStatusAllSet;
  }
  
  private void sleepQuietly(int millis)
  {
    try
    {
      // An interrupt only ends this sleep early. The polling loop then continues as normal.
      Thread.currentThread();Thread.sleep(millis);
    }
    catch (Throwable ignored) {}
  }
  
  private void setActionStatus(ServerConnectionHandler[] handlers, int actionStatus)
  {
    ServerConnectionHandler handler = null;
    for (int i = 0; i < handlers.length; i++)
    {
      handler = handlers[i];
      // Terminated and ERROR handlers are left as they are, so one failure excludes a client from
      // all later phases, including the final reset to idle.
      if ((!handler.isTerminated()) && (handler.getActionStatus() != ACTION_STATUS_ERROR)) {
        handler.setActionStatus(actionStatus);
      }
    }
  }
  
  public void terminate()
  {
    // Before mode 1 there is no implementer, and nothing is stopped.
    if (implementer != null) {
      implementer.terminate();
    }
  }
}
