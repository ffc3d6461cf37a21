/*
 * One background thread serves reads for all client connection handlers through a single NIO
 * Selector. get() lazily creates the shared instance, and its constructor starts the thread.
 * addConnection queues a handler and wakes the selector, and the thread registers queued channels
 * for OP_READ between select calls, so registration happens on the selecting thread. Readable keys
 * are passed to the attached handler's readData. terminate stops the loop, closes the selector and
 * clears the shared instance so that a later get() builds a new one.
 */
package lorlelin.communication.client.a;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class runs one thread only to monitor all registered connections. It
 * should be a singleton, so that there is not one thread checking just one
 * socket.
 */
// **********************************************************************************************
public class ClientConnectionSelector implements Runnable
// **********************************************************************************************
{
	private Selector selector = null;
	/**
	 * Handlers waiting for registration, read and written only in synchronized methods; it starts
	 * with room for 32 and grows by 32.
	 */
	private Vector connectionsToAdd = null;
	/**
	 * Read and written only through the synchronized accessors, so the selector thread sees the
	 * value set by terminate.
	 */
	private boolean keepRunning = false;

	// ---------------------------------------------------------------------------------------
	public ClientConnectionSelector() throws Throwable
	// ---------------------------------------------------------------------------------------
	{
		this.selector = Selector.open();
		this.connectionsToAdd = new Vector(32, 32);
		this.keepRunning = true;
		// All fields are assigned before the thread starts, so run never sees them unset.
		Thread t = new Thread(this, "ClientConnectionSelector");
		t.start();
	}

	public static ClientConnectionSelector selectorSingleton = null;

	/**
	 * The class lock is shared with the clearing step in terminate; on failure null is returned
	 * and the next call tries again.
	 */
	synchronized public static ClientConnectionSelector get()
	// ---------------------------------------------------------------------------------------
	{
		if (ClientConnectionSelector.selectorSingleton == null) {
			try {
				ClientConnectionSelector.selectorSingleton = new ClientConnectionSelector();
			} catch (Throwable ex) {
				System.out
						.println("Error in creating ClientConnectionSelector: "
								+ ex);
				ClientConnectionSelector.selectorSingleton = null;
			}
		}
		return ClientConnectionSelector.selectorSingleton;
	}

	// ---------------------------------------------------------------------------------------
	public void terminate()
	// ---------------------------------------------------------------------------------------
	{
		// The flag is cleared before wakeup so the woken select loop sees false and breaks;
		// exceptions raised in run by the closed or null selector are caught, and the outer loop
		// then ends.
		setKeepRunning(false);
		try {
			if (this.selector != null) {
				this.selector.wakeup();
			}
		} catch (Throwable t) {
		}
		try {
			if (this.selector != null) {
				this.selector.close();
			}
		} catch (Throwable t) {
		}
		this.selector = null;
		synchronized (ClientConnectionSelector.class) {
			// Clears the shared instance only if it is still this one, so a newer instance made by
			// get() is not dropped.
			if (ClientConnectionSelector.selectorSingleton == this) {
				ClientConnectionSelector.selectorSingleton = null;
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	synchronized private boolean isKeepRunning()
	// ---------------------------------------------------------------------------------------
	{
		return this.keepRunning;
	}

	// ---------------------------------------------------------------------------------------
	synchronized private void setKeepRunning(boolean keepRunning)
	// ---------------------------------------------------------------------------------------
	{
		this.keepRunning = keepRunning;
	}

	// ---------------------------------------------------------------------------------------
	synchronized public void addConnection(ConnectionHandler connectionHandlerNIO)
	// ---------------------------------------------------------------------------------------
	{
		this.connectionsToAdd.addElement(connectionHandlerNIO);
		// Waking a blocked select makes the new handler get registered without waiting for traffic
		// on other channels.
		this.selector.wakeup();
	}

	// ---------------------------------------------------------------------------------------
	synchronized private ConnectionHandler[] getConnectionsToAdd()
	// ---------------------------------------------------------------------------------------
	{
		if (this.connectionsToAdd.size() <= 0)
			return null;

		// The queue is copied and emptied under one lock, so handlers added during registration go
		// into the next batch instead of being lost.
		ConnectionHandler[] toAdd = new ConnectionHandler[this.connectionsToAdd
				.size()];
		for (int i = 0; i < this.connectionsToAdd.size(); i++) {
			ConnectionHandler connectionHandlerNIO = (ConnectionHandler) this.connectionsToAdd
					.elementAt(i);
			toAdd[i] = connectionHandlerNIO;
		}
		this.connectionsToAdd.removeAllElements();

		return toAdd;
	}

	// ---------------------------------------------------------------------------------------
	private void registerNewConnections()
	// ---------------------------------------------------------------------------------------
	{
		// Repeats until a fetch returns null, which also picks up handlers queued while this batch
		// was being registered.
		while (true) {

			ConnectionHandler[] connectionsToAdd = getConnectionsToAdd();
			if (connectionsToAdd == null)
				return;

			ConnectionHandler connectionHandlerNIO = null;

			for (int i = 0; i < connectionsToAdd.length; i++) {

				try {
					connectionHandlerNIO = connectionsToAdd[i];

					// A channel must be non-blocking before it can be registered; the handler is
					// attached so run can retrieve it from the key, and a failing handler is
					// logged without stopping the rest of the batch.
					connectionHandlerNIO.getSocketChannel().configureBlocking(
							false);
					connectionHandlerNIO.getSocketChannel().register(
							this.selector, SelectionKey.OP_READ,
							connectionHandlerNIO);
					System.out
							.println("Client ConnectionSelector -> register connection 20: "
									+ connectionHandlerNIO.getSocketChannel()
											.socket().getPort());
				} catch (Throwable ex) {
					System.out
							.println("Error in ConnectionSelector adding connection: "
									+ ex);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	public void run()
	// ---------------------------------------------------------------------------------------
	{
		Iterator iter = null;
		Set readyKeys = null;
		SelectionKey key = null;
		// The outer loop restarts select after any exception, as long as the flag is still set.
		while (this.isKeepRunning()) {
			try {

				System.out
						.println("(Client) ConnectionSelector -> start select");

				// select never returns a negative count, so this loop ends only by the break or an
				// exception; a wakeup returns 0, which still lets queued registrations run.
				while (this.selector.select() >= 0) {

					if (!isKeepRunning())
						break;

					// New channels are registered before ready keys are handled, within the same
					// pass.
					registerNewConnections();

					readyKeys = this.selector.selectedKeys();
					iter = readyKeys.iterator();
					while (iter.hasNext()) {
						key = (SelectionKey) iter.next();
						// A selected key stays in the selected set until removed, so without this
						// it would be handled again after the next select.
						iter.remove();
						try {

							// Channels here are registered only for OP_READ, so the acceptable and
							// writable branches only log.
							if (key.isAcceptable()) {
								System.out
										.println("  <-> (Client) Key is Acceptable: no calls should be made here!");
							}

							// A socket is ready for reading
							if (key.isReadable()) {
								((ConnectionHandler) key.attachment())
										.readData(key);
							}

							// A socket is ready for writing
							if (key.isWritable()) {

								System.out.println("  <-> (Client) Key is writable");
							}

						} catch (CancelledKeyException cke) {
							// Raised when the key's channel was closed or cancelled; only the
							// remote port is logged.
							SocketChannel scrPort2 = (SocketChannel) key
									.channel();
							System.out
									.println("Cancelled Key, scrPort2: "
											+ scrPort2.socket().getPort());
						} catch (Throwable t2) {
							System.out
									.println("Error in ConnectionSelector a: "
											+ t2);
						}
					}
				}
			} catch (Throwable t) {
				System.out.println("Error in ConnectionSelector b: " + t);
				t.printStackTrace();
			}
		}
		System.out.println("ConnectionSelector -> Run Done");
	}
}
