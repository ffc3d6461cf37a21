/*
 * Runs an interactive throughput test that streams large random messages over a plain channel to
 * the participant named RECEIVER and prints the round trip of each reply. main creates the tester
 * and calls creatMessageAndSend, which starts the communication layer and registers a participant
 * with an empty Authentication. It then subscribes this object to replies and hands a sending loop
 * to the work distributor. The loop and receiveMessage share a one-permit semaphore, so sending
 * waits on replies or on the console's r command. shutdown, reached through the x command, clears
 * the working flag and sends a message flagged as shutdown.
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
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.console.KeyConsole;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.exception.PririTiaAuthenticationException;
import com.priritia.util.exception.PririTiaTimeoutException;

import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TestSender implements MessageListener
{	
	public static final String SENDER = "SENDER";
	public static final String RECEIVER = "RECEIVER";
	/**
	 * Labels for the active connection type code shown in each received line; a code not listed
	 * shows an empty label.
	 */
	public static final Map TYPE_MAP = new HashMap();
	static
	{
		TYPE_MAP.put( new Integer(1), "HTTP_RELAY");
		TYPE_MAP.put( new Integer(2), "TCP_RELAY");
		TYPE_MAP.put( new Integer(3), "UDP_LAN");
		TYPE_MAP.put( new Integer(4), "UDP_WAN");
		TYPE_MAP.put( new Integer(5), "TCP_LAN");
		TYPE_MAP.put( new Integer(6), "TCP_WAN");		
	}
	protected final Map configs = new HashMap ();

	/**
	 * Counts received messages for printing; the int count inside the Runnable hides this name and
	 * numbers sent messages instead.
	 */
	private AtomicLong count = new AtomicLong();
	private AtomicBoolean working = new AtomicBoolean( true);
	private Channel channel;
	private boolean testClosePipe = true;
	private LocalParticipant sender;
	private ParticipantId receiver;
	/**
	 * One permit, so the first send needs no reply; each later send takes a permit released by
	 * receiveMessage, shutdown or the r command.
	 */
	private final Semaphore semaphore;
	/**
	 * Summed only for replies with a positive timestamp and averaged by printResult.
	 */
	private long totalRoundtrip = 0L;
	private int receivedCount = 0;
	
	public TestSender()
	{
		this.semaphore = new Semaphore( 1);
	}
	
    public static void main( String[] args)
    {
    	final TestSender testSender = new TestSender();
    	try
        {
			testSender.creatMessageAndSend();
		} catch (PririTiaTimeoutException e)
		{
			e.printStackTrace();
		}
		
        KeyConsole console = new KeyConsole();
        console.addListener( 
			new MethodConsoleListener()
			{
				public void x( String line)
				{
					testSender.shutdown();
					try
					{
						// Leaves three seconds for outstanding replies before the average is
						// printed.
						Thread.sleep( 3000);
					}
					catch( InterruptedException e) {}
					testSender.printResult();
					System.exit( 0);
				}	
				public void r( String line)
				{
					testSender.semaphore.release();					
				}
				public void p( String line)
				{
					testSender.printResult();
				}
			}
		);    
		System.out.println( "Enter 'x' to close.");             
    }

	private void creatMessageAndSend() throws PririTiaTimeoutException
	{
		configs.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
		CommunicationInitializer.startForUnitTest( configs, 60000);
		try
		{
			sender = CommunicationFactory.getSingleton().createLocalParticipant(SENDER, new Authentication());
		}
		catch (PririTiaAuthenticationException e)
		{
			e.printStackTrace();
		}

		CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant( sender);
		// The listener is keyed by the sender's participant id, so messages addressed to it arrive
		// in receiveMessage.
		CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(sender.getParticipantId(), this);
		receiver = CommunicationFactory.getSingleton().createParticipantId( RECEIVER);
		channel = CommunicationFactory.getSingleton().createChannel(sender, receiver);	// just open new channel
		
		Runnable work = new Runnable()
		{
			int count = 0;
			int period = 500;
			public void run()
			{
				while( working.get())
				{
					try
					{
						semaphore.acquire();
						Message message = CommunicationFactory.getSingleton().createMessage();
						// The whole payload is sent: a prefix such as "[0] Message from SENDER:"
						// of 24 characters plus 61440 random characters (10*6*1024), 61464 in all.
						message.addAttribute(
							"message",
							"[" + count + "] Message from " + SENDER + ":"
								+ StringUtil.randomString( 10 * 6 * 1024));
						// The send time rides in the message so that the reply yields the round
						// trip.
						message.addAttribute("timestamp", System.currentTimeMillis());
						channel.sendMessage( message);
						// Numbering starts at 0 and advances only after sendMessage returns.
						count++;
					}
					catch( InterruptedException e)
					{
						// Interruption ends the loop; with working still set, the block below
						// tears the test down.
						e.printStackTrace();
						break;
					}
				}
				// After shutdown the console handler waits for replies, prints the statistics and exits.
				if( working.get())
				{
					channel.closeChannel();
					CommunicationInitializer.stop();
					System.out.println( "Finished running");
					System.exit( 0);
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork( 2, work);        
	}

	public void shutdown()
	{
		// compareAndSet lets repeated x commands send only one shutdown message.
		if( working.compareAndSet( true, false))
		{
			// Wakes a worker blocked in acquire; it may send one last message before it sees the
			// cleared flag and leaves.
			semaphore.release();
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.addAttribute("message", "Message from Sam");
			message.addAttribute("shutdown", true);
			channel.sendMessage( message);					
		}		
	}

	public void receiveMessage(Message message, Channel assocChannel)
	{
		// Releasing first lets the sender continue even if the lookup or printing below throws.
		semaphore.release();
		int type;
		String info;
		String t = "";
		try
		{
			// Failures here are swallowed and leave the label empty.
			type = 
				CommunicationFactory.getSingleton().getParticipantManagerSingleton().getActiveConnectionType( receiver);
			info = (String)TYPE_MAP.get( new Integer( type));
			if( info != null)
			{
				t = info;
			}			
		}
		catch( Exception e)
		{
			
		}
		long timestamp = message.getLongAttribute( "timestamp");	// in milliseconds
		long roundtrip = 0;
		// Sent at 1000 and received at 1250 gives 250 ms. A timestamp that is not positive leaves
		// roundtrip at 0 and the totals unchanged.
		if( timestamp > 0)
		{
			roundtrip = System.currentTimeMillis() - timestamp;
			totalRoundtrip += roundtrip;
			receivedCount++;
		}
		if( roundtrip >= 0)
		{
			System.out.print( "roundtrip=" + roundtrip);
		}
		// print only the first 100 characters
		String content = StringUtils.substring( message.getStringAttribute("message"), 0, 100);
		System.out.println("; received(" + count.incrementAndGet() + ")[" + t + "]: " + content);
		boolean isShutdown = message.getBooleanAttribute( "shutdown");
		// A shutdown-flagged message closes its channel, stops the layer and exits the process.
		if( isShutdown)
		{
			assocChannel.closeChannel();
			CommunicationInitializer.stop();
			System.exit( 0);
		}
		
	}

	public void printResult()
	{
		// Integer average, so 755 ms over 3 replies prints 251; with no replies it prints 0 rather
		// than dividing by zero.
		System.out.println( "===== receivedCount:" + receivedCount + "; avg roundtrip:" +
			(receivedCount > 0 ? totalRoundtrip/receivedCount : 0) + " ======");
	}

	public void handleException(Exception exception)
	{
		System.out.println("Exception occurred : " + exception.getMessage());		
	}
}
