/*
 * JUnit test that sends one fixed message twice over a channel whose sender and receiver share a
 * participant name, first with compression disabled and then enabled. setUp starts the
 * communication layer, waits for a connection, builds the message and derives the user name.
 * testSendMessage registers this object as the receiver's listener, applies one entry of
 * properties before each send and waits three seconds. receiveMessage records the text and counts
 * deliveries, and tearDown asserts that every send arrived intact.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.exception.PririTiaTimeoutException;
import com.drabedor.util.NameValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class TestSimpleChannelCommunication extends TestCase implements MessageListener
{
    // ~ Static fields/initializers
    // ---------------------------------------------

    private static String CONTENT =
        "This is a test aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa.";

    // ~ Instance fields
    // --------------------------------------------

    private Message sendMessage = null;

    /**
     * Holds only the last delivered text; tearDown compares it with CONTENT.
     */
    private String receivedMessage = null;   
    
    private String userName = null;
    
    // Set the properties for each channel test.
    private List properties = new ArrayList();
    
    /**
     * Deliveries seen by receiveMessage; tearDown expects one per entry in properties, here 2.
     */
    private int count = 0;

    // ~ Methods
    // -------------------------------------------------------------

    protected void setUp() throws Exception
    {
        super.setUp();
        
        // 1st channel communication will send packets that are not compressed.
        properties.add( new NameValue( "enableCompression", new Boolean( false)));
        
        // 2nd channel communication will send packets that is compressed.
        properties.add( new NameValue( "enableCompression", new Boolean( true)));
        
        // This local map configures startup only; inside setUp it hides the properties list field.
        Map properties = new HashMap(10);
        
        properties.put("routingAgentIdFileName", "myRoutingAgentId.txt");
        
        CommunicationInitializer.startForUnitTest(properties, 30000);

        try
        {
            // Waits up to 10000 ms; a timeout fails the test before any sending.
            CommunicationInitializer.waitForConnection(10000);
        } catch (PririTiaTimeoutException ex)
        {
            fail(ex.toString());
        }

        sendMessage = CommunicationFactory.getSingleton().createMessage();
        sendMessage.addAttribute("message", CONTENT);
        
        // Runs after startup because the name is built from the routing agent's id.
        userName = getUserName();
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();

        // Do not remove these assertions, JUnit is used to test part of the system.
        assertEquals( this.receivedMessage, CONTENT);
        assertEquals( this.count, this.properties.size());        
    }

    /**
     * Test send message method based on the property pass in
     */
    public void testSendMessage()
    {
        try
        {
            Channel channel = null;
            
            LocalParticipant sender = 
                CommunicationFactory.getSingleton().createLocalParticipant( this.userName, new Authentication());
            
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(sender);

            // Built from the same name as the sender, so the messages are addressed to this test's
            // own name and reach the listener registered below.
            ParticipantId receiver = 
                CommunicationFactory.getSingleton().createParticipantId( this.userName );
            
            // Create a general channel processor descriptor with some system default values.
            ChannelProcessorDescriptor desc = new ChannelProcessorDescriptor();
            
            CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(receiver, this);
            
            channel = CommunicationFactory.getSingleton().createChannel( sender, receiver, desc);
            
            for( int i = 0; i < this.properties.size(); i++) {
                // Each entry is applied before its send, so the first message follows the first
                // setUp entry and the second follows the second.
                setProperties( (NameValue)this.properties.get( i));
                channel.sendMessage( sendMessage);                
            }
                            
            // Delivery is asynchronous; the sleep gives both messages time to reach receiveMessage
            // before tearDown checks the count.
            Thread.sleep( 3000);

            // Closes channel after test.
            if (channel != null) {
                channel.closeChannel();            
            }            
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            fail(exception.toString());
        }
    }

    public void receiveMessage(Message message, Channel assocChannel)
    {
        // Each call overwrites the previous text, so only the last delivery is compared.
        this.receivedMessage =
            message.getStringAttribute("message");

        System.out.println( "---- Got message: " + this.receivedMessage);
   
        // everything's fine.
        this.count++;
    }

    public void handleException(Exception exception)
    {
        // fail throws, so a channel exception shows up as a failed test.
        fail(exception.toString());

        exception.printStackTrace();
    }

    private String getUserName()
    {
        String routingAgentId =
            InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId().getName();

        // A routing agent named RA7, for example, gives U123RA7.
        return "U123" + routingAgentId;        
    }
    
    private void setProperties( NameValue nv)
    {
        // A fresh map per call carries just this property and a fixed RoutingAgentId to
        // ResourceUtilities.
        Map map = new HashMap();
        String name = nv.getName();
        Object val = nv.getObject();
        System.out.println( "Set property: name, val=" + name
            + ", " + val);              
        map.put(name, val);
        map.put("RoutingAgentId", "RA-tester-utest1");
        ResourceUtilities.setPropertiesMap(map);
    }
}// end of class
