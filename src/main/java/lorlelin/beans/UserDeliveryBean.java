/*
 * Holds one delivery record: its own id, the owning user's item id, a delivery type, a delivery
 * item id, a status and a time stamp. Members are plain getters and setters with no checks.
 */
package lorlelin.beans;

public class UserDeliveryBean {

    /**
     * All int fields start at 0, so an id that was never set reads as 0.
     */
    private int userDeliveryID;
    private int userItemID;
    private String deliveryType;
    private int userDeliveryItemID;
    private int status;
    /**
     * The time stamp is stored as text, and no format is checked or parsed here.
     */
    private String timeStamp;

	public int getUserDeliveryID() {
		return userDeliveryID;
	}

	public void setUserDeliveryID(int userDeliveryID) {
		this.userDeliveryID = userDeliveryID;
	}

	public int getUserItemID() {
		return userItemID;
	}

	public void setUserItemID(int userItemID) {
		this.userItemID = userItemID;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public int getUserDeliveryItemID() {
		return userDeliveryItemID;
	}

	public void setUserDeliveryItemID(int userDeliveryItemID) {
		this.userDeliveryItemID = userDeliveryItemID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
