/*
 * Walks a directory tree depth-first, recursing into each directory entry of a child-list reply
 * until a depth budget runs out. doChildListTest starts the walk at "/", and showChildrenInfo does
 * the recursion. Only errors are printed; a successful walk produces no output.
 */
package com.priritia.fileSystem.integrationTest;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

/**
 * Walks child lists through the session, sync manager and timeout it inherits from SynchronizedFileSystem.
 */
public class FileSystemTester extends SynchronizedFileSystem
{
    public FileSystemTester
    (   final FileSystemInterface fileSystem
    ,   final SessionIdentifier sessionIdentifier
    )
    {
        super( fileSystem, sessionIdentifier);
    }

    public void doChildListTest
    (   int depth
    )
    {
        // The root is identified by the path "/" within the inherited session.
        FileIdentifier root = new FileIdentifier( session, "/");
        showChildrenInfo( root, depth);
    }

    public void showChildrenInfo
    (   final FileIdentifier parent
    ,   final int depth
    )
    {
        GetChildListRequest getChildListRequest = new GetChildListRequest
        (   parent
        ,   "*"
        ,   0
        ,   100000
        ,   (short) 1
        );
        // This blocks until a single reply arrives or the timeout passes. Any other reply, null
        // included, fails the instanceof test and ends only this branch, so sibling directories
        // are still walked.
        PririTiaFileAction response = synchManager.sendAndWaitSingle( getChildListRequest, timeout);
        if (!(response instanceof GetChildListResponse))
        {
            System.out.println( "Error: " + response);
            return;
        }
        GetChildListResponse myResponse = (GetChildListResponse) response;
        if (myResponse == null)
        {
            System.out.println( "Error: did not get response to GetChildListRequest.  Now Aborting test.");
            return;
        }
        // Every list entry is cast to GetFileInfoResponse, and the list size is re-read on each
        // pass.
        for(int i = 0; i < myResponse.getPririTiaFileList().size(); ++i)
        {   
            GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) myResponse.getPririTiaFileList().get(i);
            // If isDirectory throws, the entry keeps this default and is still treated as a
            // directory and recursed into.
            boolean isDirectory = true;
            try
            {
                isDirectory = getFileInfoResponse.isDirectory(); 
            }
            catch(Exception ex)
            {
            }
            // From the root with depth 3, calls go 3, 2, 1, 0. The call at 0 still lists its
            // children but recurses no further, so four levels get listed.
            if (isDirectory  &&  ( depth > 0) )
            {
                showChildrenInfo( getFileInfoResponse.getFile(), depth- 1);
            }
        }
    }
}
