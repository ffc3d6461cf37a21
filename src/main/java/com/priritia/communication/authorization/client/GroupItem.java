/*
 * Presents a stored device record as a group, reading its name, description, flags and attribute
 * text straight from that record. Membership is not stored on its own: a user is a member when
 * their grant to the wrapped device has the group permission code directly enabled. Adding a
 * member either creates a new grant carrying only that code or appends the code to the user's
 * existing grant. Removing strips the code and deletes the grant once no transmit codes remain,
 * then commits through a cloned authorization agent. Every membership check goes through the grant
 * lookup in GrantItemUtil, which scans the device's grant list.
 */
package com.priritia.communication.authorization.client;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility wrapper for the low level DeviceItem database object to allow it to be used as a "group".
 *
 */

public class GroupItem
{

    public String getName()
    {
        return deviceItem.getName();
    }

    public String getDescription()
    {
        return deviceItem.getDescription();
    }

    public int getFlags()
    {
        return deviceItem.getFlags();
    }

    public String getAttributesXml()
    {
        // The group's attribute text is kept in the device's properties field rather than in a
        // column of its own.
        return deviceItem.getProperties();
    }

    //
    //  Utility methods
    //
    static GroupItem createGroupItem( DeviceItem deviceItem )
    {
        // Package-private factory paired with the private constructor, so groups can only be built
        // by code in this package, such as GroupItemUtil.
        return new GroupItem( deviceItem );
    }

    private GroupItem( DeviceItem deviceItem )
    {
        this.deviceItem = deviceItem;
    }

    public boolean transactionAddGroupMembers( List groupMemberList )
    {
        // Starts true so that an empty list reports success.
        boolean status = true;

        for ( Iterator itr = groupMemberList.iterator(); itr.hasNext(); )
        {
            UserItem userData = (UserItem)itr.next();

            // The &= keeps going after a failure, so every user is attempted and the result is
            // true only if every add succeeded; with three users where the second fails, all three
            // are tried and false is returned.
            status &= transactionAddGroupMember( userData );
        }

        return status;
    }

    /**
     * Returns false only when an exception is thrown, which is logged at warn level; an existing
     * member is left untouched and true is returned.
     */
    public boolean transactionAddGroupMember( UserItem userData )
    {
        try
        {
            // If the user is already a member.
            if ( isGroupMember( userData ) )
            {
                // Nothing to do; this method is idempotent.
                return true;
            }

            // Look for an existing grant to the device.
            ClientGrantItem grantItem = (ClientGrantItem)GrantItemUtil.findGrant( userData, deviceItem );

            // If no grant exists.
            if ( grantItem == null )
            {
                // Add an active grant for this device and user.
                grantItem = new ClientGrantItem();

                // The casts expect a client user and a client device; any other type throws
                // ClassCastException, which the catch below turns into false.
                grantItem.setAuthorizationAgent( ((ClientUserItem)userData).getAuthorizationAgent() );

                // A new grant is marked accepted up front and carries only the group code.
                grantItem.setAccepted( true );

                grantItem.setUserItem( userData );
                grantItem.setUserItemId( userData.getUserItemId() );

                grantItem.setDeviceItem( deviceItem );
                grantItem.setDeviceItemId( deviceItem.getDeviceItemId() );

                ((ClientDeviceItem)deviceItem).addGrantItem( grantItem );

                // Give Group permission.
                grantItem.addTransmitPermissionCodes( GROUP_PERMISSION );

                grantItem.create();
            }
            else
            {
                // Avoids appending the group code a second time when the grant already contains
                // it, even if the earlier membership check did not report it as directly enabled.
                if ( grantItem.containsPermissionCode( GROUP_PERMISSION ) )
                {
                    return true;
                }

                // Give Group permission.
                grantItem.addTransmitPermissionCodes( GROUP_PERMISSION );

                // The existing grant keeps all its other transmit codes; only the group code is
                // appended before saving.
                grantItem.update();
            }


        }
        catch ( Exception ex )
        {
            log.warn( "", ex );

            return false;
        }

        return true;
    }

    public boolean transactionRemoveGroupMember( UserItem userData )
    {
        try
        {
            // Taken before any change; its commitTransaction at the end of the try is what
            // finishes the delete or update, and an exception before that point skips the commit
            // and returns false.
            AuthorizationAgent authAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

            // If the user is not a member.
            if ( !isGroupMember( userData ) )
            {
                // Nothing to do; this method is idempotent.
                return true;
            }

            // Find the grant to the device.
            GrantItem grant = GrantItemUtil.findGrant( userData, deviceItem );

            if ( grant == null )
            {
                return true;
            }

            // Remove the group permission.
            grant.removeTransmitPermissionCode( GROUP_PERMISSION );

            // If the only permission was group permission.
            if ( grant.getTransmitPermissionCodes().size() == 0 )
            {
                // Remove the grant.
                ((ClientGrantItem)grant).delete();
            }
            else
            {
                // Persist the remaining permissions.
                ((ClientGrantItem)grant).update();
            }

            // Reached after either branch: a grant holding codes 80 and 5 is updated to keep only
            // 5, while a grant holding only 80 is deleted.
            authAgent.commitTransaction();
        }
        catch ( Exception ex )
        {
            log.warn( "", ex );

            return false;
        }

        return true;
    }

    public List getGroupMembers()
    {
        // The result follows the order of the device's grant list and can be empty; the grant
        // count is only an upper bound for its size.
        List grants             = deviceItem.getGrantItems();
        List groupMemberList    = new ArrayList( grants.size() );

        for ( int i = 0; i < grants.size(); i++ )
        {
            GrantItem grant = (GrantItem)grants.get( i );

            // Only grants where the group code is directly enabled count, so users reached through
            // other permissions are left out.
            if ( AuthorizationUtil.isPermissionDirectlyEnabled( grant, GROUP_PERMISSION ) )
            {
                groupMemberList.add( grant.getUserItem() );
            }
        }

        return groupMemberList;
    }

    public boolean isGroupMember( UserItem userData )
    {
        // False when the user has no grant to this device; otherwise the answer depends only on
        // whether the group code is directly enabled on that grant.
        GrantItem grant = GrantItemUtil.findGrant( userData, deviceItem );

        // If a grant does not exist.
        if ( grant == null )
        {
            return false;
        }

        return AuthorizationUtil.isPermissionDirectlyEnabled( grant, GROUP_PERMISSION );
    }

    //
    //  Private instance
    //
    private static final int GROUP_PERMISSION = 80;

    /**
     * The single wrapped device; every accessor reads it and every membership change works on
     * grants attached to it.
     */
    private DeviceItem deviceItem;

    private static Logger log = LoggerFactory.getLogger(
        GroupItem.class);

}
