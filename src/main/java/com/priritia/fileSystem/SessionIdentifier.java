package com.priritia.fileSystem;

import com.priritia.util.performance.PackedClass;
import com.priritia.util.performance.Packable;

import java.io.IOException;
import java.io.Serializable;

/**
 * Names the session a file action belongs to: the session's name and the user who holds it.
 */
public class SessionIdentifier implements Packable, Serializable
{
    private static final long serialVersionUID = 1L;

    private String sessionName;
    private String userName;

    public SessionIdentifier()
    {
        this("", "");
    }

    public SessionIdentifier(String sessionName, String userName)
    {
        this.sessionName = sessionName;
        this.userName = userName;
    }

    public String getSessionName()
    {
        return sessionName;
    }

    public String getUserName()
    {
        return userName;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof SessionIdentifier))
            return false;
        SessionIdentifier session = (SessionIdentifier) other;
        return same(sessionName, session.sessionName) && same(userName, session.userName);
    }

    static boolean same(Object first, Object second)
    {
        return first == null ? second == null : first.equals(second);
    }

    public int hashCode()
    {
        return (sessionName == null ? 0 : sessionName.hashCode()) * 31
            + (userName == null ? 0 : userName.hashCode());
    }

    public String toString()
    {
        return sessionName + "/" + userName;
    }

    public void addTo(PackedClass packed)
    {
        packed.addString(sessionName);
        packed.addString(userName);
    }

    public void getFrom(PackedClass packed) throws IOException
    {
        sessionName = packed.getString();
        userName = packed.getString();
    }
}
