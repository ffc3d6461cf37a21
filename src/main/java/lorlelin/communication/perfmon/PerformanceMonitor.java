/*
 * Samples performance counters about once a minute on its own thread and writes them to four
 * database tables in a single transaction. Each cycle rereads PerfmonConfig; when monitoring is
 * disabled it only turns the connection provider's display back on and sleeps. Otherwise it asks
 * the optional system provider for statistics and counters, asks the optional connection provider
 * for counters, and hands both results to insertIntoDatabase. Each provider returns a two-element
 * Vector of Vectors: system then process rows, or server then per-connection rows. Set providers
 * before calling start; the loop reads those fields each cycle without synchronization.
 */
package lorlelin.communication.perfmon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import lorlelin.util.ThreadUtil;

public class PerformanceMonitor implements Runnable {

  /**
   * Target length of one sampling cycle, measured from the start of that cycle.
   */
  private static final int MINUTE_MS = 60000;

  // INSERT statements
  private static final String SC_INS = "INSERT INTO PM_SYSTEMCOUNTERS " +
      "(TIMESTAMP, CONNECTIONSERVERID, PCT_PROCESSOR_TIME, MEM_USAGE, BYTES_RECEIVED_PER_SEC, BYTES_SENT_PER_SEC, UPTIME) " +
      " VALUES (?, ?, ?, ?, ?, ?, ?)";
  private static final String PC_INS = "INSERT INTO PM_PROCESSCOUNTERS " +
      "(TIMESTAMP, CONNECTIONSERVERID, PROCESSTYPEID, PCT_PROCESSOR_TIME, MEM_USAGE, VMEM_USAGE, THREAD_COUNT, HANDLE_COUNT, IO_READ_BYTES_PER_SEC, IO_WRITE_BYTES_PER_SEC, ELAPSED_TIME) " +
      " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String CSC_INS = "INSERT INTO PM_CONNECTIONSERVERCOUNTERS " +
      "(TIMESTAMP, CONNECTIONSERVERID, TOTAL_BYTES_RECEIVED, TOTAL_BYTES_SENT, CONNECTION_COUNT, CAN_COUNT, TIME_INTERVAL) " +
      " VALUES (?, ?, ?, ?, ?, ?, ?)";
  private static final String CC_INS = "INSERT INTO PM_CONNECTIONCOUNTERS " +
      "(TIMESTAMP, CONNECTIONSERVERID, CONNECTIONTYPEID, CONNECTIONID, CANID, TIME_INTERVAL, BYTES_RECEIVED, BYTES_SENT) " +
      " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Static, so every instance shares one value: the id given to the most recently constructed
   * PerformanceMonitor.
   */
  private static int connectionServerId = -1;

  private PerfmonProvider systemLevelCountersProvider = null;
  private ConnectionLevelCountersProvider connectionLevelCountersProvider = null;

  public PerformanceMonitor(int id) {
    connectionServerId = id;
  }

  public PerfmonProvider getSystemLevelCountersProvider() {
    return systemLevelCountersProvider;
  }

  public void setSystemLevelCountersProvider(PerfmonProvider provider) {
    systemLevelCountersProvider = provider;
  }

  public ConnectionLevelCountersProvider getConnectionLevelCountersProvider() {
    return connectionLevelCountersProvider;
  }

  public void setConnectionLevelCountersProvider(ConnectionLevelCountersProvider provider) {
    connectionLevelCountersProvider = provider;
  }

  /**
   * Returns immediately; run loops forever on a thread named PerformanceMonitor.
   */
  public void start() {
    new Thread(this, "PerformanceMonitor").start();
  }

  public void run() {

    // systemExecs counts system cycles since the last connection-level cycle, starting at 1;
    // doConnExec tells the connection provider to produce per-connection counters this cycle.
    int systemExecs = 1;
    boolean doConnExec = false;

    while (true) {

      long startTime = 0;
      try {

        /* get configuration properties */
        PerfmonConfig config = new PerfmonConfig();

        // Integer division of the two intervals gives how many cycles make one connection
        // interval. With intervals 5 and 1 the ratio is 5: systemExecs reaches 5 on cycles 5, 10,
        // 15, so those cycles set the flag and the reset below returns the count to 1. A ratio of
        // 0 or 1 sets it every cycle, and a zero system interval throws ArithmeticException into
        // the catch below.
        if (config.getConnectionSamplingInterval() / config.getSystemSamplingInterval() <= systemExecs) {
          doConnExec = true;
        }

        Date dt = new Date();
        startTime = System.currentTimeMillis();

        // This path continues before the counter update and reset below, so systemExecs does not
        // advance and a flag already set above stays set for the next enabled cycle.
        if (config.isPerfMonEnabled() == false) {
          // Let the connection provider display connection information
          if (connectionLevelCountersProvider != null)
            connectionLevelCountersProvider.setDoDisplayConnections(true);

          long sleepTime = MINUTE_MS - (System.currentTimeMillis() - startTime);
          System.out.println("[" + (new Date()) + "]" + " Performance Monitor Disabled. Sleeping ... " + sleepTime + " (ms)");

          ThreadUtil.snore(sleepTime);

          continue;
        }

        /* empty vectors for counters */
        Vector sysLvlCtrs = new Vector();
        Vector connLvlCtrs = new Vector();

        /* generate system level counters */
        if (systemLevelCountersProvider != null) {
          // stats is only the input to genCounters; cleanup runs after the counters have been
          // built from it.
          Vector stats = new Vector();

          // get system statistics
          stats = systemLevelCountersProvider.getSystemStatistics(dt, config);

          // generate system counters from statistics
          sysLvlCtrs = systemLevelCountersProvider.genCounters(dt, connectionServerId, config, stats);

          // let the provider clean up
          systemLevelCountersProvider.cleanup(config);
        }

        /* generate connection level counters */
        if (connectionLevelCountersProvider != null) {
          // Disable connection table display
          connectionLevelCountersProvider.setDoDisplayConnections(false);

          // The flag decides whether this call produces per-connection rows; the fake provider,
          // for example, adds a ConnectionStats only when it is true.
          connLvlCtrs = connectionLevelCountersProvider.genCounters(doConnExec, dt, connectionServerId);
        }

        // The increment runs before the reset, so a cycle that set the flag still ends with
        // systemExecs at 1.
        systemExecs++;

        if (doConnExec) {
          doConnExec = false;
          systemExecs = 1;
        }

        /* insert into database tables */
        int res = 0;
        // Rows are written only when the connection provider returned two vectors; system and
        // process rows go in with them, never alone. Without a connection provider res stays 0 and
        // nothing is written.
        if (sysLvlCtrs.size() == 2 && connLvlCtrs.size() == 2) {

          res = insertIntoDatabase(
              (Vector) sysLvlCtrs.elementAt(0), (Vector) sysLvlCtrs.elementAt(1),
              (Vector) connLvlCtrs.elementAt(0), (Vector) connLvlCtrs.elementAt(1));
        }
        else if (connLvlCtrs.size() == 2) {

          res = insertIntoDatabase(null, null,
                                   (Vector) connLvlCtrs.elementAt(0), (Vector) connLvlCtrs.elementAt(1));
        }

        System.out.println("[" + (new Date()) + "]" + " Performance Monitor Rows Inserted: " + res);

        // wait 1 minute minus elapsed time
        // but check for negative times
        long sleepTime = MINUTE_MS - (System.currentTimeMillis() - startTime);
        // A cycle that took 2,500 ms sleeps 57,500 ms, keeping cycle starts a minute apart; a
        // cycle longer than a minute sleeps a full minute instead.
        if (sleepTime < 0) {
          sleepTime = MINUTE_MS;
        }

        System.out.println("[" + (new Date()) + "]" + " Performance Monitor Sleeping ... " + sleepTime + " (ms)");

        ThreadUtil.snore(sleepTime);
      }
      catch (Exception e) {
        e.printStackTrace();

        // wait 1 minute minus elapsed time
        // but check for negative times
        long sleepTime = MINUTE_MS - (System.currentTimeMillis() - startTime);
        // startTime is still 0 when the failure comes before it is set, such as while reading the
        // configuration, which makes the difference hugely negative; this check turns that into a
        // full minute.
        if (sleepTime < 0) {
          sleepTime = MINUTE_MS;
        }

        System.out.println("[" + (new Date()) + "]" + " Performance Monitor Exception. Sleeping ... " + sleepTime + " (ms)");

        ThreadUtil.snore(sleepTime);
      }
    }
  }

  /**
   * Writes all four row sets on one pooled connection with auto-commit off, so they are committed
   * together, and returns the sum of executeUpdate counts. A null vector skips its table; an empty
   * one prepares the statement but inserts nothing. Each element is cast to the row type of its
   * table, and parameter positions follow the column order of the matching INSERT string.
   */
  private static int insertIntoDatabase(
      Vector scs, Vector pcs, Vector cscs, Vector ccs) {

    Connection conn = null;

    PreparedStatement psSC = null;
    PreparedStatement psPC = null;
    PreparedStatement psCSC = null;
    PreparedStatement psCC = null;

    int res = 0;

    try {
      /* get connection and disable auto commit */
      conn = lorlelin.db.connection.ConnectionPools.getConnection();
      // Without this each executeUpdate would commit on its own, and a later failure could leave
      // only part of the set written.
      conn.setAutoCommit(false);

      /* create and  insert system counters */
      if (scs != null) {
        psSC = conn.prepareStatement(SC_INS);
        for (int i = 0; i < scs.size(); i++) {
          SystemCounters sc = (SystemCounters) scs.elementAt(i);

          // The Date timestamp is converted through its millisecond value into a SQL Timestamp;
          // the other three tables do the same.
          psSC.setTimestamp(1, new Timestamp(sc.getTimestamp().getTime()));
          psSC.setInt(2, sc.getConnectionServerId());
          psSC.setInt(3, sc.getPctProcessorTime());
          psSC.setInt(4, sc.getMemUsage());
          psSC.setInt(5, sc.getBytesReceivedPerSec());
          psSC.setInt(6, sc.getBytesSentPerSec());
          psSC.setInt(7, sc.getUptime());

          res += psSC.executeUpdate();
        }
      }

      /* create and insert process counters */
      if (pcs != null) {
        psPC = conn.prepareStatement(PC_INS);
        for (int i = 0; i < pcs.size(); i++) {
          ProcessCounters pc = (ProcessCounters) pcs.elementAt(i);

          psPC.setTimestamp(1, new Timestamp(pc.getTimestamp().getTime()));
          psPC.setInt(2, pc.getConnectionServerId());
          psPC.setInt(3, pc.getProcessTypeId());
          psPC.setInt(4, pc.getPctProcessorTime());
          psPC.setInt(5, pc.getMemUsage());
          psPC.setInt(6, pc.getVMemUsage());
          psPC.setInt(7, pc.getThreadCount());
          psPC.setInt(8, pc.getHandleCount());
          psPC.setInt(9, pc.getIOReadBytesPerSec());
          psPC.setInt(10, pc.getIOWriteBytesPerSec());
          psPC.setInt(11, pc.getElapsedTime());

          res += psPC.executeUpdate();
        }
      }

      /* create and insert connection server counters */
      if (cscs != null) {
        psCSC = conn.prepareStatement(CSC_INS);
        for (int i1 = 0; i1 < cscs.size(); i1++) {
          ConnectionServerStats csc = (ConnectionServerStats) cscs.elementAt(i1);

          psCSC.setTimestamp(1, new Timestamp(csc.getTimestamp().getTime()));
          psCSC.setInt(2, csc.getConnectionServerId());
          // Byte totals and the interval are bound with setLong here and in the connection rows,
          // unlike the int counters of the system and process tables.
          psCSC.setLong(3, csc.getTotalBytesReceived());
          psCSC.setLong(4, csc.getTotalBytesSent());
          psCSC.setInt(5, csc.getConnectionCount());
          psCSC.setInt(6, csc.getCanCount());
          psCSC.setLong(7, csc.getTimeInterval());

          res += psCSC.executeUpdate();
        }
      }

      /* create and insert connection counters */
      if (ccs != null) {
        psCC = conn.prepareStatement(CC_INS);
        for (int i = 0; i < ccs.size(); i++) {
          ConnectionStats cc = (ConnectionStats) ccs.elementAt(i);

          psCC.setTimestamp(1, new Timestamp(cc.getTimestamp().getTime()));
          psCC.setInt(2, cc.getConnectionServerId());
          psCC.setInt(3, cc.getConnectionTypeId());
          psCC.setInt(4, cc.getConnectionId());
          psCC.setInt(5, cc.getCanId());
          psCC.setLong(6, cc.getTimeInterval());
          psCC.setLong(7, cc.getBytesReceived());
          psCC.setLong(8, cc.getBytesSent());

          res += psCC.executeUpdate();
        }
      }

      /* commit transaction, close resources */
      conn.commit();
      // Nulling each statement after closing means that, should a later close throw, the catch
      // block is handed null rather than an already closed statement.
      if (psSC != null) {
        psSC.close();
        psSC = null;
      }
      if (psPC != null) {
        psPC.close();
        psPC = null;
      }
      if (psCSC != null) {
        psCSC.close();
        psCSC = null;
      }
      if (psCC != null) {
        psCC.close();
        psCC = null;
      }

      lorlelin.db.connection.ConnectionPools.closeConnection(conn);
      conn = null;
    }
    catch (Exception e) {
      e.printStackTrace();

      // clean up db resources
      lorlelin.db.connection.ConnectionPools.closeAndCatch(psSC);
      lorlelin.db.connection.ConnectionPools.closeAndCatch(psPC);
      lorlelin.db.connection.ConnectionPools.closeAndCatch(psCSC);
      // The connection is passed along with the last statement, so it is closed here as well.
      lorlelin.db.connection.ConnectionPools.closeAndCatch(psCC, conn);
    }

    return res;
  }

  // TEST
  public static void main(String args[]) {
    try {
      // Test harness: server id 123, the platform provider for system counters and the fake
      // provider for connection counters; start returns and the monitor thread keeps running.
      PerformanceMonitor pm = new PerformanceMonitor(123);

      pm.setSystemLevelCountersProvider(new PerfmonProviderImpl());

      pm.setConnectionLevelCountersProvider(new TestConnectionLevelCountersProvider());

      pm.start();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
