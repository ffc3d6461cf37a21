/*
 * Relays serialized Message objects between this pipe and a remote relay over HTTP requests to one
 * URL. A scheduled task first pulls any messages the relay holds for this agent, then pushes
 * locally queued messages if there are any. doSendMessage queues a message and tries to push at
 * once. The polling task and doSendMessage share the outgoing queue and workLock, and both skip
 * their work when the lock is taken. Both directions use one framing: true followed by a Message
 * for each item, and false to end. Response code 511 or an I/O failure closes the pipe, which
 * tells the relay to shut down and stops polling.
 */
package com.priritia.communication.routing.pipe.httpRelay;

import com.priritia.communication.Message;
import com.priritia.communication.routing.pipe.MessageObjectInputStream;
import com.priritia.communication.routing.pipe.PipeImpl;
import com.priritia.communication.util.MessagePriorityBlockingQueue;
import com.priritia.communication.util.StatInputStream;
import com.priritia.communication.util.StatOutputStream;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class HttpRelayPipe extends PipeImpl
{
    private transient static Logger log = LoggerFactory.getLogger(HttpRelayPipe.class);
    /**
     * Read once when the class loads, so a later change to the log level does not switch debug
     * output on or off here.
     */
    private transient static final boolean DEBUG = log.isDebugEnabled();
    
    public transient static final long TIMEOUT = 1000 * 60;
    public transient static final String KEY_ROUTING_AGENT_ID = "routing-agent-id";
    public transient static final String KEY_SHUTDOWN = "shutdown";
    public transient static final String KEY_WRITE = "write";

    /**
     * Response codes from the relay; only ERROR_NO_PIPE is acted on in this class, by closing the
     * pipe.
     */
    public transient static final int ERROR_NO_INIT = 510;
    public transient static final int ERROR_NO_PIPE = 511;
    
    /**
     * Used as both the initial delay and the delay between runs of the polling task.
     */
    public transient static final long READDATA_DELAY = 1000;
    
    private transient URL url;
    
    private transient Future readFuture;
    
    /**
     * Holds outgoing messages until an exchange drains it; a message stays here when the lock was
     * busy at send time.
     */
    private final transient MessagePriorityBlockingQueue sendMessageQueue = 
        new MessagePriorityBlockingQueue();
    
    /**
     * Acquired only with tryLock, so a caller that finds an exchange running returns at once
     * instead of waiting.
     */
    private final transient Lock workLock = new ReentrantLock();
    
    /**
     * Polling starts here, inside the constructor, so requests begin as soon as the object exists.
     */
    public HttpRelayPipe(URL url) throws IOException
    {
        this.url = url;
        init();
    }
    
    protected void init()
    {
        Runnable r = new Runnable(){
            public void run()
            {
                // A busy lock means another exchange is running, so this tick is skipped rather
                // than queued behind it.
                if (!workLock.tryLock()) {
                    return;
                }
                try {
                    // Reading comes first; readData may close the pipe, which is why the closed
                    // state is checked again before sending.
                    readData();
                    if (!isClosed() && !sendMessageQueue.isEmpty()) {
                        doSendMessageQueue();
                    }
                }
                catch (Exception e) {
                    log.error("", e);
                }
                finally {
                    workLock.unlock();
                }
            }
        };
        // The Future is kept so that close can cancel the periodic task.
        readFuture = WorkDistributor.getWorkDistributorSingleton()
            .doWorkAtFixedDelay(1, r, READDATA_DELAY, 
                    READDATA_DELAY);
    }
    
    public int getPipeType()
    {
        return 4;
    }

    /**
     * Every request sends the local routing agent id and a write flag, which tell the relay who is
     * asking and whether a body of messages follows.
     */
    private HttpURLConnection getHttpURLConnection(boolean write) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection)this.url.openConnection();
        conn.setDefaultUseCaches(false);
        conn.setDoOutput(write);
        conn.setRequestProperty(KEY_ROUTING_AGENT_ID, localRoutingAgentId.getName());
        conn.setRequestProperty(KEY_WRITE, String.valueOf(write));
        conn.setRequestMethod("GET");        
        return conn;
    }
    
    /**
     * Reading the response code completes the exchange. Codes below 400 are logged at debug level,
     * others as warnings. The code is returned so callers can react to ERROR_NO_PIPE.
     */
    private int checkWork(HttpURLConnection conn) throws IOException
    {
        int responseCode = conn.getResponseCode();
        String msg = conn.getResponseMessage();
        if (responseCode < 400) {
            if (DEBUG) {
                log.debug(responseCode + " - " + msg);
            }
        }
        else {
            log.warn(responseCode + " - " + msg);
        }
        return responseCode;
    }
    
    /**
     * Streams the queue over one connection, then reads the relay's reply messages on that same
     * connection. With two queued messages the body is true, m1, true, m2, false. Each item is
     * flushed as it is written.
     */
    public synchronized void doSendMessageQueue()
    {
        HttpURLConnection conn = null;
        try {
            conn = getHttpURLConnection(true);
        }
        catch (IOException e) {
            log.warn("", e);
            return;
        }
        
        StatOutputStream statOutput = null;
        ObjectOutputStream out = null;
        try {
            if (DEBUG) {
                log.debug("http relay requested url=" + url);
            }
            
            conn.connect();            
            statOutput = new StatOutputStream(conn.getOutputStream());
            out = new ObjectOutputStream(statOutput);
                        
            for (boolean write = true; write && !isClosed(); ) {
                // sending messages
                Message msg = sendMessageQueue.poll();
                // An empty queue yields null, which writes the false terminator and ends the loop.
                write = (msg != null);
                out.writeBoolean(write);
                if (write) {
                    out.writeObject(msg);
                }
                out.flush();
            }
            receiveData(conn);
            // The send statistic takes the byte count of the whole request body, narrowed to int.
            super.updateSendStat((int)statOutput.getWriteSize());
            int responseCode = checkWork(conn);
            if (responseCode == ERROR_NO_PIPE) {
                close();
            }
        }
        catch (IOException e) {
            log.error("", e);
            close();
        }
        catch (Exception e) {
            log.error(e);
        }
        finally {
            try {
                conn.getInputStream().close();
            }
            catch (IOException e) {
                log.error("", e);
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    log.error(e);
                }
            }            
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Closed pipes drop the message silently. If the queue refuses it, nothing is sent. If the
     * lock is busy, the message waits for the next scheduled run.
     */
    public void doSendMessage(Message data)
    {
        if (isClosed()) {
            return; 
        }
        if (sendMessageQueue.offer(data)) {
            if (workLock.tryLock()) {
                try {
                    doSendMessageQueue();
                }
                finally {
                    workLock.unlock();
                }
            }
        }
    }
    
    public void close()
    {
        // compareAndSet makes the shutdown request, the cancel and the listener notice happen
        // once, even when close is reached again from inside an exchange that is failing.
        if (this.isClosed.compareAndSet(false, true)) {
            HttpURLConnection conn = null;
            try {
                conn = getHttpURLConnection(false);
                // A write=false request with the shutdown header tells the relay to drop this
                // pipe. A failure here is logged, and closing goes on.
                conn.setRequestProperty(KEY_SHUTDOWN, "true");
                conn.connect();
                checkWork(conn);
            }
            catch (IOException e) {
                log.error("", e);
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            
            if (readFuture != null) {
                // cancel(true) may interrupt the polling task, which can be the thread running
                // this close.
                readFuture.cancel(true);
            }
            super.notifyPipeClosedToListener();
        }
    }
    
    /**
     * Sends a write=false request, so the relay only answers with any messages waiting for this
     * agent.
     */
    protected void readData()
    {
        if (isClosed()) {
            return; 
        }
        
        HttpURLConnection conn = null;
        try {
            conn = getHttpURLConnection(false);
            conn.connect();
            receiveData(conn);
            int responseCode = checkWork(conn);
            if (responseCode == ERROR_NO_PIPE) {
                close();
            }
        }
        catch (ConnectException e) {
            log.error("", e);
            close();
        }
        catch (IOException e) {
            log.error("", e);
            close();
        }
        finally {
            try {
                conn.getInputStream().close();
            }
            catch (IOException e) {
                log.error("", e);
            }
        }
    }
    
    /**
     * Each decoded Message is handed to the superclass. Reading stops at the false terminator, at
     * end of stream, when the pipe closes, or when a class cannot be resolved.
     */
    private void receiveData(HttpURLConnection conn) throws IOException
    {
        StatInputStream statInput = new StatInputStream(conn.getInputStream());
        ObjectInputStream in = new MessageObjectInputStream(statInput);
        for (boolean read = true; read && !isClosed(); ) {
            try {
                read = in.readBoolean();
                if (read) {
                    Message msg = (Message)in.readObject();
                    super.readData(msg);
                }
                // Updated after every item, including the terminator, using the stream's read
                // size.
                super.updateReceiveStat((int)statInput.getReadSize());
            }
            catch (EOFException e) {
                break;
            }
            catch (ClassNotFoundException e) {
                log.error("", e);
                break;
            }
        }
    }
    
    /**
     * Builds a text listing of the response headers, one per line as key=value, for diagnostics.
     */
    public static String getInfo(HttpURLConnection conn)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("HeaderFields:\n");
        Map headerMap = conn.getHeaderFields();
        Iterator itr = headerMap.entrySet().iterator();
        Map.Entry entry;
        while (itr.hasNext()) {
            entry = (Map.Entry)itr.next();
            buffer.append("  ")
                .append(entry.getKey())
                .append("=")
                .append(entry.getValue())
                .append("\n");
        }
        
        return buffer.toString();
    }
}
