package lorlelin.webTop.comm.example;

import lorlelin.service.b.h;
import lorlelin.webTop.comm.g;
import lorlelin.webTop.comm.k;
import lorlelin.webTop.comm.m;

/**
 * Creates one client subscription on its own thread; every subscription callback is a no-op.
 */
public class SubscriptionCreator implements Runnable, m
{
	private long subscriberID, providerDeviceID;

	private int internalID = 0;

	/**
	 * internalID only tags the log lines.
	 */
	public SubscriptionCreator(int i)
	{
		internalID = i;
	}

	public void start()
	{
		// Unlike the other demo classes, the thread starts only here, not in the constructor.
		new Thread(this).start();
	}

	public boolean demoCreateSubscription()
	{
		lorlelin.service.b.h message = lorlelin.service.b.c.createInputMessage();
		message.addParameterInt(1);
		message.addParameterFloat(4f);
		message.addParameterShortArray(new short[] { 123, 234, 245 });
		// Must stay at index 3: SignalGenerator.createSubscription logs parameter 3 as a string.
		message.addParameterString("Test Mess: " + System.currentTimeMillis());
		message.addParameterStringArray(new String[] { "s123", "s234", "s345"});
		k clientSubcription =
			g.getClientCommManager().createSubscription(
				this,
				message);

		// True only when the manager returned a subscription.
		return clientSubcription != null;
	}

	public void run()
	{
		System.out.println(
			"Start SubscriptionCreator: call - " + internalID);
		System.out.println(
			"Start SubscriptionCreator: done - "
				+ demoCreateSubscription() + ":" + internalID);
	}

	/**
	 * Stores the IDs handed over by the client manager; this always accepts.
	 */
	public boolean initialize(
		long providerDeviceID,
		String parameterString,
		long subscriberID)
	{
		this.providerDeviceID = providerDeviceID;
		this.subscriberID = subscriberID;

		return true;
	}

	public long getProviderDeviceID()
	{
		return providerDeviceID;
	}

	public long getSubscriberID()
	{
		return subscriberID;
	}

	public void processSubscriptionDefinitionMessageUpdate(
		k subscription,
		h newSubscriptionDefinitionMessage)
	{
	}

	public void processSubscriptionUpdate(
		k subscription,
		h subscriptionUpdateMessage)
	{
	}
	
	public void processSubscriptionUpdate(
		k subscription,
		h subscriptionUpdateMessage,
		h replyMessage)
	{
	}

	public void notifySubscriptionStatus(k subscription, int newStatus)
	{
	}

	public void notifyIsConnected(boolean isConnected)
	{
	}

}
