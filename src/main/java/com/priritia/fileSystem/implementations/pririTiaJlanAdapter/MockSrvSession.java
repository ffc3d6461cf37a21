/*
 * Gives a SrvSession that needs no arguments, passing zero, null and empty strings to the
 * superclass and reporting no remote address.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.drabedor.server.SrvSession;

import java.net.InetAddress;

public class MockSrvSession extends SrvSession {

    public MockSrvSession() {
        super(0, null, "", "");
    }

    @Override
    public InetAddress getRemoteAddress() {
        return null;
    }
}
