/*
 * Executes batches of file-system requests against the local disk and turns each one into a
 * response object that carries the action id and a result code, where 0 marks success and 1 marks
 * failure. executeFileActionList first offers each action to a transcoding handler chosen from the
 * identifier's transcoding string. Only if no handler applies does it dispatch on the action type
 * to one execute method. Those methods resolve identifiers through getPririTiaFile, which caches
 * non-directory entries in openedFileMap; close, delete and lock handling read the same map, and a
 * background job sweeps it to close idle, implicitly opened files. A lock needs a prior open
 * request, because only that path opens a file explicitly, and every handler catches its own
 * errors and returns them inside the response.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationCache;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.exception.PririTiaAccessDeniedException;
import com.priritia.fileSystem.exception.PririTiaFileExistsException;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.exception.PririTiaFileNotFoundException;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.TranscodingUtils;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.NativeFileHelper;
import com.priritia.fileSystem.implementations.singleDestination.Common;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.LockRequest;
import com.priritia.fileSystem.priritiaFileAction.LockResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorlelin.webTop.device.disksharing.diskDevice.DiskSizeInfo;

/**
 * Keeps no per-request state; everything that survives between requests lives in openedFileMap,
 * the transcoder map and the static locking flag.
 */
class FileActionExecutor 
{
	private static  Logger LOGGER = LoggerFactory.getLogger(FileActionExecutor.class);
	/**
	 * Cache of file entries keyed by FileIdentifier, holding only non-directories. The request
	 * handlers, the sweep in initCleanMapJob and callers of getOpenedFileMap all share it, so one
	 * identifier maps to one entry object that write requests can synchronize on.
	 */
	private final ConcurrentHashMap openedFileMap = new ConcurrentHashMap();
	/**
	 * Transcoders keyed by the value of their getType(); registering a second handler with the
	 * same type replaces the first.
	 */
	private final Map  transcodingHandlersMap = new ConcurrentHashMap();

    /*
     * This flag controls whether the locking of files is enabled.
     */
	private static boolean javaFileLockingEnabled = true;
	
	/**
	 * Each construction schedules its own sweep of openedFileMap and registers the image-scaling
	 * transcoder, so matching transcoding requests can be served as soon as the executor exists.
	 */
	FileActionExecutor()
	{
	    initCleanMapJob();
	    addTranscodingHandler(new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler());
	}
	
	/**
	 * Returns responses in the order of the input actions, but not always one per action. Elements
	 * that are not PririTiaFileAction are only logged and remove-session requests are skipped, so
	 * the result can be shorter than the input. Example: [open, removeSession, read] yields two
	 * responses, one for open and one for read.
	 */
	public List executeFileActionList(List fileActionList) 
	{
		List responseActionList = new ArrayList(fileActionList.size());
		for(int i=0,size=fileActionList.size();i<size;i++)
		{
			Object obj=fileActionList.get(i);
			if(!(obj instanceof PririTiaFileAction)){
				LOGGER.error("[executeFileActionList]: unknown file action");
			}
			else
			{
				PririTiaFileAction fileAction = (PririTiaFileAction) obj;
                AbstractResponse response;
				/* handle transcoding case specially */
				response = executeTranscodingRequest(fileAction);
				
				if (response != null) {
					responseActionList.add(response);
					continue;
				}
				
                int actionType = fileAction.getFileActionType();
                if (actionType == FileActionType.OPENREQUEST_TYPE) { // open
                    // A read-only file requested with granted access 2 or 3 is refused here before
                    // openFile runs; a null result means the check passed.
                    response = verifyOpenRequestAuthorities((OpenRequest)fileAction);
                    if (response == null) {
                        response = executeOpenRequest((OpenRequest)fileAction);
                    }
                }
				else if(actionType==FileActionType.GETFILEINFOREQUEST_TYPE||actionType==FileActionType.GETDISKINFOREQUEST_TYPE) // file info or disk info
                {
					// Both info types go to one method, which branches on the action type again to
					// decide whether disk totals are added.
					response=executeGetFileInfoRequest((GetFileInfoRequest)fileAction);
				}
				else if(actionType==FileActionType.GETCHILDLISTREQUEST_TYPE) // child list
                {
					response=executeGetChildListRequest((GetChildListRequest)fileAction);
				}
				else if(actionType==FileActionType.CLOSEREQUEST_TYPE) // close
                {
					response=executeCloseRequest((CloseRequest)fileAction);
				}
				else if(actionType==FileActionType.GETFILEDATAREQUEST_TYPE) // read data
                {
					response=executeGetFileDataRequest((GetFileDataRequest)fileAction);
				}
				else if(actionType==FileActionType.DELETEREQUEST_TYPE) // delete
                {
					response=executeDeleteRequest((DeleteRequest)fileAction);
				}else if(actionType==FileActionType.MOVEREQUEST_TYPE) // move
                {
					response=executeMoveRequest((MoveRequest)fileAction);
				}else if(actionType==FileActionType.REMOVESESSIONREQUEST_TYPE)
                {
					// No response is added for this type, so the caller receives no entry for it.
					continue;
                    //IGNORE it
				}else if(actionType==FileActionType.SETFILEDATAREQUEST_TYPE) // write data
                {
					response=executeSetFileDataRequest((SetFileDataRequest)fileAction);
		}
                else if(actionType==FileActionType.CREATEDIRECTORYREQUEST_TYPE) // create directory
                {
					response=executeCreateDirectoryRequest((CreateDirectoryRequest)fileAction);
				}
                else if(actionType==FileActionType.CREATEFILEREQUEST_TYPE) // create file
                {
					response=executeCreateFileRequest((CreateFileRequest)fileAction);
				}
                else if(actionType==FileActionType.SETFILEINFOREQUEST_TYPE) // set file info
                {
					response=executeSetFileInfoRequest((SetFileInfoRequest)fileAction);
				}
                else if (actionType==FileActionType.FLUSHFILEREQUEST_TYPE) // flush
                {
					response=executeFlushFileRequest((FlushFileRequest)fileAction);
				}
                else if(actionType==FileActionType.TRUNCATEFILEREQUEST_TYPE) // truncate
                {
					response=executeTruncateFileRequest((TruncateFileRequest)fileAction);
                }
                else if(actionType==FileActionType.LOCKREQUEST_TYPE) // lock
                {
                    response=executeLockRequest((LockRequest)fileAction);
				}
				else
				{
					FileIdentifier fileId=fileAction.getFile();
					int actionId=fileAction.getActionID();
                    // Unrecognized types still get a failure response that names the request
                    // class, so the caller sees an answer for them.
                    response = new ConfirmationResponse(fileId,actionId,
                            1, new PririTiaException("Request type ["+fileAction.getClass().getName()
                            +"] is unknown."));
				}
				responseActionList.add(response);
			}
		}
		return responseActionList;
	}

    /**
     * This code examines the request, and then filters it if access to the
     * file is denied based on permissions that we understand (currently just
     * "read-only").
     * 
     * If the user does not have sufficient permissions, this method will
     * return a populated response object. Otherwise, it will return null, with
     * the assumption that processing of the request will become normal.
     */
    private AbstractResponse verifyOpenRequestAuthorities(OpenRequest r) {
        AbstractResponse result = null;

        try {
            // Resolving through getPririTiaFile may cache the entry before the decision is made,
            // even when the open is then refused.
            PririTiaFileEntry file = this.getPririTiaFile(r.getFile());
            // The read-only decision comes from the native attribute bits of the real path.
            int attrs = 
                NativeFileHelper.getNativeFileUtilityImplementation().getFileAttributes(file.getRealPath());
       
            if(   NativeFileHelper.isReadOnly(attrs) && 
                    (( r.getGrantedAccess() == 2 ) || 
                            ( r.getGrantedAccess() == 3))) {
                result = ResponseFactory.getResponse(r);
                result.setException(new PririTiaAccessDeniedException("The specified file is read only file."));
            }
        }
        catch(PririTiaFileIOException e) {
            // A failure to resolve the entry or read its attributes also produces a populated
            // response, so the open is refused rather than attempted.
            result = ResponseFactory.getResponse(r);
            result.setException(e);
        }

        return result;
    }
	
	/**
	 * Registered under handler.getType(), the same key that executeTranscodingRequest looks up
	 * from the "type" parameter.
	 */
	void addTranscodingHandler(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.Transcoder handler) {
		transcodingHandlersMap.put(handler.getType(), handler);
	}
	/**
	 * Removes by type, so it unregisters whichever handler currently holds that type, even if it
	 * is a different object from the one passed.
	 */
	void removeTranscodingHandler(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.Transcoder handler) {
		transcodingHandlersMap.remove(handler.getType());
	}
	
	/**
	 * Returns null when the identifier carries no transcoding string, which tells the caller to
	 * dispatch normally. Otherwise the string is parsed into parameters and its "type" entry
	 * selects a handler. A missing type, an unknown type or any exception becomes an error
	 * response, so a transcoding request never falls through to normal handling.
	 */
	private AbstractResponse executeTranscodingRequest(PririTiaFileAction request) {
		
		assert(request != null);
		
		try {
			FileIdentifier fileId = request.getFile();
			String transCodingString = fileId.getTransCodingString();
			
			if (StringUtil.isEmpty(transCodingString))
				return null;
			
			Map paramMap = TranscodingUtils.getTranscodingParamMap(transCodingString);
			String type = (String) paramMap.get("type");
			
			if (StringUtil.isEmpty(type)) 
				return ResponseFactory.getResponse(request, "Transcoding string type is null !");
			
			com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.Transcoder handler =
				(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.Transcoder) transcodingHandlersMap.get(type);
			
			if (handler == null) 
				return ResponseFactory.getResponse(request, "Transcoding string type is unsupported!");
			
			// The handler receives the whole parameter map, including the type entry, and builds
			// the response itself.
			return handler.getTranscodedResponse(request,paramMap);
			
		} catch (PririTiaException ee) {
			LOGGER.error("[executeTranscodingRequest] error :" + ee.getMessage());
			return ResponseFactory.getResponse(request, ee);
		} catch (Exception ee) {
			String msg = "[executeTranscodingRequest] unknown error :" + ee.getMessage();
			LOGGER.error(msg);
			PririTiaException re = new PririTiaException(msg);
			return ResponseFactory.getResponse(request, re);
		}
	}
    
    /**
     * Resolves the entry first, then opens it explicitly. Each failure stage logs and returns a
     * failure response carrying the caught exception or a wrapper around it, and only a completed
     * openFile reaches the final success return.
     */
    private ConfirmationResponse executeOpenRequest(OpenRequest openRequest) 
    {        
		assert (openRequest != null);
		String msg;
		Exception re=null;
		FileIdentifier fileId = openRequest.getFile();
		int grantedAccess = openRequest.getGrantedAccess();
		int actionId = openRequest.getActionID();
        int resultCode = 1;
		PririTiaFileEntry pririTiaFile;

        // Look up or create the PririTia file object for the identifier
		try
		{
            pririTiaFile = getPririTiaFile(fileId);
		}
		catch(NullPointerException npe)
		{
			// A NullPointerException from the lookup is reported as an I/O failure with a fixed
			// message instead of propagating.
			msg="[executeOpenRequest] error: getPririTiaFile(fileId=null)";
			LOGGER.error(msg);
            re=new PririTiaFileIOException(msg);
			return new ConfirmationResponse(fileId, actionId, resultCode, re);			
		}
		catch(PririTiaFileNotFoundException mnnfe)
		{
			msg="[executeOpenRequest] error: getPririTiaFile(file not found)";
			LOGGER.error(msg);
            return new ConfirmationResponse(fileId, actionId, resultCode, mnnfe);			
		}
		catch(PririTiaFileIOException mnfe)
		{
			msg="[executeOpenRequest] error: getPririTiaFile() failed on file \""+fileId.getPathName()+"\"";
			LOGGER.error(msg);
            return new ConfirmationResponse(fileId, actionId, resultCode, mnfe);			
		}
		catch(Exception e)
		{
			msg="[executeOpenRequest] error: getPririTiaFile() unknown failure on file \""+fileId.getPathName()+"\"";
			LOGGER.error(msg);
			re= new PririTiaException(msg);
			return new ConfirmationResponse(fileId, actionId, resultCode, re);
		}
        assert(pririTiaFile != null);

        try
        {
            {
                // Passing true marks this as an explicit open. executeLockRequest later requires
                // isExplicitOpen(), and the sweep only closes entries whose getExplicitOpen() is
                // 0.
                openFile(pririTiaFile, grantedAccess, true);
            }
            // If we get to here, there wasn't an exception, so the response is good...
            msg=null;
            re=null;  
            // Directories also reach this point: openFile returns false for them without opening
            // anything, and that still counts as success.
            resultCode = 0;
        }
        catch(PririTiaFileNotFoundException e)
        {
			msg="[executeOpenRequest] error: openFile() file not found.";
	        LOGGER.error(msg);
            resultCode = 1;
            return new ConfirmationResponse(fileId, actionId, resultCode, e);            
        }
        catch(PririTiaAccessDeniedException e)
        {
            msg="[executeOpenRequest] error: openFile() access denied.";
            LOGGER.error(msg);
            resultCode = 1;
            return new ConfirmationResponse(fileId, actionId, resultCode, e);            
        }
        catch(PririTiaFileIOException e)
        {
			msg="[openRequest] error: openFile() I/O exception on fileId=\""+fileId.getPathName()+"\"";
			LOGGER.error(msg);
            resultCode = 1;
            return new ConfirmationResponse(fileId, actionId, resultCode, e);            
        }
        catch(IOException e)
        {
			msg="[openRequest] error: openFile() I/O exception on fileId=\""+fileId.getPathName()+"\"";
			LOGGER.error(msg);
			// Plain IOExceptions are wrapped, so the response always carries a PririTia exception
			// type.
			re= new PririTiaFileIOException(msg);
            resultCode = 1;
            return new ConfirmationResponse(fileId, actionId, resultCode, re);            
        }
        catch(Exception e)
        {
			msg="[executeOpenRequest] error: openFile() unknown failure on fileId=\""+fileId.getPathName()+"\"";
			LOGGER.error(msg);
			re= new PririTiaException(msg);
            resultCode = 1;
            return new ConfirmationResponse(fileId, actionId, resultCode, re);            
        }
		// Only reached after a successful open, with resultCode 0 and no exception.
		return new ConfirmationResponse(fileId, actionId, resultCode, re);
	}

    /**
     * Opens the file (unless it is a directory) and updates its access time.
     * 
     * @return false if the file is a directory, true otherwise
     */
    private boolean openFile(PririTiaFileEntry file, int grantedAccess, boolean explicit)
            throws Exception, IOException
    { 
        assert( file != null );
        
        if ( file.isDirectory() == true ) {
            return false;
        }
        
        try {
            // Opening first and stamping the access time afterwards gives a freshly opened entry a
            // current time, so the sweep in initCleanMapJob does not treat it as idle.
            PririTiaFileUtils.getSingleton().openFile(file, grantedAccess, explicit);
            PririTiaFileUtils.getSingleton().setAccessTime(file, System.currentTimeMillis());
            return true;
        }
        catch ( Exception e ) {
            // Rethrows unchanged; each caller maps the exception type to its own response.
            throw e;
        }
    }
	
	@SuppressWarnings("unchecked")
    private ConfirmationResponse executeCloseRequest(CloseRequest closeRequest) 
    {
		assert (closeRequest != null);
		PririTiaFileEntry pririTiaFile = null;
		String msg;
        Exception re = null;
		FileIdentifier fileId = closeRequest.getFile();
        int resultCode = 0;
		int actionId = closeRequest.getActionID();
        
		try
		{
			if (fileId == null) {
				msg="[executeClose] error: fileId is null";
				LOGGER.error(msg);
                re=new PririTiaFileIOException(msg);
                resultCode = 1;
                return new ConfirmationResponse(fileId, actionId, resultCode, re);
			}
	
			pririTiaFile = (PririTiaFileEntry) openedFileMap.get(fileId);

			if (pririTiaFile == null) {
	            // Leave resultCode set to success.
                return new ConfirmationResponse(fileId, actionId, resultCode);
			}
			else {
			    // The entry leaves the cache before closeFile runs, so even when closing fails the
			    // identifier is no longer tracked and a later request resolves a fresh entry.
			    // Explicit close passes true to closeFile, while the sweep passes false.
			    openedFileMap.remove(fileId);
			    
			    try
			    {
	                // Close the open file.
	                PririTiaFileUtils.getSingleton().closeFile(pririTiaFile, true);
			    }
			    catch(PririTiaFileIOException mnfioe)
			    {
			        // Report the exception posted by closeFile() and 
			        // set the resultCode to failure.
			        resultCode = 1;
	                return new ConfirmationResponse(fileId, actionId, resultCode, mnfioe);
			    }
			}
            
            return new ConfirmationResponse(fileId, actionId, resultCode);
		}
		catch(Exception e)
		{
			// Any other failure is reported as an I/O failure that names the path.
			msg = "[executeClose] error: cannot close file \""+fileId.getPathName()+"\"";
			LOGGER.error(msg);
            resultCode = 1;
            re=new PririTiaFileIOException(msg);
            return new ConfirmationResponse(fileId, actionId, resultCode, re);
		}
	}
	
	/**
	 * Maps the logical path to a real path and creates it together with any missing parents.
	 * File.mkdirs returns false when the directory already exists, so that case is also reported
	 * as a failure.
	 */
	private ConfirmationResponse executeCreateDirectoryRequest(CreateDirectoryRequest createDirectoryRequest) 
    {
		FileIdentifier fileId = createDirectoryRequest.getFile();
		int actionId = createDirectoryRequest.getActionID();
		ConfirmationResponse response;
		String msg=null;
		try
		{
			String filePath = PririTiaFileUtils.getSingleton().getRealPath(fileId.getPathName());

			File file = new File(filePath);
			if(file.mkdirs())
			{
				response = new ConfirmationResponse(fileId,actionId,7,0);
				file=null;
			}
			else
            {
				PririTiaException re=new PririTiaFileIOException("Failed to create directory "+fileId.getPathName());
				response = new ConfirmationResponse(fileId,actionId,1,re);
			}			
		}
        catch(PririTiaException ee)
        {
            LOGGER.error("[executeCreateDirectoryRequest] error :" + ee.getMessage());
            response = new ConfirmationResponse(fileId,actionId,1,ee);
        }
        catch(Exception e)
		{
			msg="[executeCreateDirectoryRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(msg);
			response = new ConfirmationResponse(fileId,actionId,1,re);
		}
		return response;
	}
	
	/**
	 * Fails with PririTiaFileExistsException when anything, file or directory, already exists at
	 * the real path; otherwise it creates an empty file. An IOException from createNewFile lands
	 * in the generic catch and is rewrapped with only its message.
	 */
	private ConfirmationResponse executeCreateFileRequest(CreateFileRequest createFileRequest) 
	{
		FileIdentifier fileId = createFileRequest.getFile();
		int actionId = createFileRequest.getActionID();
		ConfirmationResponse response;
		String msg;
		try
		{	
			String filePath = PririTiaFileUtils.getSingleton().getRealPath(fileId.getPathName());
			File file = new File(filePath);
			if(file.exists())
			{	
                  msg="[executeCreateFileRequest] error:Failed,this \""+fileId.getPathName()
                      + "\" file is exists";
				LOGGER.error(msg);
                            PririTiaException re=new PririTiaFileExistsException(msg);
				response = new ConfirmationResponse(fileId,actionId,1,re);
			}
			else
			{
                file.createNewFile();
                response = new ConfirmationResponse(fileId,actionId,0);
			}
		}
        catch(PririTiaException ee)
        {
            msg = "[executeCreateFileRequest] error :" + ee.getMessage();
            LOGGER.error(msg);
            response = new ConfirmationResponse(fileId,actionId,1,ee);
        }
		catch(Exception e)
		{
			msg="[executeCreateFileRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(e.getMessage());
			response = new ConfirmationResponse(fileId,actionId,1,re);
		}
		return response;
	}
	
    @SuppressWarnings("unchecked")
	private ConfirmationResponse executeDeleteRequest(DeleteRequest deleteRequest) 
    {
		assert(deleteRequest != null);		
		FileIdentifier fileId = deleteRequest.getFile();
		int actionId = deleteRequest.getActionID();
		ConfirmationResponse response;
		String msg;
		try
		{
			PririTiaFileEntry pririTiaFile = getPririTiaFile(fileId);
            
            // Check to see if the file is currently locked. If it is, we
            // can't continue the delete operation.
            if( isJavaFileLockingEnabled() && pririTiaFile.hasLockFile() == true ) {
                msg = "[executeDeleteRequest] error: cannot delete (locked) file="
                    +"\""+fileId.getPathName()+"\"";
                PririTiaException re = new PririTiaAccessDeniedException(msg);
                LOGGER.warn(msg);
                response = new ConfirmationResponse(fileId,actionId,deleteRequest.getFileActionType(),1,re);
            }
            else {
                PririTiaFileUtils.getSingleton().delete(pririTiaFile);
                
                // Remove from map openedFileMap file if it is cached.
    			openedFileMap.remove(fileId);
    			response = new ConfirmationResponse(fileId,actionId,deleteRequest.getFileActionType(),0);
            }
		}
		catch(PririTiaFileNotFoundException fe)
		{
			// A file that does not exist counts as deleted.
			response = new ConfirmationResponse(fileId,actionId,deleteRequest.getFileActionType(),0);
		}
		catch(PririTiaException ee)
		{
			LOGGER.error("[executeDeleteRequest] error :" + ee.getMessage());
			response = new ConfirmationResponse(fileId,actionId,1,ee);
		}
		catch(Exception e)
		{
			msg="[executeDeleteRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(msg);
			response = new ConfirmationResponse(fileId,actionId,1,re);
		}
		return response;
	}
	
	/**
	 * Rejects directories before flushing; files are flushed through their cached or newly created
	 * entry, which is not opened here.
	 */
	private ConfirmationResponse executeFlushFileRequest(FlushFileRequest flushFileRequest) 
    {
		FileIdentifier fileId = flushFileRequest.getFile();
		int actionId = flushFileRequest.getActionID();
		ConfirmationResponse response = null;
		String msg;
		try
		{
			PririTiaFileEntry pririTiaFile = getPririTiaFile(fileId);
			if(pririTiaFile.isDirectory()){
				PririTiaFileIOException pririTiaFileException = new PririTiaFileIOException("Can't flush a folder.");
				return new ConfirmationResponse(fileId, actionId, 1, pririTiaFileException);
			}
            PririTiaFileUtils.getSingleton().flush(pririTiaFile);
			response = new ConfirmationResponse(fileId,actionId,0);
		}
		catch(PririTiaException ee)
		{
			LOGGER.error("[executeFlushFileRequest] error :" + ee.getMessage());
			response = new ConfirmationResponse(fileId,actionId,1,ee);
		}
		catch(Exception e)
		{
			msg="[executeFlushFileRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(msg);
			response = new ConfirmationResponse(fileId,actionId,1,re);
		}
		return response;
	}
	
	/**
	 * The path "/" is answered from the registered root names without touching disk. Any other
	 * path is listed through getChildren, which receives the request's index, maximum count, info
	 * options and pattern, and each child becomes a GetFileInfoResponse filled by getFileInfo.
	 */
	private GetChildListResponse executeGetChildListRequest(GetChildListRequest getChildListRequest) 
    {
		assert (getChildListRequest != null);
		FileIdentifier fileId=getChildListRequest.getFile();
		SessionIdentifier session=fileId.getSession();
		
		assert(fileId!=null);
		GetChildListResponse response = null;
		int actionId = getChildListRequest.getActionID();
		List fileInfoResponseList = new ArrayList();
		String msg;
		try
		{
			// The root path lists the configured root folders.
			if("/".equals(fileId.getPathName()))
			{
				fileInfoResponseList = getRootPririTiaFiles(session,actionId);
			}
			else
			{
				PririTiaFileEntry pririTiaFile = getPririTiaFile(fileId);
				
				List fileList = PririTiaFileUtils.getSingleton().getChildren(pririTiaFile,
					getChildListRequest.getIndex(),
					getChildListRequest.getMaxCount(), 
					getChildListRequest.getFileInfo(),
					getChildListRequest.getPattern()
                    );
				
				assert(fileList != null);
				
				for(int i=0,size=fileList.size();i<size;i++)
				{
					// A child whose info cannot be read is logged and left out, so one bad entry
					// shortens the list instead of failing the whole request.
					try
					{
						PririTiaFileEntry file = (PririTiaFileEntry)fileList.get(i);
						// Child identifiers reuse the request's session, so the authorization
						// check inside getFileInfo runs for the same user against each child's own
						// path.
						FileIdentifier childFileIdentifier = new FileIdentifier(session,
							PririTiaFileUtils.getSingleton().getPath(file), null);
						GetFileInfoResponse fileInfoResponse = new GetFileInfoResponse(childFileIdentifier,actionId,null,0);
						getFileInfo(file,getChildListRequest.getFileInfo(),fileInfoResponse);
						fileInfoResponseList.add(fileInfoResponse);
					}
	                catch(PririTiaException ee)
	                {
	                    msg="[executeGetChildListRequest] error:"+ee.getMessage();
	                    LOGGER.error(msg);
	                }
				}
			}
			response=new GetChildListResponse(fileId,actionId,fileInfoResponseList,0);
		}
		catch(PririTiaException ee)
		{
			LOGGER.error("[executeGetChildListRequest] error :" + ee.getMessage());
			// Failures return an empty list, never a partial one.
			response = new GetChildListResponse(fileId,actionId, new ArrayList(0),1,ee);
		}
		catch(Exception e)
		{
			msg="[executeGetChildListRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(msg);
			response = new GetChildListResponse(fileId,actionId, new ArrayList(0),1,re);
		}
		return response;
	}
	
	/**
	 * This method is called by service side, and replys a GetFileDataResponse to the client side.
	 * */
	private GetFileDataResponse executeGetFileDataRequest(GetFileDataRequest getFileDataRequest) 
	{
		GetFileDataResponse response = null;
		FileIdentifier fileId = getFileDataRequest.getFile();
		int actionId = getFileDataRequest.getActionID();
		String msg;
		PririTiaFileEntry pririTiaFile;
		try
		{
			pririTiaFile = getPririTiaFile(fileId);			
            
            // Opens implicitly with access 1, and the entry stays open until a close request or
            // the sweep closes it once idle. For a directory openFile does nothing, and the check
            // below rejects the read.
            openFile(pririTiaFile, 1, false);
			if(pririTiaFile.isDirectory())
            {
				PririTiaFileIOException fileIOExcption = new PririTiaAccessDeniedException("Can't read a folder.");
				return new GetFileDataResponse(fileId, actionId, null, 0, 0, 1, fileIOExcption);				
			}
			long offset = getFileDataRequest.getFileOffset();
			FileHash currentHash = getFileDataRequest.getCurrentHash();
			int size = getFileDataRequest.getSize();
			// A negative size is rejected before any buffer is allocated.
			if(size<0){
				msg="[executeGetFileDataRequest] error: negative size ("+size+")";
				response = new GetFileDataResponse(fileId, actionId, null, 0, 0, 1, new PririTiaException(msg));
				LOGGER.error(msg);
				return response;
			}
			// The buffer is sized to what the file can still supply. available is the file size
			// minus the offset, with a negative offset counted as 0, and readLength is the smaller
			// of the requested size and available, never below 0. Example: with a file size of
			// 100, offset 90 and request 50, available is 10 and readLength is 10; with offset
			// 150, available is -50 and readLength is 0.
			long available = PririTiaFileUtils.getSingleton().getSize(pririTiaFile) - Math.max(0L, offset);
			int readLength = (int) Math.max(0L, Math.min((long) size, available));
			byte[] responseData = new byte[readLength];
			int readSize=PririTiaFileUtils.getSingleton().basicRead(pririTiaFile, offset, readLength, responseData, 0, currentHash);
			// A non-positive read count sends null data instead of an empty buffer; the response
			// still reports readSize and the requested offset.
			if(readSize<=0) responseData=null;
			// Refreshing the access time keeps the implicitly opened entry from being swept while
			// reads continue.
			PririTiaFileUtils.getSingleton().setAccessTime(pririTiaFile, System.currentTimeMillis());
			response = new GetFileDataResponse(fileId, actionId, responseData, offset, readSize, 0);
		}
		catch(PririTiaException ee)
		{
			LOGGER.error("[executeGetChildListRequest] error :" + ee.getMessage());
			response = new GetFileDataResponse(fileId, actionId, null, 0, 0, 1, ee);
		}
		catch(Exception e)
		{
			msg="[executeGetFileDataRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(msg);
			response = new GetFileDataResponse(fileId,actionId,null,0,0,1,re);
		}
		return response;
	}
	
	/**
	 * This method is called by service side, and replys a GetFileInfoResponse to the client side.
	 * */
	private GetFileInfoResponse executeGetFileInfoRequest(GetFileInfoRequest getFileInfoRequest) 
	{
	    // Builds a new entry from the path on every call instead of going through getPririTiaFile,
	    // so info requests never read from or add to openedFileMap. The response stays null if the
	    // action type is neither info type, a case the dispatcher never passes in.
	    GetFileInfoResponse response = null;
	    FileIdentifier fileId = getFileInfoRequest.getFile();
	    int actionId = getFileInfoRequest.getActionID();
	    PririTiaFileEntry pririTiaFile = null;
	    String msg;

	    try
	    {
	        pririTiaFile = PririTiaFileUtils.getSingleton().createPririTiaFile(fileId.getPathName());

	        if (getFileInfoRequest.getFileActionType() == FileActionType.GETFILEINFOREQUEST_TYPE) {

	            response = new GetFileInfoResponse(fileId, actionId,new Hashtable(), 0);
                // Both branches fill the common fields with the same option value 20 before the
                // disk branch adds its extras.
                getFileInfo(pririTiaFile,(short) 20, response);
	        }
	        else if (getFileInfoRequest.getFileActionType() == FileActionType.GETDISKINFOREQUEST_TYPE) {

	            response = new GetDiskInfoResponse(fileId, actionId, new Hashtable(), 0);
                getFileInfo( pririTiaFile, (short) 20, response);
                                    
                // The disk fields go into the response's own name-value map, so they travel
                // alongside the file fields filled above.
                Map diskInfo = response.getNameValuePairs();
                           
                String pathName = pririTiaFile.getRealPath();
                DiskSizeInfo diskSizeInfo =PririTiaFileUtils.getSingleton().getDiskSizeInfo(pathName);
                
                diskInfo.put("diskTotalSize", String.valueOf(diskSizeInfo.totalBytes));
                diskInfo.put("diskFreeSize", String.valueOf(diskSizeInfo.freeBytes));
                // Block size and blocks per unit are fixed values; only the total and free bytes
                // come from getDiskSizeInfo.
                diskInfo.put("diskSizePerBlock", String.valueOf(4096));
                diskInfo.put("diskBlocksPerUnit", String.valueOf(1));
            }
	    }
	    catch(PririTiaException ee)
		{
			LOGGER.error("[executeGetFileInfoRequest] error :" + ee.getMessage());
			response = new GetFileInfoResponse(fileId,actionId,null,1,ee);
			return response;
		}
		catch(Exception e)
		{
			msg = "[executeGetFileInfoRequest] unknown error :"+e.getMessage();
			LOGGER.error(msg);
			PririTiaException re=new PririTiaException(msg);
			response = new GetFileInfoResponse(fileId, actionId, null, 1, re);
		}
		return response;
    }
	
	/**
	 * Refuses to move a file that has a lock file while locking is enabled; otherwise it moves the
	 * file to the request's new path name. Every response here, success or failure, includes the
	 * action type.
	 */
	private ConfirmationResponse executeMoveRequest(MoveRequest moveRequest)
    {
		assert(moveRequest!=null);		
		FileIdentifier fileId = moveRequest.getFile();
		int actionId = moveRequest.getActionID();
		ConfirmationResponse response;
		String msg;
		try
		{
			PririTiaFileEntry pririTiaFile=getPririTiaFile(fileId);
            
            if( isJavaFileLockingEnabled() && pririTiaFile.hasLockFile() == true ) {
                msg = "[executeMoveRequest] error: cannot move (locked) file="
                    +"\""+fileId.getPathName()+"\"";
                PririTiaException re = new PririTiaAccessDeniedException(msg);                     
                LOGGER.warn(msg);
                response = new ConfirmationResponse(fileId,actionId,
                    moveRequest.getFileActionType(),1,re);                                
            }
            else {
                PririTiaFileUtils.getSingleton().move(pririTiaFile, moveRequest.getNewPathName());
    			response = new ConfirmationResponse(fileId,actionId,moveRequest.getFileActionType(),0);
            }			
		}
		catch(PririTiaException ee)
		{
			LOGGER.error("[executeMoveRequest] error :" + ee.getMessage());
			response = new ConfirmationResponse(fileId,actionId,moveRequest.getFileActionType(),1,ee);
		}
		catch(Exception e)
		{
			msg="[executeMoveRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(msg);
			response = new ConfirmationResponse(fileId,actionId,moveRequest.getFileActionType(),1,re);
		}
		return response;
	}
	
	/**
	 * This method is called by service side, and replys a ConfirmationResponse to the client side.
	 * */
	private ConfirmationResponse executeSetFileDataRequest(SetFileDataRequest setFileDataRequest) 
    {
		ConfirmationResponse response = null;
		FileIdentifier fileId = setFileDataRequest.getFile();		
		int actionId = setFileDataRequest.getActionID();
		String msg;
		try
		{
			PririTiaFileEntry pririTiaFile = getPririTiaFile(fileId);

			// Directories are rejected before any open or write happens.
			if(pririTiaFile.isDirectory())
			{
				PririTiaException fileIOExcption = new PririTiaAccessDeniedException("Can't write to a folder");
				return new ConfirmationResponse(fileId, actionId, 1, fileIOExcption);
			}
			
			// Locking the entry makes the open, the write and the access-time update one step per
			// entry. Because getPririTiaFile hands out the single cached instance per identifier,
			// concurrent writes to the same file run one after another.
			synchronized(pririTiaFile) {
				// Passes access 3, the same value verifyOpenRequestAuthorities refuses for
				// read-only files; the open is implicit, so the sweep may close the file once it
				// is idle.
				openFile(pririTiaFile, 3, false);

				PririTiaFileUtils.getSingleton().basicWrite(pririTiaFile,
					setFileDataRequest.getFileOffset(),
					setFileDataRequest.getSize(),
					setFileDataRequest.getDataBuffer(),
					setFileDataRequest.getBufferOffset(),
					setFileDataRequest.getCurrentHash());
	            
	            // Update access time for the file in the mio file list.
	            PririTiaFileUtils.getSingleton().setAccessTime(pririTiaFile, System.currentTimeMillis());
			}

			response = new ConfirmationResponse(fileId,actionId,0);
		}
		catch(PririTiaException ee)
		{
			LOGGER.error("[executeSetFileDataRequest] error :" + ee.getMessage());
			response = new ConfirmationResponse(fileId,actionId,1,ee);
		}
		catch(Exception e)
		{
			msg="[executeSetFileDataRequest] unknown error :" + e.getMessage();
			LOGGER.error(msg);
			PririTiaException re= new PririTiaException(msg);
			response = new ConfirmationResponse(fileId,actionId,1,re);
		}
		return response;
	}
	
    /**
     * This method is called by service side, and replys a ConfirmationResponse to the client side.
     */
    private ConfirmationResponse executeSetFileInfoRequest(SetFileInfoRequest request)
    {
        // Casts each element of the name set to Map.Entry and applies it by name. Attributes and
        // times are written back once, after the loop, so every name is applied before the file
        // changes. A null set succeeds without touching the file. An element of another type fails
        // the request through the generic catch, after the earlier names have already been passed
        // to setFileInfo.
        FileIdentifier fileId=request.getFile();
        int actionId=request.getActionID();
        ConfirmationResponse response;
        String msg;
        try
        {
            PririTiaFileEntry pririTiaFile=getPririTiaFile(fileId);          

            Set nameSet = request.getNameSet();

            if (nameSet != null)
            {
                Iterator itr = nameSet.iterator();

                while (itr.hasNext())
                {
                    Map.Entry entry = (Map.Entry)itr.next();

                    String name = (String)entry.getKey();
                    String value = (String)entry.getValue();

                    PririTiaFileUtils.getSingleton().setFileInfo(pririTiaFile, name, value);
                }

                pririTiaFile.setFileAttributes();
                pririTiaFile.setFileTime();
            }

            response = new ConfirmationResponse(fileId, actionId, 0);

        }
        catch(PririTiaException ee)
        {
            LOGGER.error("[executeSetFileInfoRequest] error :" + ee.getMessage());
            response = new ConfirmationResponse(fileId, actionId, 1,ee);
        }
        catch(Exception e)
        {
            msg="[executeSetFileInfoRequest] unknown error :" + e.getMessage();
            LOGGER.error(msg);
             PririTiaException re= new PririTiaException(msg);
            response = new ConfirmationResponse(fileId, actionId, 1, re);
        }
        return response;
    }
    
    /**
     * This method is called by service side, and replys a ConfirmationResponse to the client side.
     */
	private ConfirmationResponse executeTruncateFileRequest(TruncateFileRequest request)
	{
		FileIdentifier fileId = null;
		fileId = request.getFile();
		int actionId = request.getActionID();
		ConfirmationResponse response;
		String msg;
		try
		{
			PririTiaFileEntry file = getPririTiaFile(fileId);
			// Opens implicitly with access 3 before the directory check; openFile does nothing for
			// directories, so the check still rejects them before truncate runs.
			openFile(file, 3, false);
			if(file.isDirectory()){
				PririTiaException fileIOExcption = new PririTiaException("Can't truncate a folder");
				return new ConfirmationResponse(fileId, actionId, 1, fileIOExcption);
			}
            
            // Do a real truncation on the file.
            PririTiaFileUtils.getSingleton().truncate(file, request.getSize());
            response = new ConfirmationResponse(fileId, actionId, 0);
		}
		catch(PririTiaException ee)
		{
			LOGGER.error("[executeTruncateFileRequest] error :" + ee.getMessage());
			response = new ConfirmationResponse(fileId, actionId, 1,ee);
		}
		catch(Exception e)
		{
			msg = "[executeTruncateFileRequest] unknown error :"+e.getMessage();
			LOGGER.error(msg);
            PririTiaException re = new PririTiaException(msg);
			response = new ConfirmationResponse(fileId, actionId, 1,re);
		}

		return response;
	}
	
    /**
     * Checks to see if file locking is enabled.
     */
    public boolean isJavaFileLockingEnabled() {
        return javaFileLockingEnabled;
    }

    /**
     * Sets the value of the javaFileLockingEnabled flag. It is enabled by
     * default.
     */
    public void setJavaFileLockingEnabled(boolean enable) {
        javaFileLockingEnabled = enable;
    }
    
    /**
     * This method will process the incoming lock request. It will begin by
     * validating the request, and by determining if it can be actioned. It
     * will then apply the requested lock or unlock. Exceptions are caught
     * and returned to the requester.
     */
    private LockResponse executeLockRequest( LockRequest mioLockRequest )
    { 
        int actionId = mioLockRequest.getActionID();
        FileIdentifier fileId = mioLockRequest.getFile(); 
        int lockType = mioLockRequest.getLockType();
        long fileOffset = mioLockRequest.getFileOffset();
        long size = mioLockRequest.getSize();
        // newType reports the lock held after the request; it stays 0 on every failure and after
        // an unlock.
        int newType = 0;
        
        if(isJavaFileLockingEnabled()== false){
        	PririTiaFileIOException re= new PririTiaFileIOException("[executeLockRequest] error: locking not enabled" );
        	LOGGER .error(re.getMessage());
        	return new LockResponse(fileId, actionId, fileOffset, size, newType, 1,re );
        }
        // Lock type 0 succeeds at once, without resolving the file or touching any lock.
        if(lockType == 0 ) {
            return new LockResponse(fileId, actionId, fileOffset, size, newType, 0 );
        }
        
        try
        {
            PririTiaFileEntry file = getPririTiaFile( mioLockRequest.getFile() );
          
            // Do some checks first:
            //   - can only lock files
            //   - file needs to be explicitly opened
    
            if ( file.isDirectory() == true ) {
                PririTiaFileIOException re= new PririTiaFileIOException( 
                    new StringBuffer().append("Can not lock directory \"").
                    append(fileId.getPathName()).append("\"").toString() );
                LOGGER.error("[executeLockRequest] error:" + re.getMessage());
                    return new LockResponse(fileId, actionId, 
                        fileOffset, size, newType, 
                        1,re );
            }
            else if ( file.isExplicitOpen() == false ) {
                PririTiaFileIOException re= new PririTiaFileIOException( 
                    new StringBuffer().append("Can not lock a impliedly opened file ").
                    append("\"").append(fileId.getPathName()).append("\"").toString() );
                LOGGER.error("[executeLockRequest] error:" + re.getMessage());
                return new LockResponse(fileId, actionId, 
                    fileOffset, size, newType, 
                    1,re );
            }
            
            // Types 1 and 2 are passed to lockFile unchanged, together with the requested offset
            // and size; type 3 releases that same offset and size.
            if ( lockType == 1 ) { // shared
                PririTiaFileUtils.getSingleton().lockFile( file, 
                    1, fileOffset, size);
                newType = 1;
            }
            else if ( lockType == 2 ) { // exclusive
                PririTiaFileUtils.getSingleton().lockFile( file, 
                    2, fileOffset, size);
                newType = 2;
            }
            else if ( mioLockRequest.getLockType() == 3 ) { // unlock

                PririTiaFileUtils.getSingleton().unlockFile(
                    file, fileOffset, size );
                newType = 0;
            }
            else {
                PririTiaFileIOException re= new PririTiaFileIOException( 
                    new StringBuffer().append("Unsupported lock type on file \"").
                    append(fileId.getPathName()).append("\"").toString() );
                LOGGER.error("[executeLockRequest] error:" + re.getMessage());
                        return new LockResponse(fileId, actionId, fileOffset, size, newType,
                            1,re );
            }
            
            // Success echoes the requested offset and size with the new lock type.
            return new LockResponse(fileId, actionId, fileOffset, size, newType, 0 );
        }

        catch(PririTiaException ee)
		{
			LOGGER.error("[executeLockRequest] error :" + ee.getMessage());
			return new LockResponse(fileId, actionId, fileOffset, size, newType,1,ee);
		}
		catch(Exception e)
		{
			String msg = "[executeLockRequest] unknown error :"+e.getMessage();
			LOGGER.error(msg);
			PririTiaException re=new PririTiaException(msg);
			return new LockResponse(fileId, actionId, fileOffset, size, newType,1,re);
		}
    }
	  
	/**
	 * Treats every file as writable when the node authorization agent has no root data object.
	 * Otherwise it takes the device id from the path component at index 0 and the user from the
	 * session's participant. The file counts as read-only when the authorization cache denies that
	 * user and device for code 11.
	 */
	private static boolean isReadOnly(FileIdentifier fileIdentifier) 
    {
		if (CommunicationFactory.getSingleton().
                getNodeAuthorizationAgentSingleton().getRootDataObject() == null)
			return false;
		
		SessionIdentifier session = fileIdentifier.getSession();
		
		long deviceItemId =com.priritia.fileSystem.integration. 
            ParticipantSessions.getDeviceItemID(Common.getPathComponentFromFileId(fileIdentifier, 0));
		
        long userId = CommunicationUtility.getUserItemId(com.priritia.
                fileSystem.integration.ParticipantSessions.getParticipant(session));
		
		return !AuthorizationCache.getSingleton().isAuthorized(userId, deviceItemId, 
			11);
	}
	
	private void getFileInfo(PririTiaFileEntry file,
                             short fileInfoOptions,
                             GetFileInfoResponse fileInfoResponse) throws PririTiaException
    {
		// Authorization is checked against the identifier held in the response, not the entry, so
		// callers must build the response with the identifier whose path and session should be
		// judged.
		boolean readOnlyFlag = isReadOnly(fileInfoResponse.getFile());

		int fileAttr=NativeFileHelper.getNativeFileUtilityImplementation().getFileAttributes(file.getRealPath());
		boolean isDirectory = file.isDirectory();
		fileInfoResponse.setDirectory(isDirectory);
		fileInfoResponse.setSize(PririTiaFileUtils.getSingleton().getSize(file));
		fileInfoResponse.setCreatedTime(PririTiaFileUtils.getSingleton().getCreatedTime(file));
		fileInfoResponse.setAccessTime(PririTiaFileUtils.getSingleton().getAccessTime(file));

		fileInfoResponse.setModifiedTime(PririTiaFileUtils.getSingleton().getModifiedTime(file));
		// Either source makes the file read-only: the authorization result or the native read-only
		// attribute.
		fileInfoResponse.setReadOnly(readOnlyFlag || NativeFileHelper.isReadOnly(fileAttr));
		fileInfoResponse.setHidden(NativeFileHelper.isHidden(fileAttr));
		fileInfoResponse.setArchive(NativeFileHelper.isArchive(fileAttr));
		fileInfoResponse.setSystem(NativeFileHelper.isSystem(fileAttr));
		// Child count is set only for directories; for files the response keeps whatever it was
		// built with.
		if(isDirectory)
			fileInfoResponse.setChildCount(PririTiaFileUtils.getSingleton().getChildCount(file));
	}
	
	/**
	 * Returns the cached entry when one is present; otherwise it creates one and stamps its access
	 * time. Directories are returned without caching, so each lookup of a directory builds a new
	 * entry. For files, putIfAbsent settles races: when two threads create entries for the same
	 * identifier, both end up with the one stored first, which keeps synchronization and
	 * open/close bookkeeping on a single object.
	 */
	private PririTiaFileEntry getPririTiaFile(FileIdentifier fileId) throws PririTiaFileIOException 
    {
		assert(fileId!=null);		
		PririTiaFileEntry pririTiaFile = (PririTiaFileEntry) openedFileMap.get(fileId);

		if(pririTiaFile == null)
        {
			pririTiaFile = PririTiaFileUtils.getSingleton().createPririTiaFile(fileId.getPathName());
	        // The fresh access time gives a new entry a full timeout period before the sweep
	        // considers it idle.
	        pririTiaFile.setAccessTime(System.currentTimeMillis());

	        if(pririTiaFile.isDirectory() == false ) {
                // Only files are cached; keep the instance that was cached first.
                PririTiaFileEntry temp = (PririTiaFileEntry) openedFileMap.putIfAbsent(fileId, pririTiaFile);
                if ( temp != null ) {
                    pririTiaFile = temp;
                }
	        }
		}
		return pririTiaFile;
    }
	
	/**
	 * Each root name becomes the path "/" plus the name, so "docs" gives "/docs". Its response is
	 * marked as a directory, and no other fields are filled. A null root set or null session gives
	 * an empty list.
	 */
	private List getRootPririTiaFiles(SessionIdentifier session, int actionId)
	{
		Set rootNames= VolumeMappingRegistry.getInstance().getRootFileSet();
		List rootPririTiaFiles =  new ArrayList();
		if(rootNames==null || session==null) return rootPririTiaFiles; 
		Iterator it= rootNames.iterator();
		while(it.hasNext())
		{
			FileIdentifier fileId=new FileIdentifier(session,new StringBuffer().append("/").append(it.next()).toString(), null);
			GetFileInfoResponse fileInfoResponse=new GetFileInfoResponse(fileId,actionId,null,0);
			fileInfoResponse.setDirectory(true);
			rootPririTiaFiles.add(fileInfoResponse);
		}
		return rootPririTiaFiles;
	}
  
	/**
     * This function will initialize a simple job that runs every ten seconds
     * and closes implicitly opened files that have not been accessed within
     * the configured auto-close period.
     */
    private void initCleanMapJob() 
	{	
        Runnable task = new Runnable() {
            public void run() {
                try{
                    // Default timeout is ten seconds.
                    final long TIMEOUT = ResourceUtilities.getResourceLong(
                        "priritia4", "FileAutoClosePeriod", 10000 );
                    
                    final Iterator itr = openedFileMap.entrySet().iterator();
                    while( itr.hasNext() == true ) {
                        Map.Entry entry = (Map.Entry)itr.next();
                        PririTiaFileEntry pririTiaFile = (PririTiaFileEntry)entry.getValue();
                        
                        // determine if we can remove the file form the list
                        // we can remove it if explicitOpen == 0 and it's timed out
                        if ( (System.currentTimeMillis() - pririTiaFile.getAccessTime()) >= TIMEOUT ) {
                            if ( pririTiaFile.getExplicitOpen() == 0 ) {
                                try {
                                    // Removal only follows a successful close; if closeFile
                                    // throws, the entry stays cached and is tried again on the
                                    // next run.
                                    PririTiaFileUtils.getSingleton().closeFile(pririTiaFile,false);
                                    openedFileMap.remove(entry.getKey());
                                    LOGGER.info("PririTiaFile Timer remove this FileIdentifier :"+entry.getKey());
                                }
                                catch(PririTiaFileIOException mifite){
                                    LOGGER.error(mifite);
                                }
                            }
                        }
                    }
                } 
                catch ( Exception e ) {
                    // Catching everything keeps an error in one run from escaping the task into
                    // the scheduler.
                    LOGGER.error("[PririTiaFileTask] run error:",e);
                }
            }
        };
        
        WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate( 
            1, task, 1000, 10000);    
    }
        
    /**
     * Returns the live map, not a copy, so callers see and can change the same entries that the
     * handlers and the sweep use.
     */
    ConcurrentHashMap getOpenedFileMap() {
        return openedFileMap;
    }
}
