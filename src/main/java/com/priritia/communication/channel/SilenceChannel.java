/*
 * Runs a receive-only participant. login asks for a name, starts the communication layer for unit
 * tests, registers the participant and listens for messages and presence keyed on its own id. Each
 * received message is counted and its "message" text is printed; nothing is sent back. main keeps
 * reading console lines until 'x' ends the process.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.security.Authentication;
import com.priritia.util.exception.PririTiaTimeoutException;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import junit.framework.Assert;

/**
 * SilenceChannel - the channel never replies to a message, it only counts and prints what it receives.
 */
public class SilenceChannel implements MessageListener, PresenceListener
{
    /**
     * Count of received messages, printed as a running index; for example, the third message shows
     * "Rev(3):".
     */
    private AtomicLong           atomicRcvCount  = null;

    public SilenceChannel()
    {
        atomicRcvCount = new AtomicLong(0);
    }

    public static void main(String[] args) throws Exception 
    {
        // login returns after the listeners are registered; callbacks then run while the loop
        // below reads input.
        new SilenceChannel().login();
        while(true)
        {
            // The comparison ignores letter case, so 'X' also exits.
            if("x".equalsIgnoreCase(readInput()))
            {
                System.exit(0);
            }
        }
    }

    public void login() throws Exception
    {
        System.out.println("== Enter your name:");
        // The name is read before the communication layer is started.
        String userName = readInput();
        
        // Unlike EchoChannelMock, no config map is passed; the connection wait below is a separate
        // call.
        CommunicationInitializer.startForUnitTest(null, 1000);
        try
        {
            CommunicationInitializer.waitForConnection(10000);
        }
        catch (PririTiaTimeoutException ex)
        {
            Assert.fail(ex.toString());
        }
        ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
        CommunicationFactory.getSingleton().getParticipantManagerSingleton()
                .registerParticipant(user);
        // Keyed on this participant's own id rather than on a friend's.
        cm.addMessageListener(user.getParticipantId(), this);

        // Add presence status listener
        PresenceManager pm = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        pm.addPresenceListener(this, user.getParticipantId());
    }

    public void receiveMessage(Message message, Channel assocChannel)
    {
        // Count and print the received message, no reply
        System.out.println("\nRev(" + atomicRcvCount.incrementAndGet() + "):"
                + message.getStringAttribute("message"));
    }

    public void handleException(Exception exception)
    {
        System.out.println(exception);
    }

    public void online(ParticipantId participantId)
    {
        System.out.println("participant is online :" + participantId.getName());
    }

    public void offline(ParticipantId participantId)
    {
        System.out.println("participant is offline :" + participantId.getName());
    }

    private static String readInput()
    {
        // A new reader wraps System.in on every call; readLine returns null at the end of input.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String userName = null;
        try
        {
            userName = br.readLine();
        }
        catch (IOException ioe)
        {
            System.out.println("IO error trying to read your name!");
            // An input error ends the process with status 1.
            System.exit(1);
        }
        return userName;
    }

}
