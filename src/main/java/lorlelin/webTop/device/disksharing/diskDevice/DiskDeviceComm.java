package lorlelin.webTop.device.disksharing.diskDevice;

import java.util.Hashtable;

import lorlelin.service.b.h;
import lorlelin.service.device.a_2;
import lorlelin.util.h_2;
import lorlelin.webTop.client.databaseObject.t;
import lorlelin.webTop.comm.b;
import lorlelin.webTop.comm.c;
import lorlelin.webTop.comm.d;
import lorlelin.webTop.comm.i;
import lorlelin.webTop.comm.j;
import lorlelin.webTop.comm.l;

/**
 * Device-side endpoint for one disk device. It keeps at most one subscription, the first one that
 * getDeviceCommManager lists for deviceID, and returns that same object to every subscriber that
 * matches.
 */
public class DiskDeviceComm implements d
{
	protected long ownerUserID = Long.MIN_VALUE;
	
	private long deviceID = -1;
	
	private b deviceCommSubscription = null;
	
	private boolean isClosed = false;
	
	public DiskDeviceComm()
	{
		
	}
	
	public long getDeviceID()
	{
		return deviceID;
	}
	
	
	// Maps a subscriber ID to the global ID of its user.
	public static Hashtable subscriberWorkaround = new Hashtable(63);
	
	
	public static void addSubscriberWorkaroundInfo(long subscriberID, long userGlobalID)
	{
		synchronized (subscriberWorkaround)
		{
			// Identity pairs are not stored. A lookup for such an ID gives -1 unless getType
			// reports 1 for it.
			if (subscriberID == userGlobalID)
				return;
			subscriberWorkaround.put(new Long(subscriberID), new Long(userGlobalID));
		}
	}
	
	
	/**
	 * Returns the ID itself when getType gives 1, the recorded global ID otherwise, and -1 when
	 * nothing was recorded.
	 */
	public static long getUserGlobalID(long subscriberID)
	{
		if (i.getType(subscriberID) == 1)
			return subscriberID;
			
		synchronized (subscriberWorkaround)
		{
			Long result = (Long)subscriberWorkaround.get(new Long(subscriberID));
			if (result == null)
				return -1;
			return result.longValue();
		}
	}
	
	
	/**
	 * Matches only when parameter 1 is version 2, parameter 0 equals this deviceID, and the
	 * manager already lists at least one subscription for the device. Otherwise it returns null.
	 */
	public synchronized b findMatchingSubscription(h matchCriteriaMessage, j subscriberIdentifier)
	{
		b deviceCommSubscriptions[] = l.getDeviceCommManager().getSubscriptions(deviceID);
		if (deviceCommSubscriptions.length > 0)
		{	
			long providerDeviceID = matchCriteriaMessage.getParameterLong(0);
			int version = matchCriteriaMessage.getParameterInt(1);

            
            System.out.println(" ***() diskDevice - findMatchingSubscription - a: "+version);

            int MESSAGE_VERSION = 2;            
            System.out.println(" ***() diskDevice - findMatchingSubscription - b: "+MESSAGE_VERSION);

            if (version != MESSAGE_VERSION)
                return null;

            System.out.println(" ***() diskDevice - findMatchingSubscription - c: "+MESSAGE_VERSION);

			if (providerDeviceID == deviceID)
			{
				// If the manager's first subscription has a different ID from the cached one, the
				// cached one is ended before being replaced, so this object never holds two live
				// subscriptions.
				if (deviceCommSubscription == null)
					deviceCommSubscription = deviceCommSubscriptions[0];
				else 
				if (deviceCommSubscription.getSubscriptionID() != deviceCommSubscriptions[0].getSubscriptionID())
				{
					deviceCommSubscription.endSubscription();
					deviceCommSubscription = deviceCommSubscriptions[0];
				}
				h_2.log("DISKMOUNT","DiskDeviceComm:findMatchingSubscription() FOUND DEVICE subscriberID = ["+subscriberIdentifier.subscriberID+"] deviceID = ["+deviceID+"]");	
				return deviceCommSubscription;
			}
		}
		return null;		
	}
	
	
	/**
	 * Reuses any subscription the manager lists, whatever provider ID parameter 0 holds. A new one
	 * is built only when none is listed, parameter 0 equals deviceID and none is cached. Version 2
	 * is required either way.
	 */
	public synchronized b createSubscription(h creationParamtersMessage, j subscriberIdentifier)
	{
		h_2.log("DISKMOUNT","DiskDeviceComm:createSubscription() subscriberID = ["+subscriberIdentifier.subscriberID+"], deviceID = ["+deviceID+"] creationParamtersMessage = ["+creationParamtersMessage+"]");	

		
		b deviceCommSubscriptions[] = l.getDeviceCommManager().getSubscriptions(deviceID);
				
		long providerDeviceID = creationParamtersMessage.getParameterLong(0);
		int version = creationParamtersMessage.getParameterInt(1);

        System.out.println(" ***() diskDevice - createSubscription - a: "+version);
        int MESSAGE_VERSION = 2;                
        System.out.println(" ***() diskDevice - createSubscription - b: "+MESSAGE_VERSION);
        if (version != MESSAGE_VERSION)
            return null;
        
        System.out.println(" ***() diskDevice - createSubscription - c: "+MESSAGE_VERSION);
        
        
        
		if (deviceCommSubscriptions.length > 0)
		{
			// Same replacement rule as in findMatchingSubscription.
			if (deviceCommSubscription == null)
				deviceCommSubscription = deviceCommSubscriptions[0];
			else 
			if (deviceCommSubscription.getSubscriptionID() != deviceCommSubscriptions[0].getSubscriptionID())
			{
				deviceCommSubscription.endSubscription();
				deviceCommSubscription = deviceCommSubscriptions[0];
			}
			return deviceCommSubscription;
		}
		else
		if (providerDeviceID == deviceID)
		{
			System.out.println("create subscription: "+providerDeviceID+":"+subscriberIdentifier.subscriberID+":"+subscriberIdentifier.subsriberInternalID);
			// A cached subscription with nothing listed by the manager yields null here, not the
			// cached object.
			if (deviceCommSubscription == null)
			{
				
				// These are appended after the two parameters read above, so the message now holds
				// provider device ID, version, owner user ID, local device ID and version, in that
				// order.
				creationParamtersMessage.addParameterLong(ownerUserID);
				creationParamtersMessage.addParameterLong(c.getCommManager().getDeviceID());
                creationParamtersMessage.addParameterInt(MESSAGE_VERSION);

                System.out.println(" ***() diskDevice - createSubscription - d: "+MESSAGE_VERSION);
                
				deviceCommSubscription = new b(creationParamtersMessage, this);

                System.out.println(" ***() diskDevice - createSubscription - e: "+MESSAGE_VERSION);

				return deviceCommSubscription;
			}
		}
		return null;		
	}
	
	
	public boolean verifySubscriberAdding(j subscriberIdentifier, b subscription, int currentSubscriberCount)
	{
		return true;
	}
	
	
	public h processSubscriptionService(j subscriberIdentifier, b subscription, h message)
	{
		return null;
	}
	
	
	public void processSubscriptionMessage(j subscriberIdentifier, b subscription, h message)
	{
		h_2.log("DISKMOUNT","DiskDeviceComm:processSubscriptionMessage() deviceID = ["+deviceID+"], subscriberIdentifier = ["+subscriberIdentifier+"] message = ["+message+"]");	

	}
  	
	/**
	 * The reply carries free bytes first, then total bytes, for the location path of this device.
	 */
	private h getDiskInfoResponse()
	{
		h response = lorlelin.service.b.c.createOutputMessage(10111L);
		
		int nonGlobalDeviceID = (int) i.getID(deviceID);
		
		t deviceData = lorlelin.webTop.client.databaseObject.i.getNodeTableSetManager().getDeviceManager().findDevice(nonGlobalDeviceID);
		
		String deviceSidePath = deviceData.getLocationStr();
        
        DiskSizeInfo diskSizeInfo = DiskSizeInfo.getDiskSizeInfo(deviceSidePath);
	
        response.addParameterLong(diskSizeInfo.freeBytes);  
        response.addParameterLong(diskSizeInfo.totalBytes);  
        
		return response;
	}
	
	
	/**
	 * Only message 10110 is answered; every other message ID gets null.
	 */
	public h processService(long callerID, long serviceID, h inputMessage, lorlelin.service.b.d updateMessageListener)
	{
		if (inputMessage.getMessageID() == 10110L)
		{
			h_2.log("DISKMOUNT","DiskDeviceComm:processService() deviceID = ["+deviceID+"], callerID = ["+callerID+"] inputMessage = ["+inputMessage+"]");	
			
			return getDiskInfoResponse();
		}
		return null;
	}
	
	
	public void processMessage(long callerID, h message)
	{
		h_2.log("DISKMOUNT","DiskDeviceComm:processMessage() deviceID = ["+deviceID+"], callerID = ["+callerID+"] message = ["+message+"]");	

	}
	
	
	public void notifyIsConnected(boolean isConnected)
	{
		h_2.log("DISKMOUNT","DiskDeviceComm:notifyIsConnected() ], deviceID = ["+deviceID+"], isConnected = ["+isConnected+"]");	
	}
	
	
	/**
	 * This must run before any subscription method, because they all look up subscriptions by
	 * deviceID, which starts at -1.
	 */
	public int open(long deviceID, String parameterStr)
	{
		try
		{
			this.deviceID = deviceID;
			return 1;
		}
		catch (Exception e)
		{
			return 12;
		}
	}
	
	
	public int close()
	{
		h_2.log("DISKMOUNT","DiskDeviceComm:close() ownerUserID = ["+ownerUserID+"] deviceID = ["+deviceID+"]");	

		// The flag is set before ending the subscription so a waiting
		// sendSubscriptionServiceUpdate returns at its next check.
		setIsClosed(true);
		
		if (deviceCommSubscription != null)
		{
			deviceCommSubscription.endSubscription();
		}
		return 20;
	}
	
	
	public void notifySubscriberAdded(j subscriberIdentifier, b subscription, int currentSubscriberCount)
	{
		h_2.log("DISKMOUNT","DiskDeviceComm:notifySubscriberAdded() subscriberID = ["+subscriberIdentifier.subscriberID+"], deviceID = ["+deviceID+"], currentSubscriberCount = ["+currentSubscriberCount+"] subscriptionID = ["+subscription.getSubscriptionID()+"]");	

	}
	
	
	public void notifySubscriberRemoved(j subscriberIdentifier, b subscription, int currentSubscriberCount)
	{
		h_2.log("DISKMOUNT","DiskDeviceComm:notifySubscriberRemoved() subscriberID = ["+subscriberIdentifier.subscriberID+"], deviceID = ["+deviceID+"], currentSubscriberCount = ["+currentSubscriberCount+"] subscriptionID = ["+subscription.getSubscriptionID()+"]");	

	}

	public void preparePropertyUpdate(a_2[] updatedProperties) throws Exception
	{
		
	}
	
	
	public void commitPropertyUpdate() throws Exception
	{
		
	}
	
	
	public void cancelPropertyUpdate() throws Exception
	{
		
	}

	/**
	 * True once any subscription has been cached; close leaves the field set.
	 */
	public boolean isSubscribed()
	{
		return (deviceCommSubscription != null);
	}
	
	
	/**
	 * Synchronized so the flag written by close is seen by a polling loop in another thread.
	 */
	private synchronized void setIsClosed(boolean status)
	{
		isClosed = status;
	}
	
	
	private synchronized boolean isClosed()
	{
		return isClosed;
	}
	
	
	/**
	 * Polls every 5 s until subscribed, connected and the subscriber is connected, and returns
	 * null once timeout ms have passed. It then needs at least 30 s left, which it passes on as
	 * the call timeout.
	 */
	public h sendDiskDataUpdate(j subscriberIdentifier, h sendingMessage, int timeout)
	{
		long now = System.currentTimeMillis();	
		
		while (!isSubscribed() || 
			   !l.getDeviceCommManager().getIsConnected() ||
			   !deviceCommSubscription.isSubscriberConnected(subscriberIdentifier))
		{
			System.out.println("sendDiskDataUpdate wait... @@@@@@@@@@@@@@@###: "+isSubscribed()+":"+l.getDeviceCommManager().getIsConnected()+":"+(isSubscribed() && deviceCommSubscription.isSubscriberConnected(subscriberIdentifier)));
			if ((System.currentTimeMillis()-now) > timeout)
				return null;
			try 
			{
				Thread.sleep(5000);
			}
			catch (Throwable t) {}
		}
		
		// Example: with a timeout of 60000, readiness after 25000 passes on 35000. Readiness after
		// 35000 leaves 25000, which is under 30000, so the result is null.
		int timeremaining = (int) (timeout - (System.currentTimeMillis()-now));
		if (timeremaining < 30000)
			return null;
		
		try
		{
			// Only one subscriber is passed, so only element 0 of the result is read.
			j subscriberIdentifiers[] = new j[1];
			subscriberIdentifiers[0] = subscriberIdentifier;
			h returnMessage[] = deviceCommSubscription.callSubscriptionUpdateService(sendingMessage, subscriberIdentifiers, 
																					 timeremaining);
			return returnMessage[0];
		}
		catch (Throwable t) 
		{
			System.out.println("Error in sendDiskDataUpdate: "+t);
			t.printStackTrace();
			
			return null;
		}
	}
	
	
	/**
	 * Same flow as sendDiskDataUpdate, but it polls every 1.5 s, stops early once close has run,
	 * and needs at least 12 s left.
	 */
	public h sendSubscriptionServiceUpdate(j subscriberIdentifier, h inputMessage,
												   int timeout)
	{
		long now = System.currentTimeMillis();	
		
		while (!isSubscribed() || 
			   !l.getDeviceCommManager().getIsConnected() ||
			   !deviceCommSubscription.isSubscriberConnected(subscriberIdentifier))
		{
			System.out.println("sendSubscriptionServiceUpdate wait... !!!: "+isSubscribed()+":"+l.getDeviceCommManager().getIsConnected());
			if (isClosed())
				return null;
			if ((System.currentTimeMillis()-now) > timeout)
				return null;
			
			try 
			{
				Thread.sleep(1500);
			}
			catch (Throwable t) {}
		}
		
		// Example: with a timeout of 20000, readiness after 6000 passes on 14000. Readiness after
		// 9000 leaves 11000, so the result is null.
		int timeremaining = (int) (timeout - (System.currentTimeMillis()-now));
		if (timeremaining < 12000)
			return null;
			
		try
		{
			j subscriberIdentifiers[] = new j[1];
			subscriberIdentifiers[0] = subscriberIdentifier;
			h returnMessage[] = deviceCommSubscription.callSubscriptionUpdateService(inputMessage, subscriberIdentifiers, 
																					 timeremaining);

			return returnMessage[0];
		}
		catch (Throwable t) 
		{
			System.out.println("Error in sendDiskDataUpdate: "+t);
			t.printStackTrace();
			
			return null;
		}
	}
}
