package com.priritia.communication.server.database.hibernate;

import com.priritia.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents the node the user owns.
 * The node type is stored in the bits covered by NODE_FLAG_MASK,
 * other bits of the flags hold further node properties.
 */
public class NodeItem implements Serializable {

  /**
   * A mask to show whether a node is installed.
   */
  public static final int FLAG_IS_INSTALLED = 0x00000004;

  /**
   * Type values sit under NODE_FLAG_MASK and are compared for equality, not tested bit by bit.
   */
  public static final int NODE_FLAGS_NAS_2NC = 0x00000008;

  public static final int NODE_FLAGS_NAS_4NC = 0x00000010;

  /**
   * 0x18 is 0x08 | 0x10, so an NG node carries both the 2NC and 4NC bits. This is why the type
   * checks compare the masked value rather than test one bit.
   */
  public static final int NODE_FLAGS_NAS_NG = 0x00000018;

  public static final int NODE_TO_BE_DETERMINED = 0x00000020;

  public static final int NODE_FLAGS_NAS_3G = 0x00000028;

  public static final int NODE_FLAGS_NAS_HP = 0x00000030;

  /**
   * Zero under the mask, so any non-null flags with bits 0x38 clear count as PC.
   */
  public static final int NODE_FLAGS_PC =      0x00000000;

  /**
   * This is a flag to show if a node is a "group node"
   */
  public static final int FLAG_IS_GROUP_NODE = 0x00000100;

  /**
   * Covers 0x08, 0x10 and 0x20. FLAG_IS_INSTALLED (0x04) and FLAG_IS_GROUP_NODE (0x100) lie
   * outside it and combine with any type. For example, 0x10C is a 2NC type that is installed and a
   * group node.
   */
  public static final int NODE_FLAG_MASK = 0x00000038;

  /**
   * Node Id
   */
  private Long nodeId;

  /**
   * Node Name
   */
  private String nodeName;

  /**
   * Owner user item id
   */
  private Long ownerId;

  /**
   * Owner of this node
   */
  private UserItem owner;

  /**
   * Node flags
   */
  private Integer flags;

  /**
   * Device items that belongs to this node
   */
  private List deviceItems = new LinkedList();

  /**
   * Device item ID-Index mapping
   */
  private Map deviceItemsIndex = new HashMap();

  private Long authCode;

  /**
   * Constructor
   */
  public NodeItem() {
  }

  public NodeItem(Long nodeId, String nodeName, Long ownerId) {
    this.nodeId = nodeId;
    this.nodeName = nodeName;
    this.ownerId = ownerId;
  }

  /**
   * Get node id
   *
   * @return node id
   */
  public Long getNodeId() {
    return nodeId;
  }

  /**
   * Set node id
   *
   * @param nodeId node id
   */
  public void setNodeId(Long nodeId) {
    this.nodeId = nodeId;
  }

  public Long getAuthCode() {
    return authCode;
  }

  public void setAuthCode(Long authCode) {
    this.authCode = authCode;
  }

  /**
   * Get node name
   *
   * @return node name
   */
  public String getNodeName() {
    return nodeName;
  }

  /**
   * Set node name
   *
   * @param nodeName node name
   */
  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  /**
   * Get node flags
   *
   * @return node flags
   */
  public Integer getFlags() {
    return flags;
  }

  /**
   * Set node flags
   *
   * @param nodeFlags node flags
   */
  public void setFlags(Integer nodeFlags) {
    this.flags = nodeFlags;
  }

  /**
   * Get owner's user item id
   *
   * @return owner's user item id
   */
  public Long getOwnerId() {
    return ownerId;
  }

  /**
   * Set owner's user item id
   *
   * @param ownerId owner's user item id
   */
  public void setOwnerId(Long ownerId) {
    this.ownerId = ownerId;
  }

  /**
   * Get device item by device item id.
   *
   * @param deviceItemId device item id.
   * @return the device item.
   */
  public DeviceItem getDeviceItemByDeviceItemId(Long deviceItemId) {
    // deviceItemsIndex maps a device item id to its position in deviceItems, so this lookup is
    // only right while the two stay in step. Returns null for an unknown id.
    Integer deviceItemIndex = (Integer) deviceItemsIndex.get(deviceItemId);
    if (deviceItemIndex != null)
      return (DeviceItem) deviceItems.get(deviceItemIndex.intValue());
    else
      return null;
  }

  /**
   * Get list of device items.
   *
   * @return list of device items.
   */
  public List getDeviceItems() {
    return deviceItems;
  }

  /**
   * Items already in the list, by equals, are skipped. A new item is indexed at its position at
   * the end of the list.
   */
  public void addDeviceItem(DeviceItem deviceItem) {
    if (deviceItems == null)
      deviceItems = new LinkedList();

    if (!deviceItems.contains(deviceItem)) {
      deviceItems.add(deviceItem);
      deviceItemsIndex.put(deviceItem.getDeviceItemId(), new Integer(deviceItems.size() - 1));
    }
  }

  /**
   * Removes the item and shifts every later index entry down by one. For example, with items at 0,
   * 1 and 2, removing position 1 drops the entry valued 1 and remaps the item at 2 to 1. An absent
   * item is a no-op.
   */
  public void removeDeviceItem(DeviceItem deviceItem) {
    if (deviceItems == null)
      return;

    int currentPosition = deviceItems.indexOf(deviceItem);
    if (currentPosition < 0)
      return;

    deviceItems.remove(deviceItem);

    // drop the index entry of the removed item
    deviceItemsIndex.values().remove(new Integer(currentPosition));

    // Keys after the removed position are collected first and then shifted in a separate pass.
    List l = new ArrayList();

    for (Iterator i = deviceItemsIndex.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      Integer value = (Integer) e.getValue();

      if (value.intValue() > currentPosition)
        l.add(e.getKey());
    }

    // update index
    for (Iterator i = l.iterator(); i.hasNext();) {
      Object key = i.next();
      Integer value = (Integer) deviceItemsIndex.get(key);
      deviceItemsIndex.put(key, new Integer(value.intValue() - 1));
    }

  }

  /**
   * Set list of device items.
   *
   * @param deviceItems list of device items.
   */
  public void setDeviceItems(List deviceItems) {
    // Stores the given list itself and maps each item's id to its position. A null or empty list
    // leaves the index empty.
    this.deviceItems = deviceItems;
    deviceItemsIndex.clear();

    if (CollectionUtil.isEmpty(deviceItems))
      return;

    for (int i = 0; i < deviceItems.size(); i++)
      deviceItemsIndex.put(((DeviceItem) deviceItems.get(i)).getDeviceItemId(), new Integer(i));
  }

  public UserItem getOwner() {
    return owner;
  }

  public void setOwner(UserItem owner) {
    this.owner = owner;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Hash and equality use nodeId only, so two nodes with a null nodeId are equal.
    return new HashCodeBuilder(17, 31).append(this.nodeId).hashCode();
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    NodeItem rhs = (NodeItem) obj;
    return new EqualsBuilder()
            .append(this.nodeId, rhs.nodeId)
            .isEquals();
  }

  /**
   * Null flags make this and every type check return false.
   */
  public boolean isGroupNode(){
    if(this.flags == null)
      return false;

    return (this.flags & NodeItem.FLAG_IS_GROUP_NODE) != 0;
  }

  public boolean isNAS() {
    if(this.flags == null)
      return false;

    return isNAS(this.flags);
  }

  /**
   * Whether this node is a NAS that supports Samba.
   * @return true for NAS 2NC nodes
   */
  public boolean isNASWhichSupportsSamba(){
    // Only 2NC nodes count here.
    return this.isNAS_2NC();
  }

  /**
   * Any nonzero value under the mask counts, including NODE_TO_BE_DETERMINED.
   */
  static public boolean isNAS(int nodeFlag){
    return (nodeFlag & NODE_FLAG_MASK) != 0;
  }

  public boolean isNAS_4NC(){
    if(this.flags == null)
      return false;

    return (this.flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_4NC;
  }

  public  boolean isNAS_2NC(){
    if(this.flags == null)
      return false;

    return (this.flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_2NC;
  }

  public boolean isNAS_NG(){
    if(this.flags == null)
      return false;

    return (this.flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_NG;
  }

public boolean isNAS_3G(){
    if(this.flags == null)
      return false;

    return (this.flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_3G;
  }

public boolean isNAS_HP(){
    if(this.flags == null)
      return false;

    return (this.flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_HP;
  }

  public boolean isPC(){
    if(this.flags == null)
      return false;

    return (this.flags & NODE_FLAG_MASK) == NODE_FLAGS_PC;
  }


}
