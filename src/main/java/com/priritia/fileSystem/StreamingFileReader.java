/*
 * readFile sends block requests, and each GetFileDataResponse for the current file that reaches
 * receiveFileActions is parked in pendingData by block index. processPendingData then writes any
 * run of consecutive blocks, and sendRequests tops the request window up again. done and exception
 * are volatile, so waitForCompletion on the caller's thread sees the outcome set by the listener's
 * thread. initialize must come before readFile, and file, out and both indexes are instance state,
 * so one reader handles one file at a time.
 */
package com.priritia.fileSystem;

import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.device.webDisk.user.frameUI.FileProgressMonitor;

// Reads a file in fixed-size blocks, keeping several requests outstanding and
// writing the received blocks to the output stream in order.

public class StreamingFileReader
      implements FileActionListener
{
	private boolean isInitialized = false;
	private static final boolean verbose = true;

	private static final int blockSize = 32000;

	private int activeRequestMax = 5;

	/**
	 * pendingRequestIndex is the next block to request and pendingResponseIndex the next block to
	 * write; their difference is the number of blocks in flight or waiting in pendingData.
	 */
	private int pendingRequestIndex = 0;
	private volatile int pendingResponseIndex = 0;

	private final FileSystemInterface fileSystem;
	private SessionIdentifier session;
	private FileIdentifier file;
	private long fileSize;
	private OutputStream out;
	private Map pendingData = Collections.synchronizedMap(new HashMap(this.activeRequestMax));

	private volatile boolean done = false;
	private volatile Exception exception = null;

	FileProgressMonitor progress;
	Object progressIdentifier;


	public StreamingFileReader(FileSystemInterface fileSystem, SessionIdentifier session)
	{
		this.fileSystem = fileSystem;
		this.session = session;
	}


	public void initialize()
	{
		isInitialized = true;
		fileSystem.addFileActionListener(this);
	}


	public void destroy()
	{
		fileSystem.removeFileActionListener(this);
		isInitialized = false;
	}


	public void readFile(String srcPath, long bytesToRead, OutputStream out, FileProgressMonitor progress, Object progressIdentifier)
	{
		this.progress = progress;
		this.progressIdentifier = progressIdentifier;
		readFile(srcPath, bytesToRead, out);
	}


	public void readFile(String srcPath, long bytesToRead, OutputStream out)
	{
		if(!this.isInitialized)
			throw new Error("Initialization is requried");

		this.file = new FileIdentifier(session, srcPath);

		this.fileSize = bytesToRead;
		this.out = out;

		// Only pendingData is cleared; the request index, the response index and done keep the
		// values left by any earlier read.
		this.pendingData.clear();
		// A size of zero or less finishes at once, and sendRequests then returns without sending
		// anything.
		if(this.fileSize <= 0)
			markDone();
		sendRequests();

	}


	public void waitForCompletion()
			throws Exception
	{
		while(!this.done)
			ThreadUtil.snore(100);
		if(this.exception != null)
			throw this.exception;
	}


	private void markDone()
	{
		this.done = true;
	}


	public void receiveFileActions(List priritiaFileActionList)
	{
		if(this.done)
			return;
		// Only the first action of each delivered list is examined.
		PririTiaFileAction action = (PririTiaFileAction)priritiaFileActionList.get(0);
		if(action.getFileActionType() != FileActionType.GETFILEDATARESPONSE_TYPE)
			return;
		if(!action.getFile().equals(this.file))
			return;
		GetFileDataResponse response = (GetFileDataResponse)action;
		// Example: offset 64000 / 32000 gives index 2.
		int index = (int)(response.getFileOffset() / blockSize);
		if(verbose)
			System.out.println("StreamingFileReader received data at index: " + index);
		this.pendingData.put(new Integer(index), response.getFileData());
		processPendingData();
		sendRequests();
	}


	private synchronized void processPendingData()
	{
		// Rounds up: a 70000-byte file needs (70000 + 31999) / 32000 = 3 blocks, and the last one
		// holds 6000 bytes.
		int blockCount = (int)((this.fileSize + this.blockSize - 1) / this.blockSize);

		try
		{
			byte[] data;

			while((data = (byte[])this.pendingData.remove(new Integer(pendingResponseIndex))) != null)
			{
				if(verbose)
					System.out.println("StreamingFileReader wrote data at index: " + pendingResponseIndex);
				this.out.write(data);
				if( progress != null )
				{
					// Bytes written so far, counting earlier blocks as full: index 2 with 6000
					// bytes reports 64000 + 6000 = 70000.
					progress.setProgress(progressIdentifier, pendingResponseIndex * blockSize + data.length);
				}
				pendingResponseIndex++;
				if(pendingResponseIndex >= blockCount)
					markDone();
			}
		}
		catch(Exception e)
		{
			// A failed write or progress update ends the read, and waitForCompletion rethrows the
			// stored exception.
			this.exception = e;
			markDone();
		}
	}


	private synchronized void sendRequests()
	{
		if(this.done)
			return;
		// Keeps at most activeRequestMax blocks requested but not yet written.
		while(pendingRequestIndex - pendingResponseIndex < this.activeRequestMax)
		{
			long offset = (long) this.pendingRequestIndex * this.blockSize;
			int size = this.blockSize;
			if(this.fileSize < offset + size)
				size = (int)(this.fileSize - offset);
			// Past the end of the file the computed size is zero or negative, and requesting
			// stops.
			if(size <= 0)
				return;

			if(this.verbose)
				System.out.println("StreamingFileReader requested data at index: " + pendingRequestIndex);

			PririTiaFileAction nfa = new GetFileDataRequest(this.file, offset, size, null);
			List list = new ArrayList(1);
			list.add(nfa);
			this.fileSystem.sendFileActions(list);

			pendingRequestIndex++;
		}
	}
}
