package com.priritia.util.mock;

import com.priritia.communication.server.ConnectionServer;

/**
 * The central server that the routing and discovery tests talk to: a ConnectionServer started in
 * the test's own process (it needs the central database of the priritia4 settings).
 */
public class MockCentralServer {

    private final ConnectionServer server = new ConnectionServer();

    public void startServer() throws Exception {
        server.start();
    }

    public void close() {
        server.close();
    }
}
