/*
 * Keeps one DataFeedbackManager per subscriber and applies flow control across all of them, so the
 * subscriber with the largest backlog sets the pace. Subscribers are found by a long ID taken from
 * SubscriberKey and held in two parallel lists that share indexes. The sending paths first poll
 * until the largest backlog leaves room, then record the bytes in one manager or in all of them.
 * Each manager's own check also waits on that subscriber's backlog. Confirmation messages from a
 * subscriber are routed to its manager to shrink its backlog.
 */
package lorlelin.webTop.device;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.device.fastDesktop.FastDesktopConstants;

public class DataFeedbackRegistry
{
	/**
	 * Parallel to subscriberIDs: the manager at index i belongs to the ID at index i, so inserts
	 * and removals must touch both lists at the same index.
	 */
	Vector feedbackManagers= new Vector(10, 10);
	lorlelin.util.b.LongVector subscriberIDs= new lorlelin.util.b.LongVector(10,10);

	private static long getSubscriberID(SubscriberKey subscriberIdentifier)
	{
		return subscriberIdentifier.subsriberInternalID;
	}
	
	private int maxUnconfirmedByteCount= 200 * 1024;

	public int getMaxUnconfirmedByteCount()
	{
		return maxUnconfirmedByteCount;
	}

	public void setMaxUnconfirmedByteCount(int maxUnconfirmedByteCount)
	{
		this.maxUnconfirmedByteCount= maxUnconfirmedByteCount;
		
		// Pushes the new limit into the existing managers; managers created later receive it in
		// getOrCreateDataFeedbackManager.
		for(int i=0; i<feedbackManagers.size(); i++)
		{
			DataFeedbackManager dataFeedbackManager= (DataFeedbackManager)feedbackManagers.elementAt(i);
			dataFeedbackManager.setMaxUnconfirmedByteCount(maxUnconfirmedByteCount);
		}
	}

	/**
	 * Returns the largest backlog of any subscriber, or 0 when there are none; the waits and
	 * send-size checks use this worst case.
	 */
	public int getUnconfirmedByteCountMax()
	{
		int max= 0;
		for(int i=0; i<feedbackManagers.size(); i++)
		{
			DataFeedbackManager dataFeedbackManager= (DataFeedbackManager)feedbackManagers.elementAt(i);
			if(dataFeedbackManager.getUnconfirmedByteCount() > max) max= dataFeedbackManager.getUnconfirmedByteCount();
		}

		return max;
	}

	private int getDataFeedbackManagerIndex(long subscriberID)
	{
		// Linear scan that returns the first matching position, or -1 when the ID is absent.
		for(int i=0; i<subscriberIDs.size(); i++)
		{
			long subscriberID2= subscriberIDs.getLong(i);
			if(subscriberID2 == subscriberID) return i;
		}

		return -1;
	}	

	private synchronized DataFeedbackManager getDataFeedbackManager(long subscriberID)
	{
		int index= getDataFeedbackManagerIndex(subscriberID);
		if(index == -1) return null;
		
		return (DataFeedbackManager)feedbackManagers.elementAt(index);
	}	
	
	public void confirmReceivedData(int byteCount, SubscriberKey subscriberIdentifier)
	{
		confirmReceivedData(byteCount, getSubscriberID(subscriberIdentifier));
	}

	public void confirmReceivedData(int byteCount, long subscriberID)
	{
		DataFeedbackManager dataFeedbackManager= getDataFeedbackManager(subscriberID);
		// Confirmations for an unknown or removed subscriber are dropped.
		if(dataFeedbackManager == null) return;
		dataFeedbackManager.confirmReceivedData(byteCount);
	}	
	
	public void addSubscriber(SubscriberKey subscriberIdentifier)
	{
		addSubscriber(getSubscriberID(subscriberIdentifier));
	}

	/**
	 * Creates the manager on first use; for an ID already present, the existing manager is kept
	 * but its backlog is set to zero.
	 */
	public synchronized void addSubscriber(long subscriberID)
	{
		DataFeedbackManager dataFeedbackManager= getOrCreateDataFeedbackManager(subscriberID);
		dataFeedbackManager.resetUnconfirmedData();
	}

	public void removeSubscriber(SubscriberKey subscriberIdentifier)
	{
		removeSubscriber(getSubscriberID(subscriberIdentifier));
	}
	
	public synchronized void removeSubscriber(long subscriberID)
	{
		int index= getDataFeedbackManagerIndex(subscriberID);
		if(index == -1) return;
		
		subscriberIDs.removeElementAt(index);
		feedbackManagers.removeElementAt(index);
	}

	public int getMaximumImmediateSendSize()
	{
		// Room left under the subscriber with the largest backlog; negative when some backlog
		// already exceeds the limit.
		return maxUnconfirmedByteCount - getUnconfirmedByteCountMax();
	}
	
	private int getTolerableByteCount(int byteCount)
	{
		int byteCountToWaitFor= byteCount;
		// Same cap as in DataFeedbackManager: with the default 204800 limit, any chunk of 204800
		// bytes or more waits only for 163840.
		if(byteCountToWaitFor >= maxUnconfirmedByteCount) byteCountToWaitFor= (maxUnconfirmedByteCount * 80 / 100);
		return byteCountToWaitFor;
	}
	
	public boolean canMoreDataBeSent(int byteCount)
	{
		int byteCountToWaitFor= getTolerableByteCount(byteCount);
		// Non-blocking form of the wait condition. With the default limit, a largest backlog of
		// 100000 and a 120000-byte chunk give 220000 > 204800, so the result is false.
		return getUnconfirmedByteCountMax() + byteCountToWaitFor <= maxUnconfirmedByteCount;
	}

	//Adds the data to the feedback manager of every subscriber, as for a broadcast.
	public void addUnconfirmedDataToAllSubscribers(int byteCount)
	{
		int byteCountToWaitFor= getTolerableByteCount(byteCount);

		while(getUnconfirmedByteCountMax() + byteCountToWaitFor > maxUnconfirmedByteCount)
		{
			if(ThreadUtil.snore(10) == false) break;
		}
		
		Object[] managers;
		synchronized(this)
		{
			// Copies the managers under the lock so the loop below is not disturbed by subscribers
			// added or removed at the same time.
			managers= feedbackManagers.toArray();
		}
		for(int i=0; i<managers.length; i++)
		{
			DataFeedbackManager dataFeedbackManager= (DataFeedbackManager)managers[i];
			// Each manager may wait again here on its own backlog before adding the full byte
			// count.
			dataFeedbackManager.addUnconfirmedData(byteCount);
		}
	}

	public void addUnconfirmedData(int byteCount, SubscriberKey subscriberIdentifier)
	{
		addUnconfirmedData(byteCount, getSubscriberID(subscriberIdentifier));
	}
	
	public void addUnconfirmedData(int byteCount, long subscriberID)
	{
		int byteCountToWaitFor= getTolerableByteCount(byteCount);

		int sleepTimeInMillis= 10;

		while(getUnconfirmedByteCountMax() + byteCountToWaitFor > maxUnconfirmedByteCount)
		{
			if(ThreadUtil.snore(sleepTimeInMillis) == false) break;
		}
		
		// An unknown subscriber ID gets a new manager here, so sending to an ID also registers it.
		DataFeedbackManager dataFeedbackManager= getOrCreateDataFeedbackManager(subscriberID);
		dataFeedbackManager.addUnconfirmedData(byteCount);		
	}

	private DataFeedbackManager getOrCreateDataFeedbackManager(long subscriberID)
	{
		DataFeedbackManager dataFeedbackManager= getDataFeedbackManager(subscriberID);
		if(dataFeedbackManager == null)
		{
			dataFeedbackManager= new DataFeedbackManager();
			// A new manager starts with a zero backlog and the registry's current limit.
			dataFeedbackManager.setMaxUnconfirmedByteCount(maxUnconfirmedByteCount);
			
			synchronized(this)
			{
				feedbackManagers.addElement(dataFeedbackManager);
				subscriberIDs.add(subscriberID);
			}
		}

		return dataFeedbackManager;
	}
	
	public void processDataConfirmation(Message message, SubscriberKey subscriberIdentifier)
	{
		processDataConfirmation(message, getSubscriberID(subscriberIdentifier));
	}
	
	public void processDataConfirmation(Message message, long subscriberID)
	{
		//99598 is the data feedback message id
		if(message.getMessageID() != FastDesktopConstants.MESSAGE_ID_CONFIRM_RECEIVED_DATA) return;
		
		int confirmedCount= message.getParameterInt(0);

		confirmReceivedData(confirmedCount, subscriberID);
	}
	
	public static void sendDataConfirmation(ClientCommSubscription subscription, int byteCountConfirmed)
	{
		Message message= lorlelin.service.b.MessageFactory.createUpdateMessage(FastDesktopConstants.MESSAGE_ID_CONFIRM_RECEIVED_DATA);
		message.addParameterInt(byteCountConfirmed);
		
		try
		{
			subscription.sendSubscriptionMessage(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
