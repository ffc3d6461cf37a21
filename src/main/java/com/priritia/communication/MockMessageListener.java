/*
 * A test double for MessageListener that records every received message in arrival order and
 * prints a marker line for each call. Exceptions are printed as a marker only and not kept.
 */
package com.priritia.communication;

import com.priritia.communication.channel.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Mock implementation of the MessageListener that does nothing besides putting received message into a collection.
 *
 */
public class MockMessageListener implements MessageListener
{
    /**
     * Received messages
     */
    private List messages = new ArrayList();

    public void receiveMessage( Message message, Channel assocChannel )
    {
        messages.add(message);
        System.out.println( "receiveMessage;" );
    }

    public void handleException( Exception exception )
    {
        System.out.println( "handleException;" );
    }

    //////////////////////////////////////////////////////////////////////////
    //              Accessor for test verification
    //////////////////////////////////////////////////////////////////////////
    public List getMessages()
    {
        // Returns the live list, so tests see later arrivals.
        return messages;
    }

}
