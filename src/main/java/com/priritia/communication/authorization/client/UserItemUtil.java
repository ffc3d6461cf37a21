/*
 * Formats user names and statuses for display and produces an encrypted hex form of the root
 * user's ID. Name order is one class-wide setting, changed through setIsLastNameFirst and read by
 * every later getFullName call, including the ones NoteUtil makes.
 */
package com.priritia.communication.authorization.client;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.database.hibernate.UserItem;

import lorlelin.util.PropertyFile;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class UserItemUtil
{
    /**
     * Shared by all callers; false, the default, gives "first last" order.
     */
    private static boolean isLastNameFirst = false;

    public static void setIsLastNameFirst(boolean isLastNameFirst_)
    {
        isLastNameFirst = isLastNameFirst_;
    }

    public static String getFullName(UserItem userItem)
    {
        // A user with no username gets a fixed UIStrings placeholder before the invitee or name
        // checks run.
        if (userItem.getUserName() == null)
            return UIStrings.getString(UIStrings.STRING_NULL_USERNAME).toString();

        // Invitees always show their email, whatever names are set.
        if (userItem.isInvitee())
            return userItem.getEmail();

        String lastName = userItem.getLastName();
        String firstName = userItem.getFirstName();
        // Null names become empty strings so that the length check and concatenation below cannot
        // fail.
        if (firstName == null)
            firstName = "";
        if (lastName == null)
            lastName = "";
        // The email is used only when both names are empty. With first "Ada" and last null, the
        // result is "Ada " with a trailing space, or ", Ada" when isLastNameFirst is true.
        if (firstName.length() == 0 && lastName.length() == 0)
            return userItem.getEmail();
        else
        {
            if (isLastNameFirst)
                return lastName+", "+firstName;
            else
                return firstName+" "+lastName;
        }
    }

    public static UserStatus getStatusOfRootUser()
    {
        // Wraps the root user's integer status code in a UserStatus.
        return new UserStatus(AuthorizationUtil.getRootUser().getStatus().intValue());
    }

    public static UserStatus getStatus(UserItem user)
    {
        return new UserStatus(user.getStatus().intValue());
    }

    /**
     * @return encrypted userItemId of rootUser
     */
    public static String getEncryptedUserItemID()
    {
        final long id = AuthorizationUtil.getRootUser().getUserItemId();

        // PropertyFile.desEncryptLong encrypts the long ID, and getHexStringFromData renders the
        // result as a hex string.
        return PropertyFile.getHexStringFromData(PropertyFile.desEncryptLong(id));
    }

}
