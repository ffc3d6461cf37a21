/*
 * Source of connection-level counters polled by PerformanceMonitor, which turns the display flag
 * off while it samples and back on when monitoring is disabled.
 */
package lorlelin.communication.perfmon;

import java.util.Date;
import java.util.Vector;

public interface ConnectionLevelCountersProvider {

  /* generate connection level counters */
  public Vector genCounters(boolean genConnCtrs,
                            Date dt,
                            int connectionServerId);

  public boolean getDoDisplayConnections();

  public void setDoDisplayConnections(boolean display);

}
