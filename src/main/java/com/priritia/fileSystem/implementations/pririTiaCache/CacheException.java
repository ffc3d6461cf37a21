package com.priritia.fileSystem.implementations.pririTiaCache;

/**
 * CacheException signals exceptions specific to the Cache subsystem.
 */
public class CacheException extends Exception 
{
	/**
	 * Carries only a message, with no cause.
	 */
	public CacheException(String msg) {
		super(msg);
	}
	
}
