/*
 * Measures sequential read throughput of one file in fixed-size blocks, either through
 * java.io.RandomAccessFile on a path (testJLan) or through a SynchronizedFileSystem over a
 * FileSystemInterface (testFSI). The async variants store the file name in a volatile field and
 * start a new thread that runs the matching test. Results and per-1000-block timings go to
 * standard output; exceptions are printed, not thrown.
 */
package com.priritia.fileSystem;

import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.io.File;
import java.io.RandomAccessFile;

import lorlelin.util.ThreadUtil;

public class FileSystemTester {
	/**
	 * Created once in the constructor from the given filesystem and session; used only by testFSI.
	 */
	private SynchronizedFileSystem sfs;
	/**
	 * Read by testJLan; volatile so the value set by testJLanAsynch is seen by the started thread.
	 */
	private volatile String virtualFileName;
		private volatile String logicalFileName;
	private int blockSize;
	/**
	 * The default 10 is always replaced by the constructor argument.
	 */
	private int iterations = 10;
	
	public FileSystemTester(FileSystemInterface fileSystem,
			SessionIdentifier session, int blockSize,
			int iterations) {
		super();
		sfs = new SynchronizedFileSystem(fileSystem, session);
		this.blockSize = blockSize;
		this.iterations = iterations;
	}
	
	public void testFSIAsynch( String fileName ) {
		this.logicalFileName = fileName;
		Thread thread = new Thread() {
			public void run() {
				testFSI();
			}
		};
		thread.start();
	}

	public void testJLanAsynch( String fileName ) {
		this.virtualFileName = fileName;
		Thread thread = new Thread() {
			public void run() {
				testJLan();
			}
		};
		thread.start();
	}
	
	public void testJLan()  {
		try {
			ThreadUtil.snore(1000);
			File sourceFile = new File(virtualFileName);
			long fileSize = sourceFile.length();
			// Ceiling division: a 10000-byte file with blockSize 4096 gives (10000+4095)/4096 = 3
			// blocks.
			int blockCount = (int) ((fileSize + blockSize - 1) / blockSize);
			byte[] buffer = new byte[blockSize];
			System.out.println("File: " + virtualFileName + " size: "
					+ fileSize + " blockSize: " + blockSize + " blocks: "
					+ blockCount);
			long t0 = System.currentTimeMillis();
			for (int c = 0; c < iterations; c++) {
				RandomAccessFile file = new RandomAccessFile(
						virtualFileName, "r");
				long t1 = System.currentTimeMillis();
				
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
					// Cast to long before multiplying so offsets past 2 GB do not overflow int.
					long offset = (long) blockIndex * blockSize;
					int readSize = blockSize;
					// Shortens the last block; in the 10000/4096 example block 2 starts at 8192
					// and reads 1808 bytes.
					if (offset + readSize > fileSize) {
						readSize = (int) (fileSize - offset);
					}
					
					file.seek(offset);
					file.readFully(buffer, 0, readSize);
					// Prints at indexes 999, 1999 and so on, with the time since the previous
					// print or since the pass started.
					if ((blockIndex % 1000) == 999) {
						long t2 = System.currentTimeMillis();
						System.out.println("   Block: " + blockIndex
								+ " time: " + (t2 - t1));
						t1 = t2;
					}
				}
				
				file.close();
				
			}
			long t1 = System.currentTimeMillis();
			int dt = (int) (t1 - t0);
			System.out.println("TotalTime: " + dt + " size: " + fileSize);
			// Integer arithmetic from left to right: 1048576 bytes, 10 iterations and dt 2000 give
			// 10485760/2000 = 5242, then 5242000/1024 = 5119.
			System.out.println("KB/s: " + (fileSize * iterations) / dt
					* 1000 / 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testFSI() {
		try {
			ThreadUtil.snore(1000);
			// The size comes from the filesystem's file info rather than java.io.File, so the same
			// block arithmetic as testJLan runs on a logical name.
			GetFileInfoResponse response = sfs.getFileInfoResponse(logicalFileName);
			long fileSize = response.getSize();
			int blockCount = (int) ((fileSize + blockSize - 1) / blockSize);
			System.out.println("File: " + logicalFileName + " size: "
					+ fileSize + " blockSize: " + blockSize + " blocks: "
					+ blockCount);
			long t0 = System.currentTimeMillis();
			for (int c = 0; c < iterations; c++) {
				long t1 = System.currentTimeMillis();
				
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
					long offset = (long) blockIndex * blockSize;
					int readSize = blockSize;
					if (offset + readSize > fileSize) {
						readSize = (int) (fileSize - offset);
					}

					// Returned data is discarded; only the time each read takes counts.
					sfs.readFile(logicalFileName, offset, readSize);
					if ((blockIndex % 1000) == 999) {
						long t2 = System.currentTimeMillis();
						System.out.println("   Block: " + blockIndex
								+ " time: " + (t2 - t1));
						t1 = t2;
					}
				}
				
			}
			long t1 = System.currentTimeMillis();
			int dt = (int) (t1 - t0);
			System.out.println("TotalTime: " + dt + " size: " + fileSize);
			System.out.println("KB/s: " + (fileSize * iterations) / dt
					* 1000 / 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
