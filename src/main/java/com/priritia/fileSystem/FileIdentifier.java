package com.priritia.fileSystem;

import com.priritia.util.performance.PackedClass;
import com.priritia.util.performance.Packable;

import java.io.IOException;
import java.io.Serializable;

/**
 * Names a file or directory within a session: the session, the path name ("/" is the root; a
 * separator is '/' or '\\') and an optional transcoding string that asks for the file in another
 * form. Two identifiers are equal when session and path name are.
 */
public class FileIdentifier implements Packable, Serializable
{
    private static final long serialVersionUID = 1L;

    private SessionIdentifier session;
    private String pathName;
    private String transCodingString;

    public FileIdentifier()
    {
        this(new SessionIdentifier(), "");
    }

    public FileIdentifier(FileIdentifier file)
    {
        this(file.session, file.pathName, file.transCodingString);
    }

    public FileIdentifier(SessionIdentifier session, String pathName)
    {
        this(session, pathName, null);
    }

    public FileIdentifier(SessionIdentifier session, String pathName, String transCodingString)
    {
        this.session = session;
        this.pathName = pathName;
        this.transCodingString = transCodingString;
    }

    public SessionIdentifier getSession()
    {
        return session;
    }

    public String getPathName()
    {
        return pathName;
    }

    public String getTransCodingString()
    {
        return transCodingString;
    }

    private int lastSeparator()
    {
        String path = trimmedPath();
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    private String trimmedPath()
    {
        String path = pathName;
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\")))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * @return the last element of the path name, "" for the root
     */
    public String getName()
    {
        return trimmedPath().substring(lastSeparator() + 1);
    }

    /**
     * @return the directory that holds this one, or null for the root (or a path with no separator)
     */
    public FileIdentifier getParent()
    {
        String path = trimmedPath();
        int separator = lastSeparator();
        if (separator < 0 || path.length() <= 1)
            return null;
        String parent = path.substring(0, separator == 0 ? 1 : separator);
        return new FileIdentifier(session, parent, transCodingString);
    }

    public FileIdentifier getChild(String name)
    {
        String path = pathName;
        char separator = path.indexOf('\\') >= 0 && path.indexOf('/') < 0 ? '\\' : '/';
        if (!(path.endsWith("/") || path.endsWith("\\")))
            path = path + separator;
        return new FileIdentifier(session, path + name, transCodingString);
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof FileIdentifier))
            return false;
        FileIdentifier file = (FileIdentifier) other;
        return SessionIdentifier.same(session, file.session) && SessionIdentifier.same(pathName, file.pathName);
    }

    public int hashCode()
    {
        return (session == null ? 0 : session.hashCode()) * 31 + (pathName == null ? 0 : pathName.hashCode());
    }

    public String toString()
    {
        return transCodingString == null ? pathName : pathName + " (" + transCodingString + ")";
    }

    public void addTo(PackedClass packed)
    {
        session.addTo(packed);
        packed.addString(pathName);
        packed.addBoolean(transCodingString != null);
        if (transCodingString != null)
            packed.addString(transCodingString);
    }

    public void getFrom(PackedClass packed) throws IOException
    {
        session = new SessionIdentifier();
        session.getFrom(packed);
        pathName = packed.getString();
        transCodingString = packed.getBoolean() ? packed.getString() : null;
    }
}
