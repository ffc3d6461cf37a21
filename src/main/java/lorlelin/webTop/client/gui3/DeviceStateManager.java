package lorlelin.webTop.client.gui3;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lorlelin.webTop.client.gui3.g.DeviceListRow;
import lorlelin.webTop.client.gui3.e.StateTreeNode;
import lorlelin.webTop.client.gui3.g.DeviceListRow;

/**
 * This is the singleton that will manage the state of the device item that appears in a tab and
 * notify the registered listeners when the state of a device changes.
 */
public class DeviceStateManager {

	private static transient Logger log = LoggerFactory.getLogger(DeviceStateManager.class);
	private static final boolean DEBUG = log.isDebugEnabled();
	
	public static final int TAB_TYPE_MYSTUFF = 0;
	public static final int TAB_TYPE_THEIRSTUFF = 1;
	public static final int TAB_TYPE_SHARING = 2;

	private static final long DETECTION_INTERVAL = 3000;

	private AtomicBoolean continueDeviceStateDetection = new AtomicBoolean(false);
	private final ConcurrentMap deviceStateMap = new ConcurrentHashMap();
	private final List stateChangeListenerList = new ArrayList(5);
	private static DeviceStateManager instance = new DeviceStateManager();
	
	// Avoid instantiated by other class
	private DeviceStateManager() {
	}
	
	public static DeviceStateManager getSingleton(){
    	return instance;
	}
	
	/**
	 * Add a <code>DeviceStateChangeListener</code> object that will receive the device state change
	 * event.
	 * <p> 
	 * This is a thread safe method which will make sure that all work on the listener list will be synchronized.
	 * 
	 * @param l a DeviceStateChangeListener object.
	 */
	public void addDeviceStateListener(DeviceStateListener l){
		synchronized(stateChangeListenerList){
			// A listener registered twice is still notified only once per change.
			if(!stateChangeListenerList.contains(l)){
				stateChangeListenerList.add(l);
			}
		}
	}
	
	
    
	/**
	 * Remove a <code>DeviceStateChangeListener</code> object off
	 * the stateChangeListener list.  
	 * 
	 * @param l the DeviceStateChangeListener object.
	 */
	public void removeDeviceStateListener(DeviceStateListener l){
		synchronized(stateChangeListenerList){
			stateChangeListenerList.remove(l);
		}
	}
	
	private void notifyDeviceStateChangeListeners() {
		for (int i = 0; i < stateChangeListenerList.size(); i++) {
			DeviceStateListener l = (DeviceStateListener)stateChangeListenerList.get(i);
			l.onDeviceStateChange();
		}
		
	}
	
	
	
	/**
	 * Get the state of a device item in this tab.
	 * If the state is not set, the default state will be return and it
	 * will be set. The tab type should be set via the static fields.
	 * 
	 * @param deviceItem the device item
	 * @param tabType the tab in which the device item resides. 
	 * 
	 * @return the state of the device item
	 */
	public int getDeviceState(DeviceItem deviceItem, int tabType){
		DeviceIdentifier di = new DeviceIdentifier(deviceItem, tabType);
		Integer state = (Integer)deviceStateMap.get(di);
		if(state == null){
			state = getDefaultState(di);	
						
			// putIfAbsent lets concurrent first callers agree on one value: whichever default was
			// stored first is returned to all of them, and the others are discarded.
			Integer s = (Integer)deviceStateMap.putIfAbsent(di, state);
			if(s == null){
				return state.intValue();
			}else{
				return s.intValue();
			}
		}else{
			return state.intValue();
		}
	}
	
	/**
	 * Always returns a non-null value. The four appliance types skip the query and get 2 in every
	 * tab. Any other device also gets 2 when it has no local reference, though the detection loop
	 * then drops that entry on its next pass.
	 */
	private Integer getDefaultState(DeviceIdentifier deviceIdentifier){
		NodeItem node = deviceIdentifier.getDeviceItem().getNode();
		
		if(node.isNAS_4NC() || node.isNAS_NG() || node.isNAS_3G() || node.isNAS_HP()){
			// Managed appliances are not queried here; they get the default state below
		}else{
			Integer state = determineState(deviceIdentifier);
			
			if(state != null){
				return state;
			}
		}
		
		
		int tabType = deviceIdentifier.getTabType();
		// Any tab type other than the three constants throws here and in determineState.
		switch(tabType){
			case TAB_TYPE_MYSTUFF:
				return new Integer(2);
			case TAB_TYPE_THEIRSTUFF:
				return new Integer(2);
			case TAB_TYPE_SHARING:
				return new Integer(2);
			default:
				throw new RuntimeException("Error in parameter:the tab type is invalid!");
		}
	}
	
	
	/**
	 * This method will start a thread that periodically determines the state of every tracked device.
	 * <p>
	 * If the state changes, the listeners will be notified.
	 */
	public void startDeviceStateDetectionThread(){
		// A repeated start while detection is running is a no-op.
		if(!continueDeviceStateDetection.compareAndSet(false, true)){
			return ;
		}
		// Clearing the map makes every state be computed again after a restart.
		deviceStateMap.clear();
		Thread deviceStateDetectionThread = new Thread(){
			public void run(){
				while(continueDeviceStateDetection.get()){
					boolean changeOccured = false;
					// The concurrent map's iterator tolerates the remove and put calls made during
					// the loop, so no ConcurrentModificationException is thrown.
					for(Iterator it = deviceStateMap.keySet().iterator(); it.hasNext(); ){
						DeviceIdentifier di = (DeviceIdentifier)it.next();
						Integer orignalState = (Integer)deviceStateMap.get(di);
						
						Integer newState = determineState(di);
						
						// A device with no local reference is no longer tracked; a later
						// getDeviceState call seeds it again.
						if(newState == null){
							deviceStateMap.remove(di);
							if(DEBUG){
								log.debug("--------------Remove Tab:" + di.getTabType() + "  device:" + di.getDeviceItem().getName());
							}
							continue;
						}
						if(orignalState!=null && orignalState.equals(newState)){
							// No change occurred
							continue;
						}else{
							deviceStateMap.put(di, newState);
							changeOccured = true;
							
							if(DEBUG){
								log.debug("--------------Tab:" + di.getTabType() + "  device:" + di.getDeviceItem().getName() + "  original state:" + (orignalState == null ? "null" : orignalState.toString()) + "  new state:" + newState);
							}
						}
					}
					// Listeners are told at most once per pass, after every entry is updated, and
					// they run on the detection thread.
					if(changeOccured){
						notifyDeviceStateChangeListeners();
						if(DEBUG){
							log.debug("--------------State of device has been changed, and notify liseners.)");
						}
					}
					// An interrupt only ends the sleep early; the loop stops only when the flag is
					// cleared, and it checks the flag again only after the sleep.
					try {
						sleep(DETECTION_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		deviceStateDetectionThread.start();
		log.info("--------------StartDeviceStateDetectionThread" );
	}
	
	/**
	 * Returns null only when the authorization agent holds no local reference to the item. The
	 * state is computed from that local reference, not from the item passed in.
	 */
	private Integer determineState(DeviceIdentifier di){
		AuthorizationAgent aa = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
		
		DeviceItem tmpDeviceItem = (DeviceItem)aa.getLocalReference(di.getDeviceItem());
		if(tmpDeviceItem == null){
			return null;
		}else{
			int tabType = di.getTabType();
			switch(tabType){
				case TAB_TYPE_MYSTUFF:
					return new Integer(DeviceListRow.doDetermineState(tmpDeviceItem));
				case TAB_TYPE_THEIRSTUFF:
					return new Integer(DeviceListRow.doDetermineState(tmpDeviceItem));
				case TAB_TYPE_SHARING:
					return new Integer(StateTreeNode.doDetermineState(tmpDeviceItem));
				default:
					throw new RuntimeException("Error in parameter:the tab type is invalid!");
			}
		}
	}
	
	
	/**
	 * stop the thread that will detect the connection state of a certain device.
	 */
	public void stopDeviceStateDetectionThread(){
		if(!continueDeviceStateDetection.compareAndSet(true, false)){
			return ;
		}
		// The thread exits after finishing its current pass and sleep; until then, getDeviceState
		// can refill the map.
		deviceStateMap.clear();
		log.info("--------------StopDeviceStateDetectionThread");
	}
	
	/**
	 * Key of the state map. The same device in two tabs is tracked as two entries with separate
	 * states. Equality follows DeviceItem.equals and the tab type, and a null device item is
	 * allowed.
	 */
	private class DeviceIdentifier{
		private DeviceItem deviceItem;
		private int tabType;

		/**
		 * Constructor of DeviceIdentifier
		 * 
		 * @param deviceItem the device item
		 * @param tabType the containing tab
		 */
		public DeviceIdentifier(DeviceItem deviceItem, int tabType){
			this.deviceItem = deviceItem;
			this.tabType = tabType;
		}
		
		public DeviceItem getDeviceItem(){
			return deviceItem;
		}
		public int getTabType(){
			return tabType;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + ((deviceItem == null) ? 0 : deviceItem.hashCode());
			result = PRIME * result + tabType;
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final DeviceIdentifier other = (DeviceIdentifier) obj;
			if (deviceItem == null) {
				if (other.deviceItem != null)
					return false;
			} else if (!deviceItem.equals(other.deviceItem))
				return false;
			if (tabType != other.tabType)
				return false;
			return true;
		}

		
	}
}
