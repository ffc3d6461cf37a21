/*
 * Builds a DiskDriverManager bound to one fixed session and turns device names and paths into
 * FileIdentifiers for that session. The device-and-path overloads join the two through
 * JLanAdapterUtil.buildPath, then hand the result to the path-only overload, which pairs it with
 * the session read back from the superclass.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.util.exception.PririTiaException;
import com.drabedor.server.NetworkServer;
import com.drabedor.server.core.DeviceContext;

public class MockDiskDriverManager extends DiskDriverManager {

    public MockDiskDriverManager(final NetworkServer networkServer, final FileSystemInterface supplier, final SessionIdentifier sessionID) throws PririTiaException {
        super(networkServer, supplier);
        // Set here so every getFileIdentifier overload below has a session to pair paths with.
        super.setSessionID(sessionID);
    }

    FileIdentifier getFileIdentifier(final DeviceContext context, final String path) {
        return getFileIdentifier(context.getDeviceName(), path);
    }

    FileIdentifier getFileIdentifier(final String pathName) {
        final SessionIdentifier session = super.getSessionID();
        return new FileIdentifier(session, pathName);
    }

    FileIdentifier getFileIdentifier(final String deviceName, final String path) {
        final String pathName = JLanAdapterUtil.buildPath(deviceName, path);
        return getFileIdentifier(pathName);
    }
}
