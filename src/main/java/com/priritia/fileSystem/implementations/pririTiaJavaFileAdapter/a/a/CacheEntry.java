package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import java.io.Serializable;

/**
 * 缓存条目，主要是内存缓存时使用。
 * 
 */
final class CacheEntry implements Serializable {
	/** 缺省的版本uid */
	private static final long serialVersionUID = -6465190061435499610L;

	/** 缓存Key */
	private final Object key;

	/** 缓存数据 */
	private Object data;

	/**
	 * 构造函数
	 * 
	 * @param key
	 *            缓存Key
	 * @param data
	 *            缓存数据
	 */
	CacheEntry(Object key, Object data) {
		this.key = key;
		this.data = data;
	}

	/**
	 * 获取缓存Key
	 * 
	 * @return 缓存Key
	 */
	public String getKey() {
		// The constructor accepts any key, but this cast fails for any key that is not a String.
		return (String) key;
	}

	/**
	 * 返回缓存值
	 * 
	 * @return 缓存值
	 */
	public Object getData() {
		return data;
	}

}
