/*
 * Holds what a sharing wizard collects and produces: the device to share, the users chosen to
 * receive it, the grants made, the users those grants reached, and whether the wizard finished.
 * The authorization agent must be set before the device, because setDeviceToShare stores the
 * agent's local reference to the passed item rather than the item itself. The three lists start
 * null and are created on the first add, so readers must handle null until something has been
 * added.
 */
package lorlelin.webTop.client.gui35.mn123Dialog;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.Vector;

public class ShareWizardData
{
    public static final int    WIZARD_TYPE_OPEN                    = 1;

    public static final int    WIZARD_TYPE_EDIT                    = 2;

    public int                 itemToShare;

    public Vector              usersToShareWith;

    public int                 sharePermissions;

    private AuthorizationAgent transactionAuthAgent                = null;

    private DeviceItem         deviceToShare;

    private boolean            wizardCompleted;

    public Vector              grantsSuccessfullyMade;

    private Vector             usersSuccessfullySharedWith;

    public ShareWizardData()
    {
        usersToShareWith = null;
        wizardCompleted = false;
        grantsSuccessfullyMade = null;
        usersSuccessfullySharedWith = null;
    }

    public void setAuthorizationAgent(AuthorizationAgent transactionAuthAgent)
    {
        this.transactionAuthAgent = transactionAuthAgent;
    }

    public AuthorizationAgent getAuthorizationAgent()
    {
        return transactionAuthAgent;
    }

    public void setDeviceToShare(DeviceItem deviceToShareIn)
    {
        // Dereferences transactionAuthAgent, so setAuthorizationAgent must already have been
        // called; the stored object is whatever the agent returns as its local reference.
        deviceToShare = (DeviceItem)transactionAuthAgent.getLocalReference(deviceToShareIn);
    }

    public DeviceItem getDeviceToShare()
    {
        return deviceToShare;
    }

    public Vector getUsersToShareWith()
    {
        return usersToShareWith;
    }

    public void setUsersToShareWith(Vector usersToShareWithIn)
    {
        // Copies the caller's elements into a new Vector, so later changes to the argument's list
        // do not reach this one.
        usersToShareWith = new Vector(usersToShareWithIn);
    }

    public void addToUsersToShareWith(UserItem userToAdd)
    {
        if (null == usersToShareWith)
        {
            // Capacity 0 with increment 1 grows the backing array by one slot per add once it is
            // full, e.g. three adds leave capacity 3.
            usersToShareWith = new Vector(0, 1);
        }

        usersToShareWith.addElement(userToAdd);
    }

    public boolean didWizardComplete()
    {
        return wizardCompleted;
    }

    public void setWizardCompleted(boolean wizardCompletedIn)
    {
        wizardCompleted = wizardCompletedIn;
    }

    public UserItem getUserItemFromLastUserGivenAGrant()
    {
        // Reads the most recently added grant, so at least one grant must have been added first;
        // with none the list is still null.
        return ((GrantItem)grantsSuccessfullyMade.get(grantsSuccessfullyMade.size() - 1)).getUserItem();
    }

    public long getLastDeviceItemIDFromGrants()
    {
        return ((GrantItem)grantsSuccessfullyMade.get(grantsSuccessfullyMade.size() - 1)).getDeviceItem().getDeviceItemId();
    }

    public void addToGrantsSuccessfullyMade(GrantItem grantData)
    {
        if (null == grantsSuccessfullyMade)
        {
            grantsSuccessfullyMade = new Vector(0, 1);
        }

        grantsSuccessfullyMade.addElement(grantData);
    }

    public Vector getUsersSuccessfullySharedWith()
    {
        return usersSuccessfullySharedWith;
    }

    public void addToUsersSuccessfullySharedWith(UserItem userData)
    {
        if (null == usersSuccessfullySharedWith)
        {
            usersSuccessfullySharedWith = new Vector(0, 1);
        }

        usersSuccessfullySharedWith.addElement(userData);
    }
}
