package lorlelin.webTop.client.gui3.sharingDialogs;

import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.Vector;

/**
*   A class to store results of sharing that occurs in a Job.
*   The UI in the Job will access this object to determine how to proceed
*
**/
public class SharingResult {

    /** We use UserItem/Device Item pairs, and every pair becomes a Grant, so we simply record the grants made */
    public Vector       	    grantsSuccessfullyMade;

    /** users to whom items were shared */
    public Vector       	            usersSuccessfullySharedWith	= new Vector(0,1);

    /** device being shared */
    public DeviceItem   	deviceBeingShared;

    /** success of the Job, defaults to false in constructor */
    public boolean      	isSuccessful;

    /**
     * Both lists start empty and grow one slot per add (capacity 0, increment 1).
     */
    public SharingResult() {
        super();

        grantsSuccessfullyMade       	= new Vector(0,1);
            deviceBeingShared           = null;
        isSuccessful                	= false;
    }

    /**
     * Adds a grant to the list made during grant sharing
     * @param grantData the grant made
     */
    public void addGrant(GrantItem grantData){
        // Grants are kept in the order they were made, and the getters below read the last one.
        grantsSuccessfullyMade.add(grantData);
    }

    public void setSuccessful(boolean success){
        this.isSuccessful = success;
    }

    /**
     * Returns the user who was last given a grant
     * @return UserItem
     */
    public UserItem getUserItemFromLastUserGivenAGrant(){
        // Throws ArrayIndexOutOfBoundsException when no grant has been added, since size()-1 is
        // -1.
        return ((GrantItem)grantsSuccessfullyMade.get(grantsSuccessfullyMade.size()-1)).getUserItem();
    }

    public DeviceItem getLastDeviceItemFromGrants(){
        return ((GrantItem)grantsSuccessfullyMade.get(grantsSuccessfullyMade.size()-1)).getDeviceItem();
    }

}
