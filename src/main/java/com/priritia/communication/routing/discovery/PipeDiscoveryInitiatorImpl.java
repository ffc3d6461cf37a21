/*
 * Opens one or more pipes to a remote routing agent on a worker thread and reports each result to
 * the registered discovery listeners. startDiscovery hands start() to the shared WorkDistributor.
 * start() calls the subclass's createPipe() repeatedly, fires a success event for each pipe, and
 * fires a failure event if no pipe was made. The instance lock guards the listener list for both
 * registration and event delivery. Subclasses supply createPipe() and getPipeType().
 */
package com.priritia.communication.routing.discovery;

import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.communication.scalability.ScalabilityWatch;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PipeDiscoveryInitiatorImpl implements PipeDiscoveryInitiator {

	protected static final Logger log = LoggerFactory
			.getLogger(PipeDiscoveryInitiatorImpl.class);

	/**
	 * Holds DiscoveryListener entries with no duplicate check, so a listener added twice receives
	 * each event twice.
	 */
	private final List listenerList = new ArrayList();
	protected final String host;
	protected final int port;

	protected final RoutingAgentId localRoutingAgentId;
	protected final RoutingAgentId remoteRoutingAgentId;

	/**
	 * Begun only in the host/port constructor and ended after each successful createPipe(), so it
	 * measures from construction to each pipe.
	 */
	private StopWatch watchCreatePipe = new StopWatch(
			"PipeDiscovery--createPipe");

	public PipeDiscoveryInitiatorImpl(RoutingAgentId localRoutingAgentId,
			RoutingAgentId remoteRoutingAgentId, String host, int port) {
		super();

		this.host = host;
		this.port = port;
		this.localRoutingAgentId = localRoutingAgentId;
		this.remoteRoutingAgentId = remoteRoutingAgentId;
		watchCreatePipe.begin();
	}

	/**
	 * the constructor without host and port
	 */
	public PipeDiscoveryInitiatorImpl(RoutingAgentId localRoutingAgentId,
			RoutingAgentId remoteRoutingAgentId) {
		super();

		// Without a host, getRemoteAddress() and toString() show the address as "null:0".
		this.host = null;
		this.port = 0;
		this.localRoutingAgentId = localRoutingAgentId;
		this.remoteRoutingAgentId = remoteRoutingAgentId;
	}

	public synchronized void addDiscoveryListener(DiscoveryListener listener) {
		listenerList.add(listener);
	}

	public synchronized void removeDiscoveryListener(DiscoveryListener listener) {
		listenerList.remove(listener);
	}

	public void startDiscovery(Message message) {
		// The message argument is not used; start() runs asynchronously, so the caller returns
		// before any pipe exists.
		Runnable runnable = new Runnable() {
			public void run() {
				PipeDiscoveryInitiatorImpl.this.start();
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, runnable);
	}

	/**
	 * Listener callbacks run while the instance lock is held, so a listener that adds or removes
	 * listeners from handleDiscovery on this thread changes the list during iteration, and the
	 * ArrayList iterator then throws ConcurrentModificationException.
	 */
	protected synchronized void fireDiscovery(final Pipe pipe) {
		Iterator iter = listenerList.iterator();
		while (iter.hasNext()) {
			DiscoveryListener listener = (DiscoveryListener) iter.next();
			DiscoveryEvent event = new DiscoveryEvent(remoteRoutingAgentId,
					pipe, this);
			listener.handleDiscovery(event);
		}
	}

	protected synchronized void fireDiscoveryFailure() {
		Iterator iter = listenerList.iterator();
		while (iter.hasNext()) {
			DiscoveryListener listener = (DiscoveryListener) iter.next();
			DiscoveryEvent event = new DiscoveryEvent(remoteRoutingAgentId,
					null, this);
			// The failure event carries no pipe, so its type is set from getPipeType().
			event.setPipeType(this.getPipeType());
			listener.handleDiscovery(event);
		}
	}

	public void start() {
		boolean isPeer = CommunicationUtility
				.isClientSide(this.remoteRoutingAgentId.getName());
		// A client-side remote always gets a single pipe; otherwise the count comes from the
		// PipeNum resource, defaulting to 1.
		int pipeNum = isPeer ? 1 : ResourceUtilities
				.getResourceInt("priritia4", "PipeNum", 1);
		ScalabilityWatch watch = new ScalabilityWatch();
		watch.start();
		Throwable th = null;
		int pipeCount = 0;
		try {
			// The loop stops at the first null pipe or exception, and pipes already created stay
			// reported. With PipeNum 3 and a null second pipe, pipeCount ends at 1, one success
			// event fires and no failure event is sent.
			for (int i = 0; i < pipeNum; i++) {
				Pipe pipe = this.createPipe();
				if (pipe == null) {
					log.error("Error : connect to " + this.getRemoteAddress()
							+ " failed.");
					break;
				}
				pipeCount++;
				watchCreatePipe.end();
				fireDiscovery(pipe);
			}
		} catch (Exception e) {
			log.warn(StringUtil.getSimpleClassName(this.getClass())
					+ " connect to " + this.getRemoteAddress()
					+ " failed. error:", e);
			th = e;
		} catch (Error t) {
			log.error(StringUtil.getSimpleClassName(this.getClass())
					+ " connect to " + this.getRemoteAddress() + " error: ", t);
			th = t;
		} finally {
			watch.stop();
		}
		if (!isPeer) {
			CommunicationUtility.debugTrace(
					"*** created pipe action finished,pipe count:" + pipeCount
							+ ", Rid:" + this.remoteRoutingAgentId, this
							.getClass());
		}
		// Listeners hear of failure only when no pipe at all was created, not when fewer pipes
		// than requested were made.
		if (pipeCount == 0) {
			this.fireDiscoveryFailure();
		}
		if (!isPeer) {
			// Created pipes are logged as a success and the shortfall as a failure. In the example
			// above that is 1 success and 2 failures, with th null because no exception occurred.
			if (pipeCount > 0)
				ScalabilityLogger.log("RAMPUP", true, watch.getTime(), pipeCount, th);
			if (pipeCount < pipeNum)
				ScalabilityLogger.log("RAMPUP", false, watch.getTime(), pipeNum
						- pipeCount, th);
		}
	}

	protected abstract Pipe createPipe() throws Exception;

	public abstract int getPipeType();

	protected String getRemoteAddress() {
		return host + ":" + port;
	}

	public String toString() {
		return StringUtil.getSimpleClassName(this.getClass()) + " "
				+ this.localRoutingAgentId + " To "
				+ this.remoteRoutingAgentId + ", " + getRemoteAddress();
	}
}
