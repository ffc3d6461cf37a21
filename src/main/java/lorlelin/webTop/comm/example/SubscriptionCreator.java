/*
 * Asks the client comm manager, on its own thread, to create one demo subscription with itself as
 * the subscriber. start launches run, which builds a five-parameter input message and prints
 * whether a subscription came back. initialize stores the provider device and subscriber IDs that
 * the getters return.
 */
package lorlelin.webTop.comm.example;

import lorlelin.service.b.Message;
import lorlelin.webTop.comm.ClientCommManager;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.comm.DeviceCommSubscriber;

public class SubscriptionCreator implements Runnable, DeviceCommSubscriber
{
	private long subscriberID, providerDeviceID;

	/**
	 * Only labels the log output so several creators can be told apart.
	 */
	private int internalID = 0;

	public SubscriptionCreator(int i)
	{
		internalID = i;
	}

	public void start()
	{
		new Thread(this).start();
	}

	public boolean demoCreateSubscription()
	{
		lorlelin.service.b.Message message = lorlelin.service.b.MessageFactory.createInputMessage();
		message.addParameterInt(1);
		message.addParameterFloat(4f);
		message.addParameterShortArray(new short[] { 123, 234, 245 });
		message.addParameterString("Test Mess: " + System.currentTimeMillis());
		message.addParameterStringArray(new String[] { "s123", "s234", "s345"});
		ClientCommSubscription clientSubcription =
			ClientCommManager.getClientCommManager().createSubscription(
				this,
				message);

		// A null subscription counts as failure, and run prints this result.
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

	public boolean initialize(
		long providerDeviceID,
		String parameterString,
		long subscriberID)
	{
		// Until this runs, both getters return 0.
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

	/**
	 * This and the callbacks below ignore every update and status change.
	 */
	public void processSubscriptionDefinitionMessageUpdate(
		ClientCommSubscription subscription,
		Message newSubscriptionDefinitionMessage)
	{
	}

	public void processSubscriptionUpdate(
		ClientCommSubscription subscription,
		Message subscriptionUpdateMessage)
	{
	}
	
	public void processSubscriptionUpdate(
		ClientCommSubscription subscription,
		Message subscriptionUpdateMessage,
		Message replyMessage)
	{
	}

	public void notifySubscriptionStatus(ClientCommSubscription subscription, int newStatus)
	{
	}

	public void notifyIsConnected(boolean isConnected)
	{
	}

}
