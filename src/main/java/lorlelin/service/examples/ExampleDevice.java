/*
 * Acts both as a host and a caller of the square service. processService answers calls from other
 * devices and streams update messages to the caller's listener. startDemo runs a background thread
 * that waits briefly and then calls the same service on receiverID and then on receiverIDs.
 * Replies are printed, and any update messages they trigger come back through
 * processUpdateMessage. The public receiverID and receiverIDs fields must be set before that
 * thread reaches the calls, or each demo quietly skips itself.
 */
package lorlelin.service.examples;

import lorlelin.service.b.Message;

/**
 * This class shows a lorlelin device used as a service user and client.
 * 
 */
public class ExampleDevice implements Runnable, lorlelin.service.b.UpdateMessageListener, lorlelin.service.device.Device {
    
    private long deviceID = -1;
    /**
     * Used both as the service ID sent by the demo calls and as the only service ID processService
     * answers.
     */
    public static final int SERVICE_ID_SQUARE = 10;
    
    public static final int MESSAGE_ID_REQUEST_SQUARE = 20;
    public static final int MESSAGE_ID_RESPOND_SQUARE = 21;
    public static final int MESSAGE_ID_UPDATE_SQUARE = 22;
    
    
    /** Creates a new instance of ExampleDevice */
    public ExampleDevice(int deviceID) {
        this.deviceID = deviceID;
    }
    
    
    /**
     * If an update listener is given, first sends two update messages about 5 ms apart. Then, for
     * SERVICE_ID_SQUARE only, it returns an output message whose int is the square of int
     * parameter 0 (input 11 gives 121) for callers other than 102, followed by a text naming this
     * device. Any other service ID returns null.
     */
    public Message processService(long callerID, long serviceID, Message inputMessage, lorlelin.service.b.UpdateMessageListener updateMessageListener) {
        
        // host the service...
        
        System.out.println("######################## device process, callerID: " + callerID +"    receiverID: " + this.deviceID);
        
        // send updates to the caller
        if (updateMessageListener != null) {
            Message updateMsg = lorlelin.service.b.MessageFactory.createUpdateMessage(MESSAGE_ID_UPDATE_SQUARE);
            // Runs exactly twice, with i equal to 1 and then 2, so the caller receives two updates
            // before the reply.
            for (int i = 1; i <= 2; i ++) {
                // do independent calculation
                int work = 5;
                try {
                    Thread.currentThread().sleep(work);
                }
                catch (Exception e) {}
                // The same message object is reused, and parameter 0 is overwritten each round
                // rather than appended, so each update carries only its own counter.
                updateMsg.setParameterString("hello!!!: " + this.deviceID +" : " + i, 0);
                updateMessageListener.processUpdateMessage(updateMsg, this.deviceID);
            }
        }
        
        if (serviceID == this.SERVICE_ID_SQUARE) {
            int value = inputMessage.getParameterInt(0);
            Message out = lorlelin.service.b.MessageFactory.createOutputMessage(MESSAGE_ID_RESPOND_SQUARE);
            if (callerID == 102) {
                out.addParameterInt(232323);
            }
            else {
                out.addParameterInt(value * value);
            }
            out.addParameterString("output from: " + this.getDeviceID());
            return out;
        }
        
        return null;
    }
    
    
    /**
     * Starts the demo on a new thread so the caller is not blocked by the delay and the remote
     * calls.
     */
    public void startDemo() {
        Thread t = new Thread(this);
        t.start();
    }
    
    
    public void run() {
        try {
            // The 200 ms delay gives the owner time to set receiverID or receiverIDs. The
            // single-receiver demo then runs strictly before the multi-receiver one.
            Thread.currentThread().sleep(200);
            doDemoSingle();
            doDemoMultiple();
        }
        catch (Exception e) {
            System.out.println("Error in run thread: "  +e);
        }
        
    }
    
    
    
    
    /**
     * Only messages of type 3, the type printMessage labels as an update, are printed; all other
     * types are ignored.
     */
    public void processUpdateMessage(Message updateMessage, long senderDeviceID) {
        if (updateMessage.getMessageType() == 3) {
            System.out.println("Update Message to: " + this.deviceID+ "   from: " + senderDeviceID + "  message: " + updateMessage.getParameterString(0));
        }
    }
    
    
    /**
     * Does nothing while receiverID is still -1. Otherwise it sends 11 to one receiver, so a
     * device running this class's processService replies 121. A call error is printed and ends the
     * method before anything else is printed.
     */
    public void doDemoSingle() {
        
        // create the service message:
        
        if (this.receiverID == -1) return;
        Message inputMessage = lorlelin.service.b.MessageFactory.createInputMessage(SERVICE_ID_SQUARE);
        inputMessage.addParameterInt(11);
        lorlelin.service.b.Service pk = lorlelin.service.b.ServiceFactory.createService(this.deviceID, SERVICE_ID_SQUARE, inputMessage);
        pk.setUpdateMessageListener(this);
        
        // send messages to servers
        Message message;
        try {
            message = pk.call(this.receiverID);
        }
        catch (Exception e) {
            System.out.println("Error: " + e);
            return;
        }
        
        System.out.println("Service call completed: " + this.deviceID);
        
        // print received messages
        printMessage(message, this.deviceID);
    }
    
    
    /**
     * Same flow as doDemoSingle, but skipped when receiverIDs is null; it fans the call out to
     * every listed ID and prints one block per returned message.
     */
    public void doDemoMultiple() {
        
        if (this.receiverIDs == null) return;
        Message inputMessage = lorlelin.service.b.MessageFactory.createInputMessage(SERVICE_ID_SQUARE);
        inputMessage.addParameterInt(11);
        lorlelin.service.b.Service pk = lorlelin.service.b.ServiceFactory.createService(this.deviceID, SERVICE_ID_SQUARE, inputMessage);
        pk.setUpdateMessageListener(this);
        Message[] message;
        try {
            message = pk.call(this.receiverIDs);
        }
        catch (Exception e) {
            System.out.println("Error: " + e);
            return;
        }
        
        System.out.println("Service call completed: " + this.deviceID);
        
        // print received messages
        printMessage(message, this.deviceID);
    }
    
    
    
    /**
     * Both printMessage overloads are static synchronized and so share the class lock. Output
     * blocks from the demo threads of several ExampleDevice instances therefore do not interleave.
     */
    private static synchronized void printMessage(Message[] message, long deviceID) {
        for (int i = 0; i < message.length; i ++) {
            printMessage(message[i], deviceID);
        }
    }
    
    /**
     * Types 0 and 1 print int parameter 0, type 2 prints string parameter 0 as exception text, and
     * type 3 prints it as an update. Any other type prints only the header lines.
     */
    private static synchronized void printMessage(Message message, long deviceID) {
        System.out.println("m --------------: " + deviceID);
        System.out.println("type  : "+ message.getMessageType());
        System.out.println("msgID : "+ message.getMessageID());
        if (message.getMessageType() == 0) {
            System.out.println("value   : " + message.getParameterInt(0));
        }
        if (message.getMessageType() == 1) {
            System.out.println("value   : " + message.getParameterInt(0));
        }
        if (message.getMessageType() == 2) {
            System.out.println("Except  : " + message.getParameterString(0));
        }
        if (message.getMessageType() == 3) {
            System.out.println("Update : " + message.getParameterString(0));
        }
        System.out.println("m --------------");
        System.out.println("");
    }
    
    /**
     * A value of -1 for receiverID and null for receiverIDs act as "not configured", and
     * doDemoSingle and doDemoMultiple check for them to skip themselves.
     */
    public long receiverID = -1;
    public long[] receiverIDs = null;
    
    public long getDeviceID() {
        return deviceID;
    }

    /**
     * if a local property is internaly changed, the hosting servers must
     * inform the LORLELIN engine by calling preparePropertyUpdate(), commitPropertyUpdate()
     * and in error cancelPropertyUpdate() methods.
     */
    public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] changedProperties) throws Exception {
    }

    /**
     * Empty, so commit and cancel have no effect on this device.
     */
    public void commitPropertyUpdate() throws Exception {
    }

    public void cancelPropertyUpdate() throws Exception {
    }
    
}
