/*
 * Builds a fixed virtual directory tree for tests, all under one session: the root, /v1 with no
 * device, and /v1/v11 and /v1/v12 mapped to the devices /D1111 and /D2222.
 * createDefaultVirtualDirectoryDecorator wraps a file-system interface whose methods do nothing
 * and clears any existing virtual directories for the session. buildDefaultVirtualDirectory then
 * clears that decorator again and adds the three directories, parent before children. The public
 * identifier fields let tests pass the same identifiers to other managers.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.List;

public class MockVirtualTreeBuilder {

	private static Logger log = LoggerFactory.getLogger(MockVirtualTreeBuilder.class);

	public static final String VIRTUAL_DIR_ROOT = "/";
	public static final String VIRTUAL_DIR_V1 = "/v1";
	public static final String VIRTUAL_DIR_V11 = "/v1/v11";
	public static final String VIRTUAL_DIR_V12 = "/v1/v12";
	public static final String DEVICE_1 = "/D1111";
	public static final String DEVICE_2 = "/D2222";
	public SessionIdentifier session;
	/**
	 * Always null; it is passed as the mapped device when /v1 is added, so /v1 is not tied to any
	 * device.
	 */
	public FileIdentifier nullFile = null;
	public FileIdentifier fileRoot;
	public FileIdentifier fileV1;
	public FileIdentifier fileV11;
	public FileIdentifier fileV12;
	public FileIdentifier logicalDevice1;
	public FileIdentifier logicalDevice2;

	/**
	 * Builds identifiers for every path constant up front, so the fields can be used before
	 * buildDefaultVirtualDirectory runs.
	 */
	public MockVirtualTreeBuilder(SessionIdentifier session) {
		this.session = session;
		this.fileRoot = new FileIdentifier(this.session, VIRTUAL_DIR_ROOT);
		this.fileV1 = new FileIdentifier(this.session, VIRTUAL_DIR_V1);
		this.fileV11 = new FileIdentifier(this.session, VIRTUAL_DIR_V11);
		this.fileV12 = new FileIdentifier(this.session, VIRTUAL_DIR_V12);
		this.logicalDevice1 = new FileIdentifier(this.session, DEVICE_1);
		this.logicalDevice2 = new FileIdentifier(this.session, DEVICE_2);
	}

	
	/**
	 * The wrapped interface ignores listeners and drops every action sent to it, so nothing
	 * reaches a real file system.
	 */
	public VirtualDirectoryDecorator createDefaultVirtualDirectoryDecorator() {
		VirtualDirectoryDecorator result = new VirtualDirectoryDecorator(new FileSystemInterface() {
			public void addFileActionListener(FileActionListener listener) {
			}
	
			public void removeFileActionListener(FileActionListener listener) {
			}
	
			public void sendFileActions(List fileActions) {
			}
		});
	
		try {
			// Any failure here is ignored, including the case where the session has no tree to
			// remove.
			result.removeVirtualDirectories(session);
		} catch (Exception e) {
			//just to be sure there is no other tree.
		}
	
		return result;
	}	
	
	
	/**
	 * build default virtual tree - structure
	 */
	public void buildDefaultVirtualDirectory(VirtualDirectoryDecorator vdd)
	{	
		try {
			// Clears the tree again, so calling this twice on one decorator does not stack a
			// second copy of the directories.
			vdd.removeVirtualDirectories(session);
		} catch (Exception e) {
			//just to be sure there is no other tree.
		}


		// Recreates the same identifiers as the constructor from literals that equal the path
		// constants, so a changed constant must be changed here too or the two will disagree.
		this.fileRoot = new FileIdentifier(session, "/");
		this.fileV1 = new FileIdentifier(session, "/v1");
		this.fileV11 = new FileIdentifier(session, "/v1/v11");
		this.fileV12 = new FileIdentifier(session, "/v1/v12");
		this.logicalDevice1 = new FileIdentifier(session, "/D1111");
		this.logicalDevice2 = new FileIdentifier(session, "/D2222");
		// v1 has no mapping device, v11 mapping with D1111, v12 mapping with D2222
		try {

			// construct default virtual directory
			vdd.addVirtualDirectory(fileRoot, fileV1, nullFile);
			// Both children are added under fileV1, which the previous call has just created.
			vdd.addVirtualDirectory(fileV1, fileV11, logicalDevice1);
			vdd.addVirtualDirectory(fileV1, fileV12, logicalDevice2);
		}
		catch (PririTiaException e) {
			// The error is only printed and logged, so a caller gets no signal and the tree may be
			// partly built.
			e.printStackTrace();
			log.error("Fail unexpected exception when add virtual direcory:" + e);
		}

	}

}
