/*
 * Contract for a store that maps one key to many values: adding and removing a pair and listing or
 * counting a key's values can each throw. A separate cache update, keyed by an operation code,
 * declares no exception.
 */
package com.priritia.communication.server.database;

import java.util.List;

public abstract interface DataStorage
{
  public abstract void addPair(Object key, Object value)
    throws Exception;
  
  public abstract void removePair(Object key, Object value)
    throws Exception;
  
  public abstract List getValues(Object key)
    throws Exception;
  
  public abstract int getCount(Object key)
    throws Exception;
  
  public abstract void updateCacheData(int op, Object key, Object data);
}
