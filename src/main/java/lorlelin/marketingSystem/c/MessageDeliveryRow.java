package lorlelin.marketingSystem.c;

import lorlelin.db.SimpleDateFunctions;

/**
 * One report row for a message member. getField serves its values by numeric column ID.
 */
public class MessageDeliveryRow {
    
    /**
     * rowID, the set and member IDs, and the delivery times have no field ID, so getField never
     * returns them.
     */
    private int rowID;
    
    private int messageSetID;
    private String messageSetName;
    private String messageMemberName;
    
    private int messageMemberID;
    private int density;
    
    private MessageSentCounts sentCounts;
    
    private MessageClickCounts clickCounts;
    
    private MessageClickRates clickRates;
    
    private String deliveryStartTime;
    private String deliveryEndTime;
    
    private UrlClickCounts u1Clicks;
    private UrlClickCounts u2Clicks;
    private UrlClickCounts u3Clicks;
    private UrlClickCounts u4Clicks;
    
    private UrlClickCounts u8Clicks;
    
    private UrlClickCounts u10Clicks;
    private UrlClickCounts u11Clicks;
    private UrlClickCounts u12Clicks;
    
    private UrlClickCounts u13Clicks;
       
    /**
     * Unset int fields are 0, so getField gives "0" for them rather than null.
     */
    private int totalImageDownloadCount;
    private int totalPurchaseCount;
    
    private int lastSentCount;
    private long lastRunTimestamp;
    
    /**
     * @return Returns the rowID.
     */
    public int getRowID() {
        return rowID;
    }

    /**
     * @param rowID The rowID to set.
     */
    public void setRowID(int rowID) {
        this.rowID = rowID;
    }
    
    /**
     * @return Returns the messageSetID.
     */
    public int getMessageSetID() {
        return messageSetID;
    }

    /**
     * @param messageSetID The messageSetID to set.
     */
    public void setMessageSetID(int messageSetID) {
        this.messageSetID = messageSetID;
    }
    
    /**
     * @return Returns the messageSetName.
     */
    public String getMessageSetName() {
        return messageSetName;
    }

    /**
     * @param messageSetName The messageSetName to set.
     */
    public void setMessageSetName(String messageSetName) {
        this.messageSetName = messageSetName;
    }

    /**
     * @return Returns the messageMemberName.
     */
    public String getMessageMemberName() {
        return messageMemberName;
    }

    /**
     * @param messageMemberName The messageMemberName to set.
     */
    public void setMessageMemberName(String messageMemberName) {
        this.messageMemberName = messageMemberName;
    }

    /**
     * @return Returns the messageMemberID.
     */
    public int getMessageMemberID() {
        return messageMemberID;
    }

    /**
     * @param messageMemberID The messageMemberID to set.
     */
    public void setMessageMemberID(int messageMemberID) {
        this.messageMemberID = messageMemberID;
    }   
    
    /**
     * @return Returns the density.
     */
    public int getDensity() {
        return density;
    }

    /**
     * @param density The density to set.
     */
    public void setDensity(int density) {
        this.density = density;
    }
    
    public MessageSentCounts getSentCounts() {
        return sentCounts;
    }
    
    public void setSentCounts(MessageSentCounts sentCounts) {
        this.sentCounts = sentCounts;
    }
    
    public MessageClickCounts getClickCounts() {
        return clickCounts;
    }
    
    public void setClickCounts(MessageClickCounts clickCounts) {
        this.clickCounts = clickCounts;
    }
    
    public MessageClickRates getClickRates() {
        return clickRates;
    }
    
    public void setClickRates(MessageClickRates clickRates) {
        this.clickRates = clickRates;
    }

    public String getDeliveryStartTime() {
        return deliveryStartTime;
    }

    public void setDeliveryStartTime(String deliveryStartTime) {
        this.deliveryStartTime = deliveryStartTime;
    }

    public String getDeliveryEndTime() {
        return deliveryEndTime;
    }

    public void setDeliveryEndTime(String deliveryEndTime) {
        this.deliveryEndTime = deliveryEndTime;
    }

    /**
     * @return Returns the u1Clicks.
     */
    public UrlClickCounts getU1Clicks() {
        return u1Clicks;
    }

    /**
     * @param clicks The u1Clicks to set.
     */
    public void setU1Clicks(UrlClickCounts clicks) {
        u1Clicks = clicks;
    }
    
    /**
     * @return Returns the u2Clicks.
     */
    public UrlClickCounts getU2Clicks() {
        return u2Clicks;
    }

    /**
     * @param clicks The u2Clicks to set.
     */
    public void setU2Clicks(UrlClickCounts clicks) {
        u2Clicks = clicks;
    }
    
    /**
     * @return Returns the u3Clicks.
     */
    public UrlClickCounts getU3Clicks() {
        return u3Clicks;
    }

    /**
     * @param clicks The u3Clicks to set.
     */
    public void setU3Clicks(UrlClickCounts clicks) {
        u3Clicks = clicks;
    }
    
    /**
     * @return Returns the u4Clicks.
     */
    public UrlClickCounts getU4Clicks() {
        return u4Clicks;
    }

    /**
     * @param clicks The u4Clicks to set.
     */
    public void setU4Clicks(UrlClickCounts clicks) {
        u4Clicks = clicks;
    }
    
    public UrlClickCounts getU8Clicks() {
        return u8Clicks;
    }
    
    public void setU8Clicks(UrlClickCounts u8Clicks) {
        this.u8Clicks = u8Clicks;
    }
    
    /**
     * @return Returns the u10Clicks.
     */
    public UrlClickCounts getU10Clicks() {
        return u10Clicks;
    }

    /**
     * @param u10Clicks The u10Clicks to set.
     */
    public void setU10Clicks(UrlClickCounts u10Clicks) {
        this.u10Clicks = u10Clicks;
    }
    
    /**
     * @return Returns the u11Clicks.
     */
    public UrlClickCounts getU11Clicks() {
        return u11Clicks;
    }

    /**
     * @param u11Clicks The u11Clicks to set.
     */
    public void setU11Clicks(UrlClickCounts u11Clicks) {
        this.u11Clicks = u11Clicks;
    }
    
    /**
     * @return Returns the u12Clicks.
     */
    public UrlClickCounts getU12Clicks() {
        return u12Clicks;
    }

    /**
     * @param u12Clicks The u12Clicks to set.
     */
    public void setU12Clicks(UrlClickCounts u12Clicks) {
        this.u12Clicks = u12Clicks;
    }

    /**
     * @return Returns the u13Clicks.
     */
    public UrlClickCounts getU13Clicks() {
        return u13Clicks;
    }

    /**
     * @param u13Clicks The u13Clicks to set.
     */
    public void setU13Clicks(UrlClickCounts u13Clicks) {
        this.u13Clicks = u13Clicks;
    }
    
    /**
     * @return Returns the totalImageDownloadCount.
     */
    public int getTotalImageDownloadCount() {
        return totalImageDownloadCount;
    }

    /**
     * @param totalImageDownloadCount The totalImageDownloadCount to set.
     */
    public void setTotalImageDownloadCount(int totalImageDownloadCount) {
        this.totalImageDownloadCount = totalImageDownloadCount;
    }

    /**
     * @return Returns the totalPurchaseCount.
     */
    public int getTotalPurchaseCount() {
        return totalPurchaseCount;
    }

    /**
     * @param totalPurchaseCount The totalPurchaseCount to set.
     */
    public void setTotalPurchaseCount(int totalPurchaseCount) {
        this.totalPurchaseCount = totalPurchaseCount;
        
    }
    
    /**
     * @return Returns the lastRunTimestamp.
     */
    public long getLastRunTimestamp() {
        return lastRunTimestamp;
    }

    /**
     * @param lastRunTimestamp The lastRunTimestamp to set.
     */
    public void setLastRunTimestamp(long lastRunTimestamp) {
        this.lastRunTimestamp = lastRunTimestamp;
    }
    
    /**
     * @return Returns the lastSentCount.
     */
    public int getLastSentCount() {
        return lastSentCount;
    }

    /**
     * @param lastSentCount The lastSentCount to set.
     */
    public void setLastSentCount(int lastSentCount) {
        this.lastSentCount = lastSentCount;
    }

    // returns the value for the given field ID, or null for an unknown ID
    public Object getField(int fieldID) {
        // The IDs are not in field order: 14 is the sent counts and 15 is u13Clicks. Any code
        // asking by number relies on these exact values, so existing cases must not be renumbered.
        switch(fieldID) {
            // String.valueOf turns a null name into the text "null", so cases 1 and 2 never return
            // null.
            case 1: return String.valueOf(getMessageSetName());
            case 2: return String.valueOf(getMessageMemberName());
            case 3: return String.valueOf(getDensity());
            // Cases 4–15 return the held objects themselves, not strings. Each is null until its
            // setter has been called.
            case 4: return getClickRates();
            case 5: return getClickCounts();
            case 6: return getU1Clicks();
            case 7: return getU2Clicks();
            case 8: return getU3Clicks();
            case 9: return getU4Clicks();
            case 10: return getU8Clicks();
            case 11: return getU10Clicks();
            case 12: return getU11Clicks();
            case 13: return getU12Clicks();
            case 14: return getSentCounts();
            case 15: return getU13Clicks();
            case 16: return String.valueOf(getTotalImageDownloadCount());
            // The timestamp is formatted with this pattern in PST. An unset value is passed in as
            // 0.
            case 17: return SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss",
                                                     "PST", getLastRunTimestamp());
            case 18: return String.valueOf(getLastSentCount());
            default: return null;
        }
    }
}
