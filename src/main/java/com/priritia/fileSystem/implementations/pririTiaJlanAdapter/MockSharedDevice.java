/*
 * Gives a SharedDevice wrapping a given DeviceContext, with an empty string and zero passed for
 * the superclass's other two arguments.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.SharedDevice;

public class MockSharedDevice extends SharedDevice {

    public MockSharedDevice(final DeviceContext sDevice) {
        super("", 0, sDevice);
    }
}
