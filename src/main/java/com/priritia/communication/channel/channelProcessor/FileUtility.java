/*
 * Opens a classpath resource as a FileChannel and reads at most its first 64000 bytes into a new
 * array, reporting every failure through JUnit Assert.fail. The expected order of use is to
 * construct it, call readData, then call close, as main shows.
 */
package com.priritia.communication.channel.channelProcessor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import junit.framework.Assert;

/**
 * <p>Title: FileUtility</p>
 *
 */
public class FileUtility {
	
	private FileChannel fileChannel = null;
	private String fileName = null;
	
	public FileUtility(String fileName) {
		this.fileName = fileName;
		//get the path from the resource URL
		String path = this.getClass().getClassLoader().getResource(fileName).getPath();
		try {
			this.fileChannel = (new FileInputStream(path)).getChannel();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			Assert.fail("can not open "+fileName);
		}
	}
	
	public byte[] readData() {
		Assert.assertNotNull(fileChannel);
		byte[] data = null;
		try {
			int size = (int)fileChannel.size();
			// The read is capped, so a 100000-byte resource gives back a 64000-byte array holding
			// only its first 64000 bytes.
			if(size > 64000) { //read at most 64000 bytes
				size = 64000;
			}
			
			data = new byte[size];
			ByteBuffer buffer = ByteBuffer.wrap(data);
	        buffer.clear();
	        fileChannel.read(buffer);
	        // After a read the buffer is pointing at the last byte, so
	        // we must flip it to read from the start
	        buffer.flip();
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail("can not close file channel of file "+this.fileName);
		}
		return data;
	}
	
	/**
	 * Closing happens only when a channel was opened, so a second call simply closes the channel
	 * again.
	 */
	public void close() {
		if(null != this.fileChannel) {
			try {
				fileChannel.close();
			}
			catch (IOException e) {
				e.printStackTrace();
				Assert.fail("can not close file channel of file "+this.fileName);
			}
		}
	}
	
	/**
	 * Loads the resource named in the code and prints how many bytes were read.
	 */
	public static void main(String[] argc) {
		FileUtility fUtil = new FileUtility("IPMSG.exe");
        byte[] data = fUtil.readData();
        System.out.print("data size:"+data.length);
        fUtil.close();
	}

}
