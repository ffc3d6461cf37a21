package com.priritia.jmx.a;

/**
 * The management interface of UserMBeanRegistry under the standard MBean naming rule: the user
 * searches of UserSearchMBean.
 */
public interface UserMBeanRegistryMBean extends UserSearchMBean
{
}
