/*
 * Keeps state shared by scalability test processes in files under TEMP_DIR. A single integer ramp
 * count lives in RAMP_FILE and is read or changed only through ProcessRandomAccessFile.execute,
 * which holds an exclusive file lock around each read-modify-write. loadCache writes XML fetched
 * by ScalabilityClient.loadClientXml to one file per type, and for the node type also to one
 * device file per node. The get methods parse those files back into lists, and release deletes
 * them all.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Title: ScalabilityCache</p>
 * <p>Description: Calculate the changed count of different types of participant, and save temp data.</p>
 */
public class ScalabilityCache {

	private static transient Logger log = LoggerFactory.getLogger(ScalabilityCache.class);

	private final static String TEMP_DIR = ResourceUtilities.getResourceString(
			"JUnit",
			"SCALABILITYCACHE_TEMP_DIR");
	
	private final static String TEMP_EXT = ResourceUtilities.getResourceString(
			"JUnit",
			"SCALABILITYCACHE_TEMP_EXT");
	
	private final static String FILE_NAME = ResourceUtilities.getResourceString(
			"JUnit",
			"SCALABILITYCACHE_RAMP_FILE");
	
	/**
	 * Joined by plain concatenation, so TEMP_DIR must end with a path separator for the file to
	 * land inside it. The same holds for the paths built in the getters and in
	 * getNodeItemsFromFile.
	 */
	private final static String RAMP_FILE = TEMP_DIR + FILE_NAME;

	private final static String TEMP_REMOTE_PREFIX = ResourceUtilities.getResourceString(
			"JUnit",
			"SCALABILITYCACHE_TEMP_REMOTE_PREFIX");

	static int getRampCount() throws IOException {
		
		ProcessRandomAccessFile process = new ProcessRandomAccessFile() {

			public int doProcess(RandomAccessFile raf) throws IOException {
				int result = DEFAULT_RESULT;
				try {

					result = raf.readInt();
					
				} catch (EOFException e) {
					
					// A file holding fewer than four bytes makes readInt throw EOFException, so
					// the count is stored as 0 and 0 is returned.
					raf.writeInt(DEFAULT_RESULT);
				}
				
				return result;
			}
		};
		return process.execute();
	}

	static void updateRampCount(final int delta) throws IOException {
		// Only the sign of delta counts: 5 and 0 both add 1, and -3 subtracts 1.
		final int myDelta = delta >= 0 ? 1 : -1;
		ProcessRandomAccessFile process = new ProcessRandomAccessFile() {

			public int doProcess(RandomAccessFile raf) throws IOException {
				
				int count;
				try {
					
					count = raf.readInt();
					log.debug("<<<<<<<<<<<<< write count = " + (count + 1));

				} catch (EOFException e) {
					
					count = DEFAULT_RESULT;
					raf.writeInt(count);
				}

				// Both readInt and the EOF branch leave the position at 4, so without this seek
				// the new value would follow the old one instead of replacing it. Example: with 3
				// stored and delta -2, 2 is written at offset 0.
				raf.seek(0L);
				raf.writeInt(count + myDelta);

				return DEFAULT_RESULT;
			}
		};
		long start = System.currentTimeMillis();
		process.execute();
		log.debug("updateRampCount ... " + (System.currentTimeMillis() - start) + " ms");
	}

	static void setRampCount(final int value) throws IOException {
		ProcessRandomAccessFile process = new ProcessRandomAccessFile() {

			public int doProcess(RandomAccessFile raf) throws IOException {
				// Overwrites the first four bytes whatever they held; "rw" mode does not truncate,
				// so any later bytes remain.
				raf.writeInt(value);
				return value;
			}
		};
		process.execute();
	}

	private static abstract class ProcessRandomAccessFile {

		public abstract int doProcess(RandomAccessFile raf) throws IOException;

		public int execute() throws IOException {
			
			int result = DEFAULT_RESULT;
			RandomAccessFile raf = null;
			FileLock lock = null;
			try {
				// Mode "rw" creates the file if it is missing but not its directory, so without
				// TEMP_DIR this throws FileNotFoundException.
				raf = new RandomAccessFile(RAMP_FILE, "rw");
				FileChannel fc = raf.getChannel();

				lock = fc.lock();

				result = doProcess(raf);

			} finally {

				// Failures to release or close are only logged, so an exception thrown by
				// doProcess still reaches the caller.
				if (lock != null) {
					try {
						lock.release();
					} catch (IOException e) {
						log.error(e);
					}
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						log.error(e);
					}
				}
			}
			return result;
		}

	}
	
	private static void writeToFile(String str, File file) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file, false));
			
			writer.write(str);
			writer.flush();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.error("", e);
				}
			}
		}
	}
	
	/**
	 * Every line gets a trailing newline. An empty file yields "", and a missing file makes
	 * FileReader throw FileNotFoundException.
	 */
	private static String readFromFile(File file) throws IOException {
		StringBuffer buffer = new StringBuffer();
		String line = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append("\n");
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.error("", e);
				}
			}
		}
		return buffer.toString();
	}

	public static void loadCache(String type, 
								 long start, 
								 long length, 
								 boolean isRemote) throws IOException {
		
		loadCache(type, start, length, null, isRemote);
	}
	
	public static void loadCache(String type, 
								 long start, 
								 long length,
								 String userOrNodeIds, 
								 boolean isRemote) throws IOException {
		
		File dir = new File(TEMP_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		String xml = ScalabilityClient.loadClientXml(type, start, length, userOrNodeIds);
		
		String fileName = type + TEMP_EXT;
		if (isRemote) {
			/**
			 * For the remote controller, the file name gets the remote prefix.
			 */
			fileName = TEMP_REMOTE_PREFIX + fileName;
		}
		File typeFile = new File(dir, fileName);
		writeToFile(xml, typeFile);
		
		// Device files get no remote prefix, so local and remote loads of the same node id share
		// them. Each device request passes the node id as start and 0 as length, so node 42 writes
		// "42-" + TYPE_DEVICE + TEMP_EXT.
		if (ScalabilityClient.TYPE_NODE.equals(type)) {
			/**
			 * If type is node, we still need get all device of the relative node,
			 * and save result into temp file.
			 */
			List nodeItems = (List) XStreamUtil.fromXML(xml);
			Iterator iterNode = nodeItems.iterator();
			while (iterNode.hasNext()) {
				NodeItem nodeItem = (NodeItem) iterNode.next();
				xml = ScalabilityClient.loadClientXml(ScalabilityClient.TYPE_DEVICE, 
													  nodeItem.getNodeId(),
													  DEFAULT_RESULT,
													  null);
				File deviceFile = new File(dir, nodeItem.getNodeId().longValue() + "-" + ScalabilityClient.TYPE_DEVICE + TEMP_EXT);
				writeToFile(xml, deviceFile);
			}
		}
	}
	
	/**
	 * Returns null when loadCache never wrote the user file.
	 */
	public static List getUserItems() throws IOException {
		File userFile = new File(TEMP_DIR + ScalabilityClient.TYPE_USER + TEMP_EXT);
		if (!userFile.exists()) {
			log.warn(userFile + " is not exists!");
			return null;
		}
		String xml = readFromFile(userFile);
		return (List) XStreamUtil.fromXML(xml);
	}
	
	public static List getNodeItems() throws IOException {
		File nodeFile = new File(TEMP_DIR + ScalabilityClient.TYPE_NODE + TEMP_EXT);
		if (!nodeFile.exists()) {
			log.warn(nodeFile + " is not exists!");
			return null;
		}
		return getNodeItemsFromFile(nodeFile);
	}
	
	public static List getRemoteNodeItems() throws IOException {
		File nodeFile = new File(TEMP_DIR + TEMP_REMOTE_PREFIX + ScalabilityClient.TYPE_NODE + TEMP_EXT);
		if (!nodeFile.exists()) {
			log.warn(nodeFile + " is not exists!");
			return null;
		}
		return getNodeItemsFromFile(nodeFile);
	}
	
	/**
	 * Returns null, not an empty list, when there are no nodes. A node whose device file is
	 * missing makes readFromFile throw, and an empty device file leaves that node's devices unset.
	 */
	private static List getNodeItemsFromFile(File nodeFile) throws IOException {
		String xml = readFromFile(nodeFile);
		List nodes = (List) XStreamUtil.fromXML(xml);
		if (CollectionUtil.isEmpty(nodes)) {
			return null;
		}
		Iterator iterator = nodes.iterator();
		while (iterator.hasNext()) {
			NodeItem nodeItem = (NodeItem) iterator.next();
			File deviceFile = new File(TEMP_DIR + nodeItem.getNodeId().longValue() + "-" + ScalabilityClient.TYPE_DEVICE + TEMP_EXT);
			xml = readFromFile(deviceFile);
			
			if (StringUtils.isNotEmpty(xml)) {
				
				List devices = (List) XStreamUtil.fromXML(xml);
				nodeItem.setDeviceItems(devices);
			}
		}
		return nodes;
	}
	
	/**
	 * Deletes only direct entries, so a non-empty subdirectory keeps TEMP_DIR from being deleted.
	 * This also removes RAMP_FILE and so discards the ramp count.
	 */
	public static void release() {
		File dir = new File(TEMP_DIR);
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].exists()) {
				files[i].delete();
			}
		}
		dir.delete();
	}

	/**
	 * Zero serves as the initial ramp count, as execute's result before doProcess runs, and as the
	 * length for device loads.
	 */
	private final static int DEFAULT_RESULT = 0;
}
