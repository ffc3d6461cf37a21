/*
 * Runs a timed publish-subscribe scenario in one process. It registers a publishing participant
 * and publishes a numbered message on a repeating task, then launches subscriber JVMs as child
 * processes, signals some of them over a local server socket, and finally cancels the tasks that
 * run them. main fixes the order. startPublisher must come first because startSubscribers reads
 * the publisher's name from participantsCamera, and init must run before stopSubscription because
 * it opens serverSocket. The launcher runs on its own thread and fills futures, which
 * exitSubscribers later walks in submission order.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.MessageBacklogListener;
import com.priritia.communication.channel.MessageBacklogManager;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.uuid.UUID;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class PubSubDemo implements Runnable {

	private static int SUB_COUNT = 5;
	private static int STOP_SUB_COUNT = 3;
	
	private PublisherChannel publisherChannel = null;

	private static int publishMessageNumber = 1;
	
	private String cmd = null;
	private String publisherName;
    private int subscriberCount;
    private final ProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();
    private ExecutorService pool;
    private List futures = new ArrayList();
    private static ServerSocket serverSocket;	

	public static void main(String[] args) throws Exception {
	
		PubSubDemo instance = new PubSubDemo();
   		
		instance.startPublisher();
		Thread.sleep(5000);
		instance.startSubscribers(SUB_COUNT);
		// The pauses grow with the counts. With SUB_COUNT 5 the wait is 55000 ms, which covers
		// run's five launches spaced 10000 ms apart, since the last begins after 40000 ms.
		// Stopping three waits 60000 ms, and cancelling five waits 50000 ms before the JVM exits.
		Thread.sleep(11000 * SUB_COUNT);
		instance.stopSubscription(STOP_SUB_COUNT);
		Thread.sleep(20000 * STOP_SUB_COUNT);
		instance.exitSubscribers(SUB_COUNT);
		Thread.sleep(10000 * SUB_COUNT);
		System.exit(0);
	}

	/**
	 * Set by startPublisher and read by startSubscribers for the publisher's name, so it stays
	 * null until publishing has started.
	 */
	LocalParticipant participantsCamera=null;
	
	private void startPublisher() throws Exception {

		CommunicationUtility.initialize();
		participantsCamera = CommunicationFactory.getSingleton()
				.createLocalParticipant(
						"DesktopCameraPublisher-Demo",
						new Authentication("demo_user",
								"PASSWORD_PLACEHOLDER"));
		CommunicationFactory.getSingleton().getParticipantManagerSingleton()
		      .registerParticipant(participantsCamera);

		// set publisher
 		publisherChannel =CommunicationFactory.getSingleton().createPublisherChannel(participantsCamera);
 		// add publisher listener
 		publisherChannel.addPublisherListener(new TestPublisherListener());
 		
		MessageBacklogManager messagebacklogManager = publisherChannel.getMessagebacklogManager(); 		
		long messageBacklogThresholdSize = ResourceUtilities
				.getResourceLong(
						"priritia4",
						"MESSAGE_QUEUE_DELAY_SIZE_LIMIT");
		if (messagebacklogManager != null) {
			messagebacklogManager
					.setMessageBacklogThresholdSize(messageBacklogThresholdSize);
			messagebacklogManager.addMessageBacklogListener(new TestMessageBacklogListener());
		}
		beginPublishingInSeparateThread();
		
		
	}

	private void beginPublishingInSeparateThread() {

		Runnable runnable = new Runnable() {

			public void run() {
				publishMessage();
			}
		};

		WorkDistributor
				.getWorkDistributorSingleton()
				.doWorkAtFixedRate(
						1,
						runnable, 
						5000, 
						5000);
	}


	private void publishMessage() {

		// Locks on this so overlapping runs cannot interleave creating, publishing and
		// incrementing. The static counter starts at 1, so messages read "Video shot 1", "Video
		// shot 2" and so on, and it advances after every publish call.
		synchronized (this) {
			Message msg = CommunicationFactory.getSingleton().createMessage();
			msg.addAttribute("message", "Video shot " + publishMessageNumber);
			publisherChannel.publish(msg);
			publishMessageNumber++;
		}
	}
	
	  private void startSubscribers( int noOfSubscribersTobeStarted )
	  {  	  
	    // init must finish before the launcher thread starts, because run reads cmd,
	    // publisherName, subscriberCount and pool, which init assigns.
	    init(participantsCamera.getParticipantId().getName(),  noOfSubscribersTobeStarted );
	    
	    Thread thread = new Thread( this );
	    thread.start();
	  
	  }
	  
	  private void init(String publisherName, int subscriberCount)
	  {
	    String javaHome = System.getProperty( "java.home" );
		String classpath = System.getProperty( "java.class.path" );

		// Starts a new JVM from the current java.home with the current classpath and a 4 MB heap,
		// running TestSubscriber. Quotes keep spaces in both paths inside one argument.
		cmd = '"' + javaHome + "\\bin\\java.exe\" -Xms4m -Xmx4m" 
			+ " -classpath \"" + classpath + "\" com.priritia.communication.subscription.TestSubscriber";
	    
	    // Five threads beyond the subscriber count, for example 10 for 5 subscribers, so each
	    // launch task gets a thread at once.
	    pool = Executors.newFixedThreadPool(subscriberCount + 5 );
	    
	    this.publisherName = publisherName;
	    this.subscriberCount = subscriberCount;
	    
		// stopSubscription accepts connections on port 10000. If binding fails, only a message is
		// printed and serverSocket keeps its earlier value (null on the first call). Each later
		// accept then fails, and stopSubscription's catch reports it.
		try {
			serverSocket = new ServerSocket(10000);
		} catch (Exception ex) {
			System.out.println("create serverSocket happened exception! ");
			
		} 	
	  }
	  
	  public void run()
	  {
	    String subscriber = "Subscriber-";
	    
	    try
	    {
	      // One UUID object serves the whole loop. Each command appends the publisher name and
	      // "Subscriber-" plus getUUID as arguments after cmd.
	      UUID uuid = new UUID();
	      for ( int i = 0; i < subscriberCount; i ++ )
	      {
	        StringBuffer buffer  = new StringBuffer();
	        buffer.append(cmd).append(' ');
	        buffer.append(publisherName).append(' ');
	        buffer.append(subscriber).append(uuid.getUUID()).append(' ');
	               
	        SubscriptionCommand task = new SubscriptionCommand(buffer.toString(), 3600000 );	      
	        futures.add( pool.submit( task ));	      
	     	// Waits 10000 ms between launches, and each process runs under a watchdog of 3600000
	     	// ms, one hour. An interrupt ends the loop, so fewer than subscriberCount processes
	     	// may start.
	     	Thread.sleep(10000);
	      }
	    }
	    catch( InterruptedException ex )
	    {
	      ex.printStackTrace();
	    }
	    
	    
	  }
	  
	  private class SubscriptionCommand implements Callable
	  {
	    
	    private final String command;
	    
	    private final long timeout;
	    
	    public SubscriptionCommand( String cmd, long timeOut )
	    {
	      command = cmd;
	      timeout = timeOut;   
	    }
	    
	    public Object call() throws Exception
	    {
	       
	      CommandLine commandLine = CommandLine.parse(command);
	      ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
	      DefaultExecutor executor = new DefaultExecutor();
	      executor.setWatchdog(watchdog); 
	      executor.setProcessDestroyer( processDestroyer );
	      
	      // execute blocks until the process ends. DefaultExecutor throws ExecuteException for an
	      // exit value it treats as failure, so the return is reached with true in the usual case.
	      // The shared processDestroyer lets the shutdown hook destroy the process at JVM exit.
	      int exitValue = executor.execute(commandLine);     
	      return !executor.isFailure( exitValue );
	      
	    }
	  }
	  
	  /**
	   * For each requested stop, blocks in accept until a client connects, then writes the line
	   * "s" and closes the writer, which also closes that socket. A 5000 ms pause follows. A
	   * failure in one round is printed, and the loop moves on.
	   */
	  private void stopSubscription( int noOfSubsscriptionsTobeStopped )
	  {
		Socket socket = null; 
		
		for ( int i = 0; i < noOfSubsscriptionsTobeStopped; i ++ )
		{
			try {
				socket = serverSocket.accept();
				
				OutputStream output = socket.getOutputStream();
				PrintWriter out = new PrintWriter(output);
				out.println("s");
				out.flush();
				out.close();
				Thread.sleep(5000);
	      
			} catch (Exception ex) {
				System.out.println("stopSubscription happened exception! ");
	     } 
		}
		
		try
		{
			if (socket != null) {
				socket.close();
			}
		}catch (IOException e){
			System.out.println("close socket happened exception! ");
		}
	  
	  }
	  
	  /**
	   * Cancels futures in launch order with interruption, which interrupts the pool thread
	   * blocked in execute. A count of 3 cancels the first three, and a count above the list size
	   * stops at the end of the list.
	   */
	  private void exitSubscribers( int noOfSubsscriptionsTobeStopped )
	  {
	    int count = 0;
	    for ( Iterator it = getFutures().iterator(); it.hasNext(); )
	    {
	      Future future = (Future)it.next();
	      future.cancel(true);  
	      if ( ++count >= noOfSubsscriptionsTobeStopped )
	      {
	        break;
	      }
	    }
	  }

	  public List getFutures()
	  {
	    return futures;
	  }
		
		static class TestPublisherListener implements PublisherListener {

			public void subscriberAdded(ParticipantId subscriber, Message message) {
				System.out.println("subscriber Added : " + subscriber.getName());
			}
			

			public void subscriberRemoved(ParticipantId subscriber, Message message) {
				System.out.println("subscriber Removed : " + subscriber.getName());
			}

			public void receiveSubscriberMessage(Message message) {
				System.out.println("receive Subscriber Message");
			}
		}

		static class TestMessageBacklogListener implements
				MessageBacklogListener {

			public void handleException(Exception exception) {
				System.out.println("exception:" + exception.getMessage());

			}

			public void receiveMessage(List slowParticipantIds) {
				System.out.println(new java.util.Date() + " slow participants:\n");
				for (Iterator it = slowParticipantIds.iterator(); it.hasNext();) {
					ParticipantId pid = (ParticipantId) it.next();
					System.out.println(pid.getName() + "\n");
				}
			}
		}	
	
	
}
