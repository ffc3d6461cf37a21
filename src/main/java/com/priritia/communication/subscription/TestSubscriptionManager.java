/*
 * JUnit 3 tests of SubscriptionManager bound to a publisher channel. setUp starts communication in
 * unit-test mode, initializes it, creates and registers a "DesktopCameraPublisher" participant,
 * opens a publisher channel for it and wraps that channel in a new SubscriptionManager. The
 * registration tests go through a static lookup keyed by publisher id; the subscriber tests check
 * the subscriber list size and contents; the listener and processMessage tests send messages
 * carrying a request-type code and only print from the listener without asserting.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestSubscriptionManager extends TestCase
{
    LocalParticipant participantsCamera = null;
    PublisherChannel publisherChannel = null;
    SubscriptionManager sm = null;

    protected void setUp() throws Exception
    {
        super.setUp();
        // Communication is started before any factory call in setUp.
        CommunicationInitializer.startForUnitTest(null, 1000);
        CommunicationUtility.initialize();

        this.participantsCamera = CommunicationFactory.getSingleton().createLocalParticipant("DesktopCameraPublisher",
                new Authentication("sample-user", "PASSWORD_PLACEHOLDER"));
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(this.participantsCamera);

        this.publisherChannel = CommunicationFactory.getSingleton().createPublisherChannel(this.participantsCamera);
        // A new manager per test, so each test starts with an empty subscriber list and no
        // listeners.
        this.sm = new SubscriptionManager(this.publisherChannel);
    }

    /**
     * Unregisters first so the null check proves the id is free, then registers and expects the
     * lookup to return this same manager.
     */
    public void testRegisterSubscriptionManager()
    {
        this.sm.unregisterSubscriptionManager(this.publisherChannel.getPublisherId());
        Assert.assertNull(SubscriptionManager.getSubscriptionManager(this.publisherChannel.getPublisherId()));
        this.sm.registerSubscriptionManager(this.publisherChannel.getPublisherId());
        Assert.assertEquals(this.sm,
                SubscriptionManager.getSubscriptionManager(this.publisherChannel.getPublisherId()));
    }

    public void testUnRegisterSubscriptionManager() throws Exception
    {
        // Passes only if some manager is already registered for the publisher id once setUp has
        // run.
        Assert.assertNotNull(SubscriptionManager.getSubscriptionManager(this.publisherChannel.getPublisherId()));
        this.sm.unregisterSubscriptionManager(this.publisherChannel.getPublisherId());
        // Checks inequality rather than null, so it passes as long as the lookup no longer returns
        // this manager.
        Assert.assertFalse(this.sm.equals(SubscriptionManager.getSubscriptionManager(this.publisherChannel
                .getPublisherId())));
    }

    public void testGetSubscriptionManager() throws Exception
    {
        // Initializes again and creates a second channel for a participant with the same name,
        // expecting a manager to be found for the new channel's publisher id.
        CommunicationUtility.initialize();

        LocalParticipant participantsCamera = CommunicationFactory.getSingleton().createLocalParticipant(
                "DesktopCameraPublisher", new Authentication("sample-user", "PASSWORD_PLACEHOLDER"));
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(participantsCamera);

        PublisherChannel publisherChannel = CommunicationFactory.getSingleton()
                .createPublisherChannel(participantsCamera);
        Assert.assertNotNull(SubscriptionManager.getSubscriptionManager(publisherChannel.getPublisherId()));
    }

    public void testAddSubscriber()
    {
        ParticipantId participantsId = CommunicationFactory.getSingleton().createParticipantId(
                "DesktopCameraPublisher");
        // The list starts empty, adding one id gives a size of 1.
        Assert.assertEquals(0, this.sm.getSubscribers().size());
        this.sm.addSubscriber(participantsId);
        Assert.assertEquals(1, this.sm.getSubscribers().size());
    }

    public void testRemoveSubscriber()
    {
        ParticipantId participantsId = CommunicationFactory.getSingleton().createParticipantId(
                "DesktopCameraPublisher");
        Assert.assertEquals(0, this.sm.getSubscribers().size());
        this.sm.addSubscriber(participantsId);
        Assert.assertEquals(1, this.sm.getSubscribers().size());

        this.sm.removeSubscriber(participantsId);
        Assert.assertEquals(0, this.sm.getSubscribers().size());
    }

    public void testGetSubscribers()
    {
        ParticipantId participantsId = CommunicationFactory.getSingleton().createParticipantId(
                "DesktopCameraPublisher");
        this.sm.addSubscriber(participantsId);

        // The first added subscriber is at index 0 of the returned list.
        Assert.assertEquals(participantsId, (ParticipantId) this.sm.getSubscribers().get(0));
    }

    public void testProcessMessage()
    {
        TestPublisherListener listener = new TestPublisherListener();
        this.sm.addPublisherListener(listener);

        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute("message", "test message for test testProcessMessage");
        // SubscriberID is set twice, first to the number 1 and then to a participant id.
        message.addAttribute("SubscriberID", 1);
        message.addAttribute("subscriptionSystemMessageRequestType",
                4);

        ParticipantId participantsId = CommunicationFactory.getSingleton().createParticipantId("testParticipantsId");
        message.addAttribute("SubscriberID", participantsId);

        // No assertion: the test passes if processMessage returns without throwing, and the
        // listener only prints.
        this.sm.processMessage(message);
    }

    public void testAddPublisherListener()
    {
        TestPublisherListener listener = new TestPublisherListener();
        this.sm.addPublisherListener(listener);

        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute("message", "test message for test testAddPublisherListener");
        message.addAttribute("SubscriberID", 1);
        message.addAttribute("subscriptionSystemMessageRequestType",
                1);

        ParticipantId participantsId = CommunicationFactory.getSingleton().createParticipantId("testParticipantsId");
        message.addAttribute("SubscriberID", participantsId);

        // Same message shape as above but with request-type code 1; again only checks that nothing
        // throws.
        this.sm.processMessage(message);

    }

    public void testRemovePublisherListener()
    {
        TestPublisherListener listener = new TestPublisherListener();
        this.sm.addPublisherListener(listener);

        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute("message", "test message for test testRemovePublisherListener");
        message.addAttribute("SubscriberID", 1);
        message.addAttribute("subscriptionSystemMessageRequestType",
                2);

        ParticipantId participantsId = CommunicationFactory.getSingleton().createParticipantId("testParticipantsId");
        message.addAttribute("SubscriberID", participantsId);

        this.sm.processMessage(message);

        this.sm.removePublisherListener(listener);
        // Runs the same message again after the listener is removed, checking processing still
        // completes with no listener attached.
        this.sm.processMessage(message);
    }

    public void testGetPublisherChannel()
    {
        Assert.assertNotNull(this.sm.getPublisherChannel());
    }

    public void testHandleException()
    {
        // Only checks that handleException does not throw.
        this.sm.handleException(new Exception("test handleException Msg"));
    }

    /**
     * Prints the "message" attribute from each callback so processMessage's dispatch shows up on
     * standard output.
     */
    static class TestPublisherListener implements PublisherListener
    {

        public void subscriberAdded(ParticipantId subscriber, Message message)
        {
            System.out.println("subscriber Added ,Message=" + message.getAttribute("message"));
        }

        public void subscriberRemoved(ParticipantId subscriber, Message message)
        {
            System.out.println("subscriber Removed,Message=" + message.getAttribute("message"));
        }

        public void receiveSubscriberMessage(Message message)
        {
            System.out.println("receive Subscriber Message,Message=" + message.getAttribute("message"));
        }

    }

}
