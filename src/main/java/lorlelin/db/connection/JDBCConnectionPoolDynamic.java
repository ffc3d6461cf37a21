/*
 * Extends BasicConnectionPool with a runtime database switch done in two background steps.
 * getReadyToSwitch starts a Worker that pauses reaping and drains the pool until
 * getConnectionCount reaches zero. It destroys only idle connections once a second at first, and
 * every connection once maximumTime milliseconds have passed. performSwitch starts a Worker that
 * sets the new URL and credentials, applies a ConnectionPoolSettings, creates the minimum
 * connections and resumes reaping. The reaper stays paused from construction until a settings
 * change or a completed switch, and isWorkerRunning tells callers whether the latest Worker has
 * finished.
 */
package lorlelin.db.connection;

import java.sql.Connection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JDBCConnectionPoolDynamic extends BasicConnectionPool
{
    private static Log log = LogFactory.getLog(JDBCConnectionPoolDynamic.class);

    /**
     * Most recently started Worker; each getReadyToSwitch or performSwitch call replaces it
     * without waiting for the previous one, so isWorkerRunning reports only the latest.
     */
    private Worker worker = null;
    
    public JDBCConnectionPoolDynamic(String a_poolName)
    {
        super(a_poolName);
        // Replaces the inherited unit list with one that starts at capacity 10 and grows by 10, so
        // an eleventh unit grows it to 20.
        connectionUnits = new Vector(10, 10);
        // Paused before startReaper so the reaper starts idle; it resumes only through
        // modifyConnectonPoolSettings or a finished performSwitch.
        setPausedReap(true);
        startReaper();
    }

    /**
     * Apply new pool settings while the reaper is paused.
     *
     * @param poolSetting  The new settings of the pool
     */
    public synchronized void modifyConnectonPoolSettings( 
            lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolSetting ) {
        System.out.println("*** PropertyImplementer: modifyConnectionPoolSetting pool: " + poolName );
        // pause the reaper while the settings change
        setPausedReap(true);
        modifyConnectonPoolSettingsInternal( poolSetting );
        // Runs even when the update fails, because the internal method catches every Throwable; it
        // also unpauses a pool that getReadyToSwitch had paused.
        setPausedReap(false);
    }
    
    /**
     * Copy the pool settings into this pool and load the driver
     * class the first time.
     *
     * @param poolSetting  The new settings of the pool
     */
    private void modifyConnectonPoolSettingsInternal( 
            lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolSetting ) {
        // update vars
        try
        {
            // Fields are copied one by one, so a Throwable part way leaves earlier fields updated
            // and later ones unchanged, and the error is only printed.
            minConnections       = poolSetting.getConnectionCountMin();
            maxConnections       = poolSetting.getConnectionCountMax();
            reaperFileName       = poolSetting.getTraceOutputFile();
            maxConnectionTime    = poolSetting.getConnectionTimeMax();
            reaperInterval       = poolSetting.getReaperInterval();
            verificationInterval = poolSetting.getVerificationInterval();
            maximumUnusedTime    = poolSetting.getMaximumUnusedTime();
            maxUsagesBeforeRenewal = poolSetting.getMaxUsagesBeforeRenewal();
            statManager.logInterval = poolSetting.getLogInterval();
            doStackTrace = poolSetting.isTraceEnable();
            // isDriverLoaded is set only after loadDriverClass returns normally, so a load that
            // throws is tried again on the next settings change.
            if ( !isDriverLoaded ) {
                loadDriverClass ( poolSetting.getDriver() ); 
                isDriverLoaded = true;
            }
            
            if (doVerbose) {
                System.out.println("Opening pool with " + minConnections +
                        " to " + maxConnections + " connections...");
            }
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; the draining runs on the Worker's thread, and maximumTime is in
     * milliseconds, compared with System.currentTimeMillis differences.
     */
    public void getReadyToSwitch( int maximumTime ) {
        System.out.println( "*** PropertyImplementer: gerReadyToSwitch (STEP 1) pool" + poolName + ": " + maximumTime );
        worker = new Worker( Worker.GET_READY_TO_SWITCH, this, null, null,null, null, maximumTime );
    }

    /**
     * Second step of a switch; if the URL, user name, password or settings is null, the Worker
     * starts no thread and isWorkerRunning returns false.
     */
    public void performSwitch( String databaseURL, String userName, String password,
            lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolSetting, 
            int maximumTime ) {
        System.out.println( "*** PropertyImplementer: performSwitch (STEP 2) pool" + poolName + ": " + maximumTime );
        worker = new Worker( Worker.PERFORM_SWITCH, this, 
                databaseURL, userName, password,poolSetting, maximumTime );
    }

    public boolean isWorkerRunning() {
        if ( worker == null )
            return false;
        
        return worker.isRunning();
    }
    
    /**
     * True only when getConnectionUnit returns a unit for conn.
     */
    public boolean isConnectionSupported( Connection conn ) {
        BasicConnectionPool.ConnectionUnit connectionUnit = 
            getConnectionUnit( conn );

        if ( connectionUnit != null )
            return true;
        
        return false;
    }
    
    /**
     * Under the pool's lock, claims every idle unit by marking it in use before returning it, so
     * the drain can destroy these units after the lock is released.
     */
    private synchronized Vector getUnusedConnections() {
        Vector result = new Vector();
        for (int i = 0; i < connectionUnits.size(); i++)
         {
            BasicConnectionPool.ConnectionUnit connectionUnit = 
                (BasicConnectionPool.ConnectionUnit) connectionUnits.elementAt(i);

            if (connectionUnit.isInUse == false)
            {
                markUsedConnectionUnit( connectionUnit, true);
                result.addElement( connectionUnit );
            }       
         }
        return result;
    }

    /**
     * Returns a copy, so callers can destroy units while iterating without holding the lock and
     * without the list they walk changing.
     */
    public synchronized Vector getAllConnections() {
        Vector result = new Vector();
        for (int i = 0; i < connectionUnits.size(); i++)
         {
            result.addElement( (BasicConnectionPool.ConnectionUnit) 
                    connectionUnits.elementAt(i) );
         }
        return result;
    }

    /**
     * Destroys every unit, whether in use or idle; a failure on one unit is swallowed so the
     * remaining units are still destroyed.
     */
    public void closeAllConnections() {
        Vector connections = getAllConnections();
        log.info("---> JDBCConnectionPoolDynamic.java::closeAllConnections() connections.size() = " + connections.size() );
        for (int i = 0; i < connections.size(); i++)
        {
            log.info("---> JDBCConnectionPoolDynamic.java::closeAllConnections() DESTROYING ConnectionUnit [" + i + "]" );
            BasicConnectionPool.ConnectionUnit connectionUnit = (BasicConnectionPool.ConnectionUnit) connections.elementAt(i);
            try {
               destroyConnectionUnit(connectionUnit);
            } catch (Throwable t) {
            }             
        }       
    }

    /**
     * Repeats until getConnectionCount is zero. Before the deadline each pass destroys only idle
     * units and then sleeps one second; after it, each pass destroys all units with no sleep. With
     * maximumTime 3000, passes at about 0, 1 and 2 seconds take idle units only, and the pass
     * after about 3 seconds takes the rest.
     */
    private void getReadyToSwitchInternal( int maximumTime ) {
        Vector connections = null;
        BasicConnectionPool.ConnectionUnit connectionUnit = null;
        long starttime = System.currentTimeMillis();
        long elapsed = 0;
        while ( getConnectionCount() > 0 ) {
            try {
               elapsed = System.currentTimeMillis() - starttime;
               if ( elapsed < maximumTime ) {    
                   System.out.println("getReadyToSwitchInternal 10 " + poolName + ": closing existing connection, elapsed:" + elapsed + " max:" + maximumTime );
                   connections = getUnusedConnections();
                   for (int i = 0; i < connections.size(); i++)
                   {
                       System.out.println("getReadyToSwitchInternal 20 " + poolName + ": closing existing connection: " + (i) );
                      connectionUnit = (BasicConnectionPool.ConnectionUnit) connections.elementAt(i);
                      try {
                         destroyConnectionUnit(connectionUnit);
                      } catch (Throwable t) {
                      }       
                      System.out.println("getReadyToSwitchInternal 30 " + poolName + ": closing existing connection: " + (i) );
                   }          
                   Thread.sleep( 1000 );
               }               
               else {
                   System.out.println("getReadyToSwitchInternal 40 " + poolName + ": closing existing connection, elapsed:" + elapsed  + " max:" + maximumTime );
                   connections = getAllConnections();
                   for (int i = 0; i < connections.size(); i++)
                   {
                       System.out.println("getReadyToSwitchInternal 50 " + poolName + ": closing existing connection: " + (i) );
                      connectionUnit = (BasicConnectionPool.ConnectionUnit) connections.elementAt(i);
                      try {
                         destroyConnectionUnit(connectionUnit);
                      } catch (Throwable t) {
                      }       
                      System.out.println("getReadyToSwitchInternal 60 " + poolName + ": closing existing connection: " + (i) );
                   }          
               }
            } catch ( Throwable e ) {
                // An error ends only the current pass; the while condition is checked again and
                // draining continues.
                System.out.println("Error in getReadyToSwitchInternal: " + e );
                e.printStackTrace();                
            }
        }
    }

    /**
     * maximumTime is used here only in the log lines.
     */
    private void performSwitchInternal( String databaseURL, String userNameL, 
            String passwordL, 
            lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolSetting, 
            int maximumTime ) {
        try {
            // Target and credentials change before the settings and before
            // createMinimumConnections, so that call runs only after every new value is in place.
            dbIdentifier = databaseURL;
            username     = userNameL;
            password     = passwordL;
            long startTime = System.currentTimeMillis();
            System.out.println("performSwitchInternal 10 " + poolName + ": " +  " max:" + maximumTime );
            modifyConnectonPoolSettingsInternal( poolSetting );
            createMinimumConnections();
            System.out.println("performSwitchInternal 20 " + poolName + ": " +  "elapsed: " + (System.currentTimeMillis() - startTime)  + " max:" + maximumTime );
        } catch ( Throwable e ) {
            // Failures are printed and swallowed, so the Worker still resumes reaping after a
            // failed switch.
            System.out.println("Error in performSwitchInternal: " + e );
            e.printStackTrace();            
        }    
    }




    /**
     * Runs one switch step on its own thread, which its constructor starts; isRunning is true from
     * just before that start until run finishes.
     */
    private class Worker implements Runnable {
      private final static int GET_READY_TO_SWITCH = 0;
      private final static int PERFORM_SWITCH      = 1;
      
      private int action                           = -1;
      private JDBCConnectionPoolDynamic connPool   = null;
      private String databaseURL                   = null;
      private String userName                     = null;
      private String password                     = null;
      private lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolSetting = null;
      private int maximumTime                      = 0;
      private boolean isRunning                    = false;
      
      private Worker( int action, JDBCConnectionPoolDynamic connPool, 
              String databaseURL,
              String userName,
              String password,
              lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolSetting,
              int maximumTime ) {
         // An unknown action, or a PERFORM_SWITCH with a null argument, returns before the thread
         // starts, leaving action at -1 and isRunning false.
         switch ( action ) {    
            case GET_READY_TO_SWITCH:
               break;
            case PERFORM_SWITCH:
               if ( databaseURL == null || userName == null || password == null ||
                       poolSetting == null )
                  return;
               this.databaseURL = databaseURL;
               this.userName    = userName;
               this.password    = password;
               this.poolSetting = poolSetting;
               break;
            default:
               return;
         }
         
         this.action = action;
         this.connPool = connPool;
         this.maximumTime = maximumTime;
         // Set before start so that isWorkerRunning already returns true when getReadyToSwitch or
         // performSwitch returns.
         setRunning( true );
         new Thread( this, "JDBCConnectionPoolDynamic:Worker" ).start();
      }
      
      /**
       * Synchronized because the caller's thread reads the flag while the Worker's thread writes
       * it.
       */
      private synchronized boolean isRunning() {
          return isRunning;
      }
      
      private synchronized void setRunning( boolean isRunning ) {
          this.isRunning = isRunning;
      }
      
      public void run() {
         try {
            switch ( action ) {    
               case GET_READY_TO_SWITCH:
                  // Reaping stays paused after the drain until a PERFORM_SWITCH Worker or a
                  // settings change resumes it.
                  connPool.setPausedReap( true );
                  connPool.getReadyToSwitchInternal( maximumTime );                  
                  break;
               case PERFORM_SWITCH:
                  connPool.performSwitchInternal( databaseURL, userName, password, 
                          poolSetting, maximumTime );
                  connPool.setPausedReap( false );
                  break;
               default:
                  break;
            }
         } catch ( Throwable e ) {
            System.out.println("Error in Worker Worker run: " + e );
            e.printStackTrace();
         }
         
         // Reached after a caught error too, so a failed step still reports as finished.
         setRunning( false );
      }
    }

}
