package com.priritia.communication.server.database.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A GrantItem represents amount of access something can get from another.
 * 
 */
public class GrantItem implements Serializable {
	
	/**
	 * Indicates that this is not used and/or considered for usage
	 */
	public static final int STATUS_DISABLED = 1;
	
	/**
	 * Indicates that it is pending acceptance by the user.
	 */
	public static final int STATUS_PENDING_ACCEPTANCE = 2;
	
	private Long grantItemId;
	
	private Long userItemId;
	
	private Long deviceItemId; // deviceItemId from DeviceItem table
	
	private String attributesXml;
	
	private Integer status;
	
	/**
	 * permissions attached to this grantitem. Note however that they are used in prioritize only! 
	 * And if permission code needed, use transmit permission codes!
	 */
	private List grantPermissions = new ArrayList();
	
	// this is in synch with grantPermissions
	// mapping from grantPermissionId->Integer (index of grantPermissions)
	private Map grantPermissionIndex = new HashMap();
	
	/**
	 * "codes" of the permissions that are allowed to transmit on this grant.
	 * To get the complete permission object, query grant permissions table.
	 */
	private List transmitPermissionCodes;
	
	private UserItem userItem;
	
	private DeviceItem deviceItem;
	
	/** default constructor */
	public GrantItem() {
	}
	
	/** full constructor */
	public GrantItem(Long grantItemId, Long userItemId, Long deviceItemId, String attributesXml, Integer status) {
		this.grantItemId = grantItemId;
		this.userItemId = userItemId;
		this.deviceItemId = deviceItemId;
		this.attributesXml = attributesXml;
		this.status = status;
	}
	
	/**
	 * @return Returns the attributesXml.
	 */
	public String getAttributesXml() {
		return attributesXml;
	}
	/**
	 * @param attributesXml The attributesXml to set.
	 */
	public void setAttributesXml(String attributesXml) {
		this.attributesXml = attributesXml;
	}

	
	/**
	 * @return Returns the deviceItem.
	 */
	public DeviceItem getDeviceItem() {
		return deviceItem;
	}
	/**
	 * @param deviceItem The deviceItem to set.
	 */
	public void setDeviceItem(DeviceItem deviceItem) {
		this.deviceItem = deviceItem;
	}
	/**
	 * @return Returns the grantItemId.
	 */
	public Long getGrantItemId() {
		return grantItemId;
	}
	/**
	 * @param grantItemId The grantItemId to set.
	 */
	public void setGrantItemId(Long grantItemId) {
		this.grantItemId = grantItemId;
	}
	/**
	 * @return Returns the status.
	 */
	public Integer getStatus() {
		return status;
	}
	/**
	 * @param status The status to set.
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}
	/**
	 * @return Returns the userItem.
	 */
	public UserItem getUserItem() {
		return userItem;
	}
	/**
	 * @param userItem The userItem to set.
	 */
	public void setUserItem(UserItem userItem) {
		this.userItem = userItem;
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
	 * @return Returns the userItemId.
	 */
	public Long getUserItemId() {
		return userItemId;
	}

	
	public void addGrantPermission(GrantPermission grantPermission) {
		if(grantPermissions==null){
			grantPermissions = new ArrayList();
		}
		// Duplicates are skipped. A new permission is indexed at its position after the add, which
		// is size - 1.
		if(!grantPermissions.contains(grantPermission)){
			grantPermissions.add(grantPermission);	
			grantPermissionIndex.put(grantPermission.getGrantPermissionId(),new Integer(grantPermissions.size()-1));
		}
		
	}
	
	public void removeGrantPermission(GrantPermission grantPermission) {
		int currentPosition=grantPermissions.indexOf(grantPermission);
		// A permission that is not present leaves the list and the index unchanged.
		if(currentPosition<0){
			return;
		}
		// remove after update
		grantPermissions.remove(grantPermission);
		grantPermissionIndex.remove(grantPermission.getGrantPermissionId());
		// adjust the rest of index
		List keyList=new ArrayList();
		// After position p is removed, every index at or above p drops by one. For example, {x:0,
		// y:1, z:2} without x becomes {y:0, z:1}. Keys are gathered before being rewritten so the
		// entry set is not changed during iteration.
		for(Iterator it=grantPermissionIndex.entrySet().iterator();it.hasNext();){
			Map.Entry entry=(Map.Entry)it.next();
			
			Integer value=(Integer)entry.getValue();
			if(value.intValue()>currentPosition-1){
				keyList.add(entry.getKey());
			}
		}
		// shift the following indexes down by one
		for(Iterator it=keyList.iterator();it.hasNext();){
			Object key=it.next();
			Integer value=(Integer)grantPermissionIndex.get(key);
			grantPermissionIndex.put(key,new Integer(value.intValue()-1));
		}
	}

	public GrantPermission getGrantPermissionByGrantPermissionId(Long grantPermissionId){
		Integer grantPindex=(Integer)grantPermissionIndex.get(grantPermissionId);
		if(grantPindex!=null){
			return (GrantPermission) grantPermissions.get(grantPindex.intValue());
		}else{
			return null;
		}
		
	}
	/**
	 * @param userItemId The userItemId to set.
	 */
	public void setUserItemId(Long userItemId) {
		this.userItemId = userItemId;
	}
	/**
	 * @return Returns the grantPermissions.
	 * 
	 * this is usually only used in prioritize stuffs!
	 */
	public List getGrantPermissions() {
		return grantPermissions;
	}
	
	public void setGrantPermissions(List grantPermissions) {
		this.grantPermissions = grantPermissions;
		grantPermissionIndex=new HashMap();
		// A null list replaces the index with an empty map. changeToTransmitData relies on this
		// when it drops the permissions.
		if(grantPermissions!=null){
			for(int i=0;i<grantPermissions.size();i++){
				grantPermissionIndex.put(((GrantPermission)grantPermissions.get(i)).getGrantPermissionId(),new Integer(i));
			}
		}else{
			grantPermissionIndex=new HashMap();
		}
	}
	
	public boolean containsPermissionCode(int permissionCode) {
		// transmitPermissionCodes stays null until addTransmitPermissionCodes or
		// setTransmitPermissionCodes runs, and a call before that throws NullPointerException.
		// Elements must be Integer.
		for (int i=0; i<transmitPermissionCodes.size(); i++) {
			Integer permissionCodeLoop = (Integer) transmitPermissionCodes.get(i);
			if (permissionCodeLoop.intValue() == permissionCode) {
				return true;
			}
		}
		return false;
	}
	
	public List getTransmitPermissionCodes() {
		return transmitPermissionCodes;
	}
	
	/**
	 * Removes only the first matching code, and does nothing if the code is absent.
	 */
	public void removeTransmitPermissionCode(int permissionCode) {
		// Objects are removed from the list not values
		transmitPermissionCodes.remove(new Integer(permissionCode));
	}

	/**
	 * Creates the list on first use and skips duplicate codes, so each code appears at most once.
	 */
	public synchronized void addTransmitPermissionCodes(int permissionCode) {
		if(transmitPermissionCodes==null){
			transmitPermissionCodes = new ArrayList(5);
		}
		if(!transmitPermissionCodes.contains(new Integer(permissionCode))){
			transmitPermissionCodes.add(new Integer(permissionCode));	
		}
	}
	
	public void setTransmitPermissionCodes(List transmitPermissionCodes) {
		this.transmitPermissionCodes = transmitPermissionCodes;		
	}
	
	/**
	 * Put some information into "transmitPermissionCodes" so that grant permission table 
	 * is not needed when transfering through network
	 */
	public void changeToTransmitData(){
		// Copies each permission's code, then drops the permissions and their index. A second call
		// finds null and does nothing, and codes that are already present are not added again.
		if(getGrantPermissions()!=null){
			for (Iterator it = getGrantPermissions().iterator(); it.hasNext();) {
				GrantPermission grantPermission = (GrantPermission) it.next();
				addTransmitPermissionCodes(grantPermission.getPermissionCode());
			}
			
			setGrantPermissions(null);
		}
		
	}

	public void changToHibernateData(){
		
		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Identity is grantItemId alone, matching equals. Any item with a null id hashes to 17 *
		// 31 = 527.
		return new HashCodeBuilder(17, 31). // two randomly chosen prime numbers
				append(grantItemId).
				toHashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof lets a subclass instance compare equal by id, and two items whose ids are
		// both null are equal.
		if ((obj == null) || !(obj instanceof GrantItem)){
			return false;
		}
		GrantItem other = (GrantItem) obj;
		return new EqualsBuilder().
				append(grantItemId, other.grantItemId).
				isEquals();
	}
	
	public String toString() {
		// Prints every field by reflection, including userItem and deviceItem through their own
		// toString.
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * This checks the status attribute to see if the grant is accepted or pending acceptance
	 * 
	 * @return
	 */
	public boolean isAccepted() {
		// A null status is replaced by 0 as a side effect, so the grant then reads as accepted,
		// and isEnabled no longer fails on it.
		if(status==null){
			status=new Integer(0);	
		}	
		return (status.intValue() & STATUS_PENDING_ACCEPTANCE) == 0;
	}
	
	public boolean isEnabled() {
		// status is a bit set: bit 1 means disabled and bit 2 means pending acceptance. A null
		// status throws NullPointerException here.
		return (status.intValue() & STATUS_DISABLED) == 0;
	}

	public void setAccepted(boolean isAccepted) {
		// Changes only the pending bit and keeps the others. For example, status 3 set to accepted
		// becomes 1, and 0 set to not accepted becomes 2.
		int status = this.getStatus()==null?0:this.getStatus().intValue(); 
	    if (isAccepted==false) {
	       status |= STATUS_PENDING_ACCEPTANCE; 
	    } else {
	       status &= ~STATUS_PENDING_ACCEPTANCE; 
	    }
	    this.setStatus(new Integer(status));
	}
}
