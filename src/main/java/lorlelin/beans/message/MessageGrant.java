/*
 * Carries one message grant with plain accessors and no checks: its ID, the owning MessageSet, a
 * device item ID, a permission code, note text and a day count for expiry.
 */
package lorlelin.beans.message;

public class MessageGrant
{
    private int messageGrantID;
    /**
     * Holds the MessageSet object itself, so a grant reaches its set without another lookup.
     */
    private MessageSet messageSet;
    private int deviceItemID;
    private int permissionCode;
    private String noteTexts;
    private int daysToExpire;
    
    public MessageGrant()
    {
    }
    
    /**
     * Sets only the ID; every other field keeps its Java default of 0 or null.
     */
    public MessageGrant( int MsgGrantID )
    {
        setMessageGrantID( MsgGrantID );
    }
    
    public int getMessageGrantID()
    {
        return messageGrantID;
    }
    
    public void setMessageGrantID( int MsgGrantID )
    {
        messageGrantID = MsgGrantID;
    }
    
    public MessageSet getMessageSet()
    {
        return messageSet;
    }
    
    public void setMessageSet( MessageSet MsgSet )
    {
        messageSet = MsgSet;
    }
    
    public int getDeviceItemID()
    {
        return deviceItemID;
    }
    
    public void setDeviceItemID( int DeviceID )
    {
        deviceItemID = DeviceID;
    }

    public int getPermissionCode()
    {
        return permissionCode;
    }
    
    public void setPermissionCode( int permissionCode )
    {
        this.permissionCode = permissionCode;
    }
    
    public String getNoteTexts()
    {
        return noteTexts;
    }
    
    public void setNoteTexts( String noteTexts )
    {
        this.noteTexts = noteTexts;
    }
    
    public int getDaysToExpire()
    {
        return daysToExpire;
    }
    
    public void setDaysToExpire( int days )
    {
        daysToExpire = days;
    }
}
