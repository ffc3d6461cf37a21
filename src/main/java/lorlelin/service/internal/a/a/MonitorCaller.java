/*
 * Acts as the caller-side handle for a monitor that runs on a remote receiver device. Local
 * settings are collected through setters, and start() validates them, registers this object with
 * the MonitorCallerManager and sends an add request through CallRunner; the receiver's reply
 * supplies monitorID. Later pushes reach processMonitorNews. Data updates are fanned out to every
 * local MonitorListener, and info updates overwrite the local settings and then send a
 * confirmation back. Because addSubscriber needs a caller ID and start() needs at least one
 * subscriber, the order must be setCallerID, addSubscriber, start(); the remote operations
 * (submitMonitorAttributes, modify*, stop) only talk to the receiver once isStarted is true.
 */
package lorlelin.service.internal.a.a;

import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.service.a.Monitor;
import lorlelin.service.a.MonitorListener;
import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.ServiceConstants;
import lorlelin.service.internal.a.MessageEmbedding;
import lorlelin.service.internal.engine.DeviceManager;
import lorlelin.service.internal.engine.RemoteServiceEncoder;
import lorlelin.service.internal.engine.CallRunner;
import lorlelin.util.b.LongVector;

/**
 * Long.MIN_VALUE is the "unset" marker for every long ID field here, which is why setters and
 * checks reject or test for exactly that value.
 */
public class MonitorCaller implements Monitor {

	 /**
	  * The receiver assigns this in sendAddNewMonitorRequest, or it is set through setMonitorID.
	  * distributeData and updateMonitorInfo drop any message whose monitor ID differs from it.
	  */
	 private long monitorID = Long.MIN_VALUE;	
	 private String monitorName;
	 private long serviceID ;
	 private long callerID;
	 private Message inputMessage;
	 private long receiverID;
	 private int period;
	 /**
	  * Holds device IDs reported by the receiver in info updates and is replaced as a whole in
	  * internalUpdateMonitorInfo. It is separate from localSubscribers, which holds listener
	  * objects.
	  */
	 private LongVector subscriberDeviceList;
	 /**
	  * start() sets this to callerID, and the value is later overwritten only by info updates from
	  * the receiver.
	  */
	 private long exclusiveControllerID;
	 private boolean allowOthersToJoinStatus;
	 private boolean isStarted;
	 private boolean autoRefresh;
	 /**
	  * It is final and drawn once from the remote service engine's sequence counter, and it is
	  * sent as a parameter of the add request.
	  */
	 private final long monitorRequestID;
	 /**
	  * start() sets this to callerID, and info updates set it from parameter 12. It is handed to
	  * each listener in processMonitorInputMessage.
	  */
	 private long currentUpdater;
	 
	 /**
	  * Holds MonitorListener objects; addSubscriber caps the count at
	  * MAX_NUMBER_OFLocalSubscribers (32).
	  */
	 private Vector localSubscribers;
	 
	 private static final int MAX_NUMBER_OFLocalSubscribers = 32;
	 
	 
	 public MonitorCaller() 
	 {
		 this.monitorID = Long.MIN_VALUE;
		 this.monitorName = null;
		 this.serviceID = Long.MIN_VALUE;
		 this.callerID = Long.MIN_VALUE;
		 this.inputMessage =null;
		 this.receiverID = Long.MIN_VALUE;
		 this.period = 2000; // default: 2 seconds
		 this.subscriberDeviceList = new LongVector(3,3);
		 this.exclusiveControllerID = Long.MIN_VALUE;
		 this.allowOthersToJoinStatus = true;
		 this.isStarted = false;
		 this.autoRefresh = false;
		 // Each construction takes one sequence number, so the DeviceManager's remote service
		 // engine must already be reachable when a MonitorCaller is created.
		 this.monitorRequestID = DeviceManager.getDeviceManager().getRemoteServiceEngine().getNextSequenceNumber();
		 this.currentUpdater =  Long.MIN_VALUE;
		 this.localSubscribers = new Vector(3,3);		 
	 }
	 
	 public synchronized boolean isStarted()
	 {
		 return this.isStarted;
	 }
	 
     /**
      * Checks run in a fixed order: subscriber count, name, service ID, caller ID, input message,
      * receiver ID, then period. The first failing check throws, and a monitor that is already
      * started returns quietly. The method is not synchronized, so two threads can both pass the
      * isStarted() check before either sets the flag.
      */
     public void start() throws Exception
     {
    	 if (isStarted())
    		return;

    	 if (this.localSubscribers.size() == 0)
    		throw new Exception("Error in starting a monitor: please add at least one subscriber");
    	 
    	 if (monitorName == null)
    	 {
      		throw new Exception("Error in starting a monitor: please specify monitor name");
    	 }
    	 
    	 if (serviceID == Long.MIN_VALUE)
    	 {
      		throw new Exception("Error in starting a monitor: please specify the service ID to be monitored");
    	 }
    	 
    	 if (callerID == Long.MIN_VALUE)
    	 {
      		throw new Exception("Error in starting a monitor: please specify the caller ID");
    	 }
    	 
    	 if (inputMessage == null)
    	 {
      		throw new Exception("Error in starting a monitor: please specify input message");
    	 }
    	 
    	 if (receiverID == Long.MIN_VALUE)
    	 {
      		throw new Exception("Error in starting a monitor: please specify receiverID");
    	 }
    	 
    	 // The period is checked only when auto-refresh is on. setPeriod already refuses values
    	 // below 1, so this catches a period set some other way.
    	 if (autoRefresh && period <1)
    	 {
      		throw new Exception("Error in starting a monitor: invalid period for auto-refresh");
    	 }    	   	      	 
    	    	 
    	 currentUpdater = callerID;
    	 
    	 // The flag is raised before the remote call. While the request is outstanding,
    	 // setServiceID and setReceiverID refuse changes and setInputMessage demands a matching
    	 // message ID.
    	 setStartStatus();
    	 
    	 this.exclusiveControllerID = this.callerID;
    	 
    	 
    	 
    	 // add to manager and wait for answer from remote target
    	 System.out.println("Monitor Start 100:" );
    	 
    	 DeviceManager.getDeviceManager().getMonitorCallerManager().addMonitorCaller(this);
    	 System.out.println("addMonitorCaller addMonitorCaller addMonitorCaller " );
    	 
    	 // On failure only isStarted and the manager registration are rolled back. currentUpdater
    	 // and exclusiveControllerID keep the caller ID, and monitorID stays unset.
    	 if (sendAddNewMonitorRequest() == false)
    	 {

    		 this.isStarted = false;
    		 DeviceManager.getDeviceManager().getMonitorCallerManager().removeMonitorCaller(this);
    		 throw new Exception("Monitor request can not be momenteraly started by the receiver.");
    	 }
    	 
    	 
    	 System.out.println("Monitor Start 200:" );
     }
     
     
     /**
      * Resends the whole local configuration to the receiver after start. The parameters go in
      * this order: monitorID, receiverID, name, serviceID, period, allowOthersToJoin, exclusive
      * controller, autoRefresh, the include flag, and then optionally the embedded input message.
      * Every failure, including a non-success reply, surfaces as the same exception text.
      */
     public void submitMonitorAttributes(boolean includeInputMessage) throws Exception
     {
       	 if (isStarted()==false)
       	 {
       		 throw new Exception("Please start the monitor.");
       	 }
       	 
       	 if (this.autoRefresh && this.period < 1)
       	 {
       		 throw new Exception("Invalid period for autorefresh.");
       	 }
       	 
       	 if (getLocalSubscriberCount() == 0)
        	 {
        		 throw new Exception("Please subscriber to this monitor");
        	 } 	 
       	 
       	 // The caller ID can be unset after start, because sendRemoveSubscriber and
       	 // internalTerminate both clear it.
       	 if (callerID == Long.MIN_VALUE)
       	 {
       		 throw new Exception("Please subscriber to this monitor");
       	 }
       	 
       	 try 
       	 { 
       		 
	   		 Message sendMessage = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_MONITOR_SUBMIT_ATTRIBUTES_REQUEST); 
	   		 sendMessage.addParameterLong(this.monitorID);
	   		 sendMessage.addParameterLong(this.receiverID);
	   		 sendMessage.addParameterString(this.monitorName);
	   		 sendMessage.addParameterLong(this.serviceID);
	   		 sendMessage.addParameterInt(this.period);
	   		 sendMessage.addParameterBoolean(this.allowOthersToJoinStatus);
	   		 sendMessage.addParameterLong(this.exclusiveControllerID);
	   		 sendMessage.addParameterBoolean(this.autoRefresh);
	   		 
	   		 //if autorefresh is set, we have to set the includeInputMessage to true
	   		 if (autoRefresh)
	   		 {
	   			includeInputMessage = true;
	   		 }
	   		 
	   		 sendMessage.addParameterBoolean(includeInputMessage);
	   		 if (includeInputMessage)
	   		 {
	   		    MessageEmbedding.embedMessage(sendMessage,this.inputMessage);
	   		 }
	   		 
	   		 Service aService = ServiceFactory.createService(callerID, ServiceConstants.SERVICE_ID_MONITOR_SUBMIT_ATTRIBUTES_SERVICE, sendMessage);			 
			 
			 CallRunner callRunner = new CallRunner(); 
	    	
			 long[] deviceList = new long[1];
			 deviceList[0] = this.receiverID;
			 // The request goes to a single device, so returnMessages[0] is the receiver's reply;
			 // the wait passed to CallRunner is 30000.
			 Message[] returnMessages = callRunner.call(aService,deviceList,30000);
							
			 if (returnMessages[0].getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_SUBMIT_ATTRIBUTES_SUCESS) {
				return;				
			 }
			 else
			 throw new Exception("Monitor attribute(s) can not be set at this time.");

     	} catch (Exception e)
     	{
     		System.out.println("Error in submitMonitorAttributes ::: "+e);
     		throw new Exception("Monitor attribute(s) can not be set at this time.");
     	}
     }
     
     /**
      * Does nothing when the monitor is not started. If callerID has been cleared (after the last
      * subscriber left or after internalTerminate), ServiceConstants.getUserID() is used as the
      * requesting caller instead. Only the exact remove-process reply clears isStarted and
      * deregisters from the manager; any other outcome throws and leaves the state unchanged, so
      * stop() can be called again.
      */
     public  void stop() throws Exception
     {      	
    	 if (isStarted())
    	 {
    		 long callerToUse;
    		 
    		 if (this.callerID != Long.MIN_VALUE)
    		 {
    			 callerToUse = this.callerID;
    		 }
    		 else
    		 {
    			 // Example: the last listener was removed, so callerID is Long.MIN_VALUE and the
    			 // stop request is sent on behalf of getUserID().
    			 callerToUse = ServiceConstants.getUserID();
    		 }
    		 
    		 // Without a remote monitorID there is nothing to stop remotely. Subscribers are kept;
    		 // only a confirmed remote stop clears isStarted and the manager registration.
    		 if (this.monitorID  == Long.MIN_VALUE )
    		 {
    		     return; 
    		 }
    		 try 
    		 { 
		   		 Message sendMessage = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_MONITOR_REMOVE_PROCESS); 
		   		 sendMessage.addParameterLong(this.monitorID);
		   		 sendMessage.addParameterLong(this.receiverID);
		    		

		   		 sendMessage.addParameterLong(callerToUse);

		   		 Service aService = ServiceFactory.createService(callerToUse, ServiceConstants.SERVICE_ID_MONITOR_REMOVE_PROCESS, sendMessage);			 
				 
				 CallRunner callRunner = new CallRunner(); 	    	
		    	
				 // The wait passed here is 15000, half of what start and submit use.
				 Message[] returnMessages = callRunner.call(aService,new long[] {this.receiverID},15000);
								
				 if (returnMessages[0].getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_REMOVE_PROCESS) {
					this.isStarted = false;
					DeviceManager.getDeviceManager().getMonitorCallerManager().removeMonitorCaller(this);
					return;				
				 }
				 else
				 throw new Exception("Error in sending stop monitor message"); 
    		} 
    		catch (Exception e)
    		{
    		 throw new Exception("Error in sending stop monitor message"); 	
    		}
    	 }

     }
     
     public synchronized long getServiceID() {
    	 return this.serviceID;
     }
     
     /**
      * Unlike the service and receiver setters, this setter works even after start. The new value
      * reaches the receiver only through submitMonitorAttributes, and the next info update
      * overwrites it.
      */
     public void setAutoRefresh(boolean newAutoRefresh) throws Exception
     {
    	this.autoRefresh = newAutoRefresh;   
     }
     
     /**
      * Once a monitor has taken effect, you can not set new service
      * @param newServiceID
      * @throws Exception
      */
     public void setServiceID(long newServiceID) throws Exception
     {
    	 if (isStarted())
    	 {
    		 throw new Exception("Monitor has already started, can not set new service.");
    	 }
    	 
    	 if (newServiceID  == Long.MIN_VALUE)
    	 {
    		 throw new Exception("Invalid service ID.");
    	 }   	 
    	 
    	 this.serviceID = newServiceID;
     }
     
     
     
     /**
      * While started, a new caller ID is accepted only if the current one is unset. This lets a
      * caller re-attach after sendRemoveSubscriber or internalTerminate cleared the ID, and the
      * device must still be known to DeviceManager.
      */
     public void setCallerID(long newCallerID) throws Exception
     {    	
    	 if (newCallerID  == Long.MIN_VALUE)
    	 {
    		 throw new Exception("Invalid callerID: "+Long.MIN_VALUE); 
    	 }
    	 
    	
    	 if (isStarted())
    	 {
    		 if (this.callerID !=Long.MIN_VALUE)
    		 throw new Exception("Monitor has already started, can not set new callerID");
    	 }
    		 
    	 
    	 if (!DeviceManager.getDeviceManager().isDeviceExist(newCallerID))
    	 {
    		 throw new Exception("Invalid callerID, unlisted!");
    	 }
    	 
    	 this.callerID= newCallerID;
     }
     
    
     /**
      * Once a monitor has taken effect, you can not set new ReceiverDeviceID
      * @param newReceiverID
      * @throws Exception
      */
     public void setReceiverID(long newReceiverID) throws Exception
     {
    	 if (isStarted())
    	 {
    		 throw new Exception("Monitor has already started, can not set new receiverID");
    	 }
    	 
    	 if (newReceiverID == Long.MIN_VALUE)
    	 {
    		 throw new Exception("Invalid receiver ID.");
    	 }    	 
    	 
    	 this.receiverID = newReceiverID;
     }
     
     /**
      * Here, you check if the new input message's messageID matches the old input message's messageID.
      * @param newInputMessage
      * @throws Exception
      */
     public synchronized void setInputMessage(Message newInputMessage) throws Exception
     {
    	 if (isStarted() == false)
    	 {
    		 this.inputMessage = newInputMessage;
    	 }
    	 else
    	 {
    		 if (this.inputMessage.getMessageID() != newInputMessage.getMessageID())
    		 {
    			 throw new Exception("Message ID of the input message does not match the monitoring input message: "+this.inputMessage.getMessageID());
    		 }
    		 
    		 this.inputMessage = newInputMessage;
    	 }
     }
     
     public synchronized Message getInputMessage()
     {
    	 return this.inputMessage;
     }
     
     public long getCallerID()
     {
    	 return this.callerID;
     }
     
     public boolean getAutoRefresh()
     {
    	 return this.autoRefresh;
     }

     
     public long getReceiverID()
     {
    	 return this.receiverID;
     }
     
    public int getPeriod() {
 		return period;
 	}

    
    /**
     * Allowed after start as well; the receiver learns the new period only through
     * submitMonitorAttributes.
     */
    public synchronized void setPeriod(int periodInMilliseconds) throws Exception
     {
    	 if (periodInMilliseconds < 1)
    	 {
    		 throw new Exception("Invalid monitoring period: "+periodInMilliseconds);
    	 }
    	 
    	  this.period = periodInMilliseconds;
      }


	public synchronized String getMonitorName() {
		return this.monitorName;
	}
	
	/**
	 * An empty name is rejected, and a null name throws a NullPointerException at length(). The
	 * name can be changed after start, but only submitMonitorAttributes sends it.
	 */
	public void setMonitorName(String newMonitorName) throws Exception
	{
       if(newMonitorName.length() == 0 ) {
    	   throw new Exception("Invalid monitor name.");
       }
       
       this.monitorName = newMonitorName;
	}



	public synchronized long[] getSubscriberDeviceList() {
		return this.subscriberDeviceList.getArray();
	}

	/**
	 * This method adds a subscriber if the number of subscribers is smaller than MAX_NUMBER_OFLocalSubscribers
	 * 
	 * @param subscriber
	 * @throws Exception
	 */
	public void addSubscriber(MonitorListener subscriber) throws Exception
	{	 
		if (getLocalSubscriberCount() >= MAX_NUMBER_OFLocalSubscribers)
		{	 
			throw new Exception("Number of subscribers has reached maximum limit.");
		} 
		
		if (this.callerID == Long.MIN_VALUE)
		{
			throw new Exception("Caller ID has not been set");
		}
		
		if (getObjectIndex(this.localSubscribers, subscriber) != -1)
		{
			return;
		}
		
		if (this.isStarted() && getLocalSubscriberCount() == 0)
		{
			try
			{
				// The listener is added before the request, so during the call the count is
				// already 1. Another addSubscriber in that window therefore skips the remote join
				// and just adds locally.
				addSubscriberInternal(subscriber);			
				
		   		 Message sendMessage = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_MONITOR_ADD_SUBSCRIBER_REQUEST); 
		   		 sendMessage.addParameterLong(this.monitorID);
		   		 sendMessage.addParameterLong(this.receiverID);
		    		

		   		 sendMessage.addParameterLong(this.callerID);

		   		 Service aService = ServiceFactory.createService(this.callerID, ServiceConstants.SERVICE_ID_MONITOR_ADD_SUBSCRIBER, sendMessage);			 
				 
				 CallRunner callRunner = new CallRunner(); 	    	
		    	
				 long[] deviceList = new long[1];
				 deviceList[0] = this.receiverID;
				 Message[] returnMessages = callRunner.call(aService,deviceList,30000);
								
				 if (returnMessages[0].getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_ADD_SUBSCRIBER_SUCCESS) {
					return;				
				 }		
				 else
				 {
	    			removeSubscriberInternal(subscriber);				
				    throw new Exception("Monitor can not be joined at this time.");
				 }

			} 
			catch (Exception e)
			{
    			removeSubscriberInternal(subscriber);			
    			throw new Exception("Monitor can not be joined at this time.");
			}	
			
		}
		 
		// When the monitor is not started, or it already has local listeners, the listener is only
		// added to the Vector and nothing is sent.
		addSubscriberInternal(subscriber);			

	}
	
	

	public synchronized int getLocalSubscriberCount()
	{
		return this.localSubscribers.size();
	}
	
	
	private synchronized void addSubscriberInternal(MonitorListener subscriber)
	{
		this.localSubscribers.addElement(subscriber);
	}
	
	private synchronized void removeSubscriberInternal(MonitorListener subscriber)
	{
		int index = getObjectIndex(this.localSubscribers,subscriber);
		
		if (index != -1)
		{
			this.localSubscribers.removeElementAt(index);
		}
	}	
	
	private synchronized void removeAllSubscribersInternal()
	{
		this.localSubscribers.removeAllElements();
	}	
	
	
	/**
	 * Returns the first index whose element has the same hashCode as the argument, or -1. Identity
	 * here is decided by hash code values, not by equals or reference.
	 */
	private synchronized int getObjectIndex(Vector vector, Object object)
	{
		for (int i = 0; i < vector.size(); i++)
		{
			if (vector.elementAt(i).hashCode() == object.hashCode())
			{
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * A subscriber is removed and if it was the last local subscriber,
	 * a request to remove this caller is sent to the receiver.
	 *  
	 * @param subscriber
	 */
	public void removeSubscriber(MonitorListener subscriber) 
	{	 	
		removeSubscriberInternal(subscriber);
		
		if (getLocalSubscriberCount() == 0)
		{
			// For listener, we have to send ourself's callerID, because we use the monitor's remove service.
			long[] callerIDsL = new long[1];
			callerIDsL[0] = this.callerID;
			
	    	sendRemoveSubscriber(this.monitorID, this.receiverID, callerIDsL);
		}
	}

	private boolean sendRemoveSubscriber( long monitorIdArg, long receiverIdArg, long[] callerIdsArg)
	{
		try
		{
			
			Service aService = createRemoveSubscriberService(monitorIdArg,receiverIdArg,callerIdsArg); 
			
			//mark the caller ID as invalid
			this.callerID = Long.MIN_VALUE;			
			
			if (aService == null) return false;
			
			CallRunner callRunner = new CallRunner(); 
	    	long[] deviceList = new long[1];
	    	deviceList[0] = receiverIdArg;
	    	
			// The wait passed to CallRunner is 15000.
			Message[] returnMessages = callRunner.call(aService,deviceList,15000);
							
			if (returnMessages[0].getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_REMOVE_SUBSCRIBER_SUCCESS) {
				return false;				
			}		
			else
			{
			    return true;
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in sendRemoveSubscriber: "+e);
			return false;
	    	
		}
		
	}
	
	
	/**
	 * The first element of callerIdsArg does two jobs: it is the requesting caller of the service,
	 * and if it equals Long.MIN_VALUE the method returns null. A null or empty array throws inside
	 * the try, and the catch turns that into null. The message carries monitorID, receiverID and
	 * then the full caller array.
	 */
	public static Service createRemoveSubscriberService(long monitorIdArg, long receiverIdArg, long[] callerIdsArg)
	{		
		try
		{
			if (callerIdsArg[0] == Long.MIN_VALUE)
			{
				return null;
			}
			
		   	 Message sendMessage = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_MONITOR_REMOVE_SUBSCRIBER_REQUEST); 
		   	 sendMessage.addParameterLong(monitorIdArg);
		   	 sendMessage.addParameterLong(receiverIdArg);
		   	 sendMessage.addParameterLongArray(callerIdsArg);
		   	 Service aService = ServiceFactory.createService(callerIdsArg[0], ServiceConstants.SERVICE_ID_MONITOR_REMOVE_SUBSCRIBER, sendMessage);			 
			 
			 return aService;
						
        }
		catch (Exception e)
		{
		    System.out.println("Error in createRemoveSubscriberService: "+e);
			return null;	    	
		}	
	}	
	


	
	/**
	 * Acts only when the monitor is started; before start the call does nothing at all, with no
	 * local change. True sends this caller's ID and false sends Long.MIN_VALUE as the new
	 * controller. The local exclusiveControllerID is not touched here and changes only when an
	 * info update arrives.
	 */
	public void modifyExclusiveController(boolean status) throws Exception
	{		
		if (isStarted())	 {
			
			if (getLocalSubscriberCount() == 0)
			{
				throw new Exception("Please subcriber to this monitor");
			}
			
			if (this.callerID == Long.MIN_VALUE)
			{
				throw new Exception("Please set the caller ID");
			}
			
			try {
		    		 
		   		 Message sendMessage = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_MONITOR_SET_EXCLUSIVE_CONTROLLER); 
		   		 sendMessage.addParameterLong(this.monitorID);
		   		 sendMessage.addParameterLong(this.receiverID);
		    		
		   
		   		 if (status)
		   		 {
		   			 sendMessage.addParameterLong(this.callerID);
		   		 }
		   		 else
		   		 {
		   			 sendMessage.addParameterLong(Long.MIN_VALUE);
		   		 }

		   		 Service aService = ServiceFactory.createService(this.callerID, ServiceConstants.SERVICE_ID_MONITOR_SET_EXCLUSIVE_CONTROLLER, sendMessage);			 
				 
				 CallRunner callRunner = new CallRunner(); 	    	
		    	
				 Message[] returnMessages = callRunner.call(aService,new long[] {this.receiverID},15000);
								
				 if (returnMessages[0].getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_SET_EXCLUSIVE_CONTROLLER) {
					return;				
				 }
				 else
				 throw new Exception("Can not modify exclusive controlled at this time."); 
				 
		 	} catch (Exception e) {
		 		System.out.println("Error in modifyExclusiveController ::: "+e);
		 		throw new Exception("Can not modify exclusive controlled at this time.");
		 	}
		}
	}
	
	
	public synchronized long getExclusiveController() {
		return this.exclusiveControllerID;
	}
	

	/**
	 * After start the change is requested from the receiver and the local field is left for the
	 * next info update. Before start only the local field is set, and start() then sends it in the
	 * add request.
	 */
	public void modifyAllowOthersToJoinStatus(boolean status) throws Exception
	{
		if (isStarted())	 {
			
			if (getLocalSubscriberCount() == 0)
			{
				throw new Exception("Please subcriber to this monitor");
			}
			
			if (this.callerID == Long.MIN_VALUE)
			{
				throw new Exception("Please set the caller ID");
			}
			
			try {
		    		 
		   		 Message sendMessage = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_MONITOR_ALLOW_JOIN); 
		   		 sendMessage.addParameterLong(this.monitorID);
		   		 sendMessage.addParameterLong(this.receiverID);	    
		   		 sendMessage.addParameterBoolean(status);
		   		 
		   		 Service aService = ServiceFactory.createService(this.callerID, ServiceConstants.SERVICE_ID_MONITOR_ALLOW_JOIN, sendMessage);			 
				 
				 CallRunner callRunner = new CallRunner(); 	    	
		    	
				 Message[] returnMessages = callRunner.call(aService,new long[] {this.receiverID},15000);
								
				 if (returnMessages[0].getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_ALLOW_JOIN) {
					return;				
				 }
				 else
				 throw new Exception("Can not modify 'allow others to join' parameter at this time."); 
				 
		 	} catch (Exception e) {	
		 		System.out.println("Error in modifyAllowOthersToJoinStatus ::: "+e);
		 		throw new Exception("Can not modify 'allow others to join' parameter at this time.");
		 	}
		}
		else
		{
		    this.allowOthersToJoinStatus = status;
		}
	}
	
	public synchronized boolean getAllowOthersToJoinStatus() {
		return this.allowOthersToJoinStatus;
	}
	
	/**
	 * The ID can be written only once. Example: with monitorID already 7, setMonitorID(9) is
	 * ignored. Passing Long.MIN_VALUE leaves the ID unset.
	 */
	public synchronized void setMonitorID(long newMonitorID)
	{
	  if (this.monitorID != Long.MIN_VALUE) return;
		
      this.monitorID = newMonitorID;
	}
	
	
	public long getMonitorRequestID()
	{
		return this.monitorRequestID;
		
	}
	
	
	
	/**
	 * The add request carries, in order: name, serviceID, period, allowOthersToJoin, exclusive
	 * controller, monitorRequestID, autoRefresh and the embedded input message. Only a reply with
	 * message type 1 and the add-response ID counts as success. Any exception or other reply
	 * yields false.
	 */
	private boolean sendAddNewMonitorRequest()
	{
		try
		{
			 Message sendMessage = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_MONITOR_ADD_REQUEST); 
			 sendMessage.addParameterString(this.monitorName);
			 sendMessage.addParameterLong(this.serviceID);
			 sendMessage.addParameterInt	(this.period);
			 sendMessage.addParameterBoolean(this.allowOthersToJoinStatus);
			 sendMessage.addParameterLong(this.exclusiveControllerID);
			 sendMessage.addParameterLong(this.monitorRequestID);
			 sendMessage.addParameterBoolean(this.autoRefresh);
			 
			 //here we need to embed this now
			 MessageEmbedding.embedMessage(sendMessage, this.inputMessage);
			 
		   	 Service aService = ServiceFactory.createService(this.callerID, ServiceConstants.SERVICE_ID_MONITOR_ADD_PROCESS, sendMessage);			 
			 
			 CallRunner callRunner = new CallRunner(); 
	    	
			 long[] deviceList = new long[1];
			 deviceList[0] = this.receiverID;
			 Message[] returnMessages = callRunner.call(aService,deviceList,30000);
							
			 if (returnMessages[0].getMessageType() == 1 && returnMessages[0].getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_ADD_RESPONSE) {
 				// The receiver's first long parameter becomes the monitor ID. This is a direct
 				// assignment, so it does not go through setMonitorID's write-once check.
 				this.monitorID = returnMessages[0].getParameterLong(0);
 				return true;
			 }		
			 else
			 {
			    return false;
			 }
		}
		catch (Exception e)
		{
		    System.out.println("Error in sendAddNewMonitorRequest: "+e);
			return false;
	    	
		}
	}
	
	
	public synchronized void setStartStatus()
	{
		this.isStarted = true;
		
	}
	
	
	
	/**
	 * Dispatches on the service ID. Data updates go to the listeners, info updates refresh the
	 * settings, and any other service ID is ignored.
	 */
	public void processMonitorNews(long monitorServiceID, Message message)
	{
	    if (monitorServiceID == ServiceConstants.SERVICE_ID_MONITOR_DATA)
	    {
	        distributeData(message);	      
	    }
	    else if (monitorServiceID == ServiceConstants.SERVICE_ID_MONITOR_INFO)
	    {
	        updateMonitorInfo(message);
	    }
    }
	
    /**
     * A message is dropped silently unless its message ID, monitor ID and service ID all match
     * this monitor and the embedded update at index 4 is present. If any listener throws, the
     * catch below ends the loop, so listeners after it do not receive that update.
     */
    private void distributeData(Message message)
    {
	    //MonitorID,timestamp, expectedTimestamp,serviceID, embddedMessage
    	try
    	{
		    if (message.getMessageID() != ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_DATA) return;
		    long localMonitorID = message.getParameterLong(0);
		    
		    if (localMonitorID != this.monitorID) return;
		    
		    long timeStamp  = message.getParameterLong(1);
		    
		    long expectectNextUpdateTime = message.getParameterLong(2);
		    
		    // This local variable hides the field; the comparison on the next line is against
		    // this.serviceID.
		    long serviceID = message.getParameterLong(3);
		    if (serviceID != this.serviceID) return;
		    
		    Message update = MessageEmbedding.getEmbededMessage(message, 4);
		    
		    if (update  == null) return;
		    
		    for (int i =0; i <this.localSubscribers.size(); i++)
		    {
		    	MonitorListener subcriber = (MonitorListener)this.localSubscribers.elementAt(i);
		    	
		    	subcriber.processMonitorMessage(this,update,timeStamp,expectectNextUpdateTime);
		    }
    	}
    	catch (Exception e)
    	{
    		System.out.println("error in distributing data IntMonCaller: "+e);
    	}
    }
	
    
    public long getMonitorID()
    {
    	return this.monitorID;
    }
    

    
    /**
     * Replaces every locally held setting with the receiver's view and marks the monitor started,
     * even if it had been stopped. The caller list is cleared first and then refilled.
     */
    private synchronized void internalUpdateMonitorInfo(
    		        String newMonitorName,	
	                long[] newCallerIDs,
	 	            int newPeriod,
	                boolean newAutoRefresh, 
                    long newExclusiveController, 
                    boolean newAllowToJoin,
                    Message newInputMessage,
                    long newCurrentUpdater
    )
    {
		this.monitorName = newMonitorName;		

		this.subscriberDeviceList.removeAllElements();
		
		// A one-element array holding Long.MIN_VALUE stands for "no callers". Example: [MIN_VALUE]
		// leaves the list empty, [5, 9] stores two entries, and an empty array also leaves it
		// empty.
		if (newCallerIDs.length != 1 || newCallerIDs[0] != Long.MIN_VALUE)
		{

		  for (int i = 0; i < newCallerIDs.length; i++)
		  {
			  this.subscriberDeviceList.addElement(new Long(newCallerIDs[i]));		
  		  }
		}
	  	  
		this.period = newPeriod;
		
		this.autoRefresh = newAutoRefresh;
		
		this.exclusiveControllerID = newExclusiveController;
		
		this.allowOthersToJoinStatus = newAllowToJoin;
		
	    this.inputMessage = newInputMessage;
	
	    this.currentUpdater = newCurrentUpdater;
		// set to 'started' status, so that we can now notify subscribers

		setStartStatus();
    }
    
    
    /**
     * Reads a fixed layout: version, monitorID, name, serviceID, receiverID, caller array, period,
     * controller, allowToJoin, autoRefresh, two further longs, current updater, then the embedded
     * input message. Reads are not wrapped in try, so a malformed message throws to whoever called
     * processMonitorNews. A message whose monitor, service or receiver ID does not match is
     * ignored before any state changes.
     */
    private void updateMonitorInfo(Message message) {
	
        //1st parameter: version
		long versionL = message.getParameterLong(0);
        long monitorIDL = message.getParameterLong(1);
		String monitorNameL = message.getParameterString(2);		
		long serviceIDL = message.getParameterLong(3);
		long receiverIDL = message.getParameterLong(4);
		long[] callerIDsL = message.getParameterLongArray(5);
	    
	 	int periodL = message.getParameterInt(6);
	 	long xControllerL = message.getParameterLong(7);
	 	boolean allowToJoinL = message.getParameterBoolean(8);
	 	boolean autoRefreshL = message.getParameterBoolean(9);
	 	message.getParameterLong(10);
	 	message.getParameterLong(11);
	 	long currentUpdaterL =message.getParameterLong(12);
	 	Message inputMessageL = MessageEmbedding.getEmbededMessage(message,13);

		//double check again
		if (monitorIDL != this.monitorID) return;
		if (serviceIDL != this.serviceID) return;
		if (receiverIDL != this.receiverID) return;
	    
	    internalUpdateMonitorInfo(
	    		monitorNameL,
				callerIDsL,
				periodL,
				autoRefreshL,			
				xControllerL,
				allowToJoinL,						
				inputMessageL,
				currentUpdaterL
			);
		

	    // Each listener first gets processMonitorInputMessage with the new current updater and
	    // then processMonitorInfo. Both run after the settings are replaced, so listeners read the
	    // updated values through this object.
	    for (int i =0; i <this.localSubscribers.size(); i++)
	    {
	    	MonitorListener subcriber = (MonitorListener)this.localSubscribers.elementAt(i);
	    	
	    	subcriber.processMonitorInputMessage(this,this.currentUpdater);
	    	subcriber.processMonitorInfo(this);
	    }

		//send back monitor info
			
    	sendConfirmInfo(versionL,monitorIDL,receiverIDL);
	   			
		
    }
    
	/**
	 * Returns without sending if the manager has no lab client, if no remote connection is known
	 * for the receiver (-1), or if there are no local device IDs. The confirmation carries
	 * monitorID, receiverID, the version being acknowledged and all local device IDs. It is
	 * encoded with the two monitor manager device IDs and tagged with monitorID.
	 */
	public static void sendConfirmInfo(long version, long monitorID, long receiverID)
	{
        p labClient = DeviceManager.getDeviceManager().getMonitorCallerManager().getLabClient();
        if (labClient == null) return;
        
        long remoteConnetionID = DeviceManager.getDeviceManager().getRemoteConnectionID(receiverID);
        if (remoteConnetionID == -1) return;

		try
		{
			long[] ids  = DeviceManager.getDeviceManager().getDeviceIDs();
			if  (ids  == null) return;
			if (ids.length == 0) return;
			
			Message info = MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_INFO_CONFIRM);
			info.addParameterLong(monitorID);
			info.addParameterLong(receiverID);
			info.addParameterLong(version);
			
			info.addParameterLongArray(ids);
			
            // The cast requires MessageFactory's output message to be an InternalMessage; a
            // ClassCastException would be caught and printed below.
            DataPacket dataPacket = RemoteServiceEncoder.encode(labClient.userID,remoteConnetionID,ServiceConstants.DEVICE_ID_MONITOR_RECEIVE_MANAGER,ServiceConstants.DEVICE_ID_MONITOR_CALL_MANAGER, ServiceConstants.SERVICE_ID_MONITOR_INFO_CONFIRM,(InternalMessage)info,Integer.MIN_VALUE,false,-1,-1,Long.MIN_VALUE,monitorID);
 		    
            if (dataPacket != null)
            labClient.sendDataPacket(dataPacket);
		}
		catch (Exception e)
		{
            System.out.println("Error in sendUpdateMonitorInfo by monitor receiver: "+e);
		}		
	}

	public synchronized void internalTerminate() {
		this.callerID = Long.MIN_VALUE;
		this.localSubscribers.removeAllElements();
	}
    
    
}
