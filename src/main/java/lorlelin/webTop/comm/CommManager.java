package lorlelin.webTop.comm;

import java.security.SecureRandom;

import lorlelin.communication.client.p;
import lorlelin.communication.server.ServerLocal;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.webTop.client.b_2;

/**
 * A process-wide instance is meant to be obtained through getCommManager.
 */
public class CommManager implements lorlelin.service.device.b {

    private long internalDeviceID = -1;

    private static CommManager commManager = null;
    private static lorlelin.webTop.comm.a.c internalCallProcessor = null;
    
    // Use getCommManager()
    public CommManager() {
        loadCommunicationMode();
    }
    
    /**
     * The internal call processor is initialized only if setInternalCallProcessor ran before this
     * first call. The device service starts before the instance is built.
     */
    public static CommManager getCommManager() {
        if (commManager == null) {
            lorlelin.service.device.c.start();
            commManager = new CommManager();
            if (internalCallProcessor != null)
                internalCallProcessor.initializeInternalCallProcessor();
        }
        return commManager;
    }
    
    public static void setInternalCallProcessor(lorlelin.webTop.comm.a.c internalCallProcessor) {
        CommManager.internalCallProcessor = internalCallProcessor;
    }
    
    public static l getDeviceCommManager() {
        return l.getDeviceCommManager();
    }
    
    public static g getClientCommManager() {
        return g.getClientCommManager();
    }
    
    public void terminate() {
        // Shutdown order is: internal processor, device and client managers, then a_2.
        if (internalCallProcessor != null) internalCallProcessor.terminateInternalCallProcessor();
        
        l.getDeviceCommManager().terminate();
        g.getClientCommManager().terminate();

        lorlelin.communication.oasis.client.a.a_2.terminate();
    }
    
    public void setPrimaryConnection(p labClient) {
        // Communication starts before the client is handed to the device registry.
        labClient.startCommunication();
        lorlelin.service.device.c.getDeviceRegistry().setLabClient(labClient);
        // The random value lies in [0, Integer.MAX_VALUE), so it is never negative.
        ServerLocal.get().updateLocalConnectionAuthInfo(labClient.userID, labClient.keyID, new SecureRandom().nextInt(Integer.MAX_VALUE));
        lorlelin.service.internal.engine.a.a_2.get();
    }
    
    /**
     * The same ID reaches the registry, both managers and a_2, which keeps them consistent.
     */
    public void setDeviceID(long deviceID) {
        this.internalDeviceID = deviceID;
        lorlelin.service.device.c.getDeviceRegistry().addDevice(this);
        
        l.getDeviceCommManager().setDeviceID(deviceID);
        g.getClientCommManager().setDeviceID(deviceID);
        
        lorlelin.communication.oasis.client.a.a_2.initialize(deviceID);
    }
    
    public long getDeviceID() {
        return this.internalDeviceID;
    }
    
    /**
     * The first non-null result wins: internal processor, then device manager, then client
     * manager. The method returns null when none answers. The RECV_SV1 to SV4 tags in the debug
     * log record which handler answered.
     */
    public lorlelin.service.b.h processService(long callerID, long serviceID, lorlelin.service.b.h inputMessage, lorlelin.service.b.d updateMessageListener) {
        
        lorlelin.service.b.h result = null;
        
        if (internalCallProcessor != null) {
            result = internalCallProcessor.processService(callerID, serviceID, inputMessage, updateMessageListener);
        }
        
        if (result != null) {
            if (lorlelin.communication.a_2.debug)
                CentralLog.get(lorlelin.communication.a_2.debugLog).addMessageWithTimeStamp(lorlelin.communication.a_2.getTimeStamp() + " RECV_SV1: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: " + internalCallProcessor.getClass().getName());
            return result;
        }
        
        result = l.getDeviceCommManager().processService(callerID, serviceID, inputMessage, updateMessageListener);
        if (result != null) {
            if (lorlelin.communication.a_2.debug)
                CentralLog.get(lorlelin.communication.a_2.debugLog).addMessageWithTimeStamp(lorlelin.communication.a_2.getTimeStamp() + " RECV_SV2: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: DeviceCommManager");
            return result;
        }
        
        result = g.getClientCommManager().processService(callerID, serviceID, inputMessage, updateMessageListener);
        if (result != null) {
            if (lorlelin.communication.a_2.debug)
                CentralLog.get(lorlelin.communication.a_2.debugLog).addMessageWithTimeStamp(lorlelin.communication.a_2.getTimeStamp() + " RECV_SV3: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: ClientCommManager");
            return result;
        }
        
        if (lorlelin.communication.a_2.debug)
            CentralLog.get(lorlelin.communication.a_2.debugLog).addMessageWithTimeStamp(lorlelin.communication.a_2.getTimeStamp() + " RECV_SV4: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: NULL");
        
        return null;
    }
    
    public void refreshConnectionStatus() {
        boolean status = lorlelin.service.internal.engine.a_2.getDeviceManager().getConnectionStatus();
        l.getDeviceCommManager().refreshConnectionStatus(status);
        g.getClientCommManager().refreshConnectionStatus(status);
    }
    
    /**
     * Property updates are accepted and ignored.
     */
    public void preparePropertyUpdate(lorlelin.service.device.a_2[] updatedProperties) throws Exception { }
    public void commitPropertyUpdate() throws Exception { }
    public void cancelPropertyUpdate() throws Exception { }

    public static void loadCommunicationMode() {
        try {
            lorlelin.webTop.client.i propertyInterface = b_2.getPropertyInterface();
            // Only modes 0 to 3 are applied. An absent property (-1) or any other value leaves
            // p.communicationMode unchanged; for example, 7 is ignored. Any failure is logged and
            // swallowed.
            int communicationMode = propertyInterface.getIntValue("communicationMode", -1);
            System.out.println("loadCommunicationMode loadCommunicationMode: " + communicationMode);
            if ((communicationMode == 0)
                    || (communicationMode == 1)
                    || (communicationMode == 2)
                    || (communicationMode == 3)) {
                p.communicationMode = communicationMode;
            }
        } catch (Throwable e) {
            System.out.println("Error in loading CommunicationMode: " + e);
        }
    }

}
