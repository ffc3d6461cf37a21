/*
 * Describes when a MessageSet is delivered: a dayType code taken from the constants below, a
 * relativeDays offset, an enabled flag and a start date kept as a string. Apart from the
 * accessors, updateStartDate writes the bean's start date to the messageScheduledDelivery row with
 * this bean's ID. It uses a pooled JDBC connection and commits before closing.
 */
package lorlelin.beans.message;

import java.sql.Connection;
import java.sql.PreparedStatement;

import lorlelin.db.connection.ConnectionPools;

public class MessageScheduledDelivery 
{
	// values for dayType
	
	public static final int DAY_TYPE_SINCE_REGISTRATION = 0;
	public static final int DAY_TYPE_BEFORE_TRIAL_EXPIRES = 1;
	public static final int DAY_TYPE_AFTER_TRIAL_EXPIRES = 2;
	public static final int DAY_TYPE_BEFORE_PAYMENT_EXPIRES = 3;
	public static final int DAY_TYPE_FIXED_INTERVAL = 4;
	public static final int DAY_TYPE_EVENT_DRIVEN_SUBSCRIPTION = 5; 
	public static final int DAY_TYPE_EVENT_DRIVEN_WELCOME = 6;
	public static final int DAY_TYPE_EVENT_DRIVEN_GRANT_SHARE = 7;
	public static final int DAY_TYPE_EVENT_DRIVEN_GRANT_SHARE_EMAIL = 8;
	public static final int DAY_TYPE_EVENT_DRIVEN_VERIFICATION = 9;
	public static final int DAY_TYPE_EVENT_DRIVEN_FORGOT_PASSWORD = 10;
	public static final int DAY_TYPE_EVENT_DRIVEN_RESET_PASSWORD = 11;

	private int messageScheduledDeliveryID;
	private MessageSet messageSet;
	private boolean isEnabled;
	
	/**
	 * Holds one of the DAY_TYPE_ constants; setDayType accepts any int without checking it against
	 * them.
	 */
	private int dayType;
	private int relativeDays;				//integer, number of relative days
											//after the event for scheduling
											//ex. "5 days after they register"
	private String startDate;
	
	public MessageScheduledDelivery()
	{
		
	}
	public int getMessageScheduledDeliveryID() {
		return messageScheduledDeliveryID;
	}
	public void setMessageScheduledDeliveryID(int messageScheduledDeliveryID) {
		this.messageScheduledDeliveryID = messageScheduledDeliveryID;
	}
	public MessageSet getMessageSet() {
		return messageSet;
	}
	public void setMessageSet(MessageSet messageSet) {
		this.messageSet = messageSet;
	}
	public boolean isEnabled() {
		return isEnabled;
	}
	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}
	/**
	 * getIsEnabled and setIsEnabled read and write the same flag as isEnabled and setEnabled, so
	 * either pair gives the same result.
	 */
	public boolean getIsEnabled() {
		return isEnabled;
	}
	public void setIsEnabled(boolean enabled) {
		isEnabled = enabled;
	}
	public int getDayType() {
		return dayType;
	}
	public void setDayType(int dayType) {
		this.dayType = dayType;
	}
	public int getRelativeDays() {
		return relativeDays;
	}
	public void setRelativeDays(int relativeDays) {
		this.relativeDays = relativeDays;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String date) {
		this.startDate = date;
	}
	/**
	 * Returns nothing and rethrows nothing. Any Throwable is printed and the resources are
	 * released, so a caller cannot tell whether the row changed. An ID with no matching row
	 * updates zero rows without error.
	 */
	public void updateStartDate()
	{
		// writes the bean's current start date to the database
		
		Connection con = null;
		PreparedStatement ps = null;
		String sql = null;
		try
		{
			con = ConnectionPools.getConnection();
			
			// update this scheduledMessageDelivery's startDate
			sql = "update messageScheduledDelivery set startDate = ? where messagescheduleddeliveryid = ?";
			ps = con.prepareStatement(sql);
			
			ps.setString(1, getStartDate());
			ps.setInt(2, getMessageScheduledDeliveryID());
			
			ps.executeUpdate();
			
			// The update is committed here, before the statement is closed and the connection goes
			// back to the pool.
			con.commit();
			ps.close();
			ConnectionPools.closeConnection(con);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// On failure, statement and connection go through closeAndCatch instead of the normal
			// close path, and no rollback is issued in this method.
			ConnectionPools.closeAndCatch(ps, con);
		}
		
	}
}
