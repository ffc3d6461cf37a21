/*
 * Creates and finds a user's groups, each group being a device of type 100 attached to a per-user
 * node that carries flag 256. That node is looked up among the user's nodes and created the first
 * time a group is made through findOrCreateGroupManagementNode. Creating a group also creates an
 * approved grant giving the owner transmit code 0 on the new device, linked into both the device's
 * and the owner's grant lists. Lookups by name wrap every device of the node in GroupItem and
 * compare names in list order.
 */
package com.priritia.communication.authorization.client;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * High level utility for creating and manipulating groups.  Groups are modelled as devices of a
 * virtual group node in the device database.
 *
 */

public class GroupItemUtil
{

    /**
     * No duplicate check is made here: calling this twice with "Team" yields two devices named
     * "Team", and findGroup then returns whichever comes first in the node's device list.
     */
    public static GroupItem createGroup( ClientUserItem groupOwner, String groupName )
    {
        // Find/Create the group management node if necessary.
        NodeItem groupManagementNode = findOrCreateGroupManagementNode( groupOwner );

        // Add the virtual group to the database
        ClientDeviceItem deviceData = new ClientDeviceItem();

        // Make the group a child of the virtual group node.
        deviceData.setAuthorizationAgent( groupOwner.getAuthorizationAgent() );

        // Device type 100: group
        deviceData.setType( new Integer( 100 ) );
        // The link is set on both sides, so the node's device list already holds the new device
        // when findAllGroups runs.
        deviceData.setNode( groupManagementNode );
        deviceData.setNodeId( groupManagementNode.getNodeId() );
        groupManagementNode.addDeviceItem( deviceData );

        deviceData.setName( groupName );
        deviceData.setDescription( DEFAULT_GROUP_DESCRIPTION );
        deviceData.setFlags( new Integer( 0 ) );
        // The device is created before the grant is built, and the grant then copies the device id
        // and object.
        deviceData.create();

        // Give ownership of the group to the creator.
        ClientGrantItem grantItem = new ClientGrantItem();

        grantItem.setAuthorizationAgent( groupOwner.getAuthorizationAgent() );

        grantItem.setDeviceItemId( deviceData.getDeviceItemId() );
        grantItem.setDeviceItem( deviceData );
        deviceData.addGrantItem( grantItem );

        grantItem.setUserItemId( groupOwner.getUserItemId() );
        grantItem.setUserItem( groupOwner );
        // Adding the grant to both the device and the owner keeps both lists in step with the
        // grant's own ids.
        groupOwner.addGrant( grantItem );

        // The grant's attribute text reuses the group description constant, an empty string.
        grantItem.setAttributesXml( DEFAULT_GROUP_DESCRIPTION );

        // Status 0: approved
        grantItem.setStatus( new Integer( 0 ) );

        // Permission 0: owner
        grantItem.addTransmitPermissionCodes( 0 );

        // Create the owner grant for the group
        grantItem.create();

        return GroupItem.createGroupItem( deviceData );
    }

    public static GroupItem findOrCreateDefaultGroup( ClientUserItem userData )
    {
        // The default group is found purely by its fixed name, so a group renamed away from it
        // causes a new default group to be created.
        return findOrCreateGroup( userData, DEFAULT_GROUP_NAME );
    }

    /**
     * Looks up by name first, so repeated calls with the same name return the group already on the
     * node instead of adding another.
     */
    public static GroupItem findOrCreateGroup( ClientUserItem userData, String groupName )
    {
        GroupItem groupData = findGroup( userData, groupName );

        if ( groupData != null )
        {
            return groupData;
        }

        groupData = createGroup( userData, groupName );

        return groupData;
    }

    public static GroupItem findDefaultGroup( UserItem userData )
    {
        return findGroup( userData, DEFAULT_GROUP_NAME );
    }

    /**
     * The name match is exact and case-sensitive through String.equals; null is returned when the
     * user has no group node or no device name matches.
     */
    public static GroupItem findGroup( UserItem userData, String groupName )
    {
        GroupItem groupData;
        List grants = findAllGroups( userData );

        for ( Iterator iter = grants.iterator(); iter.hasNext(); )
        {
            groupData = (GroupItem)iter.next();

            if ( groupData.getName().equals(groupName) )
            {
                return groupData;
            }
        }

        return null;
    }

    /**
     * A fresh empty list is returned when the user has no group node, so callers can iterate
     * without a null check.
     */
    public static List findAllGroups( UserItem userData )
    {
        NodeItem groupManagementNode = findGroupManagementNode( userData );

        if ( groupManagementNode == null )
        {
            return new LinkedList();
        }

        List devices        = groupManagementNode.getDeviceItems();
        int     grantCount  = devices.size();
        List groups       = new ArrayList( grantCount );

        for ( int i = 0; i < grantCount; i++ )
        {
            DeviceItem deviceData = (DeviceItem)devices.get( i );

            // Every device attached to the node is wrapped, whatever its type.
            groups.add( GroupItem.createGroupItem( deviceData ) );
        }

        return groups;
    }

    private static NodeItem findOrCreateGroupManagementNode( ClientUserItem userData )
    {
        NodeItem nodeData = findGroupManagementNode( userData );

        // The node is created only on first use; later groups for the same user share it.
        return (nodeData != null) ? nodeData : createGroupManagementNode( userData );
    }

    /**
     * Find the virtual node to manage the users groups.
     */
    public static NodeItem findGroupManagementNode( UserItem ownerData )
    {
        List        deviceItems = ownerData.getNodes();
        NodeItem deviceData;

        for ( Iterator itr = deviceItems.iterator(); itr.hasNext(); )
        {
            deviceData = (NodeItem)itr.next();

            // A node qualifies only when it reports being a group node and its owner id equals
            // this user's id; the first such node in the user's list is returned.
            if ( deviceData.isGroupNode() && deviceData.getOwnerId().longValue() == ownerData.getUserItemId().longValue() )
            {
                return deviceData;
            }
        }

        return null;
    }

    private static ClientNodeItem createGroupManagementNode( ClientUserItem userData )
    {
        ClientNodeItem groupManagerNode = new ClientNodeItem();

        groupManagerNode.setAuthorizationAgent( userData.getAuthorizationAgent() );

        // Node flag 256: group node
        groupManagerNode.setFlags( new Integer( 256 ) );

        groupManagerNode.setNodeName( GROUP_NODE_NAME );

        groupManagerNode.setOwner( userData );
        groupManagerNode.setOwnerId( userData.getUserItemId() );
        // Adding the node to the user's node list lets findGroupManagementNode find it straight
        // away on the next call.
        userData.addNode( groupManagerNode );

        groupManagerNode.create();

        return groupManagerNode;
    }

    private static final String DEFAULT_GROUP_NAME          = "Main Group";
    private static final String DEFAULT_GROUP_DESCRIPTION   = "";
    /**
     * Fixed name given to each new group node; lookups ignore it and match on the group-node flag
     * and owner id instead.
     */
    private static final String GROUP_NODE_NAME             = "Virtual Group Node";

}
