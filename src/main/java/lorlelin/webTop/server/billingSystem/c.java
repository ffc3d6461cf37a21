/*
 * Holds one user's account and subscription details as a plain data object with no behaviour
 * beyond getters and setters. Nothing here validates or converts values, so each field reads back
 * exactly what was last set.
 */
package lorlelin.webTop.server.billingSystem;

import lorlelin.webTop.client.databaseObject.UserStatus;

public class c {
	/**
	 * Object fields default to null and int IDs to -1 as the unset marker. signupDate starts at 0,
	 * which reads the same as a stored 0.
	 */
	private UserStatus status = null;
    private int useritemID = -1;
    private String username = null;
    private String firstName = null;
    private String lastName = null;
    private String allianceID = null;
    /**
     * signupDate is a long while subscriptionDate and cancelledDate are Strings. No conversion
     * between the two forms happens in this class.
     */
    private long signupDate = 0;
    private int subscriptionID = -1;
    private String subscriptionDate = null;
    private int paymentOptionID = -1;
    private String subscriptionType = null;
    private String cancelledDate = null;
    /**
     * notes and the three last-transaction fields have no explicit initializer, so they also start
     * as null.
     */
    private String notes;
    private String lastOrderNumber;
    private String lastTransTimestamp;
    private String lastTransResult;
    
    public void setStatus(UserStatus stat){
    	status = stat;
    }
	
    public void setUseritemID(int id){
    	useritemID = id;
    }
    
    public void setUsername(String name){
    	username = name;
    }
    
    public void setFirstName(String name){
    	firstName = name;
    }
    
    public void setLastName(String name){
    	lastName = name;
    }
    
    public String getAllianceID() {
		return allianceID;
	}

	public void setAllianceID(String allianceID) {
		this.allianceID = allianceID;
	}

	public void setSignupDate(long date){
    	signupDate = date;
    }
    
    public void setCancelledDate(String date){
    	cancelledDate = date;
    }
    
    public UserStatus getStatus(){
      return status;
    }

    /**
     * The accessor is spelled getUserItemID while the setter is setUseritemID.
     */
    public int getUserItemID(){
      return useritemID;
    }

    public String getUsername(){
      return username;
    }

    public String getFirstName(){
      return firstName;
    }
    
    /**
     * The getter for lastName is spelled getLastname, unlike setLastName and getFirstName.
     */
    public String getLastname(){
    	return lastName;
    }
    
    public long getSignupDate(){
    	return signupDate;
    }
    
    public String getCancelledDate(){
    	return cancelledDate;
    }

	public String getSubscriptionDate() {
		return subscriptionDate;
	}

	public void setSubscriptionDate(String subscriptionDate) {
		this.subscriptionDate = subscriptionDate;
	}

	public int getPaymentOptionID() {
		return paymentOptionID;
	}

	public void setPaymentOptionID(int paymentOptionID) {
		this.paymentOptionID = paymentOptionID;
	}

	public String getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getLastTransTimestamp() {
		return lastTransTimestamp;
	}

	public void setLastTransTimestamp(String lastTransTimestamp) {
		this.lastTransTimestamp = lastTransTimestamp;
	}

	public String getLastTransResult() {
		return lastTransResult;
	}

	public void setLastTransResult(String lastTransResult) {
		this.lastTransResult = lastTransResult;
	}

	public String getLastOrderNumber() {
		return lastOrderNumber;
	}

	public void setLastOrderNumber(String lastOrderNumber) {
		this.lastOrderNumber = lastOrderNumber;
	}

	/**
	 * Returns -1 until setSubscriptionID is called.
	 */
	public int getSubscriptionID() {
		return subscriptionID;
	}

	public void setSubscriptionID(int subscriptionID) {
		this.subscriptionID = subscriptionID;
	}
}
