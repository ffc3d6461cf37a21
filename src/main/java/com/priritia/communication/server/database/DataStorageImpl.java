/*
 * Base class for storages whose subclasses supply storePair, deletePair and queryData, while
 * addPair and removePair wrap those calls with one retry after a random pause of 100 to 1000 ms.
 * After a reported change, they tell the listener manager, using operation 1 for an add and 2 for
 * a remove. The store and remove helpers keep an in-memory map from each key to a set of values,
 * which is shared by every caller of the instance.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

/** Base class to store, delete and query data. */
abstract class DataStorageImpl implements DataChangeListener, DataStorage {
  private static Logger log = LoggerFactory
      .getLogger(DataStorageImpl.class);

  /**
   * Read once when the class loads, so changing the log level at runtime does not turn these debug
   * calls on or off.
   */
  private static final boolean DEBUG = log.isDebugEnabled();

  private DataListenerManager listenerManager;

  protected final CentralserverService cs = CentralserverServiceImpl
      .getCentralserverServiceSingleton();

  /**
   * Maps each key to a HashSet of values; only the store and remove helpers touch it.
   */
  protected final ConcurrentMap dataStorage = new ConcurrentHashMap();

  private static DatabaseAgent dba = DatabaseAgentImpl
      .getDatabaseAgentSingleton();


// Random delay between 100 and 1000 ms before a retry
private long nextSleeptime(){
		
	long sleeptime = 0;
	
	// Draws again until the value is in range, e.g. a random 0.05 gives 50 and is rejected, while
	// 0.42 gives 420 and is returned; rounding a value up to 1000 makes both ends reachable.
	while(sleeptime < 100 || sleeptime > 1000)
	{
	    sleeptime = Math.round(Math.random() * 1000);
	}
	return sleeptime;
}	

  /**
   * The store is tried twice with a random pause between tries. A second failure is logged
   * and rethrown to the caller. Listeners get operation 1 only when storePair
   * reported a change.
   */
  public void addPair(Object key, Object value) throws Exception {

    boolean toNotify = false;

    try // add a pair to database with retry mechanism
    {
      toNotify = storePair(key, value);
    } catch (Exception ex) {
      Thread.sleep(nextSleeptime());
      log.warn("===RETRY===", ex);
      try {
        toNotify = storePair(key, value);
      } catch (Exception e) {
        log.error("", e);
        throw e;
      }
    }
    if (toNotify && listenerManager != null) {
      listenerManager.notifyListeners(1, key, value,
                                      0);
    }
  }

  public DataListenerManager getListenerManager() {
    return listenerManager;
  }

  public void setListenerManager(DataListenerManager listenerManager) {
    this.listenerManager = listenerManager;
  }

  public void removePair(Object key, Object value) throws Exception {
    boolean toNotify = false;

    try {
      toNotify = deletePair(key, value);
    } catch (Exception e) {
      if (DEBUG) {
        log.debug("===RETRY===", e);
      }
      try {
        // The sleep sits inside the inner try, so an interrupt during the pause is logged and
        // rethrown like a second failure.
        Thread.sleep(nextSleeptime());
        toNotify = deletePair(key, value);
      } catch (Exception e1) {
        log.error("", e1);
        throw e1;
      }
    }
    if (toNotify && listenerManager != null) {
      // For this subclass, a remaining central server count above zero holds back the remove
      // notice; e.g. a count of 2 returns early, while 0 falls through and notifies with operation
      // 2.
      if (this instanceof ParticipantCentralServerStorage) {
        int serverCount = getCount(key);
        if (DEBUG) {
          log.debug("serverCount = " + serverCount);
        }
        if (serverCount > 0) {
          return;
        }
      }
      listenerManager.notifyListeners(2, key, value,
                                      0);
    }
  }

  public List getValues(Object key) throws Exception {

    return queryData(key);

  }

  public void updateCacheData(int operation, Object key, Object value) {
    //empty
  }

  protected Centralserver getCentralServer(RoutingAgentId rid, Session session) {

    // rid must be non-null because its name is the lookup key; the caller's session is reused.
    return dba.findCentralserverByRoutingAgentId(rid.getName(), session);
  }

  public int getCount(Object key) throws Exception {
    // ParticipantCentralServerStorage overrides this, and removePair calls it only for that
    // subclass.
    throw new Exception("getCount is not implemented!");
  }

  protected abstract boolean storePair(Object key, Object value) throws Exception;

  protected abstract boolean deletePair(Object key, Object value) throws Exception;

  protected abstract List queryData(Object key) throws Exception;

  protected boolean store(Object key, Object value) {
    boolean changed = false;
    Set datas;
    // Get-or-create runs under the map lock so two threads can't each install a separate set for
    // the same key and lose one add.
    synchronized (dataStorage) {
      if (dataStorage.containsKey(key)) {
        datas = (Set) dataStorage.get(key);
      } else {
        datas = new HashSet();
        dataStorage.put(key, datas);
      }
    }
    // The set is a plain HashSet, so add is guarded by that set's own lock; it is true only when
    // the value was not already there.
    synchronized (datas) {
      changed = datas.add(value);
    }
    return changed;
  }

  protected boolean remove(Object key, Object value) {
    boolean removed = false;
    // No map lock is needed for this read; an unknown key gives false, and a set emptied here
    // stays in the map.
    Set datas = (Set) dataStorage.get(key);
    if (datas != null) {
      synchronized (datas) {
        removed = datas.remove(value);
      }
    }
    return removed;
  }
}
