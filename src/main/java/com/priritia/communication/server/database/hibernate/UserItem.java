/*
 * Serializable user record holding login and profile strings, a status bit field, and three
 * ordered collections: nodes, notes and grants. Nodes and grants each carry a map from item id to
 * list position, so a lookup by id goes straight to the slot. The add and set methods keep each
 * map in step with its list, and removeNode also does so for nodes. Notes have no index. Equality
 * and hash code depend on userItemId alone.
 */
package com.priritia.communication.server.database.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;

public class UserItem implements Serializable 
{
	public static final String TEMP_INVITEE_DB_USERNAME = "INVITEE";

	private Long userItemId;
	private String userName;
	private String password;
	private String tempPswdCode;
	private String email;
	private String firstName;
	private String lastName;
	private List grants = new ArrayList();	
	// maps grant item id to its position in grants
	private Map grantItemIndex = new HashMap();
	private Integer status;

	private List nodes = new LinkedList();
	private List notes = new LinkedList();
	// maps node id to its position in nodes
	private Map nodesIndex = new HashMap();
	private String pswdhash;
	
	
	public String getPswdhash() {
		return pswdhash;
	}

	public void setPswdhash(String pswdhash) {
		this.pswdhash = pswdhash;
	}
 
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTempPswdCode() {
		return tempPswdCode;
	}

	public void setTempPswdCode(String tempPswdCode) {
		this.tempPswdCode = tempPswdCode;
	}

	public Long getUserItemId() {
		return userItemId;
	}
	public void setUserItemId(Long userItemId) {
		this.userItemId = userItemId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String tod_username) {
		this.userName = tod_username;
	}
	

	public List getNodes() {
		return nodes; 
	}

	/**
	 * A null list is replaced before adding. Nodes already present by equals are skipped; a new
	 * node is indexed at size minus one because it was just appended.
	 */
	public  void addNode(NodeItem node) {
		 if( nodes==null){
			 nodes = new LinkedList();
		 }
		 if( !nodes.contains( node)){
			 nodes.add( node);
			 nodesIndex.put( node.getNodeId(), new Integer( nodes.size()-1));
		 }
	}
	
	public void removeNode( NodeItem node){
		if( nodes==null){
			nodes = new LinkedList();
			return;
		}
		// The position is read before removal so higher positions can be shifted down by one. With
		// nodes indexed 0,1,2, removing the node at 1 moves the last node from 2 to 1.
		int currentPosition = nodes.indexOf(node);
		if( currentPosition < 0){
			return;
		}
		
		nodes.remove(node);
		nodesIndex.remove(node.getNodeId());
		
		// shift down the indexes at or after the removed position
		List keyList = new ArrayList();
		Iterator it = nodesIndex.entrySet().iterator();
		while( it.hasNext()){
			Map.Entry entry  = (Map.Entry)it.next();
			Integer value = (Integer)entry.getValue();
			if( value.intValue() > currentPosition-1){
				keyList.add( entry.getKey());
			}
  
		}
		Iterator it1 = keyList.iterator();
		while( it1.hasNext()){
			Object key = it1.next();
			Integer value = (Integer)nodesIndex.get(key);
			nodesIndex.put(key, new Integer(value.intValue()-1));
		}
	}

	
	public NodeItem getNodeByNodeId( Long nodeId){
		Integer nodeIndex = (Integer)nodesIndex.get( nodeId);
		if( nodeIndex!=null)
			return (NodeItem)nodes.get(nodeIndex.intValue());
		else
			return null;
	}

	/**
	 * Puts node into the slot of the element equal to it, so the list position does not change.
	 * nodesIndex stays valid as long as the replacement has the same node id. The cast requires
	 * nodes to be a LinkedList.
	 */
	public void nodeReplace( NodeItem node){
		LinkedList nodeItem_likedList=(LinkedList) nodes;
		int index=nodeItem_likedList.indexOf(node);
		if( index>=0)
			nodeItem_likedList.set(index, node);
	}
	
	/**
	 * Rebuilds nodesIndex from the new list in iteration order; a null list leaves an empty index.
	 */
	public void setNodes(List nodes) {
		this.nodes = nodes;
		nodesIndex = new HashMap();
		
		int index=0;
		if(nodes!=null){
			
			
			
			Iterator iterator=nodes.iterator();
			
			NodeItem nodeItem;
			
			while(iterator.hasNext()){
				
				nodeItem=( NodeItem) iterator.next();
				nodesIndex.put(nodeItem.getNodeId(), new Integer(index));
				index++;
				
			}
			
		}else{
			nodesIndex = new HashMap();
		}
		
	}

	
	public Map getNodesIndex(){
		return nodesIndex;
	}
	
	/**
	 * Replaces the index without checking it against nodes, so the caller must supply positions
	 * that match the current list.
	 */
	public void setNodesIndex(Map nodesIndex){
		this.nodesIndex = nodesIndex;
	}

	public List getNotes() {
		return notes;
	}

	public void setNotes(List notes) {
		this.notes = notes;
	}
	
	public void addNote( NoteItem note){
		if( notes==null){
			notes = new LinkedList();
		}
		if( !notes.contains( note)){
			notes.add( note);
		}
	}
	
	/**
	 * Notes have no position index, so removal needs no shifting.
	 */
	public void removeNote( NoteItem note){
		if( notes.contains( note)){
			notes.remove( note);
		}
	}
	
	public String getFirstName() 
	{
		return firstName;
	}

	public void setFirstName(String firstName) 
	{
		this.firstName = firstName;
	}

	public String getLastName() 
	{
		return lastName;
	}

	public void setLastName(String lastName) 
	{
		this.lastName = lastName;
	}
	
	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String password) 
	{
		this.password = password;
	}
	
	public void setStatus(Integer status) 
	{
		this.status = status;
	}

	public Integer getStatus() 
	{
		return status;
	}
	
	public List getGrants()
	{
		return grants;
	}
	
	/**
	 * A null grants list is recreated first. Duplicates by equals are skipped, and a new grant is
	 * indexed at its appended position.
	 */
	public void addGrant( GrantItem grantItem){
		
		if( grants==null)
			grants = new ArrayList();
		
		if( !grants.contains(grantItem)){
			grants.add( grantItem);
			grantItemIndex.put( grantItem.getGrantItemId(), new Integer(grants.size()-1));
		}
	}

	public void setGrants( List grants){
		this.grants = grants;
		grantItemIndex = new HashMap();
		
		if( grants!=null){
			for(int i=0; i<grants.size(); i++)
				grantItemIndex.put( ((GrantItem)grants.get(i)).getGrantItemId(), new Integer( i));
				
		}else{
			grantItemIndex = new HashMap();
		}
	}
	
	public GrantItem getGrantItemByGrantItemId( Long grantItemId){
		Integer grantIndex = (Integer)grantItemIndex.get( grantItemId);
		if( grantIndex!=null)
			return (GrantItem)grants.get(grantIndex.intValue());
		else
			return null;
	}

	// the status bit 0x40000 is set while the product has not been used yet
	public boolean hasUsedProductBefore()
	{
		// Returns true when the bit is clear: status 0x40001 gives false and status 0x1 gives
		// true. status must be non-null because it is unboxed.
		return (status.intValue() & 0x40000) == 0;
	}
	
	public void setUsedProductBefore(boolean _usedProductBefore)
	{
		if (_usedProductBefore)
		{
			// Clearing the bit keeps all other status bits, so 0x40001 becomes 0x1. The else
			// branch sets the bit, turning 0x1 into 0x40001.
			status = new Integer(status.intValue() &~ 0x40000);
		}
		else
		{
			status = new Integer(status.intValue() | 0x40000);
		}
		
	}	
	
	public boolean isInvitee()
	{
		return isInvitee( this.userName);
	}
	
	/**
	 * Null gives false. Otherwise the name is upper-cased before comparing, so "invitee" and
	 * "Invitee" both match TEMP_INVITEE_DB_USERNAME.
	 */
	public static boolean isInvitee( String pUserName)
	{
		if( pUserName == null)
		{
			return false;
		}
		return pUserName.toUpperCase().equals( TEMP_INVITEE_DB_USERNAME);
	}

	// hashcode and equals
	public int hashCode()
	{
		return this.userItemId == null ? 0 : this.userItemId.hashCode();
	}

    public boolean equals( Object obj)
    {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		UserItem other = (UserItem) obj;
			// EqualsBuilder compares the ids null-safely, so two users without an id are equal;
			// hashCode gives both 0.
			return new EqualsBuilder().append( this.userItemId, other.userItemId).isEquals();
    }
}
