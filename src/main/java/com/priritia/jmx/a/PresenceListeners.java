/*
 * Interface with a single getter returning a string array.
 */
package com.priritia.jmx.a;

public interface PresenceListeners{

    public String[] getPresenceListeners();
}
