/*
 * Load-tests a dispatcher with eight threads, each acting as a distinct worker that checks in once
 * a second. main creates fake worker beans and WorkThreads bound to the shared instance and
 * workerCheckInLoop. It records each thread's bean in the static map and then starts all of them.
 * workerCheckInLoop fetches its bean by current thread and publishes a check-in to the
 * authoritative dispatcher found at construction. It then reads the stored check-in time back
 * through the worker DAO and logs a failure when two successive reads fall in the same second.
 */
package lorlelin.communication.failover;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.IndexedHashMap;
import org.resilientefforts.datastructures.numeric.DateTime;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.jms.JMSTopicPublisher;
import org.resilientefforts.jms.JMSTopicSubscriber;

import lorlelin.beans.RegisteredComputerBean;
import lorlelin.beans.MachineBean;
import lorlelin.beans.MessageBean;
import lorlelin.daos.DispatcherDAO;
import lorlelin.daos.WorkerDAO;

public class TestDispatcherUnderLoad implements GenericEventListener {
	private static Log log = LogFactory.getLog(TestDispatcherUnderLoad.class);
	/**
	 * Maps each WorkThread to its MachineBean. main fills it completely before starting any
	 * thread.
	 */
	private static IndexedHashMap threadToWorkerBean = new IndexedHashMap();

	private JMSTopicPublisher jmsTopicPublisher;
	private JMSTopicSubscriber jmsTopicSubscriber;
	private RegisteredComputerBean authoritativeDispatcherBean;
	private DAO dispatcherDAO;
	private DAO workerDAO;

	/**
	 * A failure is only printed. Fields assigned after the failing step stay null.
	 */
	public TestDispatcherUnderLoad() {
		try {
			jmsTopicPublisher = new JMSTopicPublisher();
			jmsTopicSubscriber = new JMSTopicSubscriber();
			dispatcherDAO = new DispatcherDAO();
			authoritativeDispatcherBean = Dispatcher
			.findAuthoritativeDispatcher(dispatcherDAO);
			workerDAO = new WorkerDAO();
		} catch (WrappedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the worker bean as the payload of an XML MessageBean addressed from the worker's MAC
	 * to the dispatcher's MAC. A JMS failure is rethrown as a WrappedException.
	 */
	private static void checkInWithDispatcher(MachineBean workerBean,
		RegisteredComputerBean dispatcherBean, JMSTopicPublisher jmsTopicPublisher)
		throws WrappedException {
		MessageBean messageBean = new MessageBean();
		messageBean.setSender(workerBean.getMacAddress());
		messageBean.setRecipient(dispatcherBean.getMacAddress());
		messageBean.setMessage(workerBean);
		messageBean.setMessageType("Worker.WorkerCheckingInWithDispatcher");

		log
		.debug("Worker checking in = \n[\n" + messageBean.toXML()
		+ "\n]\n");

		try {
			jmsTopicPublisher.publishTextMessage(messageBean.toXML());
		} catch (JMSException e) {
			throw new WrappedException("failover",
					"Worker.CannotCheckInWorkerWithDispatcher", e);
		}
	}

	public Timestamp getWorkerLastCheckInOn(MachineBean workerBean)
	throws WrappedException {
		try {
			// All eight threads share one worker DAO, so access is serialized on it.
			synchronized (workerDAO) {
				workerBean = (MachineBean) workerDAO
				.getSingle(workerBean);
			}
		} catch (WrappedException e) {

		}

		if (workerBean != null) {
			return workerBean.getLastCheckInOn();
		} else
			return null;
	}

	public void workerCheckInLoop() {
		try {
			MachineBean workerBean = (MachineBean) threadToWorkerBean
			.get(Thread.currentThread());
		
			Timestamp lastTimeStamp = null;
			Timestamp currentTimeStamp = null;
			
			while (true) {
				log.debug("---> thread [" + Thread.currentThread()
						+ "], checking in with Dispatcher");
				
				checkInWithDispatcher(workerBean, authoritativeDispatcherBean,
					jmsTopicPublisher);
				
				currentTimeStamp = getWorkerLastCheckInOn(workerBean);
				// Skipped on the first pass because no earlier read exists. For example, if two
				// reads a second apart both show second 5, secondsBetween is 0 and the failure is
				// logged.
				if (lastTimeStamp != null && currentTimeStamp != null) {						
					long timeBetween = DateTime.secondsBetween(lastTimeStamp, currentTimeStamp);
					if (timeBetween == 0) {
						log.error("---> TestDispatcherUnderLoad.java::workerCheckInLoop() DETECTED FAILURE IN UPDATE");						
					}
				}
				lastTimeStamp = currentTimeStamp;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (WrappedException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		TestDispatcherUnderLoad test = new TestDispatcherUnderLoad();
		// Workers are named MAC_0 to MAC_7, with matching IP_ and FAILED_IP_ values.
		int numOfThreadsToBuild = 8;
		ArrayList workThreads = new ArrayList();
		for (int i = 0; i < numOfThreadsToBuild; i++) {
			WorkThread tmpThread = new WorkThread(test,
					"workerCheckInLoop");
			tmpThread.addThreadListener(test);
			workThreads.add(tmpThread);

			MachineBean tmpWorkerBean = new MachineBean();
			tmpWorkerBean.setMacAddress("MAC_" + i);
			tmpWorkerBean.setIpAddress("IP_" + i);
			tmpWorkerBean.setFailedIpAddress("FAILED_IP_" + i);
			tmpWorkerBean.setFailedOn(null);
			tmpWorkerBean.setUpdating(true);

			threadToWorkerBean.put(tmpThread, tmpWorkerBean);
		}

		// Starting happens in a second pass, so every thread finds its bean already in the map.
		for (int i = 0; i < numOfThreadsToBuild; i++) {
			WorkThread tmpThread = (WorkThread) workThreads
			.get(i);
			tmpThread.start();
		}
	}

	/**
	 * Logs finish events, and for exception events prints the Inner Throwable's stack trace into
	 * the log. Other event types are ignored.
	 */
	public void eventGenerated(GenericEvent event) {
		Object src = event.getSource();
		String eventType = (String) event.getAttribute("EventType");

		if ("FinishedEvent".equals(eventType)) {
			log.info("[" + src + "] received finish event");
		} else if ("ExceptionEvent".equals(eventType)) {
			log.error("[" + src
					+ "] detected an error, attributesMap = \n"
					+ event.getAttributesMap());
			Throwable t = (Throwable) event
			.getAttribute("Inner Throwable");
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			log.error("[" + src + "] providing error stack trace\n"
					+ stringWriter.toString());
		}
	}
}
