package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.util.exception.PririTiaException;

/**
 * 转码缓存处理接口。
 * 
 *
 */
public interface TranscodingCache {

	/**
	 * 根据缓存Key返回缓存数据
	 * 
	 * @param key
	 *            缓存Key
	 * @return 缓存数据
	 * @throws PririTiaException
	 */
	public Object getData(TranscodingCacheKey key) throws PririTiaException;

	/**
	 * 放入缓存数据
	 * 
	 * @param key
	 *            缓存Key
	 * @param data
	 *            数据
	 * @throws PririTiaException
	 */
	public void putData(TranscodingCacheKey key, Object data)
			throws PririTiaException;

}
