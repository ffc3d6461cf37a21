package com.priritia.jmx.a;

/**
 * The (empty) management interface of DefaultMarker under the standard MBean naming rule: a folder
 * entry in the MBean tree.
 */
public interface DefaultMarkerMBean extends Marker
{
}
