/*
 * Repeatedly reads one machine record, matched by a fixed MAC address, through a single worker DAO
 * and writes it back, from eight threads started by main. Both loop methods share the one DAO held
 * by the test object. syncThreadLoop holds the DAO's monitor across each read and update pair, so
 * threads take turns, while threadLoop lets calls from different threads interleave. Each
 * WorkThread has the test object added as its listener, and eventGenerated logs finish events, and
 * exception events with their stack trace.
 */
package lorlelin.communication.failover;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.dataaccess.DAO;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;

import lorlelin.beans.MachineBean;
import lorlelin.daos.WorkerDAO;

/**
 * Test class to build threads and call DAO selects and updates.
 */
public class TestMultiThreadedDAOAccess implements GenericEventListener {
	
	private static Log log = LogFactory.getLog(TestMultiThreadedDAOAccess.class);
	
	/**
	 * One DAO instance, shared by every thread built around this object and also used as the lock
	 * that syncThreadLoop synchronizes on.
	 */
	private DAO workerDAO = new WorkerDAO();
	
	public void syncThreadLoop() {
		try {
			MachineBean worker;
			MachineBean criteria = new MachineBean();
			criteria.setMacAddress("00-00-5E-00-53-00");
			while (true) {
				// Holding the DAO's lock across both calls keeps other threads from running their
				// read or update between this thread's read and write of the same record.
				synchronized (workerDAO) {
					worker = (MachineBean) workerDAO.getSingle(criteria);
					log.info("---> thread [" + Thread.currentThread() + "], retrieved worker from DB");
					workerDAO.executeUpdate(worker);
					log.info("---> thread [" + Thread.currentThread() + "], updated worker");
				}
				try {
					// Pauses 100 ms between rounds; an interrupt is printed and ignored, so the
					// loop keeps running.
					Thread.sleep(100);
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
		catch (WrappedException we) {
			// A failure from either DAO call ends the loop, and with it this method's work.
			we.printStackTrace();
		}
	}
	
	public void threadLoop() {
		try {
			MachineBean worker;
			MachineBean criteria = new MachineBean();
			criteria.setMacAddress("00-00-5E-00-53-00");
			while (true) {
				// Same read and update round as syncThreadLoop but with no lock, so threads
				// sharing the DAO may interleave their calls.
				worker = (MachineBean) workerDAO.getSingle(criteria);
				log.info("---> thread [" + Thread.currentThread() + "], retrieved worker from DB");
				workerDAO.executeUpdate(worker);
				log.info("---> thread [" + Thread.currentThread() + "], updated worker");
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
		catch (WrappedException we) {
			we.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		TestMultiThreadedDAOAccess test = new TestMultiThreadedDAOAccess();
		int numOfThreadsToBuild = 8;
		ArrayList workThreads = new ArrayList();
		// Builds all eight threads before starting any; each is given this one test object and the
		// name syncThreadLoop, so all of them use the same DAO.
		for (int i = 0; i < numOfThreadsToBuild; i++) {
			WorkThread tmpThread = new WorkThread(test, "syncThreadLoop");
			tmpThread.addThreadListener(test);
			workThreads.add(tmpThread);
		}
		for (int i = 0; i < numOfThreadsToBuild; i++) {
			WorkThread tmpThread = (WorkThread) workThreads.get(i);
			tmpThread.start();
		}
	}

	public void eventGenerated(GenericEvent event) {
		Object src = event.getSource();
		// The type comes from the EventType attribute; events of any other type are ignored.
		String eventType = (String) event.getAttribute("EventType");
		if ("FinishedEvent".equals(eventType)) {
			log.info("[" + src + "] received finish event");
		}
		else if ("ExceptionEvent".equals(eventType)) {
			log.error("[" + src + "] detected an error, attributesMap = \n" + event.getAttributesMap());
			// The cause is read from the Inner Throwable attribute, and its stack trace is printed
			// into a string so that it goes to the log rather than to standard error.
			Throwable t = (Throwable) event.getAttribute("Inner Throwable");
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			log.error("[" + src + "] providing error stack trace\n" + stringWriter.toString());
		}
	}
}
