/*
 * Standalone receiver that joins the communication stack as participant RECEIVER and answers each
 * incoming message on the same channel. main calls acceptMessageAndReply to start the stack with a
 * new routing agent id, register the participant and attach this object as listener. After that,
 * receiveMessage does all the work. A message with the shutdown attribute gets a reply that
 * carries the flag, after which the channel is closed, the stack stopped and the JVM exits with
 * status 0.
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

import org.apache.commons.lang.StringUtils;

public class TestReceiver implements MessageListener
{

	/**
	 * This map is passed to startForUnitTest. Its only entry is the RoutingAgentId put in
	 * acceptMessageAndReply.
	 */
	protected final Map configs = new HashMap();
    private AtomicLong count = new AtomicLong();
    private LocalParticipant receiver;
	private ParticipantId sender;
    /**
     * Starts at 0, so the first message with a timestamp above 1000 is printed to stderr.
     */
    private long lastTimestamp;
		
	public static void main(String[] args)
	{
		TestReceiver receiver = new TestReceiver();
        try
		{
			receiver.acceptMessageAndReply();
		}
		catch (PririTiaTimeoutException e)
		{
			e.printStackTrace();
            // Exits with status 1 if the stack does not start within the 60000 ms timeout.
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
			receiver = CommunicationFactory.getSingleton().createLocalParticipant("RECEIVER", new Authentication());
		}
		catch (PririTiaAuthenticationException e)
		{
			e.printStackTrace();
		}
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(receiver);
        // Used only to look up the connection type to SENDER for the log line. Replies go back on
        // the channel the message arrived on.
        sender = CommunicationFactory.getSingleton().createParticipantId("SENDER");
        ParticipantId me = receiver.getParticipantId();
        CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(me, this);
    }


	public void receiveMessage(Message message, Channel assocChannel)
	{
		String info = "";
	    try
		{
		    // Any failure in this lookup is swallowed and leaves info as "", so the log line below
		    // always prints.
		    int type = CommunicationFactory.getSingleton().getParticipantManagerSingleton().getActiveConnectionType(sender);
		    // The connection type is used as an Integer key into TestSender.TYPE_MAP. A missing
		    // key gives null, which is replaced by "".
		    info =  (String)TestSender.TYPE_MAP.get(new Integer(type));
		    if ( info == null ) {
		    	info = "";
		    }
		}
		catch (Exception e)
		{
		}
        boolean isShutdown = message.getBooleanAttribute("shutdown");
        long timestamp = message.getLongAttribute("timestamp");
        String msg = message.getStringAttribute("message");
		// A gap of more than 1000 between consecutive timestamps goes to stderr. For example, 5000
		// followed by 6200 is a gap of 1200, which goes to stderr, while 5000 followed by 5400
		// goes to stdout.
		if ( (timestamp - lastTimestamp) > 1000 )
		{
			// StringUtils.substring keeps at most the first 100 characters and returns null for a
			// null message instead of throwing.
			System.err.println(timestamp + "; received(" + count.incrementAndGet() + ")[" + info + "]: " + StringUtils.substring(msg, 0, 100));
				
		}
		else
		{
			System.out.println(timestamp + "; received(" + count.incrementAndGet() + ")[" + info + "]: " + StringUtils.substring(msg, 0, 100));
		}
		this.lastTimestamp = timestamp;
        Message newMessage = CommunicationFactory.getSingleton().createMessage();
        newMessage.addAttribute("message", "Reply from RECEIVER" + msg);
        newMessage.addAttribute("timestamp", timestamp);
        if ( isShutdown )
        {
            newMessage.addAttribute("shutdown", isShutdown);
        }
        // The reply is sent before the channel is closed, so the sender still gets the shutdown
        // reply.
        assocChannel.sendMessage(newMessage);
        
        if ( isShutdown )
        {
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
