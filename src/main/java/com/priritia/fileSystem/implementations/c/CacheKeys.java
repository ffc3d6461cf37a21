/*
 * Builds Long cache keys for file actions by joining a normalized action type, the session user
 * name and the path into a string and hashing it. Request and response types map to the same
 * response type, so a request finds the response cached for it. File data actions instead key on
 * path plus offset and block size. The static fixed block size, when nonzero, replaces each
 * action's own size, so it must be set before keys are made for keys to match.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

public class CacheKeys {

    /**
     * Zero means each file data key uses the size carried by its action.
     */
    private static int fixedFileBlockSize = 0;

    public static Long makeKey(PririTiaFileAction fileAction) {
        assert fileAction.getFile() != null && fileAction.getFile().getPathName() != null;
        FileIdentifier fileId = fileAction.getFile();
        // File data actions take the offset-and-size key so that different blocks of one file get
        // different keys.
        if (fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE ||
            fileAction.getFileActionType() == FileActionType.GETFILEDATARESPONSE_TYPE) {
            return getFileDataKey(fileAction);
        }
        String lKey =
            getResponseActionType(fileAction.getFileActionType()) + "_" + fileId.getSession().getUserName() + "_" +
            fileId.getPathName();
        // The int hash of the joined string is boxed as the key.
        return new Long(lKey.hashCode());
    }
    
    public static Long makeKey(int actionType, FileIdentifier fileId) {
        String lKey =
            getResponseActionType(actionType) + "_" + fileId.getSession().getUserName() + "_" +
            fileId.getPathName();
        return new Long(lKey.hashCode());
    }

    public static void setFixedFileBlockSize(int size) {
        CacheKeys.fixedFileBlockSize = size;
    }

    /**
     * Example: a request at offset 4096 with size 512 keys on "_4096_512" when the fixed size is
     * 0, and on "_4096_8192" when it is 8192. An action of neither class keeps offset 0.
     */
    protected static Long getFileDataKey(PririTiaFileAction fileAction) {
        long offset = 0;
        int size = fixedFileBlockSize;
        if (fileAction instanceof GetFileDataRequest) {
            offset = ((GetFileDataRequest) fileAction).getFileOffset();
            if(fixedFileBlockSize == 0) size = ((GetFileDataRequest) fileAction).getSize(); 
        } else if (fileAction instanceof GetFileDataResponse) {
            offset = ((GetFileDataResponse) fileAction).getFileOffset();
            if(fixedFileBlockSize == 0) size = ((GetFileDataResponse) fileAction).getSize(); 
        }
        assert fileAction.getFile() != null && fileAction.getFile().getPathName() != null;
        return buildFileDataKey(fileAction.getFile(), offset, size);
    }
    
    protected static Long buildFileDataKey(FileIdentifier fileId, long offset, int size) {
        String lsKey = "52_" + fileId.getSession().getUserName() + "_" +
                fileId.getPathName() +
                "_" + offset + "_" + size;
        return new Long(lsKey.hashCode());
    }

    /**
     * Any type not listed yields 0, so all such actions for one user and path share a key.
     */
    protected static int getResponseActionType(int srcActionType) {
        int actionType = 0;
           switch (srcActionType) {
            case FileActionType.GETCHILDLISTREQUEST_TYPE:
            case FileActionType.GETCHILDLISTRESPONSE_TYPE:
        actionType = FileActionType.GETCHILDLISTRESPONSE_TYPE;
                   break;
            case FileActionType.GETFILEDATAREQUEST_TYPE:
            case FileActionType.GETFILEDATARESPONSE_TYPE:
        actionType = FileActionType.GETFILEDATARESPONSE_TYPE;
                   break;
            case FileActionType.GETFILEINFOREQUEST_TYPE:
            case FileActionType.GETFILEINFORESPONSE_TYPE:
        actionType = FileActionType.GETFILEINFORESPONSE_TYPE;
                   break;
           }
        return actionType;
        
    }
}
