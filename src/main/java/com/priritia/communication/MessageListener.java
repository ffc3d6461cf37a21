package com.priritia.communication;

import com.priritia.communication.channel.Channel;

/**
 * The methods of the MessageListener interface is called upon a received
 * message. This intefaces is also used to receive async errors.
 * Since this listener is only called when a message is received and not when one is sent, the direction of the
 *  message can always be considered received.
 * <p/>
 */
public interface MessageListener
{
    /**
     * Receives a message.
     *
     * @param message       message received on the client
     * @param assocChannel  optional associated channel if this is a channel processor
     */
    void receiveMessage(Message message, Channel assocChannel);

    /**
     * Handles asyncronous communication errors
     *
     * @param exception     an exception
     */
    void handleException(Exception exception);

}
