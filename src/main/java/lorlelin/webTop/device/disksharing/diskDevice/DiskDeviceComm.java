/*
 * Serves one disk device to remote subscribers. open records the device ID, and
 * findMatchingSubscription and createSubscription then hand out a single cached
 * DeviceCommSubscription, but only for messages whose second parameter is version 2.
 * processService answers disk-info requests with the free and total bytes of the device's location
 * path. sendDiskDataUpdate and sendSubscriptionServiceUpdate poll until a subscription exists, the
 * comm manager is connected and the subscriber is connected, then forward a message with the time
 * that is left. close sets the closed flag and ends the held subscription; a static table maps
 * subscriber IDs to user global IDs.
 */
package lorlelin.webTop.device.disksharing.diskDevice;

import java.util.Hashtable;

import lorlelin.service.b.Message;
import lorlelin.service.device.DeviceProperty;
import lorlelin.util.Log;
import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.comm.DeviceCommSubscription;
import lorlelin.webTop.comm.CommManager;
import lorlelin.webTop.comm.SharedConstants;
import lorlelin.webTop.comm.SubscriptionHandler;
import lorlelin.webTop.comm.GlobalIds;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.comm.DeviceCommManager;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;

public class DiskDeviceComm implements SubscriptionHandler
{
	/**
	 * Appended to the creation message when createSubscription builds a new subscription; starts
	 * at Long.MIN_VALUE and nothing in this class assigns it again.
	 */
	protected long ownerUserID = Long.MIN_VALUE;
	
	/**
	 * Stays -1 until open is called; it is the key for fetching this device's subscriptions from
	 * DeviceCommManager and is compared with the provider device ID in incoming messages.
	 */
	private long deviceID = -1;
	
	/**
	 * The one subscription this handler holds; isSubscribed tests it against null, and it is
	 * replaced when the manager's first subscription has a different ID.
	 */
	private DeviceCommSubscription deviceCommSubscription = null;
	
	/**
	 * Written by close through setIsClosed; only the wait loop in sendSubscriptionServiceUpdate
	 * reads it.
	 */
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
			// Identity pairs are not stored, so looking up such an ID that GlobalIds does not give
			// type 1 returns -1.
			if (subscriberID == userGlobalID)
				return;
			subscriberWorkaround.put(new Long(subscriberID), new Long(userGlobalID));
		}
	}
	
	
	/**
	 * An ID whose GlobalIds type is 1 is returned unchanged; any other ID goes through the table,
	 * and an unknown ID gives -1.
	 */
	public static long getUserGlobalID(long subscriberID)
	{
		if (GlobalIds.getType(subscriberID) == 1)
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
	 * A match needs three things: at least one manager subscription for this device, parameter 1
	 * equal to 2, and parameter 0 equal to deviceID. For example, a message (deviceID, 1) returns
	 * null even when subscriptions exist.
	 */
	public synchronized DeviceCommSubscription findMatchingSubscription(Message matchCriteriaMessage, SubscriberKey subscriberIdentifier)
	{
		DeviceCommSubscription deviceCommSubscriptions[] = DeviceCommManager.getDeviceCommManager().getSubscriptions(deviceID);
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
				// Adopts the manager's first subscription. A cached one with a different ID is
				// ended before it is replaced, so this handler keeps only one live subscription.
				if (deviceCommSubscription == null)
					deviceCommSubscription = deviceCommSubscriptions[0];
				else 
				if (deviceCommSubscription.getSubscriptionID() != deviceCommSubscriptions[0].getSubscriptionID())
				{
					deviceCommSubscription.endSubscription();
					deviceCommSubscription = deviceCommSubscriptions[0];
				}
				Log.log("DISKMOUNT","DiskDeviceComm:findMatchingSubscription() FOUND DEVICE subscriberID = ["+subscriberIdentifier.subscriberID+"] deviceID = ["+deviceID+"]");	
				return deviceCommSubscription;
			}
		}
		return null;		
	}
	
	
	/**
	 * Unlike findMatchingSubscription, the version is checked before anything else. When the
	 * manager already has subscriptions, the first one is returned whatever the provider ID is.
	 * Otherwise a new subscription is built only when the provider ID matches and none is cached;
	 * a matching provider with a cached subscription gives null.
	 */
	public synchronized DeviceCommSubscription createSubscription(Message creationParamtersMessage, SubscriberKey subscriberIdentifier)
	{
		Log.log("DISKMOUNT","DiskDeviceComm:createSubscription() subscriberID = ["+subscriberIdentifier.subscriberID+"], deviceID = ["+deviceID+"] creationParamtersMessage = ["+creationParamtersMessage+"]");	

		
		DeviceCommSubscription deviceCommSubscriptions[] = DeviceCommManager.getDeviceCommManager().getSubscriptions(deviceID);
				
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
			if (deviceCommSubscription == null)
			{
				
				// Mutates the caller's message, whose parameters become: provider ID, version,
				// owner user ID, this node's CommManager device ID, version 2.
				creationParamtersMessage.addParameterLong(ownerUserID);
				creationParamtersMessage.addParameterLong(CommManager.getCommManager().getDeviceID());
                creationParamtersMessage.addParameterInt(MESSAGE_VERSION);

                System.out.println(" ***() diskDevice - createSubscription - d: "+MESSAGE_VERSION);
                
				deviceCommSubscription = new DeviceCommSubscription(creationParamtersMessage, this);

                System.out.println(" ***() diskDevice - createSubscription - e: "+MESSAGE_VERSION);

				return deviceCommSubscription;
			}
		}
		return null;		
	}
	
	
	/**
	 * Accepts every subscriber, whatever the current count.
	 */
	public boolean verifySubscriberAdding(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int currentSubscriberCount)
	{
		return true;
	}
	
	
	/**
	 * Every subscription service request gets null here.
	 */
	public Message processSubscriptionService(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, Message message)
	{
		return null;
	}
	
	
	public void processSubscriptionMessage(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, Message message)
	{
		Log.log("DISKMOUNT","DiskDeviceComm:processSubscriptionMessage() deviceID = ["+deviceID+"], subscriberIdentifier = ["+subscriberIdentifier+"] message = ["+message+"]");	

	}
  	
	/**
	 * GlobalIds.getID removes the global part of the device ID, and the result is narrowed to int
	 * to look up the device record. Its location string is passed to DiskSizeInfo, and the
	 * response carries free bytes first, then total bytes.
	 */
	private Message getDiskInfoResponse()
	{
		Message response = lorlelin.service.b.MessageFactory.createOutputMessage(DiskConstants.RESPOND_DISK_INFO);
		
		int nonGlobalDeviceID = (int) GlobalIds.getID(deviceID);
		
		DeviceData deviceData = lorlelin.webTop.client.databaseObject.TableSetManager.getNodeTableSetManager().getDeviceManager().findDevice(nonGlobalDeviceID);
		
		String deviceSidePath = deviceData.getLocationStr();
        
        DiskSizeInfo diskSizeInfo = DiskSizeInfo.getDiskSizeInfo(deviceSidePath);
	
        response.addParameterLong(diskSizeInfo.freeBytes);  
        response.addParameterLong(diskSizeInfo.totalBytes);  
        
		return response;
	}
	
	
	/**
	 * Only REQUEST_DISK_INFO is answered; any other message ID returns null.
	 */
	public Message processService(long callerID, long serviceID, Message inputMessage, lorlelin.service.b.UpdateMessageListener updateMessageListener)
	{
		if (inputMessage.getMessageID() == DiskConstants.REQUEST_DISK_INFO)
		{
			Log.log("DISKMOUNT","DiskDeviceComm:processService() deviceID = ["+deviceID+"], callerID = ["+callerID+"] inputMessage = ["+inputMessage+"]");	
			
			return getDiskInfoResponse();
		}
		return null;
	}
	
	
	public void processMessage(long callerID, Message message)
	{
		Log.log("DISKMOUNT","DiskDeviceComm:processMessage() deviceID = ["+deviceID+"], callerID = ["+callerID+"] message = ["+message+"]");	

	}
	
	
	public void notifyIsConnected(boolean isConnected)
	{
		Log.log("DISKMOUNT","DiskDeviceComm:notifyIsConnected() ], deviceID = ["+deviceID+"], isConnected = ["+isConnected+"]");	
	}
	
	
	/**
	 * Only records the device ID and reports success; no device state is checked.
	 */
	public int open(long deviceID, String parameterStr)
	{
		try
		{
			this.deviceID = deviceID;
			return SharedConstants.CODE_OPEN_SUCCESS;
		}
		catch (Exception e)
		{
			return SharedConstants.CODE_OPEN_ERROR_BAD_DEVICE_STATE;
		}
	}
	
	
	/**
	 * The flag is set first, so a pending sendSubscriptionServiceUpdate returns null on its next
	 * pass. The field keeps its reference after endSubscription, so isSubscribed still reports
	 * true afterwards.
	 */
	public int close()
	{
		Log.log("DISKMOUNT","DiskDeviceComm:close() ownerUserID = ["+ownerUserID+"] deviceID = ["+deviceID+"]");	

		setIsClosed(true);
		
		if (deviceCommSubscription != null)
		{
			deviceCommSubscription.endSubscription();
		}
		return SharedConstants.CODE_CLOSE_SUCCESS;
	}
	
	
	public void notifySubscriberAdded(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int currentSubscriberCount)
	{
		Log.log("DISKMOUNT","DiskDeviceComm:notifySubscriberAdded() subscriberID = ["+subscriberIdentifier.subscriberID+"], deviceID = ["+deviceID+"], currentSubscriberCount = ["+currentSubscriberCount+"] subscriptionID = ["+subscription.getSubscriptionID()+"]");	

	}
	
	
	public void notifySubscriberRemoved(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int currentSubscriberCount)
	{
		Log.log("DISKMOUNT","DiskDeviceComm:notifySubscriberRemoved() subscriberID = ["+subscriberIdentifier.subscriberID+"], deviceID = ["+deviceID+"], currentSubscriberCount = ["+currentSubscriberCount+"] subscriptionID = ["+subscription.getSubscriptionID()+"]");	

	}

	public void preparePropertyUpdate(DeviceProperty[] updatedProperties) throws Exception
	{
		
	}
	
	
	public void commitPropertyUpdate() throws Exception
	{
		
	}
	
	
	public void cancelPropertyUpdate() throws Exception
	{
		
	}

	public boolean isSubscribed()
	{
		return (deviceCommSubscription != null);
	}
	
	
	private synchronized void setIsClosed(boolean status)
	{
		isClosed = status;
	}
	
	
	private synchronized boolean isClosed()
	{
		return isClosed;
	}
	
	
	/**
	 * Polls every 5 seconds and does not look at the closed flag, so only the timeout ends the
	 * wait. After waiting, at least 30000 ms must remain. For example, with a timeout of 60000 and
	 * a 35000 ms wait, 25000 remains and null is returned.
	 */
	public Message sendDiskDataUpdate(SubscriberKey subscriberIdentifier, Message sendingMessage, int timeout)
	{
		long now = System.currentTimeMillis();	
		
		// isSubscribed is tested first, so by short-circuit the subscription is non-null when the
		// third condition is evaluated.
		while (!isSubscribed() || 
			   !DeviceCommManager.getDeviceCommManager().getIsConnected() ||
			   !deviceCommSubscription.isSubscriberConnected(subscriberIdentifier))
		{
			System.out.println("sendDiskDataUpdate wait... @@@@@@@@@@@@@@@###: "+isSubscribed()+":"+DeviceCommManager.getDeviceCommManager().getIsConnected()+":"+(isSubscribed() && deviceCommSubscription.isSubscriberConnected(subscriberIdentifier)));
			if ((System.currentTimeMillis()-now) > timeout)
				return null;
			try 
			{
				Thread.sleep(5000);
			}
			catch (Throwable t) {}
		}
		
		// Elapsed time is taken from the whole budget, so the update call gets only what the wait
		// left.
		int timeremaining = (int) (timeout - (System.currentTimeMillis()-now));
		if (timeremaining < 30000)
			return null;
		
		try
		{
			SubscriberKey subscriberIdentifiers[] = new SubscriberKey[1];
			subscriberIdentifiers[0] = subscriberIdentifier;
			// A single subscriber is passed, so the reply array's first element is its answer; any
			// Throwable from the call gives null.
			Message returnMessage[] = deviceCommSubscription.callSubscriptionUpdateService(sendingMessage, subscriberIdentifiers, 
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
	 * Same flow as sendDiskDataUpdate, but it polls every 1.5 seconds, stops once close has run,
	 * and needs only 12000 ms left. For example, with a timeout of 20000 and readiness after 3000
	 * ms, 17000 is passed to callSubscriptionUpdateService.
	 */
	public Message sendSubscriptionServiceUpdate(SubscriberKey subscriberIdentifier, Message inputMessage,
												   int timeout)
	{
		long now = System.currentTimeMillis();	
		
		while (!isSubscribed() || 
			   !DeviceCommManager.getDeviceCommManager().getIsConnected() ||
			   !deviceCommSubscription.isSubscriberConnected(subscriberIdentifier))
		{
			System.out.println("sendSubscriptionServiceUpdate wait... !!!: "+isSubscribed()+":"+DeviceCommManager.getDeviceCommManager().getIsConnected());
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
		
		int timeremaining = (int) (timeout - (System.currentTimeMillis()-now));
		if (timeremaining < 12000)
			return null;
			
		try
		{
			SubscriberKey subscriberIdentifiers[] = new SubscriberKey[1];
			subscriberIdentifiers[0] = subscriberIdentifier;
			Message returnMessage[] = deviceCommSubscription.callSubscriptionUpdateService(inputMessage, subscriberIdentifiers, 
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
