/*
 * Times file operations under simulated network delay and compares sending each request alone with
 * sending a whole batch in one call. setUp maps volumeName to pathName and wraps a
 * PririTiaJavaFileAdapter in a DelaySimulator, which SynchManager then drives. So a FileIdentifier
 * built from volumeName plus a relative path names the same file that java.io reaches through
 * pathName plus that path. Each test calls read, write or deleteFiles, or a one-request variant.
 * These choose the delay, log begin, end and elapsed milliseconds, and turn any exception into a
 * JUnit failure. Read sources, initdata.doc and testdata.txt must already exist under pathName.
 */
package com.priritia.fileSystem.implementations.a;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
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
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * 测试delay模拟类及客户端发送一个request和多个request的性能比较
 * 测试所需文件需预先放置在pathName目录下
 */
public class PririTiaDelaySimulatorPerformanceTest extends TestCase {
	/**
	 * 日志记录器
	 */
	private static Logger log = LoggerFactory.getLogger(PririTiaDelaySimulatorPerformanceTest.class);
	// 测试文件目录
	private String pathName = "E:/test/mionetjavafileadapterperf";
	/**
	 * Each relative path is appended both to pathName for direct java.io access and to volumeName
	 * for request identifiers, so both forms must resolve to the same file.
	 */
	private String readPathName = "/testread";
	private String writePathName = "/testwrite";
	private String deletePathName = "/testdelete";
	private String del100PathName = "/del100";
	private String del1000PathName = "/del1000";
	/**
	 * initWriteName supplies the bytes that every write chunk repeats, and dataDelName supplies
	 * the content copied into each file prepared for deletion.
	 */
	private String initWriteName = "/initdata.doc";
	private String dataDelName = "/testdata.txt";

	private String volumeName = "Volume1";

    /**
     * Every sendAndWait call gets this same value, whether its list holds one request or
     * thousands.
     */
    private static final int TIMEOUT = 20;
	// sessionid
	private SessionIdentifier sessionId;

	/**
	 * All requests go through this manager, and it wraps delayDecorator, so each request passes
	 * through the simulated network environment.
	 */
	private SynchManager synchManager;

	// 被测试类
	private DelaySimulator delayDecorator;

	/**
	 * JUnit runs setUp before every test, so each test gets a new adapter, simulator and manager,
	 * and a delay chosen by one test does not carry into the next.
	 */
	protected void setUp() {
		sessionId = new SessionIdentifier("test", "testuser");

        PririTiaJavaFileAdapter pririTiaJavaFileAdapter = new PririTiaJavaFileAdapter();
		VolumeMappingRegistry volume = VolumeMappingRegistry.getInstance();
		// The mapping must be registered before any request is sent, or identifiers starting with
		// volumeName would not resolve to files under pathName.
		volume.addMapping(this.volumeName, this.pathName);
		delayDecorator = new DelaySimulator(pririTiaJavaFileAdapter);
		synchManager = new SynchManager(delayDecorator);
	}

	/**
	 * 关闭文件
	 */
	private void closeFile(FileIdentifier file) {
		// 发送关闭文件请求
		CloseRequest request = new CloseRequest(file);
		// The response list is discarded, so a failed close is not reported.
		sendRequest(request);
	}

	/**
	 * 发送请求
	 */
	private List sendRequest(PririTiaFileAction action) {
		// A single action is wrapped in a one-element list so that single and batched sends share
		// one path into sendAndWait.
		List fileActions = new ArrayList();
		fileActions.add(action);

		return this.sendRequests(fileActions);
	}

	/**
	 * 发送请求
	 */
	private List sendRequests(List actions) {
		// Callers read the returned responses by position and treat element 0 as the answer to the
		// first request in the list.
		return this.synchManager.sendAndWait(actions, TIMEOUT);
	}

	/**
	 * 清理文件 1.关闭文件 2.删除测试文件
	 */
	private void clearFiles(Vector paths) throws InterruptedException {
		// A null or empty vector does nothing.
		if (paths == null || paths.size() == 0)
			return;
		File tmpFile = null;
		String path = null;

		for (int i = 0; i < paths.size(); i++) {
			path = (String) paths.elementAt(i);
			// Existence is checked on the local disk, not through a request.
			tmpFile = new File(pathName + path);
			if (tmpFile.exists()) {
				// 关闭文件
				closeFile(new FileIdentifier(sessionId, volumeName + path, null));
				tmpFile.delete();
			}
		}
	}

	/**
	 * 创建一个空文件夹
	 */
	private void createDirectory(String path) {
		File tmpFile = new File(path);
		// mkdir creates only the last path segment and returns false if it already exists. The
		// result is ignored.
		tmpFile.mkdir();
	}

	/**
	 * 创建一个空文件
	 */
	private File createFile(String path) throws IOException {
		File tmpFile = new File(path);
		// createNewFile leaves an existing file and its content untouched, and basicWrite then
		// overwrites it from offset 0.
		tmpFile.createNewFile();

		return tmpFile;
	}

	/**
	 * 基本读操作，不发送消息 利用java提供的文件存取操作实现
	 */
	private int basicRead(String path, byte[] dataBuffer)
			throws PririTiaFileIOException {
		// Reads from position 0 into dataBuffer with a single channel read and returns that call's
		// byte count, which write uses as its chunk size. The buffer must hold at least the file's
		// length, or wrap throws and the error becomes a PririTiaFileIOException. An empty file
		// gives a zero-length buffer and a count of 0.
		try {
			File file = new File(path);
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			FileChannel fileChannel = randomAccessFile.getChannel();
			// The length is taken from the open file, so callers size dataBuffer from
			// File.length() just before the call.
			long fileLength = randomAccessFile.length();
			fileChannel.position(0);
			ByteBuffer byteBuf = ByteBuffer
					.wrap(dataBuffer, 0, (int) fileLength);
			int rdlen = fileChannel.read(byteBuf);
			randomAccessFile.close();
			randomAccessFile = null;
			fileChannel.close();
			fileChannel = null;
			file = null;
			return rdlen;
		} catch (Exception e) {
			throw new PririTiaFileIOException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * 基本写操作，不发送消息 利用java提供的文件存取操作实现
	 */
	private void basicWrite(String path, byte[] dataBuffer)
			throws PririTiaFileIOException {
		try {
			File file = new File(path);
			// Mode "rw" creates the file if it is missing.
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			FileChannel fileChannel = randomAccessFile.getChannel();
			// Writing starts at offset 0 and the file is not truncated, so a longer existing file
			// keeps its bytes past dataBuffer.length.
			fileChannel.position(0);
			ByteBuffer byteBuf = ByteBuffer
					.wrap(dataBuffer, 0, dataBuffer.length);
			fileChannel.write(byteBuf);
			randomAccessFile.close();
			randomAccessFile = null;
			fileChannel.close();
			fileChannel = null;
			file = null;
			return;
		} catch (Exception e) {
			throw new PririTiaFileIOException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * 准备删除100/1000个文件
	 */
	private void prepareDelFiles(String type) throws PririTiaFileIOException,
			IOException {
		String filePath = null;

		// 获取dataDelName内的数据放入buffer内
		byte[] dataBuffer = null;
		// The buffer is sized to the source file's length, and basicRead then fills it once. Every
		// prepared file gets the same content.
		dataBuffer = new byte[(int) new File(pathName + deletePathName
				+ dataDelName).length()];
		basicRead(pathName + deletePathName + dataDelName, dataBuffer);

		// 创建100个文件
		if (type != null && type.equals("100")) {
			filePath = deletePathName + del100PathName;
			// A directory left by an earlier run is first emptied and removed through requests, so
			// createDirectory starts with an empty folder.
			if (new File(pathName + filePath).exists())
				clearDirOneReq(filePath);
			createDirectory(pathName + filePath);
			for (int i = 0; i < 100; i++) {
				// Names run testdel0.txt through testdel99.txt.
				filePath = deletePathName + del100PathName + '/' + "testdel"
						+ new Integer(i).toString() + ".txt";
				createFile(pathName + filePath);
				basicWrite(pathName + filePath, dataBuffer);
			}
		}

		// 创建1000个文件
		if (type != null && type.equals("1000")) {
			filePath = deletePathName + del1000PathName;
			if (new File(pathName + filePath).exists())
				clearDirOneReq(filePath);
			createDirectory(pathName + filePath);
			for (int i = 0; i < 1000; i++) {
				filePath = deletePathName + del1000PathName + '/' + "testdel"
						+ new Integer(i).toString() + ".txt";
				createFile(pathName + filePath);
				basicWrite(pathName + filePath, dataBuffer);
			}
		}
	}

	/**
	 * 清空目录 分批发送删除子文件夹、文件请求、删除文件夹请求
	 */
	private void clearDir(String path) throws PririTiaFileIOException {
		// Lists the folder's children with one request, then sends one DeleteRequest per child and
		// waits on each before deleting the folder itself. n children cost n + 2 sendAndWait
		// calls, so 100 files make 102 round trips through the delay simulator.
		FileIdentifier fileId = null;
		GetChildListRequest file = null;
		DeleteRequest reqDelete = null;
		List resultGet = null;
		List resultDelete = null;

		String pattern = "*";
		int index = 0;
		// At most 1000 children are requested from index 0 with pattern "*". That is exactly the
		// number prepareDelFiles creates for the larger case.
		int maxCount = 1000;
		short getFileInfo = 20;

		try {
			fileId = new FileIdentifier(sessionId, volumeName + path, null);

			// 获取文件夹下的子文件
			file = new GetChildListRequest(fileId, pattern, index, maxCount,
					getFileInfo);
			resultGet = sendRequest(file);

			// A null or empty response list is treated as a failure.
			if (resultGet == null || resultGet.size() == 0) {
				throw new Exception("getChildList result is null!");
			}

			GetChildListResponse response = (GetChildListResponse) resultGet
					.get(0);
			// A null child list skips straight to deleting the folder.
			List children = response.getPririTiaFileList();
			if (children != null) {
				GetFileInfoResponse child = null;
				for (int i = 0; i < children.size(); i++) {
					child = (GetFileInfoResponse) children.get(i);
					// 删除子文件
					reqDelete = new DeleteRequest(child.getFile());
					resultDelete = sendRequest(reqDelete);
					// Only RESULT_FAILURE stops the loop; any other result value counts as
					// success.
					if (((ConfirmationResponse) resultDelete.get(0)).getResult() == AbstractPririTiaFileAction.RESULT_FAILURE) {
						throw new Exception("delete fail");
					}
				}
			}

			// 删除该文件夹
			reqDelete = new DeleteRequest(fileId);
			resultDelete = sendRequest(reqDelete);
			if (((ConfirmationResponse) resultDelete.get(0)).getResult() == AbstractPririTiaFileAction.RESULT_FAILURE) {
				throw new Exception("delete fail");
			}

		} catch (Exception e) {
			// Every exception in the try, including the two thrown above, becomes a test failure.
			// The declared PririTiaFileIOException therefore never leaves this method.
			fail("clearDir: unexcepted exception thrown");
		}
	}

	/**
	 * 清空目录 一次性连续发送删除子文件夹、文件请求、删除文件夹请求
	 */
	private void clearDirOneReq(String path) throws PririTiaFileIOException {
		// Builds the same child listing as clearDir but queues every child DeleteRequest and then
		// the folder's DeleteRequest in one list for a single sendAndWait. 100 files therefore
		// cost 2 calls instead of 102.
		FileIdentifier fileId = null;
		GetChildListRequest file = null;
		DeleteRequest reqDelete = null;
		List resultGet = null;
		List resultDelete = null;

		String pattern = "*";
		int index = 0;
		int maxCount = 1000;
		short getFileInfo = 20;

		try {
			fileId = new FileIdentifier(sessionId, volumeName + path, null);

			// 获取文件夹下的子文件
			file = new GetChildListRequest(fileId, pattern, index, maxCount,
					getFileInfo);
			resultGet = sendRequest(file);

			if (resultGet == null || resultGet.size() == 0) {
				throw new Exception("getChildList result is null!");
			}

			List requests = new ArrayList();

			GetChildListResponse response = (GetChildListResponse) resultGet
					.get(0);
			List children = response.getPririTiaFileList();
			if (children != null) {
				GetFileInfoResponse child = null;
				for (int i = 0; i < children.size(); i++) {
					child = (GetFileInfoResponse) children.get(i);
					// 删除子文件
					reqDelete = new DeleteRequest(child.getFile());
					requests.add(reqDelete);
				}
			}

			// 删除该文件夹
			reqDelete = new DeleteRequest(fileId);
			// The folder's own delete is appended last, so every child delete comes before it in
			// the batch.
			requests.add(reqDelete);

			resultDelete = this.sendRequests(requests);

			// Only element 0 is inspected. With children it is the result of deleting the first
			// child; with none it is the folder's own deletion.
			if (((ConfirmationResponse) resultDelete.get(0)).getResult() == AbstractPririTiaFileAction.RESULT_FAILURE) {
				throw new Exception("delete fail");
			}

		} catch (Exception e) {
			fail("clearDir: unexcepted exception thrown");
		}
	}

	/**
	 * 设置延迟时间 no delay:没有延迟 lan:局域网延迟 wan:轻度广域网延迟 slow_wan:重度广域网延迟
	 */
	private void setDelayType(String delay) {
		// The checks are independent ifs and ignore case. A string matching none of the four
		// leaves the simulator's current environment unchanged.
		if (delay.equalsIgnoreCase("no delay"))
			delayDecorator.setNetworkEnv(NetworkEnvFactory.getZeroDelay());
		if (delay.equalsIgnoreCase("lan"))
			delayDecorator.setNetworkEnv(NetworkEnvFactory.getDefaultLanEnv());
		if (delay.equalsIgnoreCase("wan"))
			delayDecorator.setNetworkEnv(NetworkEnvFactory.getDefaultWanEnv());
		if (delay.equalsIgnoreCase("slow_wan"))
			delayDecorator.setNetworkEnv(NetworkEnvFactory.getDefaultSlowWanEnv());
	}

	/**
	 * 读取指定大小的文件 sizeType:文件大小如1m/10m/100m delayType:延迟类型如如lan/wan/slow_wan

	 */
	private void read(String sizeType, String delayType) {
		// Reads readPathName/read<sizeType>.doc in 50000-byte chunks and sends open, each chunk
		// read and close as separate sendAndWait calls. The measured time therefore includes one
		// simulated round trip per request.
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		// 用于打印输出各个阶段时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = 50000;

		FileHash currentHash = new FileHash();

		try {
			tmpName = readPathName + '/' + "read" + sizeType + ".doc";
			tmpFile = new File(pathName + tmpName);
			fileSize = tmpFile.length();
			// The chunk count is the ceiling of fileSize / size. For 1,048,576 bytes that is 20
			// full chunks plus a remainder of 48,576, so 21 reads. A missing file has length 0 and
			// gets no reads.
			int times = (int) (fileSize % size == 0 ? fileSize / size
					: fileSize / size + 1);

			// 设置延迟
			setDelayType(delayType);

			// Timing starts after the delay is set and the file size is measured, so only the
			// open, reads and close are timed.
			beginTime = new Date();
			log.info("testRead" + sizeType + "(simulate:" + delayType
					+ "), begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumeName + tmpName, null);

			// 打开文件
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			sendRequest(reqOpen);

			for (int i = 0; i < times; i++) {
				// For example, i = 20 gives offset 1,000,000. The last chunk may request more
				// bytes than remain in the file.
				offset = size * i;

				// 读取文件
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId,
						offset, size, currentHash);
				// Responses are discarded, and the same FileHash object is passed with every read.
				sendRequest(reqGet);
			}

			// 关闭文件
			CloseRequest reqClose = new CloseRequest(fileId);
			sendRequest(reqClose);
			
			endTime = new Date();
			log.info("testRead" + sizeType + "(simulate:" + delayType
					+ "), end time: " + sdf.format(endTime));
			log.info("testRead" + sizeType + "(simulate:" + delayType
					+ "), amount time: "
					+ (endTime.getTime() - beginTime.getTime()) + "ms");
		} catch (Exception e) {
			fail("testRead" + sizeType + "(simulate:" + delayType
					+ "): unexcepted exception thrown");
		} finally {
			Vector paths = new Vector();
			paths.add(tmpName);
			// The finally block sends a close whether or not the try block finished. After a
			// normal run this is a second close on the file.
			closeFile(fileId);
		}
	}

	/**
	 * 写指定大小的文件 sizeType:文件大小如1m/10m/100m delayType:延迟类型如如lan/wan/slow_wan

	 */
	private void write(String sizeType, String delayType) {
		// Writes testwrite<sizeType>.doc by repeating the initdata.doc bytes at consecutive
		// offsets. Create and open share one call, and each chunk, the flush and the close are
		// separate calls.
		FileIdentifier fileId = null;
		String tmpName = null;

		// 用于打印输出各个阶段时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;

		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;

		try {
			// 获取initWriteName内的数据放入buffer内
			dataBuffer = new byte[(int) new File(pathName + writePathName
					+ initWriteName).length()];
			// The chunk size is the count basicRead returned, so every SetFileDataRequest carries
			// the whole buffer.
			size = basicRead(pathName + writePathName + initWriteName,
					dataBuffer);

			// 设置延迟
			setDelayType(delayType);

			beginTime = new Date();
			log.info("testWrite" + sizeType + "(simulate:" + delayType
					+ "), begin time: " + sdf.format(beginTime));

			tmpName = writePathName + '/' + "testwrite" + sizeType + ".doc";
			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumeName + tmpName, null);

			// 创建文件
			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);

			// 打开文件
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);

			// Create precedes open in the same batch, so the file exists before it is opened.
			this.sendRequests(requests);

			// The last character of sizeType is dropped and the rest is parsed. "10m" becomes 10,
			// times 20 gives 200 writes, so the file grows to 200 × size bytes. A prefix that does
			// not parse throws NumberFormatException, which ends in fail.
			int times = (new Integer(sizeType.substring(0,
					sizeType.length() - 1))).intValue() * 20;
			for (int i = 0; i < times; i++) {
				// For example, with a 50,000-byte buffer, i = 3 writes at offset 150,000.
				offset = size * i;

				SetFileDataRequest requestSet = new SetFileDataRequest(fileId,
						offset, size, dataBuffer, currentHash);
				sendRequest(requestSet);
			}

			// 存盘并关闭
			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			// The flush is sent and awaited before the close.
			sendRequest(requestFlush);
			CloseRequest requestClose = new CloseRequest(fileId);
			sendRequest(requestClose);

			endTime = new Date();
			log.info("testWrite" + sizeType + "(simulate:" + delayType
					+ "), end time: " + sdf.format(endTime));
			log.info("testWrite" + sizeType + "(simulate:" + delayType
					+ "), amount time: "
					+ (endTime.getTime() - beginTime.getTime()) + "ms");
		} catch (Exception e) {
			fail("testWrite" + sizeType + "(simulate:" + delayType
					+ "): unexcepted exception thrown");
		} finally {
			Vector paths = new Vector();
			paths.add(tmpName);
			try {
				// clearFiles closes the written file through a request and deletes it locally, so
				// each write test leaves no output file.
				clearFiles(paths);
			} catch (InterruptedException e) {
				fail("testWrite" + sizeType + "(simulate:" + delayType
						+ "): unexcepted exception thrown");
			}
		}
	}

	/**
	 * 删除指定个数的文件 sizeType:文件个数如100/1000 delayType:延迟类型如如lan/wan/slow_wan

	 */
	private void deleteFiles(String sizeType, String delayType,
			String requestType) {

		// 用于打印输出各个阶段时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		// Files are prepared with no delay and before beginTime is set, so only the deletion phase
		// is timed under the chosen environment.
		try {
			// 首先设置no delay模式准备文件
			setDelayType("no delay");
			prepareDelFiles(sizeType);

			// 设置延迟
			setDelayType(delayType);

			beginTime = new Date();
			log.info("testDelete" + sizeType + "Files(simulate:" + delayType
					+ "), begin time: " + sdf.format(beginTime));

			// 删除文件
			if (requestType.equalsIgnoreCase("multirequest"))
				clearDir(deletePathName + '/' + "del" + sizeType);
			else
				clearDirOneReq(deletePathName + '/' + "del" + sizeType);

			endTime = new Date();
			log.info("testDelete" + sizeType + "Files(simulate:" + delayType
					+ "), end time: " + sdf.format(endTime));
			log.info("testDelete" + sizeType + "Files(simulate:" + delayType
					+ "), amount time: "
					+ (endTime.getTime() - beginTime.getTime()) + "ms");
		} catch (Exception e) {
			fail("testDelete" + sizeType + "Files(simulate:" + delayType
					+ "), unexcepted exception thrown");
		}
	}

	/**
	 * 读取指定大小的文件 sizeType:文件大小如1m/10m/100m delayType:延迟类型如如lan/wan/slow_wan
	 */
	private void readOneRequest(String sizeType, String delayType) {
		// Builds the same open, chunk reads and close as read, but sends them all in one list with
		// a single sendAndWait. A 1,048,576-byte file gives 1 + 21 + 1 = 23 requests in one call
		// instead of 23 calls.
		FileIdentifier fileId = null;
		String tmpName = null;
		File tmpFile = null;
		long fileSize = -1;

		// 用于打印输出各个阶段时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = 50000;

		FileHash currentHash = new FileHash();

		try {
			tmpName = readPathName + '/' + "read" + sizeType + ".doc";
			tmpFile = new File(pathName + tmpName);
			fileSize = tmpFile.length();
			int times = (int) (fileSize % size == 0 ? fileSize / size
					: fileSize / size + 1);

			// 设置延迟
			setDelayType(delayType);

			beginTime = new Date();
			log.info("testRead" + sizeType + "OneRequest(simulate:" + delayType
					+ "), begin time: " + sdf.format(beginTime));

			fileId = new FileIdentifier(sessionId, volumeName + tmpName, null);
			List requests = new ArrayList();

			// 打开文件
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);

			for (int i = 0; i < times; i++) {
				offset = size * i;

				// 读取文件
				GetFileDataRequest reqGet = new GetFileDataRequest(fileId,
						offset, size, currentHash);
				// Offsets are fixed when each request is built, so the batch needs no response
				// from one read before the next.
				requests.add(reqGet);
			}

			// 关闭文件
			CloseRequest reqClose = new CloseRequest(fileId);
			requests.add(reqClose);

			// The response list is discarded.
			sendRequests(requests);
			
			endTime = new Date();
			log.info("testRead" + sizeType + "OneRequest(simulate:" + delayType
					+ "), end time: " + sdf.format(endTime));
			log.info("testRead" + sizeType + "OneRequest(simulate:" + delayType
					+ "), amount time: "
					+ (endTime.getTime() - beginTime.getTime()) + "ms");
		} catch (Exception e) {
			fail("testRead" + sizeType + "OneRequest(simulate:" + delayType
					+ "): unexcepted exception thrown");
		} finally {
			Vector paths = new Vector();
			paths.add(tmpName);
			// The finally block sends a separate close even though the batch already ended with
			// one.
			closeFile(fileId);
		}
	}

	/**
	 * 写指定大小的文件 sizeType:文件大小如1m/10m/100m delayType:延迟类型如如lan/wan/slow_wan
	 */
	private void writeOneRequest(String sizeType, String delayType) {
		// Queues create, open, every chunk write, flush and close into one list and sends it with
		// a single sendAndWait. For "10m" that is 2 + 200 + 2 = 204 requests.
		FileIdentifier fileId = null;
		String tmpName = null;

		// 用于打印输出各个阶段时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		Date endTime = null;

		long offset = 0;
		int size = -1;

		FileHash currentHash = new FileHash();
		byte[] dataBuffer = null;

		try {
			// 获取initWriteName内的数据放入buffer内
			dataBuffer = new byte[(int) new File(pathName + writePathName
					+ initWriteName).length()];
			size = basicRead(pathName + writePathName + initWriteName,
					dataBuffer);

			// 设置延迟
			setDelayType(delayType);

			beginTime = new Date();
			log.info("testWrite" + sizeType + "OneRequest(simulate:"
					+ delayType + "), begin time: " + sdf.format(beginTime));

			tmpName = writePathName + '/' + "testwrite" + sizeType + ".doc";
			List requests = new ArrayList();
			fileId = new FileIdentifier(sessionId, volumeName + tmpName, null);

			// 创建文件
			CreateFileRequest reqCreate = new CreateFileRequest(fileId);
			requests.add(reqCreate);

			// 打开文件
			OpenRequest reqOpen = new OpenRequest(fileId, 3);
			requests.add(reqOpen);

			// The write count is derived from sizeType exactly as in write, so both variants send
			// the same bytes to the same offsets.
			int times = (new Integer(sizeType.substring(0,
					sizeType.length() - 1))).intValue() * 20;
			for (int i = 0; i < times; i++) {
				offset = size * i;

				SetFileDataRequest requestSet = new SetFileDataRequest(fileId,
						offset, size, dataBuffer, currentHash);
				requests.add(requestSet);
			}

			// 存盘并关闭
			FlushFileRequest requestFlush = new FlushFileRequest(fileId);
			requests.add(requestFlush);
			CloseRequest requestClose = new CloseRequest(fileId);
			requests.add(requestClose);

			sendRequests(requests);

			endTime = new Date();
			log.info("testWrite" + sizeType + "OneRequest(simulate:"
					+ delayType + "), end time: " + sdf.format(endTime));
			log.info("testWrite" + sizeType + "OneRequest(simulate:"
					+ delayType + "), amount time: "
					+ (endTime.getTime() - beginTime.getTime()) + "ms");
		} catch (Exception e) {
			fail("testWrite" + sizeType + "OneRequest(simulate:" + delayType
					+ "): unexcepted exception thrown");
		} finally {
			Vector paths = new Vector();
			paths.add(tmpName);
			try {
				// The output file is closed and deleted here just as in write.
				clearFiles(paths);
			} catch (InterruptedException e) {
				fail("testWrite" + sizeType + "OneRequest(simulate:"
						+ delayType + "): unexcepted exception thrown");
			}
		}
	}

	// 以下是 1m 10m 100m 100个文件 1000个文件的测试组合

	// 用no delay模拟
	public void testRead1MNoDelay() {
		// Each test delegates to one helper. The sizes "1m", "10m" and "100m" choose both the read
		// source file name and the number of write chunks.
		read("1m", "no delay");
	}

	public void testRead10MNoDelay() {
		read("10m", "no delay");
	}

	public void testRead100MNoDelay() {
		read("100m", "no delay");
	}

	public void testWrite1MNoDelay() {
		write("1m", "no delay");
	}

	public void testWrite10MNoDelay() {
		write("10m", "no delay");
	}

	public void testWrite100MNoDelay() {
		write("100m", "no delay");
	}

	public void testDelete100FilesNoDelay() {
		// These delete tests pass "multirequest", which sends one DeleteRequest per file.
		deleteFiles("100", "no delay", "multirequest");
	}

	public void testDelete1000FilesNoDelay() {
		deleteFiles("1000", "no delay", "multirequest");
	}

	// 用lan模拟
	public void testRead1MLAN() {
		read("1m", "lan");
	}

	public void testRead10MLAN() {
		read("10m", "lan");
	}

	public void testRead100MLAN() {
		read("100m", "lan");
	}

	public void testWrite1MLAN() {
		write("1m", "lan");
	}

	public void testWrite10MLAN() {
		write("10m", "lan");
	}

	public void testWrite100MLAN() {
		write("100m", "lan");
	}

	public void testDelete100FilesLAN() {
		deleteFiles("100", "lan", "multirequest");
	}

	public void testDelete1000FilesLAN() {
		deleteFiles("1000", "lan", "multirequest");
	}

	// 用wan模拟
	public void testRead1MWAN() {
		read("1m", "wan");
	}

	public void testRead10MWAN() {
		read("10m", "wan");
	}

	public void testRead100MWAN() {
		read("100m", "wan");
	}

	public void testWrite1MWAN() {
		write("1m", "wan");
	}

	public void testWrite10MWAN() {
		write("10m", "wan");
	}

	public void testWrite100MWAN() {
		write("100m", "wan");
	}

	public void testDelete100FilesWAN() {
		deleteFiles("100", "wan", "multirequest");
	}

	public void testDelete1000FilesWAN() {
		deleteFiles("1000", "wan", "multirequest");
	}

	// 用slow_wan模拟
	public void testRead1MSLOWWAN() {
		read("1m", "slow_wan");
	}

	public void testRead10MSLOWWAN() {
		read("10m", "slow_wan");
	}

	public void testRead100MSLOWWAN() {
		read("100m", "slow_wan");
	}

	public void testWrite1MSLOWWAN() {
		write("1m", "slow_wan");
	}

	public void testWrite10MSLOWWAN() {
		write("10m", "slow_wan");
	}

	public void testWrite100MSLOWWAN() {
		write("100m", "slow_wan");
	}

	public void testDelete100FilesSLOWWAN() {
		deleteFiles("100", "slow_wan", "multirequest");
	}

	public void testDelete1000FilesSLOWWAN() {
		deleteFiles("1000", "slow_wan", "multirequest");
	}

	// 以下是 1m 10m 100m 100个文件 1000个文件以一个request发送的测试组合

	// 用no delay模拟
	public void testRead1MOneRequestNoDelay() {
		readOneRequest("1m", "no delay");
	}

	public void testRead10MOneRequestNoDelay() {
		readOneRequest("10m", "no delay");
	}

	public void testRead100MOneRequestNoDelay() {
		readOneRequest("100m", "no delay");
	}

	public void testWrite1MOneRequestNoDelay() {
		writeOneRequest("1m", "no delay");
	}

	public void testWrite10MOneRequestNoDelay() {
		writeOneRequest("10m", "no delay");
	}

	public void testWrite100MOneRequestNoDelay() {
		writeOneRequest("100m", "no delay");
	}

	public void testDelete100FilesOneRequestNoDelay() {
		// Any requestType other than "multirequest" sends every delete in one batch. "onerequest"
		// is used here.
		deleteFiles("100", "no delay", "onerequest");
	}

	public void testDelete1000FilesOneRequestNoDelay() {
		deleteFiles("1000", "no delay", "onerequest");
	}

	// 用lan模拟
	public void testRead1MOneRequestLAN() {
		readOneRequest("1m", "lan");
	}

	public void testRead10MOneRequestLAN() {
		readOneRequest("10m", "lan");
	}

	public void testRead100MOneRequestLAN() {
		readOneRequest("100m", "lan");
	}

	public void testWrite1MOneRequestLAN() {
		writeOneRequest("1m", "lan");
	}

	public void testWrite10MOneRequestLAN() {
		writeOneRequest("10m", "lan");
	}

	public void testWrite100MOneRequestLAN() {
		writeOneRequest("100m", "lan");
	}

	public void testDelete100FilesOneRequestLAN() {
		deleteFiles("100", "lan", "onerequest");
	}

	public void testDelete1000FilesOneRequestLAN() {
		deleteFiles("1000", "lan", "onerequest");
	}

	// 用wan模拟
	public void testRead1MOneRequestWAN() {
		readOneRequest("1m", "wan");
	}

	public void testRead10MOneRequestWAN() {
		readOneRequest("10m", "wan");
	}

	public void testRead100MOneRequestWAN() {
		readOneRequest("100m", "wan");
	}

	public void testWrite1MOneRequestWAN() {
		writeOneRequest("1m", "wan");
	}

	public void testWrite10MOneRequestWAN() {
		writeOneRequest("10m", "wan");
	}

	public void testWrite100MOneRequestWAN() {
		writeOneRequest("100m", "wan");
	}

	public void testDelete100FilesOneRequestWAN() {
		deleteFiles("100", "wan", "onerequest");
	}

	public void testDelete1000FilesOneRequestWAN() {
		deleteFiles("1000", "wan", "onerequest");
	}

	// 用slow_wan模拟
	public void testRead1MSLOWOneRequestWAN() {
		// The method name differs from the pattern of the groups above, but the environment is
		// chosen only by the "slow_wan" argument.
		readOneRequest("1m", "slow_wan");
	}

	public void testRead10MSLOWOneRequestWAN() {
		readOneRequest("10m", "slow_wan");
	}

	public void testRead100MSLOWOneRequestWAN() {
		readOneRequest("100m", "slow_wan");
	}

	public void testWrite1MSLOWOneRequestWAN() {
		writeOneRequest("1m", "slow_wan");
	}

	public void testWrite10MSLOWOneRequestWAN() {
		writeOneRequest("10m", "slow_wan");
	}

	public void testWrite100MSLOWOneRequestWAN() {
		writeOneRequest("100m", "slow_wan");
	}

	public void testDelete100FilesOneRequestSLOWWAN() {
		deleteFiles("100", "slow_wan", "onerequest");
	}

	public void testDelete1000FilesOneRequestSLOWWAN() {
		// The batched 1000-file deletion also prepares its files under no delay first, so only the
		// single delete call is timed under slow_wan.
		deleteFiles("1000", "slow_wan", "onerequest");
	}

}
