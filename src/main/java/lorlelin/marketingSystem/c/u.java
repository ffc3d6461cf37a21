/*
 * A serializable record of one user account. It holds profile and login fields, opt-out flags,
 * invitation and sharing counts, login counts and dates, and one long counter per named period.
 * Apart from toString, every method is a plain getter or setter that stores or returns a field
 * unchanged, with no checks and nothing derived. Totals and ratios therefore match their parts
 * only if callers set them consistently. Fields start at Java defaults: 0, 0.0, false or null.
 */
package lorlelin.marketingSystem.c;

import java.io.Serializable;

/**
 * Every instance field is a primitive or a String and none is transient, so default serialization
 * writes all of them, including password.
 */
public class u implements Serializable{
	
	/**
	 * As a static final String constant, this value is inlined at compile time into classes that
	 * reference it, so changing it requires recompiling those classes.
	 */
	public static final String QUERY_GET_INVITED_USERS = "GetInvitedUsers";
	/**
	 * This is an int id that stays 0 until setUserItemId runs; nothing here checks that it is
	 * unique or positive.
	 */
	private int userItemId;
	private String username;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * This field is separate from email, and neither setter changes the other, so moving a value
	 * from one to the other is up to the caller.
	 */
	private String unverifiedEmail;
	private String locale;
	/**
	 * referral and generation are plain ints with no range check; any value, negative included, is
	 * stored as given.
	 */
	private int referral;
	private int generation;
	private String csname;
	/**
	 * signupDate and expirationDate are longs, while subscriptionDate and cancellationDate are
	 * Strings. Nothing here converts between the two forms, so callers supply each in its own
	 * form.
	 */
	private long signupDate;
	private long expirationDate;
	private String partnerId;
	/**
	 * allowEmails and the three opt-out fields are Strings, not booleans: any text is stored as
	 * given, and each starts as null.
	 */
	private String allowEmails;
	private String emailOptout;
	private String pririTiaOptout;
	private String payMessageOptout;
	private String subscriptionDate;
	private String cancellationDate;
	/**
	 * Any int is accepted; this class defines no status codes and does not check the value.
	 */
	private int status;
	private String billingType;
	private boolean isVerifiedUser;
	private boolean isTestAccount;
	private boolean isLorlelinCorporate;
	private boolean isLorlelinAdmin;
	private boolean isLorlelinViewOnlyAdmin;
	private int numInvitationsSent;
	private int numInvitationsAccepted;
	/**
	 * This field is stored on its own and never computed from numInvitationsSent and
	 * numInvitationsAccepted. For example, setting 4 sent and 3 accepted leaves it at 0.0 until
	 * setPerInvitationsAccepted is called.
	 */
	private float perInvitationsAccepted;
	private int numPeopleFoldersSharedWith;
	private int numPeopleCamerasSharedWith;
	private int numPeopleShareFoldersWithMe;
	private int numPeopleShareCamerasWithMe;
	private int numFolderSharesOutbound;
	private int numCameraSharesOutbound;
	private int numFolderSharesInbound;
	private int numCameraSharesInbound;
	private int numNodesOwned;
	private int numCamerasOwned;
	private int numTotalSharesGiven;
	private int numTotalSharesReceived;
	/**
	 * The three total-share counts are not sums of the folder and camera counts. For example,
	 * setting numFolderSharesOutbound to 2 and numCameraSharesOutbound to 3 leaves
	 * numTotalSharesGiven at 0.
	 */
	private int numTotalSharesAccepted;
	private int numPririTiaClientLogin;
	private int numPririTiaWebLogin;
	/**
	 * This total is independent of the client and web login counts: 5 client logins plus 2 web
	 * logins reads back as 7 only if the caller also sets 7.
	 */
	private int numTotalPririTiaLogin;
	/**
	 * The four first and last login values are Strings in whatever form the caller passes; nothing
	 * here parses, orders or compares them.
	 */
	private String firstPririTiaClientLogin;
	private String lastPririTiaClientLogin;
	private String firstPririTiaWebLogin;
	private String lastPririTiaWebLogin;
	/**
	 * Each of these longs is set on its own, and bw_lastMonth, bw_lastWeek and bw_last2Weeks are
	 * not kept in step with the per-month fields.
	 */
	private long bw_jan05;
	private long bw_feb05;
	private long bw_mar05;
	private long bw_apr05;
	private long bw_may05;
	private long bw_june05;
	private long bw_july05;
	private long bw_aug05;
	private long bw_sep05;
	private long bw_oct05;
	private long bw_nov05;
	private long bw_dec05;
	private long bw_jan06;
	private long bw_feb06;
	private long bw_mar06;
	private long bw_apr06;
	private long bw_may06;
	private long bw_june06;
	private long bw_lastMonth;
	private long bw_lastWeek;
	private long bw_last2Weeks;
	
	/**
	 * These methods follow the JavaBeans get/set pattern, so introspection exposes each field as a
	 * read-write property of the same name.
	 */
	public int getUserItemId() {
		return userItemId;
	}
	public void setUserItemId(int userItemId) {
		this.userItemId = userItemId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	/**
	 * The value is stored exactly as passed, with no transformation, and getPassword returns that
	 * same reference.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	/**
	 * Joins first name, last name and username with single spaces; a null field prints
	 * as the text null.
	 */
	public String toString(){
		return (firstName + " " + lastName + " "+ username);
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	/**
	 * The getter returns 0 for an instance whose status was never set, which cannot be told apart
	 * from an explicit 0.
	 */
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getSignupDate() {
		return signupDate;
	}
	public void setSignupDate(long signupDate) {
		this.signupDate = signupDate;
	}
	public long getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getPartnerId() {
		return partnerId;
	}
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}
	public String getUnverifiedEmail() {
		return unverifiedEmail;
	}
	public void setUnverifiedEmail(String unverifiedEmail) {
		this.unverifiedEmail = unverifiedEmail;
	}
	public String getAllowEmails() {
		return allowEmails;
	}
	public void setAllowEmails(String allowEmails) {
		this.allowEmails = allowEmails;
	}
	public String getEmailOptout() {
		return emailOptout;
	}
	public void setEmailOptout(String emailOptout) {
		this.emailOptout = emailOptout;
	}
	public String getPririTiaOptout() {
		return pririTiaOptout;
	}
	public void setPririTiaOptout(String pririTiaOptout) {
		this.pririTiaOptout = pririTiaOptout;
	}
	public String getPayMessageOptout() {
		return payMessageOptout;
	}
	public void setPayMessageOptout(String payMessageOptout) {
		this.payMessageOptout = payMessageOptout;
	}
	/**
	 * Introspection lowercases the first letter after get, so getBw_jan05 and setBw_jan05 form the
	 * property bw_jan05, underscore kept.
	 */
	public long getBw_jan05() {
		return bw_jan05;
	}
	public void setBw_jan05(long bw_jan05) {
		this.bw_jan05 = bw_jan05;
	}
	public long getBw_feb05() {
		return bw_feb05;
	}
	public void setBw_feb05(long bw_feb05) {
		this.bw_feb05 = bw_feb05;
	}
	public long getBw_mar05() {
		return bw_mar05;
	}
	public void setBw_mar05(long bw_mar05) {
		this.bw_mar05 = bw_mar05;
	}
	public long getBw_apr05() {
		return bw_apr05;
	}
	public void setBw_apr05(long bw_apr05) {
		this.bw_apr05 = bw_apr05;
	}
	public long getBw_may05() {
		return bw_may05;
	}
	public void setBw_may05(long bw_may05) {
		this.bw_may05 = bw_may05;
	}
	public long getBw_june05() {
		return bw_june05;
	}
	public void setBw_june05(long bw_june05) {
		this.bw_june05 = bw_june05;
	}
	public long getBw_july05() {
		return bw_july05;
	}
	public void setBw_july05(long bw_july05) {
		this.bw_july05 = bw_july05;
	}
	public long getBw_aug05() {
		return bw_aug05;
	}
	public void setBw_aug05(long bw_aug05) {
		this.bw_aug05 = bw_aug05;
	}
	public long getBw_sep05() {
		return bw_sep05;
	}
	public void setBw_sep05(long bw_sep05) {
		this.bw_sep05 = bw_sep05;
	}
	public long getBw_oct05() {
		return bw_oct05;
	}
	public void setBw_oct05(long bw_oct05) {
		this.bw_oct05 = bw_oct05;
	}
	public long getBw_nov05() {
		return bw_nov05;
	}
	public void setBw_nov05(long bw_nov05) {
		this.bw_nov05 = bw_nov05;
	}
	public long getBw_dec05() {
		return bw_dec05;
	}
	public void setBw_dec05(long bw_dec05) {
		this.bw_dec05 = bw_dec05;
	}
	public long getBw_jan06() {
		return bw_jan06;
	}
	public void setBw_jan06(long bw_jan06) {
		this.bw_jan06 = bw_jan06;
	}
	public long getBw_feb06() {
		return bw_feb06;
	}
	public void setBw_feb06(long bw_feb06) {
		this.bw_feb06 = bw_feb06;
	}
	public long getBw_mar06() {
		return bw_mar06;
	}
	public void setBw_mar06(long bw_mar06) {
		this.bw_mar06 = bw_mar06;
	}
	public long getBw_apr06() {
		return bw_apr06;
	}
	public void setBw_apr06(long bw_apr06) {
		this.bw_apr06 = bw_apr06;
	}
	public long getBw_may06() {
		return bw_may06;
	}
	public void setBw_may06(long bw_may06) {
		this.bw_may06 = bw_may06;
	}
	public long getBw_june06() {
		return bw_june06;
	}
	public void setBw_june06(long bw_june06) {
		this.bw_june06 = bw_june06;
	}
	/**
	 * These three counters are read and written like the monthly ones, with no link between them
	 * and no totals computed.
	 */
	public long getBw_lastMonth() {
		return bw_lastMonth;
	}
	public void setBw_lastMonth(long bw_lastMonth) {
		this.bw_lastMonth = bw_lastMonth;
	}
	public long getBw_lastWeek() {
		return bw_lastWeek;
	}
	public void setBw_lastWeek(long bw_lastWeek) {
		this.bw_lastWeek = bw_lastWeek;
	}
	public long getBw_last2Weeks() {
		return bw_last2Weeks;
	}
	public void setBw_last2Weeks(long bw_last2Weeks) {
		this.bw_last2Weeks = bw_last2Weeks;
	}
	public String getBillingType() {
		return billingType;
	}
	/**
	 * Any String, null included, is stored without checks.
	 */
	public void setBillingType(String billingType) {
		this.billingType = billingType;
	}
	/**
	 * The getIs/setIs accessors here and the is/set accessors further down read and write the same
	 * boolean fields, so either naming form changes the same value. isLorlelinViewOnlyAdmin has only
	 * the getIs/setIs form.
	 */
	public boolean getIsVerifiedUser() {
		return isVerifiedUser;
	}
	public void setIsVerifiedUser(boolean isVerifiedUser) {
		this.isVerifiedUser = isVerifiedUser;
	}
	public boolean getIsTestAccount() {
		return isTestAccount;
	}
	public void setIsTestAccount(boolean isTestAccount) {
		this.isTestAccount = isTestAccount;
	}
	public boolean getIsLorlelinCorporate() {
		return isLorlelinCorporate;
	}
	public void setIsLorlelinCorporate(boolean isLorlelinCorporate) {
		this.isLorlelinCorporate = isLorlelinCorporate;
	}
	public boolean getIsLorlelinAdmin() {
		return isLorlelinAdmin;
	}
	public void setIsLorlelinAdmin(boolean isLorlelinAdmin) {
		this.isLorlelinAdmin = isLorlelinAdmin;
	}
	public boolean getIsLorlelinViewOnlyAdmin() {
		return isLorlelinViewOnlyAdmin;
	}
	public void setIsLorlelinViewOnlyAdmin(boolean isLorlelinViewOnlyAdmin) {
		this.isLorlelinViewOnlyAdmin = isLorlelinViewOnlyAdmin;
	}
	public int getNumInvitationsSent() {
		return numInvitationsSent;
	}
	public void setNumInvitationsSent(int numInvitationsSent) {
		this.numInvitationsSent = numInvitationsSent;
	}
	public int getNumInvitationsAccepted() {
		return numInvitationsAccepted;
	}
	public void setNumInvitationsAccepted(int numInvitationsAccepted) {
		this.numInvitationsAccepted = numInvitationsAccepted;
	}
	/**
	 * The float is returned exactly as stored, with no rounding or scaling applied.
	 */
	public float getPerInvitationsAccepted() {
		return perInvitationsAccepted;
	}
	public void setPerInvitationsAccepted(float perInvitationsAccepted) {
		this.perInvitationsAccepted = perInvitationsAccepted;
	}
	public int getNumPeopleFoldersSharedWith() {
		return numPeopleFoldersSharedWith;
	}
	public void setNumPeopleFoldersSharedWith(int numPeopleFoldersSharedWith) {
		this.numPeopleFoldersSharedWith = numPeopleFoldersSharedWith;
	}
	public int getNumPeopleCamerasSharedWith() {
		return numPeopleCamerasSharedWith;
	}
	public void setNumPeopleCamerasSharedWith(int numPeopleCamerasSharedWith) {
		this.numPeopleCamerasSharedWith = numPeopleCamerasSharedWith;
	}
	public int getNumPeopleShareFoldersWithMe() {
		return numPeopleShareFoldersWithMe;
	}
	public void setNumPeopleShareFoldersWithMe(int numPeopleShareFoldersWithMe) {
		this.numPeopleShareFoldersWithMe = numPeopleShareFoldersWithMe;
	}
	public int getNumPeopleShareCamerasWithMe() {
		return numPeopleShareCamerasWithMe;
	}
	public void setNumPeopleShareCamerasWithMe(int numPeopleShareCamerasWithMe) {
		this.numPeopleShareCamerasWithMe = numPeopleShareCamerasWithMe;
	}
	public int getNumFolderSharesOutbound() {
		return numFolderSharesOutbound;
	}
	public void setNumFolderSharesOutbound(int numFolderSharesOutbound) {
		this.numFolderSharesOutbound = numFolderSharesOutbound;
	}
	public int getNumCameraSharesOutbound() {
		return numCameraSharesOutbound;
	}
	public void setNumCameraSharesOutbound(int numCameraSharesOutbound) {
		this.numCameraSharesOutbound = numCameraSharesOutbound;
	}
	public int getNumFolderSharesInbound() {
		return numFolderSharesInbound;
	}
	public void setNumFolderSharesInbound(int numFolderSharesInbound) {
		this.numFolderSharesInbound = numFolderSharesInbound;
	}
	public int getNumCameraSharesInbound() {
		return numCameraSharesInbound;
	}
	public void setNumCameraSharesInbound(int numCameraSharesInbound) {
		this.numCameraSharesInbound = numCameraSharesInbound;
	}
	/**
	 * numNodesOwned and numCamerasOwned are separate counts, and neither setter changes the other.
	 */
	public int getNumNodesOwned() {
		return numNodesOwned;
	}
	public void setNumNodesOwned(int numNodesOwned) {
		this.numNodesOwned = numNodesOwned;
	}
	public int getNumCamerasOwned() {
		return numCamerasOwned;
	}
	public void setNumCamerasOwned(int numCamerasOwned) {
		this.numCamerasOwned = numCamerasOwned;
	}
	public int getReferral() {
		return referral;
	}
	public void setReferral(int referral) {
		this.referral = referral;
	}
	public int getGeneration() {
		return generation;
	}
	
	/**
	 * No relation to referral is checked; the two ints are set independently.
	 */
	public void setGeneration(int generation) {
		this.generation = generation;
	}
	public String getCsname() {
		return csname;
	}
	public void setCsname(String csname) {
		this.csname = csname;
	}
	public String getSubscriptionDate() {
		return subscriptionDate;
	}
	public void setSubscriptionDate(String subscriptionDate) {
		this.subscriptionDate = subscriptionDate;
	}
	public String getCancellationDate() {
		return cancellationDate;
	}
	public void setCancellationDate(String cancellationDate) {
		this.cancellationDate = cancellationDate;
	}
	/**
	 * Under JavaBeans introspection, isVerifiedUser with setVerifiedUser forms a property named
	 * verifiedUser, while getIsVerifiedUser with setIsVerifiedUser forms isVerifiedUser. Both
	 * properties read and write this one field.
	 */
	public boolean isVerifiedUser() {
		return isVerifiedUser;
	}
	public void setVerifiedUser(boolean isVerifiedUser) {
		this.isVerifiedUser = isVerifiedUser;
	}
	public boolean isTestAccount() {
		return isTestAccount;
	}
	public void setTestAccount(boolean isTestAccount) {
		this.isTestAccount = isTestAccount;
	}
	public boolean isLorlelinCorporate() {
		return isLorlelinCorporate;
	}
	public void setLorlelinCorporate(boolean isLorlelinCorporate) {
		this.isLorlelinCorporate = isLorlelinCorporate;
	}
	/**
	 * Like the other is/set pairs, this pair gives introspection a property named lorlelinAdmin
	 * beside the isLorlelinAdmin property from the getIs/setIs pair.
	 */
	public boolean isLorlelinAdmin() {
		return isLorlelinAdmin;
	}
	public void setLorlelinAdmin(boolean isLorlelinAdmin) {
		this.isLorlelinAdmin = isLorlelinAdmin;
	}
	public int getNumTotalSharesGiven() {
		return numTotalSharesGiven;
	}
	public void setNumTotalSharesGiven(int numTotalSharesGiven) {
		this.numTotalSharesGiven = numTotalSharesGiven;
	}
	public int getNumTotalSharesReceived() {
		return numTotalSharesReceived;
	}
	public void setNumTotalSharesReceived(int numTotalSharesReceived) {
		this.numTotalSharesReceived = numTotalSharesReceived;
	}
	/**
	 * Accepted shares are not checked against shares received, so a count larger than
	 * numTotalSharesReceived is stored unchanged.
	 */
	public int getNumTotalSharesAccepted() {
		return numTotalSharesAccepted;
	}
	public void setNumTotalSharesAccepted(int numTotalSharesAccepted) {
		this.numTotalSharesAccepted = numTotalSharesAccepted;
	}
	public int getNumPririTiaClientLogin() {
		return numPririTiaClientLogin;
	}
	public void setNumPririTiaClientLogin(int numPririTiaClientLogin) {
		this.numPririTiaClientLogin = numPririTiaClientLogin;
	}
	public int getNumPririTiaWebLogin() {
		return numPririTiaWebLogin;
	}
	public void setNumPririTiaWebLogin(int numPririTiaWebLogin) {
		this.numPririTiaWebLogin = numPririTiaWebLogin;
	}
	public int getNumTotalPririTiaLogin() {
		return numTotalPririTiaLogin;
	}
	/**
	 * Setting this total does not change numPririTiaClientLogin or numPririTiaWebLogin, and
	 * setting those does not change this total.
	 */
	public void setNumTotalPririTiaLogin(int numTotalPririTiaLogin) {
		this.numTotalPririTiaLogin = numTotalPririTiaLogin;
	}
	public String getFirstPririTiaClientLogin() {
		return firstPririTiaClientLogin;
	}
	public void setFirstPririTiaClientLogin(String firstPririTiaClientLogin) {
		this.firstPririTiaClientLogin = firstPririTiaClientLogin;
	}
	public String getLastPririTiaClientLogin() {
		return lastPririTiaClientLogin;
	}
	public void setLastPririTiaClientLogin(String lastPririTiaClientLogin) {
		this.lastPririTiaClientLogin = lastPririTiaClientLogin;
	}
	public String getFirstPririTiaWebLogin() {
		return firstPririTiaWebLogin;
	}
	public void setFirstPririTiaWebLogin(String firstPririTiaWebLogin) {
		this.firstPririTiaWebLogin = firstPririTiaWebLogin;
	}
	public String getLastPririTiaWebLogin() {
		return lastPririTiaWebLogin;
	}
	/**
	 * First and last login strings are not compared, so a last value that sorts before the first
	 * is kept unchanged.
	 */
	public void setLastPririTiaWebLogin(String lastPririTiaWebLogin) {
		this.lastPririTiaWebLogin = lastPririTiaWebLogin;
	}
}
