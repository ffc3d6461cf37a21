package com.priritia.fileSystem.implementations.pririTiaCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priritia.fileSystem.implementations.pririTiaCache.implementations.CacheManagerImpl;
import com.priritia.fileSystem.implementations.pririTiaCache.implementations.ReadCacheImpl;

import org.junit.Before;
import org.junit.Test;

/** The read cache the cache agent keeps file data in (whirlycache.xml names its caches). */
public class ReadCacheTest {

  private ReadCacheImpl cache;

  @Before
  public void setUp() {
    CacheManager manager = CacheManagerImpl.getInstance();
    manager.createCache("filedatacache");
    cache = (ReadCacheImpl) manager.getCache("filedatacache");
    cache.purge();
  }

  @Test
  public void storedItemsComeBackUntilDeleted() {
    cache.putItem("block-1", "data", 10000, false);
    assertEquals("data", cache.getItem("block-1"));
    assertTrue(cache.isItemCached("block-1"));
    assertFalse(cache.deleteItem("block-2"));
    assertTrue(cache.deleteItem("block-1"));
    assertNull(cache.getItem("block-1"));
  }

  @Test
  public void aLockedItemIsKeptUntilUnlocked() {
    cache.putItem("block-1", "data", 10000, true);
    assertTrue(cache.isLocked("block-1"));
    assertFalse(cache.deleteItem("block-1"));
    assertEquals("data", cache.getItem("block-1"));
    cache.unlock("block-1");
    assertTrue(cache.deleteItem("block-1"));
  }

  @Test
  public void aNewItemReplacesTheOldOneAndIsTrusted() {
    cache.putItem("block-1", "old", 10000, true);
    cache.setIsTrusted("block-1", false);
    cache.putItem("block-1", "new", 10000, false);
    assertEquals("new", cache.getItem("block-1"));
    assertTrue(cache.isTrusted("block-1"));
    assertFalse(cache.isLocked("block-1"));
  }
}
