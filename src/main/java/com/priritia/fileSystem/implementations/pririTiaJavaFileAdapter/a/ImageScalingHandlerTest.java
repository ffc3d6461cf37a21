/*
 * Exercises the image-scaling transcoder in two ways. It calls
 * ImageScalingHandler.getTranscodedResponse directly with a parameter map parsed by
 * TranscodingUtils, and it sends the same requests through a SynchManager wrapped around a
 * PririTiaJavaFileAdapter, where the transcode string rides inside each FileIdentifier. setUp maps
 * the volume name to TestUtil.ROOTPATH, connects the manager to the adapter and creates a JPG and
 * a BMP file; tearDown closes and deletes both files and then the root directory. Each case
 * asserts the response type and a result code: 0 where the test expects success and 1 where it
 * expects the request to be refused.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.UnsupportedFileAction;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.TestUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class ImageScalingHandlerTest extends TestCase {

    /**
     * Used only by closeFile, to print the result code of a close.
     */
    private static transient Logger log = LoggerFactory
            .getLogger(ImageScalingHandlerTest.class);

    /**
     * Passed unchanged as the wait limit to every sendAndWait call, so a slow adapter shows up as
     * an empty or short result list rather than a hang.
     */
    private static final int TIMEOUT = 16;

    /**
     * The path is used twice: on disk it is appended to TestUtil.ROOTPATH, and in identifiers it
     * is appended to volumePath, giving "/Volume1/test.jpg".
     */
    private final String jpgImagePath = "/test.jpg";

    /**
     * The tests expect this file to be refused by the scaler with result 1, while the JPG created
     * the same way succeeds.
     */
    private final String bmpImagePath = "/test.bmp";

    /**
     * Evaluates to "Volume1". setUp registers this same name, so identifiers built on volumePath
     * resolve to files under TestUtil.ROOTPATH.
     */
    private final String volumeName = "Volume" + 1;

    private final String volumePath = "/" + volumeName;

    /**
     * One session is shared by every request and by the close sent during cleanup.
     */
    private SessionIdentifier session = new SessionIdentifier("sessionname",
            "username");

    /**
     * Rebuilt in every setUp, so each test method gets its own manager on a fresh adapter.
     */
    private SynchManager synchManager;

    /**
     * Called directly only by testGetTranscodedResponse, which bypasses the adapter and the
     * manager entirely.
     */
    private com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler handler;

    public ImageScalingHandlerTest() {
        // JUnit 3 builds a new instance for each test method, so this constructor also runs once
        // per test.
        handler = new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler();
    }

    /**
     * @see junit.framework.TestCase#setUp()
     */
    protected void setUp() {
        PririTiaJavaFileAdapter javaFileAdapter = new PririTiaJavaFileAdapter();
        // The mapping must exist before any request. Without it, "/Volume1/..." identifiers would
        // not reach the files that prepareFolderAndFile creates.
        com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance()
                .addMapping(volumeName, TestUtil.ROOTPATH);
        synchManager = new SynchManager(javaFileAdapter);
        // The manager is attached as the adapter's file-action listener before any request goes
        // out, so the actions sendAndWait dispatches and waits on pass through the adapter.
        javaFileAdapter.addFileActionListener(synchManager);
        // Files are created last, after the adapter is wired. Both test methods assume they exist.
        prepareFolderAndFile();
    }

    /**
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() {
        // The null entry stands for the root directory itself. It is placed last, so both files
        // are already gone when its turn comes, because File.delete does not remove a non-empty
        // directory.
        Vector paths = new Vector();
        paths.add(jpgImagePath);
        paths.add(bmpImagePath);
        paths.add(null);
        clearFiles(paths);
    }

    private void prepareFolderAndFile() {
        // Any failure here calls fail, so no case runs against missing files.
        try {
            // null is the same path convention clearFiles uses for the root directory.
            TestUtil.createDirectory(null);
            TestUtil.createFile(bmpImagePath);
            TestUtil.buildInitFile(bmpImagePath);
            TestUtil.createFile(jpgImagePath);
            TestUtil.buildInitFile(jpgImagePath);
        } catch (Exception e) {
            e.printStackTrace();
            fail("prepare folder and file: unexcepted exception");
        }
    }

    /**
     * Sends a CloseRequest through the manager. If a response arrives, the first one is cast to
     * ConfirmationResponse and its result code is logged. An empty list, for example after a
     * timeout, is silently ignored.
     */
    private void closeFile(FileIdentifier fid) {

        CloseRequest request = new CloseRequest(fid);
        List result = sendRequest(request);
        if (result.size() > 0) {
            log.print(new Integer(((ConfirmationResponse) result.get(0))
                    .getResult()).toString());
        }
    }

    // util functions sending file actions
    private List sendRequest(PririTiaFileAction request) {
        ArrayList requests = new ArrayList();
        requests.add(request);
        return sendRequests(requests);
    }

    /**
     * Returns whatever responses the manager collected within TIMEOUT. It may hold fewer entries
     * than were requested, in which case get(0) in the callers would throw.
     */
    private List sendRequests(List requests) {
        return synchManager.sendAndWait(requests, this.TIMEOUT);
    }

    /**
     * A null or empty vector is a no-op.
     */
    private void clearFiles(Vector fpaths) {

        if (fpaths == null || fpaths.size() == 0) {
            return;
        }
        File f = null;
        String fpath = null;
        int i = 0;
        for (i = 0; i < fpaths.size(); i++) {
            fpath = (String) fpaths.elementAt(i);
            // A null entry targets TestUtil.ROOTPATH itself rather than a file beneath it.
            if (fpath == null) {
                f = new File(TestUtil.ROOTPATH);
            } else {
                f = new File(TestUtil.ROOTPATH + fpath);
            }
            // Only paths that still exist are closed and deleted. The close goes through the
            // adapter first, then File.delete runs, and its boolean result is ignored.
            if (f.exists()) {
                closeFile(new FileIdentifier(session, volumePath + fpath, null));
                f.delete();
            }
        }
    }

    /**
     * assertNotNull runs first, so a null list fails with the message instead of a
     * NullPointerException. The first response must be a GetFileDataResponse with result 1.
     */
    private void assertGetFileDataFail(String message, List tesulst) {
        assertNotNull(message, tesulst);
        assertTrue(message, tesulst.get(0) instanceof GetFileDataResponse);
        assertEquals(message, ((GetFileDataResponse) tesulst.get(0)).getResult(),
                1);
    }

    /**
     * Same checks as assertGetFileDataFail, but the expected result is 0.
     */
    private void assertGetFileDataSuccess(String message, List tesulst) {
        assertNotNull(message, tesulst);
        assertTrue(message, tesulst.get(0) instanceof GetFileDataResponse);
        assertEquals(message, ((GetFileDataResponse) tesulst.get(0)).getResult(), 0);
    }

    /**
     * Tests the handler's getTranscodedResponse directly.
     */
    public void testGetTranscodedResponse() {

        // Requests up to 1000000 bytes from offset 0, enough for the handler to return the whole
        // small scaled image. fileName resolves to "/Volume1/test.jpg".
        long offset = 0;
        int datasize = 1000000;
        FileHash hash = new FileHash();
        String fileName = volumePath + jpgImagePath;
        String transcodeString = null;

        FileIdentifier fid = null;
        GetFileDataRequest dataRequest = null;
        GetFileInfoRequest fileinfoRequest = null;
        AbstractResponse response = null;
        UnsupportedFileAction requestOpenFile = null;

        // invalid parameter
        try {
            // A non-numeric width. The string still parses into a map, since only its value is
            // bad, so the handler itself must answer with result 1 rather than throw.
            transcodeString = "type=\"imageScaling\" width=\"test\"";
            fid = new FileIdentifier(session, fileName, transcodeString);

            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            // The map is parsed before the handler is called. A parse exception here would land in
            // the catch and fail the test, so every string in this method must be parsable.
            response = handler.getTranscodedResponse(dataRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileDataResponse);
            assertEquals(1, ((GetFileDataResponse) response)
                    .getResult());
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }

        try {
            // default parameter
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            response = handler.getTranscodedResponse(dataRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileDataResponse);
            assertEquals(0, ((GetFileDataResponse) response)
                    .getResult());

            // customer parameter
            transcodeString = "type=\"imageScaling\" width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            response = handler.getTranscodedResponse(dataRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileDataResponse);
            assertEquals(0, ((GetFileDataResponse) response)
                    .getResult());
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }
        // not a picture
        try {
            // default parameter
            transcodeString = "type=\"imageScaling\"";
            // Same default parameters as the JPG case, but on the BMP file. The expected result is
            // 1.
            fid = new FileIdentifier(session, volumePath + bmpImagePath,
                    transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            response = handler.getTranscodedResponse(dataRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileDataResponse);
            assertEquals(1, (((GetFileDataResponse) response)
                    .getResult()));
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }
        // directory
        try {
            // default parameter
            transcodeString = "type=\"imageScaling\"";
            // The identifier names the volume root, a directory, so reading its data through the
            // scaler must give result 1.
            fid = new FileIdentifier(session, volumePath, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            response = handler.getTranscodedResponse(dataRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileDataResponse);
            assertEquals(1, ((GetFileDataResponse) response)
                    .getResult());
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }

        // noncorrespond transcode request
        try {
            // normal transcode string
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            // A request the handler does not transcode must still be answered, with a
            // ConfirmationResponse carrying result 1.
            requestOpenFile = new UnsupportedFileAction(fid);
            response = handler.getTranscodedResponse(requestOpenFile,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof ConfirmationResponse);
            assertEquals(1, (response).getResult());

            // A child-list request is refused with a GetChildListResponse rather than a
            // ConfirmationResponse. The response type follows the request type even when the
            // handler rejects it.
            GetChildListRequest childrenRequest = new GetChildListRequest(fid, "*",
                    0, 1, (short) 20);
            response = handler.getTranscodedResponse(childrenRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetChildListResponse);
            assertEquals(1, (response).getResult());
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }
        // getFileinfo
        try {
            // invalid
            transcodeString = "type=\"imageScaling\" width=\"test\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            fileinfoRequest = new GetFileInfoRequest(fid);
            response = handler.getTranscodedResponse(fileinfoRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileInfoResponse);
            assertEquals(1, (response).getResult());

            // result verification
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            fileinfoRequest = new GetFileInfoRequest(fid);
            response = handler.getTranscodedResponse(fileinfoRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileInfoResponse);
            assertEquals(0, (response).getResult());

            // customised
            transcodeString = "type=\"imageScaling\" width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
            // This identifier has no transcode string, so the adapter answers with the
            // untranscoded file's metadata, which serves as the reference below.
            fid = new FileIdentifier(session, fileName);
            fileinfoRequest = new GetFileInfoRequest(fid);
            List tempResult = sendRequest(fileinfoRequest);
            GetFileInfoResponse fileinfo = (GetFileInfoResponse) tempResult
                    .get(0);
            // The transcoded file info must match the original in child count, flags and modified
            // time. It must also report itself read-only and have a positive size.
            fid = new FileIdentifier(session, fileName, transcodeString);
            fileinfoRequest = new GetFileInfoRequest(fid);
            response = handler.getTranscodedResponse(fileinfoRequest,
                    TranscodingUtils.getTranscodingParamMap(transcodeString));
            assertTrue(response instanceof GetFileInfoResponse);
            assertEquals(0, (response).getResult());
            assertEquals(fileinfo.getChildCount(),
                    ((GetFileInfoResponse) response).getChildCount());
            assertEquals(fileinfo.getBooleanValue("archive"),
                    ((GetFileInfoResponse) response).isArchive());
            assertEquals(fileinfo.getBooleanValue("isDirectory"),
                    ((GetFileInfoResponse) response).isDirectory());
            assertEquals(fileinfo.getBooleanValue("hidden"),
                    ((GetFileInfoResponse) response).isHidden());
            assertEquals(fileinfo.getBooleanValue("system"),
                    ((GetFileInfoResponse) response).isSystem());
            assertEquals(fileinfo.getModifiedTime(),
                    ((GetFileInfoResponse) response).getModifiedTime());
            assertEquals(true, ((GetFileInfoResponse) response).isReadOnly());
            assertTrue(((GetFileInfoResponse) response).getSize() > 0);
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }
    }

    /**
     * Tests transcoding requests sent through the Java file adapter.
     */
    public void testIncludeJavaFileAdapter() {

        long offset = 0;
        int datasize = 1000000;
        FileHash hash = new FileHash();
        String fileName = volumePath + jpgImagePath;
        String transcodeString = null;

        FileIdentifier fid = null;
        GetFileDataRequest dataRequest = null;
        GetFileInfoRequest fileinfoRequest = null;
        List resultList = null;
        UnsupportedFileAction requestOpenFile = null;

        // invalid parameter
        try {
            // With a null transcode string the adapter does a plain read, which must succeed.
            transcodeString = null;
            fid = new FileIdentifier(session, fileName, transcodeString);

            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataSuccess(null, resultList);
            
            // Text that is not name=value pairs makes the adapter refuse the read.
            transcodeString = "just a test";
            fid = new FileIdentifier(session, fileName, transcodeString);
            
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }

        try {
            // Well-formed parameters without a type entry are refused.
            transcodeString = "width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
            // An empty type value is refused.
            transcodeString = "type= width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
            // A type other than imageScaling is refused.
            transcodeString = "type=\"test\" width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
            // A bare token with no value after the valid type spoils the whole string.
            transcodeString = "type=\"imageScaling\" test";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
            // The same non-numeric width as the direct test, now refused by the adapter with
            // result 1.
            transcodeString = "type=\"imageScaling\" width=\"test\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }
        
        try {
            // Default and full parameter sets succeed through the adapter, matching the direct
            // calls in testGetTranscodedResponse.
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataSuccess(null, resultList);
            
            transcodeString = "type=\"imageScaling\" width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataSuccess(null, resultList);
            
            // The BMP file and the directory are refused through the adapter as well.
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, volumePath + bmpImagePath,
                    transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, volumePath, transcodeString);
            dataRequest = new GetFileDataRequest(fid, offset, datasize, hash);
            resultList = sendRequest(dataRequest);
            assertGetFileDataFail(null, resultList);
            
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }
        
        
        // noncorrespond request
        try {
            // Through the adapter, an unsupported action and a child-list request on a transcoded
            // identifier both get result 1, each in the response type matching the request.
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            requestOpenFile = new UnsupportedFileAction(fid);
            resultList = sendRequest(requestOpenFile);
            assertTrue(resultList.get(0) instanceof ConfirmationResponse);
            assertEquals(1,
                    ((ConfirmationResponse)resultList.get(0)).getResult());
            
            GetChildListRequest childrenRequest = new GetChildListRequest(
                    fid,"*", 0, 1, (short) 20);
            resultList = sendRequest(childrenRequest);
            assertTrue(resultList.get(0) instanceof GetChildListResponse);
            assertEquals(1,
                    ((GetChildListResponse)resultList.get(0)).getResult());
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }

        // getFileinfo
        try {
            // An unparsable string and an invalid width both make file info fail with result 1.
            // The default and full parameter sets then succeed with 0.
            transcodeString = "type=\"imageScaling\" test";
            fid = new FileIdentifier(session, fileName, transcodeString);
            fileinfoRequest = new GetFileInfoRequest(fid);
            resultList = sendRequest(fileinfoRequest);
            assertNotNull(null, resultList);
            assertTrue(null, resultList.get(0) instanceof GetFileInfoResponse);
            assertEquals(null,
                    ((GetFileInfoResponse)resultList.get(0)).getResult(),1);
            
            transcodeString = "type=\"imageScaling\" width=\"test\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            fileinfoRequest = new GetFileInfoRequest(fid);
            resultList = sendRequest(fileinfoRequest);
            assertNotNull(null, resultList);
            assertTrue(null, resultList.get(0) instanceof GetFileInfoResponse);
            assertEquals(null,
                    ((GetFileInfoResponse)resultList.get(0)).getResult(),1);
            
            
            transcodeString = "type=\"imageScaling\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            fileinfoRequest = new GetFileInfoRequest(fid);
            resultList = sendRequest(fileinfoRequest);
            assertNotNull(null, resultList);
            assertTrue(null, resultList.get(0) instanceof GetFileInfoResponse);
            assertEquals(null,
                    ((GetFileInfoResponse)resultList.get(0)).getResult(),0);
            
            
            transcodeString = "type=\"imageScaling\" width=\"32\" height=\"32\" color=\"0xFFFFFF\" format=\"jpg\" quality=\".8\"";
            fid = new FileIdentifier(session, fileName, transcodeString);
            fileinfoRequest = new GetFileInfoRequest(fid);
            resultList = sendRequest(fileinfoRequest);
            assertNotNull(null, resultList);
            assertTrue(null, resultList.get(0) instanceof GetFileInfoResponse);
            assertEquals(null,
                    ((GetFileInfoResponse)resultList.get(0)).getResult(),0);
        } catch (Exception e) {
            e.printStackTrace();
            fail("unexcepted exception");
        }
    }

}
