/*
 * Fake connection provider for PerformanceMonitor.main: each call returns a two-element Vector
 * holding one fixed ConnectionServerStats and, only when genConnCtrs is true, one fixed
 * ConnectionStats, so the monitor's insert path runs without real connections. The display flag is
 * ignored and always reported as true.
 */
package lorlelin.communication.perfmon;

import java.util.Date;
import java.util.Vector;

public class TestConnectionLevelCountersProvider implements ConnectionLevelCountersProvider {

  public synchronized Vector genCounters(
      boolean genConnCtrs, Date dt, int id) {

    Vector connSrvCtrs = new Vector();
    Vector connCtrs = new Vector();

    /* generate a fake connection server counters */
    ConnectionServerStats csc = new ConnectionServerStats(dt, id,
                                                123456789L, 987654321L, 111, 222, 333);

    connSrvCtrs.add(csc);

    /* generate a fake connection counters */
    if (genConnCtrs == true) {
      ConnectionStats cc = new ConnectionStats(dt, id, 1,
                                                222, 333, 123, 456L, 789L);
      connCtrs.add(cc);
    }

    Vector counters = new Vector();
    counters.add(connSrvCtrs);
    counters.add(connCtrs);

    return counters;
  }

  public boolean getDoDisplayConnections() {
    return true;
  }

  public void setDoDisplayConnections(boolean display) {}

}
