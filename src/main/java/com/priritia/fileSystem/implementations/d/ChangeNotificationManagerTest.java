/*
 * Exercises the change-notification request manager by giving it add requests on virtual paths and
 * checking what it records when they are mapped onto device paths. Each test builds
 * AddChangeNotificationRequest objects for virtual files in two sessions and passes them through
 * generateAddChangeNotificationRequestOnDevice or registerFileOriginalRequest. It then queries the
 * lookups and removals that read those same records. setUp fetches the manager with getInstance
 * and clears both sessions' records, so each test starts without earlier registrations. Returned
 * arrays, lists, maps and sets have no fixed order, so many assertions accept either ordering.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.d.a.ChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

/**
 * JUnit 3 test case; setUp runs before each public test method.
 */
public class ChangeNotificationManagerTest extends TestCase
{
    /**
     * Virtual paths: /v11 is the parent directory and the two children sit under it. parentFI and
     * the child identifiers wrap these paths.
     */
    String virtualDir = "/v11";
    String virtualChild_1 = "/v11/v21";
    String virtualChild_2 = "/v11/v22";
    /**
     * Device paths, passed as the first argument of generateAddChangeNotificationRequestOnDevice.
     * device_3 is never registered anywhere, so a notification on it matches nothing.
     */
    String device_1 = "/D1111";
    String device_2 = "/D2222";
    String device_3 = "/INVALID_DEVICE";

    /**
     * Virtual-file identifiers. The S1/S2 suffix marks the owning session, so childFI1_S1 and
     * childFI1_S2 share a path but belong to different sessions.
     */
    private FileIdentifier parentFI;
    private FileIdentifier childFI1_S1;
    private FileIdentifier childFI1_S2;
    private FileIdentifier childFI2;

    private FileIdentifier logicalDevice1_S1; // "/D1111" for session_1
    private FileIdentifier logicalDevice1_S2; // "/D1111" for session_2
    private FileIdentifier logicalDevice2; // "/D2222" for session_1
    /**
     * device_3 in session_1, used only to build a notification that should find no match.
     */
    private FileIdentifier logicalDevice3;

    /**
     * Manager under test, fetched in setUp.
     */
    private ChangeNotificationRequestManager cnManager;

    public SessionIdentifier session_1;
    public SessionIdentifier session_2;

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception
    {
        // Both sessions share one user name but have distinct session ids, so the tests can show
        // that watches and originals are kept per session.
        String userName = "priritia";
        session_1 = new SessionIdentifier(userName + "_001", userName);
        session_2 = new SessionIdentifier(userName + "_002", userName);
        parentFI = new FileIdentifier(session_1, virtualDir);
        childFI1_S1 = new FileIdentifier(session_1, virtualChild_1);
        childFI2 = new FileIdentifier(session_1, virtualChild_2);
        childFI1_S2 = new FileIdentifier(session_2, virtualChild_1);

        // Device identifiers are what generated requests target and what notifications carry, so
        // assertions compare against these.
        logicalDevice1_S1 = new FileIdentifier(session_1, device_1);
        logicalDevice2 = new FileIdentifier(session_1, device_2);
        logicalDevice3 = new FileIdentifier(session_1, device_3);
        logicalDevice1_S2 = new FileIdentifier(session_2, device_1);

        // Clearing both sessions hides registrations made by earlier tests. Assertions that expect
        // null from an empty manager depend on this.
        cnManager = ChangeNotificationRequestManager.getInstance();
        cnManager.removeChangeNotificationRecord(session_1);
        cnManager.removeChangeNotificationRecord(session_2);
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown() throws Exception
    {
        // Nothing is cleared here; the next setUp does the clearing.
        super.tearDown();
    }

    /**
     * Covers the three outcomes of mapping an add request onto a device. The first watch in a
     * session yields a new device request, and a repeat in the same session yields null. The same
     * device in another session yields a new request again. Each incoming request is also recorded
     * as an original on its virtual file.
     */
    public void testGenerateAddChangeNotificationRequestOnDevice()
    {
        AddChangeNotificationRequest addChangeNotificationRequest, request;
        Integer[] originalRequestIdArray;

        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        // First use of device_1 in session_1: the result targets /D1111 in the caller's session
        // and carries its own action id, different from the original's.
        request = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        assertTrue(request instanceof AddChangeNotificationRequest);
        assertEquals(logicalDevice1_S1, request.getFile());
        assertEquals(session_1, request.getFile().getSession());
        assertTrue(addChangeNotificationRequest.getActionID() != request.getActionID());
        //check whether register original request as expected
        originalRequestIdArray = cnManager.findOriginalRequestsOnFile(parentFI);
        assertEquals(originalRequestIdArray.length, 1);
        assertEquals(originalRequestIdArray[0].intValue(), addChangeNotificationRequest.getActionID());

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S1);
        // device_1 is already watched in session_1 because of the parent request, so no device
        // request is produced. The child's original id is still recorded.
        assertNull(cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest));
        originalRequestIdArray = cnManager.findOriginalRequestsOnFile(childFI1_S1);
        assertEquals(originalRequestIdArray.length, 1);
        assertEquals(originalRequestIdArray[0].intValue(), addChangeNotificationRequest.getActionID());

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S2);
        // Same device path, but session_2 has no watch on it yet, so a fresh device request comes
        // back in session_2.
        request = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        assertTrue(request instanceof AddChangeNotificationRequest);
        assertEquals(logicalDevice1_S2, request.getFile());
        assertEquals(session_2, request.getFile().getSession());
        assertTrue(addChangeNotificationRequest.getActionID() != request.getActionID());
        // session_2's original is stored under childFI1_S2, apart from childFI1_S1's list.
        originalRequestIdArray = cnManager.findOriginalRequestsOnFile(childFI1_S2);
        assertEquals(originalRequestIdArray.length, 1);
        assertEquals(originalRequestIdArray[0].intValue(), addChangeNotificationRequest.getActionID());
    }

    /**
     * Remove requests come out one per distinct device a session watches, not one per original
     * request.
     */
    public void testGenerateRemoveChangeNotificationRequest()
    {
        AddChangeNotificationRequest addChangeNotificationRequest;
        List             rcnRequests;
        RemoveChangeNotificationRequest removeChangeNotificationRequest;

        //remove change notification request against nothing
        rcnRequests = cnManager.generateRemoveChangeNotificationRequest(session_1);
        // With no records after setUp, the manager returns null rather than an empty list.
        assertNull(rcnRequests);
        rcnRequests = cnManager.generateRemoveChangeNotificationRequest(session_2);
        assertNull(rcnRequests);

        //2 COMMON logical devices
        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        // After these calls, session_1 watches device_1 once and device_2 twice (through parentFI
        // and childFI2), and session_2 watches device_1 once.
        cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        cnManager.generateAddChangeNotificationRequestOnDevice(device_2, addChangeNotificationRequest);
        //one additional logical devices
        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI2);
        cnManager.generateAddChangeNotificationRequestOnDevice(device_2, addChangeNotificationRequest);
        //one logical device on another session
        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S2);
        cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        rcnRequests = cnManager.generateRemoveChangeNotificationRequest(session_1);
        // Two, not three, because device_2 was added twice in session_1 but yields a single remove
        // request. List order is not fixed, so each element may be either device.
        assertEquals(rcnRequests.size(), 2);
        removeChangeNotificationRequest = (RemoveChangeNotificationRequest)rcnRequests.get(0);
        assertTrue(logicalDevice1_S1.equals(removeChangeNotificationRequest.getFile()) ||
                   logicalDevice2.equals(removeChangeNotificationRequest.getFile()));
        assertEquals(session_1, removeChangeNotificationRequest.getFile().getSession());
        removeChangeNotificationRequest = (RemoveChangeNotificationRequest)rcnRequests.get(1);
        assertTrue(logicalDevice1_S1.equals(removeChangeNotificationRequest.getFile()) ||
                   logicalDevice2.equals(removeChangeNotificationRequest.getFile()));
        assertEquals(session_1, removeChangeNotificationRequest.getFile().getSession());

        rcnRequests = cnManager.generateRemoveChangeNotificationRequest(session_2);
        // Only session_2's own device_1 watch is returned; session_1's entries are not included.
        assertEquals(rcnRequests.size(), 1);
        removeChangeNotificationRequest = (RemoveChangeNotificationRequest)rcnRequests.get(0);
        assertTrue(logicalDevice1_S2.equals(removeChangeNotificationRequest.getFile()));
        assertEquals(session_2, removeChangeNotificationRequest.getFile().getSession());
    }


    /**
     * Builds a mix of watches and checks that a notification on a device is traced back to each
     * virtual file that asked for it. The result pairs each file with its original request ids.
     */
    public void testFindAssociatedFileNeedNotify()
    {
        AddChangeNotificationRequest addChangeNotificationRequest, addRequest;
        int[]   actionIds = new int[3]; // action id for parentFI and childFI_1
        int     actionId;
        ChangeNotification mcn;
        Map  associatedFiles;
        Map.Entry associatedFile1, associatedFile2;
        Object[]    associatedFilesArray, values;

        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        actionIds[0] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        // Only this first call on device_1 in session_1 returns a request, and its id is the one a
        // device notification carries. The later calls on device_1 in this session return null,
        // and addRequest is not read again.
        actionId = addRequest.getActionID();

        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        actionIds[1] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S1);
        actionIds[2] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI2);
        // This watch is on another device, and the next one is in another session. Neither should
        // appear in the device_1/session_1 result.
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_2, addChangeNotificationRequest);

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S2);
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        // case 1: no match
        mcn = new ChangeNotification();
        // logicalDevice3 was never registered, so the lookup returns null. No action id is set on
        // this notification.
        mcn.setFile(logicalDevice3);
        associatedFiles = cnManager.findAssociatedFileNeedNotify(mcn);
        assertNull(associatedFiles);

        // case 2: expect to find out result
        mcn = new ChangeNotification();
        mcn.setFile(logicalDevice1_S1);
        // Notification on device_1 in session_1, carrying the id of the generated device request.
        mcn.setActionID(actionId);
        associatedFiles = cnManager.findAssociatedFileNeedNotify(mcn);
        // Expected map: the key is the virtual path string and the value is a Set of Integer
        // original ids, e.g. "/v11" -> {actionIds[0], actionIds[1]} and "/v11/v21" ->
        // {actionIds[2]}. childFI1_S2 is absent because it belongs to session_2.
        assertEquals(associatedFiles.size(), 2);
        associatedFilesArray = associatedFiles.entrySet().toArray();
        associatedFile1 = (Map.Entry)associatedFilesArray[0];
        associatedFile2 = (Map.Entry)associatedFilesArray[1];
        values = null;
        // Entry order is not fixed, so the branch finds the parent entry by comparing its key with
        // parentFI's path name. The else branch treats the first entry as the child's.
        if (((String)associatedFile1.getKey()).equals(parentFI.getPathName()))
        {
            values = ((Set)associatedFile1.getValue()).toArray();
            assertEquals(2, values.length);
            assertTrue(actionIds[0] == ((Integer)values[0]).intValue() ||
                       actionIds[1] == ((Integer)values[0]).intValue());
            assertTrue(actionIds[0] == ((Integer)values[1]).intValue() ||
                       actionIds[1] == ((Integer)values[1]).intValue());
            values = ((Set)associatedFile2.getValue()).toArray();
            assertEquals(1, values.length);
            assertTrue(actionIds[2] == ((Integer)values[0]).intValue());
        }
        else
        {
            values = ((Set)associatedFile1.getValue()).toArray();
            assertEquals(1, values.length);
            assertTrue(actionIds[2] == ((Integer)values[0]).intValue());
            values = ((Set)associatedFile2.getValue()).toArray();
            assertEquals(2, values.length);
            assertTrue(actionIds[0] == ((Integer)values[0]).intValue() ||
                       actionIds[1] == ((Integer)values[0]).intValue());
            assertTrue(actionIds[0] == ((Integer)values[1]).intValue() ||
                       actionIds[1] == ((Integer)values[1]).intValue());
        }
    }

    /**
     * Checks that dropping one virtual file's association with a device removes only that file's
     * entry, or only one of its ids. Other files, devices and sessions keep theirs.
     */
    public void testRemoveAssociatedFileChangeNotification()
    {
        AddChangeNotificationRequest addChangeNotificationRequest, addRequest;
        // impActionIds hold the original requests' ids. expActionIds hold ids of generated device
        // requests, which notifications carry, and are filled only from calls that return a
        // request.
        int[]      impActionIds = new int[5];
        int[]      expActionIds = new int[3];  // expected actionID on logicalDevices
        ChangeNotification mcn;
        Map    associatedFiles;
        Map.Entry   associatedFile;
        Object[]    associatedFilesArray, values;

        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        impActionIds[0] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        expActionIds[0] = addRequest.getActionID();

        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        impActionIds[1] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        //expActionId should be same as previous one

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S1);
        impActionIds[2] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI2);
        impActionIds[3] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_2, addChangeNotificationRequest);
        expActionIds[1] = addRequest.getActionID();

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S2);
        impActionIds[4] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        expActionIds[2] = addRequest.getActionID();

        // case1: remove relationship No: 1
        cnManager.removeAssociatedFileChangeNotification(device_1, childFI1_S1, new Integer(impActionIds[2]));

        // After the child association is removed by its original id, a notification on device_1 in
        // session_1 should resolve only to the parent path, which still holds both parent ids.
        mcn = new ChangeNotification();
        mcn.setFile(logicalDevice1_S1);
        mcn.setActionID(expActionIds[0]);
        associatedFiles = cnManager.findAssociatedFileNeedNotify(mcn);
        assertEquals(associatedFiles.size(), 1);
        associatedFilesArray = associatedFiles.entrySet().toArray();
        associatedFile = (Map.Entry)associatedFilesArray[0];
        values = ((Set)associatedFile.getValue()).toArray();
        assertEquals(2, values.length);
        assertTrue(impActionIds[0] == ((Integer)values[0]).intValue() ||
                   impActionIds[1] == ((Integer)values[0]).intValue());
        assertTrue(impActionIds[0] == ((Integer)values[1]).intValue() ||
                   impActionIds[1] == ((Integer)values[1]).intValue());

        // case2: remove relationship No: 2
        cnManager.removeAssociatedFileChangeNotification(device_1, parentFI, new Integer(impActionIds[0]));

        // Removing parentFI's association for impActionIds[0] keeps the parent entry but leaves
        // impActionIds[1] as its only id, since the entry holds one id per original request.
        mcn = new ChangeNotification();
        mcn.setFile(logicalDevice1_S1);
        mcn.setActionID(expActionIds[0]);
        associatedFiles = cnManager.findAssociatedFileNeedNotify(mcn);
        assertEquals(associatedFiles.size(), 1);
        associatedFilesArray = associatedFiles.entrySet().toArray();
        associatedFile = (Map.Entry)associatedFilesArray[0];
        values = ((Set)associatedFile.getValue()).toArray();
        assertEquals(1, values.length);
        assertEquals(((Integer)values[0]).intValue(), impActionIds[1]);

        // Both removals named session_1 identifiers, so session_2's watch on the same device path
        // still resolves to childFI1_S2 with impActionIds[4].
        mcn = new ChangeNotification();
        mcn.setFile(logicalDevice1_S2);
        mcn.setActionID(expActionIds[2]);
        associatedFiles = cnManager.findAssociatedFileNeedNotify(mcn);
        assertEquals(associatedFiles.size(), 1);
        associatedFilesArray = associatedFiles.entrySet().toArray();
        associatedFile = (Map.Entry)associatedFilesArray[0];
        values = ((Set)associatedFile.getValue()).toArray();
        assertEquals(1, values.length);
        assertEquals(((Integer)values[0]).intValue(), impActionIds[4]);

        // The device_2 watch from childFI2 was untouched by both removals and still maps to
        // impActionIds[3].
        mcn = new ChangeNotification();
        mcn.setFile(logicalDevice2);
        mcn.setActionID(expActionIds[1]);
        associatedFiles = cnManager.findAssociatedFileNeedNotify(mcn);
        assertEquals(associatedFiles.size(), 1);
        associatedFilesArray = associatedFiles.entrySet().toArray();
        associatedFile = (Map.Entry)associatedFilesArray[0];
        values = ((Set)associatedFile.getValue()).toArray();
        assertEquals(1, values.length);
        assertEquals(((Integer)values[0]).intValue(), impActionIds[3]);
    }

    /**
     * Two-argument lookup: given a device identifier and a virtual path, it returns the original
     * ids that map that path onto that device in the identifier's session.
     */
    public void testFindOriginalRequestsOnFile()
    {
        AddChangeNotificationRequest addChangeNotificationRequest, addRequest;
        int[]   impActionIds = new int[4];
        Integer[]   actionIds;

        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        impActionIds[0] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        impActionIds[1] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI2);
        impActionIds[2] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_2, addChangeNotificationRequest);

        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S2);
        impActionIds[3] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);

        //returned actionId array length is 2.
        actionIds = cnManager.findOriginalRequestsOnFile(logicalDevice1_S1, virtualDir);
        // parentFI was added twice on device_1, so two ids come back. Order is not fixed.
        assertEquals(2, actionIds.length);
        assertTrue(actionIds[0].intValue()  == impActionIds[0] ||
                   actionIds[1].intValue()  == impActionIds[1]);

        // returned actionId array length is 1
        actionIds = cnManager.findOriginalRequestsOnFile(logicalDevice2, virtualChild_2);
        // childFI2 was added once, through device_2 in session_1.
        assertEquals(1, actionIds.length);
        assertTrue(actionIds[0].intValue() == impActionIds[2]);

        //null reference is returned.
        actionIds = cnManager.findOriginalRequestsOnFile(logicalDevice1_S1, virtualChild_1);
        // In this test the only /v11/v21 request belongs to session_2, so a lookup through
        // session_1's device identifier finds nothing and returns null.
        assertNull(actionIds);
    }

    /**
     * One-argument lookup by virtual file: ids accumulate on a file whichever device each request
     * was mapped onto.
     */
    public void testFindOriginalRequestsOnFile2()
    {
        AddChangeNotificationRequest addChangeNotificationRequest, addRequest;
        Integer[]   requestIdArray;
        int[]    impActionIds = new int[2];

        // case1: no original request recorded
        requestIdArray = cnManager.findOriginalRequestsOnFile(parentFI);
        // A file with no originals may yield either null or an empty array; both are accepted.
        assertTrue(requestIdArray == null || requestIdArray.length == 0);

        // case2: record one
        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S1);
        impActionIds[0] = addChangeNotificationRequest.getActionID();
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        requestIdArray = cnManager.findOriginalRequestsOnFile(childFI1_S1);
        assertTrue(requestIdArray.length == 1);
        assertTrue(requestIdArray[0].intValue() == impActionIds[0]);

        // case3: record one addition
        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S1);
        impActionIds[1] = addChangeNotificationRequest.getActionID();
        // Same virtual file, different device: the file's list grows to two distinct ids, in no
        // fixed order.
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_2, addChangeNotificationRequest);
        requestIdArray = cnManager.findOriginalRequestsOnFile(childFI1_S1);
        assertTrue(requestIdArray.length == 2);
        assertTrue(requestIdArray[0].intValue() != requestIdArray[1].intValue());
        assertTrue(requestIdArray[0].intValue() == impActionIds[0] || requestIdArray[0].intValue() == impActionIds[1]);
        assertTrue(requestIdArray[1].intValue() == impActionIds[0] || requestIdArray[1].intValue() == impActionIds[1]);

    }

    /**
     * findFilesBeingWatched returns the set of virtual file identifiers a session has added, or
     * null when the session has none.
     */
    public void testFindFilesBeingWatched()
    {
        AddChangeNotificationRequest addChangeNotificationRequest, addRequest;
        Set watchedFilesSet;
        // case1: nothing recorded
        watchedFilesSet = cnManager.findFilesBeingWatched(session_1);
        assertNull(watchedFilesSet);

        // case2: record one
        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI1_S1);
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        watchedFilesSet = cnManager.findFilesBeingWatched(session_1);
        assertTrue(watchedFilesSet.size() == 1);
        assertTrue(watchedFilesSet.contains(childFI1_S1));

        // case3: record one more
        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI2);
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        watchedFilesSet = cnManager.findFilesBeingWatched(session_1);
        assertTrue(watchedFilesSet.size() == 2);
        assertTrue(watchedFilesSet.contains(childFI1_S1));
        assertTrue(watchedFilesSet.contains(childFI2));

        // case4: nothing changed
        addChangeNotificationRequest = new AddChangeNotificationRequest(childFI2);
        // A second request on childFI2 adds another original, but the set of watched files stays
        // at two because a file counts once.
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest);
        watchedFilesSet = cnManager.findFilesBeingWatched(session_1);
        assertTrue(watchedFilesSet.size() == 2);
        assertTrue(watchedFilesSet.contains(childFI1_S1));
        assertTrue(watchedFilesSet.contains(childFI2));

        // case5: update one more
        addChangeNotificationRequest = new AddChangeNotificationRequest(parentFI);
        // parentFI is mapped through device_2, not device_1. The set still grows, so membership
        // does not depend on which device was used.
        addRequest = cnManager.generateAddChangeNotificationRequestOnDevice(device_2, addChangeNotificationRequest);
        watchedFilesSet = cnManager.findFilesBeingWatched(session_1);
        assertTrue(watchedFilesSet.size() == 3);
        assertTrue(watchedFilesSet.contains(childFI1_S1));
        assertTrue(watchedFilesSet.contains(childFI2));
        assertTrue(watchedFilesSet.contains(parentFI));
    }

    /**
     * Calls registerFileOriginalRequest directly, without any device mapping, and reads the ids
     * back per file.
     */
    public void testRegisterFileOriginalRequest()
    {
        AddChangeNotificationRequest addChangeNotificationRequest1, addChangeNotificationRequest2, addChangeNotificationRequest3;
        Integer[] origianlRequestIdArray;

        //case1: process original request
        addChangeNotificationRequest1 = new AddChangeNotificationRequest(parentFI);
        cnManager.registerFileOriginalRequest(addChangeNotificationRequest1);
        origianlRequestIdArray = cnManager.findOriginalRequestsOnFile(parentFI);
        assertEquals(origianlRequestIdArray.length, 1);
        assertEquals(origianlRequestIdArray[0].intValue(), addChangeNotificationRequest1.getActionID());

        //case2: process original request
        addChangeNotificationRequest2 = new AddChangeNotificationRequest(parentFI);
        // A second request on the same file is kept alongside the first. The two ids differ and
        // may come back in either order.
        cnManager.registerFileOriginalRequest(addChangeNotificationRequest2);
        origianlRequestIdArray = cnManager.findOriginalRequestsOnFile(parentFI);
        assertEquals(origianlRequestIdArray.length, 2);
        assertTrue(!origianlRequestIdArray[0].equals(origianlRequestIdArray[1]));
        assertTrue(origianlRequestIdArray[0].intValue() == addChangeNotificationRequest1.getActionID() ||
                   origianlRequestIdArray[0].intValue() == addChangeNotificationRequest2.getActionID());
        assertTrue(origianlRequestIdArray[1].intValue() == addChangeNotificationRequest1.getActionID() ||
                   origianlRequestIdArray[1].intValue() == addChangeNotificationRequest2.getActionID());

        //case3: process original request
        addChangeNotificationRequest3 = new AddChangeNotificationRequest(childFI1_S1);
        // A different file gets its own list, so childFI1_S1 sees only request 3.
        cnManager.registerFileOriginalRequest(addChangeNotificationRequest3);
        origianlRequestIdArray = cnManager.findOriginalRequestsOnFile(childFI1_S1);
        assertEquals(origianlRequestIdArray.length, 1);
        assertEquals(origianlRequestIdArray[0].intValue(), addChangeNotificationRequest3.getActionID());
    }

    /**
     * Note:
     * Please expect that called "registerFileOriginalRequest". which has been tested in testRegisterFileOriginalRequest
     *
     */
    public void testRemoveFileOriginalRequest()
    {
        AddChangeNotificationRequest addChangeNotificationRequest1, addChangeNotificationRequest2, addChangeNotificationRequest3;
        Integer[] origianlRequestIdArray;
        ChangeNotification mcn;
        Map associatedFiles;

        // Registers two originals on parentFI and one on childFI1_S1. Request 3 is also passed
        // through generateAddChangeNotificationRequestOnDevice, so the child gains a device_1
        // association in session_1.
        addChangeNotificationRequest1 = new AddChangeNotificationRequest(parentFI);
        cnManager.registerFileOriginalRequest(addChangeNotificationRequest1);

        addChangeNotificationRequest2 = new AddChangeNotificationRequest(parentFI);
        cnManager.registerFileOriginalRequest(addChangeNotificationRequest2);

        addChangeNotificationRequest3 = new AddChangeNotificationRequest(childFI1_S1);
        cnManager.registerFileOriginalRequest(addChangeNotificationRequest3);
        cnManager.generateAddChangeNotificationRequestOnDevice(device_1, addChangeNotificationRequest3);


        //case1, remove registered original Request
        cnManager.removeFileOriginalRequest(parentFI, new Integer(addChangeNotificationRequest2.getActionID()));
        // Removing request 2 by its id leaves only request 1 on parentFI.
        origianlRequestIdArray = cnManager.findOriginalRequestsOnFile(parentFI);
        assertEquals(origianlRequestIdArray.length, 1);
        assertEquals(origianlRequestIdArray[0].intValue(), addChangeNotificationRequest1.getActionID());

        cnManager.removeFileOriginalRequest(parentFI, new Integer(addChangeNotificationRequest1.getActionID()));
        origianlRequestIdArray = cnManager.findOriginalRequestsOnFile(parentFI);
        // With parentFI's last id removed, either null or an empty array is accepted.
        assertTrue(origianlRequestIdArray == null || origianlRequestIdArray.length == 0);

        cnManager.removeFileOriginalRequest(childFI1_S1, new Integer(addChangeNotificationRequest3.getActionID()));
        origianlRequestIdArray = cnManager.findOriginalRequestsOnFile(childFI1_S1);
        assertTrue(origianlRequestIdArray == null || origianlRequestIdArray.length == 0);

        // Once request 3's original is removed, a notification on device_1 in session_1 is
        // expected to find no associated file. Removing an original should therefore also drop its
        // device association. No action id is set on this notification.
        mcn = new ChangeNotification();
        mcn.setFile(logicalDevice1_S1);
        associatedFiles = cnManager.findAssociatedFileNeedNotify(mcn);
        assertTrue (associatedFiles == null || associatedFiles.size() == 0);

    }
}
