/*
 * Serves a remote file system over SMB with no caching layer. After initializing the communication
 * layer on discovery port 1900 with a fresh routing agent ID, it gets a single-destination user
 * from the factory and wraps it in a virtual directory decorator and a LoggerDecorator tagged
 * "User Side: ". It hands that chain to the JLAN server, which runs until the dialog's OK button
 * is pressed.
 */
package com.priritia.fileSystem.integrationTest;

import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.implementations.b.LoggerDecorator;
import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterUtil;
import com.priritia.fileSystem.FileSystemFactory;
import com.drabedor.smb.TcpipSMB;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class UserDemo
{
    public UserDemo()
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
            // The session ID is the user name plus "_0001"; that one session is passed to the
            // user, the decorator and the server.
            SessionIdentifier sessionIdentifier = new SessionIdentifier( userName + "_0001", userName);
            FileSystemInterface fileAdapter = FileSystemFactory.createDemoSingleDestinationUser( sessionIdentifier, userName);
            fileAdapter = FileSystemFactory.createVirtualDirectoryDecorator2( sessionIdentifier, fileAdapter, userName);
            // Each wrap takes the previous adapter, so the logger is the outermost layer the
            // server calls.
            fileAdapter = new LoggerDecorator( fileAdapter, "User Side: ");
            
            TcpipSMB.setPort( 1700);
            JLanAdapterUtil.initializeServer( "jlanserver.xml", fileAdapter, sessionIdentifier);
            JLanAdapterUtil.startServer();
            // The modal dialog blocks here, and stopServer runs only once it closes.
            JOptionPane.showMessageDialog( null, "<html>UserDemo is currently running.<br>Press OK when you want to Exit.</html>", "UserDemo", JOptionPane.INFORMATION_MESSAGE);
            
            JLanAdapterUtil.stopServer( true);
        }
        catch (Exception ex)
        {
           // Errors are printed, and main still exits the JVM.
           ex.printStackTrace();
        }
    }
}
