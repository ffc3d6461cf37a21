package com.priritia.communication.routing.pipe;

import com.priritia.communication.Message;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base PipeListener test class implementation
 * 
 */
public class BaseTestPipeListener implements PipeListener {
    /**
     * The class is looked up by name once and cached in the static field below. Logging is under
     * this class's own name.
     */
    private static transient Log logger = LogFactory.getLog(
    		BaseTestPipeListener.baseTestPipeListenerClass == null ? (BaseTestPipeListener.baseTestPipeListenerClass = classForName("com.priritia.communication.routing.pipe.BaseTestPipeListener"))
    				: BaseTestPipeListener.baseTestPipeListenerClass);
    
    /**
     * List of received messages
     */
    protected final List messages = new ArrayList();
    
    /**
     * Received messages counter  
     */
    protected final AtomicInteger counter = new AtomicInteger(0);

    static Class baseTestPipeListenerClass;
    
    /**
     * Callback method calling when pipe closed
     * @param pipe closing pipe
     */
    public void handlePipeClosed(Pipe pipe) {
        logger.info("Closed pipe: " + pipe);
    }

    /**
     * Callback method calling when pipe connected
     * @param pipe connected pipe
     */
    public void handlePipeConnected(Pipe pipe) {
        logger.info("Connected pipe: " + pipe);
    }
    
    /**
     * Receive new message
     * @param message - new message
     */
    public void receiveMessage(Message message) {
        // Appends in arrival order. The list is not synchronized.
        messages.add(message);
    }
    
    /**
     * Get received messages
     * @return list of received messages 
     */
    public List getMessages() {
        // Returns the live list, not a copy, so messages received later appear in it.
        return messages;
    }

    /**
     * Turns the checked lookup failure into an unchecked error that keeps the cause, so it can be
     * called from a static initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(e);
        }
    }
}
