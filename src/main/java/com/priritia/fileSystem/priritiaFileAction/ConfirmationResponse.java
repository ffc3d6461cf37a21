/*
 * A reply to a request: besides the result and optional exception, it records the type of the
 * request it answers and can hold a GetFileInfoResponse. Of these two, only requestActionType is
 * added to the packed form, after the superclass fields.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class ConfirmationResponse
extends AbstractResponse
implements Packable
{
    private static final long serialVersionUID = 3009541189605376433L;
       
    public final static int fileActionType = FileActionType.CONFIRMATIONRESPONSE_TYPE;

    /**
     * Stays zero when a constructor without requestType was used.
     */
    private int requestActionType = 0;
    /**
     * Not written by addTo or read by getFrom, so it is not carried in the packed form.
     */
    private GetFileInfoResponse fileInfoResponse;
    
    public ConfirmationResponse
    (   FileIdentifier file
    ,   int requestId
    ,   int result
    )
    {
        super( file, requestId, result);
    }

    public ConfirmationResponse
    (   FileIdentifier file
    ,   int requestId
    ,   int requestType
    ,   int result
    )
    {
        super( file, requestId, result);
        this.requestActionType = requestType;
    }

    public ConfirmationResponse
    (   FileIdentifier file
    ,   int actionID
    ,   int result
    ,   Exception ex
    )
    {
        super( file, actionID, result, ex);
    }

    public ConfirmationResponse
    (   FileIdentifier file
    ,   int actionID
    ,   int requestType
    ,   int result
    ,   Exception ex
    )
    {
        super( file, actionID, result, ex);
        this.requestActionType = requestType;
    }
    
    /**
     * supports Exertion
     */
    public ConfirmationResponse()
    {
        // Action ID 0, result 0 (RESULT_OK) and no exception. No global ID is drawn, and getFrom
        // later fills the fields.
        super( null, 0, 0, null);
    }

    public void setFileInfoResponse( GetFileInfoResponse fileInfoResponse)
    {
        this.fileInfoResponse = fileInfoResponse;
    }
    
    public GetFileInfoResponse getFileInfoResponse()
    {
        return fileInfoResponse;
    }

    public boolean allowUnsecuredTransmission()
    {
        return false;
    }

    public boolean updatesFileSystem() { return false; }

    public int getFileActionType() { return fileActionType; }

    public int getRequestActionType() { return this.requestActionType; }

    // added for Packable
    public void addTo( PackedClass pc)
    {
        super.addTo( pc);
        // This must stay last, so that getFrom reads it after the superclass's exception data.
        pc.addInt( this.requestActionType);
    }

    public void getFrom( PackedClass pc) throws IOException
    {
        super.getFrom( pc);
        this.requestActionType = pc.getInt();
    }

    public String toString()
    {
        // Appends the request type as a plain number after the superclass's line.
        StringBuffer buff = new StringBuffer( super.toString());
        buff.append( " Request Action type: ");
        buff.append( this.requestActionType);
        return new String( buff.toString());
    }
}
