/*
 * Decorates a downstream file system so that runs of consecutive data reads on a file trigger
 * extra read-ahead data requests. On the way down, sendFileActions reports each data request to a
 * FileReadAheadManager and adds a file-info request when the file size is still unknown. It
 * forwards the batch, waits for a response batch, then sends the manager's read-ahead requests one
 * by one. On the way up, receiveFileActions resets per-file state on delete, move and truncate,
 * and keeps back the responses to requests this class issued. It then signals the shared
 * receivedResponse flag that the sender waits on.
 */
package com.priritia.fileSystem.implementations.e;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReadAheadAdapter extends FileSystemDecorator
		implements FileActionListener {
	private static transient Logger log = LoggerFactory.getLogger(ReadAheadAdapter.class);
	/**
	 * Read once at class load, so later changes to the log level do not affect the debug output
	 * here.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	private FileReadAheadManager fileReadAheadManager = null;
	private boolean runWorkThread = false;
	private final static long READ_AHEAD_TIME_OUT_DETECT_SCHEDULE = 600000;
	
	/**
	 * Path name to the Integer action ID of the info request issued for that path; while an entry
	 * exists, no second info request is made for that path.
	 */
	private Map fileInfoRequestLookup = new ConcurrentHashMap();
	/**
	 * Integer action ID to read-ahead request, so that its response can be recognised, removed and
	 * kept from listeners.
	 */
	private Map readAheadRequests = new ConcurrentHashMap();
	/**
	 * Used both as a flag and as a monitor: receiveFileActions sets it after every batch, and
	 * sendFileActions waits on it before sending read-ahead requests.
	 */
	private AtomicBoolean receivedResponse = new AtomicBoolean(false);
	private long totalBytesRcv, rcvSamples, bytesRcvSinceLast,
			lastLoggedRcv;

	public ReadAheadAdapter(com.priritia.fileSystem.FileSystemInterface downStreamSupplier, SingleDestinationUser destinationUser) {
		super(downStreamSupplier);
		
		// Holds the per-file read history that every consecutive-read and read-ahead decision
		// below relies on.
		this.fileReadAheadManager = new FileReadAheadManager(destinationUser);
		startReadAheadTimeOutCheckThread();
	}
	
	private void startReadAheadTimeOutCheckThread() {		
		Runnable runnable = new Runnable() {
			public void run() {
				while(runWorkThread) {
					try {						
						// Any exception is logged inside the loop, so one failing check does not
						// end the loop.
						ReadAheadAdapter.this.fileReadAheadManager.handleReadAheadTimeOut();
					} catch (Exception e) {
						log.error("[sendUpFileActions] exception:" + e.getMessage(), e);
					}
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, runnable, READ_AHEAD_TIME_OUT_DETECT_SCHEDULE);
	}
	
	
	public void sendFileActions(List fileActionList) {		
		List readAheadRequestList = null;
		List infoRequests = new ArrayList();
		boolean gotReadAheadList = false;
		
		//now we loop over the upstream actions
		Iterator iter = fileActionList.iterator();
		while (iter.hasNext()) {
			PririTiaFileAction fileAction = (PririTiaFileAction) iter.next();
			// 15: get file data request
			if (fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE) {
				
				// which means the request has been sent to single destination
				fileReadAheadManager.sentRequest((GetFileDataRequest) fileAction);
				
				GetFileDataRequest getFileDataRequest = (GetFileDataRequest) fileAction;
				FileIdentifier file = getFileDataRequest.getFile();
				
				// A file's first data request only starts tracking; continue skips the consecutive
				// check, so read-ahead can begin at the second request at the earliest.
				if (!fileReadAheadManager.isExitInLookup(file)) {
					fileReadAheadManager.prepareReadAhead(getFileDataRequest);
					continue;
				}
				
				if (fileReadAheadManager.isConsecutiveRead(getFileDataRequest)) 
				{	//only when it's a consecutive read we need to do a read ahead
					// An info request is made only when none is pending for the path, the manager
					// is reading ahead and the size is still 0. Otherwise the first consecutive
					// request fetches the read-ahead list, and gotReadAheadList stops later
					// requests in the same batch from replacing it.
					if (!(fileInfoRequestLookup.containsKey(file.getPathName())) 
							&& fileReadAheadManager.isReadingAhead(file) 
							&& fileReadAheadManager.getReadAheadFileSize(file) == 0) {
						// we can continue with the read ahead  
						// and we have not yet gotten the file size
						// get the file size
						GetFileInfoRequest infoRequest = new GetFileInfoRequest(file);
						// The stored ID lets receiveFileActions consume only the response to this
						// exact request.
						fileInfoRequestLookup.put(file.getPathName(), new Integer(infoRequest.getActionID()));						
						infoRequests.add(infoRequest);
					}
					else if (!gotReadAheadList) {
						// let us get all the read ahead requests for this request
						readAheadRequestList = fileReadAheadManager
								.getFileDataReadAheadList(getFileDataRequest);
						gotReadAheadList = true;
					}
					// The count is updated after the decision above, so that decision used the
					// count from before this request.
					fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);					
					
				} else {
					// which means it's not a consecutive read.
					// therefore, we should reset the consecutive read count.
					fileReadAheadManager.reset(getFileDataRequest.getFile());
					// Once the pending entry is dropped, a late info response for this path no
					// longer matches and is passed to listeners.
					if (fileInfoRequestLookup.containsKey(file.getPathName())) {
						fileInfoRequestLookup.remove(file.getPathName());
					}						
				}								
			} 
			// 3: close action
			else if (fileAction.getFileActionType() == FileActionType.CLOSEREQUEST_TYPE) {
				// no matter what, we should reset and clear the pending info request
				
				FileIdentifier file = fileAction.getFile();
				fileReadAheadManager.reset(file);
				if (fileInfoRequestLookup.containsKey(file.getPathName())) {
					fileInfoRequestLookup.remove(file.getPathName());
				}
			}
		}
		
		
		if (!infoRequests.isEmpty()) {
			// Info requests are appended to the caller's own list, so they travel down in the same
			// batch as the original actions.
			fileActionList.addAll(infoRequests);			
		}		
		// The original batch always goes down before any read-ahead request.
		supplier.sendFileActions(fileActionList);
		
		if (null != readAheadRequestList && !readAheadRequestList.isEmpty()) {
			
			synchronized (receivedResponse) {
				// If a batch arrived since the flag was last cleared, there is no wait and the
				// flag stays set. An interrupt ends the wait early and the read-ahead requests are
				// still sent.
				if (!receivedResponse.get()) {
					try {
						receivedResponse.wait();
					} catch (InterruptedException ex) {
						// do nothing
					}
					// Cleared so that a later caller waits for a new response batch.
					receivedResponse.set(false);
				}
			}			
			
			Iterator iter1 = readAheadRequestList.iterator();
			while (iter1.hasNext()) {
				PririTiaFileAction action = (PririTiaFileAction)iter1.next();
				// Registered before sending, so a quick response still finds its ID and is
				// withheld from listeners.
				this.readAheadRequests.put(new Integer(action.getActionID()), action);
				
				List aList = new ArrayList();
				aList.add(action);
				// Each read-ahead request goes down in its own single-element list.
				supplier.sendFileActions(aList);				
			}
		}
	}




	public void receiveFileActions(List fileActionList) {
		
		List toListenerActions = new ArrayList();

		// now we loop over the upstream actions
		Iterator iter = fileActionList.iterator();
		while (iter.hasNext()) {
			boolean sendToListeners = true;
			PririTiaFileAction fileAction = (PririTiaFileAction) iter.next();
			int fileActionType = fileAction.getFileActionType();
			switch (fileActionType) {
			case FileActionType.DELETECHANGENOTIFICATION_TYPE: // file deleted
				// Delete, move and truncate all reset the manager's state for the file and drop
				// any pending info request, so read-ahead starts over.
				fileDeleted(fileAction.getFile());
				if (fileInfoRequestLookup.containsKey(fileAction.getFile().getPathName())) {
					fileInfoRequestLookup.remove(fileAction.getFile().getPathName());
				}

				break;

			case FileActionType.MOVECHANGENOTIFICATION_TYPE: // file modified
				fileModified(fileAction.getFile());

				if (fileInfoRequestLookup.containsKey(fileAction.getFile().getPathName())) {
					fileInfoRequestLookup.remove(fileAction.getFile().getPathName());
				}

				break;

			case FileActionType.TRUNCATEFILEREQUEST_TYPE: // file truncated
				fileTruncated(fileAction.getFile());

				if (fileInfoRequestLookup.containsKey(fileAction.getFile().getPathName())) {
					fileInfoRequestLookup.remove(fileAction.getFile().getPathName());
				}

				break;

			case FileActionType.GETFILEDATARESPONSE_TYPE: // get file data response

				GetFileDataResponse getFileDataResponse = (GetFileDataResponse) fileAction;
				// The manager sees every data response, including those that are passed on to
				// listeners.
				fileReadAheadManager.receivedResponse(getFileDataResponse);

				// responses to our own read-ahead requests are not passed on
				Integer actionIDI = new Integer(getFileDataResponse.getActionID());
				if (this.readAheadRequests.containsKey(actionIDI)) {
					sendToListeners = false;
					this.readAheadRequests.remove(actionIDI);
				}				
				
				//eof reached, so we do not keep asking for info
				//and we remove the request 
				if (getFileDataResponse.getSize() < 1) {
					this.fileInfoRequestLookup.remove(getFileDataResponse.getFile().getPathName());
				}						
				break;	
				
			case FileActionType.GETFILEINFORESPONSE_TYPE: // get file info response
				// only info responses to requests made here are consumed
				Integer actionId = 
					(Integer) this.fileInfoRequestLookup.get(fileAction.getFile().getPathName());
				
				// Only an info response whose ID matches the one stored for its path reaches the
				// manager and is withheld. Any other info response is forwarded unchanged.
				if (null != actionId 
						&& actionId.intValue() == fileAction.getActionID()) {
					fileReadAheadManager.handleInfoResponse((GetFileInfoResponse)fileAction);
					if (actionId.intValue() == fileAction.getActionID()) {
						sendToListeners = false;
					}
				}
				break;			
			}
			if (sendToListeners) {
				toListenerActions.add(fileAction);
			}
		}
		if (!toListenerActions.isEmpty())
			super.receiveFileActions(toListenerActions);
		
		// Set and notified after every batch, even one with no data response, which releases a
		// sender waiting in sendFileActions.
		receivedResponse.set(true);
		synchronized (receivedResponse) {
			receivedResponse.notifyAll();
		}
	}

	/**
	 * All three change events map to the same reset of the file's read-ahead state.
	 */
	private void fileDeleted(FileIdentifier file) {
		fileReadAheadManager.reset(file);
	}

	private void fileModified(FileIdentifier file) {
		fileReadAheadManager.reset(file);

	}

	private void fileTruncated(FileIdentifier file) {
		fileReadAheadManager.reset(file);

	}

	/**
	 * Sleeps 50 ms before each send and marks each request as sent with the manager. Requests sent
	 * here are not entered in readAheadRequests, so their responses reach listeners. An exception
	 * stops the remaining sends.
	 */
	private void sendReadAheadToSupplier(final List readAheadRequestList) {
		final com.priritia.fileSystem.FileSystemInterface fsSupplier = supplier;
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					int size = readAheadRequestList.size();
					if (DEBUG) {
						log.debug("----> SENDING DOWN READ-AHEAD REQUESTS size:"
								+ size);
					}
					Iterator iter = readAheadRequestList.iterator();
					while (iter.hasNext()) {
						Thread.sleep(50);
						List sendList = new ArrayList();
						GetFileDataRequest request = (GetFileDataRequest) iter.next();
						fileReadAheadManager.sentRequest(request);
						
						sendList.add(request);
						fsSupplier.sendFileActions(sendList);
					}
	
				} catch (Exception e) {
					log.error("[sendReadAheadToSupplier] exception:" + e.getMessage(), e);
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, runnable);
	}
}
