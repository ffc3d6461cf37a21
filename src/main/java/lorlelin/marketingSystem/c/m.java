package lorlelin.marketingSystem.c;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is the java representation of a User table.
 *
 */
public class m implements Serializable {

	/**
	 * This is the itemID from the table
	 */
	private int userItemId;
	/**
	 * This will be the MemberID
	 */
	private int canId;

	/**
	 * This is the account's username
	 */
	private String username;
	/**
	 * This is the account's password
	 */
	private String password;
	/**
	 * This is the user's firstname
	 */
	private String firstName;
	
	/**
	 * This is the user's lastname
	 */
	private String lastName;
	/**
	 * Email address of the user 
	 */
	private String email;
	/**
	 * This is the status of the account
	 */
	private int status;
	
	
	/**
	 * This is the expiration date for a Paid/Beta user
	 * or the trial_expired date for a Trial user.
	 */
	private Long expiration;
	
	/**
	 * unverified email address.
	 */
	private String unverifiedEmail;
	
	/**
	 * flag= Y if user wants to receive emails.
	 * flag= N if user does not want to receive emails.
	 */
	private String allowEmails;
	
	/**
    * This is csname the customer selected.
    */
	private String csname;

	/**
	 * This is the users indication that he opted
	 * out to receive e-mails.
	 */
	private String emailOptout;

    /**
	 * This is the users indication that he opted
	 * out of the network e-mails.
	 */
	private String pririTiaOptout;

	
	/**
	 * This is the users indication that he opted
	 * out to receive e-mails regarding payments,
	 * trial expiration etc
	 */
	private String payMessageOptout;
	
	// Subscription Date
	private String subscriptionDate;
	
	private String locale;


	
    /**
     * Both sets start empty, so the getters return a non-null Set until a setter is given null.
     * They are raw Sets, so no element type is enforced.
     */
    private Set nodes = new HashSet();
    private Set connectionCounters = new HashSet();

	/**
	 * Getters/Setters
	 */
	public int getUserItemId() {
		return userItemId;
	}

	public void setUserItemId(int i) {
		userItemId = i;
	}

	public int getCanId() {
		return canId;
	}

	public void setCanId(int id) {
		canId = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String u) {
		username = u;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String p) {
		password = p;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String fn) {
		firstName = fn;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String ln) {
		lastName = ln;
	}

	public String toString() {
		return firstName + " " + lastName + " " + username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String e) {
		email = e;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * status is a plain int with no range check, and it defaults to 0.
	 */
	public void setStatus(int s) {
		status = s;
	}
	
    /**
     * Expiration is a Long, so it can be null, unlike the int fields that default to 0.
     */
    public Long getExpiration() {
		return expiration;
	}
    
    public void setExpiration(Long e) {
        this.expiration = e;
    }
	
    /**
	 * @return Returns the locale.
	 */
	public String getLocale() {
		return locale;
	}
	/**
	 * @param l The locale to set.
	 */
	public void setLocale(String l) {
		locale = l;
	}
	
	public String getUnverifiedEmail() {
		return unverifiedEmail;
	}
	
	public void setUnverifiedEmail(String ue) {
		unverifiedEmail = ue;
	}
	
	public String getAllowEmails() {
		return allowEmails;
	}
	
	/**
	 * Stored as given. "Y" and "N" are the documented values, but nothing here enforces them.
	 */
	public void setAllowEmails(String ae) {
		allowEmails = ae;
	}
	
	/**
    * This is csname the customer selected.
    */
	public String getCsname() {
		return csname;
	}
	
	/**
    * This is csname the customer selected.
    */
	public void setCsname(String cs) {
	   csname = cs;
	}
	
	/**
	 * @return Returns the emailOptout.
	 */
	public String getEmailOptout() {
   	return emailOptout;
	}
	/**
	 * @param eo The emailOptout to set.
	 */
	public void setEmailOptout(String eo) {
   	emailOptout = eo;
	}

     /**
	 * @return Returns the pririTiaOptout.
	 */
	public String getPririTiaOptout() {
   	return pririTiaOptout;
	}
	/**
	 * @param eo The pririTiaOptout to set.
	 */
	public void setPririTiaOptout(String eo) {
   	pririTiaOptout = eo;
	}

       /**
	 * @return Returns the payMessageOptout.
	 */
	public String getPayMessageOptout() {
   	return payMessageOptout;
	}
	/**
	 * @param pmo The payMessageOptout to set.
	 */
	public void setPayMessageOptout(String pmo) {
   	payMessageOptout = pmo;
	}	

	/**
	 * @return Returns the subscriptionDate.
	 */
	public String getSubscriptionDate() {
		return subscriptionDate;
	}
	/**
	 * @param emailMSD The subscriptionDate to set.
	 */
	public void setSubscriptionDate(String emailMSD) {
		// Kept as a String with no format check or parsing.
		this.subscriptionDate = emailMSD;
	}
	
	/**
	 * Getters/Setters
	 * These are Sets
	 */
	public Set getNodes() {
		// Returns the live set, so changes made by the caller alter this user's nodes.
		return nodes;
	}

	/**
	 * Replaces the set reference rather than copying or merging, so the caller's set becomes this
	 * user's set.
	 */
	public void setNodes(Set n) {
		nodes = n;
	}

	public Set getConnectionCounters() {
		return connectionCounters;
	}

	public void setConnectionCounters(Set cc) {
		connectionCounters = cc;
	}

	// Query name for fetching invited users
	public static final String QUERY_GET_INVITED_USERS = "GetInvitedUsers";


}
