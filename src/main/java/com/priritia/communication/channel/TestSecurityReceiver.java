/*
 * Same receive-and-reply flow as TestReceiver, but RECEIVER is created with an Authentication that
 * carries a fixed node id and auth code. It echoes the full message text and adds no
 * connection-type info. Each reply is also logged with the local send time and the current count.
 * A message with the shutdown flag gets a reply carrying the flag, then the channel is closed, the
 * stack stopped and the JVM exits with 0.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.exception.PririTiaAuthenticationException;
import com.priritia.util.exception.PririTiaTimeoutException;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.HashMap;
import java.util.Map;

public class TestSecurityReceiver implements MessageListener
{

	/**
	 * This map is passed to startForUnitTest with a single RoutingAgentId entry, built fresh on
	 * each start.
	 */
	protected final Map configs = new HashMap();
    private AtomicLong count = new AtomicLong();
    private LocalParticipant receiver;
	private ParticipantId sender;
    /**
     * Starts at 0, so the first message with a timestamp above 1000 goes to stderr.
     */
    private long lastTimestamp;
		
	public static void main(String[] args)
	{
		TestSecurityReceiver receiver = new TestSecurityReceiver();
        try
		{
			receiver.acceptMessageAndReply();
		}
		catch (PririTiaTimeoutException e)
		{
			e.printStackTrace();
            System.exit(1);
		}
        
		System.out.println("Started TestReceiver...");
	}

    private void acceptMessageAndReply() throws PririTiaTimeoutException
    {
        configs.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
        CommunicationInitializer.startForUnitTest(configs, 60000L);
        try
		{
        	Authentication authentication = new Authentication();
        	// The fixed node id and auth code are set on the Authentication before
        	// createLocalParticipant, which can throw PririTiaAuthenticationException.
        	authentication.setNodeId(1692L);
        	authentication.setAuthCode(1351759436L);
			receiver = CommunicationFactory.getSingleton().createLocalParticipant("RECEIVER", authentication);
		}
		catch (PririTiaAuthenticationException e)
		{
			e.printStackTrace();
		}
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(receiver);
        ParticipantId me = receiver.getParticipantId();
        CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(me, this);
    }


	public void receiveMessage(Message message, Channel assocChannel)
	{
        boolean isShutdown = message.getBooleanAttribute("shutdown");
        long timestamp = message.getLongAttribute("timestamp");
        String msg = message.getStringAttribute("message");
		// Consecutive timestamps more than 1000 apart print to stderr. For example, 5000 followed
		// by 6200 gives 1200, which goes to stderr.
		if ( (timestamp - lastTimestamp) > 1000 )
		{
			System.err.println(timestamp + "; received(" + count.incrementAndGet() + "): " + msg);
				
		}
		else
		{
			System.out.println(timestamp + "; received(" + count.incrementAndGet() + "): " + msg);
		}
		this.lastTimestamp = timestamp;
        Message newMessage = CommunicationFactory.getSingleton().createMessage();
        // msg is reassigned here, so the reply log line below prints the reply text rather than
        // the received text.
        msg = "Reply from RECEIVER" + msg;
        newMessage.addAttribute("message", msg);
        newMessage.addAttribute("timestamp", timestamp);
        if ( isShutdown )
        {
            newMessage.addAttribute("shutdown", isShutdown);
        }
        
        assocChannel.sendMessage(newMessage);
        // Uses count.get() without incrementing, so the reply line shows the same number as the
        // matching received line.
        System.out.println(System.currentTimeMillis() + "; reply(" + count.get() + "): " + msg);
        if ( isShutdown )
        {
            // Closing happens only after the reply with the shutdown flag has been sent.
            assocChannel.closeChannel();
            CommunicationInitializer.stop();
            System.exit(0);
        }
			
	}


	public void handleException(Exception exception)
	{
		System.out.println("Exception occurred : " + exception.getMessage() );		
	}

}
