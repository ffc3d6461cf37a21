/*
 * Tests the authorization layer by putting an AuthorizationVerifier over a mock lower file system
 * and sending each kind of file request through a SynchManager. Each request is checked at three
 * permission levels, which are set on a shared singleton mock cache. setUp installs that cache as
 * the verifier's static authorization cache before each test. testAuthorized then sends the same
 * request three times, changing the level between sends, and checks the response type, result code
 * and exception with the assert helpers. The test methods differ only in the request they build,
 * the response class they expect and whether read-only access must be refused.
 */
package com.priritia.fileSystem.implementations.authorization;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.exception.PririTiaAccessDeniedException;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.AddSessionRequest;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CopyRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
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
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class AuthorizationVerifierTest extends TestCase {

    /**
     * Static and shared by all test methods; each test logs its own name so output from the three
     * sends can be told apart.
     */
    private static transient Logger log =
        LoggerFactory.getLogger(AuthorizationVerifierTest.class);

    ////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////

    public static final long TIMEOUT = 1000;

    ////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////

    private MockLowerFileSystem mockSupplier = new MockLowerFileSystem(true);

    /**
     * The verifier under test sits directly on the mock supplier, so an access-denied response can
     * only come from the verifier or the cache it consults.
     */
    private AuthorizationVerifier authorizationVerifier
        = new AuthorizationVerifier(mockSupplier);

    /**
     * Requests enter the verifier through this manager; sendAndWait takes a list of requests and a
     * timeout and returns a list of responses.
     */
    private com.priritia.fileSystem.SynchManager requestSender
        = new com.priritia.fileSystem.SynchManager(authorizationVerifier);

    /**
     * One session is used for every request, so the permission level set on the cache is the only
     * thing that changes between sends.
     */
    private SessionIdentifier sessionID
        = new SessionIdentifier("U1111-testSessionName", "testUserName");

    private final String FILE_PATH = "/D2222/testshare/test";

    /**
     * Target path used by copy and move requests; it differs from FILE_PATH and lies in a
     * subfolder of the same share.
     */
    private final String NEW_FILE_PATH = "/D2222/testshare/subfolder/newTest";

    /**
     * Every request in this class targets this identifier, built from the shared session and
     * FILE_PATH.
     */
    private FileIdentifier fileID
        = new FileIdentifier(sessionID, FILE_PATH);

    /**
     * Failed responses must carry an exception of this class, not just any failure.
     */
    private Class accessDeniedExceptionClass
        = PririTiaAccessDeniedException.class;

    ////////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ////////////////////////////////////////////////////////////////////////////

    private void setIsReadOnly(int permission)
    {
        // The cache is a singleton, so the level set here is the one the verifier reads through
        // the cache that setUp installed.
        MockAuthorizationCache authorizationCache = MockAuthorizationCache
            .getSingleton();
        authorizationCache.setIsReadOnly(permission);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Test Case Util Methods
    ////////////////////////////////////////////////////////////////////////////

    public void setUp()
    {
        AuthorizationVerifier authCache = authorizationVerifier;

        // The cache is set through a static method, so it applies to every verifier; setting it
        // before each test keeps the mock in place whatever ran earlier.
        AuthorizationVerifier.setAuthorizationCache(MockAuthorizationCache.getSingleton());
    }

    /**
     * Passes only if the response is non-null, is an AbstractResponse and is an instance of the
     * expected response class. Its result code must also be 0. Any failed check throws from the
     * JUnit assert, so the true return value is reached only on success.
     */
    private boolean assertSuccessResponse(Object rawResponse, Class respTypeClass)
    {
        assertNotNull(rawResponse);
        assertTrue(rawResponse instanceof AbstractResponse);
        assertTrue(respTypeClass.isInstance(rawResponse));

        AbstractResponse response = (AbstractResponse)rawResponse;


        // A result code of 0 is what this class treats as success.
        assertEquals(response.getResult(), 0);

        return true;
    }

    /**
     * Mirrors assertSuccessResponse, but expects result code 1 and an attached exception of the
     * given class. A denied request must still return the normal response type for that action
     * rather than a generic error.
     */
    private boolean assertFailedResponse(
        Object rawResponse, Class respTypeClass,
        Class exceptionClass)
    {
        assertNotNull(rawResponse);
        assertTrue(rawResponse instanceof AbstractResponse);
        assertTrue(respTypeClass.isInstance(rawResponse));

        AbstractResponse response = (AbstractResponse)rawResponse;


        assertEquals(response.getResult(), 1);

        // isInstance returns false for a null exception, so a failure without an exception also
        // fails the test.
        assertTrue(
            exceptionClass.isInstance(response.getException()));

        return true;
    }

    /**
     * Only requires a non-empty list; callers read element 0 because exactly one request is sent
     * each time.
     */
    private boolean assertCorrectResponseList(List responseList)
    {
        assertNotNull(responseList);
        assertFalse(responseList.isEmpty());
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Generic Test Case
    ////////////////////////////////////////////////////////////////////////////

    private void testAuthorized(
        PririTiaFileAction request,
        Class expectedResponseClass,
        boolean readOnlySensitive)
    {
        // The same one-element list is resent at all three levels. The request object is reused,
        // and only the cache level changes.
        List requestList = new ArrayList();
        List responseList = null;
        Object rawResponse = null;

        // test without authorization
        requestList.add(request);
        // Level 0 is the state the comments call unauthorized, and every request must be denied
        // there.
        setIsReadOnly(0);
        responseList = requestSender.sendAndWait(requestList, TIMEOUT);
        assertCorrectResponseList(responseList);

        // not authorized => failure expected
        rawResponse = responseList.get(0);
        assertFailedResponse(rawResponse, expectedResponseClass,
            accessDeniedExceptionClass);

        // test with READ authorization
        setIsReadOnly(10);
        // At level 10, the level the comments call READ, the outcome depends on readOnlySensitive.
        responseList = requestSender.sendAndWait(requestList, TIMEOUT);
        assertCorrectResponseList(responseList);

        // READ authorized, not READ sensitive
        // => success expected
        // READ authorized, READ sensitive
        // => failure expected
        rawResponse = responseList.get(0);
        // For example, a CopyRequest passes true, so it must fail at level 10. A
        // GetFileInfoRequest passes false, so it must succeed.
        if(readOnlySensitive)
            assertFailedResponse(rawResponse, expectedResponseClass,
                accessDeniedExceptionClass);
        else
            assertSuccessResponse(rawResponse, expectedResponseClass);

        // test with FULL authorization
        setIsReadOnly(11);
        // Level 11, called FULL, must let every request through whatever its sensitivity.
        responseList = requestSender.sendAndWait(requestList, TIMEOUT);
        assertCorrectResponseList(responseList);

        // FULL authorization: success expected
        rawResponse = responseList.get(0);
        assertSuccessResponse(rawResponse, expectedResponseClass);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Authorization Test Cases
    ////////////////////////////////////////////////////////////////////////////

    public void testAddSessionRequest()
    {
        log.info("\n testAddSessionRequest()");

        AddSessionRequest request;
        request = new AddSessionRequest(this.fileID);

        // Adding a session is expected to succeed at the read-only level.
        testAuthorized(
            request, ConfirmationResponse.class, false);
    }

    public void testCloseRequest()
    {
        log.info("\n testCloseRequest()");

        CloseRequest request;
        request = new CloseRequest(this.fileID);

        testAuthorized(
            request, ConfirmationResponse.class, false);
    }

    public void testCopyRequest()
    {
        log.info("\n testCopyRequest()");

        CopyRequest request;
        request = new CopyRequest(fileID, NEW_FILE_PATH);

        // Copying is refused at the read-only level.
        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testCreateDirectoryRequest()
    {
        log.info("\n testCreateDirectoryRequest()");

        CreateDirectoryRequest request;
        request = new CreateDirectoryRequest(this.fileID);

        // Creating a directory is treated like a write, so it is denied when only read access is
        // held.
        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testCreateFileRequest()
    {
        log.info("\n testCreateFileRequest()");

        CreateFileRequest request;
        request = new CreateFileRequest(this.fileID);

        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testDeleteRequest()
    {
        log.info("\n testDeleteRequest()");

        DeleteRequest request;
        request = new DeleteRequest(this.fileID);

        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testFlushFileRequest()
    {
        log.info("\n testFlushFileRequest()");

        FlushFileRequest request;
        request = new FlushFileRequest(this.fileID);

        // Flushing counts as a write here, so it is refused at the read-only level.
        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testGetChildListRequest()
    {
        log.info("\n testGetChildListRequest()");

        GetChildListRequest request;
        // Listing children is allowed at the read-only level.
        request = new GetChildListRequest(this.fileID, "*", 0,
            Integer.MAX_VALUE, (short)0);

        testAuthorized(
            request, GetChildListResponse.class, false);
    }

    public void testGetFileDataRequest()
    {
        log.info("\n testGetFileDataRequest()");

        GetFileDataRequest request;
        // Reading file data must succeed at the read-only level; the request carries a fresh
        // FileHash.
        request = new GetFileDataRequest(this.fileID, (long)0, 65535, new
            FileHash());

        testAuthorized(
            request, GetFileDataResponse.class, false);
    }

    public void testGetFileInfoRequest()
    {
        log.info("\n testGetFileInfoRequest()");

        GetFileInfoRequest request;
        request = new GetFileInfoRequest(this.fileID);

        testAuthorized(
            request, GetFileInfoResponse.class, false);
    }

    public void testGetDiskInfoRequest()
    {
        log.info("\n testGetDiskInfoRequest()");

        GetDiskInfoRequest request;
        request = new GetDiskInfoRequest(this.fileID);

        // Disk information is readable at the read-only level.
        testAuthorized(
            request, GetDiskInfoResponse.class, false);
    }

    public void testGetFileStatusRequest()
    {
        log.info("\n testGetFileStatusRequest()");

        GetFileStatusRequest request;
        request = new GetFileStatusRequest(this.fileID);

        testAuthorized(
            request, GetFileStatusResponse.class, false);
    }

    public void testLockRequest()
    {
        log.info("\n testLockRequest()");

        LockRequest request;
        // Only lock mode 2 is expected to be refused at the read-only level. Modes 1, 0 and 3 are
        // tested the same way below but are expected to pass, so the verifier's decision depends
        // on the mode value.
        request = new LockRequest(this.fileID, (long)0, Long.MAX_VALUE,
            2);

        testAuthorized(
            request, LockResponse.class, true);

        // Mode 1: accepted at the read-only level.
        request = new LockRequest(this.fileID, (long)0, Long.MAX_VALUE,
            1);

        testAuthorized(
            request, LockResponse.class, false);

        // Mode 0: accepted at the read-only level.
        request = new LockRequest(this.fileID, (long)0, Long.MAX_VALUE,
            0);

        testAuthorized(
            request, LockResponse.class, false);

        // Mode 3: accepted at the read-only level, unlike mode 3 on an OpenRequest below.
        request = new LockRequest(this.fileID, (long)0, Long.MAX_VALUE,
            3);

        testAuthorized(
            request, LockResponse.class, false);
    }

    public void testMoveRequest()
    {
        log.info("\n testMoveRequest()");

        MoveRequest request;
        // Move uses the same source and target as copy and is likewise refused at the read-only
        // level.
        request = new MoveRequest(fileID, NEW_FILE_PATH);

        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testOpenRequest()
    {
        log.info("\n testOpenRequest()");

        OpenRequest request;
        // Opening with mode 3 is expected to be denied at the read-only level.
        request = new OpenRequest(this.fileID, 3);

        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testSetFileDataRequest()
    {
        log.info("\n testSetFileDataRequest()");

        SetFileDataRequest request;
        // Writes from a zero-filled 50-byte buffer; setting file data is refused at the read-only
        // level.
        request = new SetFileDataRequest(this.fileID, (long)0, 50,
            new byte[50], 0, new FileHash());

        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testSetFileInfoRequest()
    {
        log.info("\n testSetFileInfoRequest()");

        SetFileInfoRequest request;
        // Changing file information is treated as a write and is refused at the read-only level.
        request = new SetFileInfoRequest(this.fileID);

        testAuthorized(
            request, ConfirmationResponse.class, true);
    }

    public void testTruncateFileRequest()
    {
        log.info("\n testTruncateFileRequest()");

        TruncateFileRequest request;
        // Truncation to 0L changes file contents, so it is refused at the read-only level and
        // allowed only at level 11.
        request = new TruncateFileRequest(this.fileID, 0L);

        testAuthorized(
            request, ConfirmationResponse.class, true);
    }
}
