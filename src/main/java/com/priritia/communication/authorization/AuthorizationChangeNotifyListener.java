package com.priritia.communication.authorization;

/**
 * Called when authorization data changes; AuthorizationCache empties its cache here.
 */
public interface AuthorizationChangeNotifyListener 
{
	/**
	 * A listener to notify authorization sets change. This includes change to
	 * security items, user to parents to node mapping or user to redundancy
	 * group mapping.
	 */
	void notifyAuthorizationChanged();
}
