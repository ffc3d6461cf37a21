/*
 * Test double at the bottom of a file-system decorator chain: it records each batch of file
 * actions sent down and can answer them with canned responses. sendFileActions stamps the send
 * time, keeps a copy of the batch and, when needResponse is set, builds one response per request
 * and passes them up through receiveFileActions, which stamps the receive time and hands them to
 * the superclass. Tests then compare the recorded batch with checkRequestList, read the
 * timestamps, or inspect the action IDs collected from change-notification requests in
 * watchedFileMap.
 */
package com.priritia.fileSystem.implementations.authorization;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.AddSessionRequest;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CopyRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileStatusRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileStatusResponse;
import com.priritia.fileSystem.priritiaFileAction.LockRequest;
import com.priritia.fileSystem.priritiaFileAction.LockResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.CollectionUtil;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MockLowerFileSystem extends FileSystemDecorator {

	private static Logger log = LoggerFactory.getLogger(MockLowerFileSystem.class);

	/**
	 * Replaced, not appended to, on every sendFileActions call, so checkRequestList only ever sees
	 * the most recent batch.
	 */
	private List requestList = new ArrayList();

	/**
	 * Epoch milliseconds of the latest send and receive; only sendTime is read and written under
	 * sendTimeLock.
	 */
	private long sendTime = 0;
	private long receiveTime = 0;

	private Object sendTimeLock = new Object();

	/**
	 * When false, sendFileActions only records the batch and no responses are produced.
	 */
	private final boolean needResponse;

	/**
	 * When non-null, returned as-is for every child-list request, ignoring that request's file and
	 * action ID.
	 */
	private GetChildListResponse getChildListResponse = null;

	/**
	 * Maps each watched FileIdentifier to a List of Integer action IDs, so lookups depend on
	 * FileIdentifier's equals and hashCode.
	 */
	private Map watchedFileMap = new ConcurrentHashMap();

	public MockLowerFileSystem(boolean needResponse) {
		super(null);
		this.needResponse = needResponse;
	}

	/**
	 * The send stamp is taken before any response is built, and responses are delivered on the
	 * calling thread, so the receive time of a batch is taken before this method returns.
	 */
	public void sendFileActions(List fileActions) {
		synchronized (this.sendTimeLock) {
			this.sendTime = System.currentTimeMillis();
		}

		// A copy, so later changes the caller makes to its own list do not alter what
		// checkRequestList compares.
		this.requestList = new ArrayList(fileActions);

		if (needResponse) {
			receiveFileActions(generateResponseList(fileActions));
		}
	}

	/**
	 * Builds the response batch for a request batch; the overload below maps single requests.
	 */
	private List generateResponseList(List fileActions) {
		List responses = new ArrayList();

		Iterator iterator = fileActions.iterator();
		while (iterator.hasNext()) {
			PririTiaFileAction response = generateResponseList(iterator.next());

			if (response != null) {
				responses.add(response);
			}
		}

		// An empty request list still yields one response for root "/" of a fixed test session,
		// using the same three-argument form as the unknown-request branch; receiveFileActions
		// reads element 0, which would throw on an empty list.
		if (responses.size() == 0) {
			SessionIdentifier sessionID = new SessionIdentifier("testSessionName", "testUserName");
			FileIdentifier fileID = new FileIdentifier(sessionID, "/");
			responses.add(new ConfirmationResponse(fileID, 0, 1));
		}
		return responses;
	}

	private AbstractResponse generateResponseList(Object obj) {
		log.info("Lower module receive request: " + obj);
		// Anything that is not a PririTiaFileAction fails here with a ClassCastException.
		PririTiaFileAction request = (PririTiaFileAction) obj;

		AbstractResponse response = null;
		// Every recognised request type is answered with result 0; only the final else branch uses
		// resultFalse.
		int result = 0;
		int resultFalse = 1;

		if (request instanceof OpenRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof CloseRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof CreateDirectoryRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof CreateFileRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof DeleteRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof FlushFileRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof GetChildListRequest) {
			response = buildGetChildListResponse((GetChildListRequest) request, result);
		}
		else if (request instanceof GetFileDataRequest) {
			// Always answers with a 10-byte zero-filled buffer at offset 0, whatever range was
			// requested.
			response = new GetFileDataResponse(request.getFile(), request.getActionID(), new byte[10], 0L, 10, result);
		}
		else if (request instanceof GetDiskInfoRequest) {
			// Tested ahead of the GetFileInfoRequest branch, so a disk-info request is answered
			// with a GetDiskInfoResponse and gets the disk keys filled in.
			GetDiskInfoResponse getFileInfoResponse = new GetDiskInfoResponse(request.getFile(), request.getActionID(), null, result);
			response = buildGetFileInfoResponse((GetFileInfoRequest) request, getFileInfoResponse);
		}
		else if (request instanceof GetFileInfoRequest) {
			GetFileInfoResponse getFileInfoResponse = new GetFileInfoResponse(request.getFile(), request.getActionID(), null, result);
			response = buildGetFileInfoResponse((GetFileInfoRequest) request, getFileInfoResponse);
		}
		else if (request instanceof MoveRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof SetFileDataRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof SetFileInfoRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof TruncateFileRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof AddChangeNotificationRequest) {

			// The first notification for a file creates its list; later ones append, so watching
			// the same file twice keeps both action IDs.
			List actionIDList = (List) watchedFileMap.get(request.getFile());

			if (actionIDList == null) {
				actionIDList = new ArrayList();
				watchedFileMap.put(request.getFile(), actionIDList);
			}
			actionIDList.add(new Integer(request.getActionID()));

			// Unlike most branches, no action type is passed to this response.
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), result);
		}
		else if (request instanceof AddSessionRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof CopyRequest) {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), request.getFileActionType(), result);
		}
		else if (request instanceof GetFileStatusRequest) {
			response = new GetFileStatusResponse(request.getFile(), request.getActionID(), result, 1L);
		}
		else if (request instanceof LockRequest) {
			LockRequest lockRequest = (LockRequest) request;
			// Echoes the request's offset, size and lock type, so the grant always matches exactly
			// what was asked for.
			response = new LockResponse(lockRequest.getFile(), lockRequest.getActionID(), lockRequest.getFileOffset(), lockRequest.getSize(), lockRequest.getLockType(), result);
		}
		else {
			response = new ConfirmationResponse(request.getFile(), request.getActionID(), resultFalse);
		}
		return response;
	}

	/**
	 * Returns null for a file never watched, and otherwise the stored list itself, which later
	 * notifications keep appending to.
	 */
	public List getWatchedActionIDs(FileIdentifier fileID) {
		return (List) watchedFileMap.get(fileID);
	}

	/**
	 * Fills the given response with fixed metadata: modified time now, read-only, and size 100 *
	 * 1024 = 102400 bytes; the disk keys are added only for the disk-info action type, otherwise
	 * the table stays empty.
	 */
	private GetFileInfoResponse buildGetFileInfoResponse(GetFileInfoRequest request, GetFileInfoResponse response) {

		Hashtable nameValuePairs = new Hashtable();

		// 31 is the action type of a disk info request
		if (request.getFileActionType() == FileActionType.GETDISKINFOREQUEST_TYPE) {
			nameValuePairs.put("diskTotalSize", "100");
			nameValuePairs.put("diskFreeSize", "50");
			nameValuePairs.put("diskSizePerBlock", "10");
			nameValuePairs.put("diskBlocksPerUnit", "10");
		}

		response.setNameValuePairs(nameValuePairs);
		response.setModifiedTime(new Date().getTime());
		response.setReadOnly(true);
		response.setSize(100L * 1024);
		return response;
	}

	/**
	 * By default lists three children testfile1.txt to testfile3.txt under the request path:
	 * "/dir" gives "/dir/testfile1.txt", while "/" gives "//testfile1.txt". Each child carries an
	 * empty attribute table and the request's action ID.
	 */
	private GetChildListResponse buildGetChildListResponse(GetChildListRequest request, int result) {
		if (this.getChildListResponse != null) {
			return this.getChildListResponse;
		}

		ArrayList list = new ArrayList();
		for (int i = 1; i <= 3; i++) {
			FileIdentifier file;

			file = new FileIdentifier(request.getFile().getSession(), request.getFile().getPathName() + "/testfile" + i + ".txt", null);

			list.add(new GetFileInfoResponse(file, request.getActionID(), new Hashtable(), result));
		}
		return new GetChildListResponse(request.getFile(), request.getActionID(), list, result);
	}

	/**
	 * Passing null restores the generated three-file listing.
	 */
	public void setGetChildListResponse(GetChildListResponse response) {
		this.getChildListResponse = response;
	}

	/**
	 * Returns one entry per position up to the longer of the two lists: Boolean.TRUE on a match,
	 * the sent request on a mismatch, or a String describing a missing, extra or non-action entry.
	 * With 2 sent and 3 expected, index 2 holds "no request sended.".
	 */
	public List checkRequestList(List expectRequestList) throws PririTiaException {
		if (CollectionUtil.isEmpty(expectRequestList)) {
			throw new PririTiaException("expectRequestList is null.");
		}

		int listSize = 0;
		if (this.requestList.size() > expectRequestList.size()) {
			listSize = this.requestList.size();
		}
		else {
			listSize = expectRequestList.size();
		}

		List result = new ArrayList(listSize);

		for (int i = 0; i < listSize; i++) {
			if (i >= requestList.size()) {
				// i always equals the current size here, so add(i, ...) simply appends.
				result.add(i, "no request sended.");
			}
			else if (i >= expectRequestList.size()) {
				result.add(i, "unexpect request sended: " + requestList.get(i));
			}
			else {
				PririTiaFileAction sendedRequest = getRequest(requestList.get(i));

				if (sendedRequest == null) {
					result.add(i, "unknown type Object sended: " + requestList.get(i));
				}
				else {
					PririTiaFileAction expectRequest = getRequest(expectRequestList.get(i));

					if (expectRequest == null) {
						result.add(i, "unknown type Object in expect request list: " + expectRequestList.get(i));
					}
					else {
						if (equalsFileAction(sendedRequest, expectRequest)) {
							// is equal
							result.add(i, Boolean.TRUE);
						}
						else {
							result.add(i, sendedRequest);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Yields null for non-actions so checkRequestList can report them instead of failing on a
	 * cast.
	 */
	private PririTiaFileAction getRequest(Object obj) {
		if (obj instanceof PririTiaFileAction) {
			return (PririTiaFileAction) obj;
		}
		return null;
	}

	/**
	 * Public, so a test can also inject responses directly; the list must not be empty because
	 * element 0 is logged.
	 */
	public void receiveFileActions(List fileActions) {
		this.receiveTime = System.currentTimeMillis();
		log.info("Lower module send responses back: " + fileActions.get(0));
		super.receiveFileActions(fileActions);
	}

	/**
	 * Two actions match when their runtime classes are equal and their target files are equal;
	 * action IDs and every other field are ignored.
	 */
	private static boolean equalsFileAction(PririTiaFileAction fileActionA, PririTiaFileAction fileActionB) {
		if (!fileActionA.getClass().equals(fileActionB.getClass())) {
			return false;
		}

		if (!fileActionA.getFile().equals(fileActionB.getFile())) {
			return false;
		}

		return true;
	}

	public long getReceiveTime() {
		return receiveTime;
	}

	public long getSendTime() {
		synchronized (this.sendTimeLock) {
			return sendTime;
		}
	}

	/**
	 * Prints false, because a create request and a delete request on the same file differ in
	 * class.
	 */
	public static void main(String[] args) {
		SessionIdentifier sessionID = new SessionIdentifier("testSessionName", "testUserName");
		FileIdentifier fileID = new FileIdentifier(sessionID, "/V12");

		boolean bool = equalsFileAction(new CreateFileRequest(fileID), new DeleteRequest(fileID));


		System.out.println(bool);
	}
}
