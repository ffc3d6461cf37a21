package lorlelin.webTop.device.usageSystemClient.internals.d;

import java.io.Serializable;
import java.util.Date;

import lorlelin.webTop.device.usageSystemClient.internals.a.UsageInterval;

/**
 * Represents a single entry of the usage of a device. An entry can be
 * defined as the tuple, <UserID, DeviceID, DeviceType, IntervalID>.
 */
public class UsageEntry implements Serializable, Cloneable, lorlelin.webTop.device.usageSystemClient.internals.a.TimeSpan
{
    /**
     * Dates are stored as given, not copied, so the time setters below also change the caller's
     * Date objects. A null date is accepted here, but getTimeWidth, the time getters and clone
     * then throw NullPointerException.
     */
    public UsageEntry(int userID, int deviceID, int deviceType, int units,
            Date startDate, Date stopDate, int txSize, int usageType) {
        this.userID     = new Integer(userID);
        this.deviceID   = new Integer(deviceID);
        this.deviceType = new Integer(deviceType);
        this.units      = new Integer(units);
        
        this.startDate    = startDate;
        this.stopDate     = stopDate;
        this.txSize       = txSize;
        this.usageType    = usageType;
    }

    public void setTxSize(int txSize)
    {
        this.txSize = txSize;
    }

    public int getTxSize()
    {
        return txSize;
    }

    public int getUsageType()
    {
        return usageType;
    }

    /**
     * Returns the IntervalID to which this usage entry belongs.
     * @return the IntervalID
     */
    public int getIntervalID()
    {
        return intervalID;
    }

    /**
     * Returns the Usage Interval Entry object to which this Usage entry
     * is joined, or null if only the IntervalID has been set.
     * @return the referenced IntervalEntry object
     */
    public UsageInterval getIntervalEntry()
    {
        return intervalEntry;
    }

    /**
     * Sets the IntervalID to which this UsageEntry belongs. An
     * UsageEntry can belong to one and only one IntervalEntry.
     * This object will no longer have its intervalEntry
     * field populated.
     */
    public void setIntervalID(int intervalID)
    {
        this.intervalID = intervalID;
        // Drops the object reference so it cannot disagree with the new ID; getIntervalEntry
        // returns null from now on.
        this.intervalEntry = null;
    }

    /**
     * Sets the IntervalEntry to which this UsageEntry belongs. An
     * UsageEntry can belong to one and only one IntervalEntry. The
     * IntervalID is taken from the given entry.
     */
    public void setIntervalEntry(UsageInterval intervalEntry)
    {
        this.intervalEntry = intervalEntry;
        // A null entry throws NullPointerException here, after intervalEntry has already been
        // cleared, and intervalID keeps its old value.
        this.intervalID    = intervalEntry.getIntervalID();
    }

    /**
     * Returns the ID of this usage entry. For newly created instances,
     * the usage entry ID is -1.
     */
    public Integer getUsageEntryID()
    {
        return usageEntryID;
    }

    public void setUsageEntryID(Integer usageEntryID)
    {
        this.usageEntryID = usageEntryID;
    }

    /**
     * Copies both dates so the clone's time setters leave this entry alone. Only constructor
     * fields carry over, so the clone has usage entry ID -1, interval ID 0 and no interval entry.
     */
    public Object clone()
    {
        return new UsageEntry(userID.intValue(), deviceID.intValue(), 
                deviceType.intValue(), units.intValue(), (Date)startDate.clone(),
                (Date) stopDate.clone(), txSize, usageType);
    }

    /**
     * Width in milliseconds, for example start 1000 and stop 4000 give 3000. The result is
     * negative if stop lies before start.
     */
    public long getTimeWidth() {
        return (stopDate.getTime() - startDate.getTime());
    }

    /**
     * 
     * @return
     *  This function will return the time at which the service
     *  was made available.
     */  
    public long getStartTime() {
        return startDate.getTime();
    }

    /**
     * Sets the service availability start time of this usage entry.
     * @param startTime start time. Should be obtained from Calendar.getTime().getTime()
     */
    public void setStartTime(long startTime) {
        // Changes the stored Date in place, so any holder of that Date, including the
        // constructor's caller, sees the new time.
        startDate.setTime(startTime);
    }

    /**
     * 
     * @return
     *  This function return the time up to which device was available for use
     */
    public long getFinishTime() {
        return stopDate.getTime();
    }

    /**
     * Sets the service availability finish time of this usage entry.
     * @param finishTime finishTime. Should be obtained from Calendar.getTime().getTime()
     */
    public void setFinishTime(long finishTime) {
        stopDate.setTime(finishTime);
    }
    
    /**
     * Returns the ID of the user for whom this entry is logged
     * @return user ID
     */
    public Integer getUserID()
    {
        return userID;
    }
    
    /**
     * Returns the ID of the device for whose use this entry is logged
     * @return device ID
     */
    public Integer getDeviceID()
    {
        return deviceID;
    }
    
    /**
     * Returns the type of the device for whose use this entry is logged.
     */
    public Integer getDeviceType()
    {
        return deviceType;
    }
    
    /**
     * Sets the number of units 
     * @param units int
     */
    public void setUnits(int units)
    {
        // Replaces the stored Integer, so values already returned by getUnits keep the old number.
        this.units = new Integer(units);
    }
    
    public Integer getUnits() 
    {
        return units;
    }    
    
    public String toString()
    {
        String unitName = " [units]";
        return new StringBuffer().append(startDate).append(" -> ")
                .append(stopDate).append(" units: ").append(units)
                .append(unitName).append("txSize: ").append(txSize)
                .append(" usageType: ").append(usageType).toString();
    }

    private UsageInterval intervalEntry;
    /**
     * Stays 0 until setIntervalID or setIntervalEntry is called.
     */
    private int intervalID;

    /**
     * -1 marks an entry that has not been given an ID yet.
     */
    private Integer usageEntryID = new Integer(-1);
    private Integer userID;
    private Integer deviceID;
    private Integer deviceType;
    private Integer units;

    private Date startDate;
    private Date stopDate;
    private int txSize;
    private int usageType;
}
