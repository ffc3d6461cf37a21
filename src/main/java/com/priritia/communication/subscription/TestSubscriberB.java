/*
 * Starts a passive console subscriber with the same setup as the interactive one but under its own
 * participant name, subscribing to the same fixed publisher id. Its listener prints each received
 * message and keeps the latest; exceptions and subscription closure are ignored. Console input is
 * read and discarded until "x" or end of input, after which the subscription is stopped and the
 * JVM exits.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class TestSubscriberB
{
    public static void main(final String[] args) throws Exception
    {
        Map configs = new HashMap();
        configs.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
        CommunicationUtility.initialize(configs);

        final LocalParticipant subscriber = CommunicationFactory.getSingleton().createLocalParticipant(
                "DesktopCameraSubscriber-B", new Authentication("sample-user", "PASSWORD_PLACEHOLDER"));
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(subscriber);

        // Held in a local variable because this listener never sends replies and so needs no
        // static reference to the channel.
        SubscriberChannel subscriberChannel = CommunicationFactory.getSingleton().createSubscriberChannel(subscriber);
        subscriberChannel.addSubscriberListener(new TestSubscriberListener());

        ParticipantId participantsCamera = CommunicationFactory.getSingleton().createParticipantId(
                "U000000-RA-C0A80001:000000000000:0000:00000000-192.168.0.1");

        Message message = CommunicationFactory.getSingleton().createMessage();
        String publisherId = "";
        message.addAttribute("PublisherID", publisherId);

        // The message carrying the PublisherID attribute is reused as the argument to
        // stopSubscription after the loop.
        subscriberChannel.startSubscription(participantsCamera, message);

        String input = null;
        // Every line other than "x" is read and ignored; null at end of input also ends the loop.
        do
        {
            // read from system in
            input = readInput();
        }
        while (input != null && !"x".equals(input));

        subscriberChannel.stopSubscription(participantsCamera, message);

        // System.exit ends the JVM even if communication threads are still running.
        System.exit(0); // make sure and exit at the end

    }

    /**
     * Read the console input
     */
    private static String readInput()
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String content = null;
        try
        {
            // readLine returns null at end of stream; an IOException prints a notice and exits
            // with status 1.
            content = br.readLine();
        }
        catch(IOException ioe)
        {
            System.out.println("IO error trying to read");
            System.exit(1);
        }

        return content;
    }

    static class TestSubscriberListener implements SubscriberListener
    {
        /**
         * Latest message received; getMessage returns null until the first one arrives.
         */
        public Message currentMsg;

        public Message getMessage()
        {
            return currentMsg;
        }

        public void receiveMessage(Message message)
        {
            System.out.println("Video started I can see, here is the first shot ::" + message.getAttribute("message"));
            currentMsg = message;
        }
        /**
         * Both callbacks are empty, so unlike the interactive subscriber this process keeps
         * running after the publisher closes the subscription until input ends.
         */
        public void handleException(Exception exception)
        {}
        public void subscriptionClosed()
        {}
    }
}
