package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.drabedor.server.core.SharedDevice;
import com.drabedor.server.filesys.TreeConnection;

/**
 * <p>Title: MockTreeConnection</p>
 *
 * <p>Description: Mock Tree Connection.</p> 
 */

public class MockTreeConnection extends TreeConnection
{
	
	/**
	 * Constructor.
	 * 
	 * @param sDevice
	 * 				shared device
	 */
	public MockTreeConnection(SharedDevice sDevice)
	{
		// Adds no state or behavior; the tree connection is built only from the given shared
		// device.
		super(sDevice);
	}

}
