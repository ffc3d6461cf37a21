/*
 * A Struts action that guards an admin-only signup tracking page and prepares seven beans for its
 * "success" view. execute runs three checks in order: logged in, holds full or view-only admin
 * status, and is logged in as admin; the first check that fails decides the forward
 * ("notloggedin", "nonadmin" or "timeout"). It reuses each bean already set on the request under
 * its "var..." attribute name, or creates a new one, then hands all of them to initializeBeans and
 * stores them back under the same names. initializeBeans fills the date ranges, flags, filters and
 * display columns from session values through the SessionManager, with fixed or current-PST-time
 * defaults. The two static helpers read list and array selections from the session.
 */
package lorlelin.marketingSystem.a;

import java.util.ArrayList;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.marketingSystem.c.DisplayFieldsBean;
import lorlelin.marketingSystem.c.UserRequestFilterBean;
import lorlelin.marketingSystem.c.UserItemReferralFilterBean;
import lorlelin.marketingSystem.c.NodeFilterBean;
import lorlelin.marketingSystem.c.TransactionInfoFilterBean;
import lorlelin.marketingSystem.c.SubscriptionFilterBean;
import lorlelin.marketingSystem.c.x;
import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * Provides a tracking analysis page (under Admin mode) to track the users signup usage.
 */
public class SignupTrackingAction extends Action {

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping,
			final ActionForm form,
			final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

		// Get user item ID and status
		final lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		// The status is looked up before the login check but is only consulted once that check has
		// passed.
		int userItemID = mgr.getUserItemID();
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);

		// See if user logged in
		boolean success = mgr.getIsLoggedIn();
		// The checks must stay in this order: a user who is not logged in goes to "notloggedin"
		// before any admin test is made.
		if (success == false) {
			System.out.println("***failed log in, forward to login***");
			return mapping.findForward("notloggedin");
		}

		// See if user has admin status
		success = (status.hasAdminStatus() || status.hasViewAOnlyAdminStatus());
		// Either full admin status or view-only admin status passes this check.
		if (success == false) {
			System.out.println("***not admin, forward to home***");
			return mapping.findForward("nonadmin");
		}

		// See if user logged in as admin. If not, then forward to timeout page.
		success = (mgr.getIsAdminLoggedIn() || mgr.getIsViewOnlyAdminLoggedIn());
		// Holding admin status is not enough on its own; the session must also be logged in as
		// admin or view-only admin, otherwise the user goes to "timeout".
		if (success == false) {
			System.out.println("***failed admin log in, forward to admin login***");
			return  mapping.findForward("timeout");
		}

		// All seven start as null, and exactly one branch below assigns each of them, so none is
		// null by the time initializeBeans runs.
		x signupTrackingBean = null;
		UserItemReferralFilterBean userItemreferralFilterBean = null;
		NodeFilterBean nodeFilterBean = null;
		SubscriptionFilterBean subscriptionFilterBean = null;
		TransactionInfoFilterBean transactionInfoFilterBean = null;
		UserRequestFilterBean userRequestFilterBean = null;
		DisplayFieldsBean displayFieldsBean = null;

		// See if a bean is passed in; If not, then create a new bean object
		if (request.getAttribute("varSignupTrackingBean") != null) {
			// A bean set on the request before this action runs is reused instead of replaced, but
			// initializeBeans still overwrites every field it sets.
			signupTrackingBean = (x) request.getAttribute("varSignupTrackingBean");
		} else {
			signupTrackingBean = new x();
		}
		if (request.getAttribute("varUserItemReferralFilterBean") != null) {
			userItemreferralFilterBean = (UserItemReferralFilterBean) request.getAttribute("varUserItemReferralFilterBean");
		} else {
			userItemreferralFilterBean = new UserItemReferralFilterBean();
		}

		// initializeBeans never writes to the node, subscription, transaction-info or user-request
		// beans, so a bean passed in keeps its values and a new one keeps its defaults.
		if (request.getAttribute("varNodeFilterBean") != null) {
			nodeFilterBean = (NodeFilterBean) request.getAttribute("varNodeFilterBean");
		} else {
			nodeFilterBean = new NodeFilterBean();
		}

		if (request.getAttribute("varSubscriptionFilterBean") != null) {
			subscriptionFilterBean = (SubscriptionFilterBean) request.getAttribute("varSubscriptionFilterBean");
		} else {
			subscriptionFilterBean = new SubscriptionFilterBean();
		}

		if (request.getAttribute("varTransactionInfoFilterBean") != null) {
			transactionInfoFilterBean = (TransactionInfoFilterBean) request.getAttribute("varTransactionInfoFilterBean");
		} else {
			transactionInfoFilterBean = new TransactionInfoFilterBean();
		}

		if (request.getAttribute("varUserRequestFilterBean") != null) {
			userRequestFilterBean = (UserRequestFilterBean) request.getAttribute("varUserRequestFilterBean");
		} else {
			userRequestFilterBean = new UserRequestFilterBean();
		}

		if (request.getAttribute("varDisplayFieldsBean") != null) {
			displayFieldsBean = (DisplayFieldsBean) request.getAttribute("varDisplayFieldsBean");
		} else {
			displayFieldsBean = new DisplayFieldsBean();
		}

		// This call must come after every bean has been resolved, because it calls setters on them
		// without any null checks.
		initializeBeans(signupTrackingBean,
				userItemreferralFilterBean,
				nodeFilterBean,
				subscriptionFilterBean,
				transactionInfoFilterBean,
				userRequestFilterBean,
				displayFieldsBean,
				mgr);

		// Each bean is written back under the same key it was read from, so the view finds the new
		// beans as well as the reused ones.
		request.setAttribute("varUserItemReferralFilterBean", userItemreferralFilterBean);
		request.setAttribute("varNodeFilterBean", nodeFilterBean);
		request.setAttribute("varSubscriptionFilterBean", subscriptionFilterBean);
		request.setAttribute("varTransactionInfoFilterBean", transactionInfoFilterBean);
		request.setAttribute("varUserRequestFilterBean", userRequestFilterBean);
		request.setAttribute("varDisplayFieldsBean", displayFieldsBean);
		request.setAttribute("varSignupTrackingBean", signupTrackingBean);

		return mapping.findForward("success");
	}

	/**
	 * Initialize beans.
	 * 
	 * @param signupTrackingBean the signup tracking bean
	 * @param userItemreferralFilterBean the userItemreferral filter bean
	 * @param nodeFilterBean the node filter bean
	 * @param subscriptionFilterBean the subscription filter bean
	 * @param transactionInfoFilterBean the transactionInfo filter bean
	 * @param userRequestFilterBean the user request filter bean
	 * @param displayFieldsBean the display fields bean
	 * @param mgr the mgr
	 */
	public void initializeBeans(x signupTrackingBean,
			UserItemReferralFilterBean userItemreferralFilterBean,
			NodeFilterBean nodeFilterBean,
			SubscriptionFilterBean subscriptionFilterBean,
			TransactionInfoFilterBean transactionInfoFilterBean,
			UserRequestFilterBean userRequestFilterBean,
			DisplayFieldsBean displayFieldsBean,
			lorlelin.webTop.server.webPage.SessionManager mgr) 
	{

		System.out.println("***PublicTrackingAction.initializeBeans()***");

		// Retrieve values from session
		long now = System.currentTimeMillis();
		// Every field comes from the same "now" instant in the "PST" zone, so the parts agree even
		// if the minute rolls over during these calls.
		int year = SimpleDateFunctions.getField(now, "PST", Calendar.YEAR);
		int month = SimpleDateFunctions.getField(now, "PST", Calendar.MONTH);
		int day = SimpleDateFunctions.getField(now, "PST", Calendar.DATE);
		int hour = SimpleDateFunctions.getField(now, "PST", Calendar.HOUR_OF_DAY);
		int min = SimpleDateFunctions.getField(now, "PST", Calendar.MINUTE);

		// The session holds range parts as strings, which are parsed further down; range 1 starts
		// by default at year 2006, month 1, day 1, 00:00.
		String startYear1 = mgr.getSessionString("startYear1", "2006");
		String startMonth1 = mgr.getSessionString("startMonth1", "1");
		String startDay1 = mgr.getSessionString("startDay1", "1");
		String startHour1 = mgr.getSessionString("startHour1", "0");
		String startMin1 = mgr.getSessionString("startMin1", "0");

		// Range ends default to the current PST time. Calendar.MONTH counts from zero, so the +1
		// turns it into the 1-based month the start defaults use: a month field of 2 is stored as
		// "3".
		String endYear1 = mgr.getSessionString("endYear1", Integer.toString(year));
		String endMonth1 = mgr.getSessionString("endMonth1", Integer.toString(month+1));
		String endDay1 = mgr.getSessionString("endDay1", Integer.toString(day));
		String endHour1 = mgr.getSessionString("endHour1", Integer.toString(hour));
		String endMin1 = mgr.getSessionString("endMin1", Integer.toString(min));

		// Range 2 uses the same defaults as range 1 but reads its own session keys, so the two
		// ranges can be set independently.
		String startYear2 = mgr.getSessionString("startYear2", "2006");
		String startMonth2 = mgr.getSessionString("startMonth2", "1");
		String startDay2 = mgr.getSessionString("startDay2", "1");
		String startHour2 = mgr.getSessionString("startHour2", "0");
		String startMin2 = mgr.getSessionString("startMin2", "0");

		String endYear2 = mgr.getSessionString("endYear2", Integer.toString(year));
		String endMonth2 = mgr.getSessionString("endMonth2", Integer.toString(month+1));
		String endDay2 = mgr.getSessionString("endDay2", Integer.toString(day));
		String endHour2 = mgr.getSessionString("endHour2", Integer.toString(hour));
		String endMin2 = mgr.getSessionString("endMin2", Integer.toString(min));

		// Range 2 and its search button default to -1, while range 1 defaults to type 1 and button
		// type 2; all four values go to the bean unchanged.
		int dateRange1Type = mgr.getSessionInt("dateRange1Type", 1);
		int dateRange2Type = mgr.getSessionInt("dateRange2Type", -1);
		int searchButton1Type = mgr.getSessionInt("searchButton1Type", 2);
		int searchButton2Type = mgr.getSessionInt("searchButton2Type", -1);

		boolean displayDistinctUsers = mgr.getSessionBoolean("displayDistinctUsers", false);

		// With no session value, the counts frequency defaults to 7.
		int displayCountsFrequency = mgr.getSessionInt("displayCountsFrequency", 7);

		// Integer.parseInt throws NumberFormatException if a session string is not a decimal
		// integer; nothing here catches it, so it propagates out of execute, which declares throws
		// Exception.
		signupTrackingBean.setStartYear1(Integer.parseInt(startYear1));
		signupTrackingBean.setStartMonth1(Integer.parseInt(startMonth1));
		signupTrackingBean.setStartDay1(Integer.parseInt(startDay1));
		signupTrackingBean.setStartHour1(Integer.parseInt(startHour1));
		signupTrackingBean.setStartMin1(Integer.parseInt(startMin1));

		signupTrackingBean.setEndYear1(Integer.parseInt(endYear1));
		signupTrackingBean.setEndMonth1(Integer.parseInt(endMonth1));
		signupTrackingBean.setEndDay1(Integer.parseInt(endDay1));
		signupTrackingBean.setEndHour1(Integer.parseInt(endHour1));
		signupTrackingBean.setEndMin1(Integer.parseInt(endMin1));

		signupTrackingBean.setStartYear2(Integer.parseInt(startYear2));
		signupTrackingBean.setStartMonth2(Integer.parseInt(startMonth2));
		signupTrackingBean.setStartDay2(Integer.parseInt(startDay2));
		signupTrackingBean.setStartHour2(Integer.parseInt(startHour2));
		signupTrackingBean.setStartMin2(Integer.parseInt(startMin2));

		signupTrackingBean.setEndYear2(Integer.parseInt(endYear2));
		signupTrackingBean.setEndMonth2(Integer.parseInt(endMonth2));
		signupTrackingBean.setEndDay2(Integer.parseInt(endDay2));
		signupTrackingBean.setEndHour2(Integer.parseInt(endHour2));
		signupTrackingBean.setEndMin2(Integer.parseInt(endMin2));

		signupTrackingBean.setDateRange1Type(dateRange1Type);
		signupTrackingBean.setDateRange2Type(dateRange2Type);
		signupTrackingBean.setSearchButton1Type(searchButton1Type);
		signupTrackingBean.setSearchButton2Type(searchButton2Type);

		// The same flag is also given to displayFieldsBean further down, so both beans hold the
		// same distinct-users setting.
		signupTrackingBean.setDisplayDistinctUsers(displayDistinctUsers);

		// These five setters take no arguments and are called on every pass through this method,
		// whatever the session holds.
		signupTrackingBean.setAllAvailableBillingStatuses();
		signupTrackingBean.setAllAvailableAllianceIDs();
		signupTrackingBean.setAllAvailableConnectionServers();
		signupTrackingBean.setAllAvailableGenerations();
		signupTrackingBean.setAllAvailableLocales();

		signupTrackingBean.setDisplayCountsFrequency(displayCountsFrequency);

		// Get user item referral filters
		userItemreferralFilterBean.setExcludeInvitee(mgr.getSessionString("excludeInvitee", "Y"));
		// The filter flags are strings that default to "Y", "N" or the empty string; by default
		// invitees and test accounts are excluded ("Y") and all billing statuses are selected.
		userItemreferralFilterBean.setSelectAlliances(mgr.getSessionString("selectAlliances","N"));
		// Selections go through getSelectedItemsFromSession, so an absent session key gives an
		// empty list rather than null.
		userItemreferralFilterBean.setSelectedAlliances(getSelectedItemsFromSession("getSelectedAllianceIDs",mgr));

		userItemreferralFilterBean.setSelectAllowEmails(mgr.getSessionString("selectAllowEmails",""));
		userItemreferralFilterBean.setSelectEmailOptOut(mgr.getSessionString("selectEmailOptOut",""));
		userItemreferralFilterBean.setSelectPririTiaOptOut(mgr.getSessionString("selectPririTiaOptOut",""));
		userItemreferralFilterBean.setSelectPaymentMessageOptOut(mgr.getSessionString("selectPaymentMessageOptOut",""));

		userItemreferralFilterBean.setSelectGenerations(mgr.getSessionString("selectGenerations","N"));
		userItemreferralFilterBean.setSelectedGenerations(getSelectedItemsFromSession("selectedGenerations",mgr));

		userItemreferralFilterBean.setExcludeTestAccounts(mgr.getSessionString("excludeTestAccounts","Y"));
		userItemreferralFilterBean.setSelectEmailVerifiedStatus(mgr.getSessionString("selectEmailVerifiedStatus", ""));
		userItemreferralFilterBean.setSelectBetaStatus(mgr.getSessionString("selectBetaStatus",""));
		userItemreferralFilterBean.setExcludeInvalidEmail(mgr.getSessionString("excludeInvalidEmail",""));

		userItemreferralFilterBean.setSelectAllBillingStatuses(mgr.getSessionString("selectAllBillingStatuses","Y"));
		userItemreferralFilterBean.setSelectedBillingStatuses(getSelectedItemsFromSession("selectedBillingStatuses",mgr));
		userItemreferralFilterBean.setSelectEmployees(mgr.getSessionString("selectEmployees","N"));
		userItemreferralFilterBean.setSelectAdmin(mgr.getSessionString("selectAdmin","N"));
		userItemreferralFilterBean.setSelectSystemAdmin(mgr.getSessionString("selectSystemAdmin","N"));

		userItemreferralFilterBean.setSelectConnectionServers(mgr.getSessionString("selectConnectionServer","N"));
		userItemreferralFilterBean.setSelectedConnectionServers(getSelectedItemsFromSession("selectedConnectionServers",mgr));

		userItemreferralFilterBean.setSelectLocales(mgr.getSessionString("selectLocales","N"));
		// Locales are held as a String[], unlike the other selections, which are lists, so they
		// are read through a separate helper that returns a copied array.
		userItemreferralFilterBean.setSelectedLocales(getSelectedLocalesFromSession("selectedLocales",mgr));

		//Display fields
		displayFieldsBean.setSelectUserItemID(mgr.getSessionBoolean("displayUserItemID", true));
		// Display columns default to shown for the user ID, name, email, alliance ID, signup and
		// trial dates, tracking timestamp and billing status; the other columns default to hidden.
		displayFieldsBean.setSelectUsername(mgr.getSessionBoolean("displayUsername", true));
		displayFieldsBean.setSelectFirstname(mgr.getSessionBoolean("displayFirstname", true));
		displayFieldsBean.setSelectLastname(mgr.getSessionBoolean("displayLastname", true));
		displayFieldsBean.setSelectEmail(mgr.getSessionBoolean("displayEmail", true));
		displayFieldsBean.setSelectAllianceID(mgr.getSessionBoolean("displayAllianceID", true));
		displayFieldsBean.setSelectSignupDate(mgr.getSessionBoolean("displaySignupDate", true));
		displayFieldsBean.setSelectTrialExpirationDate(mgr.getSessionBoolean("displayFirstname", true));

		displayFieldsBean.setSelectSubscriptionDate(mgr.getSessionBoolean("displaySubscriptionDate", false));
		displayFieldsBean.setSelectNumNodes(mgr.getSessionBoolean("displayNumNodes", false));
		displayFieldsBean.setSelectNumPC(mgr.getSessionBoolean("displayNumPC", false));
		displayFieldsBean.setSelectNumNas(mgr.getSessionBoolean("displayNumNas", false));
		displayFieldsBean.setSelectOnlineNumPC(mgr.getSessionBoolean("displayOnlineNumPC", false));
		displayFieldsBean.setSelectOnlineNumNas(mgr.getSessionBoolean("displayOnlineNumNas", false)); 

		displayFieldsBean.setSelectFirstPririTiaClientLoginTime(mgr.getSessionBoolean("displayFirstPririTiaClientLoginTime", false));
		displayFieldsBean.setSelectLastPririTiaClientLoginTime(mgr.getSessionBoolean("displayLastPririTiaClientLoginTime", false));
		displayFieldsBean.setSelectFirstPririTiaWebLoginTime(mgr.getSessionBoolean("displayFirstPririTiaWebLoginTime", false));
		displayFieldsBean.setSelectLastPririTiaClientLoginTime(mgr.getSessionBoolean("displayLastPririTiaClientLoginTime", false));
		displayFieldsBean.setSelectNumPririTiaClientLogin(mgr.getSessionBoolean("displayFirstPririTiaClientLoginTime", false));

		displayFieldsBean.setSelectE5OrderNumber(mgr.getSessionBoolean("displayE5OrderNumber", false));
		displayFieldsBean.setSelectTrackingTimestamp(mgr.getSessionBoolean("displayTrackingTimestamp", true));
		displayFieldsBean.setSelectTrackingType(mgr.getSessionBoolean("displayTrackingType", false));
		displayFieldsBean.setSelectSubscriptionType(mgr.getSessionBoolean("displaySubscriptionType", false));
		displayFieldsBean.setSelectCountry(mgr.getSessionBoolean("displayCountry", false));
		displayFieldsBean.setSelectState(mgr.getSessionBoolean("displayState", false));

		displayFieldsBean.setSelectCancellationEffectiveDate(mgr.getSessionBoolean("displayCancellationEffectiveDate", false));
		displayFieldsBean.setSelectBillingStatus(mgr.getSessionBoolean("displayBillingStatus",true));
		displayFieldsBean.setSelectCSName(mgr.getSessionBoolean("displayCSName",false));
		displayFieldsBean.setSelectLocale(mgr.getSessionBoolean("displayLocale",false));
		displayFieldsBean.setSelectReferral(mgr.getSessionBoolean("displayReferral",false));
		displayFieldsBean.setSelectGeneration(mgr.getSessionBoolean("displayGeneration",false));
		displayFieldsBean.setSelectNumRenewals(mgr.getSessionBoolean("displayNumRenewals",false));
		displayFieldsBean.setSelectProductName(mgr.getSessionBoolean("displayProductName",false));
		// This column has no session key of its own; it reuses the displayDistinctUsers value read
		// earlier.
		displayFieldsBean.setSelectDisplayDistinctUsers(displayDistinctUsers);
		displayFieldsBean.setSelectDisplayGraphic(mgr.getSessionBoolean("displayGraphic",false));
		displayFieldsBean.setSelectDisplayCountsTimeseries(mgr.getSessionBoolean("displayCountsTimeseries",false));

	}

	/**
	 * Gets the selected items from session.
	 * 
	 * @param itemsName the items name
	 * @param mgr the mgr
	 * 
	 * @return the selected items from session
	 */
	public static ArrayList getSelectedItemsFromSession(String itemsName,lorlelin.webTop.server.webPage.SessionManager mgr) {
		// Starts as an empty list so callers never get null when the key is absent.
		ArrayList selectedTypesFromSession = new ArrayList();
		if(mgr.getSessionObject(itemsName)!=null) {
			// Returns the object that getSessionObject gives, cast to ArrayList; a session value
			// of any other type makes the cast throw ClassCastException.
			selectedTypesFromSession = (ArrayList)mgr.getSessionObject(itemsName);
		}
		return selectedTypesFromSession;
	}

	/**
	 * Gets a copy of the selected locales from session.
	 * 
	 * @param itemsName the items name
	 * @param mgr the mgr
	 * 
	 * @return the selected locales from session, or an empty array if none
	 */
	public static String[] getSelectedLocalesFromSession(String itemsName,lorlelin.webTop.server.webPage.SessionManager mgr) {
		// A session value that is not a String[] makes the cast throw ClassCastException.
		String[] selectedTypesFromSession = null;
		if(mgr.getSessionObject(itemsName)!=null) {
			selectedTypesFromSession = (String[])mgr.getSessionObject(itemsName);
		}
		String[] selectedItems = null;
		if (selectedTypesFromSession != null) {
			// The result is a new array of the same length, so changes to the returned array do
			// not reach the session's array: {"a","b"} yields a separate array of 2 with the same
			// elements.
			selectedItems = new String[selectedTypesFromSession.length];
		} else {
			// An absent key yields a zero-length array, never null.
			selectedItems = new String[0];
		}

		// The null test in the loop condition makes the loop run zero times when nothing was
		// stored.
		for (int i=0; selectedTypesFromSession!=null && i<selectedTypesFromSession.length; i++) {
			selectedItems[i] = selectedTypesFromSession[i];
		}
		return selectedItems;
	}

}
