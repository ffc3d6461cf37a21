/*
 * Tracks how many bytes have been sent to one receiver but not yet acknowledged, and holds senders
 * back when that backlog nears a limit. Senders call addUnconfirmedData, which polls until the
 * backlog leaves room and then adds the bytes. Receipts arrive as messages carrying a byte count,
 * which processDataConfirmation passes to confirmReceivedData to shrink the backlog.
 */
package lorlelin.webTop.device;

import lorlelin.service.b.Message;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.device.fastDesktop.FastDesktopConstants;

public class DataFeedbackManager
{
	private int maxUnconfirmedByteCount= 200 * 1024;
	/**
	 * Volatile so that the polling loop in addUnconfirmedData, which reads it without the lock,
	 * sees decrements made by confirming threads.
	 */
	private volatile int unconfirmedByteCount= 0;

	public final boolean isVerbose= false;

	public int getMaxUnconfirmedByteCount()
	{
		return maxUnconfirmedByteCount;
	}

	public void setMaxUnconfirmedByteCount(int maxUnconfirmedByteCountTemp)
	{
		this.maxUnconfirmedByteCount= maxUnconfirmedByteCountTemp;
	}



	public int getUnconfirmedByteCount()
	{
		return unconfirmedByteCount;
	}

	public synchronized void confirmReceivedData(int byteCount)
	{
		unconfirmedByteCount -= byteCount;
		
		// Over-confirmation is clamped to zero so the backlog never goes negative.
		if(unconfirmedByteCount < 0)
		{
			unconfirmedByteCount= 0;
			System.out.println("ERROR: confirmation byte count can't be negative");
		}
	}

	public int getMaximumImmediateSendSize()
	{
		// Can be negative because an oversized chunk is added whole: with a 204800 limit and
		// 250000 outstanding, this returns -45200.
		return maxUnconfirmedByteCount - unconfirmedByteCount;
	}
	
	public void addUnconfirmedData(int byteCount, int receiverCount)
	{
		addUnconfirmedData(byteCount * receiverCount);
	}
	
	public synchronized void resetUnconfirmedData()
	{
		unconfirmedByteCount= 0;
	}
	
	public void addUnconfirmedData(int byteCount)
	{
		int byteCountToWaitFor= byteCount;
		// A chunk at or above the limit could never fit, so the wait uses 80% of the limit
		// instead. A 204800 limit gives 163840, so such a chunk goes once the backlog is at most
		// 40960.
		if(byteCountToWaitFor >= maxUnconfirmedByteCount) byteCountToWaitFor= (maxUnconfirmedByteCount * 80 / 100);

		
		while(unconfirmedByteCount + byteCountToWaitFor > maxUnconfirmedByteCount)
		{
			//wait for the receiver to catch up first
			if(ThreadUtil.snore(10) == false) break;
		}

		synchronized(this)
		{
			unconfirmedByteCount += byteCount;
		}
	}
	
	public void processDataConfirmation(Message message)
	{
		//99598 is the data feedback message id
		if(message.getMessageID() != FastDesktopConstants.MESSAGE_ID_CONFIRM_RECEIVED_DATA) return;
		
		int confirmedCount= message.getParameterInt(0);
		
		confirmReceivedData(confirmedCount);
	}
	
	public static void sendDataConfirmation(ClientCommSubscription subscription, int byteCountConfirmed)
	{
		Message message= lorlelin.service.b.MessageFactory.createUpdateMessage(FastDesktopConstants.MESSAGE_ID_CONFIRM_RECEIVED_DATA);
		message.addParameterInt(byteCountConfirmed);
		
		try
		{
			subscription.sendSubscriptionMessage(message);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}
}
