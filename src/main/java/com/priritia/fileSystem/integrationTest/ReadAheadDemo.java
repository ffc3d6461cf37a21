/*
 * Serves a remote file system over SMB with caching and read-ahead. After initializing the
 * communication layer on discovery port 1900, it gets a single-destination user from the factory
 * and wraps it in a CacheAgent, a ReadAheadAdapter and a virtual directory decorator. It then
 * hands the result to the JLAN server until the dialog is dismissed, stops the server, and main
 * exits the JVM.
 */
package com.priritia.fileSystem.integrationTest;

import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.implementations.e.ReadAheadAdapter;
import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterUtil;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.FileSystemFactory;
import com.drabedor.smb.TcpipSMB;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class ReadAheadDemo
{
    public ReadAheadDemo()
    {
    }

    public static void main( String[] args)
    {
        String userName = "UnknownUser";
        if (args.length >= 1)
        {
            userName = args[0];
        }
        doDemo( userName);

        // stop the extra threads
        System.exit(0);
    }

    public static void doDemo
    (   String userName
    )
    {
        // build the disk access classes
        try
        {
            Map param = new HashMap( 10);
            param.put( "TcpDiscoveryHandlerPort", new Integer(1900));
            param.put( "RoutingAgentId", CommunicationUtility.createRoutingAgentId());
            CommunicationUtility.initialize( param);
             
            System.out.println( "Starting demo. user: " + userName);
            SessionIdentifier sessionIdentifier = new SessionIdentifier( userName + "_0001", userName);
            FileSystemInterface singleDestinationUser = FileSystemFactory.createDemoSingleDestinationUser( sessionIdentifier, userName);
            // singleDestinationUser keeps the unwrapped base, because the ReadAheadAdapter takes
            // it directly besides the cached chain.
            FileSystemInterface fileAdapter = singleDestinationUser;

            fileAdapter = new com.priritia.fileSystem.implementations.c.CacheAgent( fileAdapter);
            // The cast requires the factory to have returned a SingleDestinationUser; otherwise
            // the ClassCastException lands in the catch and no server starts.
            fileAdapter = new ReadAheadAdapter( fileAdapter, (SingleDestinationUser) singleDestinationUser);
            fileAdapter = FileSystemFactory.createVirtualDirectoryDecorator2( sessionIdentifier, fileAdapter, userName);
            
            // SMB listens on 1700, separate from the 1900 discovery port given above.
            TcpipSMB.setPort( 1700);
            JLanAdapterUtil.initializeServer( "jlanserver.xml", fileAdapter, sessionIdentifier);
            JLanAdapterUtil.startServer();
            JOptionPane.showMessageDialog( null, "<html>UserDemo is currently running.<br>Press OK when you want to Exit.</html>", "UserDemo", JOptionPane.INFORMATION_MESSAGE);
            
            JLanAdapterUtil.stopServer( true);
        }
        catch (Exception ex)
        {
           // Failures are printed, and main then still calls System.exit.
           ex.printStackTrace();
        }
    }
}
