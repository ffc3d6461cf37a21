/*
 * Carries the values a billing status page shows for one user: which include page to render,
 * signup, subscription, trial, cancellation and next billing dates as strings, status text and
 * message, product, purchase and alliance identifiers, and a subscribe link with its button label.
 * Struts fills and reads the bean through its getters and setters. Because validate is not
 * overridden, any checking comes from the ValidatorForm rules configured for this form. The public
 * constants give three include page names and seven int status codes, but the class does not tie
 * them to its fields, so callers choose which values to store.
 */
package lorlelin.beans.c;

import org.apache.struts.validator.ValidatorForm;

import lorlelin.webTop.client.databaseObject.UserStatus;

public class BillingStatusForm extends ValidatorForm {
	
	/**
	 * Candidate values for billingIncludeName; the setter accepts any string, not only these
	 * three.
	 */
	public static String ACTIVE_INCLUDE_FILE = "activeInclude.jsp";
	public static String TRIAL_INCLUDE_FILE = "trialInclude.jsp";
	public static String NON_TRIAL_INCLUDE_FILE = "nonTrialInclude.jsp";
	
    /**
     * Status codes numbered 1 to 7; setBillingStatus stores any int unchanged, so a value outside
     * this range is kept as given.
     */
    public static int ACTIVE = 1;
    public static int TRIAL = 2;
    public static int PRIRITIA_PREFERRED = 3; 
    public static int LIMITED = 4;
    public static int VIP = 5;
    public static int LIFE_TIME = 6;
    public static int LORLELIN_EMPLOYEE = 7;
    
    private int userItemID; 
    private String billingIncludeName;
    /**
     * Dates are held as strings exactly as set, with no parsing or formatting here, so the caller
     * decides their format.
     */
    private String signupDate;
    private String subscriptionDate;
    private String trialExpirationDate;
    private String cancellationDate;
    private String statusTexts;
    private String statusMessage;
    private String productName;
    private UserStatus status;
    private String dateType;
    private String nextBillingDate;
    /**
     * The int flags keep their is prefix in the bean property names, because the getters are named
     * getIsTestAccount, getIsSubscriptionCancelled and getIsTrialExpired, so the properties are
     * isTestAccount and so on.
     */
    private int isTestAccount;
    private String purchaseId;
    private int isSubscriptionCancelled;
    private int billingStatus;
    private int isTrialExpired;
    private String subscribeUrl;
    private String allianceID;
    private String subscribeButtonName;
    
    public int getUserItemID() {
        return userItemID;
    }
    
    public void setUserItemID(int id) {
    	userItemID = id;
    }
    
	public String getBillingIncludeName() {
		return billingIncludeName;
	}
	
	public void setBillingIncludeName(String name) {
		this.billingIncludeName = name;
	}
    
    public String getSignupDate() {
        return signupDate;
    }
    
    public void setSignupDate(String date) {
        this.signupDate = date;
    }
    
    public String getSubscriptionDate() {
        return subscriptionDate;
    }
    
    public void setSubscriptionDate(String date) {
        this.subscriptionDate = date;
    }
    
    public String getTrialExpirationDate() {
        return trialExpirationDate;
    }
    
    public void setTrialExpirationDate(String date) {
       this.trialExpirationDate = date;
    }
    
    public String getCancellationDate() {
        return cancellationDate;
    }
    
    public void setCancellationDate(String date) {
       this.cancellationDate = date;
    }
    
    public String getStatusTexts() {
        return statusTexts;
    }
    
    public void setStatusTexts(String txt) {
        statusTexts = txt;
    }
    
    public String getStatusMessage() {
        return statusMessage;
    }
    
    public void setStatusMessage(String msg) {
        statusMessage = msg;
    }
    
    public String getProductName() {
        return productName;
    }
    
    public void setProductName(String product) {
        productName = product;
    }
    
    /**
     * The UserStatus object is exposed as the bean property userStatus, not status, because both
     * accessors end in UserStatus.
     */
    public UserStatus getUserStatus() {
        return this.status;
    }
    
    public void setUserStatus(UserStatus theStatus) {
        this.status = theStatus;
    }
    
    public String getDateType() {
        return dateType;
    }
    
    /**
     * This setter writes dateType, not the status field. Bean introspection therefore sees a
     * write-only String property status, and a value set through it is what getDateType returns.
     */
    public void setStatus(String type) {
        dateType = type;
    }
    
    public String getNextBillingDate() {
        return nextBillingDate;
    }
    
    public void setNextBillingDate(String date) {
       nextBillingDate = date;
    }
    
    public int getIsTestAccount() {
    	return isTestAccount;
    }
    
    public void setIsTestAccount(int ita) {
    	isTestAccount = ita;
    }
    
    public String getPurchaseId() {
    	return purchaseId;
    }
    
    public void setPurchaseId(String id) {
    	purchaseId = id;
    }
    
    public int getIsSubscriptionCancelled() {
    	return isSubscriptionCancelled;
    }
    
    public void setIsSubscriptionCancelled(int id) {
    	this.isSubscriptionCancelled = id;
    }
    
    public int getBillingStatus() {
    	return billingStatus;
    }
    
    public void setBillingStatus(int status) {
    	billingStatus = status;
    }
    
    public int getIsTrialExpired() {
    	return isTrialExpired;
    }
    
    public void setIsTrialExpired(int bool) {
    	isTrialExpired = bool;
    }
    
    public String getSubscribeUrl() {
    	return subscribeUrl;
    }
    
    public void setSubscribeUrl(String url) {
    	subscribeUrl = url;
    }
    
    public String getAllianceID() {
    	return allianceID;
    }
    
    public void setAllianceID(String id) {
    	allianceID = id;
    }
    
    public String getSubscribeButtonName() {
    	return subscribeButtonName;
    }
    
    public void setSubscribeButtonName(String name) {
    	this.subscribeButtonName = name;
    }
    
}
