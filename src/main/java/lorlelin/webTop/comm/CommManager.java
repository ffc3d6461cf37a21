/*
 * Serves as the single service Device and passes work down a chain of handlers. getCommManager
 * lazily creates the one instance after starting DeviceRegistry, then initializes the optional
 * InternalCallProcessor, so setInternalCallProcessor must be called first for that processor to be
 * set up there. processService offers each call to the internal processor, then DeviceCommManager,
 * then ClientCommManager, and returns the first non-null result. setDeviceID,
 * refreshConnectionStatus and terminate push the same value or action to both managers.
 */
package lorlelin.webTop.comm;

import java.security.SecureRandom;

import lorlelin.communication.client.p;
import lorlelin.communication.server.ServerLocal;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.webTop.client.PropertyInterfaceHolder;

public class CommManager implements lorlelin.service.device.Device {

    private long internalDeviceID = -1;

    private static CommManager commManager = null;
    /**
     * Static and shared by every CommManager; when null, the first stage of processService is
     * skipped.
     */
    private static lorlelin.webTop.comm.a.InternalCallProcessor internalCallProcessor = null;
    
    // Use getCommManager()
    public CommManager() {
        // Runs on every construction; calling this constructor directly also skips the
        // DeviceRegistry.start and processor initialization done in getCommManager.
        loadCommunicationMode();
    }
    
    public static CommManager getCommManager() {
        // The instance is kept after terminate, so later calls return the same terminated object.
        if (commManager == null) {
            lorlelin.service.device.DeviceRegistry.start();
            commManager = new CommManager();
            if (internalCallProcessor != null)
                internalCallProcessor.initializeInternalCallProcessor();
        }
        return commManager;
    }
    
    public static void setInternalCallProcessor(lorlelin.webTop.comm.a.InternalCallProcessor internalCallProcessor) {
        CommManager.internalCallProcessor = internalCallProcessor;
    }
    
    public static DeviceCommManager getDeviceCommManager() {
        return DeviceCommManager.getDeviceCommManager();
    }
    
    public static ClientCommManager getClientCommManager() {
        return ClientCommManager.getClientCommManager();
    }
    
    public void terminate() {
        // Shutdown order is: internal processor, device and client managers, then OasisChannel.
        if (internalCallProcessor != null) internalCallProcessor.terminateInternalCallProcessor();
        
        DeviceCommManager.getDeviceCommManager().terminate();
        ClientCommManager.getClientCommManager().terminate();

        lorlelin.communication.oasis.client.a.OasisChannel.terminate();
    }
    
    public void setPrimaryConnection(p labClient) {
        // Communication starts before the connection is registered with DeviceRegistry and before
        // the local auth info is updated.
        labClient.startCommunication();
        lorlelin.service.device.DeviceRegistry.getDeviceRegistry().setLabClient(labClient);
        // The last argument is a fresh random int from 0 to Integer.MAX_VALUE - 1 on each call.
        ServerLocal.get().updateLocalConnectionAuthInfo(labClient.userID, labClient.keyID, new SecureRandom().nextInt(Integer.MAX_VALUE));
        lorlelin.service.internal.engine.a.P2PRouteMonitor.get();
    }
    
    /**
     * The same ID reaches the registry, both managers and OasisChannel, which keeps them consistent.
     */
    public void setDeviceID(long deviceID) {
        this.internalDeviceID = deviceID;
        // internalDeviceID is set first, so getDeviceID already returns the new value when
        // DeviceRegistry receives this object.
        lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addDevice(this);
        
        DeviceCommManager.getDeviceCommManager().setDeviceID(deviceID);
        ClientCommManager.getClientCommManager().setDeviceID(deviceID);
        
        lorlelin.communication.oasis.client.a.OasisChannel.initialize(deviceID);
    }
    
    public long getDeviceID() {
        return this.internalDeviceID;
    }
    
    public lorlelin.service.b.Message processService(long callerID, long serviceID, lorlelin.service.b.Message inputMessage, lorlelin.service.b.UpdateMessageListener updateMessageListener) {
        
        lorlelin.service.b.Message result = null;
        
        if (internalCallProcessor != null) {
            // A non-null result here returns at once, so the later stages never see the call.
            result = internalCallProcessor.processService(callerID, serviceID, inputMessage, updateMessageListener);
        }
        
        if (result != null) {
            // The RECV_SV1 to RECV_SV4 tags in the debug log record which stage answered, with 4
            // meaning none did.
            if (lorlelin.communication.CommunicationChannel.debug)
                CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " RECV_SV1: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: " + internalCallProcessor.getClass().getName());
            return result;
        }
        
        result = DeviceCommManager.getDeviceCommManager().processService(callerID, serviceID, inputMessage, updateMessageListener);
        if (result != null) {
            if (lorlelin.communication.CommunicationChannel.debug)
                CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " RECV_SV2: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: DeviceCommManager");
            return result;
        }
        
        result = ClientCommManager.getClientCommManager().processService(callerID, serviceID, inputMessage, updateMessageListener);
        if (result != null) {
            if (lorlelin.communication.CommunicationChannel.debug)
                CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " RECV_SV3: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: ClientCommManager");
            return result;
        }
        
        if (lorlelin.communication.CommunicationChannel.debug)
            CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " RECV_SV4: " + callerID + ", svcID: " + serviceID + ", msgID: " + inputMessage.getMessageID() + ", dev: NULL");
        
        // Null means no stage handled the service.
        return null;
    }
    
    public void refreshConnectionStatus() {
        // Read once so both managers receive the same status.
        boolean status = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getConnectionStatus();
        DeviceCommManager.getDeviceCommManager().refreshConnectionStatus(status);
        ClientCommManager.getClientCommManager().refreshConnectionStatus(status);
    }
    
    /**
     * These three are no-ops, so property updates are never rejected.
     */
    public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] updatedProperties) throws Exception { }
    public void commitPropertyUpdate() throws Exception { }
    public void cancelPropertyUpdate() throws Exception { }

    public static void loadCommunicationMode() {
        try {
            lorlelin.webTop.client.PropertyInterface propertyInterface = PropertyInterfaceHolder.getPropertyInterface();
            // -1 comes back when the property is absent; it falls outside 0 to 3 and leaves
            // p.communicationMode as it was, and a value such as 5 is ignored the same way.
            int communicationMode = propertyInterface.getIntValue("communicationMode", -1);
            System.out.println("loadCommunicationMode loadCommunicationMode: " + communicationMode);
            if ((communicationMode == 0)
                    || (communicationMode == 1)
                    || (communicationMode == 2)
                    || (communicationMode == 3)) {
                p.communicationMode = communicationMode;
            }
        } catch (Throwable e) {
            // Any failure while reading the property is printed and swallowed, so construction
            // continues.
            System.out.println("Error in loading CommunicationMode: " + e);
        }
    }

}
