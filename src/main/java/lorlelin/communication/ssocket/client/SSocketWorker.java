package lorlelin.communication.ssocket.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts tunnel requests to the fetch servlet. Made with a poll listener, it is a polling worker:
 * its thread keeps asking the servlet for waiting data and hands each reply to the listener. A
 * request that hangs is ended by its SSocketWorkerMonitor, which terminates the worker.
 */
public class SSocketWorker implements Runnable {

	private static final long REQUEST_TIMEOUT = 20000;
	private static final int MAX_FAILURES = 5;
	private static final long IDLE_POLL_PAUSE = 500;

	private String stubURL;
	private PollListener pollListener;
	private SSocketWorkerMonitor monitor;
	private HttpURLConnection currentConnection;
	private boolean keepRunning = true;
	private boolean isTerminated = false;

	public SSocketWorker(String fetchURL) {
		this.stubURL = fetchURL;
	}

	public SSocketWorker(String fetchURL, PollListener pollListener, int workerIndex) {
		this.stubURL = fetchURL;
		this.pollListener = pollListener;
		monitor = new SSocketWorkerMonitor(this);
		new Thread(this, "SSocketWorker-" + workerIndex).start();
	}

	public synchronized void setStubURL(String stubURL) {
		this.stubURL = stubURL;
	}

	/**
	 * Posts the message and returns the reply's first three ints (0 where the reply is shorter).
	 */
	public int[] sendCommunicatonRequest(byte[] message) throws IOException {
		int[] codes = new int[3];
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(post(message)));
		for (int i = 0; i < codes.length && in.available() >= 4; i++)
			codes[i] = in.readInt();
		return codes;
	}

	public int[] sendCommunicationRequest(int communicationRequestCode, int param1, int param2) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(12);
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		dataOut.writeInt(communicationRequestCode);
		dataOut.writeInt(param1);
		dataOut.writeInt(param2);
		dataOut.flush();
		return sendCommunicatonRequest(byteOut.toByteArray());
	}

	/**
	 * Posts the message to the stub URL and returns the whole reply.
	 */
	public byte[] post(byte[] message) throws IOException {
		HttpURLConnection connection;
		synchronized (this) {
			connection = (HttpURLConnection) new URL(stubURL).openConnection();
			currentConnection = connection;
		}
		try {
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = connection.getOutputStream();
			out.write(message);
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) >= 0)
				reply.write(buffer, 0, n);
			in.close();
			return reply.toByteArray();
		} finally {
			synchronized (this) {
				currentConnection = null;
			}
		}
	}

	public void run() {
		int failures = 0;
		while (isKeepRunning()) {
			try {
				long start = System.currentTimeMillis();
				monitor.startWait(REQUEST_TIMEOUT);
				byte[] reply = post(pollListener.getPollRequest());
				monitor.stopWait();
				failures = 0;
				pollListener.replyReceived(reply);
				// A poll beyond the lingering ones is answered at once when there is no data: pause
				// before the next one.
				if (reply.length == 12 && reply[0] < 0 && System.currentTimeMillis() - start < IDLE_POLL_PAUSE)
					Thread.sleep(IDLE_POLL_PAUSE);
			} catch (InterruptedException e) {
				terminate();
			} catch (IOException e) {
				monitor.stopWait();
				if (++failures >= MAX_FAILURES)
					terminate();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
		monitor.terminate();
		synchronized (this) {
			isTerminated = true;
		}
	}

	private synchronized boolean isKeepRunning() {
		return keepRunning;
	}

	/**
	 * True once the worker has stopped; a worker without a thread counts as stopped once
	 * terminated.
	 */
	public synchronized boolean getIsTerminated() {
		return isTerminated || (pollListener == null && !keepRunning);
	}

	public void terminate() {
		HttpURLConnection connection;
		synchronized (this) {
			keepRunning = false;
			connection = currentConnection;
		}
		if (connection != null)
			connection.disconnect();
	}
}
