/*
 * Keeps one ConnProber per client connection and drives them from a single daemon thread started
 * in the constructor. The thread wakes on a signal from gotConnEvent or after 10 seconds and calls
 * monitor on every prober. addLabClient, the lookups and that monitoring pass share the object
 * lock, so the prober list does not change during a pass.
 */
package lorlelin.communication.server.localdiscovery;

import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.util.Signaler;

public class ConnProberManager implements Runnable {

	private Vector probers = null;

	private boolean keepRunning = false;
	private Signaler signaler = null;
	private ConnLocalInfoManager localInfoManager = null;

	public ConnProberManager(ConnLocalInfoManager localInfoManager) {
		this.localInfoManager = localInfoManager;

		this.probers = new Vector(16, 16);

		this.signaler = new Signaler();

		this.keepRunning = true;

		Thread thread = new Thread(this, "ConnProberManager");
		thread.setDaemon(true);
		thread.start();
	}

	public void terminate() {
		// Clearing the flag before signalling lets the woken run loop exit after at most one more
		// monitoring pass.
		this.keepRunning = false;
		this.signaler.signal();
		this.signaler.signal();
		this.signaler.signal();
	}

	/**
	 * Returns false when the same client object is already registered, judged by hashCode. A
	 * different client with the same userID and canID terminates the old prober and takes its
	 * slot, and a new pair is appended.
	 */
	public synchronized boolean addLabClient(p labClient) {
		ConnProber connProber = null;
		for (int i = 0; i < this.probers.size(); i++) {
			connProber = (ConnProber) this.probers.elementAt(i);
			if ((connProber.getLabClient().userID == labClient.userID) && (connProber.getLabClient().canID == labClient.canID)) {
				// if this is the same connection object, ignore it
				if (connProber.getLabClient().hashCode() == labClient.hashCode()) {
					return false;
				} else {
					// or we need to replace it with the new connection
					connProber.terminate();
					this.probers.setElementAt(new ConnProber(labClient, this.localInfoManager, this), i);
					return true;
				}
			}
		}
		this.probers.addElement(new ConnProber(labClient, this.localInfoManager, this));
		return true;
	}

	/**
	 * Returns the client of the first prober whose canID matches, or null; userID is not
	 * considered.
	 */
	public synchronized p getLabClient(int canID) {
		ConnProber connProber = null;
		for (int i = 0; i < this.probers.size(); i++) {
			connProber = (ConnProber) this.probers.elementAt(i);
			if (connProber.getLabClient().canID == canID) {
				return connProber.getLabClient();
			}
		}
		return null;
	}

	public synchronized ConnProber getConnProber(int canID) {
		ConnProber connProber = null;
		for (int i = 0; i < this.probers.size(); i++) {
			connProber = (ConnProber) this.probers.elementAt(i);
			if (connProber.getLabClient().canID == canID) {
				return connProber;
			}
		}
		return null;
	}

	public void gotConnEvent() {
		this.signaler.signal();
	}

	public void run() {
		while (this.keepRunning) {
			// wait for a signal or the timeout
			this.signaler.waitForSignal(10000L);

			// monitor all connections
			this.monitorConnProbers();
		}
	}

	private synchronized void monitorConnProbers() {
		ConnProber connProber = null;
		for (int i = 0; i < this.probers.size(); i++) {
			connProber = (ConnProber) this.probers.elementAt(i);
			connProber.monitor();
		}
	}
}
