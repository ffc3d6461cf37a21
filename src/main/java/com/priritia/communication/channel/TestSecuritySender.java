/*
 * Runs an interactive load test that sends messages over a secured channel and reports the
 * round-trip time of each reply. The participant is authenticated with a user name and password.
 * main builds the tester and calls creatMessageAndSend. That method starts the communication
 * layer, registers the participant, subscribes this object to its incoming messages and hands a
 * sending loop to the work distributor. A one-permit semaphore paces the loop: each send takes the
 * permit, and a reply or the console's r command gives it back. The console's x command calls
 * shutdown, waits three seconds, prints the averages and exits.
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

public class TestSecuritySender implements MessageListener
{	
	public static final String SENDER = "SENDER";
	public static final String RECEIVER = "RECEIVER";
	/**
	 * Turns the code returned by getActiveConnectionType into the label printed with each received
	 * message; a code not listed here prints an empty label.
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
	 * Numbers received messages in the output; the worker's own int count, which hides this name
	 * inside the Runnable, numbers the sent ones.
	 */
	private AtomicLong count = new AtomicLong();
	/**
	 * Cleared once by shutdown; the worker loop checks it before each send.
	 */
	private AtomicBoolean working = new AtomicBoolean( true);
	private Channel channel;
	private boolean testClosePipe = true;
	private LocalParticipant sender;
	private ParticipantId receiver;
	/**
	 * Starts with one permit, so the first send goes out at once and each later send waits for a
	 * release from a reply, shutdown or the r command; extra releases add up and let several sends
	 * through.
	 */
	private final Semaphore semaphore;
	/**
	 * Sum and count of round trips from replies with a positive timestamp; printResult divides one
	 * by the other.
	 */
	private long totalRoundtrip = 0L;
	private int receivedCount = 0;
	
	public TestSecuritySender()
	{
		this.semaphore = new Semaphore( 1);
	}
	
    public static void main( String[] args)
    {
    	final TestSecuritySender testSender = new TestSecuritySender();
    	try
        {
			// On timeout the trace is printed and main still installs the console, so the commands
			// stay available.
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
						// Leaves time for the shutdown message to be answered; if that reply
						// arrives first, receiveMessage ends the process before this handler
						// prints.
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
			Authentication authentication = new Authentication();
			authentication.setUserName("sampleuser");
			authentication.setPassword("PASSWORD_PLACEHOLDER");
			
			sender = CommunicationFactory.getSingleton().createLocalParticipant(SENDER, authentication);
		}
		catch (PririTiaAuthenticationException e)
		{
			e.printStackTrace();
		}

		CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant( sender);
		// Registered before the channel opens and before sending starts, so replies to the first
		// message already reach receiveMessage.
		CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(sender.getParticipantId(), this);
		receiver = CommunicationUtility.generateNodeParticipantId(1692L);
		// create a channel with secured support.
		channel = CommunicationFactory.getSingleton().createChannel(sender, receiver, 1);
		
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
						// Numbering starts at 1 here. The random tail is 61440 characters
						// (10*6*1024) but is cut to 100 below, and a prefix such as "[1] Message
						// from SENDER:" uses 24 of them, leaving 76 random characters.
						String randomStr = "[" + ++count + "] Message from " + SENDER + ":"
							+ StringUtil.randomString( 10 * 6 * 1024);
						// keep only the first 100 characters
						randomStr = StringUtils.substring( randomStr, 0, 100);
						message.addAttribute("message", randomStr);
						// The send time travels with the message, and receiveMessage subtracts it
						// from its own clock: sent at 1000 and received at 1250 gives 250 ms.
						long timestamp = System.currentTimeMillis();
						message.addAttribute("timestamp", timestamp);
						channel.sendMessage( message);
						System.out.print( timestamp);
						System.out.println("; sent(" + count + "): " + randomStr);
					}
					catch( InterruptedException e)
					{
						break;
					}
				}
				// After shutdown the console handler prints the results and exits.
				if( !working.get())
				{
					return;
				}
				channel.closeChannel();
				CommunicationInitializer.stop();
				System.out.println( "Finished running");
				System.exit( 0);
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork( 2, work);        
	}

	public void shutdown()
	{
		// compareAndSet lets only the first x command send a shutdown message.
		if( working.compareAndSet( true, false))
		{
			// Frees a worker blocked in acquire so it can leave the loop; it may still send one
			// more message before it sees the cleared flag.
			semaphore.release();
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.addAttribute("message", "Message from Sam");
			message.addAttribute("shutdown", true);
			channel.sendMessage( message);					
		}		
	}

	public void receiveMessage(Message message, Channel assocChannel)
	{
		// The permit goes back before anything else, so the next send can proceed even if the rest
		// of this method throws.
		semaphore.release();
		int type;
		String info;
		String t = "";
		try
		{
			// Any failure of this lookup is swallowed below and leaves the label empty.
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
		// Only a positive timestamp counts toward the average; otherwise roundtrip stays 0 and is
		// printed as 0.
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
		System.out.println("; received(" + count.incrementAndGet() + ")[" + t + "]: " +
			message.getStringAttribute("message"));
		// A message flagged as shutdown ends the process here, after closing the channel it
		// arrived on and stopping the layer.
		boolean isShutdown = message.getBooleanAttribute( "shutdown");
		if( isShutdown)
		{
			assocChannel.closeChannel();
			CommunicationInitializer.stop();
			System.exit( 0);
		}
		
	}

	public void printResult()
	{
		// Integer division truncates, so 755 ms over 3 replies prints 251; with no replies it
		// prints 0 instead of dividing by zero.
		System.out.println( "===== receivedCount:" + receivedCount + "; avg roundtrip:" +
			(receivedCount > 0 ? totalRoundtrip/receivedCount : 0) + " ======");
	}

	public void handleException(Exception exception)
	{
		System.out.println("Exception occurred : " + exception.getMessage());		
	}

	
}
