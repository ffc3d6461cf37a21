package lorlelin.webTop.comm.example;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.webTop.comm.ClientCommManager;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.comm.DeviceCommSubscriber;

/*
 * Demo subscriber.
 */
public class DemoSubscriber implements DeviceCommSubscriber
{
    /** Internal id of the remote device. */
    private long providerDeviceID;
    /** This subscriber's internal id. */
    private long subscriberID;

    /**
     * Subscriptions are added only when creation returned non-null, so every element here is a
     * subscription that was actually returned.
     */
    private Vector ClientCommSubscriptions = new Vector();
    private int num = 0;

    /**
     * Create a subscription from client to provider.
     */
    public void demoCreateSubscription()
    {
        // Construct the parameter list for creating this subscription.
        Message message = lorlelin.service.b.MessageFactory.createInputMessage();
        message.addParameterInt(1);
        message.addParameterFloat(4.0f);
        message.addParameterShortArray(new short[] { 123, 234, 245 });
        // The timestamp makes the definition string differ on every call, so two calls never send
        // identical creation parameters.
        message.addParameterString("Test Mess: " + System.currentTimeMillis());
        message.addParameterStringArray(new String[] { "s123", "s234",
                "s345" });

        // Parameter order matters to readers: int, float, short array, string, string array puts
        // the string at position 3, which demoGetSubscription and
        // processSubscriptionDefinitionMessageUpdate read with getParameterString(3).
        ClientCommSubscription clientSubcription = ClientCommManager.getClientCommManager()
                .createSubscription(this, message);

        if (clientSubcription != null)
        {
            ClientCommSubscriptions.addElement(clientSubcription); /* just temporarily cached in memory for demo */
        }
    }

    /**
     * Find a matching subscription from client to provider, or create one.
     */
    public void demoFindOrCreateSubscription()
    {
        // Construct the parameter list for the creation of this subscription.
        Message creationParametersMessage = lorlelin.service.b.MessageFactory.createInputMessage();
        creationParametersMessage.addParameterInt(1);
        creationParametersMessage.addParameterFloat(4.0f);
        creationParametersMessage.addParameterShortArray(new short[] { 123,
                234, 245 });
        // A fixed string here, unlike demoCreateSubscription, keeps repeated calls sending the
        // same creation parameters; matching is driven by the separate criteria message below.
        creationParametersMessage.addParameterString("Test Message 1234567890");
        creationParametersMessage
                .addParameterStringArray(new String[] { "s123", "s234", "s345" });

        // Construct the parameter list for the matching of this subscription.
        Message matchCriteriaMessage = lorlelin.service.b.MessageFactory.createInputMessage();
        matchCriteriaMessage.addParameterString("Model 8 XL");
        matchCriteriaMessage.addParameterLong(8812773L);

        // Both messages are passed: match criteria first, then the parameters used only if no
        // match is found.
        ClientCommSubscription clientSubcription = ClientCommManager.getClientCommManager()
                .findOrCreateSubscription(this, matchCriteriaMessage,
                        creationParametersMessage);

        if (clientSubcription != null)
        {
            ClientCommSubscriptions.addElement(clientSubcription); /* just temporarily cached in memory for demo */
        }
    }

    /**
     * Get subscriptions for a device.
     */
    public void demoGetSubscription()
    {
        ClientCommSubscription[] subscriptions = ClientCommManager.getClientCommManager()
                .getSubscriptions(this.getProviderDeviceID());

        // With no subscriptions this prints 0 and the loop body never runs.
        System.out.println("demoGetSubscription 10: " + subscriptions.length);
        for (int i = 0; i < subscriptions.length; i++)
        {
            ClientCommSubscription subscription = subscriptions[i];
            // Position 3 is the string parameter when the definition was built like the creation
            // messages above.
            System.out.println("demoGetSubscription 20: "
                    + subscription.getSubscriptionID()
                    + " :: "
                    + subscription.getSubscriptionDefinitionMessage()
                            .getParameterString(3));
        }
    }

    /**
     * Unsubscribe.
     */
    public void demoUnsubscribe()
    {
        ClientCommSubscription[] subscriptions = ClientCommManager.getClientCommManager()
                .getCurrentSubscriptions(this.getProviderDeviceID());

        System.out.println("demoUnsubscribe 10: " + subscriptions.length);
        for (int i = 0; i < subscriptions.length; i++)
        {
            ClientCommSubscription subscription = subscriptions[i];
            System.out.println("demoUnsubscribe 20: "
                    + subscription.getSubscriptionID());
            // Every current subscription for the device is released for this subscriber, not just
            // the ones cached in ClientCommSubscriptions.
            subscription.unsubscribe(this);
        }
    }

    /**
     * Subscribe before we could receive notification.
     */
    public void demoSubscribe()
    {
        ClientCommSubscription[] subscriptions = ClientCommManager.getClientCommManager()
                .getCurrentSubscriptions(this.getProviderDeviceID());

        System.out.println("demoSubscribe 10: " + subscriptions.length);
        for (int i = 0; i < subscriptions.length; i++)
        {
            ClientCommSubscription subscription = subscriptions[i];
            System.out.println("demoSubscribe 20: "
                    + subscription.getSubscriptionID());
            // Registers this subscriber on each current subscription of the device; with none,
            // only the count line is printed.
            subscription.subscribe(this);
        }
    }

    /**
     * Demonstrates sending a message to the remote device.
     */
    public void demoSendMessagesToTheDevice()
    {
        ClientCommSubscription[] subscriptions = ClientCommManager.getClientCommManager()
                .getCurrentSubscriptions(this.getProviderDeviceID());

        System.out.println("demoSendMessagesToTheDevice 10: "
                + subscriptions.length);
        // Incremented once per call, so every message sent in one call carries the same count,
        // e.g. the third call tags each message with 3.
        num++;

        // Go through each subscription of the device.
        for (int i = 0; i < subscriptions.length; i++)
        {
            ClientCommSubscription subscription = subscriptions[i];

            long now = System.currentTimeMillis();
            Message message = lorlelin.service.b.MessageFactory.createInputMessage(9001L);
            // The text ties each message to its subscription ID and call count, e.g. "... : 42 :
            // 3" for subscription 42 on the third call.
            message.addParameterString("Subscriber Input (*****): "
                    + subscription.getSubscriptionID() + " : " + num);
            message.addParameterLong(now);

            Message replyMessage = null;
            // Failures are caught per subscription, so one failed send does not stop the messages
            // to the remaining subscriptions.
            try
            {
                System.out.println("");
                System.out.println("demoSendMessagesToTheDevice 30: "
                        + subscription.getSubscriptionID() + ":" + now);

                subscription.sendSubscriptionMessage(message);

                System.out.println("demoSendMessagesToTheDevice 31: "
                        + subscription.getSubscriptionID() + ":" + now);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tests multi threaded device service calls.
     */
    public int demoMultiThreadedServiceCalls(int numberOfCallers)
    {
        ClientCommSubscription[] subscriptions = ClientCommManager.getClientCommManager()
                .getCurrentSubscriptions(this.getProviderDeviceID());
        // Only the first current subscription is used; an empty array makes this index throw.
        ClientCommSubscription subscription = subscriptions[0];

        SubscriptionCaller[] callers = new SubscriptionCaller[numberOfCallers];
        for (int i = 0; i < callers.length; i++)
        {
            callers[i] = new SubscriptionCaller(subscription);
        }

        boolean isDone = false;
        SubscriptionCaller caller = null;

        // Wait for all the threads to be done.
        isDone = true;
        // Polls every 2 s with no timeout; the method returns only once every caller reports
        // isDone().
        do
        {
            try
            {
                Thread.currentThread();
                Thread.sleep(2000);
            }
            catch (Exception e)
            {
            }

            // Reset on each pass so a single unfinished caller keeps the loop going.
            isDone = true;
            for (int i = 0; i < callers.length; i++)
            {
                caller = callers[i];
                if (!caller.isDone())
                {
                    isDone = false;
                }
            }
        }
        while (!isDone);

        // Find out how many threads got replies.
        int numberGotReply = 0;
        // Counts callers whose isGotReply() is true, e.g. 7 of 10 callers returns 7.
        for (int i = 0; i < callers.length; i++)
        {
            if (callers[i].isGotReply())
            {
                numberGotReply++;
            }
        }

        return numberGotReply;
    }

    // ******************************* Callback methods. *******************************/

    /**
     * Initialize this GUI displayer.
     */
    public boolean initialize(long providerDeviceID, String parameterStr,
            long subscriberID)
    {
        // parameterStr is ignored and the method always returns true.
        this.providerDeviceID = providerDeviceID;
        this.subscriberID = subscriberID;

        return true;
    }

    /**
     * Get the remote device's internal id for this GUI.
     */
    public long getProviderDeviceID()
    {
        return this.providerDeviceID;
    }

    /**
     * Get this GUI's internal id.
     */
    public long getSubscriberID()
    {
        return this.subscriberID;
    }

    /**
     * Notified that the Subscription Definition Message has been updated.
     */
    public void processSubscriptionDefinitionMessageUpdate(
            ClientCommSubscription subscription, Message subscriptionDefinitionMessage)
    {
        System.out.println("SglDispl (SubsDefinitionMessageUpdate): "
                + subscription.getSubscriptionID() + ":"
                + subscriptionDefinitionMessage.getParameterString(3));
    }

    /**
     * Notifies this client of a new Info Message received from the device.
     */
    public void processSubscriptionUpdate(ClientCommSubscription subscription,
            Message subscriptionUpdateMessage)
    {
        System.out.println("SglDispl (processSubscriptionUpdate)A: "
                + subscription.getSubscriptionID() + ":"
                + subscriptionUpdateMessage.getParameterString(0));
    }

    /**
     * Receive a notification of a request message from the remote device and
     * fill in the reply.
     */
    public void processSubscriptionUpdate(ClientCommSubscription subscription,
            Message subscriptionUpdateMessage, Message replyMessage)
    {
        System.out.println("SglDispl (processSubscriptionUpdate)B: "
                + subscription.getSubscriptionID() + ":"
                + subscriptionUpdateMessage.getParameterString(0));

        // The reply carries message ID 8001 and echoes the first string with "-REP" appended, e.g.
        // "abc" becomes "abc-REP".
        replyMessage.setMessageID(8001L);
        replyMessage.addParameterString(subscriptionUpdateMessage
                .getParameterString(0)
                + "-REP");
    }

    /**
     * Notify the user of the subscription's status.
     */
    public void notifySubscriptionStatus(ClientCommSubscription subscription, int newStatus)
    {
        System.out.println("SglDispl (notifySubscriptionStatus): "
                + subscription.getSubscriptionID() + " status: " + newStatus);
    }

    /**
     * Call Back method to notify if the connection is connected.
     */
    public void notifyIsConnected(boolean isConnected)
    {
        System.out.println("SglDispl (notifyIsConnected): " + isConnected
                + ":::" + isConnected);
    }
}
