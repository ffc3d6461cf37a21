package com.priritia.jmx.a;

public class PresenceListenersHolder implements PresenceListeners{

    String[] presenceListeners;

    public String[] getPresenceListeners() {
        return presenceListeners;
    }

    public void setPresenceListeners(String[] presenceListeners) {
        this.presenceListeners = presenceListeners;
    }

}
