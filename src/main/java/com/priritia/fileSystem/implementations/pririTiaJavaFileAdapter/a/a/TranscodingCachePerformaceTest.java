/*
 * Times ten direct calls of ImageScalingHandler.getTranscodedResponse on one JPEG file and prints
 * the elapsed milliseconds. setUp maps Volume1 to TestUtil.ROOTPATH, registers a SynchManager as
 * listener on a new PririTiaJavaFileAdapter, and creates the test files. tearDown sends a
 * CloseRequest through that SynchManager for each existing file before deleting it, then removes
 * the root directory. The timed loop itself bypasses the SynchManager.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.TranscodingUtils;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.TestUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class TranscodingCachePerformaceTest extends TestCase {
	private static transient Logger log = LoggerFactory
			.getLogger(TranscodingCachePerformaceTest.class);

	/**
	 * Passed to sendAndWait as the wait limit for each close request.
	 */
	private static final int TIMEOUT = 16;
	
	private final String jpgImagePath = "/test.jpg";
	private final String bmpImagePath = "/test.bmp";
	
	private final String volumeName = "Volume1";
	/**
	 * Every FileIdentifier path is this prefix plus a file path, e.g. "/Volume1" + "/test.jpg".
	 */
	private final String volumePath = '/' + volumeName;

	private SessionIdentifier session;
	private com.priritia.fileSystem.SynchManager synchManager;
	private com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler handler;

	/**
	 * JUnit 3 creates a new instance for each test method, so this session and handler are rebuilt
	 * for every test.
	 */
	public TranscodingCachePerformaceTest() {
		session = new SessionIdentifier("sessionname", "username");
		handler = new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler();
	}

	protected void setUp() throws Exception {
		PririTiaJavaFileAdapter javaFileAdapter = new PririTiaJavaFileAdapter();
		// Ties the volume name used in every path to TestUtil.ROOTPATH, the folder where
		// prepareFolderAndFile creates the files.
		com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping("Volume1",
				TestUtil.ROOTPATH);
		synchManager = new com.priritia.fileSystem.SynchManager(javaFileAdapter);
		// The SynchManager is built around this adapter and also added as its listener;
		// sendRequest depends on this pairing.
		javaFileAdapter.addFileActionListener(synchManager);
 
		prepareFolderAndFile();
	}

	protected void tearDown() throws Exception {
		Vector paths = new Vector();
		paths.add(jpgImagePath);
		paths.add(bmpImagePath);
		
		// The null entry stands for ROOTPATH itself and comes last, because File.delete does not
		// remove a directory that still holds files.
		paths.add(null);
		clearFiles(paths);
	}

	private void prepareFolderAndFile() {
		try {
			TestUtil.createDirectory(null);
			
			TestUtil.createFile(bmpImagePath);
			TestUtil.buildInitFile(bmpImagePath);
			
			TestUtil.createFile(jpgImagePath);
			TestUtil.buildInitFile(jpgImagePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			fail("prepare folder and file: unexcepted exception");
		}
	}

	/**
	 * Closes each existing path through the SynchManager and then deletes it. Paths not on disk
	 * are skipped without sending a request.
	 */
	private void clearFiles(Vector paths) {

		if (paths == null || paths.size() == 0)
			return;

		File tmpFile = null;
		String path = null;
		for (int i = 0; i < paths.size(); i++) {
			path = (String) paths.elementAt(i);
			if (path == null)
				tmpFile = new File(TestUtil.ROOTPATH);
			else
				tmpFile = new File(TestUtil.ROOTPATH + path);

			if (tmpFile.exists()) {
				closeFile(new FileIdentifier(session, volumePath + path, null));
				tmpFile.delete();
			}
		}
		
	}
	
	private void closeFile(FileIdentifier file) {
		CloseRequest request = new CloseRequest(file);
		List result = sendRequest(request);
		// An empty result list is tolerated. Otherwise the first response is cast to
		// ConfirmationResponse and its result code is logged.
		if (result.size() > 0) {
			ConfirmationResponse rspIter = (ConfirmationResponse) result.get(0);
			log.print(new Integer(rspIter.getResult()).toString());
		}
	}
	
	/**
	 * Wraps one action in a list, because sendAndWait takes a list, and waits up to TIMEOUT for
	 * the responses.
	 */
	private List sendRequest(PririTiaFileAction request) {
		ArrayList actions = new ArrayList();
		actions.add(request);

		return synchManager.sendAndWait(actions, TIMEOUT);
	}
	
	/**
	 * The elapsed time covers only the loop. The response is never inspected, so the test fails
	 * only on an exception.
	 */
	public void testNoCachePerformance() {
		long offset = 0;
		int size = 1000000;
		FileHash currentHash = new FileHash();
		String path = this.volumePath + this.jpgImagePath;
		String transCodingString = null;
		
		FileIdentifier file = null;
		GetFileDataRequest dataRequest = null;
		AbstractResponse response = null;
		
		try {
			int loopSize = 10;
			long startTime = System.currentTimeMillis();
			for (int i=0; i<loopSize; i++) {
				// The values here are quoted, unlike the strings expected in TranscodingParamTest.
				// TranscodingUtils.getTranscodingParamMap turns this string into the map the
				// handler receives.
				transCodingString = "type=\"imageScaling\" width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
				file = new FileIdentifier(session, path, transCodingString);
				// Asks for up to 1000000 bytes from offset 0, with the same FileHash on every
				// pass.
				dataRequest = new GetFileDataRequest(
						file, offset, size, currentHash);
				response = handler.getTranscodedResponse(dataRequest, TranscodingUtils
						.getTranscodingParamMap(transCodingString));
			}
			long endTime = System.currentTimeMillis();
			System.out.println("No Transcoding cache send " + loopSize + " GetFileDataRequests, total time ----> " + (endTime - startTime));
		}
		catch (Exception e) {
			e.printStackTrace();
			fail("unexcepted exception");
		}
	}
}
