/*
 * Static factory methods that assemble FileSystemInterface stacks: plain or change-notifying Java
 * file adapters, a crawl adapter, single-destination user and device layers, and virtual directory
 * decorators over a supplier. The demo methods also write to process-wide state: they register
 * participants with the CommunicationFactory singleton's participant manager, or add volume
 * mappings to the VolumeMappingRegistry singleton. Their pieces fit together by name: the user
 * side creates ids username+"_D1111" and "_D2222", the device side registers local participants
 * with the same names, the adapter demo maps those names to a root folder, and the decorators
 * point at "/"+username+"_D1111" and so on.
 */
package com.priritia.fileSystem;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.fileSystem.implementations.crawlFileAdapter.CrawlFileAdapter;
import com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.NotificationFileSystem;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationDevice;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.util.exception.PririTiaAuthenticationException;

import java.util.ArrayList;
import java.util.List;

public class FileSystemFactory
{
	
	/**
	 * Selectors for getFileSystemInstance; JLAN_ADAPTER and USER_SIDE build the same stack, while
	 * DEVICE_SIDE falls to the default branch and yields null.
	 */
	public static final int JLAN_ADAPTER = 0;
	public static final int USER_SIDE = 1;
	public static final int DEVICE_SIDE = 2;
	
	public static SingleDestinationUser createSingleDestinationUser()
	{
		return new SingleDestinationUser();
	}
	
	/**
	 * Wraps the given supplier in a CrawlFileAdapter; nothing is registered globally.
	 */
	public static FileSystemInterface createCrawlJavaFileAdapter(FileSystemInterface supplier)
	{
		return new CrawlFileAdapter(supplier);
	}
	
	/**
	 * Builds a user-side layer for one local participant named after the session and two remote
	 * device ids derived from userName; for userName "bob" the ids are "bob_D1111" and
	 * "bob_D2222".
	 */
	public static FileSystemInterface createDemoSingleDestinationUser(SessionIdentifier session, String userName) throws PririTiaAuthenticationException
	{
		SingleDestinationUser singleDestinationUser = new SingleDestinationUser();
		
		// create the user - this could be a null user
		// in a single destination user filesystem
		LocalParticipant userParticipant = CommunicationFactory.getSingleton().
			createLocalParticipant(session.getSessionName(), new Authentication());
		
		// The participant is registered with the shared participant manager before it is added to
		// the filesystem, so it is known globally even if a later step throws.
		CommunicationFactory.getSingleton().getParticipantManagerSingleton().
			registerParticipant(userParticipant);
		
		// create remote devices
		List deviceParticipantIdList = new ArrayList();
		// These ids are only created here, not registered; they must match the names the device
		// side registers in createDemoSingleDestinationDevice for the two sides to line up.
		ParticipantId deviceParticipantId = CommunicationFactory.getSingleton().
			createParticipantId(userName + "_D1111");
		deviceParticipantIdList.add(deviceParticipantId);
		
		deviceParticipantId = CommunicationFactory.getSingleton().
		createParticipantId(userName + "_D2222");
		deviceParticipantIdList.add(deviceParticipantId);
		
		// add participant to single dest. user filesystem
		singleDestinationUser.addUser(userParticipant, deviceParticipantIdList);
		
		// Each device is tied to the session name, which is the same string used to create the
		// local participant above; the list indexes follow the order of the adds, so 0 is "_D1111"
		// and 1 is "_D2222".
		singleDestinationUser.addUserDevice(session.getSessionName(), (ParticipantId) deviceParticipantIdList.get(0));
		singleDestinationUser.addUserDevice(session.getSessionName(), (ParticipantId) deviceParticipantIdList.get(1));
		
		return singleDestinationUser;
	}
	
	public static SingleDestinationDevice createEmptySingleDestinationDevice(
		FileSystemInterface supplier)
	{
		return new SingleDestinationDevice(
			supplier);
	}
	
	/**
	 * Device-side counterpart of createDemoSingleDestinationUser: registers two local participants
	 * username+"_D1111" and "_D2222" globally and attaches both to a new layer over the supplier.
	 */
	public static SingleDestinationDevice createDemoSingleDestinationDevice(FileSystemInterface supplier, String username) throws PririTiaAuthenticationException
	{
		CommunicationFactory factory = CommunicationFactory.getSingleton();
		
		SingleDestinationDevice singleDestinationDevice = new SingleDestinationDevice(
			supplier);
		
		// create devices
		LocalParticipant deviceParticipant = factory.
			createLocalParticipant(username + "_D1111", new Authentication());
		factory.getParticipantManagerSingleton().registerParticipant(deviceParticipant);
		
		LocalParticipant deviceParticipant2 = factory.
		createLocalParticipant(username + "_D2222", new Authentication());
		factory.getParticipantManagerSingleton().registerParticipant(deviceParticipant2);
		
		// add devices
		singleDestinationDevice.addDevice(deviceParticipant);
		singleDestinationDevice.addDevice(deviceParticipant2);
		
		return singleDestinationDevice;
	}
	
	/**
	 * Same as createDemoSingleDestinationDevice but with the "_E1111" and "_E2222" names, which
	 * match createDemoJavaFileAdapter3 and the remote entries of createVDDLocalAndRemote.
	 */
	public static SingleDestinationDevice createDemoSingleDestinationDevice2(FileSystemInterface supplier, String username) throws PririTiaAuthenticationException
	{
		CommunicationFactory factory = CommunicationFactory.getSingleton();
		
		SingleDestinationDevice singleDestinationDevice = new SingleDestinationDevice(
			supplier);
		
		// create devices
		LocalParticipant deviceParticipant = factory.
			createLocalParticipant(username + "_E1111", new Authentication());
		factory.getParticipantManagerSingleton().registerParticipant(deviceParticipant);
		
		LocalParticipant deviceParticipant2 = factory.
		createLocalParticipant(username + "_E2222", new Authentication());
		factory.getParticipantManagerSingleton().registerParticipant(deviceParticipant2);
		
		// add devices
		singleDestinationDevice.addDevice(deviceParticipant);
		singleDestinationDevice.addDevice(deviceParticipant2);
		
		return singleDestinationDevice;
	}
	
	/**
	 * Bare adapter with no notification wrapper and no volume mappings added.
	 */
	public static FileSystemInterface createEmptyJavaFileAdapter()
	{
		return new PririTiaJavaFileAdapter();
	}
	
	/**
	 * Public and mutable; createDemoJavaFileAdapter reads it at call time, so a change made before
	 * that call changes where the mappings point.
	 */
	public static String rootFileLocation = "c:/temp/mionetjavafileadapter";
	
	/**
	 * Maps three volume names for the user to the same root folder in the shared registry, then
	 * returns the adapter wrapped in a NotificationFileSystem; calling it twice for one user adds
	 * the mappings again.
	 */
	public static FileSystemInterface createDemoJavaFileAdapter(String username)
	{
		PririTiaJavaFileAdapter pririTiaJavaFileAdapter = new PririTiaJavaFileAdapter();
		VolumeMappingRegistry.getInstance().addMapping(username + "_D1111", rootFileLocation);
		VolumeMappingRegistry.getInstance().addMapping(username + "_D2222", rootFileLocation);
		VolumeMappingRegistry.getInstance().addMapping(username + "_D3333", rootFileLocation);
		return new NotificationFileSystem(pririTiaJavaFileAdapter);
	}
	
	/**
	 * Like createEmptyJavaFileAdapter but wrapped in a NotificationFileSystem; no mappings are
	 * added.
	 */
	public static FileSystemInterface createJavaFileAdapter()
	{
		PririTiaJavaFileAdapter pririTiaJavaFileAdapter = new PririTiaJavaFileAdapter();
		return new NotificationFileSystem(pririTiaJavaFileAdapter);
	}
	
	/**
	 * Maps the "_D" pair to a fixed folder and returns the adapter without the notification
	 * wrapper.
	 */
	public static FileSystemInterface createDemoJavaFileAdapter2(String username)
	{
		PririTiaJavaFileAdapter pririTiaJavaFileAdapter = new PririTiaJavaFileAdapter();
		VolumeMappingRegistry.getInstance().addMapping(username + "_D1111", "e:/test/mionetjavafileadapter");
		VolumeMappingRegistry.getInstance().addMapping(username + "_D2222", "e:/test/mionetjavafileadapter");
		return pririTiaJavaFileAdapter;
	}
	
	/**
	 * Same as createDemoJavaFileAdapter2 for the "_E" names used by
	 * createDemoSingleDestinationDevice2.
	 */
	public static FileSystemInterface createDemoJavaFileAdapter3(String username)
	{
		PririTiaJavaFileAdapter pririTiaJavaFileAdapter = new PririTiaJavaFileAdapter();
		VolumeMappingRegistry.getInstance().addMapping(username + "_E1111", "e:/test/mionetjavafileadapter");
		VolumeMappingRegistry.getInstance().addMapping(username + "_E2222", "e:/test/mionetjavafileadapter");
		return pririTiaJavaFileAdapter;
	}

	/**
	 * Builds a two-level tree: "/" gets "/VirtualLevel1" with a null logical target, and that gets
	 * "/VirtualLevel1/VirtualLevel2" with target "/"+username+"_D1111"; each parent is added
	 * before its child.
	 */
	public static VirtualDirectoryDecorator createVirtualDirectoryDecorator(
		SessionIdentifier session, FileSystemInterface supplier, String username ) throws Exception
	{
		FileIdentifier rootVirtualDir = new FileIdentifier(session, "/");
		FileIdentifier nullFI = null;
		
		FileIdentifier virtual1FI = new FileIdentifier(session, "/VirtualLevel1");
		FileIdentifier virtual2FI = new FileIdentifier(session, "/VirtualLevel1/VirtualLevel2");
		FileIdentifier logical1FI = new FileIdentifier(session, "/" + username + "_D1111");
		
		VirtualDirectoryDecorator vdd = new VirtualDirectoryDecorator(supplier);
		vdd.addVirtualDirectory( rootVirtualDir, virtual1FI, nullFI );
		vdd.addVirtualDirectory( virtual1FI, virtual2FI, logical1FI );
	
		return vdd;
	}
	
	/**
	 * Two-level tree where "/V11" has the null target and its two children point at the user's
	 * "_D1111" and "_D2222" directories.
	 */
	public static VirtualDirectoryDecorator createVirtualDirectoryDecorator2(
		SessionIdentifier session, FileSystemInterface supplier, String username ) throws Exception
	{
		FileIdentifier rootVirtualDir = new FileIdentifier(session, "/");
		FileIdentifier nullFI = null;
		
		FileIdentifier virtual1FI = new FileIdentifier(session, "/V11");
		FileIdentifier virtua21FI = new FileIdentifier(session, "/V11/V21");
		FileIdentifier virtua22FI = new FileIdentifier(session, "/V11/V22");
		FileIdentifier logical1FI = new FileIdentifier(session, "/" + username + "_D1111");
		FileIdentifier logical2FI = new FileIdentifier(session, "/" + username + "_D2222");
		
		VirtualDirectoryDecorator vdd = new VirtualDirectoryDecorator(supplier);
		vdd.addVirtualDirectory( rootVirtualDir, virtual1FI, nullFI );
		vdd.addVirtualDirectory( virtual1FI, virtua21FI, logical1FI );
		vdd.addVirtualDirectory( virtual1FI, virtua22FI, logical2FI );
		return vdd;
	}
	
	/**
	 * Extends createVirtualDirectoryDecorator2 with two more children of "/V11" whose targets use
	 * the "_E" names, so one tree can reach both the "_D" and the "_E" directories.
	 */
	public static VirtualDirectoryDecorator createVDDLocalAndRemote(
		SessionIdentifier session, FileSystemInterface supplier, String username ) throws Exception
	{
		FileIdentifier rootVirtualDir = new FileIdentifier(session, "/");
		FileIdentifier nullFI = null;
		FileIdentifier virtual1FI = new FileIdentifier(session, "/V11");
		FileIdentifier virtua21FI = new FileIdentifier(session, "/V11/V21");
		FileIdentifier virtua22FI = new FileIdentifier(session, "/V11/V22");
		FileIdentifier virtuaR1FI = new FileIdentifier(session, "/V11/VREMOTE1");
		FileIdentifier virtuaR2FI = new FileIdentifier(session, "/V11/VREMOTE2");
		FileIdentifier logical1FI = new FileIdentifier(session, "/" + username + "_D1111");
		FileIdentifier logical2FI = new FileIdentifier(session, "/" + username + "_D2222");
		FileIdentifier logicalR1FI = new FileIdentifier(session, "/" + username + "_E1111");
		FileIdentifier logicalR2FI = new FileIdentifier(session, "/" + username + "_E2222");
		
		VirtualDirectoryDecorator vdd = new VirtualDirectoryDecorator(supplier);
		vdd.addVirtualDirectory( rootVirtualDir, virtual1FI, nullFI );
		vdd.addVirtualDirectory( virtual1FI, virtua21FI, logical1FI );
		vdd.addVirtualDirectory( virtual1FI, virtua22FI, logical2FI );
		vdd.addVirtualDirectory( virtual1FI, virtuaR1FI, logicalR1FI );
		vdd.addVirtualDirectory( virtual1FI, virtuaR2FI, logicalR2FI );
		return vdd;
	}

	public static VirtualDirectoryDecorator createEmptyVirtualDirectoryDecorator(
		FileSystemInterface supplier) throws Exception
	{
		return new VirtualDirectoryDecorator(supplier);
	}

	/**
	 * Returns a freshly built stack on each call; any module value other than 0 or 1 returns null.
	 */
	public static FileSystemInterface getFileSystemInstance(int module)
	{
		switch (module)
		{
		case JLAN_ADAPTER :
		case USER_SIDE :
			{
				// createJavaFileAdapter already returns a NotificationFileSystem, so the adapter
				// here sits under two notification wrappers inside the decorator.
				VirtualDirectoryDecorator vdm = new VirtualDirectoryDecorator(new NotificationFileSystem(createJavaFileAdapter()));
				initVDM(vdm);
				return vdm;
			}
			default :
				return null;
		}
	}
	
	/**
	 * Fills the decorator with a fixed test tree under session "testSessionName"/"testUserName":
	 * /v11 with children v21 (to /D1111) and v22, /v12 (to /D2222), and a four-level chain
	 * /v13/v21/v31/v41 ending at /D3333.
	 */
	private static void initVDM(VirtualDirectoryDecorator vdm) {
		
		SessionIdentifier sessionId = new SessionIdentifier("testSessionName", "testUserName");
		
		String device1 = "/D1111";
		String device2 = "/D2222";
		String device3 = "/D3333";
		
		try {
			FileIdentifier rootVirtualDir = new FileIdentifier(sessionId, "/");
			FileIdentifier nullFI = null;
			// 1 Level
			FileIdentifier virdirFI11 = new FileIdentifier(sessionId, "/v11");
			// 2 Level
			FileIdentifier virdirFI1121 = new FileIdentifier(sessionId, "/v11/v21");
			FileIdentifier virdirFI1122 = new FileIdentifier(sessionId, "/v11/v22");
			// log Dirs
			FileIdentifier logdirFI = new FileIdentifier(sessionId, device1);
			// init vdd
			vdm.addVirtualDirectory(rootVirtualDir, virdirFI11, nullFI);
			// Both children hang off /v11, which is added just above; v22 gets a null target like
			// its parent.
			vdm.addVirtualDirectory(virdirFI11, virdirFI1121, logdirFI);
			vdm.addVirtualDirectory(virdirFI11, virdirFI1122, nullFI);
			
			// 1 Level
			FileIdentifier virdirFI12 = new FileIdentifier(sessionId, "/v12");
			// log Dirs
			FileIdentifier logdirFI2 = new FileIdentifier(sessionId, device2);
			// init vdd
			vdm.addVirtualDirectory(rootVirtualDir, virdirFI12, logdirFI2);
			
			// 1 Level
			FileIdentifier virdirFI13 = new FileIdentifier(sessionId, "/v13");
			// 2 Level
			FileIdentifier virdirFI1321 = new FileIdentifier(sessionId, "/v13/v21");
			// 3 Level
			FileIdentifier virdirFI132131 = new FileIdentifier(sessionId, "/v13/v21/v31");
			FileIdentifier virdirFI13213141 = new FileIdentifier(sessionId, "/v13/v21/v31/v41");
			// log Dirs
			FileIdentifier logdirFI3 = new FileIdentifier(sessionId, device3);
			// init vdd
			vdm.addVirtualDirectory(rootVirtualDir, virdirFI13, nullFI);
			// The chain is added top-down so each parent already exists when its child is added.
			vdm.addVirtualDirectory(virdirFI13, virdirFI1321, nullFI);
			vdm.addVirtualDirectory(virdirFI1321, virdirFI132131, nullFI);
			vdm.addVirtualDirectory(virdirFI132131, virdirFI13213141, logdirFI3);
		} catch (Exception e)
		{
			// Any failure is only printed, so the directories from that point on are skipped and
			// the caller gets the decorator as filled so far.
			e.printStackTrace();
		}
		
	}
}
