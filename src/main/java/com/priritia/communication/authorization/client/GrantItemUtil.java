package com.priritia.communication.authorization.client;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Iterator;
import java.util.List;

/**
 * Provide a list of high level utility functions on top of the GrantItem database object.
 *
 */

public class GrantItemUtil
{

    /**
     * Finds the grant for the user to the device.
     * If a grant does not exist, return null.
     */
    public static GrantItem findGrant( UserItem userData, DeviceItem deviceData )
    {
        // Only the device's own grants are searched, so a grant held only in the user's grant list
        // is not found. Null is returned when the user has no grant to this device.
        List   grants = deviceData.getGrantItems();
        GrantItem grant;

        for ( Iterator itr = grants.iterator(); itr.hasNext(); )
        {

            grant = (GrantItem)itr.next();

            // Both ends are compared even though the list comes from the device. A grant whose
            // device end differs from deviceData is skipped.
            if ( grant.getUserItem().equals( userData ) && grant.getDeviceItem().equals( deviceData ) )
            {
                return grant;
            }
        }


        return null;
    }

    /**
     * Finds the grant of the root user for the device.
     * If a grant does not exist, return null.
     */
    public static GrantItem findGrantForRootUser( DeviceItem deviceData )
    {
        List   grants = deviceData.getGrantItems();
        GrantItem grant;

        // The root user is read once, before the loop, and is used for every comparison.
        UserItem userData = AuthorizationUtil.getRootUser();

        for ( Iterator itr = grants.iterator(); itr.hasNext(); )
        {

            grant = (GrantItem)itr.next();

            // Grants with no user or device end are skipped here, so the equals calls below never
            // run on null.
            if ( (grant.getUserItem() == null) ||
                    (grant.getDeviceItem() == null) )
            {
                continue;
            }

            if ( (grant.getUserItem().equals( userData )) &&
                    (grant.getDeviceItem().equals( deviceData )) )
            {
                return grant;
            }
        }

        return null;
    }

    /**
     * Return a handle to the note associated with the grant.  Returns null if there is no note
     * associated with the grant.
     */
    public static NoteItem getAssociatedNote( ClientGrantItem grant )
    {
        // Only the notes of the grant agent's root user are searched, not notes of the grant's own
        // user.
        AuthorizationAgent authAgent = grant.getAuthorizationAgent();

        // Get the notes of the agent's root user
        UserItem       userData     = (UserItem)authAgent.getRootDataObject();

        List  noteList  = userData.getNotes();
        Iterator it        = noteList.iterator();
        NoteItem noteData;
        GrantItem tmpGrant;

        while ( it.hasNext() )
        {
            // Find the associated grant for the given note.
            noteData   = (NoteItem)it.next();

            // Notes with no associated grant give null and are skipped. The first note whose grant
            // equals the given one is returned.
            tmpGrant = NoteUtil.getAssociatedGrantItem(noteData);

            if ( tmpGrant != null && tmpGrant.equals( grant ) )
            {
                return noteData;
            }
        }

        log.debug( "No matching notes" );

        return null;
    }

    public static String getPermissionDescription( GrantItem grant )
    {
        // A null grant is a caller error, not an empty description.
        if ( grant == null )
        {
            throw new IllegalArgumentException( "Grant cannot be null" );
        }

        // The result is an empty string, never null, when the grant has no transmit permission
        // codes.
        String    permissionText = "";
        List<Integer> permissionList = grant.getTransmitPermissionCodes();

        // If a permission is assigned to this user
        if ( (permissionList != null) && (!permissionList.isEmpty()) )
        {
            // We only show one permission, so pick the first in the list.
            Integer perCode    = permissionList.get( 0 );
            // Only element 0 is used, so the text depends on list order.
            // getTransmitPermissionDescription picks the lead code instead.
            int     permission = perCode.intValue();

            // Get the name of the permission.
            permissionText = AuthorizationUtil.getPermissionName( permission );
        }

        return permissionText;
    }

    public static String getTransmitPermissionDescription( GrantItem grant )
    {
        if ( grant == null )
        {
            throw new IllegalArgumentException( "Grant cannot be null" );
        }

        // The result is an empty string when the list is null or empty.
        String    permissionText = "";
        List<Integer> permissionList = grant.getTransmitPermissionCodes();

        // If a permission is assigned to this user
        if ( (permissionList != null) && (!permissionList.isEmpty()) )
        {
            // We only show one permission, so pick the lead permission of the list.

            int     permission = AuthorizationUtil.getLeadPermissionCode( permissionList );

            // Get the name of the permission.
            permissionText = AuthorizationUtil.getPermissionName( permission );
        }

        return permissionText;
    }

    /**
     * The status is passed straight to createGrant. No permission codes are added, so the new
     * grant carries none until they are set later.
     */
    static public ClientGrantItem createUnapprovedGrant( ClientDeviceItem deviceData, ClientUserItem userData )
    {
        // Status 2: unapproved
        return createGrant( deviceData, userData, "", 2 );
    }

    /**
     * As with the unapproved grant, no permission codes are added here.
     */
    static public ClientGrantItem createApprovedGrant( ClientDeviceItem deviceData, ClientUserItem userData )
    {
        // Status 0: approved
        return createGrant( deviceData, userData, "", 0 );
    }

    static private ClientGrantItem createGrant( ClientDeviceItem deviceData, ClientUserItem userData, String attributesXml, int status )
    {
        ClientGrantItem grantItem = new ClientGrantItem();

        // The grant takes the device's agent, not the user's.
        grantItem.setAuthorizationAgent( deviceData.getAuthorizationAgent() );

        // Both sides of each link are set before create(), so the device's and the user's grant
        // lists include the new grant without a reload. findGrant depends on this.
        grantItem.setDeviceItem( deviceData );
        grantItem.setDeviceItemId( deviceData.getDeviceItemId() );
        deviceData.addGrantItem( grantItem );

        grantItem.setUserItem( userData );
        grantItem.setUserItemId( userData.getUserItemId() );
        userData.addGrant( grantItem );

        grantItem.setAttributesXml( attributesXml );

        grantItem.setStatus( new Integer( status ) );

        grantItem.create();

        return grantItem;
    }
    /**
     * 得到当前用户权限
     * @param deviceItemId
     * @param userItemId
     * @param permissionCode int
     * @return boolean
     */
    public static boolean getGrantePermissionByDeviceItemIdAndUserItemId(long deviceItemId,long userItemId,int permissionCode){
      //得到根用户
      ClientUserItem userItem = AuthorizationUtil.getRootUser();
      //得到权限
      List clientGrants = userItem.getClientGrantItems();
      // Only the root user's grants are walked. A grant is matched by device and user id, so the
      // user id need not be the root user's.
      for(int i=0;i<clientGrants.size();i++){
        ClientGrantItem grantItem = (ClientGrantItem)clientGrants.get(i);
        if(grantItem.getDeviceItemId().longValue()==deviceItemId && grantItem.getUserItemId().longValue()==userItemId){
        //得到TransmitPermissionCodes
        List permissionCodes = grantItem.getTransmitPermissionCodes();
        // A list holding only code 0 allows every permissionCode. For example, [0] returns true
        // for any code, while [0, 5] allows only 0 and 5.
        if(permissionCodes.size()==1 && ((Integer)permissionCodes.get(0)).intValue()==0){
          return true;
        } else{
          // If a matching grant lacks the code, the loop goes on to the remaining grants instead
          // of returning false.
          for(int j=0;j<permissionCodes.size();j++){
            Integer perCode = (Integer)permissionCodes.get(j);
            if(perCode.intValue()==permissionCode){
              return true;
            }
          }
        }

      }
      }
      return false;
    }
    private static Logger log = LoggerFactory.getLogger(
        GrantItemUtil.class );

}
