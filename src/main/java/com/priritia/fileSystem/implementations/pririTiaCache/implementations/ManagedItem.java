/*
 * Whirlycott Item stored by the read cache, adding trusted, watched and locked flags; all three
 * start false and are plain fields set and read without locking.
 */
package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import com.whirlycott.cache.Item;

class ManagedItem extends Item
{
	private boolean isTrusted = false;
	private boolean isWatched = false;
	private boolean isLocked = false;
	private Object lockMutex = new Object();
	private Object watchedMutex = new Object();
	private Object trustedMutex = new Object();
	
	/**
	 * Value, added time and expiry go straight to Item; getExpiry reads the expiry back through
	 * getExpiresAfter.
	 */
	public ManagedItem( Object value, long added, long expiry )
	{
		super(value, added, expiry);
		isTrusted = false;
		isWatched = false;
	}
	
	/** @return how long after being added the item expires, in ms */
	public long getExpiry() { return getExpiresAfter(); }

	public boolean isWatched() { return this.isWatched; }
	public void setIsWatched( boolean watched ) { this.isWatched = watched; }
	
	public boolean isTrusted() { return this.isTrusted; }
	public void setIsTrusted( boolean trusted ) { this.isTrusted = trusted; }
	
	public void setIsLocked( boolean lock ) { this.isLocked = lock; }
	
	public boolean isLocked() { return this.isLocked; }
}
