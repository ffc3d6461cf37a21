/*
 * Starts the device side of the demo: it initializes the communication layer with a TCP discovery
 * port of 1800 and a fresh routing agent ID, then builds a single-destination device over a demo
 * Java file adapter and prints whether one was returned. Unlike the other demos, main does not
 * call System.exit afterwards.
 */
package com.priritia.fileSystem.integrationTest;

import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationDevice;
import com.priritia.fileSystem.FileSystemFactory;

import java.util.HashMap;
import java.util.Map;

public class DeviceDemo
{
    public DeviceDemo()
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
    }

    public static void doDemo
    (   String userName
    )
    {
        // build the device file system.
        try
        {
            Map param = new HashMap( 10);
            param.put( "TcpDiscoveryHandlerPort", new Integer(1800));
            param.put( "RoutingAgentId", CommunicationUtility.createRoutingAgentId());
            CommunicationUtility.initialize( param);
             
            FileSystemInterface fileSystem = FileSystemFactory.createDemoJavaFileAdapter(userName);
            SingleDestinationDevice singleDestinationDevice = FileSystemFactory.createDemoSingleDestinationDevice( fileSystem, userName);
            // Prints "true" when the factory returned a device; a thrown exception goes to the
            // catch instead.
            System.out.println( "Startup successful: " + ( singleDestinationDevice != null) );
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
    }
}
