/*
 * Holds one row of user data for a marketing report and renders any column as text by a numeric
 * field ID. The loader calls typed setters. Several setters derive a second form of a value:
 * setSignupdate formats a millisecond time into a "yyyy-MM-dd HH:mm:ss" string in "PST". The
 * no-argument set...Long methods parse the stored date string back into milliseconds through
 * getTimeInMilliSeconds. setTrialExpirationDate reads the signup date and status already stored,
 * so those must be set before it. getField then maps each *_ROW_DATA_ID constant to a getter and
 * turns the value into a String, with a per-field rule for nulls.
 */
package lorlelin.marketingSystem.c;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;

/**
 * Cloneable is implemented so that Object.clone, reached through clone() below, copies the row
 * instead of throwing CloneNotSupportedException.
 */
public class RowData implements Cloneable {

    private int rowID;
    private String rowType;

    private long useritemID;
    private String username;
    private long signupdate;
    /**
     * Filled by setSignupdate from the millisecond value. It can also be set on its own through
     * setSignupdateString, and then the two forms need not match.
     */
    private String signupdateString;
    private String allianceID;
    private long referral;
    private int generation;
    private String email;
    private String unverifiedEmail;
    private String firstname;
    private String lastname;
    private String locale;
    private String csname;
    private String billingStatus;

    /**
     * Read by setTrialExpirationDate to decide whether the trial date gets recomputed. A clone
     * refers to the same UserStatus instance as the original.
     */
    private UserStatus status;

    private int numNodes;
    private int numPC;
    private int numNas;
    private int numOnlinePC;
    private int numOnlineNas;

    private String productName;
    private String subscriptionDate;
    /**
     * Set either by parsing subscriptionDate (setSubscriptionDateLong) or directly
     * (setSubscriptionDateLongWithValue). It stays 0 until one of them runs.
     */
    private long subscriptionDateLong;
    private String subscriptionType;
    private String cancellationDate;
    private long cancellationDateLong;

    private String phoneNumber;
    private String country;
    private String state;

    private String firstPririTiaClientLogin;
    private long firstPririTiaClientLoginLong;
    private String lastPririTiaClientLogin;
    private long lastPririTiaClientLoginLong;

    private String firstPririTiaWebLogin;
    private long firstPririTiaWebLoginLong;
    private String lastPririTiaWebLogin;
    private long lastPririTiaWebLoginLong;

    private int numPririTiaLogin;
    private int numPririTiaWebLogin;

    private int numPayments;

    private String trackingTimestamp;
    private long trackingTimestampLong;

    private String trackingType;

    private int TrackingRowCount;

    // Long version of trial expiration time, in milliseconds since epoch
    private long trialExpirationDate;

    /**
     * Holds the formatted trial expiration, or a single space when the computed expiration is not
     * positive. getField returns it as it is.
     */
    private String trialExpirationDateString;

    private String e5OrderNumber;

    private int subscriptionID;
    private int transactionInfoID;
    private int userRequestID;

    /**
     * Field IDs accepted by getField.
     */
    public static final int ROWID_ROW_DATA_ID = 0;
    public static final int USERITEMID_ROW_DATA_ID = 1;
    public static final int USERNAME_ROW_DATA_ID = 2;
    public static final int SIGNUPDATE_ROW_DATA_ID = 3;
    public static final int SIGNUPDATESTRING_ROW_DATA_ID = 4;
    public static final int ALLIANCEID_ROW_DATA_ID = 5;
    public static final int REFERRAL_ROW_DATA_ID = 6;
    public static final int GENERATION_ROW_DATA_ID = 7;
    public static final int EMAIL_ROW_DATA_ID = 8;
    public static final int UNVERIFIEDEMAIL_ROW_DATA_ID = 9;
    public static final int FIRSTNAME_ROW_DATA_ID = 10;
    public static final int LASTNAME_ROW_DATA_ID = 11;
    public static final int LOCALE_ROW_DATA_ID = 12;
    public static final int CSNAME_ROW_DATA_ID = 13;
    public static final int BILLINGSTATUS_ROW_DATA_ID = 14;
    public static final int STATUS_ROW_DATA_ID = 15;
    public static final int NUMNODES_ROW_DATA_ID = 16;
    public static final int NUMPC_ROW_DATA_ID = 17;
    public static final int NUMNAS_ROW_DATA_ID = 18;
    public static final int ONLINENUMPC_ROW_DATA_ID = 19;
    public static final int ONLINENUMNAS_ROW_DATA_ID = 20;
    public static final int PRODUCTNAME_ROW_DATA_ID = 21;
    public static final int SUBSCRIPTIONDATE_ROW_DATA_ID = 22;
    public static final int SUBSCRIPTIONDATELONG_ROW_DATA_ID = 23;
    public static final int SUBSCRIPTIONTYPE_ROW_DATA_ID = 24;
    public static final int CANCELLATIONDATE_ROW_DATA_ID = 25;
    public static final int CANCELLATIONDATELONG_ROW_DATA_ID = 26;
    public static final int PHONENUMBER_ROW_DATA_ID = 27;
    public static final int COUNTRY_ROW_DATA_ID = 28;
    public static final int STATE_ROW_DATA_ID = 29;
    public static final int FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID = 30;
    public static final int FIRSTMIONETCLIENTLOGINLONG_ROW_DATA_ID = 31;
    public static final int LASTMIONETCLIENTLOGIN_ROW_DATA_ID = 32;
    public static final int LASTMIONETCLIENTLOGINLONG_ROW_DATA_ID = 33;
    public static final int FIRSTMIONETWEBLOGIN_ROW_DATA_ID = 34;
    public static final int FIRSTMIONETWEBLOGINLONG_ROW_DATA_ID = 35;
    public static final int LASTMIONETWEBLOGIN_ROW_DATA_ID = 36;
    public static final int LASTMIONETWEBLOGINLONG_ROW_DATA_ID = 37;
    public static final int NUMMIONETLOGIN_ROW_DATA_ID = 38;
    public static final int NUMMIONETWEBLOGIN_ROW_DATA_ID = 39;
    public static final int NUMPAYMENTS_ROW_DATA_ID = 40;
    public static final int TIMESTAMP_ROW_DATA_ID = 41;
    public static final int TIMESTAMPLONG_ROW_DATA_ID = 42;
    public static final int TRACKINGTYPE_ROW_DATA_ID = 43;
    public static final int TRACKINGROWCOUNT_ROW_DATA_ID = 44;
    /**
     * No field or getField case goes with this ID, so getField falls to its default and returns
     * the user item ID.
     */
    public static final int TOTAL_ROW_COUNT_ROW_DATA_ID = 45;
    public static final int TRIALEXPIRATIONDATE_ROW_DATA_ID = 46;
    public static final int TRIALEXPIRATIONDATESTRING_ROW_DATA_ID = 47;
    public static final int E5ORDERNUMBER_ROW_DATA_ID = 48;
    public static final int SUBSCRIPTIONID_ROW_DATA_ID = 49;
    public static final int TRANSACTIONINFOID_ROW_DATA_ID = 50;
    public static final int USERREQUESTID_ROW_DATA_ID = 51;

    public RowData() {
    }

    /** A copy of this row, field by field; the status object is shared. */
    public Object clone() {
        // The class implements Cloneable, so super.clone() does not throw here. The catch only
        // satisfies the checked exception, and the copy is shallow: strings and the status object
        // are shared by reference.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public void setRowID(int id) {
        rowID = id;
    }

    public int getRowID() {
        return rowID;
    }

    public void setRowType(String type) {
        rowType = type;
    }

    public String getRowType() {
        return rowType;
    }

    public long getUseritemID() {

        return this.useritemID;
    }

    public void setUseritemID(long useritemID) {
        this.useritemID = useritemID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getSignupdate() {
        return signupdate;
    }

    public void setSignupdate(long signupdate) {
        this.signupdate = signupdate;
        // The string form uses the same "yyyy-MM-dd HH:mm:ss" layout that getTimeInMilliSeconds
        // parses, and the same "PST" zone. A value formatted here can be read back into
        // milliseconds.
        this.setSignupdateString(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", signupdate));
    }

    /**
     * setSignupdate(long) keeps this consistent with the long representation.
     * 
     * @return signupdate in string format.
     */
    public String getSignupdateString() {
        return signupdateString;
    }

    public void setSignupdateString(String signupdateString) {
        this.signupdateString = signupdateString;
    }

    public String getAllianceID() {
        return allianceID;
    }

    public void setAllianceID(String allianceID) {
        this.allianceID = allianceID;
    }

    public long getReferral() {
        return referral;
    }

    public void setReferral(long referral) {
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

    public String getUnverifiedEmail() {
        return unverifiedEmail;
    }

    public void setUnverifiedEmail(String unverifiedEmail) {
        this.unverifiedEmail = unverifiedEmail;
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

    public String getBillingStatus() {
        return billingStatus;
    }

    public void setBillingStatus(String billingStatus) {
        this.billingStatus = billingStatus;
    }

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

    public int getNumPC() {
        return numPC;
    }

    public void setNumPC(int numPC) {
        this.numPC = numPC;
    }

    public int getNumNas() {
        return numNas;
    }

    public void setNumNas(int numNas) {
        this.numNas = numNas;
    }

    public int getNumOnlinePC() {
        return numOnlinePC;
    }

    public void setNumOnlinePC(int numOnlinePC) {
        this.numOnlinePC = numOnlinePC;
    }

    public int getNumOnlineNas() {
        return numOnlineNas;
    }

    public void setNumOnlineNas(int numOnlineNas) {
        this.numOnlineNas = numOnlineNas;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSubscriptionDate() {
        return subscriptionDate;
    }

    public void setSubscriptionDate(String subscriptionDate) {
        this.subscriptionDate = subscriptionDate;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public long getSubscriptionDateLong() {
        return subscriptionDateLong;
    }

    /**
     * Parses the current subscriptionDate string, so setSubscriptionDate must run first. With the
     * string "2005-11-30 16:42:42" the field becomes the milliseconds for that moment in "PST". An
     * empty string gives 0.
     */
    public void setSubscriptionDateLong() {
        long subscriptionDateLong = getTimeInMilliSeconds(this.getSubscriptionDate());
        this.subscriptionDateLong = subscriptionDateLong;
    }

    /**
     * Stores a ready millisecond value without parsing and without touching the subscriptionDate
     * string. The two can therefore disagree.
     */
    public void setSubscriptionDateLongWithValue(long subscriptionDateLong) {
        this.subscriptionDateLong = subscriptionDateLong;
    }

    public String getCancellationDate() {
        return cancellationDate;
    }

    public void setCancellationDate(String cancellationDate) {
        this.cancellationDate = cancellationDate;
    }

    public long getCancellationDateLong() {
        return cancellationDateLong;
    }

    /**
     * Like setSubscriptionDateLong, this derives the value from the string field set earlier, here
     * cancellationDate. A badly formed string makes getTimeInMilliSeconds throw instead of storing
     * anything.
     */
    public void setCancellationDateLong() {
        String cancellationDate = this.getCancellationDate();
        long cancellationDateMilliSeconds = getTimeInMilliSeconds(cancellationDate);
        this.cancellationDateLong = cancellationDateMilliSeconds;
    }

    public void setCancellationDateLongWithValue(long cancellationDateLong) {
        this.cancellationDateLong = cancellationDateLong;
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

    public String getFirstPririTiaClientLogin() {
        return firstPririTiaClientLogin;
    }

    public void setFirstPririTiaClientLogin(String firstPririTiaClientLogin) {
        this.firstPririTiaClientLogin = firstPririTiaClientLogin;
    }

    public long getFirstPririTiaClientLoginLong() {
        return firstPririTiaClientLoginLong;
    }

    /**
     * Parses firstPririTiaClientLogin, which setFirstPririTiaClientLogin must have set, into
     * milliseconds in "PST".
     */
    public void setFirstPririTiaClientLoginLong() {
        long firstPririTiaClientLoginLong = getTimeInMilliSeconds(getFirstPririTiaClientLogin());
        this.firstPririTiaClientLoginLong = firstPririTiaClientLoginLong;
    }

    public void setFirstPririTiaClientLoginLongWithValue(long firstPririTiaClientLoginLong) {
        this.firstPririTiaClientLoginLong = firstPririTiaClientLoginLong;
    }

    public String getLastPririTiaClientLogin() {
        return lastPririTiaClientLogin;
    }

    public void setLastPririTiaClientLogin(String lastPririTiaClientLogin) {
        this.lastPririTiaClientLogin = lastPririTiaClientLogin;
    }

    public long getLastPririTiaClientLoginLong() {
        return lastPririTiaClientLoginLong;
    }

    /**
     * Same derivation for lastPririTiaClientLogin. The WithValue setter below skips parsing.
     */
    public void setLastPririTiaClientLoginLong() {
        long lastPririTiaClientLoginLong = getTimeInMilliSeconds(getLastPririTiaClientLogin());
        this.lastPririTiaClientLoginLong = lastPririTiaClientLoginLong;
    }

    public void setLastPririTiaClientLoginLongWithValue(long lastPririTiaClientLoginLong) {
        this.lastPririTiaClientLoginLong = lastPririTiaClientLoginLong;
    }

    public String getFirstPririTiaWebLogin() {
        return firstPririTiaWebLogin;
    }

    public void setFirstPririTiaWebLogin(String firstPririTiaWebLogin) {
        this.firstPririTiaWebLogin = firstPririTiaWebLogin;
    }

    public long getFirstPririTiaWebLoginLong() {
        return firstPririTiaWebLoginLong;

    }

    /**
     * Parses firstPririTiaWebLogin, so the string setter must run first. An empty string yields 0.
     */
    public void setFirstPririTiaWebLoginLong() {
        long firstPririTiaWebLoginLong = getTimeInMilliSeconds(getFirstPririTiaWebLogin());
        this.firstPririTiaWebLoginLong = firstPririTiaWebLoginLong;
    }

    public void setFirstPririTiaWebLoginLongWithValue(long firstPririTiaWebLoginLong) {
        this.firstPririTiaWebLoginLong = firstPririTiaWebLoginLong;
    }

    public String getLastPririTiaWebLogin() {
        return lastPririTiaWebLogin;
    }

    public void setLastPririTiaWebLogin(String lastPririTiaWebLogin) {
        this.lastPririTiaWebLogin = lastPririTiaWebLogin;
    }

    public long getLastPririTiaWebLoginLong() {
        return lastPririTiaWebLoginLong;
    }

    /**
     * Parses lastPririTiaWebLogin in the same way as the other login timestamps.
     */
    public void setLastPririTiaWebLoginLong() {
        long lastPririTiaWebLoginLong = getTimeInMilliSeconds(getLastPririTiaWebLogin());
        this.lastPririTiaWebLoginLong = lastPririTiaWebLoginLong;
    }

    public void setLastPririTiaWebLoginLongWithValue(long lastPririTiaWebLoginLong) {
        this.lastPririTiaWebLoginLong = lastPririTiaWebLoginLong;
    }

    public int getNumPririTiaLogin() {
        return numPririTiaLogin;
    }

    public void setNumPririTiaLogin(int numPririTiaLogin) {
        this.numPririTiaLogin = numPririTiaLogin;
    }

    public int getNumPririTiaWebLogin() {
        return numPririTiaWebLogin;
    }

    public void setNumPririTiaWebLogin(int numPririTiaWebLogin) {
        this.numPririTiaWebLogin = numPririTiaWebLogin;
    }

    public int getNumPayments() {
        return numPayments;
    }

    public void setNumPayments(int numPayments) {
        this.numPayments = numPayments;
    }

    public String getTrackingTimestamp() {
        return trackingTimestamp;
    }

    public void setTrackingTimestamp(String trackingTimestamp) {
        this.trackingTimestamp = trackingTimestamp;
    }

    public long getTrackingTimestampLong() {
        return trackingTimestampLong;
    }

    /**
     * Derives the millisecond form from trackingTimestamp, which must already be set and match the
     * "yyyy-MM-dd HH:mm:ss" layout.
     */
    public void setTrackingTimestampLong() {
        long trackingTimestampLong = getTimeInMilliSeconds(getTrackingTimestamp());
        this.trackingTimestampLong = trackingTimestampLong;
    }

    public void setTrackingTimestampLongWithValue(long trackingTimestampLong) {
        this.trackingTimestampLong = trackingTimestampLong;
    }

    public String getTrackingType() {
        return trackingType;
    }

    public void setTrackingType(String trackingType) {
        this.trackingType = trackingType;
    }

    public int getTrackingRowCount() {
        return TrackingRowCount;
    }

    public void setTrackingRowCount(int trackingRowCount) {
        TrackingRowCount = trackingRowCount;
    }

    /**
     * Get the expiration time of a user's trial, if this has been set.
     * 
     * @return the epoch time in milliseconds when the user's trial expires.
     */
    public long getTrialExpirationDate() {
        return this.trialExpirationDate;
    }

    /**
     * Conditionally set up the trial expiration date, defaulting it from the trial length where needed (see getTrialExpireTime).
     * 
     * @param trialExpirationFromDb the time, in milliseconds since the unix epoch, when the user's trial expires, as stored in the database.
     */
    public void setTrialExpirationDate(final long trialExpirationFromDb) {

        // Uses the signup date and status stored on this row, so setSignupdate and setStatus must
        // be called before this method. Called earlier, it sees signup 0 and a null status.
        long trialExpireTime = getTrialExpireTime(getSignupdate(), getStatus(), trialExpirationFromDb);

        this.trialExpirationDate = trialExpireTime;
        // Only a positive time is formatted. A result of 0, which occurs when the database value
        // is 0 and no recomputation happens, leaves the string as a single space.
        if (trialExpireTime > 0L) {
            setTrialExpirationDateString(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", trialExpireTime));
        } else {
            // A single space rather than an empty string, in line with the blank placeholder
            // getField uses for several other text columns.
            setTrialExpirationDateString(" ");
        }
    }

    /**
     * Set the string form of the trial expiration date. setTrialExpirationDate(long) keeps it consistent with the long representation.
     * 
     * @param trialExpirationDateString the formatted trial expiration date.
     */
    public void setTrialExpirationDateString(final String trialExpirationDateString) {
        this.trialExpirationDateString = trialExpirationDateString;
    }

    public String getTrialExpirationDateString() {
        return this.trialExpirationDateString;
    }

    public String getE5OrderNumber() {
        return e5OrderNumber;
    }

    public void setE5OrderNumber(String orderNumber) {
        e5OrderNumber = orderNumber;
    }

    public int getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(int subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public int getUserRequestID() {
        return userRequestID;
    }

    public void setUserRequestID(int userRequestID) {
        this.userRequestID = userRequestID;
    }

    public int getTransactionInfoID() {
        return transactionInfoID;
    }

    public void setTransactionInfoID(int transactionInfoID) {
        this.transactionInfoID = transactionInfoID;
    }
    

    /**
     * Get the data of the given field as a string.
     * 
     * @param fieldID
     *            Field whose data is needed, one of the RowData field constants
     * @return Data associated with the field
     */
    public String getField(int fieldID) {

        // Null handling differs by column. Some getters' nulls become "" and others become a
        // single space. Username, email, alliance ID, billing status, phone number, tracking type
        // and order number are returned unchanged, so they can be null. Numeric fields always
        // produce digits through String.valueOf.
        switch (fieldID) {

        // Numbers are turned into text with String.valueOf. A row whose user item ID was never set
        // gives "0".
        case USERITEMID_ROW_DATA_ID:
            return String.valueOf(this.getUseritemID());
        case USERNAME_ROW_DATA_ID:
            return this.getUsername();
        // The signup column returns the formatted string, not the millisecond value. It reflects
        // whatever setSignupdate or setSignupdateString stored last.
        case SIGNUPDATE_ROW_DATA_ID:
            return this.getSignupdateString();
        case ALLIANCEID_ROW_DATA_ID:
            return this.getAllianceID();
        case REFERRAL_ROW_DATA_ID:
            return String.valueOf(this.getReferral());
        case GENERATION_ROW_DATA_ID:
            return String.valueOf(this.getGeneration());
        case EMAIL_ROW_DATA_ID:
            return this.getEmail();
        case UNVERIFIEDEMAIL_ROW_DATA_ID:
            // From unverified email through csname, a null value is shown as an empty string.
            return this.getUnverifiedEmail() == null ? "" : this.getUnverifiedEmail();
        case FIRSTNAME_ROW_DATA_ID:
            return this.getFirstname() == null ? "" : this.getFirstname();
        case LASTNAME_ROW_DATA_ID:
            return this.getLastname() == null ? "" : this.getLastname();
        case LOCALE_ROW_DATA_ID:
            return this.getLocale() == null ? "" : this.getLocale();
        case CSNAME_ROW_DATA_ID:
            return this.getCsname() == null ? "" : this.getCsname();
        case BILLINGSTATUS_ROW_DATA_ID:
            return this.getBillingStatus();
        case NUMNODES_ROW_DATA_ID:
            return String.valueOf(this.getNumNodes());
        case NUMPC_ROW_DATA_ID:
            return String.valueOf(this.getNumPC());
        case NUMNAS_ROW_DATA_ID:
            return String.valueOf(this.getNumNas());
        case ONLINENUMPC_ROW_DATA_ID:
            return String.valueOf(this.getNumOnlinePC());
        case ONLINENUMNAS_ROW_DATA_ID:
            return String.valueOf(this.getNumOnlineNas());

        // Track Info:
        case PRODUCTNAME_ROW_DATA_ID:
            // From here the tracking text columns show a null as a single space, not as an empty
            // string.
            return this.getProductName() == null ? " " : this.getProductName();
        case SUBSCRIPTIONDATE_ROW_DATA_ID:
            return this.getSubscriptionDate() == null ? " " : this.getSubscriptionDate();
        case SUBSCRIPTIONTYPE_ROW_DATA_ID:
            return this.getSubscriptionType() == null ? " " : this.getSubscriptionType();
        case CANCELLATIONDATE_ROW_DATA_ID:
            return this.getCancellationDate() == null ? " " : this.getCancellationDate();
        case PHONENUMBER_ROW_DATA_ID:
            return this.getPhoneNumber();
        case COUNTRY_ROW_DATA_ID:
            return this.getCountry() == null ? " " : this.getCountry();
        case STATE_ROW_DATA_ID:
            return this.getState() == null ? " " : this.getState();
        case FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID:
            return this.getFirstPririTiaClientLogin() == null ? " " : this.getFirstPririTiaClientLogin();
        case LASTMIONETCLIENTLOGIN_ROW_DATA_ID:
            return this.getLastPririTiaClientLogin() == null ? " " : this.getLastPririTiaClientLogin();
        case FIRSTMIONETWEBLOGIN_ROW_DATA_ID:
            return this.getFirstPririTiaWebLogin() == null ? " " : this.getFirstPririTiaWebLogin();
        case LASTMIONETWEBLOGIN_ROW_DATA_ID:
            return this.getLastPririTiaWebLogin() == null ? " " : this.getLastPririTiaWebLogin();
        case NUMMIONETLOGIN_ROW_DATA_ID:
            return String.valueOf(this.getNumPririTiaLogin());
        case NUMMIONETWEBLOGIN_ROW_DATA_ID:
            return String.valueOf(this.getNumPririTiaWebLogin());
        case NUMPAYMENTS_ROW_DATA_ID:
            return String.valueOf(this.getNumPayments());
        case TIMESTAMP_ROW_DATA_ID:
            // The tracking timestamp is preferred. When it is null, the subscription date stands
            // in, and when both are null a single space is returned.
            String timestamp = this.getTrackingTimestamp();
            if (timestamp == null) {
                timestamp = this.getSubscriptionDate();
            }
            return timestamp == null ? " " : timestamp;
        case TRACKINGTYPE_ROW_DATA_ID:
            return this.getTrackingType();
        case TRACKINGROWCOUNT_ROW_DATA_ID:
            return String.valueOf(this.getTrackingRowCount());
        case TRIALEXPIRATIONDATE_ROW_DATA_ID:
            String retVal = this.getTrialExpirationDateString();
            if (retVal == null || retVal.equals("0")) {
                retVal = " ";
            }
            // Returns the formatted trial expiration, which setTrialExpirationDate sets to either
            // a date or a single space. A null only appears if neither setter ever ran.
            return this.getTrialExpirationDateString() == null ? " " : this.getTrialExpirationDateString();
        case E5ORDERNUMBER_ROW_DATA_ID:
            return this.getE5OrderNumber();
        case SUBSCRIPTIONID_ROW_DATA_ID:
            return String.valueOf(this.getSubscriptionID());
        case TRANSACTIONINFOID_ROW_DATA_ID:
            return String.valueOf(this.getTransactionInfoID());
        case USERREQUESTID_ROW_DATA_ID:
            return String.valueOf(this.getUserRequestID());
        // Any ID without its own case lands here and returns the user item ID. Examples are
        // ROWID_ROW_DATA_ID, STATUS_ROW_DATA_ID, the *LONG IDs and any out-of-range number.
        default:
            return String.valueOf(this.getUseritemID());
        }
    }

    /**
     * This is a convenience method that gets the time since the epoch from a PST time string of the form "2005-11-30 16:42:42".
     * 
     * @param time the time string to convert to milliseconds since the unix epoch.
     * @return the long corresponding to the indicated time, or 0 if the string is empty.
     */
    public static long getTimeInMilliSeconds(final String time) {
        // Stays 0 when the input is empty, so callers cannot tell an empty date from the epoch
        // itself.
        long retVal = 0;
        if (!StringFunctions.isEmpty(time)) {
            // Fields are read at fixed positions of "yyyy-MM-dd HH:mm:ss". For "2005-11-30
            // 16:42:42" this gives year 2005, month 11-1=10, day 30, hour 16, minute 42, second
            // 42. The month is passed minus one. A shorter string throws
            // StringIndexOutOfBoundsException.
            int month = Integer.parseInt(time.substring(5, 7)) - 1;
            int day = Integer.parseInt(time.substring(8, 10));
            int year = Integer.parseInt(time.substring(0, 4));
            int hour = Integer.parseInt(time.substring(11, 13));
            int minute = Integer.parseInt(time.substring(14, 16));
            // The seconds run from index 17 to the end of the string. Trailing text such as a
            // fractional ".0" makes Integer.parseInt throw NumberFormatException.
            int sec = Integer.parseInt(time.substring(17));
            retVal = SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, hour, minute, sec);
        }
        return retVal;

    }

    /**
     * Get the trial expiration time
     * 
     * For trial or limited users whose expiration date is unset (0) or exactly 1820 days after signup, the expiration is recomputed from the signup date and the trial length.
     * 
     * @param signupDate signup time in milliseconds since the epoch
     * @param status the user's status
     * @param expirationFromDb trial expiration date from the database
     * @return expirationFromDb, or the recomputed expiration time in milliseconds
     */
    public static long getTrialExpireTime(final long signupDate, final UserStatus status, final long expirationFromDb) {

        long expireTime = expirationFromDb;

        // When isTrial is true, hasLimitedStatus is not called, because || short-circuits. For any
        // other status, the stored value is returned unchanged.
        if (BillingStatusManager.isTrial(status) || status.hasLimitedStatus()) {
            // 157248000000 ms is 1820 × 86,400,000. A stored value of exactly signup plus that
            // amount, or 0, is replaced by a value computed from the trial length.
            if (expirationFromDb == 0 || expirationFromDb == (157248000000L + signupDate)) {
                // The trial length in days is looked up by the trial type from
                // BillingStatusManager, boxed into an Integer key and unboxed from the lookup
                // result.
                int trialLength = (Integer) lorlelin.webTop.server.billingSystem.b.TRIAL_LENGTH_LOOKUP.get(new Integer(BillingStatusManager.getTrialType(status)));
                // The L suffix keeps the product in long arithmetic. In int, 86,400,000 × 25 =
                // 2,160,000,000 would already overflow. A 30-day trial adds 2,592,000,000 ms to
                // the signup time.
                expireTime = signupDate + (86400000L * trialLength);
            }
        }

        return expireTime;
    }

}
