/*
 * Test calculator that ignores the computed next offset and file size and always returns ten
 * requests of the original size, laid back to back from the original offset. It uses a fixed
 * threshold and ignores responses.
 */
package com.priritia.fileSystem.implementations.e.a;

import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

public class MockReadAheadCalculator extends com.priritia.fileSystem.implementations.e.ReadAheadCalculator{
	private static transient Logger log = LoggerFactory.getLogger(MockReadAheadCalculator.class);
	
	public MockReadAheadCalculator(SingleDestinationUser destinationUser) {
		super(destinationUser);
	}
	
	@Override
	public List getReadAheadRequests(GetFileDataRequest fileDataRequest,
			long nextOffset, long fileSize) {
		
		List readAheadRequests= new LinkedList();

		// With offset 4096 and size 1024 the offsets are 4096, 5120 … 13312. The first request (i
		// = 0) repeats the original range.
		for (int i = 0 ; i < 10; i++){
			
			GetFileDataRequest readAheadRequest = 
				new GetFileDataRequest(fileDataRequest.getFile(),
										fileDataRequest.getFileOffset() + (i*fileDataRequest.getSize()),
										fileDataRequest.getSize(),
										fileDataRequest.getCurrentHash());
			
			
			
			readAheadRequests.add(readAheadRequest);			
		}
		
		
		return readAheadRequests;
	}

	@Override
	public int getReadAheadThreshold(com.priritia.fileSystem.FileIdentifier fileId, boolean allowUnsecuredTransmission) {
		// Fixed at 3 for any file and either value of the flag.
		return 3;
	}

	@Override
	public void ActionReceived(com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse dataResponse) {
		
		
	}
}
