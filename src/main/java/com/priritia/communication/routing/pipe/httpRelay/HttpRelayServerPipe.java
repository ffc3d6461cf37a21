/*
 * Servlet end of the HTTP relay pipe: each client request is passed to handle, which reads any
 * messages in the request body and answers with the messages queued for the client. Both bodies
 * use the format of HttpRelayPipe, a true flag before each serialized Message and a false flag at
 * the end. This side never starts contact, so queued messages wait for the client's next poll or
 * send.
 */
package com.priritia.communication.routing.pipe.httpRelay;

import com.priritia.communication.Message;
import com.priritia.communication.routing.pipe.MessageObjectInputStream;
import com.priritia.communication.routing.pipe.PipeImpl;
import com.priritia.communication.util.MessagePriorityBlockingQueue;
import com.priritia.communication.util.StatInputStream;
import com.priritia.communication.util.StatOutputStream;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRelayServerPipe extends PipeImpl
{
    private transient static final Logger log = LoggerFactory.getLogger(HttpRelayServerPipe.class);
    private transient static final boolean DEBUG = log.isDebugEnabled();
    
    /**
     * Filled by doSendMessage(Message) and drained into each response.
     */
    private transient MessagePriorityBlockingQueue sendMessageQueue = new MessagePriorityBlockingQueue();
    
    public HttpRelayServerPipe() throws IOException
    {
    }

    public int getPipeType()
    {
        return 4;
    }
    
    /**
     * A shutdown request closes this pipe and returns without writing a body. Otherwise the body
     * is read only when the client marked the request writable, and a reply is always written. An
     * I/O failure answers 500 and closes the pipe.
     */
    public void handle(HttpServletRequest request, HttpServletResponse response)
    {
        String shutdown = request.getHeader(HttpRelayPipe.KEY_SHUTDOWN);
        if ("true".equals(shutdown)) {
            close();
            return;
        }
        
        try {
            String writable = request.getHeader(HttpRelayPipe.KEY_WRITE);
            if ("true".equals(writable)) {
                doReceiveMessage(request);
            }
            doSendMessage(response);
        }
        catch (IOException e) {
            log.warn("", e);
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
            catch (IOException ioE) {
                log.error("", ioE);
            }
            close();
        }
    }

    /**
     * Deserializes with MessageObjectInputStream; a message of unknown class is logged and not
     * delivered, and the loop goes on to the next flag.
     */
    private void doReceiveMessage(HttpServletRequest request) throws IOException
    {
        StatInputStream statInput = new StatInputStream(request.getInputStream());
        ObjectInputStream in = new MessageObjectInputStream(statInput);
        for (boolean read = true; read && !isClosed(); ) {
            try {
                read = in.readBoolean();
                if (read) {
                    try {
                        Message m = (Message)in.readObject();
                        if (DEBUG) { 
                            log.debug("read a message:\n" + m);
                        }
                        super.readData(m);
                    }
                    catch (ClassNotFoundException e) {
                        log.warn("", e);
                    };
                }                       
                super.updateReceiveStat((int)statInput.getReadSize());
            }
            catch (EOFException e) {
                break;
            }
        }
    }
    
    private void doSendMessage(HttpServletResponse response) throws IOException
    {
        StatOutputStream statOutput = new StatOutputStream(response.getOutputStream());
        ObjectOutputStream out = new ObjectOutputStream(statOutput);
            
        // Writes one flag per queued message and stops at the first empty poll, so the reply holds
        // whatever was queued before or during the write.
        for (boolean write = true; write && !isClosed(); ) {
            // sending messages
            Message msg = sendMessageQueue.poll();
            write = (msg != null || isClosed());
            out.writeBoolean(write);
            if (write) {
                out.writeObject(msg);
            }
            // The send statistic is updated after every flag, before the flush.
            super.updateSendStat((int)statOutput.getWriteSize());
            out.flush();
        }    
    }
    
    /**
     * Uses a blocking put; if interrupted, the message is logged and not queued.
     */
    protected void doSendMessage(Message data)
    {  
        try {
            this.sendMessageQueue.put(data);
        }
        catch (InterruptedException e) {
            log.error("", e);
        }
    }
        
    /**
     * Only the first call marks the pipe closed and notifies listeners; nothing is sent to the
     * client here.
     */
    public void close()
    {
        if (this.isClosed.compareAndSet(false, true)) {
            super.notifyPipeClosedToListener();
        }
    }
}
