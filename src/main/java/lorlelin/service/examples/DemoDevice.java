/*
 * Provides a sample device that serves a squaring request and can also run a repeating client demo
 * against other devices. processService answers incoming calls: it first pushes three update
 * messages to any listener given, then squares the integer parameter when the service ID matches.
 * startDemo launches a thread whose run loop calls doDemoSingle and then doDemoMultiple. Each of
 * those builds an input message holding 11, calls through ServiceFactory and passes the replies to
 * the printMessage overloads. The public receiverID and receiverIDs fields choose which demo calls
 * happen, and their sentinel values switch a call off.
 */
package lorlelin.service.examples;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.service.device.DeviceProperty;
import lorlelin.service.device.Device;

public class DemoDevice implements Runnable, UpdateMessageListener, Device {

	/**
	 * Stays -1042 until setDeviceID is called. It becomes the caller ID of the demo services and
	 * the sender ID passed with update messages.
	 */
	private long deviceID = -(1042);
	
	// 10 : (10 - 20) for square service
	public final static int SERVICE_ID_SQUARE = 10; 
	
	public final static int MESSAGE_ID_REQUEST_SQUARE = 20; 
	public final static int MESSAGE_ID_RESPOND_SQUARE = 21; 
	
	// for update messages
	public final static int MESSAGE_ID_UPDATE_SQUARE = 22;
	
	
	/**
	 * -1 means no single target, so doDemoSingle returns at once.
	 */
	public long receiverID = -(1);
	/**
	 * null means no group target, so doDemoMultiple returns at once.
	 */
	public long[] receiverIDs = null;

	public DemoDevice() {
	}

	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}

	public Message processService(long callerID, long serviceID,
			Message inputMessage, UpdateMessageListener updateMessageListener) {
		

		
		System.out.println("# PPP # device process, callerID: " + callerID + "    receiverID: " + deviceID);
	
		if (updateMessageListener != null) {
			// One message object is reused: each pass overwrites string parameter 0 before handing
			// it on, so the listener sees texts ending in 1, 2 and 3 in that order.
			Message updateMesage = MessageFactory.createUpdateMessage(MESSAGE_ID_UPDATE_SQUARE);
			// test updates
			for (int i = 1;  i <= 3; i++) {
				updateMesage.setParameterString("hello!!!: " + deviceID + " : " + i, 0);
				updateMessageListener.processUpdateMessage(updateMesage, deviceID);	
			}
		}
		
		 if(serviceID == SERVICE_ID_SQUARE) {
			 
			 // Example: an input of 11 on device 1011 gives 121 in the int slot and "output >> 121
			 // from >> 1011" in the string slot. Inputs above 46340 in magnitude overflow int and
			 // wrap.
			 int val = inputMessage.getParameterInt(0);
			 
			 Message outputMessage = MessageFactory.createOutputMessage(MESSAGE_ID_RESPOND_SQUARE);
			 
			 if (callerID == 102)
				 outputMessage.addParameterInt(232323);
			 
			 else
				 outputMessage.addParameterInt(val * val);
			 
			 outputMessage.addParameterString("output >> " + (val * val) + " from >> " + getDeviceID());
			 
			 return outputMessage;
			 
		 }
		
		// Any service ID other than SERVICE_ID_SQUARE yields null.
		return null;
		
	}
	
	public void startDemo() {
		
		Thread thisThread = new Thread(this);
		
		thisThread.start();

		
	}
	
	public void run() {
		
		// Each pass catches its own exceptions, so a failing call only logs an error and the loop
		// moves on to the next pass.
		for (int i = 0; i < 100000; i++) {
			try {
				
				System.out.println("Run Demo 10: " + i);
				
				doDemoSingle();
				doDemoMultiple();
					
				System.out.println("Run Demo 100: " + i);
				
				System.out.println("");
				
				Thread.currentThread();
				Thread.sleep(5);
				
			} catch (Exception e) {
				
				System.out.println("Error in run thread: " + e);
				
			}
			
		}
		
	}
	
	public void processUpdateMessage(Message message, long receiverDeviceID) {
		
		// 3: update message
		if (message.getMessageType() == 3)
			System.out.println("Update Message to: " + deviceID + "   from: " + receiverDeviceID + "  message: " + message.getParameterString(0));
		
	}

	public void doDemoSingle() {

		if (receiverID == -(1))
			return;
		
		Message inputMessage = MessageFactory.createInputMessage(SERVICE_ID_SQUARE);
		
		// add the squar number as input
		inputMessage.addParameterInt(11);
		
		// create a new service from a certain device 
		Service service = ServiceFactory.createService(deviceID, SERVICE_ID_SQUARE, inputMessage);
		
		Message outputMessage;
		
		
			try {
				
				// The timing covers only service.call; printing happens after the clock is read.
				long startTime = System.currentTimeMillis();
				// do a real call, to a certain receiver 
				outputMessage = service.call(receiverID);
				
				System.out.println("Service call completed: " + deviceID + " : " + (System.currentTimeMillis() - startTime) + " ms");
				
			} catch (Exception e) {
				System.out.println("Error: " + e);
				// Returning here keeps printMessage from running when the call failed.
				return;
			}
			
		
			
			printMessage(outputMessage, receiverID);
		
	}
	
	public void doDemoMultiple() {
		
		if (receiverIDs == null)
			return;
		
		Message inputMessage = MessageFactory.createInputMessage(SERVICE_ID_SQUARE);
		
		// add the squar number as input
		inputMessage.addParameterInt(11);
		
		// create a new service from a certain device 
		Service service = ServiceFactory.createService(deviceID, SERVICE_ID_SQUARE, inputMessage);
		
		Message[] outputMessages;
		long sTime;
		
		
			try {
				
				sTime = System.currentTimeMillis();

				// do a real call, to the receivers 
				outputMessages = service.call(receiverIDs);
				
				sTime = System.currentTimeMillis() - sTime;
				
			} catch (Exception e) {
				System.out.println("Error: " + e);
				return;
			}
			
		

	 		// Replies are printed before the timing line. Each one is paired with the receiver ID
	 		// at the same index.
	 		printMessage(outputMessages, receiverIDs);
	 		
	 		System.out.println("Service call completed: " + deviceID + " : " + (sTime) + " ms");
		
	}
	
	/**
	 * Being static synchronized, this locks on the class, so message blocks printed from different
	 * threads do not interleave. receiverIDs must be at least as long as message.
	 */
	public static synchronized void printMessage(Message[] message, long[] receiverIDs) {
		
		
		for (int i = 0; i < message.length; i++) {
			printMessage(message[i], receiverIDs[i]);
		}
	}
	
	// message types: 0 value, 1 image, 2 remote exception, 3 update
	public static synchronized void printMessage(Message message, long receiverID) {

	 		System.out.println("m --------------: " + receiverID);
		        System.out.println("type  : " + message.getMessageType());
		        System.out.println("msgID : " + message.getMessageID());
		      
		       if ( message.getMessageType() == 0)
		            System.out.println("value   : " + message.getParameterInt(0));
		       
		       // Type 1 messages are printed from string parameter 1; the other types use
		       // parameter 0.
		       if ( message.getMessageType() == 1)
		            System.out.println("value  : " + message.getParameterString(1));
		
		       if ( message.getMessageType() == 2)
		            System.out.println("Except  : " + message.getParameterString(0));
		       
		       if ( message.getMessageType() == 3)
		            System.out.println("Update : " + message.getParameterString(0));
 
		    System.out.println("m --------------");    
		    System.out.println("");         
		
	}

	
	// access methods

	public long getDeviceID() {
		return deviceID;
	}

	/**
	 * Accepts any property update without checking or keeping it; commit and cancel have no effect
	 * either.
	 */
	public void preparePropertyUpdate(DeviceProperty[] updatedProperties)
			throws Exception {

		
	}
	
	public void commitPropertyUpdate() throws Exception {
			
		
	}
	
	public void cancelPropertyUpdate() throws Exception {
		
	}
	
	
}
