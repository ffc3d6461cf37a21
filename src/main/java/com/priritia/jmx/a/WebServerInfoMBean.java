package com.priritia.jmx.a;

/**
 * The management interface of WebServerInfo under the standard MBean naming rule: the methods of
 * ServerStatusMBean.
 */
public interface WebServerInfoMBean extends ServerStatusMBean
{
}
