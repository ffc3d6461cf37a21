/*
 * Starts the communication layer for unit testing, builds a demo single-destination file system
 * for a fixed session, wraps it in a SynchManager and sends one GetFileInfoRequest through it.
 * setUp runs initiate before each test. initiate sets fileActionSender once and returns early on
 * later calls, so the communication layer is started only while the field is still null. The
 * single test expects sendAndWait to return null for a one-element action list within the 2000 ms
 * TIMEOUT.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.FileSystemFactory;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class SingleDestinationUserTest extends TestCase{
    /**
     * Milliseconds that sendAndWait waits for the outcome of the request list.
     */
    private static final long TIMEOUT = 2000L;

    private SynchManager fileActionSender = null;
    private SessionIdentifier session = new SessionIdentifier("DemoUser_0001", "DemoUser");

    public SingleDestinationUserTest(){
    }

    public void setUp(){
        initiate("TestUserName");
    }

    /**
     * Synchronized so two callers cannot both see a null sender and start the communication layer
     * twice. Exceptions are printed and swallowed, which leaves fileActionSender null.
     */
    synchronized public void initiate(String userName){
        if (this.fileActionSender != null) {
            return;
        }

        try{
            // Sets TCP discovery handler port 1900 and a freshly created routing agent id as
            // start-up properties.
            Map initProperties = new HashMap(10);
            initProperties.put(
                    "TcpDiscoveryHandlerPort",
                    new Integer(1900));
            initProperties.put(
                    "RoutingAgentId",
                    CommunicationUtility.createRoutingAgentId());
            CommunicationInitializer.startForUnitTest(
                    initProperties, 12000L);
            FileSystemInterface myFileSystem = FileSystemFactory.createDemoSingleDestinationUser(
                session, this.session.getUserName());
            this.fileActionSender = new SynchManager(myFileSystem);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void testSendFileActions()throws Exception{
        // The target file belongs to the session of another user, TestUserName_0002, not to this
        // test's own session.
        SessionIdentifier to = new SessionIdentifier("TestUserName_0002", "TestUserName");
        FileIdentifier file = new FileIdentifier(
                to,
                "/D1111/test");
        PririTiaFileAction sendAction = new GetFileInfoRequest(file);
        List dummyAction = new ArrayList();
        dummyAction.add(sendAction);

        List outcome = this.fileActionSender.sendAndWait(dummyAction, TIMEOUT);

        assertNull(outcome);
    }
}
