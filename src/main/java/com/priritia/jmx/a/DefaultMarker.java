/*
 * Declares no members, so registering it exposes no attributes or operations.
 */
package com.priritia.jmx.a;

public class DefaultMarker implements DefaultMarkerMBean
{
}
