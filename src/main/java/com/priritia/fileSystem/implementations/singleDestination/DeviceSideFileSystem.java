/*
 * Acts as a device-side file system that wraps no underlying system and only logs the actions it
 * receives. Its two public send methods build a fixed GetFileDataResponse and push it upward
 * through the inherited sendUpReceiveFileActions. One uses the session given to the constructor
 * and a ".doc" path. The other uses a fixed different session and an ".avi" path, an extension
 * that appears in Common's list of those that may be unencrypted.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DeviceSideFileSystem extends FileSystemDecorator{
	private SessionIdentifier sessionID;//the correct sessionID

	/**
	 * Fixed identity used only by sendNormalResponse.
	 */
	private SessionIdentifier wrongSessionID = new SessionIdentifier("WrongSessionName","WrongUserName");

	private static transient Logger log;
	static
	{
		log=LoggerFactory.getLogger((DeviceSideFileSystem.deviceSideFileSystemClass==null ? (DeviceSideFileSystem.deviceSideFileSystemClass=loadClass("com.priritia.fileSystem.implementations.singleDestination.DeviceSideFileSystem")) : DeviceSideFileSystem.deviceSideFileSystemClass));
	}

	public DeviceSideFileSystem(SessionIdentifier sessionIdentifier){
		// Passes null, so there is no inner file system to delegate to.
		super(null);
		sessionID =sessionIdentifier;
	}

	/**
	 * Logs the incoming actions without forwarding or answering them.
	 */
	public void sendFileActions(List priritiaFileActionList){
		log.info("Receive file actions: " + priritiaFileActionList);
	}

	/**
	 * Sends security response for a normal SessionIdentifier
	 */
	public void sendSecurityResponse(){
		FileIdentifier
			fileIdentifier = new FileIdentifier(sessionID,"/D371181/aaa.doc");

			sendResponse(fileIdentifier);
	}

	/**
	 * sends a wrong sessionId for a unencrypted channel
	 */
	public void sendNormalResponse(){
		FileIdentifier
		fileIdentifier = new FileIdentifier(wrongSessionID,"/D371181/aaa.avi");

		sendResponse(fileIdentifier);
	}

		private void sendResponse(FileIdentifier fileIdentifier){
			// Fixed 28-byte payload; the response is built with its full length.
			byte[] data = {1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0};
			GetFileDataResponse action=new GetFileDataResponse(fileIdentifier,0,data,0,data.length,0);

			List list = new ArrayList();
			list.add(action);

			// Sends the one-element list upward, as if the response had come from a device.
			this.sendUpReceiveFileActions(list);
	}


	static Class loadClass(String p0)
	{
		try {
			try {
				return Class.forName(p0);
			}
			catch(ClassNotFoundException p1) {
				// Wraps a missing class in NoClassDefFoundError, keeping the original exception as
				// its cause.
				throw ((NoClassDefFoundError)(new NoClassDefFoundError()).initCause(p1));
			}
		}
		catch(Throwable p2) {
			throw rethrow(p2);
		}
	}

	static Class deviceSideFileSystemClass;
	/**
	 * The unchecked generic cast lets any Throwable be thrown without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable p0) throws T {
		throw (T)p0;
	}
}
