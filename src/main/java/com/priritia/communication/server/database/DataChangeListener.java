/*
 * Callback that updates cached data, given an operation code, a key and that key's data.
 */
package com.priritia.communication.server.database;

interface DataChangeListener
{
  void updateCacheData(int op, Object key, Object data);
}
