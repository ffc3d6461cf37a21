package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import java.util.Comparator;

/**
 * Orders keys by cache standing. A greater key ranks as more worth keeping.
 */
class ReadCacheComparator	implements Comparator {
ReadCacheImpl cache;

public ReadCacheComparator	(ReadCacheImpl readCacheImpl) {
	cache = readCacheImpl;
}
/**
 * Comparing can change state: an expired, unlocked trusted item is marked untrusted here and in
 * the cache. For example, added at 1000 with expiry 500 counts as expired when now is 1600.
 */
public int compare(Object keyObj1, Object keyObj2) {
	assert keyObj1 != null;
	assert keyObj2 != null;
	assert cache != null;

	ManagedItem item1 = cache.getReadCacheItem(keyObj1);
	ManagedItem item2 = cache.getReadCacheItem(keyObj2);
	long now = System.currentTimeMillis();

	// A: If the 1st is null, the 2nd is 'greater' (both null are equal).
	if (item1 == null) {
		return (item2 == null) ? 0 : -1;
	}
	// B: If the 2nd is null, the 1st is 'greater'.
	if (item2 == null) {
		return 1;
	}

	// 1. If an entry is trusted but has expired then mark it as distrusted
	//	unless it is locked
	if ((item1.isTrusted()) &&
		(item1.getExpiry() + item1.getAdded() < now) &&
		!item1.isLocked()) {

		item1.setIsTrusted(false);
		cache.setIsTrusted(keyObj1, false);
	}

	if ((item2.isTrusted()) &&
		(item2.getExpiry() + item2.getAdded() < now) &&
		!item2.isLocked()) {

		item2.setIsTrusted(false);
		cache.setIsTrusted(keyObj2, false);
	}

	// 2. Compare the trusted/watched state.
	//    If only one of the entries is trusted and watched, it is "bigger"
	boolean both = item1.isTrusted() && item1.isWatched();
	boolean neither = item2.isTrusted() && item2.isWatched();

	if (both && !neither) {
		return 1;
	}
	if (!both && neither) {
		return -1;
	}

	// 3. If one was added later than the other, it is "bigger"
	long age1 = item1.getAdded();
	long age2 = item2.getAdded();

	if (age1 > age2) {
		return 1;
	}
	if (age1 < age2) {
		return -1;
	}

	// 4. If one has been used less, then it is "bigger"
	long count1 = item1.getCount();
	long count2 = item2.getCount();

	if (count1 < count2) {
		return 1;
	}
	if (count1 > count2) {
		return -1;
	}
	return 0;
}
}
