/*
 * Runs an interactive client that sends each typed line over two separate channels to the same
 * friend. main starts the communication layer, reads a user name and a friend name, registers the
 * user and opens both channels. It then loops reading lines, building a distinct Message for each
 * channel. Incoming messages and presence changes for the friend are handed to new IMChannelTest
 * instances, so that class's handlers produce the console output. The 'x' console command ends the
 * process.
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
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ConsoleHandler;
import com.priritia.util.exception.PririTiaTimeoutException;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class IMMultiChannelTest implements MessageListener, PresenceListener
{
    public static void main(String[] arg) throws Exception
    {
        // Final local variable so the anonymous console listener can set it.
        final AtomicBoolean shutdown = new AtomicBoolean(false);

        Map config = new HashMap();
        config.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());

        CommunicationInitializer.start(config);
        try
        {
            CommunicationInitializer.waitForConnection(10000);
        }
        catch (PririTiaTimeoutException ex)
        {
            Assert.fail(ex.toString());
        }
        // Declared outside the loops so the closing step after them can reach the last pair of
        // channels created.
        Channel channel = null;
        Channel secondChannel = null;
        ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();
        ConsoleHandler console = new ConsoleHandler();
        // ConsoleHandler calls this listener when 'x' is entered; it sets shutdown, waits one
        // second and exits with status 0.
        console.addListener("x", new ConsoleHandler.ConsoleListener()
        {
            public void actionPerformed(String line)
            {
                shutdown.set(true);
                System.out.print("----- Bye -----");
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                System.exit(0);
            }

            // Nothing is released when the console closes.
            public void closed()
            {
            }
        });

        while (!shutdown.get())
        {
            System.out.print("== Enter your name: (enter 'x' to end ) ");

            String userName = console.readLine();
            LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);

            System.out.print("== Enter your friend's name: ");
            String friendName = console.readLine();
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
            ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(friendName);
            channel = CommunicationFactory.getSingleton().createChannel(user, friend);
            // Both channels link the same user and friend, and each typed line goes over each of
            // them.
            secondChannel = CommunicationFactory.getSingleton().createChannel(user, friend);
            // The handlers are IMChannelTest instances, not this class: one fresh instance handles
            // messages and another handles presence.
            cm.addMessageListener(friend, new IMChannelTest());

            PresenceManager pm = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
            int ispresent = pm.isPresent(friend);
            pm.addPresenceListener(new IMChannelTest(), friend);
            System.out.println(friend.getName() + " is online? " + ispresent);
            while (!shutdown.get())
            {
                System.out.print("== Enter your message: ");
                String msg = console.readLine();

                // A null line is skipped and the prompt is shown again.
                if (msg == null)
                    continue;

                Message message = CommunicationFactory.getSingleton().createMessage();
                message.addAttribute("message", msg);
                channel.sendMessage(message);

                // Each channel gets its own Message object with the same text instead of sharing
                // the first one.
                Message secondMessage = CommunicationFactory.getSingleton().createMessage();
                secondMessage.addAttribute("message", msg);
                secondChannel.sendMessage(secondMessage);
            }
        }
        // The null checks cover a shutdown before any channel was created.
        if (channel != null)
            channel.closeChannel();
        if (secondChannel != null)
            secondChannel.closeChannel();
    }

    public void receiveMessage(Message message, Channel assocChannel)
    {
        // An ECHO=true message is answered on the arriving channel with a new ECHO message; any
        // other message has its "message" attribute printed.
        if (message.getBooleanAttribute("ECHO"))
        {
            Message newmsg = CommunicationFactory.getSingleton().createMessage();
            newmsg.addAttribute("ECHO", true);
            assocChannel.sendMessage(newmsg);
        }
        else
        {

            System.out.println();
            System.out.println("Received: " + message.getAttribute("message"));
        }
    }

    public void handleException(Exception exception)
    {
    }

    public void online(ParticipantId participantId)
    {
        System.out.println();
        System.out.println("========================");
        System.out.println("participant '" + participantId.getName() + "' is Online!");
        System.out.println("========================");
    }

    /**
     * Only prints a banner; no channel bookkeeping is done here.
     */
    public void offline(ParticipantId participantId)
    {
        System.out.println();
        System.out.println("========================");
        System.out.println("participant '" + participantId.getName() + "' is OFFLINE!");
        System.out.println("========================");
    }

}
