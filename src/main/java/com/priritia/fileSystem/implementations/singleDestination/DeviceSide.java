package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.util.exception.PririTiaAuthenticationException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * This class contains main method for starting SingleDestinationDevice
 * as a separate process, for Device Side.
 */
public class DeviceSide{
	private static transient Logger log;
	static
	{
		log=LoggerFactory.getLogger((DeviceSide.deviceSideClass==null ? (DeviceSide.deviceSideClass=loadClass("com.priritia.fileSystem.implementations.singleDestination.DeviceSide")) : DeviceSide.deviceSideClass));
	}

	/**
	 * Runs the demo with a fixed user name.
	 */
	public static void main(String[] args){
		doDemo("demouser");
	}

	/**
	 * This method performs following actions as a device side.
	 * 1. SingleDestinationDevice is created with initialized properties.
	 * 2. Correct response is sent to client side.
	 * 3. Incorrect response is sent to client side, sessionID is changed.
	 */
	public static void doDemo(String userName){
		try{
			//Set properties
			Map properties = new HashMap(10);
			// Communication settings are initialized before the file system, device and
			// participants are created.
			properties.put("TcpDiscoveryHandlerPort", new Integer(1800));
			properties.put("RoutingAgentId",
					CommunicationUtility.createRoutingAgentId());
			CommunicationUtility.initialize(properties);

			//SessionIdentifier created from userName and a fixed suffix
			SessionIdentifier sessionIdentifier=new SessionIdentifier(userName+"_0001",userName);

			//create file system
			DeviceSideFileSystem fileSystem = new DeviceSideFileSystem(sessionIdentifier);
			SingleDestinationDevice singleDestinationDevice =
					createDemoSingleDestinationDevice(fileSystem,
																											userName,
																											sessionIdentifier);

			System.out.println("Startup successful: " + (singleDestinationDevice != null));
			// The dialog blocks until OK is pressed, so each response is sent only after the user
			// confirms it.
			javax.swing.JOptionPane.showMessageDialog(null, "<html>Press OK to send a response with correct sessionID.</html>", "DeviceSide", javax.swing.JOptionPane.INFORMATION_MESSAGE);

			fileSystem.sendSecurityResponse();

			javax.swing.JOptionPane.showMessageDialog(null, "<html>Press OK to send a unencrypted response with incorrect sessionID.</html>", "DeviceSide", javax.swing.JOptionPane.INFORMATION_MESSAGE);

			fileSystem.sendNormalResponse();

		}catch(Exception exception){
			exception.printStackTrace();
		}
	}




	/**
	 * This method create SingleDestinationDevice.
	 * A MockSingleDestinationDevice, a new mock device is created
	 * e.g. D371178.
	 * Two local participants are created, registered with the participant manager
	 * and added to the device.
	 *
	 * @param supplier The <tt>FileSystemInterface</tt> for the pririTia system of <tt>SingleDestinationDevice</tt>.
	 * @return The created mock device.
	 * @throws PririTiaAuthenticationException
	 */
	public static SingleDestinationDevice createDemoSingleDestinationDevice(
				FileSystemInterface supplier,
				String
				userName, SessionIdentifier sessionId) throws
			PririTiaAuthenticationException {
		CommunicationFactory factory = CommunicationFactory.getSingleton();
		// Registers two fixed device names. D371181 is the device used in the paths of
		// DeviceSideFileSystem's responses.
		SingleDestinationDevice singleDestinationDevice =
				new MockSingleDestinationDevice(supplier, sessionId);

		//hardcoding for absence a device
		LocalParticipant mockSingleDestinationDeviceLocalParticipant1 = factory.createLocalParticipant(
				"D371178", new Authentication());
		factory.getParticipantManagerSingleton().registerParticipant(
				mockSingleDestinationDeviceLocalParticipant1);

		LocalParticipant mockSingleDestinationDeviceLocalParticipant2 = factory.createLocalParticipant(
				"D371181", new Authentication());
		factory.getParticipantManagerSingleton().registerParticipant(
				mockSingleDestinationDeviceLocalParticipant2);

		// Participants are registered with the participant manager before they are added to the
		// device.
		singleDestinationDevice.addDevice(mockSingleDestinationDeviceLocalParticipant1);
		singleDestinationDevice.addDevice(mockSingleDestinationDeviceLocalParticipant2);
		return singleDestinationDevice;
	}

	static Class loadClass(String p0)
	{
		try {
			try {
				return Class.forName(p0);
			}
			catch(ClassNotFoundException p1) {
				throw ((NoClassDefFoundError)(new NoClassDefFoundError()).initCause(p1));
			}
		}
		catch(Throwable p2) {
			throw rethrow(p2);
		}
	}

	static Class deviceSideClass;
	private static <T extends Throwable> RuntimeException rethrow(Throwable p0) throws T {
		throw (T)p0;
	}
}
