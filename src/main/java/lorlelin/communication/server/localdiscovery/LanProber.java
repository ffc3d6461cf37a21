/*
 * Tries, on its own thread, to open a direct peer-to-peer client to a peer described by a
 * LocalConnectionInfo. start launches run, which retries establishLocalConnection with growing
 * pauses until one succeeds, stop is called or two minutes pass. Each attempt checks the private
 * and public endpoints with a socket handshake that compares localauth values, then starts a
 * client on the chosen endpoint and registers it once it reports communication.
 */
package lorlelin.communication.server.localdiscovery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import lorlelin.communication.client.p;
import lorlelin.communication.server.ServerLocal;
import lorlelin.util.CurrentTime;

public class LanProber implements Runnable {

	// The user attributes
	private int userID = -1;

	// Connection information
	private LocalConnectionInfo localInfo = null;
	/**
	 * Set by start and read only by getTimeElapsedSinceStart; probeProcess keeps its own start
	 * time for the two-minute limit.
	 */
	private long startTime = 0L;
	private boolean isStop = false;

	// Connection attributes
	private boolean isRunning = false;
	/**
	 * Set true once any endpoint passes the handshake, even if the later client connection fails;
	 * never reset here.
	 */
	private boolean isLANCapable = false;

	/**
	 * Pauses between attempts in milliseconds, reset at the start of each run.
	 */
	lorlelin.communication.oasis.client.transmission.IntervalSequence waittime = null;

	public LanProber(int userIDL, LocalConnectionInfo localInfoL) {
		this.userID = userIDL;
		this.localInfo = localInfoL;

		// 1sec, 2sec, 4sec, 8sec, 16sec, 32sec
		this.waittime = new lorlelin.communication.oasis.client.transmission.IntervalSequence(
				new int[] { 1000, 2000, 4000, 8000, 16000, 32000 });
	}

	public synchronized boolean isLANCapable() {
		return this.isLANCapable;
	}

	public synchronized void setLANCapable(boolean LANCapable) {
		this.isLANCapable = LANCapable;
	}

	public synchronized boolean isRunning() {
		return this.isRunning;
	}

	private synchronized void setRunning(boolean running) {
		this.isRunning = running;
	}

	private synchronized void setStop(boolean stop) {
		this.isStop = stop;
	}

	private synchronized boolean isStop() {
		return this.isStop;
	}

	/**
	 * Does nothing while a previous run is active; isRunning is set before the thread starts and
	 * cleared when run ends, so a finished prober can be started again.
	 */
	public synchronized void start() {
		if (this.isRunning)
			return;
		this.startTime = System.currentTimeMillis();
		this.isStop = false;
		this.isRunning = true;

		try {
			new Thread(this, "ProberLAN").start();
		} catch (Throwable t) {
			this.isRunning = false;
		}
	}

	public synchronized long getTimeElapsedSinceStart() {
		return System.currentTimeMillis() - this.startTime;
	}

	public void stop() {
		this.setStop(true);
	}

	public void run() {
		try {
			probeProcess();
		} catch (Throwable t) {
			System.out.println("Error in ProberLAN: " + t);
		}

		this.setRunning(false);
	}

	/**
	 * Polls once a second; an attempt runs when the time since the last one exceeds the current
	 * interval, and the interval advances before each attempt. lastTrialTime starts at 0, so the
	 * first attempt follows the first one-second sleep. An attempt can block for over a minute, so
	 * the two-minute check may fire well past 120000 ms.
	 */
	private void probeProcess() {
		long startTime = CurrentTime.get();
		long lastTrialTime = 0;
		boolean isSuccess = false;
		
		this.waittime.resetIndex();
		while (true && (!this.isStop())) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			// if time elapsed > threshold
			if ((CurrentTime.get() - lastTrialTime) > this.waittime.get()) {
				// increase waiting time
				this.waittime.next();
				
				// try local establish connection
				try {
					isSuccess = this.establishLocalConnection();
					if (isSuccess) {
						System.out.println(
								"  *** ProberLAN probeProcess probeProcess (Success) via LAN");
						break;
					}
				} catch (Throwable t) {
				}
				// Measured after the attempt finishes, so the next pause counts from its end.
				lastTrialTime = CurrentTime.get();
			}

			// if time elapsed > 2 mins
			if (CurrentTime.get() - startTime > 120000) {
				break;
			}
		}
	}

	/**
	 * Prefers the private endpoint: if only the public one passes the handshake, the private one
	 * is tried once more, and the public one is used only if that retry fails. Stop is checked
	 * between steps and returns false.
	 */
	private boolean establishLocalConnection() {
		ConnData connData = null;
		ConnData privateConnData = this.localInfo.getConnDataPrivate();

		// try private connection data
		if (this.isStop()) {
			return false;
		}
		if (this.verifyLocalConnection(privateConnData)) {
			this.setLANCapable(true);
			connData = privateConnData;
		} else {
			// try the public connection data
			if (this.isStop()) {
				return false;
			}
			ConnData publicConnData = this.localInfo.getConnDataPublic();
			if (this.verifyLocalConnection(publicConnData)) {
				this.setLANCapable(true);

				// try to connect to the private one, if success
				if (this.isStop()) {
					return false;
				}
				if (this.verifyLocalConnection(privateConnData)) {
					connData = privateConnData;
				} else {
					connData = publicConnData;
				}
			}
		}

		if (connData == null) {
			return false;
		}

		if (this.isStop()) {
			return false;
		}

		// try to establish p2p mode
		p p2plabclient = null;
		try {
			p2plabclient = new p(lorlelin.communication.server.LocalCanAuthManager.get()
					.getSecurityServerURL(), connData.getAddress(),
					connData.getPort(), this.userID, 12345,
					ServerLocal.makeNegative(this.localInfo.getDefaultLocalCanID()),
					this.localInfo.getDefaultLocalAuthCode(),
					this.localInfo.getDefaultLocalKeyID());
			p2plabclient.setPeerToPeerMode(true);

			// skip if this connection is already registered
			if (lorlelin.service.device.DeviceRegistry.getDeviceRegistry()
					.isConnectionExist(p2plabclient)) {
				return true;
			}

			p2plabclient.startCommunication();
			// wait up to 60 seconds for the connection to come up
			for (int i = 0; i < 60; i++) {
				Thread.sleep(1000);
				if (this.isStop()) {
					break;
				}
				if (p2plabclient.communicationStatus()) {
					lorlelin.service.device.DeviceRegistry.getDeviceRegistry()
							.addSecondaryConnection(p2plabclient);
					this.localInfo.setEstablishedP2PLabClient(p2plabclient);
					return true;
				}
			}
		} catch (Throwable t) {
			System.out.println(
					"Error in establishLocalConnection 321: " + t);
			t.printStackTrace();
		}
		try {
			if (p2plabclient != null) {
				p2plabclient.terminate();
			}
		} catch (Throwable tt) {
		}

		return false;
	}

	/**
	 * After four header ints, the fifth must equal the expected handshake value; this side then
	 * sends its reply command and its localauth, and succeeds only if the peer returns the same
	 * localauth. Reads time out after 10 seconds and any exception yields false.
	 */
	private boolean verifyLocalConnection(ConnData conndata) {
		if (conndata == null) {
			return false;
		}
		if (this.isStop()) {
			return false;
		}

		boolean status = false;
		try {
			Socket socket = new Socket(conndata.getAddress(),
					conndata.getPort());
			socket.setSoTimeout(10000);
			DataInputStream din = new DataInputStream(
					socket.getInputStream());
			DataOutputStream dout = new DataOutputStream(
					socket.getOutputStream());

			// skip the four header values
			din.readInt();
			din.readInt();
			din.readInt();
			din.readInt();

			int handShake = din.readInt(); // get the handshake protocol
											// command ID
			if (handShake == -90000) {
				dout.writeInt(-90003);
				dout.writeLong(this.localInfo.getLocalauth()); // sending local
																// auth
				dout.flush();
				long readlocalauth = din.readLong(); // reading remote auth
				status = (readlocalauth == this.localInfo
						.getLocalauth());
			}
			try {
				socket.close();
			} catch (Throwable t) {
			}
			try {
				din.close();
			} catch (Throwable t) {
			}
			try {
				dout.close();
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
			return false;
		}

		return status;
	}
}
