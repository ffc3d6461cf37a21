/*
 * Wraps a RandomAccessFile that is opened on first use and closed by a watcher thread. The watcher
 * closes it once no operation is in flight and 10 seconds have passed since the last one finished.
 * Each public operation takes a ticket from getCounter, registers it in getFile and unregisters it
 * afterwards, so a non-empty registry tells closeFile that calls are active. Failures in the
 * underlying call are printed and rethrown as IOException. terminate stops the watcher and closes
 * the file at once.
 */
package lorlelin.webTop.device.disksharing.diskClient.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class AppRandomAccessFile implements Runnable
{
	private File m_file = null;
	private String mode = "r";
	/**
	 * Tickets of in-flight operations; closeFile refuses to close while any remain.
	 */
	private Vector registra = null;
	private int counter = 0;
	private RandomAccessFile file = null;
	private static final int CLOSE_FILE_TIME_OUT = 10000;
	/**
	 * Set by every unregisterCounter, so the file is closed no sooner than 10 seconds after the
	 * last operation ends.
	 */
	private long lastAccessTime = 0L;
	private boolean isRunning = false;
	private boolean keepRunning = false;

	public AppRandomAccessFile(File m_file, String mode) throws FileNotFoundException
	{
		// Existence is checked here, but the file itself is opened only on the first operation.
		if (!m_file.exists()) {
			throw new FileNotFoundException("Can not fine file !!!888");
		}
		this.m_file = m_file;
		this.mode = mode;
		this.registra = new Vector(2, 2);
		this.keepRunning = true;
	}

	public void terminate() {
		setKeepRunning(false);
		RandomAccessFile openFile = this.file;
		if (openFile == null)
		{
			return;
		}
		this.file = null;
		try {
			openFile.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		this.registra.removeAllElements();
	}

	private synchronized int getCounter()
	{
		this.counter += 1;
		// After passing Integer.MAX_VALUE - 1000 the counter resets to 0, so tickets never
		// overflow.
		if (this.counter > Integer.MAX_VALUE - 1000) {
			this.counter = 0;
		}
		return this.counter;
	}

	private synchronized RandomAccessFile getFile(int counter) throws IOException {
		// The ticket is registered before the open attempt, and every caller unregisters it
		// whether or not the call failed.
		this.registra.addElement(new Integer(counter));

		if (this.file != null) {
			return this.file;
		}
		// Opened lazily with the stored mode; after an idle close, the next operation reopens it.
		this.file = new RandomAccessFile(this.m_file, this.mode);

		// A watcher is started only when the file is opened and none is running, so a new watcher
		// follows each reopen.
		if (!this.isRunning) {
			this.isRunning = true;
			new Thread(this, "AppRandomAccessFile").start();
		}
		return this.file;
	}

	private synchronized boolean isKeepRunning() {
		return this.keepRunning;
	}

	private synchronized void setKeepRunning(boolean keepRunning) {
		this.keepRunning = keepRunning;
	}

	private synchronized void setRunning(boolean running) {
		this.isRunning = running;
	}

	private synchronized void unregisterCounter(int counterValue) {
		for (int i = 0; i < this.registra.size(); i++) {
			if (((Integer)this.registra.elementAt(i)).intValue() == counterValue) {
				this.registra.removeElementAt(i);
				// Steps back after a removal so the element shifted into this slot is also
				// checked; all entries equal to the value are removed.
				i--;
			}
		}

		this.lastAccessTime = System.currentTimeMillis();
	}

	private synchronized boolean closeFile() {
		// A file that is already closed counts as done, which lets the watcher end.
		if (this.file == null) {
			this.registra.removeAllElements();
			return true;
		}

		if (this.registra.size() > 0) {
			return false;
		}

		// Uses the same 10000 ms as CLOSE_FILE_TIME_OUT.
		if (System.currentTimeMillis() - this.lastAccessTime < 10000L) {
			return false;
		}

		try
		{
			this.file.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		this.file = null;

		return true;
	}

	// Polls until the file has been idle long enough to close it, then ends.
	public void run() {
		setRunning(true);

		while (isKeepRunning())
			try {
				Thread.sleep(2000L);

				if (isKeepRunning()) {
					// A true result ends the watcher; it does not keep polling after the file is
					// closed.
					if (closeFile())
						break;
				}
			} catch (Throwable e) {
			}
		setRunning(false);
	}

	public long getFilePointer()
			throws IOException
	{
		long pointer = 0L;
		boolean isException = false;

		int counter = getCounter();

		try {
			pointer = getFile(counter).getFilePointer();
		} catch (Throwable e) {
			isException = true;
			e.printStackTrace();
		}

		// Unregistering happens even on failure, so a failed call cannot hold the file open.
		unregisterCounter(counter);

		if (isException)
			throw new IOException("Error in getting pointer @");
		return pointer;
	}

	public void seek(long pos) throws IOException {
		boolean isException = false;

		int counter = getCounter();
		try {
			getFile(counter).seek(pos);
		} catch (Throwable e) {
			isException = true;
			e.printStackTrace();
		}

		unregisterCounter(counter);

		if (isException)
			throw new IOException("Error in seek random file");
	}

	public long length()
			throws IOException
	{
		long length = 0L;
		boolean isException = false;

		int counter = getCounter();

		try {
			length = getFile(counter).length();
		} catch (Throwable e) {
			isException = true;
			e.printStackTrace();
		}

		unregisterCounter(counter);

		if (isException)
			throw new IOException("Error in getting length @");
		return length;
	}

	public void setLength(long newLength) throws IOException {
		boolean isException = false;

		int counter = getCounter();

		try {
			getFile(counter).setLength(newLength);
		} catch (Throwable e) {
			isException = true;
			e.printStackTrace();
		}

		unregisterCounter(counter);

		if (isException)
			throw new IOException("Error in setting length @");
	}

	public int read(byte[] b, int off, int len)
			throws IOException
	{
		int result = -1;
		boolean isException = false;

		int counter = getCounter();

		try {
			result = getFile(counter).read(b, off, len);
		} catch (Throwable e) {
			isException = true;
			e.printStackTrace();
		}

		unregisterCounter(counter);

		if (isException)
			throw new IOException("Error in reading random file @");
		return result;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		boolean isException = false;

		int counter = getCounter();

		try {
			getFile(counter).write(b, off, len);
		} catch (Throwable e) {
			isException = true;
			e.printStackTrace();
		}

		unregisterCounter(counter);

		if (isException)
			throw new IOException("Error in writing random file @");
	}

	public void flushFile() throws IOException
	{
		boolean isException = false;

		int counter = getCounter();

		try {
			// Syncs through the file descriptor, which asks the OS to force buffered data to the
			// storage device.
			getFile(counter).getFD().sync();
		} catch (Throwable e) {
			isException = true;
			e.printStackTrace();
		}

		unregisterCounter(counter);

		if (isException)
			throw new IOException("Error in flush random file @");
	}
}
