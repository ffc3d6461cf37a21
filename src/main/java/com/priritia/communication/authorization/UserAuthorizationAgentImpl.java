/*
 * Keeps a client-side copy of one user's authorization tree in the inherited
 * authorizationCacheUserKey map, keyed by user id. processResponseObject turns the server UserItem
 * into ClientUserItem, ClientNoteItem, ClientGrantItem, ClientNodeItem and ClientDeviceItem
 * objects, each bound to this agent. Afterwards, lookups, explicit adds and removes, and the
 * post-transaction updateCacheData all work on that cached tree by walking user, node, device and
 * grant levels. The separate userItem field holds only the credentials filled by
 * cacheUserInfomation, which setRequest, setAuthenticationParameter and notifyAuthorizationChanged
 * read. The translation steps must run in their set order, because grants are relinked to devices
 * only after the node tree has been translated.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.authorization.dataObject.ClientDataKeyedList;
import com.priritia.communication.authorization.dataObject.ClientDataKeyedListImpl;
import com.priritia.communication.authorization.dataObject.ClientDataObject;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientNoteItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.exception.PririTiaAuthorizationException;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UserAuthorizationAgentImpl
 * Authorization structure look like
 *   	   	   UserItem
 *    		      |
 *                |
 *    NoteItem____________NodeItem
 *         		      	    |
 * 	                       	|
 *                         DeviceItem_____________GrantItem
 *              
 * */

public class UserAuthorizationAgentImpl extends AbstractAuthorizationAgent{
	private static final long serialVersionUID = -8964925336682635556L;
	/**
	 * Holds only name, password and id for building requests; it is not the cached tree. It is
	 * filled by cacheUserInfomation and read by setRequest, setAuthenticationParameter and
	 * notifyAuthorizationChanged.
	 */
	protected UserItem userItem = new UserItem();
    
    private final static Log log = LogFactory.getLog(UserAuthorizationAgentImpl.class);
    
    /**
     * Only the user name is required; a null password still passes.
     */
    protected boolean verifyAuthenticationInformation(){
        return authentication.getUserName() != null;
    }
    
    /**
     * The constructor is private, so instances come only from createUserAuthorizationAgent.
     */
    private UserAuthorizationAgentImpl(){
    }
    
    public static UserAuthorizationAgentImpl createUserAuthorizationAgent(){
        return new UserAuthorizationAgentImpl();
    }
    
    /** 
     * @throws Exception 
     * @see com.priritia.communication.authorization.AbstractAuthorizationAgent#processResponseObject(Object)
     */
    protected void processResponseObject(Object object) throws Exception {
    	// This local variable shadows the userItem field, which is left unchanged here.
    	UserItem userItem = (UserItem)object;
        // The translated ClientUserItem tree is stored under the server user's id, replacing any
        // entry already held for that id.
        authorizationCacheUserKey.put(userItem.getUserItemId(), processUserResponse(userItem));
        // The authentication credentials are taken from the server response, not from the request
        // that produced it.
        authentication.setUserName(userItem.getUserName());
        authentication.setPassword(userItem.getPassword());
    }
    
    public Object getRootDataObject(){
        // The first value in the map's iteration order is returned. With one cached user that is
        // always this user; with several, which one comes back depends on ConcurrentHashMap
        // ordering. An empty cache gives null.
        if(authorizationCacheUserKey.size() > 0)
            return authorizationCacheUserKey.values().iterator().next();
        else
            return null;
    }
    
    /**
     * The same constant 1 is written by setAuthorizationType and setAuthenticationParameter, and
     * notifyAuthorizationChanged and setRequest send this value.
     */
    public int getType(){
        return 1;
    }

    /**
     * Maps a bean that may be an old or cloned copy to the instance held in the cache, matching by
     * id for each client type. Unknown types, or no match, give null.
     */
    public Object getLocalReference(Object oldOrClonedBean){
    	ClientDataObject returnObject = null;
    	if(oldOrClonedBean instanceof ClientUserItem){
    		
    		if(authorizationCacheUserKey != null){
	    		// A direct key lookup finds the bean when it is a cached root user, for example a
	    		// clone with id 7 when the map has key 7.
	    		ClientUserItem rootUser = (ClientUserItem)authorizationCacheUserKey.get(((ClientUserItem)oldOrClonedBean).getUserItemId());
	    		ClientUserItem clonedBean = (ClientUserItem)oldOrClonedBean;
	    		if(rootUser != null && rootUser.getUserItemId().longValue() == clonedBean.getUserItemId().longValue()){
	    			returnObject = rootUser;
	    		}else{
	    			// A user that is not a cache key can still appear as a grant user. The root
	    			// user's grants are scanned, and the first grant whose user has the clone's id
	    			// is returned.
	    			rootUser = (ClientUserItem)this.getRootDataObject();
	    			List clientGrantItems = rootUser != null ? rootUser.getClientGrantItems() : null;
	    			if(clientGrantItems != null){
	    				for(int i = 0; i < clientGrantItems.size(); i++){
	    					ClientGrantItem grant = (ClientGrantItem)clientGrantItems.get(i);		    					
	    					ClientUserItem grantUser = (ClientUserItem)grant.getUserItem();
	    					if (grantUser.getUserItemId().longValue() == clonedBean.getUserItemId().longValue()){
		    					returnObject = grantUser;
		    					break;    						
	    					}
	    				}
	    			}
	    		}
			}
    	}else if(oldOrClonedBean instanceof ClientNodeItem){
    		// Nodes, devices and notes are found by scanning every cached user through the
    		// getXxxDataFromCache helpers below.
    		returnObject = this.getClientNodeItemDataFromCache(((ClientNodeItem)oldOrClonedBean).getNodeId());
    	}else if(oldOrClonedBean instanceof ClientDeviceItem){
    		returnObject = this.getClientDeviceItemDataFromCache(((DeviceItem)oldOrClonedBean).getDeviceItemId());
    	}else if(oldOrClonedBean instanceof ClientNoteItem){
    		returnObject = this.getClientNoteItemDataFromCache(((NoteItem)oldOrClonedBean).getNoteId());
		}else if(oldOrClonedBean instanceof ClientGrantItem){
			ClientGrantItem oldClientGrantItem = (ClientGrantItem)oldOrClonedBean;
			ClientDeviceItem deviceItem = this.getClientDeviceItemDataFromCache(oldClientGrantItem.getDeviceItemId());
			// A grant whose device is not cached gives null. A grant with a
			// positive id is matched with equals against the device's grants. A grant with zero or
			// a negative id is looked up by id.
			if(deviceItem != null && oldClientGrantItem.getGrantItemId().intValue() > 0){
			    for(int i = 0; i < deviceItem.getGrantItems().size(); i++){
			        if(deviceItem.getGrantItems().get(i).equals(oldClientGrantItem)){
			            returnObject = (ClientGrantItem)deviceItem.getGrantItems().get(i);
			            break;
			        }
			    }
			}else if(deviceItem != null)
			    returnObject = (ClientGrantItem)deviceItem.getGrantItemByGrantItemId(oldClientGrantItem.getGrantItemId());
		}
    	// Stays null when none of the branches matched or found anything.
    	return returnObject;
	}
    
    /**
     * Dispatches on the runtime type; other types are ignored without error. Parents must already
     * be cached: a node needs its owner user, a device its node, and a grant its device. Devices
     * and grants whose parent is missing are silently dropped.
     */
    public void addClientDataObject(Object object) throws PririTiaAuthorizationException {
        if(object instanceof ClientUserItem){
        	addClientUserItemToCache((ClientUserItem)object);
        }else if(object instanceof ClientNodeItem){
        	addClientNodeItemToCache((ClientNodeItem)object);
        }else if(object instanceof ClientDeviceItem){
        	addClientDeviceItemToCache((ClientDeviceItem)object);
        }else if(object instanceof ClientGrantItem){
        	addClientGrantItemToCache((ClientGrantItem)object);
		}else if(object instanceof ClientNoteItem){
			addClientNoteItemToCache((ClientNoteItem)object);
		}
    }
    
    /**
     * A null list does nothing. Items are added in list order, so a list should put parents before
     * their children.
     */
    public void addClientDataObject(List list) throws PririTiaAuthorizationException{
        if (list == null)
            return;
        Iterator it = list.iterator();
        while(it.hasNext())
            this.addClientDataObject(it.next());
    }

	/**
	 * Dispatches each element by type like addClientDataObject; null lists and unknown types are
	 * skipped.
	 */
	public void removeClientDataObject(List list) {
		if (list != null) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Object object = it.next();
				if (object instanceof ClientUserItem) {
					removeClientUserItemFromCache((ClientUserItem) object);
				} else if (object instanceof ClientNodeItem) {
					removeClientNodeItemFromCache((ClientNodeItem) object);
				} else if (object instanceof ClientDeviceItem) {
					removeClientDeviceItemFromCache((ClientDeviceItem) object);
				} else if (object instanceof ClientGrantItem) {
					removeClientGrantItemFromCache((ClientGrantItem) object);
				} else if (object instanceof ClientNoteItem) {
					removeClientNoteItemFromCache((ClientNoteItem) object);
				}
			}
		}
	}
    
    /**
     * For each transaction element set, updates run first, then inserts, then deletes. Notes are
     * not among the handled types, so note changes leave the cache as it is.
     */
    protected void updateCacheData(TransactionRequest request, TransactionResponse response){
        // Update client cached data
        Iterator it = request.getTxnElements().iterator();
        while(it.hasNext()){
            TransactionElements transactionElements = (TransactionElements)it.next();
            
            // An update is a remove followed by an add, so the cached object is replaced by the
            // request's object under the same parent.
            for (Iterator it_update = transactionElements.getUpdateElements().iterator(); it_update.hasNext();) {
                Object object = it_update.next();
                if(object instanceof ClientUserItem){
                    ClientUserItem userItem = (ClientUserItem)object;
                    removeClientUserItemFromCache(userItem);
                    addClientUserItemToCache(userItem);
                }else if(object instanceof ClientNodeItem){
                    ClientNodeItem clientNodeItem = (ClientNodeItem)object;
                    removeClientNodeItemFromCache(clientNodeItem);
                    addClientNodeItemToCache(clientNodeItem);
                }else if(object instanceof ClientDeviceItem){
                    ClientDeviceItem clientDeviceItem = (ClientDeviceItem)object;
                    removeClientDeviceItemFromCache(clientDeviceItem);
                    addClientDeviceItemToCache(clientDeviceItem);
                }else if(object instanceof ClientGrantItem){
                    ClientGrantItem clientGrantItem = (ClientGrantItem)object;
                    removeClientGrantItemFromCache(clientGrantItem);
                    addClientGrantItemToCache(clientGrantItem);
                }
            }
            
            // Inserted objects carry the id used in the request. The response's idMap gives the
            // server id, for example -3 mapped to 42, and the object is re-keyed before it is
            // cached. An id missing from the map becomes null.
            for (Iterator it_insert = transactionElements.getInsertElements().iterator(); it_insert.hasNext();) {
                Object object = it_insert.next();
                Map idMap = response.getIdMap();
                if(object instanceof ClientUserItem){
                    ClientUserItem userItem = (ClientUserItem)object;
                    userItem.setUserItemId((Long)idMap.get(userItem.getUserItemId()));
                    addClientUserItemToCache(userItem);
                }else if(object instanceof ClientNodeItem){
                    ClientNodeItem clientNodeItem = (ClientNodeItem)object;
                    clientNodeItem.setNodeId((Long)idMap.get(clientNodeItem.getNodeId()));
                    addClientNodeItemToCache(clientNodeItem);
                }else if(object instanceof ClientDeviceItem){
                    ClientDeviceItem clientDeviceItem = (ClientDeviceItem)object;
                    clientDeviceItem.setDeviceItemId((Long)idMap.get(clientDeviceItem.getDeviceItemId()));
                    addClientDeviceItemToCache(clientDeviceItem);
                }else if(object instanceof ClientGrantItem){
                    ClientGrantItem clientGrantItem = (ClientGrantItem)object;
                    clientGrantItem.setGrantItemId((Long)idMap.get(clientGrantItem.getGrantItemId()));
                    addClientGrantItemToCache(clientGrantItem);
                }
            }
            
            // Deletes are removed from their parent container by the same lookups as the update
            // branch.
            for (Iterator it_delete = transactionElements.getDeleteElements().iterator(); it_delete.hasNext();) {
                Object object = it_delete.next();
                if(object instanceof ClientUserItem){
                    removeClientUserItemFromCache((ClientUserItem)object);
                }else if(object instanceof ClientNodeItem){
                    removeClientNodeItemFromCache((ClientNodeItem)object);
                }else if(object instanceof ClientDeviceItem){
                    removeClientDeviceItemFromCache((ClientDeviceItem)object);
                }else if(object instanceof ClientGrantItem){
                    removeClientGrantItemFromCache((ClientGrantItem)object);
                }
            }
        }
        
    }
    
    /**
     * Users are the only top-level entries; all other types hang below a cached user.
     */
    private void addClientUserItemToCache(ClientUserItem clientUserItem){
        authorizationCacheUserKey.put(clientUserItem.getUserItemId(), clientUserItem);
    }
    
    private void removeClientUserItemFromCache(ClientUserItem clientUserItem){
        authorizationCacheUserKey.remove(clientUserItem.getUserItemId());
    }
    
    /**
     * The owner is looked up by getOwnerId with no null check, so the owner user must be cached
     * before the node is added.
     */
    private void addClientNodeItemToCache(ClientNodeItem clientNodeItem){
        ClientUserItem userItem = getClientUserItemDataFromCache(clientNodeItem.getOwnerId());
        userItem.addNode(clientNodeItem);
    }
    
    private void removeClientNodeItemFromCache(ClientNodeItem clientNodeItem){
        ClientUserItem userItem = getClientUserItemDataFromCache(clientNodeItem.getOwnerId());
        if(userItem != null){
            userItem.removeNode(clientNodeItem);
        }
    }
    
    /**
     * A device whose node is not found in any cached user is not added.
     */
    private void addClientDeviceItemToCache(ClientDeviceItem clientDeviceItem){
        ClientNodeItem clientNodeItem = getClientNodeItemDataFromCache(clientDeviceItem.getNodeId());
        if(clientNodeItem != null){
            clientNodeItem.addDeviceItem(clientDeviceItem);
        }
    }

    private void removeClientDeviceItemFromCache(ClientDeviceItem clientDeviceItem){
        ClientNodeItem clientNodeItem = getClientNodeItemDataFromCache(clientDeviceItem.getNodeId());
        if(clientNodeItem != null){
            clientNodeItem.removeDeviceItem(clientDeviceItem);
        }
    }

    /**
     * As with nodes, the note's user must already be cached.
     */
    private void addClientNoteItemToCache(ClientNoteItem clientNoteItem){
		UserItem userItem = getClientUserItemDataFromCache(clientNoteItem.getUserItemId());
		userItem.addNote(clientNoteItem);
    }
    
    /**
     * A grant is attached to its device, found by a scan of all cached users' nodes; without that
     * device it is dropped.
     */
    private void addClientGrantItemToCache(ClientGrantItem clientGrantItem){
        ClientDeviceItem clientDeviceItem = getClientDeviceItemDataFromCache(clientGrantItem.getDeviceItemId());
        if(clientDeviceItem != null)
        	clientDeviceItem.addGrantItem(clientGrantItem);
    }

    private void removeClientGrantItemFromCache(ClientGrantItem clientGrantItem){
        ClientDeviceItem clientDeviceItem = getClientDeviceItemDataFromCache(clientGrantItem.getDeviceItemId());
        if(clientDeviceItem != null)
            clientDeviceItem.removeGrantItem(clientGrantItem);
    }

    /**
     * Notes are removed from the user named by the note's own user id, not by a search.
     */
    private void removeClientNoteItemFromCache(ClientNoteItem clientNoteItem){
		ClientUserItem userItem = getClientUserItemDataFromCache(clientNoteItem.getUserItemId());
		if (userItem != null) {
			// remove the note from userItem
			userItem.removeNote(clientNoteItem);
		}
	}
    
    private ClientUserItem getClientUserItemDataFromCache(Long userItemId){
        return (ClientUserItem)authorizationCacheUserKey.get(userItemId);
    }

    /**
     * Scans the cached users in map order and returns the first node with the id. An empty cache
     * or no match gives null, because the last lookup returned null.
     */
    private ClientNodeItem getClientNodeItemDataFromCache(Long nodeId){
        ClientUserItem clientUserItem = null;
        ClientNodeItem clientNodeItem = null;
        
        Iterator it = authorizationCacheUserKey.values().iterator();
        while(it.hasNext()){
        	clientUserItem = (ClientUserItem)it.next();
        	clientNodeItem = (ClientNodeItem)clientUserItem.getNodeByNodeId(nodeId);
        	if (clientNodeItem != null)
        		break;
        }
        // Either the first match or null from the final user.
        return clientNodeItem;
    }

    /**
     * Linear scan of every cached user's notes, compared with equals on the note id.
     */
    private ClientNoteItem getClientNoteItemDataFromCache(Long noteId){
		ClientUserItem clientUserItem = null;
		ClientNoteItem clientNoteItem = null;

		Iterator it = authorizationCacheUserKey.values().iterator();
		while(it.hasNext()){
			clientUserItem = (ClientUserItem)it.next();
			for(Iterator it2 = clientUserItem.getNotes().iterator(); it2.hasNext();){
				clientNoteItem = (ClientNoteItem)it2.next();
				// here assumes a unique noteId exists for each user
				// if there are more than one notes with the same noteId exists for each user
				// then we should return the list of notes instead of a single note
				if(noteId.equals(clientNoteItem.getNoteId()))
					return clientNoteItem;
			}
		}
		return null;
	}

    /**
     * Searches each cached user's nodes in turn and returns the first device with the given id.
     */
    private ClientDeviceItem getClientDeviceItemDataFromCache(Long deviceItemId){
        ClientUserItem clientUserItem = null;
        ClientDeviceItem clientDeviceItem = null;
        ClientNodeItem clientNodeItem = null;
        List clientNodeItems = null;

        Iterator it = authorizationCacheUserKey.values().iterator();
        while(it.hasNext()){
            clientUserItem = (ClientUserItem)it.next();
            clientNodeItems = clientUserItem.getNodes();
            for (Iterator it_clientNodeItems = clientNodeItems.iterator(); it_clientNodeItems.hasNext();) {
                clientNodeItem = (ClientNodeItem)it_clientNodeItems.next();
                clientDeviceItem = (ClientDeviceItem)clientNodeItem.getDeviceItemByDeviceItemId(deviceItemId);
                if(clientDeviceItem != null)
                return clientDeviceItem;
            }
        }
        // Reached only when no node held the device, so this is null.
        return clientDeviceItem;
    }

    /**
     * Uses the same type code as getType.
     */
    protected void setAuthorizationType(TransactionRequest request){
        request.setAuthorizationType(1);
    }
    
	/**
	 * The stored credentials from the userItem field are resent through getAuthorization, which
	 * reloads the cached tree. Any failure is only logged, and the listeners below are still
	 * notified.
	 */
	public void notifyAuthorizationChanged() {
		// re-request the authorization with the cached user credentials
		try {
			AuthorizationRequest req = new AuthorizationRequest();
			req.setAuthorizationType(this.getType());
			req.setUserName(userItem.getUserName());
			req.setPassword(userItem.getPassword());
			// The user id is sent only when it is known, narrowed to int.
			if (userItem.getUserItemId() != null)
				req.setUserId(userItem.getUserItemId().intValue());
			getAuthorization(req);
		} catch (Exception e) {
			log.error(e);
		}

		// Listeners are notified even when the re-request failed.
		Iterator it = changeNotifyListeners.iterator();
		while (it.hasNext()) {
			((AuthorizationChangeNotifyListener) it.next()).notifyAuthorizationChanged();
		}

	}
	
    /**
     * Converts the server user into a ClientUserItem and rebuilds its notes, grants and nodes as
     * client objects bound to this agent. setDeviceReferenceToGrants must come after
     * translateNodeData, because it looks devices up in the translated node lists.
     */
    private Object processUserResponse(Object object) throws Exception{
    	UserItem userItem = (UserItem)object;
    	ClientUserItem clientUserItem = new ClientUserItem();
    	
    	// copy UserItem to ClientUserItem
    	Long userItemId = userItem.getUserItemId();
    	// The id is cleared on the server object during the copy and then set explicitly on the
    	// client copy; the server object gets its id back afterwards.
    	userItem.setUserItemId(null);
    	AuthorizationUtil.copyUserItemToClientUserItem(clientUserItem, userItem);
    	clientUserItem.setUserItemId(userItemId);
    	userItem.setUserItemId(userItemId);
        
    	// Every client object created here gets this agent, so later calls from those objects
    	// reach this cache.
    	clientUserItem.setAuthorizationAgent(this);
        
        // Adding the ClientNoteItem into List of NoteItem of UserItem
        translateNotes(clientUserItem);
        
        // Translate all GrantItem data into ClientGrantItem for UserItem
        translateGrants(clientUserItem);

        // Adding the ClientNodeItem into List of NodeItem of ClientUserItem
        translateNodeData(clientUserItem);
        
        // Setup device reference to the GrantItem
        setDeviceReferenceToGrants(clientUserItem);
        
    	return clientUserItem;
    }

    /**
     * Replaces the copied note list with a keyed list of ClientNoteItem copies. The note id is set
     * explicitly after the copy and is not cleared on the source.
     */
    private void translateNotes(ClientUserItem clientUserItem) throws Exception{
        List noteItems = clientUserItem.getNotes();
        List newNoteItems = new ClientDataKeyedListImpl();
        NoteItem noteItem;
        for(int i = 0; i < noteItems.size(); i++){
            noteItem = (NoteItem)noteItems.get(i);
            ClientNoteItem clientNoteItem = new ClientNoteItem();
            // copy NoteItem to ClientNoteItem
            Long noteId = noteItem.getNoteId();
            AuthorizationUtil.copyNoteItemToClientNoteItem(clientNoteItem, noteItem);
            clientNoteItem.setNoteId(noteId);
            
            clientNoteItem.setAuthorizationAgent(this);
            
            newNoteItems.add(clientNoteItem);
        }
        clientUserItem.setNotes(newNoteItems);
    }

    /**
     * Points each user-level grant at the ClientDeviceItem held in the node tree, replacing the
     * standalone device copy made by translateGrants.
     */
    private void setDeviceReferenceToGrants(ClientUserItem clientUserItem) throws Exception{
        List grantItems;
        grantItems = clientUserItem.getGrants();
        GrantItem grantItem;
        for(int i = 0; i < grantItems.size(); i++){
            grantItem = (GrantItem)grantItems.get(i);
            Long id = grantItem.getDeviceItemId();
            // Becomes null when no node of this user holds the device.
            grantItem.setDeviceItem(findClientDevice(clientUserItem, id));
        }
    }

    /**
     * Needs node device lists that are ClientDataKeyedList, which is true only after
     * translateNodeData. Returns the first node's device with the id, or null.
     */
    private ClientDeviceItem findClientDevice(ClientUserItem clientUserItem, Long id){
        List nodeItems; 
        nodeItems = clientUserItem.getNodes();
        NodeItem nodeItem;
        ClientDeviceItem clientDeviceItem = null;
        for(Iterator iterator = nodeItems.iterator(); iterator.hasNext();){
            nodeItem = (NodeItem)iterator.next();
            ClientDataKeyedList devices = (ClientDataKeyedList)nodeItem.getDeviceItems();
            // This is a keyed lookup by the device id, not a list index.
            clientDeviceItem = (ClientDeviceItem)devices.get(id);
            if (clientDeviceItem != null) {
                break;
            }
        }
        return clientDeviceItem;
    }

    /**
     * Builds ClientGrantItem copies for the user's own grants, each linked back to the new client
     * user. The copies keep their list positions through add(i, ...).
     */
    private void translateGrants(ClientUserItem clientUserItem) throws Exception{
        List grantItems;
        grantItems = clientUserItem.getGrants();
        List newGrantItems = new ClientDataKeyedListImpl();
        GrantItem grantItem;
        for(int i = 0; i < grantItems.size(); i++){
            grantItem = (GrantItem)grantItems.get(i);
            ClientGrantItem clientGrantItem = new ClientGrantItem();
            // copy GrantItem to ClientGrantItem
            Long grantItemId = grantItem.getGrantItemId();
            // Same save, clear, copy, restore sequence as for the user, so the grant id comes from
            // the saved value.
            grantItem.setGrantItemId(null);
            AuthorizationUtil.copyGrantItemToClientGrantItem(clientGrantItem, grantItem);
            grantItem.setGrantItemId(grantItemId);
            clientGrantItem.setGrantItemId(grantItemId);
            // set the UserItem reference
            clientGrantItem.setUserItem(clientUserItem);
            clientGrantItem.setAuthorizationAgent(this);
            
            // DeviceItem in the GrantItem
            DeviceItem deviceItem = grantItem.getDeviceItem();
            // This device copy is temporary; setDeviceReferenceToGrants later swaps it for the
            // node tree's device object.
            ClientDeviceItem clientDeviceItem = new ClientDeviceItem();
            // copy DeviceItem to ClientDeviceItem
            Long deviceItemId = deviceItem.getDeviceItemId();
            deviceItem.setDeviceItemId(null); 
            AuthorizationUtil.copyDeviceItemToClientDeviceItem(clientDeviceItem, deviceItem);
            deviceItem.setDeviceItemId(deviceItemId);
            clientDeviceItem.setDeviceItemId(deviceItemId);
            // setAuthorizationAgent is called a second time on the same grant below, with the same
            // agent.
            clientGrantItem.setDeviceItem(clientDeviceItem);
            clientGrantItem.setAuthorizationAgent(this);
            
            newGrantItems.add(i, clientGrantItem);
        }
        clientUserItem.setGrants(newGrantItems);
    }

    /**
     * Translates each node and then its devices, so the whole node, device and grant subtree
     * becomes client objects. The source NodeItem's id is not restored after the copy.
     */
    private void translateNodeData(ClientUserItem clientUserItem) throws Exception{
        List nodeItems;
        nodeItems = clientUserItem.getNodes();
        List newNodeItems = new ClientDataKeyedListImpl();
        NodeItem nodeItem;
        for(int i = 0; i < nodeItems.size(); i++){
            nodeItem = (NodeItem)nodeItems.get(i);
            ClientNodeItem clientNodeItem = new ClientNodeItem();
            // copy NodeItem to ClientNodeItem
            Long nodeId = nodeItem.getNodeId(); 
            nodeItem.setNodeId(null);
            AuthorizationUtil.copyNodeItemToClientNodeItem(clientNodeItem, nodeItem);
            clientNodeItem.setNodeId(nodeId);
            clientNodeItem.setAuthorizationAgent(this);
            newNodeItems.add(i, clientNodeItem);
            // Each node gets its own new ClientUserItem owner, even when the owner is the root
            // user, so owner objects are separate from the cached root.
            ClientUserItem clientOwner = new ClientUserItem(); 
            clientOwner.setAuthorizationAgent(this);
            AuthorizationUtil.copyUserItemToClientUserItem(clientOwner, nodeItem.getOwner());
            clientNodeItem.setOwner(clientOwner);
            
            translateDeviceData(clientNodeItem);
        }
        clientUserItem.setNodes(newNodeItems);
    }

    /**
     * Builds device copies linked back to their ClientNodeItem, then translates each device's
     * grants.
     */
    private void translateDeviceData(ClientNodeItem clientNodeItem) throws Exception{
        List deviceItems;
        deviceItems = clientNodeItem.getDeviceItems();
        List newDeviceItems = new ClientDataKeyedListImpl();
        DeviceItem deviceItem;
        for(int i = 0; i < deviceItems.size(); i++){
            deviceItem = (DeviceItem)deviceItems.get(i);
            ClientDeviceItem clientDeviceItem = new ClientDeviceItem();
            // copy DeviceItem to ClientDeviceItem
            Long deviceItemId = deviceItem.getDeviceItemId(); 
            deviceItem.setDeviceItemId(null); 
            AuthorizationUtil.copyDeviceItemToClientDeviceItem(clientDeviceItem, deviceItem);
            clientDeviceItem.setDeviceItemId(deviceItemId);
            clientDeviceItem.setAuthorizationAgent(this);
            // This back link is what setRightTree follows through
            // grant.getDeviceItem().getNode().getOwner().
            clientDeviceItem.setNode(clientNodeItem);
            newDeviceItems.add(i, clientDeviceItem);
            translateGrantItemData(clientDeviceItem);
        }
        clientNodeItem.setDeviceItems(newDeviceItems);
    }

    /**
     * Builds grant copies for one device and, when a grant names a user, a separate ClientUserItem
     * copy of that user. The user's id is not cleared before this copy, unlike the other copies.
     */
    private void translateGrantItemData(ClientDeviceItem clientDeviceItem) throws Exception{
        List grantItems;
        grantItems = clientDeviceItem.getGrantItems();
        List newGrantItems = new ClientDataKeyedListImpl();
        GrantItem grantItem;
        for(int i = 0; i < grantItems.size(); i++){
            grantItem = (GrantItem)grantItems.get(i);
            ClientGrantItem clientGrantItem = new ClientGrantItem();
            // copy GrantItem to ClientGrantItem
            Long grantItemId = grantItem.getGrantItemId(); 
            grantItem.setGrantItemId(null); 
            AuthorizationUtil.copyGrantItemToClientGrantItem(clientGrantItem, grantItem);
            clientGrantItem.setGrantItemId(grantItemId);
            clientGrantItem.setAuthorizationAgent(this);
            clientGrantItem.setDeviceItem(clientDeviceItem);
            newGrantItems.add(i, clientGrantItem);
            
            // A grant without a user keeps whatever user reference the copy step gave it.
            UserItem userItem = grantItem.getUserItem();
            if(userItem != null) {
                ClientUserItem newUserItem = new ClientUserItem();
                // copy UserItem to ClientUserItem
                Long uid = userItem.getUserItemId();
                AuthorizationUtil.copyUserItemToClientUserItem(newUserItem, userItem);
                newUserItem.setUserItemId(uid);
                newUserItem.setAuthorizationAgent(this);
                clientGrantItem.setUserItem(newUserItem);
            }
        }
        clientDeviceItem.setGrantItems(newGrantItems);
    }
    
	/**
	 * Replaces the map rather than clearing it, so getRootDataObject returns null and every lookup
	 * misses until new data is added.
	 */
	public void clearCache() {
		authorizationCacheUserKey = new ConcurrentHashMap();
	}
    
    /**
     * The user id is set only when one has been cached; name and password are always copied, even
     * if null.
     */
    public void setRequest(AuthorizationRequest request){
        request.setAuthorizationType(getType());
        request.setUserName(userItem.getUserName());
        request.setPassword(userItem.getPassword());
        if(userItem.getUserItemId() != null)
            request.setUserId(userItem.getUserItemId());
    }
    
    /**
     * Stores the credentials that later requests and notifyAuthorizationChanged reuse.
     */
    public void cacheUserInfomation(AuthorizationRequest request){
        this.userItem.setUserName(request.getUserName());
        this.userItem.setPassword(request.getPassword());
        // The request's int user id is wrapped as a Long; an id of 0 stored here is later skipped
        // by setAuthenticationParameter, which sends only ids above 0.
        this.userItem.setUserItemId(new Long(request.getUserId()));
    }
    
    /**
     * Both credential pairs are set on the request, the userItem values after the authentication
     * values.
     */
    protected void setAuthenticationParameter(TransactionRequest request){
        request.setAuthorizationType(1);
        request.setUserName(authentication.getUserName());
        request.setPasswd(authentication.getPassword());
        request.setUserName(userItem.getUserName());
        request.setPasswd(userItem.getPassword());
        // Only a positive cached id is sent, so a missing id or 0 from cacheUserInfomation leaves
        // the request's user id unset.
        if(userItem.getUserItemId() != null && userItem.getUserItemId().intValue() > 0)
            request.setUserId(userItem.getUserItemId());
    }

	/**
	 * Only this agent's cache is checked for emptiness, but the root is read from the given agent.
	 * The grant side and then the node side of that root are rebound to the given agent.
	 */
	protected void setAuthorizaitonAgentIntoClientDataObject(AuthorizationAgent authorizationAgent) {
		// nothing cached yet, so there is no data object to set the agent on
    	if(authorizationCacheUserKey.isEmpty())
    		return; 
    	
        // The given agent must return a ClientUserItem root here.
        ClientUserItem rootData = (ClientUserItem)authorizationAgent.getRootDataObject(); 
		rootData.setAuthorizationAgent(authorizationAgent);
		
		this.setLeftTree(rootData, authorizationAgent);
		
		this.setRightTree(rootData, authorizationAgent);
		
	}

	/**
	 * Rebinds the notes, then every node, device and grant under the root. For each grant it also
	 * rebinds the grant's user and the owner of the grant's device's node, which expects both to
	 * be present.
	 */
	private void setRightTree(ClientUserItem rootData, AuthorizationAgent authorizationAgent) {
		// for the right tree
		List notes = rootData.getNotes();
		if(notes != null && notes.size() > 0){
			// for each note item
			Iterator noteIt = notes.iterator();
			while(noteIt.hasNext()){
				ClientNoteItem note = (ClientNoteItem)noteIt.next();
				note.setAuthorizationAgent(authorizationAgent);
			}
		}
		
		List nodes = rootData.getNodes();
		if(nodes != null && nodes.size() > 0){
			// for each node item
			Iterator nodeIt = nodes.iterator();
			while(nodeIt.hasNext()){
				ClientNodeItem node = (ClientNodeItem)nodeIt.next();
				node.setAuthorizationAgent(authorizationAgent);
				List devices = node.getDeviceItems();
				if(devices != null && devices.size() > 0){
					Iterator deviceIt = devices.iterator();
					while(deviceIt.hasNext()){
						ClientDeviceItem deviceItem = (ClientDeviceItem)deviceIt.next();
						deviceItem.setAuthorizationAgent(authorizationAgent);
						List grants = deviceItem.getGrantItems();
						if(grants != null && grants.size() > 0){
							Iterator grantIt = grants.iterator(); 
							while(grantIt.hasNext()){
								ClientGrantItem grantItem = (ClientGrantItem)grantIt.next();
								// Grant users and node owners are separate ClientUserItem copies
								// from translation, so they need their own rebinding.
								grantItem.setAuthorizationAgent(authorizationAgent);
								((ClientUserItem)grantItem.getUserItem()).setAuthorizationAgent(authorizationAgent);
								((ClientUserItem)grantItem.getDeviceItem().getNode().getOwner()).setAuthorizationAgent(authorizationAgent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebinds the root user's own grants and the device each one points to, which after
	 * setDeviceReferenceToGrants is the node tree's device.
	 */
	private void setLeftTree(ClientUserItem rootData, AuthorizationAgent authorizationAgent) {
		// for the left tree 
		List grants = rootData.getGrants();
		if(grants != null && grants.size() > 0){
			Iterator grantIt = grants.iterator();
			while(grantIt.hasNext()){
				ClientGrantItem grant = (ClientGrantItem)grantIt.next();
				grant.setAuthorizationAgent(authorizationAgent);
				// This device is the one set by setDeviceReferenceToGrants, or null when no node
				// of the user held it.
				ClientDeviceItem device = (ClientDeviceItem)grant.getDeviceItem();
				device.setAuthorizationAgent(authorizationAgent);
			}
		}
	}
	
}
