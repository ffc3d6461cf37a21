/*
 * Serializable record of a node: name, owner, auth code, flags, two key blobs, and an ordered list
 * of device items. Beside the list it keeps a map from device item id to list position, so lookups
 * by id skip scanning the list. addDeviceItem, removeDeviceItem and setDeviceItems each update the
 * list and the map together. Equality and hash code depend on nodeId alone.
 */
package com.priritia.communication.server.database.hibernate;

import java.io.Serializable;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SecurityNodeItem implements Serializable  {

	private static final long serialVersionUID = 1L;
	private Long nodeId;
	private Long authCode;
	private String nodeName;
	private Blob publicKey;
	private Blob privateKey;
	private Integer flags;
	private Long ownerId;
	private UserItem owner;
	
	/**
	 * Returned live by getDeviceItems; changing it there instead of through the add and remove
	 * methods leaves deviceItemsIndex holding stale positions.
	 */
	private List deviceItems = new LinkedList();
	// maps device item id to its position in deviceItems
	private Map deviceItemsIndex = new HashMap(); 
	
	
	public SecurityNodeItem(){
		
	}
	
	public SecurityNodeItem(Long nodeId, String nodeName, Long ownerId){
		this.nodeId = nodeId;
		this.nodeName = nodeName;
		this.ownerId = ownerId;
		// Only this constructor sets authCode to -1; the no-arg constructor leaves it null.
		this.authCode = new Long(-1);
	}
	
	public Long getNodeId() {
		return nodeId;
	}
	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}
	public Long getAuthCode() {
		return authCode;
	}
	public void setAuthCode(Long authCode) {
		this.authCode = authCode;
	}

	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
	public Blob getPrivateKey() {
		return privateKey;
	}
	public void setPrivateKey(Blob privateKey) {
		this.privateKey = privateKey;
	}
	public Blob getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(Blob publicKey) {
		this.publicKey = publicKey;
	}

	public Long getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Integer getFlags() {
		return flags;
	}
	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	public DeviceItem getDeviceItemByDeviceItemId(Long deviceItemId){
		Integer deviceItemIndex = (Integer)deviceItemsIndex.get( deviceItemId );
		if(deviceItemIndex!=null)
			return (DeviceItem)deviceItems.get(deviceItemIndex.intValue());
		else
			return null;
	}
	public List getDeviceItems() {
		return deviceItems;
	}
	
	public void addDeviceItem( DeviceItem deviceItem) {
		
		// Items already present by equals are skipped. The new item was just appended, so its
		// position is size minus one.
		if( !deviceItems.contains( deviceItem)){
			deviceItems.add(deviceItem);
			deviceItemsIndex.put( deviceItem.getDeviceItemId(), new Integer( deviceItems.size()-1));
		}
	}
	
	public void removeDeviceItem( DeviceItem deviceItem) {
		// The position is read before removal so later positions can be shifted relative to it; an
		// absent item changes nothing.
		int currentPosition = deviceItems.indexOf(deviceItem);
		if( currentPosition < 0)
			return;
		deviceItems.remove( deviceItem);
		deviceItemsIndex.remove( deviceItem.getDeviceItemId());
		// shift down the indexes at or after the removed position
		List keyList = new ArrayList();
		Iterator it = deviceItemsIndex.entrySet().iterator();
		while( it.hasNext()){
			Map.Entry entry  = (Map.Entry)it.next();
			Integer value = (Integer)entry.getValue();
			// This matches positions at or after the removed one. Example: items A,B,C at 0,1,2;
			// removing B gives currentPosition 1, B's entry is already gone, C moves from 2 to 1
			// and A stays at 0. Keys are collected first and updated in a second pass.
			if( value.intValue() > currentPosition-1){
				keyList.add( entry.getKey());
			}
		}
		Iterator it1 = keyList.iterator();
		while( it1.hasNext()){
			Object key = it1.next();
			Integer value = (Integer)deviceItemsIndex.get(key);
			deviceItemsIndex.put(key, new Integer(value.intValue()-1));
		}	
	}
	/**
	 * Adopts the given list and rebuilds the index from each item's current position.
	 */
	public  void setDeviceItems(List deviceItems) {
		this.deviceItems = deviceItems;
		deviceItemsIndex.clear();
		for( int i=0; i<deviceItems.size(); i++)
			deviceItemsIndex.put( ((DeviceItem)deviceItems.get(i)).getDeviceItemId(), new Integer(i));
		
	}

    public UserItem getOwner()
    {
        return owner;
    }

    public void setOwner(UserItem uerItem)
    {
        owner = uerItem;
    }


	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SecurityNodeItem other = (SecurityNodeItem) obj;
		if (nodeId == null) {
			if (other.nodeId != null)
				return false;
		} else if (!nodeId.equals(other.nodeId))
			return false;
		return true;
	}
   
}
