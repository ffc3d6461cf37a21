package lorlelin.service.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.communication.server.localdiscovery.LocalDiscoveryManager;
import lorlelin.service.internal.engine.ConnectionVerifier;
import lorlelin.service.internal.engine.ConnectionProvider;
import lorlelin.util.ThreadUtil;

/**
 * Single registry that passes device and connection calls to the device manager. It keeps the
 * latest remote device connection info by listening to its own distribution.
 */
public class DeviceRegistry implements RemoteDeviceConnectionListener, lorlelin.util.objectdispenser.ObjectDispenserListener
{
    // fields for remote device connection info handling
    private lorlelin.util.objectdispenser.ObjectDispenser objectDispenser_M = null;
    private Vector remoteConnectionListeners_M = null;
    private RemoteDeviceConnectionInfo[] remoteDeviceConnectionInfo_M = null;        // remoteDeviceConnectionInfo data access is synchronized on this registry
    private long rdcInfoUpdateTimestamp_M= -1; 
    
    // fields for primary/can-id redundancy
    private int primaryCanID_M = -2147471336; 
        // default value for primary can id (when no labclient being set for whatever reason).
        // This is to ensure that if a primary canId is not set all other devices that
        // reported to this registry are marked as secondaries.
     
    private static DeviceRegistry deviceRegistry = null;
    
    /**
     * Creates the registry only once; later calls keep the existing instance until stop() clears
     * it.
     */
    public static void start() 
    { 
        // make sure the device manager exists before the registry is created
        lorlelin.service.internal.engine.DeviceManager.getDeviceManager();
        
        if (deviceRegistry == null)
        {
            deviceRegistry = new DeviceRegistry();
            deviceRegistry.init();
        }
    }
    
    
    /**
     * Null before start() and after stop().
     */
    public static DeviceRegistry getDeviceRegistry()
    {
        return deviceRegistry;
    }
    
    /**
     * Register a connection verifier with the device manager, null removes it
     */
    public void setConnectionVerifier(ConnectionProvider connectionVerifierChecker) {
	if (connectionVerifierChecker != null)
		lorlelin.service.internal.engine.DeviceManager.getDeviceManager().setConnectionVerifier(new ConnectionVerifier(connectionVerifierChecker));
	else
		lorlelin.service.internal.engine.DeviceManager.getDeviceManager().setConnectionVerifier(null);
    }

    /**
     * Check whether a lab client is already connected
     */
    public boolean isConnectionExist(p labClient) {
	return lorlelin.service.internal.engine.DeviceManager.getDeviceManager().isConnectionExist(labClient);
    }
    
    public void addSecondaryConnection(p labClient) throws Exception
    { 
       lorlelin.service.internal.engine.DeviceManager.getDeviceManager().addSecondaryConnection(labClient);
        
       // The device manager knows the connection before messages for this lab client are listened
       // to.
       LocalDiscoveryManager.get().addLabClientToListenTo(labClient);
    }
    
    public boolean isPeerToPeerModePossible(long resObjId)
    {
        return lorlelin.service.internal.engine.DeviceManager.getDeviceManager().isPeerToPeerModePossible(resObjId);
    }
    
    public void removeSecondaryConnection(int connectionId, int canId)
    {   
        // Failures are only logged, so callers never see an exception here.
        try
        {
            lorlelin.service.internal.engine.DeviceManager.getDeviceManager().removeSecondaryConnection(connectionId, canId);
        }
        catch(Exception e)
        {
            System.out.println("Error in DeviceRegistry.removeSecondaryConnection: "+e);e.printStackTrace();
        }
    }
    
    /**
     * Returns true if can id reported to this registry matches a connected
     * LabClient. 
     * @param canId
     * @return true if can id reported to this registry matches a connected
     * LabClient. 
     */
    public boolean isCanConnectionExist(int canId)
    {
        return lorlelin.service.internal.engine.DeviceManager.getDeviceManager().isCanConnectionExist(canId); 
    }
    
    
    public boolean getConnectionStatus()
    {
          return lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getConnectionStatus();
    }
    
    
    public static void stop() 
    {
        // clear the static reference first so the registry is not used while terminating
        DeviceRegistry tmpDevReg = deviceRegistry;
        deviceRegistry = null;
        if(tmpDevReg != null)
            tmpDevReg.terminate(); 
    }
    
    private void terminate() 
    {
        System.out.println("DeviceRegistry.terminate - begin");
        
        // The device manager is terminated first. Failures clearing the dispenser or listeners are
        // ignored so the rest of the reset still runs.
        lorlelin.service.internal.engine.DeviceManager.getDeviceManager().terminate();
        
        try
        {
            objectDispenser_M.terminate();
            objectDispenser_M = null;
        }
        catch(Exception exc){}
        
        try
        {
            remoteConnectionListeners_M.removeAllElements();
            remoteConnectionListeners_M = null;
        }
        catch(Exception exc){}
        
        deviceRegistry = null;      // makes able to restart object without restart JVM
        // Reset to an empty array rather than null, so lookups after terminate return no match
        // instead of null.
        remoteDeviceConnectionInfo_M = new RemoteDeviceConnectionInfo[0];
        rdcInfoUpdateTimestamp_M= -1; 
        
        System.out.println("DeviceRegistry.terminate - complete");
    }
    
    /**
     * The order matters: the dispenser and the listener vector must exist before this registry
     * adds itself, because adding a listener triggers a refresh through the dispenser.
     */
    private void init()
    {
        // run an object dispenser for remote connection info
        objectDispenser_M = new lorlelin.util.objectdispenser.ObjectDispenser();
        // Only the newest snapshot is passed on, so listeners may skip intermediate ones but never
        // get stale data after fresher data.
        objectDispenser_M.setOnlyDispenseLastestObject(true);
        objectDispenser_M.addListener(this);
        
        // vector for storing RemoteConnectionListener instances
        remoteConnectionListeners_M = new Vector(15);
        
        // initialize remote device connection info array
        remoteDeviceConnectionInfo_M = new RemoteDeviceConnectionInfo[0];
        rdcInfoUpdateTimestamp_M = -1; 
        
        // register as listener so that this registry set local info 
        // based on remote connection info.
        addRemoteDeviceConnectionListener(this);
    }

    /**
     * Sets a delay for distributing remote device connection info to the listeners.
     */
    public void setDelayedRemoteDeviceConnectionInfoDistribution(final int delay){
        objectDispenser_M.setDelayedDistribution(delay);
    }

    public Device getDevice(long deviceID)
    {
        return lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getDevice(deviceID);
    }
    
    public void addDevice(Device device)
    {
        lorlelin.service.internal.engine.DeviceManager.getDeviceManager().addDevice(device);
    }
    
    public void removeDevice(Device device)
    {
        lorlelin.service.internal.engine.DeviceManager.getDeviceManager().removeDevice(device);
    }
    
    public void setLabClient(p labClient)
    {
        // The device manager is told first. This client's can id then becomes the primary one,
        // which the per-device lookup below prefers.
        lorlelin.service.internal.engine.DeviceManager.getDeviceManager().setLabClient(labClient);
        
        // sets the primary can id
        primaryCanID_M = labClient.canID;
        labClient.isPrimary = true;
        
        // start listening to messages sent to labClient
        LocalDiscoveryManager.get().addLabClientToListenTo(labClient);
    }
    
    public int getPrimaryCanID()
    {
       return primaryCanID_M;
    }
        
    //-------------------------------
    // remote device connection methods
    
    synchronized public void addRemoteDeviceConnectionListener(RemoteDeviceConnectionListener l)
    {
        // A null listener is refused, with a logged stack trace to locate the caller.
        if(l == null)
        {
            System.out.println("DeviceRegistry.addRemoteDeviceConnectionListener ERROR null listener being added");
            System.out.println("Trace: "+ThreadUtil.getStackTrace());
            return;
        }
        
        // Adding the same listener twice has no effect.
        if(remoteConnectionListeners_M.contains(l))
            return;
        
        remoteConnectionListeners_M.addElement(l);
        // Queues a fresh snapshot so the new listener gets current info. All listeners receive it,
        // not just the new one.
        refreshRemoteDeviceConnectionInfo();
    }
    
    synchronized public void removeRemoteDeviceConnectionListener(RemoteDeviceConnectionListener l)
    {
        remoteConnectionListeners_M.removeElement(l);
    }
    
    /**
     * Returns a copy so listeners are called outside this lock. Null means there is nobody to
     * notify.
     */
    private synchronized RemoteDeviceConnectionListener[] getRemoteConnectionListeners()
    {
        if(remoteConnectionListeners_M == null)
            return null;
        
        if(remoteConnectionListeners_M.size() <= 0)
            return null;
        
        RemoteDeviceConnectionListener[] remoteConnectionListeners = new RemoteDeviceConnectionListener[remoteConnectionListeners_M.size()];
        for(int i = 0 ; i < remoteConnectionListeners_M.size(); i ++)
            remoteConnectionListeners[i] = (RemoteDeviceConnectionListener)remoteConnectionListeners_M.elementAt(i);
        
        return remoteConnectionListeners;
    }
    
    /**
     * Not synchronized: listeners run without holding the registry lock. One failing listener does
     * not stop delivery to the others.
     */
    private void distributeRemoteDeviceConnection(RemoteDeviceConnectionInfo[] remoteDeviceConnectionInfo)
    {
        RemoteDeviceConnectionListener[] remoteConnectionListeners = getRemoteConnectionListeners();
        
        if(remoteConnectionListeners == null)
            return;
        
        for(int i = 0 ; i < remoteConnectionListeners.length; i ++)
        {
            // distribute
            try
            {
                remoteConnectionListeners[i].receiveRemoteDeviceConnectionInfo(remoteDeviceConnectionInfo);
            }
            catch(Exception e) 
            {
                System.out.println("Error in distributeRemoteDeviceConnection (DeviceRegistry): "+e);
                e.printStackTrace();
            }
        }
    }
    /**
     * request the remote device connection from the underlying
     * device manager, apply the object dispenser concept
     * rather than use what ever thread available.
     */
    public void refreshRemoteDeviceConnectionInfo()
    {
        // The snapshot goes through the dispenser, which hands it back through getObject() instead
        // of delivering on the calling thread.
        objectDispenser_M.addObject(lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getRemoteDeviceConnectionInfo());
    }
    
    /**
     * The cast holds because refresh is the only place that adds objects to this dispenser.
     */
    public void getObject(Object o)
    {
        // object dispenser callback
        // dispense this object (RemoteDeviceConnectionInfo[])
        // to the remote device connection listeners
        distributeRemoteDeviceConnection((RemoteDeviceConnectionInfo[])o);
    }
    
    /**
     * Stores the received remote device connection info and the time it was received.
     */
    synchronized public void receiveRemoteDeviceConnectionInfo(RemoteDeviceConnectionInfo[] remoteDeviceConnectionInfo)
    {
        // Keeps the array reference as given; getters return this same array to every caller.
        remoteDeviceConnectionInfo_M = remoteDeviceConnectionInfo;
        rdcInfoUpdateTimestamp_M = System.currentTimeMillis();
    }
    
    /**
     * returns the last received remote device connection info
     */
    synchronized public RemoteDeviceConnectionInfo[] getRemoteDeviceConnectionInfo()
    {
        return remoteDeviceConnectionInfo_M;
    }
    

    synchronized public long getRdcInfoUpdateTimestamp(){
     return rdcInfoUpdateTimestamp_M;   
    }

    /**
     * try to find the best RemoteDeviceConnectionInfo object available,
     * or return null if no match at all.
     */
    synchronized public RemoteDeviceConnectionInfo getRemoteDeviceConnectionInfo(long deviceId)
    {
        // Preference: a connected entry on the primary can id, else the last connected entry, else
        // the last entry for the device. Example: entries for device 7 are A disconnected, B
        // connected on can 3, C connected on the primary can; C is returned. Without C, B is
        // returned.
        if(remoteDeviceConnectionInfo_M == null)
            return null;
            
        RemoteDeviceConnectionInfo rdc = null,betterRdc=null,bestRdc=null;
        
        for(int i = 0 ; i < remoteDeviceConnectionInfo_M.length ; i++)
        {
            if(remoteDeviceConnectionInfo_M[i].deviceID == deviceId)
            {
                rdc = remoteDeviceConnectionInfo_M[i];
                
                if(remoteDeviceConnectionInfo_M[i].connectionStatus)
                {
                    betterRdc = remoteDeviceConnectionInfo_M[i];
                    
                    if(remoteDeviceConnectionInfo_M[i].canID == primaryCanID_M)
                    {
                         bestRdc = remoteDeviceConnectionInfo_M[i];
                         break;
                    }
                }
            }
        }
        
        if(bestRdc != null)
            rdc = bestRdc;
        else
        if(betterRdc != null)
            rdc = betterRdc;
        
        return rdc;
    }
    /**
     * returns the remoteDeviceConnectionInfo instances with the given canId
     * @param canId canId you want info for.
     */
    synchronized public List getRDCInfoForCan(long canId)
    {
        // Null only when no info is stored; otherwise a list, possibly empty.
        if(remoteDeviceConnectionInfo_M == null)
            return null;
            
        List rdcInfos = new ArrayList();
        for(int i = 0 ; i < remoteDeviceConnectionInfo_M.length ; i++)
        {
            RemoteDeviceConnectionInfo tmpRdcInfo = remoteDeviceConnectionInfo_M[i];
            if(tmpRdcInfo.canID == canId) // matches
            	rdcInfos.add(tmpRdcInfo);
        }
        return rdcInfos;
    }
    /**
     * @return possibly null array of RemoteDeviceConnectionInfo instances
     */
    synchronized public RemoteDeviceConnectionInfo[] getRemoteDeviceConnectionInfos()
    {
        return remoteDeviceConnectionInfo_M;
    }    
}
