/*
 * Runs an interactive console subscriber: it initializes communication with a new routing agent
 * id, registers a local participant, opens a subscriber channel with a listener, and starts a
 * subscription to a fixed publisher id. Console lines then drive it: "c" sends a synchronous
 * control message and logs the reply, "s" stops the subscription, and "x" or end of input leaves
 * the loop, stops the subscription and exits the JVM. The listener prints each incoming message
 * and answers those flagged syncMsg "true" through the shared static channel.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class TestSubscriberA
{
    private static Logger log = LoggerFactory.getLogger(TestSubscriberA.class);
    /**
     * Static so the nested static listener can reach it to send responses; it stays null until
     * main assigns it.
     */
    private static SubscriberChannel subscriberChannel = null;
    
    public static void main(final String[] args) throws Exception
    {
        Map configs = new HashMap();
        // The map is filled before initialize is called, which receives it as its configuration.
        configs.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
        CommunicationUtility.initialize(configs);

        String user = "DesktopCameraSubscriber-A";

        final LocalParticipant subscriber = CommunicationFactory.getSingleton().createLocalParticipant(user, new Authentication("sample-user", "PASSWORD_PLACEHOLDER"));
        // The participant is registered with the participant manager before a subscriber channel
        // is created for it.
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(subscriber);

        subscriberChannel = CommunicationFactory.getSingleton().createSubscriberChannel(subscriber);
        subscriberChannel.addSubscriberListener(new TestSubscriberListener());

        ParticipantId participantsCamera = CommunicationFactory.getSingleton().createParticipantId(
                "U000000-RA-C0A80001:000000000000:0000:00000000-192.168.0.1");

        Message message = CommunicationFactory.getSingleton().createMessage();
        String publisherId = "";
        message.addAttribute("PublisherID", publisherId);

        // The same message object is passed here and to every later stopSubscription call.
        subscriberChannel.startSubscription(participantsCamera, message);

        String input = null;
        do
        {
            // read from system in
            input = readInput();

            // "c" builds a message flagged syncMsg "true", sends it with sendSyncMessage to the
            // publisher id and logs the "message" attribute of the returned response.
            if ("c".equals(input))
            {
                Message message_test_control_message = CommunicationFactory.getSingleton().createMessage();
                message_test_control_message.addAttribute("message", "test control message to publish");
                message_test_control_message.addAttribute("syncMsg",
                        Boolean.TRUE.toString());
                Message response = subscriberChannel.sendSyncMessage(message_test_control_message, participantsCamera);

                log.info(response.getAttribute("message"));
            }
            // "s" stops the subscription without leaving the loop, so a later "x" or end of input
            // calls stopSubscription a second time after the loop.
            if ("s".equals(input))
            {
                subscriberChannel.stopSubscription(participantsCamera, message);
            }
        }
        while (input != null && !"x".equals(input));

        // Reached on "x" or on null from readInput at end of input; the subscription is stopped in
        // both cases.
        subscriberChannel.stopSubscription(participantsCamera, message);

        // System.exit ends the JVM even if threads started by the communication layer are still
        // running.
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
            // readLine returns null at end of stream, which ends the loop in main; an IOException
            // prints a notice and exits with status 1.
            content = br.readLine();
        }
        catch(IOException ioe)
        {
            System.out.println("IO error trying to read");
            System.exit(1);
        }

        return content;
    }

    /**
     * Prints every message it gets, keeps the latest in currentMsg and replies to synchronous
     * ones.
     */
    static class TestSubscriberListener implements SubscriberListener
    {
        public Message currentMsg;

        public Message getMessage()
        {
            return currentMsg;
        }
        public void receiveMessage(Message message)
        {

            System.out.println("Video started I can see, here is the first shot :" + message.getAttribute("message"));
            currentMsg = message;
            // Only messages whose syncMsg attribute equals "true" get a reply; the reply is
            // addressed to the message's source, marked by SystemMessageManager as a system
            // response, and sent through the static channel together with the original message.
            if (Boolean.TRUE.toString().equals(message.getAttribute("syncMsg")))
            {
                System.out.println("sendResponseMessage is called!");
                Message response = CommunicationFactory.getSingleton().createMessage();
                response.addAttribute("message",
                        "I have receive your send message! from sub return message--->"
                                + message.getAttribute("message"));
                response.setDestination(message.getSource());
                SystemMessageManager.setSystemResponseMessage(response);
                subscriberChannel.sendResponseMessage(message, response);
            }
        }
        public void handleException(Exception exception)
        {
            System.out.println("handleException getMessage=" + exception.getMessage());
        }
        public void subscriptionClosed()
        {
            System.out.println("publish is offline! ");
            // When the publisher closes the subscription the whole program exits with status 0.
            System.exit(0);
        }
    }
}
