package lorlelin.beans.message;

/**
 * Records one delivered message. Related rows are referenced by their int IDs, not by object
 * references.
 */
public class MessageHistory 
{
	private int messageHistoryID;
	private int userItemID;			//which user item delivered this message?
	private int messageTextID;		// which messageText was delivered
	private int messageMemberID;	// which message member was delivered
	/**
	 * Which message set was delivered.
	 */
	private int messageSetID;
	/**
	 * The time stamps are plain ints. A field that is never set reads 0, and a stored 0 reads the
	 * same.
	 */
	private int timeStampSent;          //date email was sent to this user
	private int timeStampClicked;			//date this user clicked button
	private int timeStampPaid;			//date this user paid
	private int productIDPaid;			//what product user paid for
	/**
	 * Like the other ID fields, this reads 0 when it was never set.
	 */
	private int marketingUrlID;	//Id if this user came here from a MarketingUrl
	public MessageHistory()
	{
		
	}
	public int getMessageHistoryID() {
		return messageHistoryID;
	}
	public void setMessageHistoryID(int messageHistoryID) {
		this.messageHistoryID = messageHistoryID;
	}
	public int getUserItemID() {
		return userItemID;
	}
	public void setUserItemID(int userItemID) {
		this.userItemID = userItemID;
	}
	public int getMessageTextID() {
		return messageTextID;
	}
	public void setMessageTextID(int messageTextID) {
		this.messageTextID = messageTextID;
	}
	public int getMessageMemberID() {
		return messageMemberID;
	}
	public void setMessageMemberID(int messageMemberID) {
		this.messageMemberID = messageMemberID;
	}	
	public int getMessageSetID() {
		return messageSetID;
	}
	public void setMessageSetID(int messageSetID) {
		this.messageSetID = messageSetID;
	}
	public int getTimeStampSent() {
		return timeStampSent;
	}
	public void setTimeStampSent(int timeStampSent) {
		this.timeStampSent = timeStampSent;
	}
	public int getTimeStampClicked() {
		return timeStampClicked;
	}
	public void setTimeStampClicked(int timeStampClicked) {
		this.timeStampClicked = timeStampClicked;
	}
	public int getTimeStampPaid() {
		return timeStampPaid;
	}
	public void setTimeStampPaid(int timeStampPaid) {
		this.timeStampPaid = timeStampPaid;
	}
	public int getProductIDPaid() {
		return productIDPaid;
	}
	public void setProductIDPaid(int productIDPaid) {
		this.productIDPaid = productIDPaid;
	}
	public int getMarketingUrlID() {
		return marketingUrlID;
	}
	public void setMarketingUrlID(int marketingUrlID) {
		this.marketingUrlID = marketingUrlID;
	}
}
