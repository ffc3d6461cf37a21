/*
 * None of these methods is a getter or setter, so in a standard MBean all four become operations
 * that take a key and return a string.
 */
package com.priritia.jmx.a;

public interface UserSearchMBean
{
    public String searchUserByUserName(String name);

    public String searchUserByUseId(long id);

    public String searchUserByNodeId(long id);

    public String searchUserByDeviceId(long id);
}
