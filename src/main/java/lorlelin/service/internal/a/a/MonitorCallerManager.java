/*
 * Keeps the list of monitor callers and routes incoming monitor messages to them. Messages handed
 * to receiveMonitorMessage go into an object dispenser, which hands them back to getObject.
 * getObject sends stop, info and data messages to the matching MonitorCaller, creating or removing
 * callers and notifying the listener. When data arrives for a monitor with no usable caller, a
 * remove-subscriber service is queued, and a worker thread running run drains that queue one call
 * at a time. The caller list and the queue are guarded by this object's lock, and init must run
 * first.
 */
package lorlelin.service.internal.a.a;

import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.service.internal.engine.ReceiveRegistree;
import lorlelin.service.internal.engine.CallRunner;
import lorlelin.service.internal.ServiceConstants;

  public class MonitorCallerManager 
  implements Runnable, lorlelin.util.objectdispenser.ObjectDispenserListener
{
  //monitor caller
  private Vector monitorCallers = null;
  private p labClient = null;

  //services queued to be called by the worker thread.
  private Vector servicesToCall = new Vector(5,5);
  /**
   * Runs parallel to servicesToCall: entry i holds the receiver IDs for service i, so the two
   * vectors are always added to and removed from together.
   */
  private Vector servicesToCallReceiverIDs = new Vector(5,5);
  /**
   * True while run is draining the queue; receiveMonitorData reads it to decide whether to start a
   * new worker thread.
   */
  private boolean isRunning = false;

	private lorlelin.service.a.MonitorManagerListener monitorManagerListener = null;

	private lorlelin.util.objectdispenser.ObjectDispenser objectDispenser = null;
		
  /**
   * Must be called before any other method, since monitorCallers stays null until then. It also
   * registers this object as the dispenser's listener so that queued messages reach getObject.
   */
  public void init()  
	{
	  monitorCallers = new Vector(5, 5);
		objectDispenser = new lorlelin.util.objectdispenser.ObjectDispenser(
								"GENERAL_SERVICE_THREAD_POOL_M100");  
  	objectDispenser.addListener(this);	  
	}

	public synchronized void setMonitorManagerListener(lorlelin.service.a.MonitorManagerListener monitorManagerListener)
	{
		this.monitorManagerListener = monitorManagerListener;
	}	

	private synchronized void informMonitorManagerListener(long receiverDeviceID)
	{
		if(monitorManagerListener != null)
			monitorManagerListener.monitorUpdates(receiverDeviceID);
	}
		  
  /**
   * Returns null rather than an empty array when no caller has the given receiver ID, so callers
   * must check for it.
   */
  public synchronized lorlelin.service.a.Monitor[] getMonitors(long receiverDeviceID)
  {
    Vector vector = new Vector();
    
    for(int i=0; i<monitorCallers.size(); i++)
    {
      if(((lorlelin.service.a.Monitor)monitorCallers.elementAt(i)).getReceiverID() == receiverDeviceID)
        vector.addElement(monitorCallers.elementAt(i));
    }
    
    if(vector.size() == 0)
      return null;
    
    lorlelin.service.a.Monitor[] monitors = new lorlelin.service.a.Monitor[vector.size()];
    for(int i=0; i<vector.size(); i++)
      monitors[i] = (lorlelin.service.a.Monitor)vector.elementAt(i);
    
    return monitors;
  }	
  
 public void getObject(Object object)
	{
	  // The cast assumes only ReceiveRegistree objects are queued, which receiveMonitorMessage
	  // ensures.
	  ReceiveRegistree serviceMessage = (ReceiveRegistree)object;			
		
    //for systematically terminate
    if(serviceMessage.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_STOP)
    {
      Message receiveServiceMessage = serviceMessage.getMessage();
      if(receiveServiceMessage.getMessageID() == ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_STOP)      
      {
      	// In a stop message, parameter 0 is the instance ID, 1 the monitor ID and 2 the caller
      	// device ID.
      	long callerDeviceID = receiveServiceMessage.getParameterLong(2);      	       
        long monitorID = receiveServiceMessage.getParameterLong(1);
        
        long instanceID = receiveServiceMessage.getParameterLong(0);
					
				MonitorCaller monitorCaller = 
        				getMonitorCaller(callerDeviceID, monitorID);

        if(monitorCaller != null)
        {          
        	monitorCaller.internalTerminate();
        	removeMonitorCaller(monitorCaller);
					informMonitorManagerListener(callerDeviceID);
        }
        
        // The confirmation is sent even when no matching caller was found, so the stopping side
        // always gets an answer.
        MonitorCaller.sendConfirmInfo(
								instanceID,
                monitorID, 
                callerDeviceID);
      }
		}

    //monitor info
		if(serviceMessage.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_INFO)    
    {
  		receiveMonitorInfo(
  		        serviceMessage.getCallerID(),
              serviceMessage.getServiceID(),
              serviceMessage.getMessage());
		}
    //local monitor data
		else
    if((serviceMessage.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_DATA))
    {
  		receiveMonitorData(
  		        serviceMessage.getCallerID(),
              serviceMessage.getServiceID(),
              serviceMessage.getMessage());
		}
	}

  
  
  public void receiveMonitorMessage(ReceiveRegistree serviceMessage)
  {
    objectDispenser.addObject(serviceMessage);
  }
  
  public synchronized p getLabClient()
  {
    return labClient;
  }

  public synchronized void setLabClient(p labClient)
  {
    this.labClient = labClient;
  }
  
  /**
   * Finds the caller by receiver ID (parameter 4) and monitor ID (parameter 1), then falls back to
   * creator device (parameter 10) and request ID (parameter 11), and creates a new caller only if
   * both lookups fail.
   */
  public  void receiveMonitorInfo(
               long receiverID, 
							 long monitorServiceID, 
							 Message serviceMessage)
  {
		//here we can see how everything gets started and 
		//tell where everything start.
		long monitorID = serviceMessage.getParameterLong(1);

		long serviceID = serviceMessage.getParameterLong(3);

		long monitorCallerID = serviceMessage.getParameterLong(4);

		long creatorDeviceID = serviceMessage.getParameterLong(10);

		long monitorRequestID = serviceMessage.getParameterLong(11);

		MonitorCaller monitorCaller = 
          getMonitorCaller(monitorCallerID, monitorID);	
				
		// The first lookup failed. The monitor may have been requested here before its monitor ID
		// was known, so the caller is looked up by creator and request ID and then given the ID
		// that was just assigned.
		if(monitorCaller == null)
		{
			///search for another monitorcaller.
			monitorCaller = getMonitorCreator(creatorDeviceID, monitorRequestID);
			if(monitorCaller != null)
			{		
				monitorCaller.setMonitorID(monitorID);
	      monitorCaller.processMonitorNews(monitorServiceID, serviceMessage);
				informMonitorManagerListener(monitorCallerID);				
			}else
			{
				// this is a new caller. we need to add this to the list.
				try{				
					// No caller exists yet, so one is built keyed by receiver and monitor ID; any
					// exception is only logged and the message is dropped.
					monitorCaller = new MonitorCaller();
					monitorCaller.setMonitorID(monitorID);
	        monitorCaller.setReceiverID(monitorCallerID);
	        monitorCaller.setServiceID(serviceID);
	        monitorCaller.processMonitorNews(monitorServiceID, serviceMessage);
                                                      
				  addMonitorCaller(monitorCaller);
				  informMonitorManagerListener(monitorCallerID);
				}catch(Exception e)
				{
				  System.out.println("Error in creatng a monitor from monitor caller manager " 
							+ "12211" + ": " + e);
				}														
			}
		}else
		{		
	    monitorCaller.processMonitorNews(monitorServiceID, serviceMessage);
			informMonitorManagerListener(monitorCallerID);
		}
  }

  /**
   * Matches on caller ID and monitor request ID, not on receiver and monitor ID; the second
   * parameter is compared with getMonitorRequestID.
   */
  private synchronized MonitorCaller getMonitorCreator( 
								long callerID, 
								long monitorID)
  {
		  for(int i=0; i<monitorCallers.size(); i++)
	    {
	      if(((MonitorCaller)monitorCallers.elementAt(i))
	                 .getCallerID() == callerID) 
				{
					if(((MonitorCaller)monitorCallers.elementAt(i))
	                 .getMonitorRequestID() == monitorID) 
	        return (MonitorCaller)monitorCallers.elementAt(i);
				}
	    }
    return null;
	}
  
  public  void receiveMonitorData(
               long receiverDeviceID, 
							 long serviceID, 
								Message serviceMessage)
  {
    // here we should first check if the monitor
    // still exists. 

    MonitorCaller monitorCaller =
        getMonitorCaller(receiverDeviceID,
			          serviceMessage.getParameterLong(0));
                
    // The data is for a monitor that nobody here consumes: there is no caller, the caller ID is
    // Long.MIN_VALUE, or there are zero local subscribers. The sender is asked to remove this
    // subscriber instead.
    if(monitorCaller == null || monitorCaller.getCallerID() == Long.MIN_VALUE ||
												monitorCaller.getLocalSubscriberCount() == 0)
    {
      long[] callerIDs = 
      		lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getDeviceIDs();
      if(callerIDs != null)
      {
        Service serviceToCall = 
             MonitorCaller.createRemoveSubscriberService(
                  serviceMessage.getParameterLong(0),
                  receiverDeviceID,
                  callerIDs);
    
        if(serviceToCall != null)
        {
        	long[] receiverIDs = new long[1];
        	receiverIDs[0] = receiverDeviceID;
        	// Queued with a single receiver, the device that sent the data. A worker is started
        	// only when none is running; a running worker picks up this entry from the shared
        	// queue.
        	this.addServiceToCall(serviceToCall, 
									receiverIDs);
          
          if(this.getIsRunning() == false)        
          {
            (new Thread( this, "MonitorCallerManager")).start();
          }
        }
      }
    }
    else
    {
      monitorCaller.processMonitorNews(serviceID, serviceMessage);
    }
  }

  
  public synchronized boolean getIsRunning()
  {
  	return isRunning;
  }
  
  public synchronized void setIsRunning(boolean isRunning)
  {
    this.isRunning = isRunning;
  }
  
  public synchronized void addServiceToCall(Service serviceToCall, long[] receiverIDs)
  {
    servicesToCall.addElement(serviceToCall);
		servicesToCallReceiverIDs.addElement(receiverIDs);
	}

  
  /**
   * Peeks at the head without removing it, because run removes the entry only after its call
   * finishes. Returns null on an empty queue, which ends the loop in run.
   */
  public synchronized ServiceToCall getNextServiceToCall()
  {
    if(servicesToCall.size() == 0)
      return null;
      
    ServiceToCall monitorService = new ServiceToCall();
    monitorService.service = (Service)servicesToCall.elementAt(0);
		monitorService.receiveIDs = (long[])servicesToCallReceiverIDs.elementAt(0);
    return monitorService;      
  }

  public synchronized void removeServiceToCall(
      Service serviceToCall)
  {
    // Matches by hashCode and removes only the first match, together with the receiver IDs at the
    // same index.
    for(int i=0; i<servicesToCall.size(); i++)
    {   
      if(((Service)servicesToCall.elementAt(i))
          .hashCode() ==  serviceToCall.hashCode())
      { 
        servicesToCall.removeElementAt(i);
				servicesToCallReceiverIDs.removeElementAt(i);
        return;        
      }
    }
  }
  
  public void run()
  {
    System.out.println("RUN Start ----------------------------- 10");  
    // Set under the lock before the first fetch, so receiveMonitorData sees a running worker and
    // does not start a second one for the same entries.
    setIsRunning(true);

    ServiceToCall monitorService;
    monitorService = getNextServiceToCall();

    while(monitorService != null)
    {    
      try{
        CallRunner serviceCaller = new  
                      CallRunner();
        // Blocks on the call with a limit of 15000 passed to CallRunner. An exception is logged
        // and the entry is still removed below, so failed calls are not retried.
        serviceCaller.call(
              monitorService.service, 
              monitorService.receiveIDs, 
              15000);
        // Pauses 100 ms between successive calls.
        Thread.currentThread().sleep(100);
      }catch(Exception e)
      {
        System.out.println("Error in runing service to call: " + e);            
      }
     
      removeServiceToCall(
          monitorService.service);
            
      monitorService = getNextServiceToCall();
    }

    // Cleared once the queue is found empty, so the next queued service starts a fresh thread.
    setIsRunning(false);
    
    System.out.println("RUN Start ----------------------------- 20");  
  }

  
  /**
   * Duplicates are detected by hashCode, so a second caller with an equal hash is ignored.
   */
  public synchronized void addMonitorCaller(MonitorCaller monitorCaller)
  {
    //skip if monitorCaller already exists.
		for(int i=0; i<monitorCallers.size(); i++)
    {
      if(((MonitorCaller)monitorCallers.elementAt(i)).hashCode() == 
				monitorCaller.hashCode()) 
         return;
    }

    monitorCallers.addElement(monitorCaller);
  }

  public synchronized void removeMonitorCaller(MonitorCaller monitorCaller)
  {
    for(int i=0; i<monitorCallers.size(); i++)
    {
      if(((MonitorCaller)monitorCallers.elementAt(i)).hashCode() == 
				monitorCaller.hashCode()) 
        monitorCallers.removeElementAt(i);
    }
  }

  /**
   * Returns the first caller whose receiver ID and monitor ID both match, or null.
   */
  private synchronized MonitorCaller getMonitorCaller( 
											long receiverID, 
											long monitorID)
  {
      for(int i=0; i<monitorCallers.size(); i++)
      {
        if(((MonitorCaller)monitorCallers.elementAt(i))
                   .getReceiverID() == receiverID) 
				{
					if(((MonitorCaller)monitorCallers.elementAt(i))
	                    .getMonitorID() == monitorID) 
          return (MonitorCaller)monitorCallers.elementAt(i);
				}
      }
    return null;
  }
  
  /**
   * Uses the same match as getMonitorCaller but returns the position, or -1 when nothing matches.
   */
  private synchronized int getMonitorCallerIndex(
                long receiverID, 
							  long monitorID)
  {
      for(int i=0; i<monitorCallers.size(); i++)
      {
        if(((MonitorCaller)monitorCallers.elementAt(i))
                   .getReceiverID() == receiverID) 
			  {
				  if(((MonitorCaller)monitorCallers.elementAt(i))
	                     .getMonitorID() == monitorID) 
          	return i;
				}
      }
      return -1;
  }
}
