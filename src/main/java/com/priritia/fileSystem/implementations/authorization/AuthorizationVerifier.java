package com.priritia.fileSystem.implementations.authorization;

import com.priritia.communication.authorization.AuthorizationCache;
import com.priritia.communication.authorization.Authorizer;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.exception.PririTiaAccessDeniedException;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileStatusResponse;
import com.priritia.fileSystem.priritiaFileAction.LockRequest;
import com.priritia.fileSystem.priritiaFileAction.LockResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Implementation of FileSystemInterface that checks authorization. <li> Sends the file actions
 * it is given on to its supplier once they are authorized. <li>
 * Receives responses from the supplier and sends them to the listeners. Uses Observer
 * to listen to its supplier.
 */
public final class AuthorizationVerifier implements FileSystemInterface, FileActionListener {

	private static Logger log =
		LoggerFactory.getLogger(AuthorizationVerifier.class);
	    private static Authorizer authorizationCache = AuthorizationCache.getSingleton();
    private FileSystemInterface supplier;
    private List listeners = Collections.synchronizedList(new ArrayList(4));
    private static final int RESULT_FAILURE = 1;
    /**
     * The same exception object goes into every denial response this verifier builds, so its stack
     * trace shows where the verifier was made, not where access was refused.
     */
    private Exception accessDeniedException =
		new PririTiaAccessDeniedException("Denied by AuthorizationVerifier");
    /**
     * Sets up the object to send fileactions to the supplier
     * and listen to the supplier.
     * @param supplier FileSystemInterface that we listen to and send file actions.
     */
    public AuthorizationVerifier(FileSystemInterface supplier) {
        this.supplier = supplier;
        // After this, responses from the supplier reach receiveFileActions and are passed on to
        // this object's own listeners.
        supplier.addFileActionListener(this);
    }
    /**
     * Add an i to the list that will be notified of
     * file actions.
     * @param fileManager the i to be added.
     */
    public void addFileActionListener(FileActionListener fileManager) {
        this.listeners.add(fileManager);
    }
    /**
     * Remove an i from the list so that it won't be
     * notified of file actions.
     * @param fileManager The i to remove.
     */
    public void removeFileActionListener(FileActionListener fileManager) {
        // The list accepts duplicates, so a listener added twice is removed only once and is still
        // notified.
        if (listeners.contains(fileManager))
            listeners.remove(fileManager);
    }
    /**
     * Sends all the actions to the supplier of this
     * i. Will verify the authorization of each priritia file action.
     * If an action is not authorized then access denied responses
     * will be generated for all actions and sent to the listeners.
     * @param actions A list of PririTiaFileActions to send.
     */
    public void sendFileActions(List actions) {
        // One refused action refuses the whole batch, and none of it reaches the supplier. An
        // empty list passes through to the supplier unchanged.
        for (int i = 0; i < actions.size(); ++i) {
            PririTiaFileAction action = (PririTiaFileAction) actions.get(i);
            
            if (!verifyAuthorization(action)) {
				log.info("Authorization Error: " + action);
                List response = generateDeniedResponse(actions);
                // Denials are delivered on the calling thread before this method returns, through
                // the same path as supplier responses.
                receiveFileActions(response);
                return;
            }
        }
        supplier.sendFileActions(actions);
    }
    // Builds a failure response carrying the access denied exception for every action.
    private List generateDeniedResponse(List actions) {
        List result = new ArrayList();
        int size = actions.size();
        for (int i = 0; i < size; ++i) {
            AbstractResponse response = null;
            
            // Elements after the first refused action have not yet been cast, so non-action
            // elements are skipped here. The result can be shorter than the request list.
            Object next = actions.get(i);
            if (next instanceof PririTiaFileAction) {
                PririTiaFileAction action = (PririTiaFileAction) next;
	            // Each response keeps the request's file and action ID so listeners can pair it
	            // with its request.
	            if (action.getFileActionType() == FileActionType.GETCHILDLISTREQUEST_TYPE) {
	                response = new GetChildListResponse(action.getFile(), action.getActionID(), new ArrayList(),
						RESULT_FAILURE, accessDeniedException);
	            } else if (action.getFileActionType() == FileActionType.GETFILEINFOREQUEST_TYPE) {
	                response = new GetFileInfoResponse(action.getFile(), action.getActionID(), new Hashtable(),
						RESULT_FAILURE, accessDeniedException);
	            } else if (action.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE) {
	                // This relies on type code 15 arriving only on GetFileDataRequest, and type
	                // code 29 only on LockRequest. Anything else throws ClassCastException.
	                GetFileDataRequest dataRequest= (GetFileDataRequest) action;
	                // No data is returned, but the requested offset and size are echoed back.
	                response = new GetFileDataResponse(action.getFile(), action.getActionID(),  new byte[0],
	                        dataRequest.getFileOffset(), dataRequest.getSize(), RESULT_FAILURE, accessDeniedException);
	            } else if (action.getFileActionType() == FileActionType.GETDISKINFOREQUEST_TYPE) {
	                response = new GetDiskInfoResponse(action.getFile(), action.getActionID(), new Hashtable(), RESULT_FAILURE, accessDeniedException);
	            } else if (action.getFileActionType() == FileActionType.LOCKREQUEST_TYPE) {
	                LockRequest lockRequest = (LockRequest) action;
	                response = new LockResponse(action.getFile(), action.getActionID(),
	                        lockRequest.getFileOffset(), lockRequest.getSize(), lockRequest.getLockType(),RESULT_FAILURE, accessDeniedException);
	            } else if (action.getFileActionType() == FileActionType.GETFILESTATUSREQUEST_TYPE) {
	                response = new GetFileStatusResponse(action.getFile(), action.getActionID(), RESULT_FAILURE, accessDeniedException);
	            } else {
	                response = new ConfirmationResponse(action.getFile(), action.getActionID(), RESULT_FAILURE, accessDeniedException);
	            }
                result.add(response);
            }
        }
        return result;
    }
    
    // Checks that the session's user holds permission 10 (reading) or 11 (writing)
    // on the device the file belongs to.
    private static final boolean verifyAuthorization(final PririTiaFileAction action) {
    	FileIdentifier file = action.getFile();
    	
    	final boolean isWritable;
    	if(action.getFileActionType() == FileActionType.OPENREQUEST_TYPE) {
    		// For open requests the granted access decides the level. For example, 1 asks for 10,
    		// while 2 or more asks for 11.
    		isWritable = ((OpenRequest)action).getGrantedAccess() >= 2;
    	} else {
    		isWritable = action.updatesFileSystem();
    	}
    	
    	// The file must carry a session. A null session or session name fails here, before any
    	// authorization check.
    	final long userItemID = CommunicationUtility.getUserItemId(file.getSession().getSessionName());
    	final String participant = com.priritia.fileSystem.integration.ParticipantSessions.getParticipant(file);
    	final long deviceItemID = com.priritia.fileSystem.integration.ParticipantSessions.getDeviceItemID(participant);
    	final int permissionLevel = isWritable ? 11
    			: 10; 
    			
		// The cache is static, so every verifier consults the same Authorizer.
		return authorizationCache.isAuthorized(userItemID, deviceItemID,
				permissionLevel);
    }
    /**
     * Receive the responses and send all of them to
     * the other listeners.
     * @param actions The responses to send.
     */
    public void receiveFileActions(List actions) {
        sendToAllListeners(actions);
    }
    private void sendToAllListeners(List actions) {
        for (int i = 0; i < listeners.size(); ++i) {
            FileActionListener listener = (FileActionListener) listeners.get(i);
            // Every listener receives the same list object.
            listener.receiveFileActions(actions);
        }
    }
	/**
	 * A null argument is ignored and the current cache stays. The change affects all instances.
	 */
	static void setAuthorizationCache(Authorizer authorizationCache) {
		if(null != authorizationCache) {
			AuthorizationVerifier.authorizationCache = authorizationCache;
		}
	}
}
