/*
 * Unit tests, written for JUnit 3, that exercise FileReadAheadManager built without a destination
 * user. They inspect entries through the protected lookup accessors and the inner class, which the
 * test can reach because it is in the same package. Tests that reach the calculator (the
 * read-ahead list and received-response cases) first install a MockReadAheadCalculator, and the
 * list sizes they assert come from that mock. The remaining tests use only map and counter logic,
 * which never touches the calculator, so they leave it null.
 */
package com.priritia.fileSystem.implementations.e;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.e.a.MockReadAheadCalculator;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.List;

import junit.framework.TestCase;

public class FileReadAheadManagerTest extends TestCase {

    private static transient Logger log = LoggerFactory.getLogger(FileReadAheadManagerTest.class);

    public FileReadAheadManagerTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Walks a streak past the seven-read limit, checks that read-ahead is issued once, and checks
     * that it is then held back by the threshold.
     */
    public void testGetFileDataReadAheadList1() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();
        // Built with a null destination user. The mock's request list and threshold decide the
        // expected values below.
        MockReadAheadCalculator mockReadAheadCalculator = new MockReadAheadCalculator(null);

        fileReadAheadManager.setReadAheadCalculator(mockReadAheadCalculator);

        SessionIdentifier si = new SessionIdentifier("sessionName", "userName");
        FileIdentifier file = new FileIdentifier(si, "D:/test/test.txt");

        GetFileDataRequest getFileDataRequest = new GetFileDataRequest(file, 0, 100, null);

        fileReadAheadManager.prepareReadAhead(getFileDataRequest);

        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.getReadAheadFromLookup(file);

        // Each pass checks the count before the update, so after eight updates the count is 8.
        for (int i = 0; i < 8; i++) {
            assertEquals(readAhead.getConsecutiveReadCount(), i);
            fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        }
        assertEquals(readAhead.getConsecutiveReadCount(), 8);

        // Count 8 exceeds 7 and the stored threshold starts at 0, so the mock is asked for
        // requests. The outstanding count stays at 0 after the decrement, then grows by the number
        // of requests returned.
        List readAheadRequests1 = fileReadAheadManager.getFileDataReadAheadList(getFileDataRequest);

        assertEquals(readAheadRequests1.size(), 10);

        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);

        assertEquals(readAhead.getConsecutiveReadCount(), 9);

        // The outstanding count drops from 10 to 9. The expected null holds only if the threshold
        // the mock reported during the first call is positive, because an empty list from the
        // calculator would not be null.
        List readAheadRequests2 = fileReadAheadManager.getFileDataReadAheadList(getFileDataRequest);

        fileReadAheadManager.getReadAheadFromLookup(file);

        assertNull(readAheadRequests2);
        assertEquals(readAhead.getOutstandingReadCount(), 9);

    }

    /**
     * With a streak of only three, the read-ahead list must be null.
     */
    public void testGetFileDataReadAheadList2() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();
        MockReadAheadCalculator mockReadAheadCalculator = new MockReadAheadCalculator(null);

        fileReadAheadManager.setReadAheadCalculator(mockReadAheadCalculator);

        SessionIdentifier si = new SessionIdentifier("sessionName", "userName");
        FileIdentifier file = new FileIdentifier(si, "D:/test/test.txt");

        GetFileDataRequest getFileDataRequest = new GetFileDataRequest(file, 0, 100, null);

        fileReadAheadManager.prepareReadAhead(getFileDataRequest);

        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.getReadAheadFromLookup(file);

        assertEquals(readAhead.getConsecutiveReadCount(), 0);

        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 1);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 2);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 3);

        // Count 3 does not exceed 7, so the method returns null before the calculator is
        // consulted.
        List readAheadRequests = fileReadAheadManager.getFileDataReadAheadList(getFileDataRequest);

        assertNull(readAheadRequests);

    }

    /**
     * Checks that a response carrying a registered request's action ID retires that ID.
     */
    public void testReceivedResponse() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();
        MockReadAheadCalculator mockReadAheadCalculator = new MockReadAheadCalculator(null);

        fileReadAheadManager.setReadAheadCalculator(mockReadAheadCalculator);

        SessionIdentifier si = new SessionIdentifier("sessionName", "userName");
        FileIdentifier file = new FileIdentifier(si, "D:/test/test1.txt");

        GetFileDataRequest getFileDataRequest = new GetFileDataRequest(file, 0, 100, null);

        fileReadAheadManager.prepareReadAhead(getFileDataRequest);

        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.getReadAheadFromLookup(file);
        assertNotNull(readAhead);

        // Reuses the request's action ID so the response matches the ID that prepareReadAhead
        // stored.
        GetFileDataResponse getFileDataResponse = new GetFileDataResponse(file, getFileDataRequest.getActionID(), new byte[]{1, 2}, 100, 0, 0);

        fileReadAheadManager.receivedResponse(getFileDataResponse);
        assertTrue(!fileReadAheadManager.getReadAheadFromLookup(file).containsAction(new Integer(getFileDataRequest.getActionID())));

    }

    /**
     * Inserts an entry directly through addToLookup, bypassing prepareReadAhead, then checks that
     * reset removes it.
     */
    public void testReset() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();

        SessionIdentifier si = new SessionIdentifier("sessionName", "userName");
        FileIdentifier file = new FileIdentifier(si, "D:/test/test.txt");

        // The inner class needs an enclosing manager instance, hence the qualified new.
        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.new ReadAheadInfo();

        fileReadAheadManager.addToLookup(file, readAhead);
        assertNotNull(fileReadAheadManager.getReadAheadFromLookup(file));


        fileReadAheadManager.reset(file);
        assertNull(fileReadAheadManager.getReadAheadFromLookup(file));

    }

    /**
     * Same insert-and-reset sequence as testReset, checked through isExitInLookup instead of the
     * lookup accessor.
     */
    public void testIsExitInLookup() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();

        SessionIdentifier si = new SessionIdentifier("sessionName", "userName");
        FileIdentifier file = new FileIdentifier(si, "D:/test/test.txt");

        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.new ReadAheadInfo();
        fileReadAheadManager.addToLookup(file, readAhead);

        assertTrue(fileReadAheadManager.isExitInLookup(file));
        fileReadAheadManager.reset(file);
        assertTrue(!fileReadAheadManager.isExitInLookup(file));

    }

    /**
     * prepareReadAhead alone must create an entry for a file that had none.
     */
    public void testPrepareReadAhead() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();

        SessionIdentifier si1 = new SessionIdentifier("sessionName1", "userName1");
        FileIdentifier file1 = new FileIdentifier(si1, "D:/test/test1.txt");
        GetFileDataRequest getFileDataRequest = new GetFileDataRequest(file1, 0, 100, null);
        fileReadAheadManager.prepareReadAhead(getFileDataRequest);
        assertNotNull(fileReadAheadManager.getReadAheadFromLookup(file1));

    }

    /**
     * One update after prepareReadAhead moves the streak from 0 to 1.
     */
    public void testUpdateConsecutiveReadCount() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();

        SessionIdentifier si2 = new SessionIdentifier("sessionName2", "userName2");
        FileIdentifier file2 = new FileIdentifier(si2, "D:/test/test2.txt");
        GetFileDataRequest getFileDataRequest2 = new GetFileDataRequest(file2, 0, 100, null);
        fileReadAheadManager.prepareReadAhead(getFileDataRequest2);
        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.getReadAheadFromLookup(file2);
        assertEquals(readAhead.getConsecutiveReadCount(), 0);

        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest2);
        assertEquals(readAhead.getConsecutiveReadCount(), 1);

    }

    /**
     * The prepared request at offset 0 with size 100 predicts 100, so a request at offset 100 is
     * consecutive.
     */
    public void testIsConsecutiveRead() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();

        SessionIdentifier si3 = new SessionIdentifier("sessionName3", "userName3");
        FileIdentifier file3 = new FileIdentifier(si3, "D:/test/test3.txt");
        GetFileDataRequest getFileDataRequest3 = new GetFileDataRequest(file3, 0, 100, null);

        fileReadAheadManager.prepareReadAhead(getFileDataRequest3);

        GetFileDataRequest getFileDataRequest4 = new GetFileDataRequest(file3, 100, 100, null);
        assertTrue(fileReadAheadManager.isConsecutiveRead(getFileDataRequest4));

    }

    /**
     * Builds a five-read streak, then checks that a response with an unregistered action ID counts
     * as read-ahead.
     */
    public void testIsReadAheadResponse() {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();

        SessionIdentifier si = new SessionIdentifier("sessionName", "userName");
        FileIdentifier file = new FileIdentifier(si, "D:/test/test.txt");

        GetFileDataRequest getFileDataRequest = new GetFileDataRequest(file, 0, 100, null);

        fileReadAheadManager.prepareReadAhead(getFileDataRequest);

        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.getReadAheadFromLookup(file);

        assertEquals(readAhead.getConsecutiveReadCount(), 0);

        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 1);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 2);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 3);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 4);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 5);

        // Passes as long as 111 differs from the action ID given to the request. Only that ID is
        // in the entry's set.
        GetFileDataResponse getFileDataResponse = new GetFileDataResponse(file, 111, new byte[]{1, 2}, 100, 0, 0);
        assertTrue(fileReadAheadManager.isReadAheadResponse(getFileDataResponse));

    }

    /**
     * Builds a five-read streak on one file. Each update also refreshes the entry's last client
     * request time.
     */
    public void testHandleReadAheadTimeOut() throws Exception {

        FileReadAheadManager fileReadAheadManager = new FileReadAheadManager();

        SessionIdentifier si = new SessionIdentifier("sessionName", "userName");
        FileIdentifier file = new FileIdentifier(si, "D:/test/test.txt");

        GetFileDataRequest getFileDataRequest = new GetFileDataRequest(file, 0, 100, null);

        fileReadAheadManager.prepareReadAhead(getFileDataRequest);

        FileReadAheadManager.ReadAheadInfo readAhead = fileReadAheadManager.getReadAheadFromLookup(file);

        assertEquals(readAhead.getConsecutiveReadCount(), 0);

        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 1);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 2);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 3);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 4);
        fileReadAheadManager.updateConsecutiveReadCount(getFileDataRequest);
        assertEquals(readAhead.getConsecutiveReadCount(), 5);

    }
}
