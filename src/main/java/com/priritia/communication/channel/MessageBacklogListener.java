package com.priritia.communication.channel;

import java.util.List;

/**
 * This interface is to be implemented by anyone who wishes to be notified of events on
 * MessageBacklog when they are available.
 */
public interface MessageBacklogListener
{
    /**
     * Handles all the messages on this backlog.
     * 
     * @param messageList a list of all the messages which need to be handled.
     */
    public void receiveMessage(List messageList);

    /**
     * Call back invoked each time an exception occurs while processing messages.
     */
    public void handleException(Exception e);
}
