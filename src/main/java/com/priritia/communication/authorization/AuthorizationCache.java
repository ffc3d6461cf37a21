/*
 * Caches authorization answers keyed by user item, device and permission code, and asks
 * AuthorizationUtil on a miss. The single instance registers itself as a listener with the node
 * authorization agent when it is built, and shutdown removes it. Each change notification bumps a
 * generation counter and empties the table under the table's own lock. A lookup records the
 * generation before computing and stores its answer only if no notification arrived meanwhile, so
 * an answer computed against old data is not kept.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;

import java.util.Hashtable;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * This acts as a dictionary of userItemId, deviceId, and permissionCode to
 * permission
 * 
 */
public final class AuthorizationCache implements
		AuthorizationChangeNotifyListener, Authorizer 
{
	private static final AuthorizationCache singleton = new AuthorizationCache();

	private Hashtable cachedPermissions = new Hashtable(64);

	/**
	 * Volatile so that the unsynchronized read in isAuthorized sees the latest count written under
	 * the lock.
	 */
	private volatile int generation;

	public static AuthorizationCache getSingleton() {
		return singleton;
	}

	private AuthorizationCache() {
		CommunicationFactory.getSingleton()
				.getNodeAuthorizationAgentSingleton().addDataSetListener(this);
	}

	public void shutdown() {
		CommunicationFactory.getSingleton()
				.getNodeAuthorizationAgentSingleton().removeDataSetListener(
						this);
	}

	public void notifyAuthorizationChanged() {
		synchronized (cachedPermissions) {
			generation++;
			cachedPermissions.clear();
		}
	}

	public boolean isAuthorized(long userItemID, long deviceID, int permissionCode) {
		PermissionIdentifier identifier = new PermissionIdentifier(userItemID,
				deviceID, permissionCode);
		// For example, if generation is 5 here and a notification during the check makes it 6, the
		// put below is skipped.
		int startGeneration = generation;
		// Hashtable's own methods are synchronized, so this read needs no outer lock.
		Boolean cachedResult = (Boolean) cachedPermissions.get(identifier);
		if (cachedResult != null)
			return cachedResult.booleanValue();
		boolean result = AuthorizationUtil.isAuthorized(userItemID, deviceID,
				permissionCode);
		// Same lock as notifyAuthorizationChanged, so a clear cannot slip between the generation
		// check and the put.
		synchronized (cachedPermissions) {
			if (startGeneration == generation)
				cachedPermissions.put(identifier, result);
		}
		return result;
	}

	private static final class PermissionIdentifier 
	{
		private long userItemId;

		private long deviceId;
		private int permissionCode;

		public PermissionIdentifier(long userItemId, long deviceId,
				int permissionCode) 
		{
			this.userItemId = userItemId;
			this.deviceId = deviceId;
			this.permissionCode = permissionCode;
		}

		public long getUserItemId() {
			return userItemId;
		}

		public long getDeviceId() {
			return deviceId;
		}

		public int getPermissionCode() {
			return permissionCode;
		}

		public boolean equals(Object x) {
			if (x != null && x instanceof PermissionIdentifier) 
			{
				PermissionIdentifier permissionIdentifier = (PermissionIdentifier) x;
				return new EqualsBuilder()
						.append(userItemId, permissionIdentifier.userItemId)
						.append(deviceId, permissionIdentifier.deviceId)
						.append(permissionCode,
								permissionIdentifier.permissionCode).isEquals();
			} 
			else 
			{
				return false;
			}
		}

		public int hashCode() {
			// The casts keep only the low 32 bits of each id, which still gives equal hashes for
			// identifiers that equals treats as equal.
			return (permissionCode ^ ((int) userItemId) ^ ((int) deviceId));

		}
	}
}
