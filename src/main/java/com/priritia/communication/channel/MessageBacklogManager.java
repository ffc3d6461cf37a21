package com.priritia.communication.channel;

/**
 * Controls when incoming messages are held as a backlog, and which listeners receive the held
 * messages as a list.
 */
public interface MessageBacklogManager
{
    /**
     * Sets the number of messages to hold before a backlog is created.
     */
    public void setMessageBacklogThresholdSize(long noOfMessages);

    /**
     * Adds a message backlog listener.
     * 
     * @param messageBacklogListener MessageBacklogListener
     */
    public void addMessageBacklogListener(MessageBacklogListener messageBacklogListener);

    /**
     * Removes the message backlog listener from the channel.
     * 
     * @param messageBacklogListener MessageBacklogListener
     */
    public void removeMessageBacklogListener(MessageBacklogListener messageBacklogListener);
}
