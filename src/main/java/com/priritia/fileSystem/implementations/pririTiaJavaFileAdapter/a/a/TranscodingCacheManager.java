package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

/**
 * A single shared instance wraps one TranscodingCache.
 */
public class TranscodingCacheManager {
	private static transient Logger LOG = LoggerFactory.getLogger(TranscodingCacheManager.class);
	TranscodingCache transcodingFileCache;
	
	private static TranscodingCacheManager cacheManager = null;
	
	private TranscodingCacheManager() {
		transcodingFileCache = new TranscodingSimpleFileCache();
	}
	
	/**
	 * Synchronized so that concurrent first callers still get a single instance.
	 */
	public synchronized static TranscodingCacheManager getCacheManager() {
		if(cacheManager == null)
			cacheManager = new TranscodingCacheManager();
		return cacheManager;
	}
	
	/**
	 * get data form cache
	 * 
	 * @param key
	 * @return
	 * @throws PririTiaException
	 */
	public Object getData(TranscodingCacheKey key) throws PririTiaException {
		try {
			return transcodingFileCache.getData(key);
		} catch (PririTiaException me) {
			LOG.error("TranscodingCacheManager get data form cache failed, key is "
					+ key, me);
			return null;
		}
	}
	
	/**
	 * put data to cache
	 * 
	 * @param key
	 * @param data
	 * @throws PririTiaException
	 */
	public void putData(TranscodingCacheKey key, Object data) throws PririTiaException {
		// Unlike getData, failures here propagate to the caller.
		transcodingFileCache.putData(key, data);
	}
}
