/*
 * Tests a CacheAgent that sits between a SynchManager and a MockLowerFileSystem, for three kinds
 * of answer: file data, file info and child lists. The tests check that each answer is cached,
 * then served from the cache, then dropped or refreshed when a change notification arrives. setUp
 * makes the mock the agent's supplier, wraps the agent in a SynchManager and registers that
 * manager as the agent's listener. Requests therefore go out through sendAndWait and answers come
 * back through the listener. Each test first lets a real answer be cached, then swaps the cached
 * entry for a hand-built one that differs from what the mock returns, so a later reply shows
 * whether it came from the cache or from the mock. Notifications go straight into the agent with
 * receiveFileActions, followed by a short sleep, and cache contents are read through
 * CachedDeviceManager.getInstance() rather than through the agent.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.implementations.performancetester.MockLowerFileSystem;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.FileDataChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileInfoChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Every test method runs against the fixture built in setUp. JUnit 3 creates a fresh TestCase
 * instance for each test method, so when a test reassigns deviceName, later tests still start from
 * the initial value.
 */
public class CacheAgentDecoratorTest extends TestCase {

	private static transient Logger log =
		LoggerFactory.getLogger(CacheAgentDecoratorTest.class);

	/**
	 * Used both as the wait limit passed to sendAndWait and as the Thread.sleep pause, in
	 * milliseconds, after each injected notification. The sleep gives the agent time to act on the
	 * notification before the next request is sent.
	 */
	private static final int TIMEOUT = 16;

	/**
	 * Each cache name is only checked against null in getCachedFileSystemEntity; the name itself
	 * is never passed to the device lookup.
	 */
	private static String DIRINFOCACHENAME = "dirinfocache";
	private static String FILEDATACACHENAME = "filedatacache";

	
	/**
	 * One session is shared by every FileIdentifier the tests build, so all requests and
	 * notifications refer to the same user's view of the device.
	 */
	private SessionIdentifier sessionId;
	private SynchManager synchManager;
	private CacheAgent cacheAgent;
	/**
	 * Prefix of every path in the tests. The first segment names the cached device that an
	 * OfflineChangeNotification on the bare device path refers to. Two tests switch it to a device
	 * of their own, so their offline notice reaches only their own entries.
	 */
	private String deviceName = "/D1111";
	
	/**
	 * Builds the chain mock → cacheAgent → synchManager. The listener registration is what lets
	 * the agent's answers reach synchManager, so sendAndWait has replies to return.
	 */
	protected void setUp() {
		sessionId = new SessionIdentifier("test", "testuser");

		// The mock's answers are the baselines that the assertions compare against: ten zero bytes
		// for a 10-byte read, a size of 1000, and three entries for a child list.
		FileSystemInterface supplier = new MockLowerFileSystem(true);
		cacheAgent = new CacheAgent(supplier);
		synchManager = new SynchManager(cacheAgent);
		cacheAgent.addFileActionListener(synchManager);
	}

	
	
	/**
	 * Wraps one action in a list. The returned list holds the replies, and every caller reads only
	 * element 0.
	 */
	private List sendRequest(PririTiaFileAction action) {
		ArrayList fileActions = new ArrayList();
		fileActions.add(action);
		return sendRequests(fileActions);
	}
	
	/**
	 * Blocks in sendAndWait for at most TIMEOUT, waiting for the replies to the given actions.
	 */
	private List sendRequests(List actions) {
		return synchManager.sendAndWait(actions, TIMEOUT);
	}
	
	/**
	 * Returns the cache entity that holds answers for the action's file, or null in three cases.
	 * The action type maps to no cache, the manager knows no device for the action, or the device
	 * has no entity for it. Tests use null to show that nothing is cached yet, or that a delete
	 * removed the entry.
	 */
	private DirectoryCache getCachedFileSystemEntity(PririTiaFileAction fileAction) {
		DirectoryCache cfsEntity = null;
		String cacheName = getCacheNameForAction(fileAction);
		if (null != cacheName) {
			CachedDevice ownerCachedDevice =
				CachedDeviceManager.getInstance().getCachedDeviceFromFileAction(fileAction);
			if (null != ownerCachedDevice) {
				cfsEntity = ownerCachedDevice.getCachedFileSystemEntity(fileAction);				
			}
		}
		return cfsEntity;		
	}	
	
	/**
	 * Reads what the cache holds for the action without sending anything. It returns null when no
	 * entity exists; otherwise it returns the entity's cached child item for that action.
	 */
	private PririTiaFileAction getResponseFromCachedDevice(
		PririTiaFileAction fileAction, List missingChildItemRequests) {

		// This check runs only when assertions are enabled. Every caller passes a newly created
		// empty list and never reads it again.
		assert (null != missingChildItemRequests);
		PririTiaFileAction fileActionResponse = null;
		DirectoryCache cfsEntity = getCachedFileSystemEntity(fileAction);
		if (null != cfsEntity) {
			// The caller's list is handed to the entity together with the action.
			fileActionResponse = cfsEntity.getCachedChildItem(fileAction, missingChildItemRequests);
		}
		return fileActionResponse;		
	}

	// child list and file info actions use the dir info cache, file data actions the file data cache
	private String getCacheNameForAction(PririTiaFileAction fileAction) {
		String cacheName = null;
		// Any action type outside these six leaves cacheName null, and getCachedFileSystemEntity
		// then returns null without asking the manager. For example, a GetFileDataRequest takes
		// the second branch and a GetChildListResponse the first.
		if ((fileAction.getFileActionType() == FileActionType.GETCHILDLISTREQUEST_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETCHILDLISTRESPONSE_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETFILEINFOREQUEST_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETFILEINFORESPONSE_TYPE)){
			cacheName = DIRINFOCACHENAME;
		} else if ((fileAction.getFileActionType() == FileActionType.GETFILEDATARESPONSE_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE)) {
			cacheName = FILEDATACACHENAME;
		}
		return cacheName;
	}	


	/**
	 * Checks that a data answer is cached on the first fetch and that a repeat request is answered
	 * from the cache. After the cached ten zero bytes are replaced by ten 'a' characters, the same
	 * request returns the 'a's instead of the mock's zeros.
	 */
	public void testGetFileDataRequest() {
		FileIdentifier fileId = null;
		GetFileDataRequest request = null;
		GetFileDataResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		long fileOffset = 0;
		int size = 10;
		FileHash currentHash = new FileHash();

		try {
			//add a cachedDevice if not existent
			fileId = new FileIdentifier(sessionId,
					deviceName + "/filedatadir" + "/filedatafile.txt", null);

			//first request the file data without cached data
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			
			cachedEntity = getCachedFileSystemEntity(request);
			// The entity must be absent before the first request; otherwise the assertNotNull
			// after the request would not show that the request created it.
			assertNull(cachedEntity);

			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileDataResponse);
			assertEquals(0, ((GetFileDataResponse) result.get(0)).getResult());
			// For a read at offset 0 with size 10, the mock returns ten zero bytes, compared here
			// as a string of ten NUL characters.
			assertEquals(new String(new byte[10]), new String(((GetFileDataResponse) result.get(0)).getFileData()));
			
			cachedEntity = getCachedFileSystemEntity(request);
			// The first answer must have left an entity behind, so the lookup that follows has
			// something to read.
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			// The cached item is fetched so that this exact object can be passed to
			// removeChildCachedItem.
			response =
				(GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);
			
			// The cache holds the same zeros the reply carried.
			assertEquals(new String(new byte[10]), new String(response.getFileData()));

			//change the file data in the cache and test again

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			//create new data in the cache and request again
			response = new GetFileDataResponse(request.getFile(), request.getActionID(),
				"aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".substring(0, 10).getBytes(), 0, 10,
				0);
			
			// The removal just before this line must come first, so the added item is the one
			// found for this file. substring(0, 10) of the literal yields ten 'a' characters, the
			// same length as the requested size of 10.
			cachedEntity.addChildCachedItem(response);

			// The same request object is sent again. The mock would answer with zeros, so a reply
			// of 'a's can only have come from the cache.
			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileDataResponse);
			assertEquals(0, ((GetFileDataResponse) result.get(0)).getResult());
			assertEquals("aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".substring(0, 10),
				new String(((GetFileDataResponse) result.get(0)).getFileData()));
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			// The hand-built entry is still in the cache after being served.
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);

			assertEquals("aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".substring(0, 10),
				new String(response.getFileData()));
			
		} catch (Exception e1) {
			// The stack trace is printed and the test is then reported as a failure rather than an
			// error.
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

	/**
	 * Caches a file's data and replaces it with 'a's, then sends an offline notice for the whole
	 * device. The next request must return the mock's zeros again, showing that the hand-built
	 * entry was not served after the offline notice.
	 */
	public void testOnlineOfflineOfFileData() {
		FileIdentifier fileId = null;
		GetFileDataRequest request = null;
		GetFileDataResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		long fileOffset = 0;
		int size = 10;
		FileHash currentHash = new FileHash();

		try {
			//add a cachedDevice if not existent
			fileId = new FileIdentifier(sessionId, deviceName);
			// A data request on the bare device path makes sure the cached device exists before
			// the offline notification refers to it.
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			// The notification ID is set one above this request's ID; for example, a request with
			// ID 7 gives the notification ID 8.
			int notificationActionID = request.getActionID() + 1;
			
			fileId = new FileIdentifier(sessionId,
					deviceName + "/filedataonoffdir" + "/filedataonofffile.txt", null);

			//first request the file data without cached data
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			
			// Caches the file's zeros under the device.
			result = sendRequest(request);

			//change the file data in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			// The cached item is fetched so that this exact object can be removed below.
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			//create new data in the cache and request again
			response = new GetFileDataResponse(request.getFile(), request.getActionID(),
				"aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".substring(0, 10).getBytes(), 0, 10,
				0);
			
			// The cache now differs from the mock, which is what lets the later assertions tell a
			// refetch from a cache hit.
			cachedEntity.addChildCachedItem(response);
						
			//simulate the complete cached device going offline and afterward online			

			fileId = new FileIdentifier(sessionId, deviceName);
			
			OfflineChangeNotification offlineNotificaiton = 
				new OfflineChangeNotification(fileId, notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(offlineNotificaiton);
			cacheAgent.receiveFileActions(responsesList);
			// The notice is handled on the agent's side, so the test waits before sending the next
			// request.
			Thread.sleep(TIMEOUT);

			//test if the cached entity is still valid

			fileId = new FileIdentifier(sessionId,
				deviceName + "/filedataonoffdir" + "/filedataonofffile.txt", null);
			
			// A new request for the same file, with its own action ID.
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(request);
			log.print("response: " + new String(((GetFileDataResponse) result.get(0)).getFileData()));
			
			assertTrue(result.get(0) instanceof GetFileDataResponse);
			assertEquals(0, ((GetFileDataResponse) result.get(0)).getResult());
			// Zeros rather than 'a's: the entry cached before the offline notice was not used to
			// answer.
			assertEquals(new String(new byte[10]), new String(((GetFileDataResponse) result.get(0)).getFileData()));
			
			cachedEntity = getCachedFileSystemEntity(request);
			// After the refetch an entity exists for the file again, and the next lookup shows it
			// holds the zeros.
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(new String(new byte[10]), new String(response.getFileData()));
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

		
	

	/**
	 * Runs three cases on separate files in one directory: a data change, a delete and a move. In
	 * each case the cached data is replaced with 'a's and a notice names the file. Afterwards the
	 * request must return the mock's zeros with result 0, and an entity holding zeros must exist.
	 */
	public void testChangeOfFileData() {
		FileIdentifier fileId = null;
		GetFileDataRequest request = null;
		GetFileDataResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		long fileOffset = 0;
		int size = 10;
		FileHash currentHash = new FileHash();

		String dir = "/filedatachangedir";
		try {

			//first request the file data without cached data
			fileId = new FileIdentifier(sessionId,	deviceName + dir + "/filedatachangefile1.txt", null);
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			// Caches the first file's zeros before the swap.
			result = sendRequest(request);

			//change the file data in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);

			//get the oldEntry Version and change the data of it
			cachedEntity.removeChildCachedItem(response);
			
			// The replacement uses the request's file and action ID, so it is matched to this
			// request.
			response = new GetFileDataResponse(request.getFile(), request.getActionID(),
				"aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".substring(0, 10).getBytes(), 0, 10,
				0);			
			cachedEntity.addChildCachedItem(response);


			//simulate a fileDataChange of the cached file offline and afterward online			

			int notificationActionID = request.getActionID() + 1;
			// The notice names the cached file. Its ID is one above the request's, and the delete
			// and move notices below reuse the same value.
			FileDataChangeNotification dataNotification =
				new FileDataChangeNotification(fileId, notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(dataNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);
			
			//test if the cached entity is still valid
			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileDataResponse);
			assertEquals(0, ((GetFileDataResponse) result.get(0)).getResult());
			assertEquals(new String(new byte[10]), new String(((GetFileDataResponse) result.get(0)).getFileData()));
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(new String(new byte[10]), new String(response.getFileData()));
			

			//simulate a deletion of the cached file offline and afterward online			

			fileId = new FileIdentifier(sessionId,	deviceName + dir + "filedatachangefile3.txt", null);

			//first request the file data without cached data
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			// Caches the second file's data before its entry is swapped for the delete case.
			result = sendRequest(request);

			//change the file data in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);

			//get the oldEntry Version and change the data of it
			cachedEntity.removeChildCachedItem(response);
			
			response = new GetFileDataResponse(request.getFile(), request.getActionID(),
				"aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".substring(0, 10).getBytes(), 0, 10,
				0);			
			// The 'a's are in place before the delete notice arrives.
			cachedEntity.addChildCachedItem(response);


			//delete the cached file offline
			DeleteChangeNotification deleteNotification =
				new DeleteChangeNotification(fileId, notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(deleteNotification);						
			// The delete notice reuses notificationActionID from the data change step.
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);


			//test if the cached entity is still valid

			result = sendRequest(request);
			// Logs the reply's class name before the type assertion that follows.
			log.print("class: " + result.get(0).getClass().getName());
			assertTrue(result.get(0) instanceof GetFileDataResponse);
			assertEquals(0, ((GetFileDataResponse) result.get(0)).getResult());
			// The mock still serves the file after the delete notice, so the reply is its zeros
			// with result 0, not the cached 'a's.
			assertEquals(new String(new byte[10]), new String(((GetFileDataResponse) result.get(0)).getFileData()));
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(new String(new byte[10]), new String(response.getFileData()));

						
			//simulate a moving of the cached file offline and afterward online			

			fileId = new FileIdentifier(sessionId,	deviceName + dir + "filedatachangefile4.txt", null);

			//first request the file data without cached data
			request = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			// Caches the third file's data before its entry is swapped for the move case.
			result = sendRequest(request);

			//change the file data in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);

			//get the oldEntry Version and change the data of it
			cachedEntity.removeChildCachedItem(response);
			
			response = new GetFileDataResponse(request.getFile(), request.getActionID(),
				"aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".substring(0, 10).getBytes(), 0, 10,
				0);			
			cachedEntity.addChildCachedItem(response);


			//move the cached entry offline
			MoveChangeNotification moveNotification =
				new MoveChangeNotification(fileId, notificationActionID,
				new FileIdentifier(sessionId,
				deviceName + dir + "changefile4.txt"));
			// The move notice names both the cached source and a destination. The assertions only
			// query the source path, which must no longer answer with the 'a's.
			responsesList = new ArrayList();
			responsesList.add(moveNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);


			//test if the cached entity is still valid

			result = sendRequest(request);
			log.print("class: " + result.get(0).getClass().getName());
			assertTrue(result.get(0) instanceof GetFileDataResponse);
			assertEquals(0, ((GetFileDataResponse) result.get(0)).getResult());
			// Zeros again: the moved-away entry was not served for the source path.
			assertEquals(new String(new byte[10]), new String(((GetFileDataResponse) result.get(0)).getFileData()));
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileDataResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(new String(new byte[10]), new String(response.getFileData()));
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

	
	/**
	 * Runs the same pattern for file info. The mock reports size 1000 and the hand-built
	 * replacement size 500, so a second request returning 500 shows the cache answered.
	 */
	public void testGetFileInfoRequest() {
		FileIdentifier fileId = null;
		GetFileInfoRequest request = null;
		GetFileInfoResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;

		try {
			//add a cachedDevice if not existent
			fileId = new FileIdentifier(sessionId,
					deviceName + "/fileinfodir" + "/fileinfofile.txt", null);

			//first request the file info without cached data
			request = new GetFileInfoRequest(fileId);
			
			cachedEntity = getCachedFileSystemEntity(request);
			// Info requests map to DIRINFOCACHENAME; nothing is cached for this file before the
			// first request.
			assertNull(cachedEntity);

			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileInfoResponse);
			assertEquals(0, ((GetFileInfoResponse) result.get(0)).getResult());
			// The mock reports a size of 1000 for this file.
			assertEquals(1000, ((GetFileInfoResponse) result.get(0)).getSize());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(1000, response.getSize());
			
			//change the file info in the cache and test again

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			//create new data in the cache and request again
			response = new GetFileInfoResponse(request.getFile(), request.getActionID(), null, 0);			
			// Size 500 is the marker that tells a cache hit apart from the mock's 1000.
			response.setSize(500);
			
			cachedEntity.addChildCachedItem(response);

			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileInfoResponse);
			assertEquals(0, ((GetFileInfoResponse) result.get(0)).getResult());
			// 500 shows the reply came from the cached entry, not from the mock.
			assertEquals(500, ((GetFileInfoResponse) result.get(0)).getSize());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);

			// The cache still holds the 500-size entry after serving it.
			assertEquals(500, response.getSize());
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

	
	/**
	 * Caches a file's info and replaces its size with 500, then sends an offline notice for the
	 * device. The next request must report the mock's 1000 again.
	 */
	public void testOnlineOfflineOfFileInfo() {
		FileIdentifier fileId = null;
		GetFileInfoRequest request = null;
		GetFileInfoResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		long fileOffset = 0;
		int size = 10;
		FileHash currentHash = new FileHash();

		// This test uses a device of its own, so the offline notice below touches only this
		// device's entries.
		deviceName = "/D2222";
		try {
			//add a cachedDevice if not existent
			fileId = new FileIdentifier(sessionId, deviceName);
			// A file data request on the bare device path makes sure the device exists; this
			// request's action ID plus one becomes the notification ID.
			GetFileDataRequest dataRequest = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			result = sendRequest(dataRequest);
			int notificationActionID = dataRequest.getActionID() + 1;
				
			fileId = new FileIdentifier(sessionId,
					deviceName + "/fileinfoonoffdir" + "/fileinfoonofffile.txt", null);

			//first request the file info without cached data
			request = new GetFileInfoRequest(fileId);
			
			// Caches the file's info, size 1000, before the swap.
			result = sendRequest(request);

			//change the file info in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			//create new data in the cache and request again
			response = new GetFileInfoResponse(request.getFile(), request.getActionID(), null, 0);			
			response.setSize(500);
			
			// The cache now reports 500 while the mock reports 1000.
			cachedEntity.addChildCachedItem(response);
			
			//simulate the complete cached device going offline and afterward online			

			fileId = new FileIdentifier(sessionId, deviceName);

			OfflineChangeNotification offlineNotificaiton = 
				new OfflineChangeNotification(fileId, notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(offlineNotificaiton);
			cacheAgent.receiveFileActions(responsesList);
			// Pauses so the agent handles the offline notice before the next request.
			Thread.sleep(TIMEOUT);

			//test if the cached entity is still valid

			result = sendRequest(request);
			
			assertTrue(result.get(0) instanceof GetFileInfoResponse);
			assertEquals(0, ((GetFileInfoResponse) result.get(0)).getResult());
			// 1000 again: after the offline notice the cached 500 was not returned.
			assertEquals(1000, ((GetFileInfoResponse) result.get(0)).getSize());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);
			
			// The entity found afterwards holds the mock's size of 1000.
			assertEquals(1000, response.getSize());
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

		
	

	/**
	 * Runs three cases on separate files: an info change, a delete and a move. Each case caches
	 * the file's info, replaces its size with 500 and sends a notice naming the file. The next
	 * request must report the mock's 1000 again.
	 */
	public void testChangeOfFileInfo() {
		FileIdentifier fileId = null;
		GetFileDataRequest dataRequest = null;
		GetFileInfoRequest request = null;
		GetFileInfoResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		long fileOffset = 0;
		int size = 10;
		FileHash currentHash = new FileHash();

		String dir = "/fileinfochangedir";
		try {

			//add the data of the file to the cache	
			fileId = new FileIdentifier(sessionId,	deviceName + dir + "/fileinfochangefile1.txt", null);
			dataRequest = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			// Also caches this file's data, not just its info. notificationActionID comes from
			// this data request and is reused by all three notices below.
			result = sendRequest(dataRequest);
			int notificationActionID = dataRequest.getActionID() + 1;

			//first request the file info without cached data
			request = new GetFileInfoRequest(fileId);
			// Caches the file's info before the swap.
			result = sendRequest(request);

			//change the file info in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);

			//get the oldEntry Version and change the data of it
			cachedEntity.removeChildCachedItem(response);
			
			response = new GetFileInfoResponse(request.getFile(), request.getActionID(), null, 0);			
			response.setSize(500);
			
			// The cache now reports 500 for this file.
			cachedEntity.addChildCachedItem(response);


			//simulate a fileInfoChange of the cached file offline and afterward online			

			FileInfoChangeNotification infoNotification =
				new FileInfoChangeNotification(fileId, notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(infoNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);
			
			//test if the cached entity is still valid
			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileInfoResponse);
			assertEquals(0, ((GetFileInfoResponse) result.get(0)).getResult());
			// 1000 shows that the info change notice stopped the 500-size entry from being served.
			assertEquals(1000, ((GetFileInfoResponse) result.get(0)).getSize());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(1000, response.getSize());
			

			//simulate a deletion of the cached file offline and afterward online			

			fileId = new FileIdentifier(sessionId,	deviceName + dir + "/fileinfochangefile3.txt", null);

			//first request the file info without cached data
			request = new GetFileInfoRequest(fileId);
			// Caches the second file's info before it is swapped for the delete case.
			result = sendRequest(request);

			//change the file info in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);

			//get the oldEntry Version and change the data of it
			cachedEntity.removeChildCachedItem(response);
			
			response = new GetFileInfoResponse(request.getFile(), request.getActionID(), null, 0);			
			response.setSize(500);
			
			cachedEntity.addChildCachedItem(response);


			//delete the cached file offline
			DeleteChangeNotification deleteNotification =
				new DeleteChangeNotification(fileId, notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(deleteNotification);						
			// The delete notice carries the same notificationActionID as the info change notice.
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);


			//test if the cached entity is still valid

			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileInfoResponse);
			assertEquals(0, ((GetFileInfoResponse) result.get(0)).getResult());
			// After the delete notice the mock still reports the file, so the reply is its 1000,
			// not the cached 500.
			assertEquals(1000, ((GetFileInfoResponse) result.get(0)).getSize());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(1000, response.getSize());
						

			//simulate a moving of the cached file offline and afterward online			

			fileId = new FileIdentifier(sessionId,	deviceName + dir + "/fileinfochangefile4.txt", null);

			//first request the file info without cached data
			request = new GetFileInfoRequest(fileId);
			// Caches the third file's info before it is swapped for the move case.
			result = sendRequest(request);

			//change the file info in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);

			//get the oldEntry Version and change the data of it
			cachedEntity.removeChildCachedItem(response);
			
			response = new GetFileInfoResponse(request.getFile(), request.getActionID(), null, 0);			
			response.setSize(500);
			
			cachedEntity.addChildCachedItem(response);


			//move the cached entry offline
			MoveChangeNotification moveNotification =
				new MoveChangeNotification(fileId, notificationActionID,
				new FileIdentifier(sessionId,
				deviceName + dir + "/fileinfochangefile5.txt"));
			// The move notice names a destination next to the source; the assertions only query
			// the source path.
			responsesList = new ArrayList();
			responsesList.add(moveNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);


			//test if the cached entity is still valid

			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetFileInfoResponse);
			assertEquals(0, ((GetFileInfoResponse) result.get(0)).getResult());
			// 1000: the moved-away entry was not served for the source path.
			assertEquals(1000, ((GetFileInfoResponse) result.get(0)).getSize());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetFileInfoResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(1000, response.getSize());
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

		
	
	
	/**
	 * The mock lists three entries for the directory with pattern "*". After the cached list is
	 * replaced with an empty one, an empty reply shows the cache answered.
	 */
	public void testGetChildListRequest() {
		FileIdentifier fileId = null;
		GetChildListRequest request = null;
		GetChildListResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		String pattern = "*";
		int index = 0;
		int maxCount = 1;
		short getFileInfo = 20;

		try {
			//add a cachedDevice if not existent
			fileId = new FileIdentifier(sessionId, deviceName + "/childlistdir", null);

			//first request the child list without cached data
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			
			cachedEntity = getCachedFileSystemEntity(request);
			// Child list requests map to DIRINFOCACHENAME; nothing is cached for the directory
			// before the first request.
			assertNull(cachedEntity);

			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());
			// The mock answers with three entries here, even though maxCount is 1.
			assertEquals(3, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(3, response.getPririTiaFileList().size());
			
			//change the child list in the cache and test again

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			//create new data in the cache and request again
			response = new GetChildListResponse(request.getFile(), request.getActionID(), new ArrayList(), 0);
			
			// The empty list, with result 0, replaces the three cached entries.
			cachedEntity.addChildCachedItem(response);

			result = sendRequest(request);
			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());
			// An empty reply can only have come from the cache, since the mock lists three
			// entries.
			assertEquals(0, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);

			// The cache still holds the empty list after serving it.
			assertEquals(0, response.getPririTiaFileList().size());
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}


		
	/**
	 * Caches a directory's child list and replaces it with an empty one, then sends an offline
	 * notice for the device. The next request must list the mock's three entries again.
	 */
	public void testOnlineOfflineOfChildList() {
		FileIdentifier fileId = null;
		GetChildListRequest request = null;
		GetChildListResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		String pattern = "*";
		int index = 0;
		int maxCount = 1;
		short getFileInfo = 20;
		

		// This test uses a device of its own, so the offline notice below touches only this
		// device's entries.
		deviceName = "/D3333";
		try {
			//add a cachedDevice if not existent
			fileId = new FileIdentifier(sessionId, deviceName, null);
			// A child list request on the bare device path makes sure the device exists; its ID
			// plus one becomes the notification ID.
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			int notificationActionID = request.getActionID() + 1;

			fileId = new FileIdentifier(sessionId,
					deviceName + "/childlistonoffdir", null);

			//first request the child list without cached data
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			
			result = sendRequest(request);

			//change the child list in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			//create new data in the cache and request again
			response = new GetChildListResponse(request.getFile(), request.getActionID(), new ArrayList(), 0);
			
			// The cache now lists nothing while the mock lists three entries.
			cachedEntity.addChildCachedItem(response);
			
			//simulate the complete cached device going offline and afterward online			

			fileId = new FileIdentifier(sessionId, deviceName);
			OfflineChangeNotification offlineNotificaiton = 
				new OfflineChangeNotification(fileId, notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(offlineNotificaiton);
			cacheAgent.receiveFileActions(responsesList);
			// Pauses so the agent handles the offline notice before the next request.
			Thread.sleep(TIMEOUT);

			//test if the cached entity is still valid

			result = sendRequest(request);
			
			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());
			// Three entries: the empty list cached before the offline notice was not served.
			assertEquals(3, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());

			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);
			
			// The entity found afterwards holds the three-entry list.
			assertEquals(3, response.getPririTiaFileList().size());
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

		
	

	/**
	 * Runs four cases, each in its own directory: an info change of a child, a delete of a child,
	 * a move out of the directory and a create inside it. The assertions check that the parent's
	 * cached child list reflects each change.
	 */
	public void testChangeOfChildList() {
		FileIdentifier fileId = null;
		GetChildListRequest request = null;
		GetChildListResponse response = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		String pattern = "*";
		int index = 0;
		int maxCount = 1;
		short getFileInfo = 20;
		

		try {
			//first create the child list and replace the cached one with an empty list
			fileId = new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir1", null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			// This request's ID plus one is used by the first notice; the delete and move steps
			// recompute it from their own requests.
			int notificationActionID = request.getActionID() + 1;

			//change the child list in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			response = new GetChildListResponse(request.getFile(), request.getActionID(), new ArrayList(), 0);			
			// The parent's cached list is now empty while the mock lists three entries.
			cachedEntity.addChildCachedItem(response);

			// The notice names a child of the directory, not the directory itself. The three-entry
			// reply that follows shows that a change to a child also stopped the parent's empty
			// list from being served.
			FileInfoChangeNotification infoNotification =
				new FileInfoChangeNotification(new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir1" + "/changefile.txt"), notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(infoNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);
				
			result = sendRequest(request);
			
			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());
			assertEquals(3, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(3, response.getPririTiaFileList().size());
			
			//simulate a deletion of a file in the child list offline and afterward online			

			fileId = new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir2", null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			// No swap here: the mock's three-entry list stays cached when the delete notice
			// arrives.
			result = sendRequest(request);
			notificationActionID = request.getActionID() + 1;

			//delete entry offline
			DeleteChangeNotification deleteNotification =
				new DeleteChangeNotification(new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir2" + "/testfile1.txt"), notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(deleteNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);
			
			result = sendRequest(request);
			
			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());
			// Two entries, one fewer than the mock's three, after the delete notice for
			// testfile1.txt in this directory.
			assertEquals(2, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);
			
			// The cached list also holds two entries.
			assertEquals(2, response.getPririTiaFileList().size());
			
			//simulate a moving of a file in the child list offline and afterward online			

			fileId = new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir3", null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			result = sendRequest(request);
			notificationActionID = request.getActionID() + 1;

			//move the cached entry offline
			MoveChangeNotification moveNotification =
				new MoveChangeNotification(new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir3" + "/changefile.txt"), notificationActionID,
				new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir1" + "/changefile.txt"));
			// The move takes changefile.txt from dir3 to dir1; the list for dir3 is still expected
			// to have three entries afterwards.
			responsesList = new ArrayList();
			responsesList.add(moveNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);

			result = sendRequest(request);
			
			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());
			assertEquals(3, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(3, response.getPririTiaFileList().size());
			
			//simulate a creation of a file in the child list offline and afterward online			

			fileId = new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir4", null);
			request = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			// notificationActionID is not recomputed after this request, so the create notice
			// carries the value set in the dir3 step.
			result = sendRequest(request);

			//change the child list in the cache 
			cachedEntity = getCachedFileSystemEntity(request);

			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);

			//remove the old entry
			cachedEntity.removeChildCachedItem(response);
			
			response = new GetChildListResponse(request.getFile(), request.getActionID(), new ArrayList(), 0);			
			// The parent's cached list is emptied before the create notice arrives.
			cachedEntity.addChildCachedItem(response);

			//create a new file offline
			CreateChangeNotification createNotification =
				new CreateChangeNotification(new FileIdentifier(sessionId,
				deviceName + "/childlistchangedir4" + "/changefile.txt"), notificationActionID);
			responsesList = new ArrayList();
			responsesList.add(createNotification);						
			cacheAgent.receiveFileActions(responsesList);
			Thread.sleep(TIMEOUT);

			result = sendRequest(request);
			
			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());
			// Three entries: after the create notice for a child, the empty cached list was not
			// served.
			assertEquals(3, ((GetChildListResponse) result.get(0)).getPririTiaFileList().size());
			
			cachedEntity = getCachedFileSystemEntity(request);
			assertNotNull(cachedEntity);
			
			missingRequests = new ArrayList();
			response = (GetChildListResponse) getResponseFromCachedDevice(request, missingRequests);
			
			assertEquals(3, response.getPririTiaFileList().size());
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}

	/**
	 * Covers requests that are not cached themselves. A create is confirmed and leaves no entity
	 * behind. A delete of a file removes both the file's cached data and the cached child list of
	 * its directory.
	 */
	public void testOtherTypeRequest() {
		FileIdentifier fileId = null;
		DirectoryCache cachedEntity = null;
		ArrayList missingRequests = null;
		List result = null;
		ArrayList responsesList = null;
		long fileOffset = 0;
		int size = 10;
		FileHash currentHash = new FileHash();
		String pattern = "*";
		int index = 0;
		int maxCount = 1;
		short getFileInfo = 20;
		

		try {
			//add a cachedDevice if not existent
			fileId = new FileIdentifier(sessionId,
					deviceName + "/createdir" + "/createfile.txt", null);

			//test a creatFileRequest
			CreateFileRequest createRequest = new CreateFileRequest(fileId);
			result = sendRequest(createRequest);
			// A create is answered with a ConfirmationResponse rather than a data, info or list
			// answer.
			assertTrue(result.get(0) instanceof ConfirmationResponse);
			assertEquals(0, ((ConfirmationResponse) result.get(0)).getResult());
			
			cachedEntity = getCachedFileSystemEntity(createRequest);
			// No entity is found for the create request; getCacheNameForAction matches only the
			// six get types.
			assertNull(cachedEntity);

			//test a deleteRequest
			//first create dirinfoCache for dir and files
			fileId = new FileIdentifier(sessionId,
				deviceName + "/deletedir" + "/testfile1.txt", null);
			GetFileDataRequest dataRequest = new GetFileDataRequest(fileId, fileOffset, size, currentHash);
			// Caches the file's data, so the delete below has a data entry to remove.
			result = sendRequest(dataRequest);

			assertTrue(result.get(0) instanceof GetFileDataResponse);
			assertEquals(0, ((GetFileDataResponse) result.get(0)).getResult());

			fileId = new FileIdentifier(sessionId, deviceName + "/deletedir", null);
			GetChildListRequest childRequest = new GetChildListRequest(fileId, pattern, index, maxCount, getFileInfo);
			// Caches the directory's child list, so the delete below has a list entry to remove.
			result = sendRequest(childRequest);

			assertTrue(result.get(0) instanceof GetChildListResponse);
			assertEquals(0, ((GetChildListResponse) result.get(0)).getResult());

			//then delete and test if both entries are deleted
			fileId = new FileIdentifier(sessionId,
				deviceName + "/deletedir" + "/testfile1.txt", null);
			DeleteRequest deleteRequest = new DeleteRequest(fileId);
			// The delete names the file, not the directory.
			result = sendRequest(deleteRequest);
			
			assertTrue(result.get(0) instanceof ConfirmationResponse);
			assertEquals(0, ((ConfirmationResponse) result.get(0)).getResult());
			
			cachedEntity = getCachedFileSystemEntity(dataRequest);
			// After the confirmed delete, the file's data entity must be gone.
			assertNull(cachedEntity);

			missingRequests = new ArrayList();
			Object responseo = getResponseFromCachedDevice(dataRequest, missingRequests);
			// With no entity, getResponseFromCachedDevice returns null without querying any cache.
			assertNull(responseo);

			cachedEntity = getCachedFileSystemEntity(childRequest);
			// The directory's child list entity must also be gone, even though the delete named
			// only the file.
			assertNull(cachedEntity);

			missingRequests = new ArrayList();
			GetChildListResponse response = 
				(GetChildListResponse) getResponseFromCachedDevice(childRequest, missingRequests);
			// No cached list answer remains for the directory.
			assertNull(response);
			
		} catch (Exception e1) {
			e1.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
	}
	
}
