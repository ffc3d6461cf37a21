/*
 * Times file operations on a volume backed by PririTiaJavaFileAdapter, comparing requests sent one
 * per SynchManager call with the same requests batched into one call. setUp maps the test volume
 * to TestUtil.ROOTPATH, builds the SynchManager and creates the source files on disk; tearDown
 * empties and deletes the volume root through clearDir. Read tests split a file into 50000-byte
 * GetFileDataRequests. Write tests repeat a buffer read from initdata.doc with
 * SetFileDataRequests. Delete tests fill a folder with copies of testdata.txt before emptying it.
 * Responses to timed requests are not inspected: failures come from exceptions and from the delete
 * confirmations the cleanup helpers check.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.priritiaFileAction.AbstractPririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.util.TestUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class NewPririTiaJavaFileAdapterPerformanceTest extends TestCase
{
	private static Logger log = LoggerFactory.getLogger(NewPririTiaJavaFileAdapterPerformanceTest.class);
	/**
	 * Folder paths relative to the volume root; each is used both under TestUtil.ROOTPATH for
	 * local existence checks and under volumePath for requests through the adapter.
	 */
	private String del100PathName = "/del100";
	
	private String del1000PathName = "/del1000";

	/**
	 * Source of the byte buffer every write test repeats; it is read directly through
	 * PririTiaFileUtils, outside the timed section.
	 */
	private String initWriteName = "/initdata.doc";

	/**
	 * Its bytes are copied into every file prepareDelFiles creates.
	 */
	private String dataDelName = "/testdata.txt";

	/**
	 * Files read by the read tests; the chunk count comes from File.length() at run time, not from
	 * these names.
	 */
	private String read1MName = "/read1m.doc";

	private String read10MName = "/read10m.doc";

	private String read100MName = "/read100m.doc";

	private String volumeName = "Volume1"; // Default test volume name

	/**
	 * A char plus a String concatenates, so this evaluates to "/Volume1"; every FileIdentifier
	 * path starts with it.
	 */
	private String volumePath = '/' + volumeName;

	/**
	 * Passed unchanged to every sendAndWait call, batched or single; its unit is whatever
	 * SynchManager uses.
	 */
	private static final int TIMEOUT = 20;

	/**
	 * Created in setUp and reused for every FileIdentifier the tests and the cleanup helpers
	 * build.
	 */
	private SessionIdentifier sessionId;

	private SynchManager synchManager;
	
	/**
	 * Runs before every test, so the mapping is registered again and the source files are rebuilt
	 * each time.
	 */
	protected void setUp()
	{
		
		// Init variables.
		sessionId = new SessionIdentifier("test", "testuser");
		// This adapter is reachable only through synchManager; the direct reads and writes in this
		// class go through the PririTiaFileUtils singleton instead.
		PririTiaJavaFileAdapter fileSystem = new PririTiaJavaFileAdapter();
		// Binds the volume name to the local root, which is why clearFiles can check ROOTPATH +
		// path on disk for the same file it closes through volumePath + path.
		VolumeMappingRegistry.getInstance().addMapping(volumeName, TestUtil.ROOTPATH);
		synchManager = new SynchManager(fileSystem);
		
		// Runs last so the mapping and manager exist before any test starts; a failure here calls
		// fail and aborts the test.
		prepareFolderAndFile();
				
	}
	
	/**
	 * Passing "" targets volumePath itself, so clearDir lists and deletes the root's children and
	 * then the root entry.
	 */
	protected void tearDown()
	{
		try
		{
			// clearDir turns every Exception into fail(), whose AssertionFailedError is not an
			// Exception, so a failed cleanup fails the test instead of reaching this catch.
			clearDir("");
		}
		catch (PririTiaFileIOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a CloseRequest through the synchronous path and ignores the response; used by the read
	 * tests' finally blocks and by clearFiles.
	 */
	private void closeFile(FileIdentifier file)
	{
		CloseRequest request = new CloseRequest(file);
		sendRequest(request);
	}
	
	/** Helper method to send a single request with a synchronous call. */
	private List sendRequest(PririTiaFileAction action)
	{
		// A one-element list lets single requests share the batch path; callers such as clearDir
		// read the response at index 0 of the returned list.
		List actions = new ArrayList();
		actions.add(action);

		return sendRequests(actions);
	}
	

	/**
	 * Helper method to encapsulate the synchManager synchronous calls. Call
	 * directly with a list of requests if we need to send multiple requests.
	 */
	private List sendRequests(List actions)
	{
		// Send requests
		return synchManager.sendAndWait(actions, TIMEOUT);
	}
	
	/** Remove all the files in Vector paths from the default test volume */
	private void clearFiles(Vector paths) throws InterruptedException
	{
		// A null or empty vector means nothing to remove, so the method returns before touching
		// the adapter.
		if ((paths == null) || (paths.size() == 0))
		{
			return;
		}
		File tmpFile = null;
		String path = null;
		// Close and try to delete any of the files.
		for (int i = 0; i < paths.size(); i++)
		{
			path = (String) paths.elementAt(i);
			tmpFile = new File(TestUtil.ROOTPATH
				+ path);
			// Only files still present on the local disk are closed and deleted; missing ones are
			// skipped without error.
			if (tmpFile.exists())
			{
				// The close goes through the SynchManager before the java.io delete; File.delete's
				// boolean result is not checked, so a file that cannot be removed stays in place
				// without a failure.
				closeFile(new FileIdentifier(sessionId, volumePath
					+ path, null));
				tmpFile.delete();
			}
		}
	}

	private void prepareFolderAndFile()
	{
		try
		{
				// Each entry is created and then filled by buildInitFile; the content and size of
				// every file are decided inside TestUtil.
				TestUtil.createDirectory(null);
				TestUtil.createFile(dataDelName);
				TestUtil.buildInitFile(dataDelName);
				TestUtil.createFile(read1MName);
				TestUtil.buildInitFile(read1MName);
				TestUtil.createFile(read10MName);
				TestUtil.buildInitFile(read10MName);
				TestUtil.createFile(read100MName);
				TestUtil.buildInitFile(read100MName);
				/* Source file for the write tests */
				TestUtil.createFile(initWriteName);
				TestUtil.buildInitFile(initWriteName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception from TestUtil fails setUp, so no test runs against a half-built
			// volume.
			fail("prepare folder and file: unexcepted exception");
		}
	}

	private void prepareDelFiles(String type) throws PririTiaFileIOException, IOException
	{
		PririTiaFileEntry file = null;
		String filePath = null;
		long offset = 0;
		int bufferOffset = 0;
		int size = -1;
		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;

		// The whole of testdata.txt is read into memory once and reused as the content of every
		// copy; the size is cast to int, so the file must be under 2^31 bytes.
		file = getPririTiaFileFileAdapter(volumePath + dataDelName);
		PririTiaFileUtils.getSingleton().openFile(file);
		size = (int) PririTiaFileUtils.getSingleton().getSize(file);
		dataBuffer = new byte[size];
		// basicRead fills dataBuffer from index 0 with size bytes starting at file offset 0,
		// updating currentHash.
		PririTiaFileUtils.getSingleton().basicRead(file, offset, size, dataBuffer, bufferOffset, currentHash);
		PririTiaFileUtils.getSingleton().close(file);

		// The type string picks 100 or 1000 copies; any other value, including null, leaves the
		// method after the read and creates nothing.
		if (type != null && type.equals("100"))
		{
			filePath = del100PathName;

			// A folder left from an earlier run is emptied and deleted by clearDir, then
			// recreated, so the count always starts at zero.
			boolean result = new File(TestUtil.ROOTPATH + filePath).exists();
			if (result)
			{
				clearDir(filePath);
			}
			TestUtil.createDirectory(filePath);

			for (int i = 0; i < 100; i++)
			{
				// Names run testdel0.txt through testdel99.txt; filePath is reassigned on each
				// pass.
				filePath = del100PathName + '/' + "testdel" + (new Integer(i)).toString() + ".txt";
				TestUtil.createFile(filePath);
				file = getPririTiaFileFileAdapter(volumePath + filePath);
				PririTiaFileUtils.getSingleton().openFile(file);
				// Every copy gets the same buffer, written at offset 0 with the same FileHash
				// object.
				PririTiaFileUtils.getSingleton().basicWrite(file, offset, size, dataBuffer, bufferOffset, currentHash);
				PririTiaFileUtils.getSingleton().close(file);
			}
		}

		if (type != null && type.equals("1000"))
		{
			filePath = del1000PathName;

			boolean result = new File(TestUtil.ROOTPATH + filePath).exists();
			if (result)
			{
				clearDir(filePath);
			}
			TestUtil.createDirectory(filePath);

			// 1000 files equals the maxCount that clearDir asks for, so a single listing can
			// return all of them.
			for (int i = 0; i < 1000; i++)
			{
				filePath = del1000PathName + '/' + "testdel" + (new Integer(i)).toString() + ".txt";
				TestUtil.createFile(filePath);
				file = getPririTiaFileFileAdapter(volumePath + filePath);
				PririTiaFileUtils.getSingleton().openFile(file);
				PririTiaFileUtils.getSingleton().basicWrite(file, offset, size, dataBuffer, bufferOffset, currentHash);
				PririTiaFileUtils.getSingleton().close(file);
			}
		}
	}

	/* 清空路径为path的文件夹 */
	private void clearDir(String path) throws PririTiaFileIOException
	{
		FileIdentifier fileId = null;
		GetChildListRequest getChildrenReauest = null;
		DeleteRequest reqDelete = null;
		List resultGet = null;
		List resultDelete = null;

		String pattern = "*"; // pattern匹配所有字符串
		int index = 0; // 从起始位置开始比对
		int maxCount = 1000; // 最多匹配maxCount个文件或子文件夹
		short getFileInfo = 20; // 获取所选文件的信息
		try
		{
			// With path "" this addresses the volume root; otherwise a folder directly under it.
			fileId = new FileIdentifier(sessionId, volumePath + path, null);
			getChildrenReauest = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			resultGet = sendRequest(getChildrenReauest);
			// An empty response list is turned into a thrown Exception, which the catch below
			// converts to fail.
			if ((resultGet == null) || resultGet.size() == 0)
			{
				throw new Exception("getChildList result is null!");
			}

			// Each child entry is a GetFileInfoResponse whose file becomes one DeleteRequest, sent
			// and awaited on its own; this per-child round trip is what testDelete100Files and
			// testDelete1000Files time.
			List children = ((GetChildListResponse) resultGet.get(0)).getPririTiaFileList();
			if (children != null)
			{
				GetFileInfoResponse fileInfoResponse = null;
				for (int i = 0; i < children.size(); i++)
				{
					fileInfoResponse = (GetFileInfoResponse) children.get(i);
					reqDelete = new DeleteRequest(fileInfoResponse.getFile());
					resultDelete = sendRequest(reqDelete);
					// The first failed confirmation stops the loop, leaving later children in
					// place before the test fails.
					if (((ConfirmationResponse) resultDelete.get(0)).getResult() == AbstractPririTiaFileAction.RESULT_FAILURE)
					{
						throw new Exception("delete fail");
					}
				}
			}
			// The folder is deleted only after its listed children, so it is empty when its own
			// delete is sent.
			reqDelete = new DeleteRequest(fileId);
			resultDelete = sendRequest(reqDelete);
			if (((ConfirmationResponse) resultDelete.get(0)).getResult() == AbstractPririTiaFileAction.RESULT_FAILURE)
			{
				throw new Exception("delete fail");
			}
		}
		catch (Exception e)
		{
			// Every exception, including a ClassCastException from an unexpected response type,
			// becomes the same generic failure message.
			fail("clearDir: unexcepted exception thrown");
		}
	}

	private void clearDirOneReq(String path) throws PririTiaFileIOException
	{
		FileIdentifier fileId = null;
		GetChildListRequest file = null;
		DeleteRequest reqDelete = null;
		List resultGet = null;
		List resultDelete = null;

		String pattern = "*"; // pattern匹配所有字符串
		int index = 0; // 从起始位置开始比对
		int maxCount = 1000; // 最多匹配maxCount个文件或子文件夹
		short getFileInfo = 20; // 获取所选文件的信息
		try
		{
			fileId = new FileIdentifier(sessionId, volumePath + path, null);
			file = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			resultGet = sendRequest(file);
			if ((resultGet == null) || resultGet.size() == 0)
			{
				throw new Exception("getChildList result is null!");
			}

			// Collects every child delete followed by the folder delete, so one sendAndWait
			// carries the whole batch in that order.
			List requests = new ArrayList();
			List children = ((GetChildListResponse) resultGet.get(0)).getPririTiaFileList();
			if (children != null)
			{
				GetFileInfoResponse child = null;
				for (int i = 0; i < children.size(); i++)
				{
					child = (GetFileInfoResponse) children.get(i);
					reqDelete = new DeleteRequest(child.getFile());
					requests.add(reqDelete);
				}
			}
			reqDelete = new DeleteRequest(fileId);
			requests.add(reqDelete);
			resultDelete = sendRequests(requests);
			// Only the first response is inspected: with children present it confirms the first
			// child's delete, with none it confirms the folder's.
			if (((ConfirmationResponse) resultDelete.get(0)).getResult() == AbstractPririTiaFileAction.RESULT_FAILURE)
			{
				throw new Exception("delete fail");
			}
		}
		catch (Exception e)
		{
			fail("clearDir: unexcepted exception thrown");
		}
	}

	public void testRead1M()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		// Chunk length in bytes for each GetFileDataRequest.
		int size = 50000;
		FileHash currentHash = new FileHash();

		try
		{
			tmpName = read1MName;
			tmpFile = new File(TestUtil.ROOTPATH + tmpName);
			fileSize = tmpFile.length();
			// Ceiling division of file length by chunk size: a 120,000-byte file gives 120000 /
			// 50000 = 2 remainder 20000, so times = 3 and the offsets are 0, 50000 and 100000, the
			// last asking for 50000 bytes where 20000 remain.
			int times = (int) (fileSize % size == 0 ? fileSize / size : fileSize / size + 1);
			// The clock starts after the length lookup and covers the open, all reads and the
			// close.
			beginTime = new Date();
			log.info("testRead1M, begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			sendRequest(reqOpen);

			for (int i = 0; i < times; i++)
			{
				// size * i is an int product widened to long, so it stays correct only while it
				// fits in an int.
				offset = size * i;
				// One FileHash object is shared by all reads of the test; the returned data is
				// discarded, so only elapsed time is measured.
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId, offset, size, currentHash);
				sendRequest(reqGet);
			}

			CloseRequest reqClose = new CloseRequest(fileId);
			sendRequest(reqClose);

			endTime = new Date();
			log.info("testRead1M, end time: " + sdf.format(endTime));
			log.info("testRead1M, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testRead1M: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			// Runs on every exit path, after the in-try close when the test succeeds.
			closeFile(fileId);
		}
	}

	public void testRead10M()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = 50000;
		FileHash currentHash = new FileHash();

		try
		{
			tmpName = read10MName;
			tmpFile = new File(TestUtil.ROOTPATH + tmpName);
			fileSize = tmpFile.length();
			// Same ceiling division as testRead1M; only the source file differs.
			int times = (int) (fileSize % size == 0 ? fileSize / size : fileSize / size + 1);
			beginTime = new Date();
			log.info("testRead10M, begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			sendRequest(reqOpen);

			// One sendAndWait per chunk, so elapsed time includes a full round trip per 50000
			// bytes.
			for (int i = 0; i < times; i++)
			{
				offset = size * i;
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId, offset, size, currentHash);
				sendRequest(reqGet);
			}

			CloseRequest reqClose = new CloseRequest(fileId);
			sendRequest(reqClose);

			endTime = new Date();
			log.info("testRead10M, end time: " + sdf.format(endTime));
			log.info("testRead10M, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testRead10M: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			closeFile(fileId);
		}
	}

	public void testRead100M()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = 50000;
		FileHash currentHash = new FileHash();

		try
		{
			tmpName = read100MName;
			tmpFile = new File(TestUtil.ROOTPATH + tmpName);
			fileSize = tmpFile.length();
			// A larger file means more single-request round trips with the same chunk size.
			int times = (int) (fileSize % size == 0 ? fileSize / size : fileSize / size + 1);
			beginTime = new Date();
			log.info("testRead100M, begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			sendRequest(reqOpen);
			for (int i = 0; i < times; i++)
			{
				offset = size * i;
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId, offset, size, currentHash);
				sendRequest(reqGet);
			}

			CloseRequest reqClose = new CloseRequest(fileId);
			sendRequest(reqClose);

			endTime = new Date();
			log.info("testRead100M, end time: " + sdf.format(endTime));
			log.info("testRead100M, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testRead100M: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			closeFile(fileId);
		}
	}

	public void testWrite1M()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		PririTiaFileEntry file = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;
		int bufferOffset = 0;
		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;
		try
		{

			// The write buffer is loaded outside the timed section through the adapter singleton,
			// so this read does not count toward the logged time.
			file = getPririTiaFileFileAdapter(volumePath + initWriteName);
			PririTiaFileUtils.getSingleton().openFile(file);
			// The chunk length for every write is the full size of initdata.doc.
			size = (int) PririTiaFileUtils.getSingleton().getSize(file);
			dataBuffer = new byte[size];
			PririTiaFileUtils.getSingleton().basicRead(file, offset, size, dataBuffer, bufferOffset, currentHash);
			PririTiaFileUtils.getSingleton().close(file);

			beginTime = new Date();
			log.info("testWrite1M, begin time: " + sdf.format(beginTime));

			tmpName = "/testwrite1m.doc";

			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);

			// Create and open are batched together even in this per-request variant; create comes
			// first in the list so the file exists before the open.
			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			sendRequests(requests);

			// Twenty writes at back-to-back offsets leave the file 20 times the source: a
			// 50,000-byte source gives a last offset of 950,000 and a 1,000,000-byte result.
			for (int i = 0; i < 20; i++)
			{
				offset = size * i;
				SetFileDataRequest requestSet = new SetFileDataRequest(fileId, offset, size, dataBuffer, currentHash);
				sendRequest(requestSet);
			}

			// Flush is sent before close, each awaited separately, and both fall inside the timed
			// section.
			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			sendRequest(requestFlush);

			CloseRequest requestClose = new CloseRequest(fileId);
			sendRequest(requestClose);

			endTime = new Date();
			log.info("testWrite1M, end time: " + sdf.format(endTime));
			log.info("testWrite1M, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");

		}
		catch (Exception e)
		{
			fail("testWrite1M: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			try
			{
				// Removes the written file so the next write test starts without it; an
				// InterruptedException here fails the test.
				clearFiles(paths);
			}
			catch (InterruptedException e)
			{
				fail("testWrite1M: unexcepted exception thrown");
			}
		}
	}

	public void testWrite10M()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		PririTiaFileEntry file = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;
		int bufferOffset = 0;
		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;
		try
		{

			file = getPririTiaFileFileAdapter(volumePath + initWriteName);
			PririTiaFileUtils.getSingleton().openFile(file);
			size = (int) PririTiaFileUtils.getSingleton().getSize(file);
			dataBuffer = new byte[size];
			PririTiaFileUtils.getSingleton().basicRead(file, offset, size, dataBuffer, bufferOffset, currentHash);
			PririTiaFileUtils.getSingleton().close(file);

			beginTime = new Date();
			log.info("testWrite10M, begin time: " + sdf.format(beginTime));

			tmpName = "/testwrite10m.doc";

			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);

			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);

			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			sendRequests(requests);

			// 200 copies: a 50,000-byte source ends at offset 9,950,000 and gives a
			// 10,000,000-byte file.
			for (int i = 0; i < 200; i++)
			{
				// The int product size * i must stay below 2^31 for all 200 offsets.
				offset = size * i;
				SetFileDataRequest requestSet = new SetFileDataRequest(fileId, offset, size, dataBuffer, currentHash);
				sendRequest(requestSet);
			}

			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			sendRequest(requestFlush);

			CloseRequest requestClose = new CloseRequest(fileId);
			sendRequest(requestClose);

			endTime = new Date();
			log.info("testWrite10M, end time: " + sdf.format(endTime));
			log.info("testWrite10M, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");

		}
		catch (Exception e)
		{
			fail("testWrite10M: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			try
			{
				clearFiles(paths);
			}
			catch (InterruptedException e)
			{
				fail("testWrite10M: unexcepted exception thrown");
			}
		}
	}

	public void testWrite100M()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		PririTiaFileEntry file = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;
		int bufferOffset = 0;
		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;
		try
		{

			file = getPririTiaFileFileAdapter(volumePath + initWriteName);
			PririTiaFileUtils.getSingleton().openFile(file);
			size = (int) PririTiaFileUtils.getSingleton().getSize(file);
			dataBuffer = new byte[size];
			PririTiaFileUtils.getSingleton().basicRead(file, offset, size, dataBuffer, bufferOffset, currentHash);
			PririTiaFileUtils.getSingleton().close(file);

			beginTime = new Date();
			log.info("testWrite100M, begin time: " + sdf.format(beginTime));

			tmpName = "/testwrite100m.doc";

			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);

			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);

			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			sendRequests(requests);

			// 2000 copies: the largest offset is size * 1999, which fits in an int only while size
			// is at most 1,074,278 bytes.
			for (int i = 0; i < 2000; i++)
			{
				offset = size * i;
				SetFileDataRequest requestSet = new SetFileDataRequest(fileId, offset, size, dataBuffer, currentHash);
				sendRequest(requestSet);
			}

			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			sendRequest(requestFlush);

			CloseRequest requestClose = new CloseRequest(fileId);
			sendRequest(requestClose);

			endTime = new Date();
			log.info("testWrite100M, end time: " + sdf.format(endTime));
			log.info("testWrite100M, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");

		}
		catch (Exception e)
		{
			fail("testWrite100M: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			try
			{
				clearFiles(paths);
			}
			catch (InterruptedException e)
			{
				fail("testWrite100M: unexcepted exception thrown");
			}
		}
	}

	public void testDelete100Files()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		try
		{

			// File creation runs before the clock starts, so only the deletion is timed.
			prepareDelFiles("100");

			beginTime = new Date();
			log.info("testDelete100Files, begin time: " + sdf.format(beginTime));

			// Deletes each of the 100 children with its own sendAndWait call, then the folder.
			clearDir(del100PathName);

			endTime = new Date();
			log.info("testDelete100Files, end time: " + sdf.format(endTime));
			log.info("testDelete100Files, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testDelete100Files, unexcepted exception thrown");
		}
	}

	public void testDelete1000Files()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		try
		{

			// Builds 1000 copies, which matches clearDir's listing limit.
			prepareDelFiles("1000");

			beginTime = new Date();
			log.info("testDelete1000Files, begin time: " + sdf.format(beginTime));

			// 1000 separate child deletes plus the folder delete, each awaited before the next.
			clearDir(del1000PathName);

			endTime = new Date();
			log.info("testDelete1000Files, end time: " + sdf.format(endTime));
			log.info("testDelete1000Files, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testDelete1000Files, unexcepted exception thrown");
		}
	}

	public void testRead1MOneReq()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = 50000;
		FileHash currentHash = new FileHash();

		try
		{
			tmpName = read1MName;
			tmpFile = new File(TestUtil.ROOTPATH + tmpName);
			fileSize = tmpFile.length();
			int times = (int) (fileSize % size == 0 ? fileSize / size : fileSize / size + 1);
			beginTime = new Date();
			log.info("testRead1MOneReq, begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);

			// Open, every chunk read and close go into one list in that order and are sent with a
			// single sendAndWait under the same TIMEOUT as a single request.
			List requests = new ArrayList();
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			// Chunk count and offsets follow the same ceiling division as testRead1M; only the
			// number of calls changes.
			for (int i = 0; i < times; i++)
			{
				offset = size * i;
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId, offset, size, currentHash);
				requests.add(reqGet);
			}
			CloseRequest reqClose = new CloseRequest(fileId);
			requests.add(reqClose);
			sendRequests(requests);

			endTime = new Date();
			log.info("testRead1MOneReq, end time: " + sdf.format(endTime));
			log.info("testRead1MOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			// The failure message names testRead1M although this is the batched variant.
			fail("testRead1M: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			closeFile(fileId);
		}
	}

	public void testRead10MOneReq()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = 50000;
		FileHash currentHash = new FileHash();

		try
		{
			tmpName = read10MName;
			tmpFile = new File(TestUtil.ROOTPATH + tmpName);
			fileSize = tmpFile.length();
			int times = (int) (fileSize % size == 0 ? fileSize / size : fileSize / size + 1);
			beginTime = new Date();
			log.info("testRead10MOneReq, begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			// Same batch shape as testRead1MOneReq with more read requests in the list.
			List requests = new ArrayList();
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			for (int i = 0; i < times; i++)
			{
				offset = size * i;
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId, offset, size, currentHash);
				requests.add(reqGet);
			}
			CloseRequest reqClose = new CloseRequest(fileId);
			requests.add(reqClose);
			sendRequests(requests);

			endTime = new Date();
			log.info("testRead10MOneReq, end time: " + sdf.format(endTime));
			log.info("testRead10MOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testRead10MOneReq: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			closeFile(fileId);
		}
	}

	public void testRead100MOneReq()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = 50000;
		FileHash currentHash = new FileHash();

		try
		{
			tmpName = read100MName;
			tmpFile = new File(TestUtil.ROOTPATH + tmpName);
			fileSize = tmpFile.length();
			int times = (int) (fileSize % size == 0 ? fileSize / size : fileSize / size + 1);
			beginTime = new Date();
			log.info("testRead100MOneReq, begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			List requests = new ArrayList();
			// The batch grows with file length: roughly one GetFileDataRequest per 50,000 bytes
			// plus the open and close.
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			for (int i = 0; i < times; i++)
			{
				offset = size * i;
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId, offset, size, currentHash);
				requests.add(reqGet);
			}
			// These log lines mark progress around building the close request and the long single
			// send, separating a slow send from a slow build.
			log.info("run to before closeRequest");
			CloseRequest reqClose = new CloseRequest(fileId);
			log.info("run to after closeRequest");
			requests.add(reqClose);
			sendRequests(requests);
			log.info("run to after sendRequests");
			endTime = new Date();
			log.info("testRead100MOneReq, end time: " + sdf.format(endTime));
			log.info("testRead100MOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testRead100MOneReq: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			closeFile(fileId);
		}
	}

	public void testWrite1MOneReq()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		PririTiaFileEntry file = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;
		int bufferOffset = 0;
		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;
		try
		{

			// Source buffer loaded untimed, as in the per-request write tests.
			file = getPririTiaFileFileAdapter(volumePath + initWriteName);
			PririTiaFileUtils.getSingleton().openFile(file);
			size = (int) PririTiaFileUtils.getSingleton().getSize(file);
			dataBuffer = new byte[size];
			PririTiaFileUtils.getSingleton().basicRead(file, offset, size, dataBuffer, bufferOffset, currentHash);
			PririTiaFileUtils.getSingleton().close(file);

			beginTime = new Date();
			log.info("testWrite1MOneReq, begin time: " + sdf.format(beginTime));

			tmpName = "/testwrite1m.doc";

			// Order in the list is create, open, 20 writes, flush, close, all sent in one
			// sendAndWait call.
			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);
			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);

			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			for (int i = 0; i < 20; i++)
			{
				// Offsets match testWrite1M, so both variants produce the same file content.
				offset = size * i;
				SetFileDataRequest requestSet = new SetFileDataRequest(fileId, offset, size, dataBuffer, currentHash);
				requests.add(requestSet);
			}

			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			requests.add(requestFlush);

			CloseRequest requestClose = new CloseRequest(fileId);
			requests.add(requestClose);

			sendRequests(requests);

			endTime = new Date();
			log.info("testWrite1MOneReq, end time: " + sdf.format(endTime));
			log.info("testWrite1MOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");

		}
		catch (Exception e)
		{
			fail("testWrite1MOneReq: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			try
			{
				clearFiles(paths);
			}
			catch (InterruptedException e)
			{
				// The failure message names testWrite1M although this is the batched variant.
				fail("testWrite1M: unexcepted exception thrown");
			}
		}
	}

	public void testWrite10MOneReq()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		PririTiaFileEntry file = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;
		int bufferOffset = 0;
		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;
		try
		{

			file = getPririTiaFileFileAdapter(volumePath + initWriteName);
			PririTiaFileUtils.getSingleton().openFile(file);
			size = (int) PririTiaFileUtils.getSingleton().getSize(file);
			dataBuffer = new byte[size];
			PririTiaFileUtils.getSingleton().basicRead(file, offset, size, dataBuffer, bufferOffset, currentHash);
			PririTiaFileUtils.getSingleton().close(file);

			beginTime = new Date();
			log.info("testWrite10MOneReq, begin time: " + sdf.format(beginTime));

			tmpName = "/testwrite10m.doc";

			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);

			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			// 200 SetFileDataRequests are held in memory at once, each referring to the same
			// dataBuffer.
			for (int i = 0; i < 200; i++)
			{
				offset = size * i;
				SetFileDataRequest requestSet = new SetFileDataRequest(fileId, offset, size, dataBuffer, currentHash);
				requests.add(requestSet);
			}

			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			requests.add(requestFlush);

			CloseRequest requestClose = new CloseRequest(fileId);
			requests.add(requestClose);
			sendRequests(requests);

			endTime = new Date();
			log.info("testWrite10MOneReq, end time: " + sdf.format(endTime));
			log.info("testWrite10MOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");

		}
		catch (Exception e)
		{
			fail("testWrite10MOneReq: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			try
			{
				clearFiles(paths);
			}
			catch (InterruptedException e)
			{
				fail("testWrite10MOneReq: unexcepted exception thrown");
			}
		}
	}

	public void testWrite100MOneReq()
	{
		FileIdentifier fileId = null;
		String tmpName = null;
		PririTiaFileEntry file = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;
		int bufferOffset = 0;
		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;
		try
		{

			file = getPririTiaFileFileAdapter(volumePath + initWriteName);
			PririTiaFileUtils.getSingleton().openFile(file);
			size = (int) PririTiaFileUtils.getSingleton().getSize(file);
			dataBuffer = new byte[size];
			PririTiaFileUtils.getSingleton().basicRead(file, offset, size, dataBuffer, bufferOffset, currentHash);
			PririTiaFileUtils.getSingleton().close(file);

			beginTime = new Date();
			log.info("testWrite100MOneReq, begin time: " + sdf.format(beginTime));

			tmpName = "/testwrite100m.doc";

			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumePath + tmpName, null);

			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);
			// 2000 write requests in one list; the same int offset limit as testWrite100M applies.
			for (int i = 0; i < 2000; i++)
			{
				offset = size * i;
				SetFileDataRequest requestSet = new SetFileDataRequest(fileId, offset, size, dataBuffer, currentHash);
				requests.add(requestSet);
			}

			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			requests.add(requestFlush);

			CloseRequest requestClose = new CloseRequest(fileId);
			requests.add(requestClose);
			sendRequests(requests);

			endTime = new Date();
			log.info("testWrite100MOneReq, end time: " + sdf.format(endTime));
			log.info("testWrite100MOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");

		}
		catch (Exception e)
		{
			fail("testWrite100MOneReq: unexcepted exception thrown");
		}
		finally
		{
			Vector paths = new Vector();
			paths.add(tmpName);
			try
			{
				clearFiles(paths);
			}
			catch (InterruptedException e)
			{
				fail("testWrite100MOneReq: unexcepted exception thrown");
			}
		}
	}

	public void testDelete100FilesOneReq()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		try
		{

			// Preparation stays outside the timed section, as in the per-request delete test.
			prepareDelFiles("100");

			beginTime = new Date();
			log.info("testDelete100FilesOneReq, begin time: " + sdf.format(beginTime));

			// All 100 child deletes and the folder delete travel in one batch; only the first
			// confirmation is checked.
			clearDirOneReq(del100PathName);

			endTime = new Date();
			log.info("testDelete100FilesOneReq, end time: " + sdf.format(endTime));
			log.info("testDelete100FilesOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testDelete100FilesOneReq, unexcepted exception thrown");
		}
	}

	public void testDelete1000FilesOneReq()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		try
		{

			prepareDelFiles("1000");

			beginTime = new Date();
			log.info("testDelete1000FilesOneReq, begin time: " + sdf.format(beginTime));

			// One batch of 1001 deletes, 1000 children then the folder, in a single sendAndWait
			// call.
			clearDirOneReq(del1000PathName);

			endTime = new Date();
			log.info("testDelete1000FilesOneReq, end time: " + sdf.format(endTime));
			log.info("testDelete1000FilesOneReq, amount time: " + (endTime.getTime() - beginTime.getTime()) + "ms");
		}
		catch (Exception e)
		{
			fail("testDelete1000FilesOneReq, unexcepted exception thrown");
		}
	}
	
	/**
	 * Builds a PririTiaFile for a volume path through the adapter singleton that the tests also use
	 * to open, read and write.
	 */
	private PririTiaFileEntry getPririTiaFileFileAdapter(String path) throws PririTiaFileIOException
	{
		return PririTiaFileUtils.getSingleton().createPririTiaFile(path);
	}

}
