/*
 * Exercises the read cache through its public calls, with a fresh instance built in setUp so
 * entries and listeners from one test never carry into the next. Each test stores string keys and
 * values with a 1000 ms hold time and the false flag, then checks lookups, deletion, trust flags,
 * membership, purge, policy naming and listener callbacks. Null-argument cases expect an
 * AssertionError and swallow it. A private listener counts callbacks so the listener test can
 * compare exact totals after each step.
 */
package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import junit.framework.TestCase;

public class ReadCacheImplTest
	extends TestCase
{
	private static transient Logger log = LoggerFactory.getLogger(ReadCacheImplTest.class);
	/**
	 * Passed as the hold time to every putItem call, so all stored items share the same 1000 ms
	 * value.
	 */
	private long trustTimeMs = 1000;
	private ReadCacheImpl cache = null;

	public ReadCacheImplTest()
	{
	}

	/**
	 * JUnit 3 runs setUp before each test method, so every test sees an empty cache with no
	 * listeners.
	 */
	protected void setUp()
	{
		cache = new ReadCacheImpl("filedatacache");
	}

	public void testPutGetItem()
	{
		Object o = null;
		// Null key, then null key on put, then null value on put: each must raise AssertionError
		// before fail is reached, otherwise the test fails.
		try {
			o = cache.getItem(null);
			fail("no exception thrown");
		} catch (AssertionError at){at.printStackTrace();}
		try {
			cache.putItem(null, "testPutGetItem_value", trustTimeMs, false);
			fail("no exception thrown");
		} catch (AssertionError t) {}
		try {
			cache.putItem("testPutGetItem_key", null, trustTimeMs, false);
			fail("no exception thrown");
		} catch (AssertionError t) {}

		cache.putItem("testPutGetItem_key", "testPutGetItem_value", trustTimeMs, false);
		o = cache.getItem("testPutGetItem_key");
		assertNotNull(o);
		assertEquals("testPutGetItem_value", o);

		// A key that was never stored gives null rather than an exception.
		o = cache.getItem("incorrect_key");
		assertNull(o);
	}

	public void testDeleteItem()
	{
		Object o = null;
		boolean b = false;

		try {
			cache.deleteItem(null);
			fail("no exception thrown");
		} catch (AssertionError t) {}
		cache.putItem("testDeleteItem_key", "testDeleteItem_value", trustTimeMs, false);
		// Deleting a missing key returns false and must leave the stored entry in place, which the
		// following lookup confirms.
		b = cache.deleteItem("incorrect_key");
		assertFalse(b);
		o = cache.getItem("testDeleteItem_key");
		assertEquals("testDeleteItem_value", o);

		b = cache.deleteItem("testDeleteItem_key");
		assertTrue(b);
		o = cache.getItem("testDeleteItem_key");
		assertNull(o);
	}

	public void testSetIsTrusted()
	{
		boolean bool = true;
		try {
			cache.setIsTrusted(null, false);
			fail("no exception thrown");
		} catch (AssertionError t) {}

		cache.putItem("testSetIsTrusted_key", "testSetIsTrusted_value", trustTimeMs, false);

		// An item put with the false flag starts untrusted; only the explicit setIsTrusted call
		// below turns it true.
		bool = cache.isTrusted("testSetIsTrusted_key");
		assertFalse(bool);

		cache.setIsTrusted("testSetIsTrusted_key", true);
		bool = cache.isTrusted("testSetIsTrusted_key");
		assertTrue(bool);
	}

	public void testSetIsWatched()
	{
		boolean bool = true;
		try {
			cache.setIsWatched(null, false);
			fail("no exception thrown");
		} catch (AssertionError t) {}

		cache.putItem("testSetIsWatched_key", "testSetIsWatched_value", trustTimeMs, false);

		bool = cache.isTrusted("testSetIsWatched_key");
		assertFalse(bool);

		cache.setIsTrusted("testSetIsWatched_key", true);
		bool = cache.isTrusted("testSetIsWatched_key");
		assertTrue(bool);
	}

	public void testIsItemCached()
	{
		boolean bool = false;
		try {
			bool = cache.isItemCached(null);
			fail("no exception thrown");
		} catch (AssertionError t) {}

		// Only the stored key is reported as cached; an unknown key gives false without error.
		cache.putItem("testIsItemCached_key", "testIsItemCached_value", trustTimeMs, false);

		bool = cache.isItemCached("incorrect_key");
		assertFalse(bool);

		bool = cache.isItemCached("testIsItemCached_key");
		assertTrue(bool);
	}

	public void testPurge()
	{
		cache.putItem("testPurge_key1", "testPurge_value1", trustTimeMs, false);
		cache.putItem("testPurge_key2", "testPurge_value2", trustTimeMs, false);

		assertTrue(cache.isItemCached("testPurge_key1"));
		assertTrue(cache.isItemCached("testPurge_key2"));

		// Both entries must be gone afterwards, so purge clears every item, not just one.
		cache.purge();

		assertFalse(cache.isItemCached("testPurge_key1"));
		assertFalse(cache.isItemCached("testPurge_key2"));
	}

	public void testGetCachePolicy()
	{
		String policy;
		String policyClassName = "com.priritia.fileSystem.implementations.pririTiaCache.implementations.ReadCachePolicy";
		try {
			policy = cache.getCachePolicy();
			// Passes as long as the returned policy text contains the class name anywhere, so
			// extra text around it is allowed.
			assertTrue(policy.indexOf(policyClassName)>=0);
		} catch (Exception e) {
			fail("unexcepted exception thrown");
		}
	}

	public void testSetCachePolicy()
	{
		// fail() throws an Error, not an Exception, so it escapes this catch. Only a CacheException
		// satisfies the check.
		try {
			String className = "just.a.test.policy";
			cache.setCachePolicy(className);
			fail("no exception thrown");
		} catch (Exception e) {
			assertTrue(e instanceof com.priritia.fileSystem.implementations.pririTiaCache.CacheException);
		}
	}

	/**
	 * Traced counts: round one with both listeners gives each 1 add, 1 trust, 1 remove; round two
	 * after removing listener1 leaves it at 1 while listener2 reaches 2; round three with no
	 * listeners leaves 1 and 2 unchanged.
	 */
	public void testAddRemoveCacheListener() {

		CountingListener listener1 = new CountingListener();
		cache.addCacheListener(listener1);
		CountingListener listener2 = new CountingListener();
		cache.addCacheListener(listener2);

		cache.putItem("testAddCacheListener_key1", "testAddCacheListener_value1", trustTimeMs, false);
		assertEquals(1, listener1.getAddCount());
		assertEquals(1, listener2.getAddCount());
		cache.setIsTrusted("testAddCacheListener_key1", true);
		assertEquals(1, listener1.getTrustCount());
		assertEquals(1, listener2.getTrustCount());
		cache.deleteItem("testAddCacheListener_key1");
		assertEquals(1, listener1.getRemoveCount());
		assertEquals(1, listener2.getRemoveCount());

		// From here only listener2 is registered, so only its counts may grow.
		cache.removeCacheListener(listener1);

		cache.putItem("testAddCacheListener_key2", "testAddCacheListener_value2", trustTimeMs, false);
		assertEquals(1, listener1.getAddCount());
		assertEquals(2, listener2.getAddCount());
		cache.setIsTrusted("testAddCacheListener_key2", true);
		assertEquals(1, listener1.getTrustCount());
		assertEquals(2, listener2.getTrustCount());
		cache.deleteItem("testAddCacheListener_key2");
		assertEquals(1, listener1.getRemoveCount());
		assertEquals(2, listener2.getRemoveCount());

		// With no listeners left, the third round must not change any count.
		cache.removeCacheListener(listener2);

		cache.putItem("testAddCacheListener_key3", "testAddCacheListener_value3", trustTimeMs, false);
		assertEquals(1, listener1.getAddCount());
		assertEquals(2, listener2.getAddCount());
		cache.setIsTrusted("testAddCacheListener_key3", true);
		assertEquals(1, listener1.getTrustCount());
		assertEquals(2, listener2.getTrustCount());
		cache.deleteItem("testAddCacheListener_key3");
		assertEquals(1, listener1.getRemoveCount());
		assertEquals(2, listener2.getRemoveCount());
	}







	/**
	 * Each callback only increments its own counter and ignores the cache, key and item it
	 * receives.
	 */
	private class CountingListener implements
		com.priritia.fileSystem.implementations.pririTiaCache.CacheListener
	{


		private int addCount = 0;
		private int removeCount = 0;
		private int trustCount = 0;
		private int watchCount = 0;

		public void addedToCache(
			com.priritia.fileSystem.implementations.pririTiaCache.Cache cache,
			Object key,
			Object o)
		{
			addCount++;
		}


		public void removedFromCache(
			com.priritia.fileSystem.implementations.pririTiaCache.Cache cache,
			Object key,
			Object o)
		{
			removeCount++;
		}


		/**
		 * Counts trust callbacks; the value passed in its third argument is not inspected.
		 */
		public void markedTrustedInCache(
			com.priritia.fileSystem.implementations.pririTiaCache.Cache cache,
			Object key,
			Object expireTime)
		{
			trustCount++;
		}


		/**
		 * Counts watch callbacks; newState and extraInfo are not inspected.
		 */
		public void markedWatchedInCache(
			com.priritia.fileSystem.implementations.pririTiaCache.Cache cache,
			Object key,
			Object extraInfo,
			boolean newState)
		{
			watchCount++;
		}


		int getAddCount()
		{
			return addCount;
		}



		int getRemoveCount()
		{
			return removeCount;
		}



		int getTrustCount()
		{
			return trustCount;
		}



		int getWatchCount()
		{
			return watchCount;
		}
	}
}
