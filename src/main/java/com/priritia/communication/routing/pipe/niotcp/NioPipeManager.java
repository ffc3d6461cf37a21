/*
 * Runs NIO socket I/O for pipes on a small fixed pool of managers, each driving one selector on
 * one worker thread. Callers never touch the selector: add, remove, flush and updateTrafficMask
 * only put the pipe on a concurrent queue and wake the selector. The Worker then drains those
 * queues on its own thread in a fixed order: register new pipes, apply interest ops, handle ready
 * keys, write pending data, close removed pipes, check idleness. The selector and worker are
 * created lazily on the first add or remove and cleared when the worker exits, so a later add
 * starts a new one.
 */
package com.priritia.communication.routing.pipe.niotcp;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * NioPipeManager manages all pipes in a dispatcher thread.
 * 
 * 
 */
public class NioPipeManager {
	private static final transient Logger log = LoggerFactory.getLogger(NioPipeManager.class);
	private static final boolean DEBUG = log.isDebugEnabled();

	/**
	 * Guards selector and workerHandler, which are set on a caller's thread in startupWorker and
	 * reset on the worker thread when it exits.
	 */
	private final Object lock = new Object();
	private Selector selector;

	/**
	 * These queues carry work from caller threads to the worker, which is the only thread that
	 * polls them.
	 */
	private final Queue newPipeQueue = new ConcurrentLinkedQueue();
	private final Queue removingQueue = new ConcurrentLinkedQueue();
	private final Queue flushingQueue = new ConcurrentLinkedQueue();

	private final Queue trafficControllingQueue = new ConcurrentLinkedQueue();

	private Future workerHandler;
	private AtomicBoolean closed = new AtomicBoolean(false);
	private long lastIdleCheckTime = System.currentTimeMillis();
	
	/**
	 * Size of the manager pool and the modulus for round-robin assignment in getInstance; it
	 * defaults to 1.
	 */
	private static int NUMBER_OF_PROCESSORS = ResourceUtilities.getResourceInt(
			"priritia4",
			"NUMBER_OF_PROCESSORS",
			1);
	private static final AtomicInteger counter = new AtomicInteger();
	private static final NioPipeManager[] managerInstances = new NioPipeManager[NUMBER_OF_PROCESSORS];
	
	private NioPipeManager() {
	}
	
	static {
		for (int i = 0; i < managerInstances.length; i++) {
			managerInstances[i] = new NioPipeManager();
		}
	}
	
	/**
	 * Hands out managers in round-robin order so pipes spread across the pool's selectors.
	 */
	public static NioPipeManager getInstance() {
		// Before the counter overflows it is reset to MAX_VALUE % N, which keeps the rotation in
		// step; with N = 4 it becomes 3, the same index MAX_VALUE would give.
		counter.compareAndSet(Integer.MAX_VALUE, Integer.MAX_VALUE % NUMBER_OF_PROCESSORS );
		return managerInstances[counter.getAndIncrement() % NUMBER_OF_PROCESSORS];
	}
	
	/**
	 * Release all resources.
	 */
	public static void shutdown()
	{
		for (int i = 0; i < managerInstances.length; i++) {
			managerInstances[i].close(); 
		}
	}

	/**
	 * Opens the selector and submits a Worker only when none is running, so repeated calls share
	 * one worker; the wakeup afterwards makes a blocked select return and see newly queued pipes.
	 */
	private void startupWorker() throws IOException {
		synchronized (lock) {
			if (workerHandler == null) {
				selector = Selector.open();
				workerHandler = WorkDistributor.getWorkDistributorSingleton()
						.doWork(2,
								new Worker());
			}
		}
		getSelector().wakeup();

	}

	/**
	 * stop this manager
	 */
	public void close() {
		// The flag makes close take effect once; the wakeup lets a worker blocked in select see
		// the flag and leave its loop.
		if (closed.compareAndSet(false, true)) {
			Selector s = getSelector();
			if (s != null)
				s.wakeup();
		}
	}

	private Selector getSelector() {
		synchronized (lock) {
			return selector;
		}
	}

	/**
	 * add new pipe
	 * 
	 * @param pipe
	 *            NioTcpPipe
	 * @throws IOException
	 */
	public void add(NioTcpPipeImpl pipe) throws IOException {
		newPipeQueue.offer(pipe);
		startupWorker();
	}

	/**
	 * remove pipe, close all resources
	 * 
	 * @param pipe
	 *            NioTcpPipe
	 * @throws IOException
	 */
	void remove(NioTcpPipeImpl pipe) throws IOException {
		scheduleRemove(pipe);
		startupWorker();
	}

	/**
	 * Flush the pipe
	 * 
	 * @param pipe
	 */
	void flush(NioTcpPipeImpl pipe) {
		if (scheduleFlush(pipe))
			getSelector().wakeup();
	}

	void updateTrafficMask(NioTcpPipeImpl pipe) {
		scheduleTrafficControl(pipe);
		getSelector().wakeup();
	}

	private void scheduleRemove(NioTcpPipeImpl pipe) {
		removingQueue.offer(pipe);
	}

	private boolean scheduleFlush(NioTcpPipeImpl pipe) {
		// The pipe is queued only when setScheduledForFlush(true) returns true, and flush wakes
		// the selector only in that case.
		if (pipe.setScheduledForFlush(true)) {
			flushingQueue.offer(pipe);
			return true;
		} else
			return false;
	}

	private void scheduleTrafficControl(NioTcpPipeImpl pipe) {
		trafficControllingQueue.offer(pipe);
	}

	private void doAddNew() {
		if (newPipeQueue.isEmpty())
			return;

		NioTcpPipeImpl pipe;
		SocketChannel ch;
		Selector selector = getSelector();
		// Each queued pipe is switched to non-blocking mode and registered for reads with itself
		// as the key attachment, which process and notifyIdleness rely on; an IOException is
		// logged and that pipe is dropped from the queue.
		for (;;) {
			pipe = (NioTcpPipeImpl) newPipeQueue.poll();
			if (pipe == null)
				break;

			ch = pipe.getChannel();
			try {
				ch.configureBlocking(false);
				pipe.setSelectionKey(ch.register(selector, SelectionKey.OP_READ, pipe));
				pipe.firePipeConnected();

			} catch (IOException e) {
				log.error("", e);
			}
		}
	}

	private void doUpdateTrafficMask() {
		if (trafficControllingQueue.isEmpty())
			return;

		NioTcpPipeImpl pipe;
		SelectionKey key;
		int ops;
		for (;;) {
			pipe = (NioTcpPipeImpl) trafficControllingQueue.poll();
			if (pipe == null)
				return;

			key = pipe.getSelectionKey();
			if (key == null) {
				// not registered yet
				break;
			}

			// Check if the key was cancelled.
			if (!key.isValid()) {
				continue;
			}

			// Reads are always wanted; writes are added only while the pipe still has data to
			// send.
			ops = SelectionKey.OP_READ;

			if (pipe.needSend())
				ops |= SelectionKey.OP_WRITE;

			key.interestOps(ops);
		}
		// retry the unregistered pipe in a later round
		scheduleTrafficControl(pipe);
	}

	/**
	 * For each ready key a readable event reads at once, while a writable event only queues a
	 * flush, which doFlush handles later in the same worker loop.
	 */
	private void process(Set selectedKeys) {
		Iterator iter = selectedKeys.iterator();
		while (iter.hasNext()) {
			try {
				SelectionKey key = (SelectionKey) iter.next();
				NioTcpPipeImpl pipe = (NioTcpPipeImpl) key.attachment();

				if (key.isReadable()) {
					read(pipe);
				}
				if (key.isWritable()) {
					scheduleFlush(pipe);
				}
			} catch (CancelledKeyException e) {
				if(DEBUG) {
					log.debug("",e);
				}
			}
		}
		// Clearing the selected set is needed because the selector never removes keys from it;
		// without this the same keys would be processed again on the next select.
		selectedKeys.clear();
	}

	private void read(NioTcpPipeImpl pipe) {
		SocketChannel ch = pipe.getChannel();
		int ret;
		try {
			ret = pipe.getReadBuffer().readChannel(ch);
			// A negative count from readChannel means the remote end closed the stream; removal is
			// queued for doRemove in this same loop pass.
			if (ret < 0) {// close pipe
				scheduleRemove(pipe);
			}
		} catch (IOException e) {// log and close error pipe
			if(DEBUG)
			{
				if(e.getMessage() != null && e.getMessage().indexOf("closed")>=0)
				{
					log.debug("The pipe("+pipe.getRemoteAddress()+":"+pipe.getRemotePort()+") has closed by remote.");
				}
				else
				{
					log.debug(pipe.getRemoteAddress()+":"+pipe.getRemotePort()+".\n"+e);
				}
			}
			// On an I/O error the pipe is closed at once with close event 6, rather than queued
			// for removal.
			pipe.setCloseEvent(6);
			pipe.close(true);
		} catch (Throwable e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	private void doFlush() {
		if (flushingQueue.isEmpty())
			return;

		NioTcpPipeImpl pipe;
		SelectionKey key;
		boolean flushedAll = false;
		for (;;) {
			pipe = (NioTcpPipeImpl) flushingQueue.poll();
			if (pipe == null)
				return;

			// The flag is cleared before writing, so a flush request arriving while this pipe is
			// written queues it again.
			pipe.setScheduledForFlush(false);

			key = pipe.getSelectionKey();
			if (key == null) {
				// not registered yet
				break;
			}

			// Check if the key was cancelled.
			if (!key.isValid()) {
				continue;
			}

			try {
				flushedAll = doFlush(pipe);
				if (!flushedAll) {
					if (!pipe.isScheduledForFlush() && !pipe.needSend())
						scheduleFlush(pipe);
				}
			} catch (IOException e) {
				pipe.setCloseEvent(6);
				// A write failure sets close event 6 and queues removal, and the loop goes on with
				// the next pipe.
				scheduleRemove(pipe);
				log.info(pipe.getDescription() + ", Exception:" + e);
			}
		}

		// flush the unregistered pipe again later
		scheduleFlush(pipe);
	}

	private boolean doFlush(NioTcpPipeImpl pipe) throws IOException {
		SocketChannel ch = pipe.getChannel();
		if (!ch.isConnected()) {
			scheduleRemove(pipe);
			return false;
		}
		boolean flushedAll;
		SelectionKey key = pipe.getSelectionKey();

		// OP_WRITE is cleared before writing and set again only when data is left over; the
		// selector then reports the channel writable, process queues another flush, and the rest
		// is written once the socket has room.
		key.interestOps(key.interestOps() & (~SelectionKey.OP_WRITE));

		flushedAll = pipe.getWriteBuffer().writeChannel(ch);
		if (!flushedAll) {
			key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
		}
		return flushedAll;
	}

	private void doRemove() {
		if (removingQueue.isEmpty())
			return;

		NioTcpPipeImpl pipe;
		SocketChannel ch;
		SelectionKey key;
		for (;;) {
			pipe = (NioTcpPipeImpl) removingQueue.poll();
			if (pipe == null)
				return;
			// Closed listeners fire when the pipe is taken from the queue, before the key is
			// checked; a pipe whose key is already cancelled gets no further cleanup.
			pipe.firePipeClosed();
			ch = pipe.getChannel();

			key = pipe.getSelectionKey();
			if (key == null) {
				// not registered yet
				break;
			}
			// Check if the key was cancelled.
			if (!key.isValid()) {
				continue;
			}
			try {
				key.cancel();
				ch.close();
			} catch (IOException e) {
				log.error("", e);
			}
		}
		// remove the unregistered pipe again later
		scheduleRemove(pipe);
	}

	private void notifyIdleness() {
		long currentTime = System.currentTimeMillis();
		// The scan runs at most once per 1000 ms, however often select returns.
		if ((currentTime - lastIdleCheckTime) >= 1000) {
			lastIdleCheckTime = currentTime;
			Selector s = getSelector();
			Set keys = s.keys();
			if (keys != null) {
				for (Iterator it = keys.iterator(); it.hasNext();) {
					SelectionKey key = (SelectionKey) it.next();
					NioTcpPipeImpl pipe = (NioTcpPipeImpl) key.attachment();
					notifyIdleness(pipe, currentTime);
				}
			}
		}
	}

	private void notifyIdleness(NioTcpPipeImpl pipe, long currentTime) {

		long idleTime;
		long lastIoTime;

		idleTime = pipe.getLastIdleTimeForBoth();
		// For each of the three checks, the stored value is both the threshold and a floor for the
		// last activity time; when the later of the two is at least that old, the current time is
		// stored.
		lastIoTime = Math.max(pipe.getLastIoTime(), idleTime);
		if (idleTime > 0 && lastIoTime != 0
				&& (currentTime - lastIoTime) >= idleTime) {
			pipe.setLastIdleTimeForBoth(currentTime);
		}

		idleTime = pipe.getLastIdleTimeForRead();
		lastIoTime = Math.max(pipe.getReceiveLastTime(), idleTime);
		if (idleTime > 0 && lastIoTime != 0
				&& (currentTime - lastIoTime) >= idleTime) {
			pipe.setLastIdleTimeForRead(currentTime);
		}

		idleTime = pipe.getLastIdleTimeForWrite();
		lastIoTime = Math.max(pipe.getSendLastTime(), idleTime);
		if (idleTime > 0 && lastIoTime != 0
				&& (currentTime - lastIoTime) >= idleTime) {
			pipe.setLastIdleTimeForWrite(currentTime);
		}
	}
	
	private class Worker implements Runnable {
		public void run() {
			Selector selector = getSelector();
			int numOfKeysReady;
			while (!closed.get()) {
				try {
					// Blocks until a key is ready or another thread calls wakeup, for example add,
					// flush or close.
					numOfKeysReady = selector.select();
					if (closed.get())
						break;
					// Pipes are registered before ready keys are processed, and writable keys are
					// queued before doFlush runs, so each kind of work is seen within the same
					// pass.
					doAddNew();
					doUpdateTrafficMask();
					if (numOfKeysReady > 0) {
						process(selector.selectedKeys());
					}
					doFlush();
					doRemove();
					notifyIdleness();

					// stop the worker after a long idle period without pipes
					if (selector.keys().isEmpty()) {
						if (selector.keys().isEmpty()) {
							if (newPipeQueue.isEmpty()) {
								if ((System.currentTimeMillis()
										- lastIdleCheckTime) > 30000L)
									break;
							}
						}
					}
				} catch (IOException e) {
					log.error("", e);
					// After an I/O error the loop pauses one second before selecting again; an
					// interrupt during the pause ends the worker.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						break;
					}
				}
			}

			// Closing the selector and nulling both fields under the lock lets the next
			// startupWorker open a fresh selector and worker.
			synchronized (lock) {
				try {
					selector.close();
				} catch (IOException e) {
					log.error("", e);
				} finally {
					selector = null;
					workerHandler = null;
				}
			}
		}
	}

}
