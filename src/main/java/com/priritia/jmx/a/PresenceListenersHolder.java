/*
 * Mutable bean: the setter stores the caller's array reference and the getter returns that same
 * array, which is null until it is set.
 */
package com.priritia.jmx.a;

public class PresenceListenersHolder implements PresenceListenersHolderMBean{

    String[] presenceListeners;

    public String[] getPresenceListeners() {
        return presenceListeners;
    }

    public void setPresenceListeners(String[] presenceListeners) {
        this.presenceListeners = presenceListeners;
    }

}
