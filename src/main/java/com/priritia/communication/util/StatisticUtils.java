/*
 * Keeps named event counters in one lazily created shared instance that is reached through static
 * methods. add looks up or creates the counter for a name and adds to it atomically. getCount
 * reads the running total. getAliveCount returns how much the total grew since the previous
 * getAliveCount call on that name. Reads of an unknown name return 0 and create nothing.
 */
package com.priritia.communication.util;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

/**
 * 底层统计工具, 主要是提供通讯信息统计.
 */
public class StatisticUtils {
	private static transient Logger log = LoggerFactory.getLogger(StatisticUtils.class);

	public static final String ONLINE = "online";
	public static final String ONLINE_LISTENER = "online-listener";
	public static final String OFFLINE = "offline";
	public static final String OFFLINE_LISTENER = "offline-listener";
	
	public static final String AUTHORIZATION_QUERY_SUCCESS = "authorization-query-success";
	public static final String AUTHORIZATION_QUERY_FAILED = "authorization-query-failed";
	public static final String AUTHORIZATION_UPDATE_SUCCESS = "authorization-update-success";
	public static final String AUTHORIZATION_UPDATE_FAILED = "authorization-update-failed";
	public static final String AUTHENTICATION_SUCCESS = "authentication-success";
	public static final String AUTHENTICATION_FAILED = "authentication-failed";

	public static final long PERIOD = 1000;

	private static StatisticUtils statisticUtils;
	/**
	 * Maps item name to Item; entries are created by addCount and are not removed here.
	 */
	private final ConcurrentMap items = new ConcurrentHashMap();

	private StatisticUtils() {}

	private static synchronized StatisticUtils getStatisticUtils() {
		if(statisticUtils == null)
			statisticUtils = new StatisticUtils();
		return statisticUtils;
	}
	
	private void addCount(String itemName, long delta) {
		Item item;
		// The lock makes lookup and insert one step, so two threads adding to a new name share one
		// Item and neither count is lost; the increment itself stays outside the lock.
		synchronized(items) {
			item = (Item) items.get(itemName);
			if(item == null) {
				item = new Item(itemName);
				items.put(itemName, item);
			}
		}
		item.count.addAndGet(delta);
	}

	public static void add(String itemName, long delta) {
		getStatisticUtils().addCount(itemName, delta);
	}
	
	/**
	 * Widens delta to long and updates the same counter as the long overload.
	 */
	public static void add(String itemName, int delta) {
		getStatisticUtils().addCount(itemName, delta);
	}
	
	public static Item getItem(String itemName) {
		return (Item) getStatisticUtils().items.get(itemName);
	}
	
	public static long getCount(String itemName) {
		Item item = getItem(itemName);
		return item == null ? 0L : item.getCount();
	}
	
	public static long getAliveCount(String itemName) {
		Item item = getItem(itemName);
		return item == null ? 0L : getItem(itemName).getAliveCount();
	}
	
	public static class Item {
		private final String name;
		private final AtomicLong count = new AtomicLong();
		private long lastCount = 0L;
		private long aliveCount = 0L;

		public Item(String itemName) {
			this.name = itemName;
		}

		/**
		 * Takes the increase since the previous update and makes the current total the new
		 * baseline: with lastCount 4 and count 10, aliveCount becomes 6 and lastCount 10. Locking
		 * on count keeps the snapshot and both fields consistent between concurrent callers.
		 */
		void update() {
			synchronized(count) {
				long countSnap = getCount();
				aliveCount = countSnap - lastCount;
				lastCount = countSnap;
			}
		}

		public String getName() {
			return name;
		}

		public long getCount() {
			return count.longValue();
		}

		/**
		 * Each call moves the baseline, so two calls with no adds between them return the delta
		 * and then 0.
		 */
		public long getAliveCount() {
			update();
			return aliveCount;
		}

		public String toString() {
			return "(" + name + ") aliveCount=" + aliveCount 
					+ ", count=" + count 
					+ ", lastCount=" + lastCount;
		}
	}
}
