package com.priritia.communication.authorization;

/**
 * The interface for checking the authorization against the security policy
 * <ul>
 * <li>Returns true if the user with userItemID has permission on device with deviceID for permissionCode</li>
 * </ul>
 */
public interface Authorizer 
{
	/**
	 * Returns true if the user with userItemID has permission on device with
	 * deviceID for permissionCode
	 * 
	 * @param userItemID
	 * @param deviceID
	 * @param permissionCode
	 * @return true if the user with userItemID has permission on device with
	 *         deviceID for permissionCode; otherwise false
	 * 
	 */
	boolean isAuthorized(long userItemID, long deviceID, int permissionCode);
}
