/*
 * A JUnit 3 test that builds the default virtual tree through MockVirtualTreeBuilder and checks
 * that VirtualDirectoryMappingManager reports both devices below /v1. It relies on the decorator
 * recording its mappings in the manager singleton returned by getInstance().
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class VirtualDirectoryMappingManagerTest extends TestCase {
	private static Logger log = LoggerFactory.getLogger(VirtualDirectoryMappingManagerTest.class);

	private SessionIdentifier session;
	private MockVirtualTreeBuilder vtb = null;
	private VirtualDirectoryDecorator vdm = null;
	private VirtualDirectoryMappingManager mappingManager = null;
	
	/**
	 * A new session and builder are made for each test, and the decorator's creation clears any
	 * tree left in that session.
	 */
	protected void setUp() throws Exception {
		session = new SessionIdentifier("test", "testuser");
		vtb = new MockVirtualTreeBuilder(session);
		// create virtual directory manager
		vdm = vtb.createDefaultVirtualDirectoryDecorator();
		mappingManager = VirtualDirectoryMappingManager.getInstance();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}


	public void testGetAssociatedDevices()
	{
		// Builds /v1, with /v1/v11 mapped to /D1111 and /v1/v12 mapped to /D2222.
		vtb.buildDefaultVirtualDirectory( vdm);

		List associatedDevices = new ArrayList();		
		associatedDevices = mappingManager.getAssociatedDevices( vtb.fileV1);
		
		assertEquals( associatedDevices.size(), 2);
		
		// The two device paths may come back in either order, so both orders pass as long as both
		// devices are listed.
		if ( associatedDevices.get(0).equals("/D1111"))
		{
			assertEquals( associatedDevices.get(1), "/D2222");
		}
		else
		{
			assertEquals( associatedDevices.get(0), "/D2222");
			assertEquals( associatedDevices.get(1), "/D1111");
		}		
	}
	
    
}
