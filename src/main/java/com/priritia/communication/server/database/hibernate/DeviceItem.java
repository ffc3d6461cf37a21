package com.priritia.communication.server.database.hibernate;

import com.priritia.util.xml.SimpleXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Device corresponds to an external executable program running on a computer.
 *
 */
public class DeviceItem implements Serializable {
	
	public static final String XML_TAG_LOCATION = "location";
	
	private static final String XML_TAG_PRIORITY = "Priority";
	
	/**
	 * flags attribute
	 * 
	 * if flags & FLAG_IS_SHARED !=0, then Device is shared
	 */
	public static final int FLAG_IS_SHARED = 1;
	
	/**
	 * flags attribute
	 * 
	 * if flags & FLAG_IS_DEVICE_SHOWN_AS_MINE !=0 then GUI will show the Device
	 * as its
	 */
	public static final int FLAG_IS_DEVICE_SHOWN_AS_MINE = 16;
	
	public static final int DEVICE_TYPE_DESKTOP = 10;
	
	public static final int DEVICE_TYPE_FOLDER = 11;
	
	public static final int DEVICE_TYPE_VIDEO = 12;
	
	public static final int DEVICE_TYPE_DRIVE = 14;
	
	public static final int DEVICE_TYPE_GROUP = 100; 
	
	public static final int PRIORITY_HIGH = 100;
	
	public static final int PRIORITY_MEDIUM = 50;
	
	public static final int PRIORITY_LOW = 0;
	
	
	
	private Long deviceItemId;
	
	private Integer type;
	
	private String name;
	
	private String description;
	
	private Integer flags;
	
	/*
	 * name value pairs of String,String for XML format
	 */
	private String properties;
	
	private NodeItem node;
	
	private Long nodeId;
	
	/**
	 * Lookup by id goes through grantItemsIndex, so every change to this list must also update
	 * that map.
	 */
	private List grantItems = new ArrayList();
	
	// this is in synch with grantItems
	// mapping from grantItemId->Integer (index of grantItems)
	private Map grantItemsIndex = new HashMap();
	
	/**
	 * Default constructor; only grantItems and grantItemsIndex are initialized
	 */
	public DeviceItem() {
	}
	
	/**
	 * Constructor provided for managed classes! Be careful if you need grantItemsIndex grantItems (Hibernate)
	 */
	public DeviceItem(Long deviceItemId, Integer type, String name, String description, Integer flags, String properties,
			Long nodeId) {
		// Leaves node unset, and grantItems and grantItemsIndex keep their empty defaults until
		// setGrantItems is called.
		this.deviceItemId = deviceItemId;
		this.type = type;
		this.name = name;
		this.description = description;
		this.flags = flags;
		this.properties = properties;
		this.nodeId = nodeId;
	}
	
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @return Returns the deviceItemId.
	 */
	public Long getDeviceItemId() {
		return deviceItemId;
	}
	/**
	 * @param deviceItemId The deviceItemId to set.
	 */
	public void setDeviceItemId(Long deviceItemId) {
		this.deviceItemId = deviceItemId;
	}
	/**
	 * @return Returns the type.
	 */
	public Integer getType() {
		return type;
	}
	/**
	 * @param type The type to set.
	 */
	public void setType(Integer type) {
		this.type = type;
	}
	
	/**
	 * @return Returns the flags.
	 */
	public Integer getFlags() {
		return flags;
	}
	/**
	 * @param flags The flags to set.
	 */
	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the properties.
	 */
	public String getProperties() {
		return properties;
	}
	
	/**
	 * @param properties The properties to set.
	 */
	public void setProperties(String properties) {
		this.properties = properties;
	}

	/**
	 * @return Returns the nodeId.
	 */
	public Long getNodeId() {
		return nodeId;
	}

	/**
	 * @param nodeId The nodeId to set.
	 */
	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	public NodeItem getNode() {
		return node;
	}

	public void setNode(NodeItem node) {
		this.node = node;
	}

	/**
	 * @return Returns the grantItems.
	 */
	public List getGrantItems() {
		return grantItems;
	}
	
	public void addGrantItem(GrantItem grantItem) {
		if(grantItems==null){
			grantItems = new ArrayList();
		}
		// Duplicates are skipped, using GrantItem.equals, which compares grantItemId. A new grant
		// is indexed at its position after the add, so the third item gets 2.
		if(!grantItems.contains(grantItem)){
			grantItems.add(grantItem);	
			grantItemsIndex.put(grantItem.getGrantItemId(),new Integer(grantItems.size()-1));
		}
		
	}
	
	public void removeGrantItem(GrantItem grantItem) {
		int currentPosition=grantItems.indexOf(grantItem);
		// An item that is not in the list leaves both the list and the index untouched.
		if(currentPosition<0){
			return;
		}
		// remove after update
		grantItems.remove(grantItem);
		grantItemsIndex.remove(grantItem.getGrantItemId());
		// adjust the rest of index
		List keyList=new ArrayList();
		for(Iterator it=grantItemsIndex.entrySet().iterator();it.hasNext();){
			Map.Entry entry=(Map.Entry)it.next();
			
			Integer value=(Integer)entry.getValue();
			if(value.intValue()>currentPosition-1){
				keyList.add(entry.getKey());
			}
		}
		// shift the following indexes down by one
		for(Iterator it=keyList.iterator();it.hasNext();){
			Object key=it.next();
			Integer value=(Integer)grantItemsIndex.get(key);
			grantItemsIndex.put(key,new Integer(value.intValue()-1));
		}
	}

	public GrantItem getGrantItemByGrantItemId(Long grantItemId){
		// Returns null when the id is not indexed, including after the item has been removed.
		Integer grantItemIndex=(Integer)grantItemsIndex.get(grantItemId);
		if(grantItemIndex!=null){
			return (GrantItem) grantItems.get(grantItemIndex.intValue());
		}else{
			return null;
		}
		
	}
	/**
	 * @param grantItems The grantItems to set.
	 */
	public void setGrantItems(List grantItems) {
		this.grantItems = grantItems;
		grantItemsIndex=new HashMap();
		// Adds an index entry for each element at its list position. A null list replaces the
		// index with an empty map.
		if(grantItems!=null){
			for(int i=0;i<grantItems.size();i++){
				grantItemsIndex.put(((GrantItem)grantItems.get(i)).getGrantItemId(),new Integer(i));
			}
		}else{
			grantItemsIndex=new HashMap();
		}
	}
	
	/**
	 * Check the FLAG bit on flags attribute if Device is shown as its of its
	 * owner or not
	 * 
	 * @return
	 */
	public boolean isDeviceShownAsMine() {
		// flags must be set, because unboxing a null flags throws NullPointerException. For
		// example, flags 17 (16|1) is both shown as mine and shared.
		return (this.flags.intValue() & FLAG_IS_DEVICE_SHOWN_AS_MINE) != 0;
	}
	
	/**
	 * get location attribute from this Device's properties attribute
	 * @return
	 */
	public String getLocationStr() {
		return SimpleXML.getString(properties, XML_TAG_LOCATION,null);
	}
	
	public static String getProperties(String locationStr){
		// Builds a properties string that holds only the location; no other property is carried
		// into it.
		return (SimpleXML.setString("",XML_TAG_LOCATION,locationStr,null));
	}
	
	/**
	 * get priority attribute of this Device item (low, medium(default), high)
	 * @return
	 */
	public int getPriorityAttribute() {
		// The no-arg getProperties returns this device's properties. A result of -1 is treated as
		// no priority set and becomes PRIORITY_MEDIUM (50).
		int result = SimpleXML.getInt(getProperties(), XML_TAG_PRIORITY, null);
		if (result == -1)
			result = PRIORITY_MEDIUM;
		return result;
	}
	
	/**
	 * Check the FLAG bit on flags attribute if Device is shared or not
	 * 
	 * @return
	 */
	public boolean isShared() {
		return (this.flags.intValue() & FLAG_IS_SHARED) != 0;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Identity is deviceItemId alone, matching equals. A device without an id hashes to 0 and
		// equals any other device without an id.
		return ((deviceItemId == null) ? 0 : deviceItemId.hashCode());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DeviceItem other = (DeviceItem) obj;
		if (deviceItemId == null) {
			if (other.deviceItemId != null)
				return false;
		} else if (!deviceItemId.equals(other.deviceItemId))
			return false;
		return true;
	}
	
	
	

}
