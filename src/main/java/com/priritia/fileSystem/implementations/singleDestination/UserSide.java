/*
 * Runs a demo user. It initializes the communication layer with discovery port 1900 and a new
 * routing agent id, creates a demo single-destination file system for session userName_0001, and
 * wraps it in UserSideFileSystem, whose constructor sends a GetFileInfoRequest. A modal dialog
 * then blocks until the user presses OK, after which the JLAN adapter server is stopped.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterUtil;
import com.priritia.fileSystem.FileSystemFactory;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * It simulates a PririTia user.
 */
public class UserSide {

    /**
     * The main method for the user side
     */
  public static void main(String[] args) {
		String userName = "sampleuser";

        doDemo(userName);

        // Ends the JVM once the demo returns, whether or not it failed, even if threads such as
        // the Swing ones started by the dialog are still alive.
        System.exit(0);
	}

    /**
     * The demonstration method for the user side.
     */
    public static void doDemo(String userName){
        try{
            Map initProperties = new HashMap(10);

            initProperties.put(
                    "TcpDiscoveryHandlerPort",
                    new Integer(1900));
            
            initProperties.put(
                    "RoutingAgentId",
                    CommunicationUtility.createRoutingAgentId());

            CommunicationUtility.initialize(initProperties);

            System.out.println("Starting demo. user: " + userName);

            SessionIdentifier mySessionId = new SessionIdentifier(userName + "_0001", userName);

            FileSystemInterface myFileSystem = FileSystemFactory.createDemoSingleDestinationUser(
                    mySessionId, userName);

            UserSideFileSystem myUser = new UserSideFileSystem(myFileSystem, mySessionId);

            JOptionPane.showMessageDialog(
                null,
                "<html>UserDemo is currently running.<br>Press OK when you want to Exit.</html>",
                "UserDemo",
                JOptionPane.INFORMATION_MESSAGE);

            JLanAdapterUtil.stopServer(true);

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
