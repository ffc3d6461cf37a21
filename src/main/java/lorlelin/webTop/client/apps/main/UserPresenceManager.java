/*
 * Keeps an in-memory map from participant name to online flag for every device the root user holds
 * a grant on and every NAS node of that user, and passes presence changes on to its own listeners.
 * beginMonitoring registers the singleton with the authorization agent and the connection status
 * source, then builds the monitored list; notifyAuthorizationChanged recomputes that list as a
 * difference against the old one, while online and offline update the map before relaying. The
 * isActive flag gates every callback and query, so nothing is cached or relayed before
 * beginMonitoring finishes or after endMonitoring. A lost connection marks every cached entry
 * offline, and the next reconnect rebuilds the list and re-reads all statuses.
 */
package lorlelin.webTop.client.apps.main;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// maintains a cache of presence values for the user's granted devices and NAS nodes
public class UserPresenceManager implements
		AuthorizationChangeNotifyListener,
		PresenceListener,
		CommunicationStatusListener
{
	/**
	 * Created eagerly, and the private constructor makes getSingleton the only way to reach it;
	 * beginMonitoring registers this static instance with the event sources, not the receiver of
	 * the call.
	 */
	private static UserPresenceManager singleton = new UserPresenceManager();
	
	protected static Logger log = LoggerFactory.getLogger(UserPresenceManager.class);
	
	////////////////////////////////////////////////////////////////////
	// data members
	
	private boolean isActive = false;
	
	// maps participant name string to boolean object
	private Hashtable currentStatus = new Hashtable(50); 
	
	/**
	 * Participant ids currently registered with the presence manager; each rebuild replaces the
	 * whole list at the end instead of editing it, and the next rebuild compares against it to
	 * find added and removed ids.
	 */
	private List monitoredParticipantIds = new ArrayList(50);
	/**
	 * The synchronized wrapper guards single add, remove and get calls, while the notify loops
	 * walk it by index up to its current size.
	 */
	private List listenerList = Collections.synchronizedList(new ArrayList(5));
	private List authorizationListenerList = Collections.synchronizedList(new ArrayList(5));

	/**
	 * startupState starts at 0, so a status of 1 triggers a refresh only after a status of 3 has
	 * been seen; being static, it keeps its value across endMonitoring and beginMonitoring.
	 */
	private static int initialized = 0;
	private static int startupState = initialized;
	
	////////////////////////////////////////////////////////////////////
	// constructor

	private UserPresenceManager()
	{
	}
	
	////////////////////////////////////////////////////////////////////
	// getsingleton
	
	public static UserPresenceManager getSingleton()
	{
		return singleton;
	}
	
	////////////////////////////////////////////////////////////////////
	// methods
	
	/**
	 * Registers for authorization and connection status changes and starts monitoring presence.
	 */
	public synchronized void beginMonitoring()
	{
		AuthorizationAgent authAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
		authAgent.addDataSetListener(singleton);
		CommunicationInitializer.addConnectionStatusChangeListener(singleton);
		
		updateMonitoredDevices();
		
		// isActive is set only after the first rebuild, so presence callbacks arriving while it
		// runs are dropped by their own isActive checks instead of writing into a half-built
		// cache.
		isActive = true;
	}
	
	/**
	 * Unregisters the listeners and clears the presence cache.
	 */
	public synchronized void endMonitoring()
	{
		AuthorizationAgent authAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
		authAgent.removeDataSetListener(this);
		
		PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
		// Unregistering uses the current monitored list, so it has to happen before that list is
		// cleared below.
		presenceManager.removePresenceListener(this, monitoredParticipantIds);
		
		// clear cache
		currentStatus.clear();
		monitoredParticipantIds.clear();
		
		isActive = false;
	}
	
	// called when the list of grants changes
	public void notifyAuthorizationChanged()
	{
		// Authorization changes before beginMonitoring or after endMonitoring are ignored and not
		// passed on to the authorization listeners.
		if (!isActive) return;
		// The rebuild runs first so the authorization listeners, notified next, already find
		// presence values for newly granted devices.
		updateMonitoredDevices();
		notifyAuthorizationListeners();		
	}
	
	// updates our current list of monitored devices
	synchronized void updateMonitoredDevices()
	{
		PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
		
		// Only the root user's grants and nodes are used; each grant maps to a device participant
		// id, each NAS node to a node participant id, and non-NAS nodes are skipped.
		List grants = AuthorizationUtil.getRootUser().getGrants();
		List allNodes = AuthorizationUtil.getRootUser().getNodes();		
		
		List addedParticipantIds = new ArrayList(grants.size());
		List removedParticipantIds = new ArrayList(grants.size());
		
		List allParticipantIds = new ArrayList(grants.size());
		
		// Creating a list of added grant items
		for(int i=0; i<grants.size(); i++)
		{
			GrantItem grantItem = (GrantItem) grants.get(i);
			
			ParticipantId partId = CommunicationUtility.generateDeviceParticipantId(grantItem.getDeviceItem());
			
			allParticipantIds.add(partId);
	
			// Example: with {A, B} monitored and the grants now giving {B, C}, C goes to the added
			// list, A to the removed list, B to neither, and the monitored list becomes {B, C} at
			// the end.
			if (!monitoredParticipantIds.contains(partId)) 
			{
				addedParticipantIds.add(partId);
			}
		}
		
		// Creating a list of added nodes
		for(int i=0; i<allNodes.size(); i++)
		{
			NodeItem nodeItem = (NodeItem) allNodes.get(i);
			
			if(nodeItem.isNAS())
			{
				ParticipantId partId = CommunicationUtility.generateNodeParticipantId(nodeItem.getNodeId());
				allParticipantIds.add(partId);
		
				if (!monitoredParticipantIds.contains(partId)) 
				{
					addedParticipantIds.add(partId);
				}
			}
		}
		
		// Creating a list of removed grant items
		for(int i=0; i<monitoredParticipantIds.size(); i++)
		{
			ParticipantId monitoredParticipantId = (ParticipantId) monitoredParticipantIds.get(i);
			
			if(!allParticipantIds.contains(monitoredParticipantId))
				removedParticipantIds.add(monitoredParticipantId);
			
		}
		
		// add the listeners
		if (!addedParticipantIds.isEmpty()) {			
			presenceManager.addPresenceListener(this, addedParticipantIds);
		}
		
		log.info("new added device:"+CollectionUtil.toDescription(addedParticipantIds));

		// Obtain the initial presence status of the users and place it in the currentStatus cache
		int[] newPresenceResults = presenceManager.isPresent(addedParticipantIds);
		
		// The result holds one int per added id in the same order, so index i pairs with
		// addedParticipantIds index i; a value of 1 stores true and any other value false. On a
		// null result the new ids get no entry and read as offline until an online callback
		// arrives.
		if (newPresenceResults != null) {
			for (int i = 0; i < newPresenceResults.length; i++) {
				ParticipantId participant = (ParticipantId) addedParticipantIds.get(i);
				int newPresenceResult = newPresenceResults[i];				
				// 1 means the participant is online
				currentStatus.put(participant.getName(), newPresenceResult == 1);					
			}
		}
		else {
			System.out.println("Error in obtaining initial presence status.");
		}
				
		
		if (!removedParticipantIds.isEmpty()) 
		{
			presenceManager.removePresenceListener(this, removedParticipantIds);
		}
			
		for(int i=0; i<removedParticipantIds.size(); i++)
		{
			ParticipantId participantId = (ParticipantId)removedParticipantIds.get(i);
			currentStatus.remove(participantId.toString());
		}
		
		// re-save monitored participant ids
		monitoredParticipantIds = allParticipantIds;
	}

	// status of the device
	// returns false if beginMonitoring hasn't been called first
	public boolean isPresent(DeviceItem deviceItem)
	{
		if (!isActive) {
			log.warn("beginMonitoring must be called first.");
			return false;
		}
		
		// Both object overloads build the participant name the same way the rebuilds do, so they
		// look up the same keys the cache was filled with.
		String participantName = CommunicationUtility.generateDeviceParticipantId(deviceItem).getName();
		return isPresent(participantName);
	}
	
	// status of the node
	// returns false if beginMonitoring hasn't been called first
	public boolean isPresent(NodeItem nodeItem)
	{
		if (!isActive) {
			log.warn("beginMonitoring must be called first.");
			return false;
		}
		
		String participantName = CommunicationUtility.generateNodeParticipantId(nodeItem.getNodeId()).getName();
		return isPresent(participantName);
	}
	
	// status of the participant
	// returns false if not present
	public boolean isPresent(String participantName)
	{
		if (!isActive) {
			log.warn("beginMonitoring must be called first.");
			return false;
		}
		
		// Names that were never monitored, or whose initial query failed, have no entry and read
		// as offline.
		Boolean present = (Boolean)currentStatus.get(participantName);
		if (present == null) return false;
		return present.booleanValue();
	}

	// a device has come online.
	// notifications come to us from the PresenceManager, and are propagated
	// to all registered listeners.
	public void online(ParticipantId participantId)
	{
		if (!isActive) return;
		
		// Taking the map's lock keeps this write out of the clear-and-refill in
		// updateAllParticipantsStatus, which holds the same lock.
		synchronized(currentStatus) {
			currentStatus.put(participantId.getName(), Boolean.TRUE);
		}
        // Listeners are called after the lock is released, on the thread that delivered the event.
        notifyListenersOnline(participantId);
	}

	// a device has gone offline.
	// notifications come to us from the PresenceManager, and are propagated
	// to all registered listeners.
	public void offline(ParticipantId participantId)
	{
		if (!isActive) return;

		synchronized(currentStatus) {
			// An offline event is cached only when the map already has entries; with an empty map
			// no entry is created, but listeners are still told.
			if(currentStatus !=null && currentStatus.size() > 0)
			{
				currentStatus.put(participantId.getName(), Boolean.FALSE);
			}
		}
		
		notifyListenersOffline(participantId);
	}

	public void addListener(com.priritia.communication.presence.PresenceListener listener)	{ listenerList.add(listener); }
	public void removeListener(com.priritia.communication.presence.PresenceListener listener) {listenerList.remove(listener); }
	
	public void addAuthorizationListener(AuthorizationChangeNotifyListener authorizationListener) { authorizationListenerList.add(authorizationListener); }
	public void removeAuthorizationListener(AuthorizationChangeNotifyListener authorizationListener) {authorizationListenerList.remove(authorizationListener); }
	
	private void notifyAuthorizationListeners() {
		// Listeners run in registration order; one that throws stops the rest and the exception
		// reaches the caller, since nothing here catches it.
		for (int i=0; i<authorizationListenerList.size(); i++) {
			AuthorizationChangeNotifyListener authorizationListener = (AuthorizationChangeNotifyListener)authorizationListenerList.get(i);
			authorizationListener.notifyAuthorizationChanged();
		}
	}
	
	private void notifyListenersOnline(ParticipantId participantId) {
		for (int i=0; i<listenerList.size(); i++) {
			com.priritia.communication.presence.PresenceListener presenceListener = (com.priritia.communication.presence.PresenceListener)listenerList.get(i);
			presenceListener.online(participantId);
		}
	}
	
	private void notifyListenersOffline(ParticipantId participantId) {
		for (int i=0; i<listenerList.size(); i++) {
			com.priritia.communication.presence.PresenceListener presenceListener = (com.priritia.communication.presence.PresenceListener)listenerList.get(i);
			presenceListener.offline(participantId);
		}
	}
	
	/**
	 * Marks all monitored participants offline when the connection to the server
	 * is lost (status 3), and refreshes their statuses when the connection comes
	 * back (status 1).
	 */
	public void notifyCommunicationStatus(int status)
	{
		if (!isActive) return;
		
		// Both checks run in turn: a 3 sets startupState, and a later 1 then passes the second
		// check; a 1 while startupState is still 0 does nothing.
		if(status == 3)
		{
			setAllParticipantsStatusOffline(); 
			// Listeners receive null instead of a participant id when every monitored participant
			// changes at once; the same happens with the online call after a refresh.
			notifyListenersOffline(null);
			startupState = 3;
		} 
		if(startupState == 3 && status == 1 )
		{
			updateAllParticipantsStatus();
			notifyListenersOnline(null);
			startupState = 1;
		}
		
	}
	
	/**
	 * Sets the status of all the participants to be offline
	 */
	private void setAllParticipantsStatusOffline() {
		// Only values are replaced, for keys already in the map, so the key set being iterated
		// keeps its size.
		Set allParticipantNames = currentStatus.keySet();
		Iterator it = allParticipantNames.iterator();
		
		while(it.hasNext())
		{
			currentStatus.put(it.next(), false);
		}
	}
	
	/**
	 * Rebuilds the list of monitored participants and refreshes
	 * their presence statuses.
	 */
	private void updateAllParticipantsStatus()
	{
		PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
		
		List grants = AuthorizationUtil.getRootUser().getGrants();
		List allNodes = AuthorizationUtil.getRootUser().getNodes();		
		
		List allParticipantIds = new ArrayList(grants.size()+allNodes.size());
				
		// Unlike updateMonitoredDevices, this does not compare lists: it empties the cache and the
		// monitored list and registers a presence listener for every current id again.
		monitoredParticipantIds.clear();
		
		synchronized(currentStatus) {
			
			currentStatus.clear();
			
			// Creating a list of added grant items
			for(int i=0; i<grants.size(); i++)
			{
				GrantItem grantItem = (GrantItem) grants.get(i);
				
				ParticipantId partId = CommunicationUtility.generateDeviceParticipantId(grantItem.getDeviceItem());
				
				allParticipantIds.add(partId);
				
		
			}
			
			// Creating a list of added nodes
			for(int i=0; i<allNodes.size(); i++)
			{
				NodeItem nodeItem = (NodeItem) allNodes.get(i);
				
				if(nodeItem.isNAS())
				{
					ParticipantId partId = CommunicationUtility.generateNodeParticipantId(nodeItem.getNodeId());
					allParticipantIds.add(partId);
				}
			}
			
		
			// add the listeners
			presenceManager.addPresenceListener(this, allParticipantIds);
			// Obtain the initial presence status of the users and place it in the currentStatus cache
			
			int[] newPresenceResults = presenceManager.isPresent(allParticipantIds);
			
			if (newPresenceResults != null) {
				// This loop runs over allParticipantIds, so the result array must have at least
				// one entry per id.
				for (int i = 0; i < allParticipantIds.size(); i++) {
					ParticipantId participant = (ParticipantId) allParticipantIds.get(i);
					int newPresenceResult = newPresenceResults[i];				
					// 1 means the participant is online
					currentStatus.put(participant.getName(), newPresenceResult == 1);					
				}
			}
			else {
				System.out.println("Error in obtaining initial presence status.");
			}
				
			// re-save monitored participant ids
			monitoredParticipantIds = allParticipantIds;

		}
	}
}

////////////////////////////////////////////////////////////////////
// end of file
