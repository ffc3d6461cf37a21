package com.priritia.fileSystem.implementations.pririTiaCache;

/**
 * PolicyException signals a cache policy that is unknown or cannot be set.
 */
public class PolicyException extends CacheException
{
	public PolicyException(String msg) {
		super(msg);
	}
}
