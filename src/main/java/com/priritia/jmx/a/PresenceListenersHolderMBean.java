package com.priritia.jmx.a;

/**
 * The management interface of PresenceListenersHolder under the standard MBean naming rule.
 */
public interface PresenceListenersHolderMBean extends PresenceListeners
{
}
