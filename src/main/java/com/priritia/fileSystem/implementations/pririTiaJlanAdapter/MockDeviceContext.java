/*
 * Gives a DeviceContext that can be built with no arguments, passing an empty string to its
 * superclass.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.drabedor.server.core.DeviceContext;

public class MockDeviceContext extends DeviceContext {

    public MockDeviceContext() {
        super("");
    }
}
