/*
 * Exercises JMS topic messaging between a worker and a dispatcher while the worker changes its own
 * IP address. On the WorkThread, monitor publishes "<mac> mymessage" every minute in worker mode
 * and, on a seven-step cycle, switches the local static IP to the second address and back. In
 * dispatcher mode it only logs a heartbeat. start then blocks on the subscriber forever. A
 * dispatcher answers each message from another sender, and a worker just logs the reply. main
 * picks the mode from the first argument and starts a LogConfigWatchDog first.
 */
package lorlelin.communication.failover;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.jms.JMSTopicPublisher;
import org.resilientefforts.jms.JMSTopicSubscriber;
import org.resilientefforts.network.NetworkUtilities;

public class TestAgent implements GenericEventListener {
	private static Log log = LogFactory.getLog(TestAgent.class);
	private WorkThread monitorThread;
	private JMSTopicPublisher jmsTopicPublisher;
	private JMSTopicSubscriber jmsTopicSubscriber;
	private String macAddress;
	private String ipAddress;
	private boolean worker;
	private String address1 = "192.168.100.28";
	private String address2 = "192.168.100.151";
	private String subnetMask = "255.255.255.0";
	private String gateway = "192.168.100.1";

	public TestAgent() throws WrappedException {
		init();
	}

	public boolean isWorker() {
		return worker;
	}

	public void setWorker(boolean worker) {
		this.worker = worker;
	}

	public void init() throws WrappedException {
		jmsTopicPublisher = new JMSTopicPublisher();
		jmsTopicSubscriber = new JMSTopicSubscriber();
		try {
			macAddress = NetworkUtilities.getNICMACAddress();
			// Failures here are only logged, leaving macAddress or ipAddress null.
			ipAddress = NetworkUtilities.getIPAddress();
		} catch (WrappedException e) {
			log.error(e);
		}

		monitorThread = new WorkThread(this, "monitor");
		// Registering as listener routes the monitor thread's events to eventGenerated.
		monitorThread.addThreadListener(this);
		log.info("TestAgent [" + macAddress + "] has been initialized");
	}

	public void monitor() {		
		int i = 0;

		while (true) {
			if (isWorker()) {
				try {
					jmsTopicPublisher.publishTextMessage(macAddress
							+ " mymessage");
					log.info("Worker [" + macAddress + "] sent message");
				} catch (JMSException e1) {
					e1.printStackTrace();
				}

				try {
					// The counter goes 0 to 6 and wraps, one step per minute. The switch to
					// address2 comes at minute 3 and the switch back at minute 6. That holds
					// address2 for 3 minutes and address1 for 4 minutes, until i is 3 again at
					// minute 10.
					if (i == 3) {
						NetworkUtilities.changeLocalStaticIPAddress(address2, subnetMask, gateway);
						ipAddress = NetworkUtilities.getIPAddress();
						log.info("Worker [" + macAddress + "] changing IP to " + address2);
					}
					if (i == 6) {
						NetworkUtilities.changeLocalStaticIPAddress(address1, subnetMask, gateway);
						ipAddress = NetworkUtilities.getIPAddress();
						log.info("Worker [" + macAddress + "] changing IP to " + address1);
					}
				} catch (Exception e) {
					log.error(e);
				}
			} else {
				log.info("Dispatcher [" + macAddress + "] still up");
			}

			try {
				// One step per minute, which sets the IP switch timing above.
				Thread.sleep(1000 * 60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (i >= 6) {
				i = 0;
			} else {
				i = i + 1;
			}
		}
	}

	public void start() {
		monitorThread.start();

		// Never returns, so the caller's thread is taken over by this receive loop.
		while (true) {
			try {
				TextMessage textMessage = (TextMessage) jmsTopicSubscriber
						.getSubscriber().receive();
				String messageText = textMessage.getText();
				// Messages are "<sender> <text>", so the first space-separated token is the
				// sender's MAC.
				String[] tokens = messageText.split(" ");
				String sender = tokens[0];
				String message = tokens[1];
				
				// The topic also delivers this agent's own publications. Skipping them stops a
				// dispatcher from answering itself.
				if (sender.equals(macAddress)) continue;				

				if (isWorker()) {
					log.info("Worker [" + macAddress + "] received message return");
				} else {
					log.info("Dispatcher [" + macAddress + "] received message");

					try {
						// A worker logs this reply as a returned message.
						jmsTopicPublisher.publishTextMessage(macAddress
								+ " mymessage");
					} catch (JMSException e) {
						log.error(e);
					}
				}
			} catch (JMSException e) {
				log.error(e);
			}
		}
	}

	public void destroy() {
		jmsTopicPublisher.destroyTopicConnection();
	}

	public void eventGenerated(GenericEvent event) {
		log.error("TestAgent [" + macAddress
				+ "] detected an event while monitoring, attributesMap = \n"
				+ event.getAttributesMap());
	}

	public static void main(String[] args) {
		String workerStr = args[0];
		boolean worker;
		// Any argument other than "worker" selects dispatcher mode. With no argument, args[0]
		// throws before anything starts.
		if (workerStr.equals("worker")) {
			worker = true;
		} else {
			worker = false;
		}

		// Uses the log4j.configuration system property, or log4j.properties if it is unset. The
		// watchdog rechecks the file every 60000 ms.
		String propFile = System.getProperty("log4j.configuration");
		if (propFile == null) {
			propFile = "log4j.properties";
		}

		try {
			LogConfigWatchDog dog = 
				new LogConfigWatchDog(propFile, 60000);
			dog.start();
			
			TestAgent testAgent = new TestAgent();		
			testAgent.setWorker(worker);
			testAgent.start();
		} catch (WrappedException e) {
			log.error(e);
		}
	}
}
