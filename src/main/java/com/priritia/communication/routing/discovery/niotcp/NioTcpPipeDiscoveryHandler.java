/*
 * Accepts inbound TCP connections on one listening port and turns each into a discovered pipe. A
 * single Worker thread, submitted to WorkDistributor pool 2, owns the selector. Other threads hand
 * it registration and cancellation requests through queues, wake the selector, then block on the
 * request object until the worker sets done and notifies. For each acceptable key the worker
 * accepts the channel and submits a CreatePipe task to pool 1, keeping its Future so that tasks
 * older than a threshold can be cancelled when that pool is nearly full. CreatePipe swaps routing
 * agent names over the new pipe and hands it to fireDiscovery.
 */
package com.priritia.communication.routing.discovery.niotcp;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryHandlerImpl;
import com.priritia.communication.routing.pipe.niotcp.NioPipeManager;
import com.priritia.communication.routing.pipe.niotcp.NioTcpPipeImpl;
import com.priritia.communication.util.AvailableTcpPortFinder;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;

import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class NioTcpPipeDiscoveryHandler extends PipeDiscoveryHandlerImpl {

    /**
     * Opened in the constructor; only the Worker thread selects on it, registers channels with it
     * and finally closes it.
     */
    private final Selector selector;
    private Worker worker;
    /**
     * Held while a registration is queued and the selector woken, so the offer and the wakeup
     * happen as one step; getSelector takes it too.
     */
    private final Object lock = new Object();
    /**
     * Pending RegistrationRequests, drained by the worker after every return from select.
     */
    private final Queue registerQueue = new ConcurrentLinkedQueue();
    private final Queue cancelQueue = new ConcurrentLinkedQueue();
    /**
     * Maps each bound address (the resolved one when port 0 was asked for) to its listening
     * channel; stopAll and cancelKeys read and remove from it.
     */
    private final Map serverChannels = new ConcurrentHashMap();
    /**
     * TaskHolders for pipe-creation tasks submitted to pool 1; a Vector, so single add/get/remove
     * calls are synchronized, and the pruning methods also hold this object's monitor.
     */
    private Vector m_taskList = new Vector();
    /**
     * Set by stopAll; the worker loop ends when it sees true and then closes the selector.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Decided once from the os.name property; chooses whether accepted sockets get SO_LINGER 0.
     */
    private final boolean isWindowsOs;
    /**
     * Both timestamps start at zero, so the first logged interval equals the current time in
     * milliseconds.
     */
    private long socketPreviousListenTime;
    private long taskAllocationPreviousTime = 0;

    /**
     * Busy percentage of pool 1 above which new connections are not accepted; read from resource
     * bundle priritia4, default 98.
     */
    private static final int MAX_POOL_USE_PERCRNT = ResourceUtilities.getResourceInt("priritia4", "MAX_POOL_USE_PERCRNT", 98);
    /**
     * Age in milliseconds after which a still-running pipe-creation task is cancelled, default
     * 15000.
     */
    private static final int PIPE_CREATION_TASK_THRESHOLD_IN_MILLIS = ResourceUtilities.getResourceInt("priritia4", "PIPE_CREATION_TASK_THRESHOLD_IN_MILLIS", 15000);

    /**
     * Same value as NioTcpPipeDiscoveryInitiator.getPipeType, so both ends report one pipe type.
     */
    public int getPipeType() {
        return 1;
    }

    /**
     * Only stores the port and id and opens the selector; nothing is bound until startTcpServer
     * runs on a started worker.
     */
    public NioTcpPipeDiscoveryHandler(RoutingAgentId localRoutingAgentId, int port) throws IOException {
        this.port = port;
        this.localRoutingAgentId = localRoutingAgentId;
        selector = Selector.open();

        // A missing or empty property counts as non-Windows; for example "Windows 10" lowercases
        // to "windows 10", which contains "windows", so the flag is true.
        String osName = System.getProperty("os.name");
        if (StringUtils.isNotEmpty(osName)) {
            isWindowsOs = osName.toLowerCase().indexOf("windows") >= 0;
        } else {
            isWindowsOs = false;
        }

    }


    /**
     * The worker must be submitted before startTcpServer, because startTcpServer blocks until the
     * worker completes its request.
     */
    public void startDiscoveryHandling() {
        worker = new Worker();
        WorkDistributor.getWorkDistributorSingleton().doWork(2, this.worker);
        startTcpServer();
    }


    /**
     * Queues a bind of the configured port for the worker and waits for the outcome.
     */
    protected void startTcpServer() {
//        Only one local port will be listened by this Discovery Agent.
        InetSocketAddress address = new InetSocketAddress(port);
        RegistrationRequest request = new RegistrationRequest(address);
        synchronized (this.lock) {
            this.registerQueue.offer(request);
            // Without the wakeup a select() already blocked in the worker would not return to
            // drain the queue.
            selector.wakeup();
        }
        // Re-checks done after every wake to absorb spurious wakeups; interrupts are logged and
        // ignored, so the method keeps waiting.
        synchronized (request) {
            while (!request.done) {
                try {
                    request.wait();
                } catch (InterruptedException e) {
                    if (DEBUG) {
                        log.debug("", e);
                    }
                }
            }
        }
        // Failures are only logged, never thrown. After a BindException the worker re-queues the
        // request on a new port yet already marks it done, so this can return before the retry
        // binds.
        if (request.exception != null) {
            log.error("localPort = " + port, request.exception);
        }
    }

    /**
     * Keys serverChannels by a wildcard address on the given port, so it only finds a channel
     * registered under an equal address.
     */
    public void stopTcpServer(int port) {
        InetSocketAddress address = new InetSocketAddress(port);
        stopTcpServer(address);
    }

    /**
     * Not done under lock, unlike registration; blocks until cancelKeys handles it, and an unknown
     * address comes back as a logged IllegalArgumentException.
     */
    public void stopTcpServer(SocketAddress address) {
        CancellationRequest request = new CancellationRequest(address);
        cancelQueue.offer(request);
        selector.wakeup();
        synchronized (request) {
            while (!request.done) {
                try {
                    request.wait();
                } catch (InterruptedException e) {
                    if (DEBUG) {
                        log.debug("", e);
                    }
                }
            }
        }
        if (request.exception != null) {
            log.error("", request.exception);
        }
    }

    /**
     * Cancels each bound address one at a time while the worker still runs, and only then sets
     * closed, since a closed worker would never answer the cancellations.
     */
    public void stopAll() {
        List addresses;
        synchronized (serverChannels) {
            // The copy keeps the loop from seeing keys that cancelKeys removes meanwhile.
            addresses = new ArrayList(serverChannels.keySet());
        }
        for (Iterator i = addresses.iterator(); i.hasNext();) {
            stopTcpServer((SocketAddress) i.next());
        }
        closed.set(true);
        selector.wakeup();


    }



    public Selector getSelector() {
        synchronized (this.lock) {
            return this.selector;
        }
    }

    /**
     * Walks the list backwards so removing by index skips no entry. Finished tasks are dropped;
     * unfinished ones older than the threshold are cancelled with interruption and dropped, e.g.
     * created at t=0 and checked at t=16000 gives 16000 > 15000, so cancel(true).
     */
    private synchronized void checkAndKillStuckPipes() throws Exception {
        log.debug("------------- checkAndKillStuckPipes().m_taskList size: " + m_taskList.size());
        for (int i = m_taskList.size() - 1; i >= 0; i--) {
            TaskHolder th = (TaskHolder) m_taskList.get(i);

            if (th.getFuture().isDone()) {
                log.debug("removing done pipe, created on: " + th.getDateCreated());
                m_taskList.remove(i);
                continue;
            }

            long timeDiff = System.currentTimeMillis() - th.getDateCreated();
            if (timeDiff > PIPE_CREATION_TASK_THRESHOLD_IN_MILLIS && !th.getFuture().isCancelled()) {
                th.getFuture().cancel(true);
                m_taskList.remove(i);
            }
        }
    }

    /**
     * Removes only finished tasks, so the list stays bounded by tasks still in flight.
     */
    private synchronized void cleanupFutureTask() throws Exception {
        for (int i = m_taskList.size() - 1; i >= 0; i--) {
            TaskHolder th = (TaskHolder) m_taskList.get(i);
            if (th.getFuture().isDone()) {
                m_taskList.remove(i);
            }
        }
    }

    /**
     * Each key is removed from the selected set as it is read; otherwise the selector would keep
     * reporting it as selected.
     */
    private void processPipes(Set keys) throws IOException {
        SelectionKey key;
        for (Iterator i = keys.iterator(); i.hasNext();) {
            key = (SelectionKey) i.next();
            i.remove();
            if (key.isValid() && key.isAcceptable()) {
                ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
                // When pool 1 is too busy the connection is left in the backlog and the loop
                // continues, so the key turns ready again on a later select.
                int percent = WorkDistributor.getWorkDistributorSingleton().getActivePercentage(1);
                if (percent > MAX_POOL_USE_PERCRNT) {
                    try {
                        checkAndKillStuckPipes();
                    } catch (Exception e) {
                        log.error("got problems in checkAndKillStuckPipes() method. " + e.getMessage(), e);
                    }
                    continue;
                }
                try {
                    cleanupFutureTask();
                } catch (Exception e) {
                    log.error("got problems in cleanupFutureTask() method. " + e.getMessage(), e);
                }

                SocketChannel ch = null;
                try {
                    ch = ssc.accept();
                    long socketCurrentListenTime = System.currentTimeMillis();
                    long listeningTime = socketCurrentListenTime - socketPreviousListenTime;
                    log.info(">>>>>  - accepted connection from : " + "time took : " + ch.socket().getInetAddress() + " : " + listeningTime);
                    socketPreviousListenTime = socketCurrentListenTime;
                } catch (IOException e) {
                    if (ch != null) {
                        log.error(">>>>> - error while listening to : " + ch.socket().getInetAddress(), e);
                    } else {
                        log.error("", e);
                    }
                }

                if (ch != null && ch.isOpen()) {
                    // The key's attachment is the RegistrationRequest attached in
                    // registerNewServer.
                    Runnable work = new CreatePipe(ch, (RegistrationRequest) key.attachment());

                    long taskAllocationCurrentTime = System.currentTimeMillis();
                    long taskAllocationTime = taskAllocationCurrentTime - taskAllocationPreviousTime;


                    // The Future and submission time go into m_taskList so checkAndKillStuckPipes
                    // can cancel the task later.
                    Future futureItem = WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
                    m_taskList.add(new TaskHolder(futureItem, System.currentTimeMillis()));

                    log.info(">>>>>  - allocated work to a new thread : " + "time took : " + ch.socket().getInetAddress() + " : " + taskAllocationTime);

                    taskAllocationPreviousTime = taskAllocationCurrentTime;
                }
            }
        }
    }

    /**
     * Server-side handshake: reads the remote agent name first and then sends the local one, the
     * reverse of the order used by NioTcpPipeDiscoveryInitiator.createPipe.
     */
    private class CreatePipe implements Runnable {

        private final SocketChannel socketChannel;
        private final RegistrationRequest request;
        /**
         * Set when the selector thread builds the task, so run measures how long the task waited
         * in the pool.
         */
        private final long creationTime = System.currentTimeMillis();

        /**
         * Socket options are best effort and failures are swallowed; on Windows, linger 0 makes a
         * close reset the connection instead of closing gracefully.
         */
        public CreatePipe(SocketChannel ch, RegistrationRequest req) {
            socketChannel = ch;
            try {
                socketChannel.socket().setReuseAddress(true);
            } catch (Exception ex) {
            }
            try {
                socketChannel.socket().setKeepAlive(false);
            } catch (Exception ex) {
            }

            try {
                if (isWindowsOs) {
                    socketChannel.socket().setSoLinger(true, 0);
                }
            } catch (Exception ex) {
            }
            request = req;
        }

        public void run() {
            // A task that waited 10000 ms or more in the pool closes the channel without a
            // handshake; the log shows the listening address from the request, not the client's.
            long timeout = System.currentTimeMillis() - creationTime;
            if (timeout >= 10000L) {  // time out: 10 seconds
                log.info("Connecting client[" + request.address.getHostName() + ":" + request.address.getPort() + "] is timeout[" + timeout + " ms].");
                try {
                    socketChannel.close();
                } catch (IOException e) {
                    log.warn("", e);
                }
                return;
            }
            log.info(">>>>> - Runnable Hash Code :: Work begin for IP : @ Time : " + this.hashCode() + " :: "
                    + socketChannel.socket().getInetAddress() + " : " + System.currentTimeMillis());

            boolean success = false;
            NioTcpPipeImpl pipe = null;
            try {
                pipe = InternalCommunicationFactory.getSingleton()
                        .createNioTcpPipeImpl(NioPipeManager.getInstance(), socketChannel);
                // Returning here leaves success false, so the finally block still closes the pipe
                // and the channel.
                if (pipe.isClosed()) {
                    log.warn(">>>CurrentLoadIssue: pipe have been closed! pipe=" + pipe.hashCode());
                    return;
                }
                pipe.setServerSide(true);

                String remoteRoutingAgentId = pipe.readString();


                log.info(">>>>> - Runnable Hash Code :: Task real work - read successful from : " + this.hashCode() + " :: " + System.currentTimeMillis());
                pipe.sendString(localRoutingAgentId.getName());
                log.info(">>>>> - Runnable Hash Code :: Task real work - write successful to : " + this.hashCode() + " :: " + System.currentTimeMillis() + " - " + socketChannel.socket().getInetAddress());

                pipe.setRemoteRoutingAgentId(new RoutingAgentId(remoteRoutingAgentId));
                pipe.setLocalRoutingAgentId(localRoutingAgentId);
                pipe.startListening();
                // Marks the shared registration request done again and wakes anyone still waiting
                // on it.
                synchronized (request) {
                    request.done = true;
                    request.notifyAll();
                }

                if (DEBUG) {
                    log.debug("NioTcpPipeDiscoveryHandler pipe created, return pipe to discoveryAgent.");
                }
                // Once the pipe is handed on, success keeps the finally block from closing it.
                fireDiscovery(pipe);
                success = true;
            } catch (Exception e) {
                log.error("NioTcpPipeDiscoveryHandler error: pipe=" + pipe, e);
                if (pipe != null) {
                    pipe.close();
                }
            } catch (Throwable t) {
                log.error(">>>>> - runtime exception", t);
            } finally {
                if (!success) {
                    if (pipe != null) {
                        log.info(">>>>> - Runnable Hash Code :: for IP :: In the middile of Task pipe and channel are being closed : " + this.hashCode() + ":: " + socketChannel.socket().getInetAddress() + " :: " + System.currentTimeMillis());
                        pipe.close(true);
                    }
                    try {
                        socketChannel.close();
                    } catch (IOException e) {
                        if (DEBUG) {
                            log.debug("", e);
                        }
                    }
                }
            }
            log.info(">>>>> - Runnable Hash Code :: Work End Time : " + this.hashCode() + " :: " + System.currentTimeMillis());
        } // end of run


    }

    /*
     * The thread that takes the work from the blocking socket selector call
     * and passes it to a worker in the thread pool.
     */
    private class Worker implements Runnable {

        /**
         * An IOException from select or processing pauses the loop for one second before the next
         * select.
         */
        public void run() {

            Selector selector = getSelector();

            while (!closed.get()) {
                try {
                    int nKeys = selector.select();
                    // Registrations and cancellations run on every wakeup, even when select
                    // returns 0, as it does after wakeup().
                    registerNewServer();
                    if (nKeys > 0) {
                        processPipes(selector.selectedKeys());
                    }
                    cancelKeys();
                } catch (IOException e) {
                    log.error("", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        log.error("", e1);
                    }
                }
            }
            try {
                selector.close();
            } catch (IOException e) {
                log.error("", e);
            }
        }

        /**
         * Each request gets a non-blocking channel bound to its address and registered for
         * OP_ACCEPT with the request attached.
         */
        private void registerNewServer() {
            if (registerQueue.isEmpty()) {
                return;
            }
            RegistrationRequest req;
            Selector selector = getSelector();
            while (true) {
                req = (RegistrationRequest) registerQueue.poll();
                if (req == null) {
                    break;
                }
                ServerSocketChannel ssc = null;
                try {
                    ssc = ServerSocketChannel.open();
                    ssc.configureBlocking(false);
                    ssc.socket().setReuseAddress(true);
                    ssc.socket().bind(req.address);
                    // Port 0 binds any free port, so the request's address becomes the real bound
                    // address before it is used as the map key.
                    if (req.address == null || req.address.getPort() == 0) {
                        req.address = (InetSocketAddress) ssc.socket().getLocalSocketAddress();
                    }
                    ssc.register(selector, SelectionKey.OP_ACCEPT, req);
                    serverChannels.put(req.address, ssc);
                    if (DEBUG) {
                        log.debug("NIO ServerSocket running at port " + ssc.socket().getLocalPort());
                    }
                } catch (BindException be) {
                    log.warn(be + " port = " + port);
                    port = AvailableTcpPortFinder.getNextAvailable(port);
                    log.warn("new port = " + port);
                    req.address = new InetSocketAddress(port);
                    registerQueue.offer(req);

                } catch (IOException e) {
                    // Other bind failures are recorded so the waiting caller can log them.
                    req.exception = e;
                } finally {
                    synchronized (req) {
                        req.done = true;
                        req.notifyAll();
                    }
                    // The channel is closed only when an exception was recorded.
                    if (ssc != null && req.exception != null) {
                        try {
                            ssc.close();
                        } catch (IOException e) {
                            log.error("", e);
                        }
                    }
                }
            }
        }

        /**
         * Removes the channel from the map, keeps the attached RegistrationRequest on the
         * cancellation request, cancels the key and closes the channel; errors are logged only
         * while not closed.
         */
        private void cancelKeys() {
            if (cancelQueue.isEmpty()) {
                return;
            }
            Selector selector = getSelector();
            while (true) {
                CancellationRequest request = (CancellationRequest) cancelQueue.poll();
                if (request == null) {
                    break;
                }

                ServerSocketChannel ssc;
                synchronized (serverChannels) {
                    ssc = (ServerSocketChannel) serverChannels.remove(request.address);
                }
                try {
                    if (ssc == null) {
                        request.exception = new IllegalArgumentException("Address not bound: " + request.address);
                    } else {
                        SelectionKey key = ssc.keyFor(selector);
                        request.registrationRequest = (RegistrationRequest) key.attachment();
                        key.cancel();
                        selector.wakeup();
                        ssc.close();
                    }
                } catch (IOException e) {
                    log.error("", e);
                } finally {
                    synchronized (request) {
                        request.done = true;
                        request.notifyAll();
                    }
                    if (request.exception != null) {
                        if (!closed.get()) {
                            log.error("", request.exception);
                        }
                    }
                }
            }
        }
    } //worker thread end

    /**
     * Filled in by the worker and read by the waiting thread; done is set under the request's
     * monitor, and address can be replaced during bind.
     */
    private static class RegistrationRequest {

        private InetSocketAddress address;
        private IOException exception;
        private boolean done;

        private RegistrationRequest(SocketAddress address) {
            this.address = (InetSocketAddress) address;
        }
    }

    private static class CancellationRequest {

        private final SocketAddress address;
        private boolean done;
        private RegistrationRequest registrationRequest;
        private RuntimeException exception;

        private CancellationRequest(SocketAddress address) {
            this.address = address;

        }
    }

    /**
     * Pairs a pipe-creation Future with its submission time in milliseconds.
     */
    private class TaskHolder {

        private Future m_future;
        private long m_dateCreated;

        public TaskHolder(Future future, long date) {
            m_future = future;
            m_dateCreated = date;
        }

        public Future getFuture() {
            return m_future;
        }

        public long getDateCreated() {
            return m_dateCreated;
        }
    }

    /**
     * Builds a line like "isAcceptable=true;isConnectable=false;..." for logging; the readiness
     * calls throw CancelledKeyException on a cancelled key.
     */
    public static String keyInfo(SelectionKey key) {
        StringBuffer b = new StringBuffer();
        b.append("isAcceptable=").append(key.isAcceptable());
        b.append(";isConnectable=").append(key.isConnectable());
        b.append(";isValid=").append(key.isValid());
        b.append(";isReadable=").append(key.isReadable());
        b.append(";isWritable=").append(key.isWritable());
        return b.toString();
    }
}
