/*
 * Builds a file-system chain over a demo Java file adapter, walks its tree as a smoke test, then
 * serves the chain over SMB through the JLAN server until the user presses OK in a dialog. After
 * that the server is stopped and main exits the JVM.
 */
package com.priritia.fileSystem.integrationTest;

import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.implementations.b.LoggerDecorator;
import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterUtil;
import com.priritia.fileSystem.FileSystemFactory;
import com.drabedor.smb.TcpipSMB;

import javax.swing.JOptionPane;

public class BasicDemo
{
    public BasicDemo()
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
            System.out.println( "Starting demo. user: " + userName);
            // The session ID is the user name plus "_0001", so user "alice" gets "alice_0001"; the
            // same session goes to the tester and to the server.
            SessionIdentifier sessionIdentifier = new SessionIdentifier( userName + "_0001", userName);
            FileSystemInterface fileAdapter = FileSystemFactory.createDemoJavaFileAdapter(userName);
            fileAdapter = FileSystemFactory.createVirtualDirectoryDecorator2( sessionIdentifier, fileAdapter, userName);
            fileAdapter = new LoggerDecorator( fileAdapter, "Basic Demo: ");
            
            FileSystemTester fileSystemTester = new FileSystemTester( fileAdapter, sessionIdentifier);
            // Depth 3 lists the root and recurses into directories down to three levels below it.
            fileSystemTester.doChildListTest( 3);
            
            TcpipSMB.setPort( 1700);
            JLanAdapterUtil.initializeServer( "jlanserver.xml", fileAdapter, sessionIdentifier);
            JLanAdapterUtil.startServer();
            // The modal dialog blocks this thread, which keeps the server up until OK is pressed.
            JOptionPane.showMessageDialog( null, "<html>BasicDemo is currently running.<br>Press OK when you want to Exit.</html>", "BasicDemo", JOptionPane.INFORMATION_MESSAGE);
            
            JLanAdapterUtil.stopServer( true);
        }
        catch (Exception ex)
        {
           // Any failure in building or serving is only printed, and main still reaches
           // System.exit.
           ex.printStackTrace();
        }
    }

}
