/*
 * Keeps a client-side cache of one node's authorization tree (the node, its owner, its devices and
 * each device's grants), keyed by node id in the inherited authorizationCacheNodeKey map. A server
 * response enters through processResponseObject. That method stores the node id and auth code in
 * the shared authentication object. It then converts the persistent NodeItem graph into client
 * objects through processNodeResponse and its translate helpers. Later edits arrive either
 * directly through addClientDataObject and removeClientDataObject, or after a committed
 * transaction through updateCacheData, which replays updates, inserts and deletes against the
 * cached tree. Devices and grants are reached by walking down from cached nodes, so a device or
 * grant whose parent is not cached is silently skipped.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.authorization.dataObject.ClientDataKeyedListImpl;
import com.priritia.communication.authorization.dataObject.ClientDataObject;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.exception.PririTiaAuthorizationException;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NodeAuthorizationAgentImpl extends AbstractAuthorizationAgent{


	private static final long serialVersionUID = 3417656672981747455L;
	private static final Log log = LogFactory
			.getLog(NodeAuthorizationAgentImpl.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not switch the debug
	 * message on or off.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	
	/**
	 * Instances are created only through createNodeAuthorizationAgent.
	 */
	private NodeAuthorizationAgentImpl()
	{
		
	}
	
	public static NodeAuthorizationAgentImpl createNodeAuthorizationAgent()
	{
		return new NodeAuthorizationAgentImpl();
	}
	
	protected void processResponseObject(Object authorization) throws Exception
	{
		NodeItem nodeItem = (NodeItem) authorization;
		
		// The node id is always copied; when the response carries no auth code, the previously
		// stored auth code is kept.
		authentication.setNodeId(nodeItem.getNodeId());
		Long authCode = nodeItem.getAuthCode();
		if( authCode != null)
			authentication.setAuthCode(nodeItem.getAuthCode());
		else
			log.info("----- the node has no authCode. ");
		// Java evaluates arguments left to right, so the key is read before processNodeResponse
		// clears the id on nodeItem; reversing them would put the entry under a null key.
		authorizationCacheNodeKey.put(nodeItem.getNodeId(), processNodeResponse(nodeItem));
	}
	
	public Object getRootDataObject()
	{
		// Returns whichever value the map's iterator yields first, which is the root only while a
		// single node is cached; returns null when the cache is empty.
		if(authorizationCacheNodeKey.size() > 0)
		{
			return authorizationCacheNodeKey.values().iterator().next();
		}
		else
			return null;
	}
	
	public int getType()
	{
		// Type 2 marks node authorization; setAuthorizationType and setAuthenticationParameter
		// send the same value.
		return 2;
	}
	
	/**
	 * Maps a possibly stale or cloned bean to the cached instance with the same id; returns null
	 * when nothing matches or the type is not handled.
	 */
	public Object getLocalReference(Object oldOrClonedBean)
	{
		ClientDataObject returnObject = null;
		
		if( oldOrClonedBean instanceof ClientUserItem)
		{
			// A user bean resolves to the owner of the first cached node, whatever its id.
			returnObject = (ClientUserItem) ((ClientNodeItem) authorizationCacheNodeKey.values().iterator().next()).getOwner();
		}
		
		
		List nodeItems = new ArrayList();
		if( !authorizationCacheNodeKey.isEmpty() )
			nodeItems.add(authorizationCacheNodeKey.values().iterator().next());

		if( oldOrClonedBean instanceof ClientNodeItem )
		{
			returnObject = getClientNodeItemDataFromCache( ((ClientNodeItem)oldOrClonedBean).getNodeId());
		}
		if( oldOrClonedBean instanceof ClientDeviceItem )
		{
			returnObject = getClientDeviceItemDataFromCache(((DeviceItem)oldOrClonedBean).getDeviceItemId());
		}
		if( oldOrClonedBean instanceof ClientGrantItem )
		{
			// A grant is found in two steps: first its device by device id, then the grant inside
			// that device by grant id.
			ClientGrantItem oldClientGrantItem = (ClientGrantItem) oldOrClonedBean;
			DeviceItem deviceItem = getClientDeviceItemDataFromCache(oldClientGrantItem.getDeviceItemId());
			
			if( deviceItem != null )
				returnObject = (ClientGrantItem) deviceItem.getGrantItemByGrantItemId(oldClientGrantItem.getGrantItemId());
		}
		
		return returnObject;
	}
	
	/**
	 * User items are rejected with an exception, and objects of any other unlisted type are
	 * ignored without error.
	 */
	public void addClientDataObject(Object object) throws PririTiaAuthorizationException
	{
		if( object instanceof ClientUserItem)
		{
			throw new PririTiaAuthorizationException("client user object can't be store when we use node authorization agent.");
		}
		else if( object instanceof ClientNodeItem  )
		{
			addClientNodeItemToCache((ClientNodeItem)object);
		}
		else if( object instanceof ClientDeviceItem )
		{
			addClientDeviceItemToCache((ClientDeviceItem) object);
		}
		else if( object instanceof ClientGrantItem )
		{
			addClientGrantItemToCache((ClientGrantItem) object);
		}
	}
	
	/**
	 * A null list is a no-op; elements are applied in order, so an exception stops the loop and
	 * leaves the earlier elements already cached.
	 */
	public void addClientDataObject(List list) throws PririTiaAuthorizationException
	{
		if(list == null)
			return ;
		
		Iterator it = list.iterator();
		while( it.hasNext() )
		{
			Object object  =it.next();
			
			addClientDataObject( object );
		}
	}
	
	public void removeClientDataObject(List list)  throws PririTiaAuthorizationException
	{
		if(list == null)
			return;

		Iterator it = list.iterator();
		while( it.hasNext() )
		{
			Object object  =it.next();
			// A user item throws mid-list, after the items before it have already been removed.
			if( object instanceof ClientUserItem)
			{
				throw new PririTiaAuthorizationException("client user object can't be store when we use node authorization agent.");
			}
			else if( object instanceof ClientNodeItem  )
			{
				removeClientNodeItemFromCache((ClientNodeItem)object);
			}
			else if( object instanceof ClientDeviceItem )
			{
				removeClientDeviceItemFromCache((ClientDeviceItem) object);
			}
			else if( object instanceof ClientGrantItem )
			{
				removeClientGrantItemFromCache((ClientGrantItem) object);
			}
		}
	}
	
	private void removeClientNodeItemFromCache( ClientNodeItem clientNodeItem )
	{
		authorizationCacheNodeKey.remove(clientNodeItem.getNodeId());
	}
	
	private void removeClientDeviceItemFromCache(ClientDeviceItem clientDeviceItem)
	{
		// A device is removed through its parent node; if that node is not cached, nothing
		// happens.
		ClientNodeItem clientNodeItem = getClientNodeItemDataFromCache(clientDeviceItem.getNodeId());
		
		if(clientNodeItem != null)
		{
			clientNodeItem.removeDeviceItem(clientDeviceItem);
		}
	}
	
	private void removeClientGrantItemFromCache(ClientGrantItem clientGrantItem)
	{
		// A grant is removed through its device, which is found by scanning every cached node.
		ClientDeviceItem clientDeviceItem = getClientDeviceItemDataFromCache(clientGrantItem.getDeviceItemId());
		
		if( clientDeviceItem != null)
		{
			clientDeviceItem.removeGrantItem(clientGrantItem);
		}
	}
	
	private void addClientNodeItemToCache( ClientNodeItem clientNodeItem )
	{
		authorizationCacheNodeKey.put(clientNodeItem.getNodeId(), clientNodeItem);
	}
	
	private void addClientDeviceItemToCache(ClientDeviceItem clientDeviceItem)
	{
		// If the device's node is not cached, the device is dropped without error.
		ClientNodeItem clientNodeItem = getClientNodeItemDataFromCache(clientDeviceItem.getNodeId());
		
		if(clientNodeItem != null )
		{
			clientNodeItem.addDeviceItem(clientDeviceItem);
		}
	}
	
	private void addClientGrantItemToCache(ClientGrantItem clientGrantItem)
	{
		// Same rule one level down: the grant is added only if its device is already in the cache.
		ClientDeviceItem clientDeviceItem = getClientDeviceItemDataFromCache(clientGrantItem.getDeviceItemId());
		
		if( clientDeviceItem != null )
		{
			clientDeviceItem.addGrantItem(clientGrantItem);
		}
	}
	
	//update the cache. 
	protected void updateCacheData(TransactionRequest request , TransactionResponse response )
	{
		// Each element group is applied as updates first, then inserts, then deletes, so an object
		// inserted and deleted in one group ends up removed.
		Iterator it = request.getTxnElements().iterator();
		while( it.hasNext() )
		{
			TransactionElements transactionElements = (TransactionElements) it.next();
			
			Iterator it_update = transactionElements.getUpdateElements().iterator();
			while(it_update.hasNext() )
			{
				Object object = it_update.next();
				if( object instanceof ClientNodeItem )
				{
					ClientNodeItem clientNodeItem = (ClientNodeItem) object;
					// An update is a remove followed by an add, so the cached copy is replaced by
					// the submitted object instead of being merged with it.
					removeClientNodeItemFromCache(clientNodeItem);
					addClientNodeItemToCache(clientNodeItem);
				}
				else if(object instanceof ClientDeviceItem)
				{
					ClientDeviceItem clientDeviceItem = (ClientDeviceItem) object;
					removeClientDeviceItemFromCache(clientDeviceItem);
					addClientDeviceItemToCache(clientDeviceItem);
				}
				else if( object instanceof ClientGrantItem )
				{
					ClientGrantItem clientGrantItem = (ClientGrantItem) object;
					removeClientGrantItemFromCache(clientGrantItem);
					addClientGrantItemToCache(clientGrantItem);
				}
			}

			Iterator it_insert = transactionElements.getInsertElements().iterator();
			while(it_insert.hasNext() )
			{
				Object object = it_insert.next();
				
				// idMap translates the ids the client sent into the ids the server assigned; an id
				// missing from the map becomes null, because Map.get returns null.
				Map idMap = response.getIdMap();
				
				
				if( object instanceof ClientNodeItem)
				{
					ClientNodeItem clientNodeItem = (ClientNodeItem)object;
					clientNodeItem.setNodeId((Long)idMap.get(clientNodeItem.getNodeId()));
					addClientNodeItemToCache(clientNodeItem);
				}
				else if(object instanceof ClientDeviceItem)
				{
					ClientDeviceItem clientDeviceItem = (ClientDeviceItem)object;
					// Only the device's own id is remapped; its node id is used as sent to find
					// the parent node.
					clientDeviceItem.setDeviceItemId((Long)idMap.get(clientDeviceItem.getDeviceItemId()));
					addClientDeviceItemToCache(clientDeviceItem);
				}
				else if(object instanceof ClientGrantItem)
				{
					ClientGrantItem clientGrantItem = (ClientGrantItem) object;
					// The grant's device id is not remapped, so its parent is looked up by the id
					// the grant already carries.
					clientGrantItem.setGrantItemId((Long)idMap.get(clientGrantItem.getGrantItemId()));
					addClientGrantItemToCache(clientGrantItem);
				}
				
			}
			
			Iterator it_delete = transactionElements.getDeleteElements().iterator();
			while(it_delete.hasNext() )
			{
				Object object = it_delete.next();
				if(object instanceof ClientNodeItem )
				{
					removeClientNodeItemFromCache((ClientNodeItem) object );
				}
				else if(object instanceof ClientDeviceItem )
				{
					removeClientDeviceItemFromCache((ClientDeviceItem) object);
				}
				else if(object instanceof ClientGrantItem)
				{
					removeClientGrantItemFromCache((ClientGrantItem) object);
				}
			}
			
		}

	}
	
	private ClientNodeItem getClientNodeItemDataFromCache(Long nodeId)
	{
		// This is a direct map lookup, unlike the device lookup, which has to scan.
		return (ClientNodeItem) authorizationCacheNodeKey.get(nodeId);
	}

	/**
	 * Scans every cached node and returns the first device with a matching id, or null; the cost
	 * grows with the number of nodes.
	 */
	private ClientDeviceItem getClientDeviceItemDataFromCache(Long deviceItemId)
	{
		ClientDeviceItem clientDeviceItem = null;
		Iterator it = authorizationCacheNodeKey.values().iterator();
		
		while(it.hasNext())
		{
			ClientNodeItem clientNodeItem = (ClientNodeItem) it.next();
			clientDeviceItem = (ClientDeviceItem) clientNodeItem.getDeviceItemByDeviceItemId(deviceItemId);
			if( clientDeviceItem != null )
				return clientDeviceItem;
		}
		
		return clientDeviceItem;
	}
	
	protected void setAuthorizationType( TransactionRequest request)
	{
		request.setAuthorizationType(2);
	}
	
	/**
	 * Refetches authorization with the current node credentials. Failures are only logged, and the
	 * listeners are notified in either case.
	 */
	public void notifyAuthorizationChanged()
	{
		if(DEBUG)
			log.debug("---- Authorization changed notify message: ");
		
		try
		{
			AuthorizationRequest req = new AuthorizationRequest();
			req.setAuthorizationType(getType());
			// A node id of -1 means no node is authenticated, so the request is sent without a
			// node id or auth code.
			if( authentication.getNodeId() != -1 )
			{
				req.setNodeId(authentication.getNodeId());
				req.setAuthCode(authentication.getAuthCode());
			}
			getAuthorization(req );
		}
		catch(Exception e)
		{
			log.error(e);
		}
		
		Iterator it = changeNotifyListeners.iterator();
		while(it.hasNext())
		{
			((AuthorizationChangeNotifyListener)it.next()).notifyAuthorizationChanged();
		}
	}
	
	/**
	 * Converts a server NodeItem into a ClientNodeItem tree. The id is cleared on the source
	 * before the copy and set on the result afterwards, so the source NodeItem is left with a null
	 * id.
	 */
	protected Object processNodeResponse(Object oldNodeItem) throws Exception
	{
		NodeItem nodeItem = (NodeItem) oldNodeItem;
		ClientNodeItem clientNodeItem = new ClientNodeItem();
		
		Long nodeId = nodeItem.getNodeId();
		nodeItem.setNodeId(null);
		AuthorizationUtil.copyNodeItemToClientNodeItem(clientNodeItem,nodeItem);
		clientNodeItem.setNodeId(nodeId);

		clientNodeItem.setAuthorizationAgent(this);
	

		// The owner is converted before the devices; both helpers read from clientNodeItem, so
		// both must run after the copy above.
		translateUserItemData(clientNodeItem);
		translateDeviceData(clientNodeItem);
		
		return clientNodeItem;
	}
	private void translateUserItemData( ClientNodeItem clientNodeItem ) throws Exception
	{

		// The owner is assumed non-null; a node without an owner makes getUserItemId throw.
		UserItem owner = clientNodeItem.getOwner();
		ClientUserItem clientOwner = new ClientUserItem();
		
		Long ownerId = owner.getUserItemId();
		owner.setUserItemId(null);
		AuthorizationUtil.copyUserItemToClientUserItem(clientOwner, owner);
		clientOwner.setUserItemId(ownerId);
		
		clientNodeItem.setOwner(clientOwner);
		clientNodeItem.setAuthorizationAgent(this);
	}
	
	private void translateDeviceData( ClientNodeItem clientNodeItem ) throws Exception
	{
		List deviceItems = clientNodeItem.getDeviceItems();
		List newDeviceItems = new ClientDataKeyedListImpl();
		
		// The device list is rebuilt by position, so entry i of the new list is the converted form
		// of entry i of the old one.
		for( int i=0; i< deviceItems.size(); i++ )
		{
			DeviceItem deviceItem = (DeviceItem) deviceItems.get(i);
			ClientDeviceItem clientDeviceItem = new ClientDeviceItem();

			//translate the data
			Long deviceItemId = deviceItem.getDeviceItemId();
			deviceItem.setDeviceItemId(null);
			AuthorizationUtil.copyDeviceItemToClientDeviceItem(clientDeviceItem, deviceItem);
			
			clientDeviceItem.setDeviceItemId(deviceItemId);
			clientDeviceItem.setAuthorizationAgent(this);
			// The back-reference ties each client device to the new client node, not to the server
			// object.
			clientDeviceItem.setNode(clientNodeItem);
			
		
			newDeviceItems.add(i, clientDeviceItem);
			
			// Grants are converted after the device is stored, using the grant list that was
			// copied onto clientDeviceItem.
			translateGrantItemData( clientDeviceItem );
		}
		
		clientNodeItem.setDeviceItems(newDeviceItems);
	}
	
	private void translateGrantItemData( ClientDeviceItem clientDeviceItem ) throws Exception
	{
		List grantItems = clientDeviceItem.getGrantItems();
		List newGrantItems = new ClientDataKeyedListImpl();
		
		for( int i=0; i <grantItems.size(); i++)
		{
			GrantItem grantItem = (GrantItem)grantItems.get(i);
			ClientGrantItem clientGrantItem = new ClientGrantItem();
			
			Long grantItemId = grantItem.getGrantItemId();
			grantItem.setGrantItemId(null);
			AuthorizationUtil.copyGrantItemToClientGrantItem(clientGrantItem,grantItem);
			
			clientGrantItem.setGrantItemId(grantItemId);
			clientGrantItem.setAuthorizationAgent(this);
			clientGrantItem.setDeviceItem(clientDeviceItem);
			
			// Grants keep their original order, in the same way as devices.
			newGrantItems.add(i, clientGrantItem);
		}
		
		clientDeviceItem.setGrantItems(newGrantItems);
	}
	public void clearCache() {
		// Empties the cache only; the stored node id and auth code in authentication are kept.
		authorizationCacheNodeKey.clear();
	}
	@Override
	public void setRequest(AuthorizationRequest request) {
		// Fills an outgoing request with type 2 and the stored credentials, including -1 when no
		// node has been authenticated.
		request.setAuthorizationType(getType());
		request.setNodeId(authentication.getNodeId());
		request.setAuthCode(authentication.getAuthCode());
	}
	
	@Override
	public void cacheUserInfomation(AuthorizationRequest authenticationReq) {
		// Stores the credentials from a login request so that later transactions and refetches can
		// reuse them.
		authentication.setNodeId(authenticationReq.getNodeId());
		authentication.setAuthCode(authenticationReq.getAuthCode());
	}


	@Override
	protected boolean verifyAuthenticationInformation() {
		// Authentication counts as present only when a real node id has been stored, not the -1
		// sentinel.
		return (authentication.getNodeId() != -1);
	}
	
	protected void setAuthenticationParameter(TransactionRequest request)
	{
		request.setAuthorizationType(2);
		request.setNodeId(authentication.getNodeId());
		request.setAuthCode(authentication.getAuthCode());
	}
	@Override
	protected void setAuthorizaitonAgentIntoClientDataObject(
			AuthorizationAgent authorizationAgent) {
		// With an empty cache there is no tree to relink, so the method returns early.
		if(authorizationCacheNodeKey.isEmpty())
			return;
		
		// The root is taken from the given agent, not from this one; only that single node's
		// devices and grants are relinked.
		ClientNodeItem rootData = (ClientNodeItem)authorizationAgent.getRootDataObject();

		rootData.setAuthorizationAgent(authorizationAgent);
		
		List devices = rootData.getDeviceItems();
		if(devices != null && devices.size() > 0)
		{
			Iterator deviceIt = devices.iterator();
			while(deviceIt.hasNext())
			{
				ClientDeviceItem deviceItem = (ClientDeviceItem)deviceIt.next();
				deviceItem.setAuthorizationAgent(authorizationAgent);
				List grants = deviceItem.getGrantItems();
				if(grants != null && grants.size() > 0)
				{
					Iterator grantIt = grants.iterator();
					while(grantIt.hasNext())
					{
						ClientGrantItem grantItem = (ClientGrantItem)grantIt.next();
						grantItem.setAuthorizationAgent(authorizationAgent);
					}
				}
			}
		}
	}

}
