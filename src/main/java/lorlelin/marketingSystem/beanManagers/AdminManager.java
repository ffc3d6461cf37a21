/*
 * Builds plain-text notification emails about admin changes to user accounts, and reads admin
 * types, roles, passwords and IDs from the database. The two sendAdminNotificationEmail overloads
 * mail every admin that getAdminOfTypes finds for the requested types. The
 * sendApproveAdminNotifEmail overloads mail one admin, fetched by getAdminUserBean. All message
 * builders share NOTIFICATION_TYPES for subject and label text, and they pair
 * getCustomerBillingStatus with UserInfo.STATUS_NAME_LOOKUP to print a billing-status name. The
 * database helpers take a pooled connection, run one prepared query and close through
 * ConnectionPools.closeAndCatch; a failure is printed and becomes the method's empty or default
 * result rather than an exception.
 */
package lorlelin.marketingSystem.beanManagers;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.billingSystem.c;
import lorlelin.webTop.server.message.EmailSender;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.beans.UserItemBean;
import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.marketingSystem.servlets.UserInfo;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.b.IntVector;
import lorlelin.util.StringFunctions;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.billingSystem.c;
import lorlelin.webTop.server.message.EmailSender;

/**
 * Every member is static, so the tables below are shared by all callers in the process and are
 * filled once, when the class loads.
 */
public class AdminManager {
	
	/**
	 * Admin type codes. They are passed in the int arrays given to getAdminOfTypes and held in the
	 * required-type lists checked by doAdminAuthorizationForwarding against getAdminTypes results,
	 * so they must match the stored admintype values.
	 */
	public static final int SUPER_ADMIN = 1;
	public static final int SYSTEM_ADMIN = 2;
	public static final int SUPPORT_1_ADMIN = 3;
	public static final int EXECUTIVE_ADMIN = 4;
	public static final int QA_ADMIN = 5;
	public static final int HR_ADMIN = 6;
	public static final int ENGINEER_ADMIN = 7;
	public static final int VIEW_ONLY_ADMIN = 8;
	public static final int NOTIFIED_ADMIN = 9;
	public static final int SUPPORT_2_ADMIN = 10;
	public static final int SUPPORT_3_ADMIN = 11;
	public static final int OPERATION_ADMIN = 12;
	public static final int MARKETING_ADMIN = 13;
	
	//Admin email notification types
	public static final String SET_LOCALE = "1";
	/**
	 * Codes are compared with equals against the notificationType argument and also serve as keys
	 * into NOTIFICATION_TYPES, so each code must be a distinct string.
	 */
	public static final String SET_CANCEL_DATE = "2";
	public static final String SET_TRIAL_EXPIRE_DATE = "3";
	public static final String SET_TO_NOEMAIL = "4";
	public static final String CHANGE_STATUS = "5";
	public static final String REMOVE_STATUS = "6";
	public static final String MASS_TRIAL_EXTENTION = "7";
	public static final String SET_PRIRITIA_OPTOUT = "8";
	public static final String SET_ALLIANCE_ID = "9";
	public static final String SET_REFERRAL = "10";
	public static final String SET_GENERATION = "11";
	public static final String BILLING_STATUS_CHECK_ERROR = "12";
	public static final String OVERDUED_RENEWAL_PAYMENTS = "13";
	
	/**
	 * Maps each notification code to the label used as the email subject and as the update-type
	 * line in the body. A code with no entry gives a null subject, and the body line then prints
	 * the text null.
	 */
	public static Hashtable NOTIFICATION_TYPES = new Hashtable();
	static{
		NOTIFICATION_TYPES.put(SET_LOCALE, "Reset Locale Info");
		NOTIFICATION_TYPES.put(SET_CANCEL_DATE, "Cancel Subscription");
		NOTIFICATION_TYPES.put(SET_TRIAL_EXPIRE_DATE, "Set Trial Expiration Date");
		NOTIFICATION_TYPES.put(SET_TO_NOEMAIL, "Set User Email to noemail[useritemid]@company.example");
		NOTIFICATION_TYPES.put(CHANGE_STATUS, "Change or Add User Status");
		NOTIFICATION_TYPES.put(REMOVE_STATUS, "Remove User Status");
		NOTIFICATION_TYPES.put(MASS_TRIAL_EXTENTION, "Mass Trial Extention");
		NOTIFICATION_TYPES.put(SET_PRIRITIA_OPTOUT, "Set User to PririTia Optout");
		NOTIFICATION_TYPES.put(SET_ALLIANCE_ID, "Reset Alliance ID");
		NOTIFICATION_TYPES.put(SET_REFERRAL, "Reset Referral");
		NOTIFICATION_TYPES.put(SET_GENERATION, "Reset Generation");
		NOTIFICATION_TYPES.put(BILLING_STATUS_CHECK_ERROR, "Billing Status Check Error");
		NOTIFICATION_TYPES.put(OVERDUED_RENEWAL_PAYMENTS, "Overdued Renewal Payments Report");
	}
	
	/**
	 * Locale handed to every EmailSender, whatever the recipient's or the affected user's own
	 * locale is.
	 */
	public static final String DEFAUL_LOCALE = "en_US";
	
	//from senders
	public static final String DEFAULT_FROM="notify@company.example";
	/**
	 * Admin-change emails use these sender names; sendBillingNotificationEmail uses the billing
	 * names below but keeps the same DEFAULT_FROM address.
	 */
	public static final String DEFAULT_FROM_FIRSTNAME="PririTia Admin";
	public static final String DEFAULT_FROM_LASTNAME="Notification";
	public static final String BILLING_FROM_FIRSTNAME="PririTia Billing";
	public static final String BILLING_FROM_LASTNAME="Manager";
	
	//manage admin required types
	public static IntVector MANAGE_ALLIANCE_ADMIN_REQUIRED_TYPES = new IntVector();
	public static IntVector MANAGE_LORLELIN_ADMIN_REQUIRED_TYPES = new IntVector();
	static{
		// doAdminAuthorizationForwarding passes for any one listed type. Alliance management
		// accepts SUPER_ADMIN or SUPPORT_1_ADMIN; the other list accepts only SUPER_ADMIN.
		MANAGE_ALLIANCE_ADMIN_REQUIRED_TYPES.add(SUPER_ADMIN);
		MANAGE_ALLIANCE_ADMIN_REQUIRED_TYPES.add(SUPPORT_1_ADMIN);
		MANAGE_LORLELIN_ADMIN_REQUIRED_TYPES.add(SUPER_ADMIN);
	}
	
	//trial extention types
	public static final int FROM_SIGNUP_DATE = 0;
	/**
	 * These two ints are indexes into TRIAL_EXTENTION_TYPES, so the static block below must add
	 * the signup phrase first and the expiration phrase second.
	 */
	public static final int FROM_EXPIRE_DATE = 1;
	public static final String FROM_SIGNUP_DATE_TYPE = "from signup date";
	public static final String FROM_EXPIRE_DATE_TYPE = "from original expiration date";
	/**
	 * Read with the type argument of the mass-extension emails. Index 0 gives the signup-date
	 * phrase and 1 the expiration-date phrase; any other index makes Vector.get throw, and the
	 * sender's catch then ends the method.
	 */
	public static Vector TRIAL_EXTENTION_TYPES = new Vector();
	static{
		TRIAL_EXTENTION_TYPES.add(FROM_SIGNUP_DATE_TYPE);
		TRIAL_EXTENTION_TYPES.add(FROM_EXPIRE_DATE_TYPE);
	}
	
	/**
	 * Within this class only main writes to this logger.
	 */
	private static Log log = LogFactory.getLog(AdminManager.class);
	
	/**
	 * Emails each admin holding one of adminTypes, plus the acting admin, about a change to one
	 * user. updateValue1 and updateValue2 depend on the type: for SET_CANCEL_DATE they are the
	 * effective date and an order number, both Strings; for SET_REFERRAL and SET_GENERATION they
	 * are the old and new Integers; for REMOVE_STATUS updateValue1 is the Integer status key;
	 * otherwise updateValue1 is an old value printed as text. A wrong runtime type throws at its
	 * cast, and the catch ends the method.
	 */
	public static void sendAdminNotificationEmail(int adminUserID, int userID, String notificationType, int[] adminTypes,
			Object updateValue1, Object updateValue2, String approveAdminUsername){
		try{
			System.out.println("***AdminManager.java sendAdminNotificationEmail()***updateValue: " + updateValue1);
			StringBuffer message = null;
			String subject = null;
			if(notificationType.equals(SET_CANCEL_DATE)){
				// For cancellations the subject is the label followed by a fixed prefix and
				// updateValue2, so updateValue2 must be a String here.
				subject = (String)NOTIFICATION_TYPES.get(notificationType) + " - E5#" + (String)updateValue2;
			}
			else{
				subject = (String)NOTIFICATION_TYPES.get(notificationType);
			}
			
			// User details are read once before the admin loop, so every admin receives the same
			// values.
			String updateAdminUsername = UserItemQueries.getUsername(adminUserID);
			UserStatus status = UserItemQueries.getUserStatus(userID);
			String username = UserItemQueries.getUsername(userID);
			String email = UserItemQueries.getEmail(userID);
			String locale = UserItemQueries.getLocale(userID);
			int subscriptionID = -1;
			String subscriptionType = null;
			String subscriptionDate = null;
			// A user with none of the statuses that getCustomerBillingStatus checks gives 0, and
			// the printed status is whatever STATUS_NAME_LOOKUP holds for 0, or null.
			int billingStatus = getCustomerBillingStatus(status);
			String userBillingStatus = (String)UserInfo.STATUS_NAME_LOOKUP.get(new Integer(billingStatus));
			String userAllianceID = UserItemQueries.getUserAllianceID(userID);
			
			System.out.println("***billingStatus: " + UserInfo.STATUS_NAME_LOOKUP.get(new Integer(billingStatus)));	
			// Subscription details are needed only for cancellations. The lookup is a chain: the
			// subscription ID, then that subscription's payment option ID and name, then its date.
			if(notificationType.equals(SET_CANCEL_DATE)){
				subscriptionID = UserItemQueries.getSubscriptionID(userID);
				int paymentOptionID = UserItemQueries.getPaymentOptionID(subscriptionID);
				subscriptionType = UserItemQueries.getPaymentOptionName(paymentOptionID);
				subscriptionDate = UserItemQueries.getSubscriptionDate(subscriptionID);
			}
			
			//send email for each admin
			Vector adminUsers = getAdminOfTypes(adminTypes, adminUserID);
			UserItemBean userBean = null;
			// Formatted once in the PST zone and reused in every admin's message.
			String signupDate = SimpleDateFunctions.getFormattedDate("yyyy-MM-dd hh:mm:ss", "PST", UserItemQueries.getSignupDate(userID));
			// Admins arrive in the order getAdminOfTypes built them, with the acting admin last if
			// that method appended them. An exception inside the loop ends it, so the admins after
			// that point get nothing.
			for(int i=0; i<adminUsers.size(); i++){
				userBean = (UserItemBean)adminUsers.elementAt(i);
				System.out.println("***send email to admin email: " + userBean.getEmail());
				//get message info
				message = new StringBuffer();
				message.append("Domain: " + ServerConfig.getServerURL());
				
				// The approving admin line appears only when a non-empty name is passed, and the
				// name is printed in upper case.
				if(!StringFunctions.isEmpty(approveAdminUsername)){
					message.append("\nApproving Admin Username: " + approveAdminUsername.toUpperCase());
				}
				message.append("\n\nUpdating Admin Username: " + updateAdminUsername);
				message.append("\n\nUpdate Type: " + NOTIFICATION_TYPES.get(notificationType));
				message.append("\n\nUser Useritem ID: " + userID);
				message.append("\nUser Username: " + username);
				// For SET_ALLIANCE_ID, updateValue1 is the old alliance ID; the line after it
				// prints the current ID read from the database.
				if(notificationType.equals(SET_ALLIANCE_ID)){
					message.append("\nUser Original Alliance ID: " + (String)updateValue1);
				}
				message.append("\nUser Alliance ID: " + userAllianceID);
				
				// Prints the changed field's old and new values from the arguments and the other
				// field's current value from the database. For example, a SET_REFERRAL call with 3
				// and 7 prints referral 3, referral 7 and the stored generation.
				if(notificationType.equals(SET_REFERRAL) || notificationType.equals(SET_GENERATION)){
					if(notificationType.equals(SET_REFERRAL)){
						int generation = UserItemQueries.getUserGeneration(userID);
						message.append("\nUser Original Referral: " + ((Integer)updateValue1).intValue());
						message.append("\nUser Referral: " + ((Integer)updateValue2).intValue());
						message.append("\nUser Generation: " + generation);
					}
					else{
						int referral = UserItemQueries.getUserReferral(userID);
						message.append("\nUser Referral: " + referral);
						message.append("\nUser Original Genration: " + ((Integer)updateValue1).intValue());
						message.append("\nUser Generation: " + ((Integer)updateValue2).intValue());
					}
				}
				
				message.append("\nUser Billing Status: " + userBillingStatus);
				message.append("\nUser Signup Date: " + signupDate);
				// Type-specific tail. Types without a branch here, such as SET_ALLIANCE_ID,
				// SET_REFERRAL and SET_GENERATION, end after the signup date.
				if(notificationType.equals(SET_CANCEL_DATE)){
					message.append("\n");
					message.append("User Subscription Date: " + subscriptionDate + "\n");
					message.append("\n");
					message.append("User Subscription Type: " + subscriptionType + "\n");
					message.append("\n");
					message.append("Element 5 1st Order Number: " + (String)updateValue2 + "\n");
					message.append("\n");
					message.append("Cancellation Effective Date: " + (String)updateValue1);
				}
				else if(notificationType.equals(SET_TRIAL_EXPIRE_DATE)){
					message.append("\n");
					message.append("New Trial Expiration Date: " + (String)updateValue1);
				}
				else if(notificationType.equals(SET_LOCALE)){
					message.append("\n");
					message.append("Original Locale: " + (String)updateValue1);
					message.append("\n");
					// The new locale is the value read from the database, not an argument, so it
					// shows the change only if the change was saved before this call.
					message.append("New Locale: " + locale);
				}
				else if(notificationType.equals(CHANGE_STATUS)){
					message.append("\n");
					message.append("User Original Status: " + updateValue1);
					message.append("\n");
					message.append("New Status Changed or Added: " + updateValue2);
				}
				else if(notificationType.equals(REMOVE_STATUS)){
					message.append("\n");
					// updateValue1 must be an Integer status key; it is printed through
					// STATUS_NAME_LOOKUP.
					message.append("Status Removed: " + UserInfo.STATUS_NAME_LOOKUP.get((Integer)updateValue1));
				}
				else if(notificationType.equals(SET_TO_NOEMAIL)){
					message.append("\n");
					message.append("Original Email: " + updateValue1);
					message.append("\n");
					// The current email is also read from the database before the loop, while the
					// original email comes from updateValue1.
					message.append("Current Email: " + email);
				}
				
				System.out.println("***message: " + message.toString());
				EmailSender emailInfo = new EmailSender(userBean.getEmail(), DEFAULT_FROM, 
						DEFAULT_FROM_FIRSTNAME, DEFAULT_FROM_LASTNAME, 
						subject, message.toString(), DEFAUL_LOCALE);
				emailInfo.sendOnSeparateThread();
			}
		}
		catch(Exception ex){
			// Failures are only printed, so the caller gets no sign that some or all admins were
			// not notified.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Single-recipient variant. It mails only the admin sendToAdminUserID to confirm the change
	 * they allowed, and reads updateValue1 and updateValue2 the same way as the multi-admin
	 * method. The subject here never includes the order number.
	 */
	public static void sendApproveAdminNotifEmail(int adminUserID, int userID, String notificationType,
			int sendToAdminUserID, Object updateValue1, Object updateValue2){
		try{
			System.out.println("***AdminManager.java sendApproveAdminNotifEmail()***updateValue: " + updateValue1);
			StringBuffer message = null;
			String subject = null;
			subject = (String)NOTIFICATION_TYPES.get(notificationType);
			
			String updateAdminUsername = UserItemQueries.getUsername(adminUserID);
			UserStatus status = UserItemQueries.getUserStatus(userID);
			String username = UserItemQueries.getUsername(userID);
			String email = UserItemQueries.getEmail(userID);
			String locale = UserItemQueries.getLocale(userID);
			int subscriptionID = -1;
			String subscriptionType = null;
			String subscriptionDate = null;
			int billingStatus = getCustomerBillingStatus(status);
			String userBillingStatus = (String)UserInfo.STATUS_NAME_LOOKUP.get(new Integer(billingStatus));
			String userAllianceID = UserItemQueries.getUserAllianceID(userID);
			
			System.out.println("***billingStatus: " + UserInfo.STATUS_NAME_LOOKUP.get(new Integer(billingStatus)));	
			if(notificationType.equals(SET_CANCEL_DATE)){
				subscriptionID = UserItemQueries.getSubscriptionID(userID);
				int paymentOptionID = UserItemQueries.getPaymentOptionID(subscriptionID);
				subscriptionType = UserItemQueries.getPaymentOptionName(paymentOptionID);
				subscriptionDate = UserItemQueries.getSubscriptionDate(subscriptionID);
			}
			
			// getAdminUserBean returns null when this ID has no admintype row. getEmail then
			// throws, and the catch ends the method with nothing sent.
			UserItemBean userBean = getAdminUserBean(sendToAdminUserID);
			String signupDate = SimpleDateFunctions.getFormattedDate("yyyy-MM-dd hh:mm:ss", "PST", UserItemQueries.getSignupDate(userID));
			System.out.println("***send email to admin email: " + userBean.getEmail());
			//get message info
			message = new StringBuffer();
			message.append("Domain: " + ServerConfig.getServerURL());
			message.append("\nYou have just given permission to the following PririTia user info update");
			message.append("\n\nUpdating Admin Username: " + updateAdminUsername);
			message.append("\n\nUpdate Type: " + NOTIFICATION_TYPES.get(notificationType));
			message.append("\n\nUser Useritem ID: " + userID);
			message.append("\nUser Username: " + username);
			message.append("\n");
			message.append("User Billing Status: " + userBillingStatus);
			message.append("\nUser Alliance ID: " + userAllianceID);
			message.append("\nUser Signup Date: " + signupDate);
			// Unlike the multi-admin body, this cancellation block has no order-number line, so
			// updateValue2 is never read for cancellations.
			if(notificationType.equals(SET_CANCEL_DATE)){
				message.append("\n");
				message.append("User Subscription Date: " + subscriptionDate + "\n");
				message.append("\n");
				message.append("User Subscription Type: " + subscriptionType + "\n");
				message.append("\n");
				message.append("Cancellation Effective Date: " + (String)updateValue1);
			}
			else if(notificationType.equals(SET_TRIAL_EXPIRE_DATE)){
				message.append("\n");
				message.append("New Trial Expiration Date: " + (String)updateValue1);
			}
			else if(notificationType.equals(SET_LOCALE)){
				message.append("\n");
				message.append("Original Locale: " + (String)updateValue1);
				message.append("\n");
				message.append("New Locale: " + locale);
			}
			else if(notificationType.equals(CHANGE_STATUS)){
				message.append("\n");
				message.append("User Original Status: " + updateValue1);
				message.append("\n");
				message.append("New Status Changed or Added: " + updateValue2);
			}
			else if(notificationType.equals(REMOVE_STATUS)){
				message.append("\n");
				message.append("Status Removed: " + UserInfo.STATUS_NAME_LOOKUP.get((Integer)updateValue1));
			}
			else if(notificationType.equals(SET_TO_NOEMAIL)){
				message.append("\n");
				message.append("Original Email: " + updateValue1);
				message.append("\n");
				message.append("Current Email: " + email);
			}
			
			System.out.println("***message: " + message.toString());
			EmailSender emailInfo = new EmailSender(userBean.getEmail(), DEFAULT_FROM, 
					DEFAULT_FROM_FIRSTNAME, DEFAULT_FROM_LASTNAME, 
					subject, message.toString(), DEFAUL_LOCALE);
			emailInfo.sendOnSeparateThread();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Multi-user variant, built for MASS_TRIAL_EXTENTION. For that type, updateValue must be an
	 * IntVector of the updated user IDs, days is the extension length, and type indexes
	 * TRIAL_EXTENTION_TYPES. For any other type, only the header lines are mailed to every
	 * matching admin and to the acting admin.
	 */
	public static void sendAdminNotificationEmail(int adminUserID, String notificationType, int[] adminTypes,
			Object updateValue, int days, int type, String approveAdminUsername){
		try{
			System.out.println("***AdminManager.java sendAdminNotificationEmail()***notificationType: " + notificationType + 
				" updateValue: " + updateValue + " type: " + type);
			StringBuffer message = null;
			String subject = (String)NOTIFICATION_TYPES.get(notificationType);
			String updateAdminUsername = UserItemQueries.getUsername(adminUserID);
			
			//get user infos
			IntVector updatedUserIDs = null;
			Vector updatedUsers = null;
			if(notificationType.equals(MASS_TRIAL_EXTENTION)){
				updatedUserIDs = (IntVector)updateValue;
				// A null updateValue skips this print but then throws at size() in the loop below,
				// and the outer catch ends the method with nothing sent.
				if(updateValue != null){
					System.out.println("***included id size: " + updatedUserIDs.size());
				}
				
				updatedUsers = new Vector();
				StringBuffer userIDs = new StringBuffer();
				// Joins the IDs into a comma list for the IN clause; for example, IDs 5, 9 and 12
				// give 5,9,12. A comma is added before every ID except the first, which is
				// detected by the buffer still being empty.
				for(int i=0; i<updatedUserIDs.size(); i++){
					if(!StringFunctions.isEmpty(userIDs.toString())){
						userIDs.append(",");
					}
					userIDs.append(updatedUserIDs.getInt(i));
				}
				
				//get user infos for the message, only users with a trial status
				String sql = "select u.useritemid, u.username, r.signupdate, u.status, u.expiration from useritem u, " +
					"userreferralinfo r where u.useritemid=r.useritemid and u.useritemid in (" + 
					userIDs.toString() + ") and (u.status&" + 
					2 + " != 0 or u.status&" + 
					4096 + " != 0 or u.status&" +
					8192 + " != 0 or u.status&" +
					16384 + " != 0)";
				
				// The four bits tested are the values getCustomerBillingStatus returns for the 30,
				// 45, 60 and 90 day trial statuses, so only users holding one of those trials are
				// listed. Each user is joined to its userreferralinfo row for the signup date. An
				// empty ID list leaves the clause as in (); if the database rejects that, the
				// inner catch leaves updatedUsers empty.
				Connection con = null;
				ResultSet rs = null;
				PreparedStatement ps = null;
				UserItemBean userBean = null;
				// This inner catch keeps a query failure from stopping the emails: admins still
				// receive the header with an empty user table.
				try{
					con = ConnectionPools.getConnection();
						
					ps = con.prepareStatement(sql);
					System.out.println("***sql: " + ps.toString());
					
					rs = ps.executeQuery();
					
					// Each row becomes a bean carrying ID, username, signup date, status bits and
					// expiration, which are the columns the table below prints.
					while(rs != null && rs.next()){
						userBean = new UserItemBean();
						userBean.setUserItemID(rs.getInt(1));
						userBean.setUsername(rs.getString(2));
						userBean.setSignupDate(rs.getLong(3));
						userBean.setStatus(rs.getInt(4));
						userBean.setExpiration(rs.getLong(5));
						updatedUsers.add(userBean);
					}
					
					ConnectionPools.closeAndCatch(rs, ps, con);
				}
				catch(Throwable ex){
					ex.printStackTrace();
				}
			}
			
			//send email for each admin
			Vector adminUsers = getAdminOfTypes(adminTypes, adminUserID);
			UserItemBean userBean = null;
			for(int i=0; i<adminUsers.size(); i++){
				userBean = (UserItemBean)adminUsers.elementAt(i);
				System.out.println("***send email to admin email: " + userBean.getEmail());
				//get message info
				message = new StringBuffer();
				message.append("Domain: " + ServerConfig.getServerURL());
				if(!StringFunctions.isEmpty(approveAdminUsername)){
					message.append("\n\nApproving Admin Username: " + approveAdminUsername.toUpperCase());
				}
				message.append("\n\nUpdating Admin Username: " + updateAdminUsername);
				message.append("\n\nUpdate type: " + NOTIFICATION_TYPES.get(notificationType));
				
				UserItemBean bean = null;
				if(notificationType.equals(MASS_TRIAL_EXTENTION)){
					// For example, days 30 with type FROM_EXPIRE_DATE prints the number 30
					// followed by the original-expiration phrase.
					message.append("\n\nTrial end date set to " + days + " days " + TRIAL_EXTENTION_TYPES.get(type));
					message.append("\n\nUpdated Users: ");
					message.append("\n\n");
					message.append("User ID\t");
					message.append("Username\t\t\t\t");
					message.append("Signup Date\t\t");
					message.append("Billing Status\t");
					message.append("New Trial Expiration Date\t\t");
					message.append("\n");
					int billingStatus = -1;
					String statusString = null;
					for(int j=0; j<updatedUsers.size(); j++){
						bean = (UserItemBean)updatedUsers.elementAt(j);
						billingStatus = getCustomerBillingStatus(new UserStatus(bean.getStatus()));
						statusString = (String)UserInfo.STATUS_NAME_LOOKUP.get(new Integer(billingStatus));
						message.append(bean.getUserItemID() + "\t");
						message.append(bean.getUsername().toLowerCase());
						// Pads the username column with tabs by six-character bands: under 6 gets
						// five tabs, 6 to 11 four, 12 to 17 three, 18 to 23 two, and longer names
						// one. For example, a 6-letter name gets four tabs.
						if(bean.getUsername().length() < 6){
							message.append("\t\t\t\t\t");
						}
						else if(bean.getUsername().length() >= 6 && bean.getUsername().length() < 12){
							message.append("\t\t\t\t");
						}
						else if(bean.getUsername().length() >= 12 && bean.getUsername().length() < 18){
							message.append("\t\t\t");
						}
						else if(bean.getUsername().length() >= 18 && bean.getUsername().length() < 24){
							message.append("\t\t");
						}
						else{
							message.append("\t");
						}
						
						message.append(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm", "PST", bean.getSignupDate()));
						message.append("\t");
						message.append(statusString);
						// The status name uses three bands in the same way. A name of 18 or more
						// characters gets no tab, so the expiration date follows it directly.
						if(statusString.length() < 6){
							message.append("\t\t\t");
						}
						else if(statusString.length() >= 6 && statusString.length() < 12){
							message.append("\t\t");
						}
						else if(statusString.length() >= 12 && statusString.length() < 18){
							message.append("\t");
						}
						
						// The expiration read from the database is printed as the new trial end,
						// so the extension must be saved before this method runs.
						message.append(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm", "PST", bean.getExpiration()));
						message.append("\n");
					}
				}
				
				System.out.println("***message: " + message.toString());
				EmailSender emailInfo = new EmailSender(userBean.getEmail(), DEFAULT_FROM, 
						DEFAULT_FROM_FIRSTNAME, DEFAULT_FROM_LASTNAME, 
						subject, message.toString(), DEFAUL_LOCALE);
				emailInfo.sendOnSeparateThread();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Single-recipient version of the mass-extension message, sent only to sendToAdminUserID. The
	 * email is built and sent only inside the MASS_TRIAL_EXTENTION branch, so any other
	 * notification type sends nothing.
	 */
	public static void sendApproveAdminNotifEmail(int adminUserID, String notificationType,
			int sendToAdminUserID, Object updateValue, int days, int type){
		try{
			System.out.println("***AdminManager.java sendAdminNotificationEmail()***notificationType: " + notificationType + 
				" updateValue: " + updateValue + " type: " + type);
			StringBuffer message = null;
			String subject = (String)NOTIFICATION_TYPES.get(notificationType);
			String updateAdminUsername = UserItemQueries.getUsername(adminUserID);
			
			//get user infos
			IntVector updatedUserIDs = null;
			Vector updatedUsers = null;
			if(notificationType.equals(MASS_TRIAL_EXTENTION)){
				// Builds the same ID list and runs the same trial-status query as the multi-admin
				// overload above, with the same empty and null behaviour.
				updatedUserIDs = (IntVector)updateValue;
				if(updateValue != null){
					System.out.println("***included id size: " + updatedUserIDs.size());
				}
				
				updatedUsers = new Vector();
				StringBuffer userIDs = new StringBuffer();
				for(int i=0; i<updatedUserIDs.size(); i++){
					if(!StringFunctions.isEmpty(userIDs.toString())){
						userIDs.append(",");
					}
					userIDs.append(updatedUserIDs.getInt(i));
				}
				
				//get user infos for the message, only users with a trial status
				String sql = "select u.useritemid, u.username, r.signupdate, u.status, u.expiration from useritem u, " +
					"userreferralinfo r where u.useritemid=r.useritemid and u.useritemid in (" + 
					userIDs.toString() + ") and (u.status&" + 
					2 + " != 0 or u.status&" + 
					4096 + " != 0 or u.status&" +
					8192 + " != 0 or u.status&" +
					16384 + " != 0)";
				
				Connection con = null;
				ResultSet rs = null;
				PreparedStatement ps = null;
				UserItemBean userBean = null;
				try{
					con = ConnectionPools.getConnection();
						
					ps = con.prepareStatement(sql);
					System.out.println("***sql: " + ps.toString());
					
					rs = ps.executeQuery();
					
					while(rs != null && rs.next()){
						userBean = new UserItemBean();
						userBean.setUserItemID(rs.getInt(1));
						userBean.setUsername(rs.getString(2));
						userBean.setSignupDate(rs.getLong(3));
						userBean.setStatus(rs.getInt(4));
						userBean.setExpiration(rs.getLong(5));
						updatedUsers.add(userBean);
					}
					
					ConnectionPools.closeAndCatch(rs, ps, con);
				}
				catch(Throwable ex){
					ex.printStackTrace();
				}
			}
			
			// When sendToAdminUserID has no admintype row, this bean is null, getEmail throws, and
			// the outer catch ends the method.
			UserItemBean userBean = getAdminUserBean(sendToAdminUserID);
			System.out.println("***send email to admin email: " + userBean.getEmail());
			//get message info
			message = new StringBuffer();
			message.append("Domain: " + ServerConfig.getServerURL());
			message.append("\nYou have just given permission to the following PririTia user info update");
			message.append("\n\nAdmin Username: " + updateAdminUsername);
			message.append("\n\nAdmin Username: " + updateAdminUsername);
			message.append("\n\nUpdate type: " + NOTIFICATION_TYPES.get(notificationType));
			
			UserItemBean bean = null;
			if(notificationType.equals(MASS_TRIAL_EXTENTION)){
				// The table layout and padding match the multi-admin overload, so the two emails
				// read alike.
				message.append("\n\nTrial end date set to " + days + " days " + TRIAL_EXTENTION_TYPES.get(type));
				message.append("\n\nUpdated Users: ");
				message.append("\n\n");
				message.append("User ID\t");
				message.append("Username\t\t\t\t");
				message.append("Signup Date\t\t");
				message.append("Billing Status\t");
				message.append("New Trial Expiration Date\t\t");
				message.append("\n");
				int billingStatus = -1;
				String statusString = null;
				for(int j=0; j<updatedUsers.size(); j++){
					bean = (UserItemBean)updatedUsers.elementAt(j);
					billingStatus = getCustomerBillingStatus(new UserStatus(bean.getStatus()));
					statusString = (String)UserInfo.STATUS_NAME_LOOKUP.get(new Integer(billingStatus));
					message.append(bean.getUserItemID() + "\t");
					message.append(bean.getUsername().toLowerCase());
					if(bean.getUsername().length() < 6){
						message.append("\t\t\t\t\t");
					}
					else if(bean.getUsername().length() >= 6 && bean.getUsername().length() < 12){
						message.append("\t\t\t\t");
					}
					else if(bean.getUsername().length() >= 12 && bean.getUsername().length() < 18){
						message.append("\t\t\t");
					}
					else if(bean.getUsername().length() >= 18 && bean.getUsername().length() < 24){
						message.append("\t\t");
					}
					else{
						message.append("\t");
					}
					
					message.append(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm", "PST", bean.getSignupDate()));
					message.append("\t");
					message.append(statusString);
					if(statusString.length() < 6){
						message.append("\t\t\t");
					}
					else if(statusString.length() >= 6 && statusString.length() < 12){
						message.append("\t\t");
					}
					else if(statusString.length() >= 12 && statusString.length() < 18){
						message.append("\t");
					}
					
					message.append(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm", "PST", bean.getExpiration()));
					message.append("\n");
				}
				
				System.out.println("***message: " + message.toString());
				// This send sits inside the mass-extension branch and is the only path in this
				// method that emails anyone.
				EmailSender emailInfo = new EmailSender(userBean.getEmail(), DEFAULT_FROM, 
				DEFAULT_FROM_FIRSTNAME, DEFAULT_FROM_LASTNAME, 
				subject, message.toString(), DEFAUL_LOCALE);
				emailInfo.sendOnSeparateThread();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//map the user's status to the status bit used for billing
	public static int getCustomerBillingStatus(UserStatus status){
		// Checks run in a fixed priority order and the first match wins. A user with several
		// statuses therefore reports the earliest one; for example, trial45 plus VIP returns 4096.
		// The method returns 0 when nothing matches. The returned values are the keys that
		// UserInfo.STATUS_NAME_LOOKUP turns into printed names.
		int retVal = 0;
		if(status.hasTrial30Status()){
			retVal = 2;
		}
		else if(status.hasTrial45Status()){
			retVal = 4096;
		}
		else if(status.hasTrial60Status()){
			retVal = 8192;
		}
		else if(status.hasTrial90Status()){
			retVal = 16384;
		}
		else if(status.hasTrial365Status()){
			retVal = 524288;
		}
		else if(status.hasActiveStatus()){
			retVal = 64;
		}
		else if(status.hasLimitedStatus()){
			retVal = 32;
		}
		else if(status.hasVIPStatus()){
			retVal = 256;
		}
		else if(status.hasLifeTimeStatus()){
			retVal = 128;
		}
		else if(status.hasLorlelinEmpStatus()){
			retVal = 4;
		}
		return retVal;
	}

	/**
	 * Returns true when the user item reaches at least one adminUserRole row with adminRoleID
	 * through its adminUser row. This reads the role table, not the admintype table used by
	 * getAdminTypes and getAdminOfTypes. Any database error gives false.
	 */
	public static boolean isAdminType(int adminRoleID, int curAdminUserItemID){
		boolean retVal = false;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			con = ConnectionPools.getConnection();
			String sql = "select count(*) from useritem u, adminUser a, adminUserRole r " + 
				"where u.useritemid=a.useritemid and a.adminUserID=r.adminUserID and r.adminRoleID=? " +
				"and u.useritemid = ?";
			
			ps = con.prepareStatement(sql);
			ps.setInt(1, adminRoleID);
			ps.setInt(2, curAdminUserItemID);
			
			rs = ps.executeQuery();
			
			if(rs != null && rs.next()){
				if(rs.getInt(1) > 0){
					retVal = true;
				}
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		return retVal;
	}
	
	//get useritems with types specified
	public static Vector getAdminOfTypes(int[] adminTypes, int curAdminUserID){
		// Runs one prepared query per requested type and appends rows in that order. DISTINCT
		// works only within one type, so an admin holding two requested types appears twice and is
		// mailed twice. Afterwards curAdminUserID is appended if no query returned it, provided
		// the ID is not -1 and the user has some admintype row.
		Vector useritems = new Vector();
		UserItemBean userbean = null;
		boolean includeCurAdmin = false;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			con = ConnectionPools.getConnection();
			String sql = "select distinct u.useritemid,u.email,u.firstname,u.lastname from useritem u, admintype a " +
				"where u.useritemid=a.useritemid and a.type=?";
			
			ps = con.prepareStatement(sql);
			for(int i=0; i<adminTypes.length; i++){
				ps.setInt(1, adminTypes[i]);
			  	rs = ps.executeQuery();
		        while(rs != null && rs.next()){
		        	userbean = new UserItemBean();
		        	userbean.setUserItemID(rs.getInt(1));
		        	if(rs.getInt(1) == curAdminUserID){
		        		includeCurAdmin = true;
		        	}
		        	userbean.setEmail(rs.getString(2));
		        	userbean.setFirstName(rs.getString(3));
		        	userbean.setLastName(rs.getString(4));
		        	useritems.add(userbean);
		        }
			}
			// -1 means there is no current admin, and it is what the one-argument overload passes.
			if(!includeCurAdmin && curAdminUserID != -1){
				sql = "select distinct u.useritemid,u.email,u.firstname,u.lastname from useritem u, admintype a " +
					"where u.useritemid=a.useritemid and u.useritemid = ?";
				ps = con.prepareStatement(sql);
				ps.setInt(1, curAdminUserID);
				
				rs = ps.executeQuery();
				if(rs != null && rs.next()){
		        	userbean = new UserItemBean();
		        	userbean.setUserItemID(rs.getInt(1));
		        	userbean.setEmail(rs.getString(2));
		        	userbean.setFirstName(rs.getString(3));
		        	userbean.setLastName(rs.getString(4));
		        	useritems.add(userbean);
				}
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		return useritems;
	}
	
	//get useritems with types specified
	public static Vector getAdminOfTypes(int[] adminTypes){
		// Passing -1 means only admins of the requested types are returned, with no extra admin
		// appended.
		return getAdminOfTypes(adminTypes, -1);
	}
	
	//get admin userbean
	public static UserItemBean getAdminUserBean(int adminUserID){
		// Returns the user's ID, email and names if the user has at least one admintype row. It
		// returns null when there is no such row or the query fails.
		UserItemBean userbean = null;
		boolean includeCurAdmin = false;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			con = ConnectionPools.getConnection();
			String sql = "select distinct u.useritemid,u.email,u.firstname,u.lastname from useritem u, admintype a " +
				"where u.useritemid=a.useritemid and a.useritemid=?";
				
			ps = con.prepareStatement(sql);
			ps.setInt(1, adminUserID);
			  	
			rs = ps.executeQuery();
			if(rs != null && rs.next()){
				userbean = new UserItemBean();
				userbean.setUserItemID(rs.getInt(1));
				userbean.setEmail(rs.getString(2));
				userbean.setFirstName(rs.getString(3));
				userbean.setLastName(rs.getString(4));
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		return userbean;
	}
	
	//get admin types of adminUserID
	public static IntVector getAdminTypes(int adminUserID){
		// Returns every admintype value for the user in database order. The vector is empty both
		// for a user with no rows and after a query failure.
		IntVector types = new IntVector();
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			con = ConnectionPools.getConnection();
			String sql = "select type from admintype where useritemid=?";
			ps = con.prepareStatement(sql);
			ps.setInt(1, adminUserID);
			  	
	 		rs = ps.executeQuery();
	        while(rs != null && rs.next()){
	        	types.add(rs.getInt(1));
	        }
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		catch(Throwable t){
			t.printStackTrace();
		}	
		return types;
	}
	
	//authorization forwarding
	public static boolean doAdminAuthorizationForwarding(IntVector adminTypes, IntVector requiredAdminTypes,
			HttpServletResponse response) throws IOException{
		// Returns false, letting the caller proceed, as soon as one held type is in
		// requiredAdminTypes. Otherwise it redirects to the admin servlet and returns true, so the
		// caller knows a redirect was issued. For example, held types {3} against the alliance
		// list {1,3} returns false, while against the other list {1} it redirects. An empty
		// adminTypes always redirects.
		for(int i=0; i<adminTypes.size(); i++){
			if(requiredAdminTypes.contains((Integer)adminTypes.elementAt(i))){
				return false;
			}
		}
		//redirect
		try{
			// A failed redirect is only printed; the method still returns true.
			response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Admin");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Reads the stored password through getConnectionSlave. It returns null when the user item has
	 * no adminuser row or the query fails.
	 */
	public static String getAmdinPassword(int adminUserItemID){
		String password = null;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			con = ConnectionPools.getConnectionSlave();
			String sql = "select password from adminuser where useritemid=?";
			ps = con.prepareStatement(sql);
			ps.setInt(1, adminUserItemID);
			  	
	 		rs = ps.executeQuery();
	        if(rs != null && rs.next()){
	        	password = rs.getString(1);
	        }
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		catch(Throwable t){
			t.printStackTrace();
			// Closing again in the catch releases resources when the query fails before reaching
			// the close above.
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return password;
	}
	
	/**
	 * Maps a user item ID to its adminUserID. It returns -1 when there is no adminuser row or the
	 * query fails.
	 */
	public static int getAdminUserID(int adminUserItemID){
		int adminUserID = -1;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			con = ConnectionPools.getConnectionSlave();
			String sql = "select adminUserID from adminuser where useritemid=?";
			ps = con.prepareStatement(sql);
			ps.setInt(1, adminUserItemID);
			  	
	 		rs = ps.executeQuery();
	        if(rs != null && rs.next()){
	        	adminUserID = rs.getInt(1);
	        }
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		catch(Throwable t){
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return adminUserID;
	}
	
	/**
	 * Returns true on a mismatch, so callers reject when the result is true. The comparison is
	 * exact string equality with the stored value. A missing admin row makes the stored value
	 * null, so any password counts as incorrect, and a null password argument throws
	 * NullPointerException.
	 */
	public static boolean isAdminPasswordIncorrect(int adminUserItemID, String password){
		boolean retVal = false;
		String passwordFromDB = getAmdinPassword(adminUserItemID);
		System.out.println("***isAdminPasswordIncorrect() adminUserItemID: " + adminUserItemID);
		if(!password.equals(passwordFromDB)){
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Builds one body that lists every entry of users, then sends that body to each admin of
	 * adminTypes under the billing sender names. Each element of users must be a c, whose getters
	 * supply the printed fields. Types other than the two billing codes produce a body with only
	 * the domain line.
	 */
	public static void sendBillingNotificationEmail(int[] adminTypes, Vector users, String notificationType){
		try{
			System.out.println("***AdminManager.java sendBillingNotificationEmail()***notificationType: " + 
				NOTIFICATION_TYPES.get(notificationType));
			String subject = (String)NOTIFICATION_TYPES.get(notificationType);
			
			//get user infos
			StringBuffer messageContents = new StringBuffer();
			int userID = -1;
			c userInfo = null;
			String username = null;
			String signupdate = null;
			String allianceID = null;
			String subscriptionDate = null;
			String subscriptionType = null;
			String lastOrderNumber = null;
			String lastPaymentDate = null;
			String lastTransactionResult = null;
			String notes = null;
			System.out.println("***user.size(): " + users.size());
			// Entries are numbered from 1 in the text; for example, the third element prints as
			// user number 3. The list is built once, before the admin loop, because it does not
			// depend on the recipient.
			for(int i=0; i<users.size(); i++){
				userInfo = (c)users.elementAt(i);
				username = userInfo.getUsername();
				signupdate = SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", userInfo.getSignupDate());
				allianceID = userInfo.getAllianceID();
				subscriptionDate = userInfo.getSubscriptionDate();
				subscriptionType = userInfo.getSubscriptionType();
				lastOrderNumber = userInfo.getLastOrderNumber();
				lastPaymentDate = userInfo.getLastTransTimestamp();
				lastTransactionResult = userInfo.getLastTransResult();
				notes = userInfo.getNotes();
				
				if(notificationType.equals(BILLING_STATUS_CHECK_ERROR)){
					messageContents.append("\n\nUser #" + (i+1) + ": ");
					messageContents.append("\nUsername: " + username);
					messageContents.append("\nAlliance ID: " + allianceID);
					messageContents.append("\nSignup Date: " + signupdate);
					messageContents.append("\n\nSubscription Date: " + subscriptionDate);
					messageContents.append("\n\nError Message: " + notes);
					messageContents.append("\n\n");
				}
				else if(notificationType.equals(OVERDUED_RENEWAL_PAYMENTS)){
					messageContents.append("\n\nUser #" + (i+1) + ": ");
					messageContents.append("\nUsername: " + username);
					messageContents.append("\nAlliance ID: " + allianceID);
					messageContents.append("\nSignup Date: " + signupdate);
					messageContents.append("\nSubscription Date: " + subscriptionDate);
					messageContents.append("\nSubscription Type: " + subscriptionType);
					messageContents.append("\n\nLast Payment Date: " + lastPaymentDate);
					messageContents.append("\n\nLast Order Number: " + lastOrderNumber);
					messageContents.append("\n\nLast Transaction Result: " + lastTransactionResult);
					messageContents.append("\n\nError Message: " + notes);
				}
			}
			
			//send email for each admin
			Vector adminUsers = getAdminOfTypes(adminTypes);
			UserItemBean adminBean = null;
			// One buffer is reused for every admin. setLength(0) clears it at the top of each
			// pass, so each email holds exactly one copy of the list.
			StringBuffer message = new StringBuffer();
			for(int i=0; i<adminUsers.size(); i++){
				adminBean = (UserItemBean)adminUsers.elementAt(i);
				message.setLength(0);
				message.append("Domain: " + ServerConfig.getServerURL());
				if(notificationType.equals(BILLING_STATUS_CHECK_ERROR)){
					message.append("\n\nThe following accounts have errors in their subscription data: ");
				}
				else if(notificationType.equals(OVERDUED_RENEWAL_PAYMENTS)){
					message.append("\n\nThe last payments of the following PririTia users are overdued: ");
				}
				message.append(messageContents);
				System.out.println("***messageContents: " + messageContents.toString());
				System.out.println("***message: " + message.toString());
				EmailSender emailInfo = new EmailSender(adminBean.getEmail(), DEFAULT_FROM, 
						BILLING_FROM_FIRSTNAME, BILLING_FROM_LASTNAME, 
						subject, message.toString(), DEFAUL_LOCALE);
				emailInfo.sendOnSeparateThread();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the new password with a PST timestamp string of when it was set. The returned boolean
	 * is whatever PreparedStatements.executeStatement reports.
	 */
	public static boolean updateAdminPassword(int userItemID, String password){
		String timestamp = SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()); 
		
		return PreparedStatements.executeStatement("update adminuser set password=?, pwupdatetimestamp=? where UserItemID=?",
				password, timestamp, userItemID);
	}
	
	/**
	 * Timing harness. It writes 20000 debug lines through the commons logger, then 20000 messages
	 * through CentralLog under the name in test3, printing elapsed milliseconds before and after
	 * each run. It touches no database or email code.
	 */
	public static void main(String[] args){
		//test log4J log
		long startTime = System.currentTimeMillis();
		System.out.println("***Start time log4J: " + (System.currentTimeMillis() - startTime));
		
		for(int i=0; i<20000; i++){
			log.debug("****Testing log4J****" + System.currentTimeMillis());
		}
		System.out.println("***End time log4J: " + (System.currentTimeMillis() - startTime));
		
		//test central log
		String test3 = "ztestlogC";
		// startTime is reset so the second timing covers only the CentralLog loop.
		startTime = System.currentTimeMillis();
		System.out.println("***Start time AB's log: " + (System.currentTimeMillis() - startTime));
		for(int i=0; i<20000; i++){
			CentralLog.get(test3).addMessage("****Testing AB log****" + System.currentTimeMillis());
		}
		System.out.println("***End time AB's log: " + (System.currentTimeMillis() - startTime));
	}
}
