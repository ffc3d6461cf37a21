/*
 * Holds one row of a user search result as a plain mutable bean. Each private field is read and
 * written only through its own getter and setter pair, with no checks and no derived values.
 * Fields keep Java defaults (null for strings and status, 0 for counts, false for isActive) until
 * a caller sets them, so readers should treat any of them as possibly unset. Related fields sit
 * side by side, but this class never keeps them in step with each other.
 */
package lorlelin.marketingSystem.c;

import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * Only the implicit no-argument constructor exists, so a row starts empty and is filled one setter
 * at a time.
 */
public class UserSearchRow {
  /**
   * rowID and useritemID are two separate ints, and setting one leaves the other at whatever it
   * held, 0 by default.
   */
  private int rowID;
  private int useritemID;
  private String username;
  private String signupdate;
  /**
   * Stored apart from signupdate, and neither setter touches the other. A caller that sets only
   * the string leaves this at 0, and one that sets only this leaves signupdate null.
   */
  private long signupdateMilliSec;
  private String allianceID;
  private String referral; // the referred userID for this user
  private int generation;
  private String email;
  private String firstname;
  private String lastname;
  private String locale;
  private String csname; // assigned customer service person
  private boolean isActive; // is user active
  private String billingStatus; // billing status of the user
  /**
   * May stay null if setStatus is never called. getStatus hands back the stored reference itself
   * rather than a copy.
   */
  private UserStatus status;
  private int numNodes; // how many nodes does this user have
  private String trialExpirationDate;
  /**
   * Kept apart from firstPririTiaLogin and lastPririTiaLogin; a count above 0 does not make those
   * strings non-null.
   */
  private int numPririTiaLogin; // number of online logins
  private String firstPririTiaLogin;
  private String lastPririTiaLogin;
  /**
   * The subscription, cancellation and trial dates are held as plain strings. This class neither
   * parses them nor checks their format or order.
   */
  private String subscriptionDate;
  private String productName;
  private String cancellationDate;
  private String phoneNumber;
  private String country;
  private String state;
  /**
   * The three grant counters are set independently, and the class imposes no relation among them.
   */
  private int grantsGiven;
  private int grantsReceived;
  private int grantsAccepted;
  private String verificationLink;
  private int kbReceived;
  private int kbSent;
  /**
   * Kept as its own value, not summed from kbReceived and kbSent. For example, setting kbReceived
   * to 10 and kbSent to 5 leaves this at 0 until setTotalKbtransferred is called.
   */
  private int totalKbtransferred;
  /**
   * The filtered counters form a second independent set, so changing kbSent does not change
   * filteredKbSent, and the reverse also holds.
   */
  private int filteredKbReceived;
  private int filteredKbSent;
  private int filteredTotalKbTransferred;

  // fields for tracking results
  private String timestamp;
  /**
   * Both tracking fields stay null on any row built without calling their setters.
   */
  private String trackingType; // type a tracking search's result belongs to

  public int getRowID() {
    return rowID;
  }

  public void setRowID(int rowID) {
    this.rowID = rowID;
  }

  public int getUseritemID() {
    return useritemID;
  }

  public void setUseritemID(int useritemID) {
    this.useritemID = useritemID;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getSignupdate() {
    return signupdate;
  }

  public void setSignupdate(String signupdate) {
    this.signupdate = signupdate;
  }

  public long getSignupdateMilliSec() {
    return signupdateMilliSec;
  }

  public void setSignupdateMilliSec(long signupdateMilliSec) {
    this.signupdateMilliSec = signupdateMilliSec;
  }

  public String getAllianceID() {
    return allianceID;
  }

  public void setAllianceID(String allianceID) {
    this.allianceID = allianceID;
  }

  public String getReferral() {
    return referral;
  }

  public void setReferral(String referral) {
    this.referral = referral;
  }

  public int getGeneration() {
    return generation;
  }

  public void setGeneration(int generation) {
    this.generation = generation;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getCsname() {
    return csname;
  }

  public void setCsname(String csname) {
    this.csname = csname;
  }

  /**
   * Under JavaBeans naming this isActive/setActive pair exposes a boolean property called active.
   * Renaming either method would change the property name that bean-based tools see.
   */
  public boolean isActive() {
    return isActive;
  }

  public void setActive(boolean isActive) {
    this.isActive = isActive;
  }

  public String getBillingStatus() {
    return billingStatus;
  }

  public void setBillingStatus(String billingStatus) {
    this.billingStatus = billingStatus;
  }

  /**
   * Returns null when no status has been set, so callers must check before using it.
   */
  public UserStatus getStatus() {
    return status;
  }

  public void setStatus(UserStatus status) {
    this.status = status;
  }

  public int getNumNodes() {
    return numNodes;
  }

  public void setNumNodes(int numNodes) {
    this.numNodes = numNodes;
  }

  public String getTrialExpirationDate() {
    return trialExpirationDate;
  }

  public void setTrialExpirationDate(String trialExpirationDate) {
    this.trialExpirationDate = trialExpirationDate;
  }

  public int getNumPririTiaLogin() {
    return numPririTiaLogin;
  }

  public void setNumPririTiaLogin(int numPririTiaLogin) {
    this.numPririTiaLogin = numPririTiaLogin;
  }

  public String getFirstPririTiaLogin() {
    return firstPririTiaLogin;
  }

  public void setFirstPririTiaLogin(String firstPririTiaLogin) {
    this.firstPririTiaLogin = firstPririTiaLogin;
  }

  public String getLastPririTiaLogin() {
    return lastPririTiaLogin;
  }

  public void setLastPririTiaLogin(String lastPririTiaLogin) {
    this.lastPririTiaLogin = lastPririTiaLogin;
  }

  public String getSubscriptionDate() {
    return subscriptionDate;
  }

  public void setSubscriptionDate(String subscriptionDate) {
    this.subscriptionDate = subscriptionDate;
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String getCancellationDate() {
    return cancellationDate;
  }

  public void setCancellationDate(String cancellationDate) {
    this.cancellationDate = cancellationDate;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public int getGrantsGiven() {
    return grantsGiven;
  }

  public void setGrantsGiven(int grantsGiven) {
    this.grantsGiven = grantsGiven;
  }

  public int getGrantsReceived() {
    return grantsReceived;
  }

  public void setGrantsReceived(int grantsReceived) {
    this.grantsReceived = grantsReceived;
  }

  public int getGrantsAccepted() {
    return grantsAccepted;
  }

  public void setGrantsAccepted(int grantsAccepted) {
    this.grantsAccepted = grantsAccepted;
  }

  public String getVerificationLink() {
    return verificationLink;
  }

  public void setVerificationLink(String verificationLink) {
    this.verificationLink = verificationLink;
  }

  public int getKbReceived() {
    return kbReceived;
  }

  public void setKbReceived(int kbReceived) {
    this.kbReceived = kbReceived;
  }

  public int getKbSent() {
    return kbSent;
  }

  public void setKbSent(int kbSent) {
    this.kbSent = kbSent;
  }

  public int getTotalKbtransferred() {
    return totalKbtransferred;
  }

  public void setTotalKbtransferred(int totalKbtransferred) {
    this.totalKbtransferred = totalKbtransferred;
  }

  public int getFilteredKbReceived() {
    return filteredKbReceived;
  }

  public void setFilteredKbReceived(int filteredKbReceived) {
    this.filteredKbReceived = filteredKbReceived;
  }

  public int getFilteredKbSent() {
    return filteredKbSent;
  }

  public void setFilteredKbSent(int filteredKbSent) {
    this.filteredKbSent = filteredKbSent;
  }

  public int getFilteredTotalKbTransferred() {
    return filteredTotalKbTransferred;
  }

  /**
   * Overwrites the stored value directly, with no check against filteredKbReceived or
   * filteredKbSent.
   */
  public void setFilteredTotalKbTransferred(int filteredTotalKbTransferred) {
    this.filteredTotalKbTransferred = filteredTotalKbTransferred;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public String getTrackingType() {
    return trackingType;
  }

  /**
   * Accepts any string, including null, and stores it as given.
   */
  public void setTrackingType(String trackingType) {
    this.trackingType = trackingType;
  }
}
