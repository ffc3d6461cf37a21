/*
 * Sends one subscription service request on a background thread and exposes the outcome through
 * two flags for polling. The constructor starts the thread, and run sets isDone only after the
 * call returns or throws an Exception.
 */
package lorlelin.webTop.comm.example;

import lorlelin.service.b.Message;
import lorlelin.webTop.comm.ClientCommSubscription;

public class SubscriptionCaller  implements Runnable
{
	private ClientCommSubscription subscription = null;
	
	/**
	 * Both flags go through synchronized accessors so a polling thread sees the worker thread's
	 * writes.
	 */
	private boolean isDone = false;
	private boolean gotReply = false;
	
	public SubscriptionCaller(ClientCommSubscription subscription)
	{
		this.subscription = subscription;
		
		new Thread(this).start();
	}

	public synchronized boolean isGotReply()
	{
		return gotReply;
	}

	private synchronized void setGotReply(boolean gotReply)
	{
		this.gotReply = gotReply;
	}

	public synchronized boolean isDone()
	{
		return isDone;
	}

	private synchronized void setDone(boolean isDone)
	{
		this.isDone = isDone;
	}

	public void run()
	{
		setDone(false);
		setGotReply(false);

		try
		{
			Thread.currentThread().sleep(1000);
		} catch(Exception e) {}
			
		long x = System.currentTimeMillis();
		lorlelin.service.b.Message message = lorlelin.service.b.MessageFactory.createInputMessage(DemoConstants.INPUT_MESSAGE_ID1);
		message.addParameterString("Subscriber Input: " + subscription.getSubscriptionID());
		message.addParameterLong(x);
		
		lorlelin.service.b.Message reply = null;
		try
		{
			x = System.currentTimeMillis();

			System.out.println("Call...: " + subscription.getSubscriptionID());
			reply = subscription.callSubscriptionService(message, 50000);
			// A null reply throws here and is caught below, leaving gotReply false; a reply with
			// any other message ID also leaves it false.
			if (reply.getMessageID() == DemoConstants.OUTOUT_MESSAGE_ID1)
			{
				setGotReply(true);
				System.out.println("GotReply...: " + subscription.getSubscriptionID() + "::" + reply.getMessageID() + "::" + (System.currentTimeMillis() - x));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		setDone(true);
	}
}
