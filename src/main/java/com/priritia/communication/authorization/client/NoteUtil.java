/*
 * Builds and stores notification notes about device permission grants, and reads back the device
 * and grant a note points to. Each create method takes the root user's full name and the device
 * name and HTML-encodes them. It then fills a UIStrings template, choosing it by whether a
 * personal message was given, and builds an attributes XML string with the device ID and raw
 * device name. It passes all of this to transactionCreateNote, which persists the note. The lookup
 * methods read the device ID key back from that XML and match it against the root user's grants.
 */
package com.priritia.communication.authorization.client;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNoteItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.xml.SimpleXML;

import java.util.List;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.HTMLEntityConverter;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class NoteUtil
{
    private static Logger log = LoggerFactory.getLogger(NoteUtil.class);
    /**
     * Read once when the class loads, so a later change to the log level does not affect the debug
     * guard in createGrantDeletionNote.
     */
    private final static boolean DEBUG = log.isDebugEnabled();

    /**
     * Key under which the DeviceItem ID is stored in the xml portion of a Note.
     */
    public static final String xmlKeyDeviceItemID = "deviceID";
    /**
     * Keys written into a note's attributes XML by the create methods; the lookup methods read
     * back only the device ID key.
     */
    public static final String xmlKeyGrantItemID = "grantID";
    public static final String xmlKeyDeviceName = "deviceName";
    /**
     * Token in the personal templates that is replaced by the personal message, encoded with
     * numeric entities.
     */
    private static final String STRING_TOKEN_PERSONAL_MESSAGE  = "PERSONAL_MESSAGE";

    /**
     * Snooped from a note's xml, the call returns a reference to the corresponding deviceItem.
     * @param noteData notes instance.
     * @return reference to device item in root user's grant list, or null if a deviceItem ID not present in note
     *         or no matching device is found.
     */
    public static DeviceItem getAssociatedDeviceItem(NoteItem noteData)
    {
        int deviceItemID = SimpleXML.getInt(noteData.getAttributesXml(), xmlKeyDeviceItemID, null);
        // A value of -1 from SimpleXML is taken to mean that no device ID was stored in the note.
        if(deviceItemID == -1)
            return null;

        // Scans the root user's grants in list order and returns the first device whose ID
        // matches, so the result is always a device reachable through one of the root user's
        // grants.
        List grantItems = AuthorizationUtil.getRootUser().getGrants();
        for(int i = 0; i < grantItems.size() ; i++)
        {
            GrantItem grantItem =  (GrantItem)grantItems.get(i);
            DeviceItem deviceItem = grantItem.getDeviceItem();
            // Compares by numeric ID rather than by object identity, with the int widened to long.
            if(deviceItem.getDeviceItemId().longValue() == deviceItemID)
                return deviceItem;
        }
        return null;
    }

    /**
     * Resolves the device first, then asks GrantItemUtil for the root user's grant on it; returns
     * null if either step finds nothing.
     */
    public static GrantItem getAssociatedGrantItem(NoteItem noteData)
    {
        DeviceItem deviceItem = getAssociatedDeviceItem(noteData);
        if(deviceItem == null)
            return null;

        UserItem rootUser = AuthorizationUtil.getRootUser();
        if (rootUser == null)
            return null;

        return GrantItemUtil.findGrant(rootUser, deviceItem);
    }

    /**
     * Create a note telling a user that their permission on a device was revoked.
     * @param grantData
     */
    public static boolean createGrantDeletionNote(ClientGrantItem grantData, String  personalizedNote)
    {
        UserItem rootUser = AuthorizationUtil.getRootUser();
        String invitingPerson = UserItemUtil.getFullName(rootUser);
        // Named-entity encoding keeps markup characters in the user's name from being read as HTML
        // when the name is placed in the body.
        invitingPerson = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(invitingPerson);
        String description;
        // Only a null personal note picks the plain template; any other string, even an empty one,
        // picks the PERSONAL template.
        if(personalizedNote == null)
            description = UIStrings.getStringWithTokenReplace(UIStrings.STRING_PERMISSION_REVOKED_MESSAGE,
                                "PERSON", invitingPerson,
                                "DEVICE", getDeviceDisplayName(grantData.getDeviceItem()));
        else
            description = UIStrings.getStringWithTokenReplace(UIStrings.STRING_PERMISSION_REVOKED_MESSAGE_PERSONAL,
                                "PERSON", invitingPerson,
                                "DEVICE", getDeviceDisplayName(grantData.getDeviceItem()),
                                STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));

        // Starts from an empty string, and each SimpleXML call returns the string with one more
        // key. The device name goes in unencoded, unlike the copy in the body.
        String xmlStr = "";
        // A revocation note stores only the device ID and name, with no grant ID.
        xmlStr = SimpleXML.setLong(xmlStr, xmlKeyDeviceItemID, grantData.getDeviceItemId(), null);
        xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceItem().getName(), null);
        if (DEBUG)
        {
            log.debug("Creating note, xmlStr = "+HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));
        }

        // Sent to the grant's user, with 120, 2000 and 1000 passed as type, priority and status.
        transactionCreateNote((ClientUserItem)grantData.getUserItem(), 120,
                                2000, description,
                                xmlStr, 1000);

        // Every path that reaches here returns true, so the result carries no success information.
        return true;
    }

    /**
     * Create a note to be sent to an user being invited on a device.
     * @param grantData
     */
    public static boolean createGrantCreationNote(ClientGrantItem grantData, String  personalizedNote)
    {
        UserItem rootUser = AuthorizationUtil.getRootUser();
        String invitingPerson = UserItemUtil.getFullName(rootUser);
        invitingPerson = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(invitingPerson);
        String description;

        // Same named-entity encoding that getDeviceDisplayName applies.
        String deviceName = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceItem().getName());
        if(personalizedNote == null)
            description = UIStrings.getStringWithTokenReplace(UIStrings.STRING_PERMISSION_ADDED_MESSAGE,
                                "PERSON", invitingPerson,
                                "DEVICE", deviceName);
        else
            description = UIStrings.getStringWithTokenReplace(UIStrings.STRING_PERMISSION_ADDED_MESSAGE_PERSONAL,
                                "PERSON", invitingPerson,
                                "DEVICE", deviceName,
                                STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));

        String xmlStr = "";
        xmlStr = SimpleXML.setLong(xmlStr, xmlKeyDeviceItemID, grantData.getDeviceItemId(), null);
        // Creation and edit notes also carry the grant ID, unlike revocation and response notes.
        xmlStr = SimpleXML.setLong(xmlStr, xmlKeyGrantItemID, grantData.getGrantItemId(), null);
        xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceItem().getName(), null);
        System.out.println("Creating note, xmlStr = "+HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));

        // Uses type 100, with the same priority and status as the other grant notes.
        transactionCreateNote((ClientUserItem)grantData.getUserItem(), 100, 2000,
                                description, xmlStr, 1000);

        return true;
    }

    /**
     * Create a note telling a user that their permission on a device was edited.
     * @param grantData
     */
    public static boolean createGrantEditNote(ClientGrantItem grantData, String personalizedNote)
    {
        UserItem rootUser = AuthorizationUtil.getRootUser();

        String invitingPerson = UserItemUtil.getFullName(rootUser);
        invitingPerson = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(invitingPerson);
        String description;

        String deviceName = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceItem().getName());
        if(personalizedNote == null)
            description = UIStrings.getStringWithTokenReplace(UIStrings.STRING_PERMISSION_EDIT_MESSAGE,
                                "PERSON", invitingPerson,
                                "DEVICE", deviceName);
        else
            description = UIStrings.getStringWithTokenReplace(UIStrings.STRING_PERMISSION_EDIT_MESSAGE_PERSONAL,
                                "PERSON", invitingPerson,
                                "DEVICE", deviceName,
                                STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));

        String xmlStr = "";
        xmlStr = SimpleXML.setLong(xmlStr, xmlKeyDeviceItemID, grantData.getDeviceItemId(), null);
        xmlStr = SimpleXML.setLong(xmlStr, xmlKeyGrantItemID, grantData.getGrantItemId(), null);
        xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceItem().getName(), null);

        System.out.println("Creating note, xmlStr = "+HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));

        // Uses type 110 for edits.
        transactionCreateNote((ClientUserItem)grantData.getUserItem(), 110,
                                2000, description,
                                xmlStr, 1000);

        return true;
    }

    /**
     * Creates a note answering an invitation on a device.  Sender is invitee; recipient is the device owner.
     * @param grantData grant the answer refers to
     * @param personalizedNote optional personal message, may be null
     * @param doAccept true if the invitation is accepted, false if declined
     */
    public static boolean createGrantResponseNote(ClientGrantItem grantData, String personalizedNote, boolean doAccept)
    {
        // Here the root user is the one answering, so their name fills PERSON and the note goes to
        // the device owner instead of the grant's user.
        UserItem rootUser = AuthorizationUtil.getRootUser();

        String invitingPerson = UserItemUtil.getFullName(rootUser);
        invitingPerson = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(invitingPerson);
        String description;

        String deviceName = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceItem().getName());
        // doAccept selects between the accept and decline templates in both branches.
        if(personalizedNote == null)
            description = UIStrings.getStringWithTokenReplace((doAccept ? UIStrings.STRING_PERMISSION_ACCEPT_MESSAGE :
                            UIStrings.STRING_PERMISSION_DECLINE_MESSAGE),
                            "PERSON", invitingPerson,
                            "DEVICE", deviceName);
        else
            description = UIStrings.getStringWithTokenReplace((doAccept ? UIStrings.STRING_PERMISSION_ACCEPT_MESSAGE_PERSONAL :
                            UIStrings.STRING_PERMISSION_DECLINE_MESSAGE_PERSONAL),
                            "PERSON", invitingPerson,
                            "DEVICE", getDeviceDisplayName(grantData.getDeviceItem()),
                            STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));

        String xmlStr = "";
        xmlStr = SimpleXML.setLong(xmlStr, xmlKeyDeviceItemID, grantData.getDeviceItemId(), null);
        xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceItem().getName(), null);

        System.out.println("Creating note, xmlStr = "+HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(xmlStr));

        // Accepted answers get type 101 and declined answers get type 102.
        int noteType = (doAccept ? 101 : 102);
        // The recipient is the owner of the device's node, and the cast requires that owner to be
        // a ClientUserItem.
        UserItem deviceOwner = grantData.getDeviceItem().getNode().getOwner();

        transactionCreateNote((ClientUserItem) deviceOwner, noteType, 2000,
                                description, xmlStr, 1000);

        return true;
    }

    /**
     * Returns the device name encoded with named entities, the same encoding other methods apply
     * inline.
     */
    private static String getDeviceDisplayName(DeviceItem deviceItem)
    {
        String deviceName = deviceItem.getName();
        deviceName = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(deviceName);
        return deviceName;
    }


    /**
     * Creates and stores a note for the given user, using the givens provided in argument list.
     *
     * @return the new note item.
     */
    public static ClientNoteItem transactionCreateNote(ClientUserItem userData, final int type,
                                                 final int priority, String bodyHtml,
                                                 String attributesXml, final int status)
    {
        long now = System.currentTimeMillis();
        // The note takes the recipient's AuthorizationAgent, so it is created through the same
        // agent as that user.
        AuthorizationAgent agent = userData.getAuthorizationAgent();
        ClientNoteItem noteData=new ClientNoteItem();
        noteData.setAuthorizationAgent(agent);

        // All numeric arguments are boxed, and the timestamp is taken once before any field is
        // set.
        noteData.setCreationTime(new Long(now));
        noteData.setType(new Integer(type));
        noteData.setPriority(new Long(priority));
        noteData.setUserItem(userData);
        // Both the user object and its ID are set, so the note links to its recipient either way.
        noteData.setUserItemId(userData.getId());
        noteData.setBodyHtml(bodyHtml);
        noteData.setAttributesXml(attributesXml);
        noteData.setStatus(new Long(status));

        // create() runs only after every field is set, so the stored note already holds them all.
        noteData.create();

        // Returns the stored note; the create methods above ignore it.
        return noteData;
    }

}
