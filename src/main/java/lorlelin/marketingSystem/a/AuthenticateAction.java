/*
 * Serves the admin message-delivery report page as a Struts action. execute identifies the user
 * from an encrypted hex parameter or from the session, and turns away anyone without admin or
 * view-only admin status. It then fills the report bean through initializeBean. initializeBean
 * reads date range, filters and checkbox choices from session keys, falls back to defaults, and
 * calls getSelectedLocalesFromSession to set the per-locale flags. getSelectedFieldIDsFromSession
 * does the same kind of mapping for field IDs, using "selectFieldID" keys.
 */
package lorlelin.marketingSystem.a;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

// authenticate the client has the rights to access the page
public class AuthenticateAction extends Action
{
	/**
	 * There are three outcomes: "notloggedin" when there is no parameter and no session user,
	 * "nonadmin" when the status has neither admin flag, and otherwise "success" with the bean
	 * stored under the request attribute "varMessageDeliveryInfoBean".
	 */
	public ActionForward execute(ActionMapping mapping,
									ActionForm form,
									HttpServletRequest request,
									HttpServletResponse response)throws Exception{
		
		// get encrypted uid
		String pririTiaSessionName = lorlelin.servlet.util.RequestParams.getParameterString ("p1", "", request);
		
		// useritemID in mio net database
		int uid = -1;
		
		System.out.println ("***authenticate.jsp encryptedUid: " + pririTiaSessionName);
		
		// get access to session names
		lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager (request);
		
		// get server url
		String serverURL = lorlelin.summit.util.ServerConfig.getServerURL();
		
		// gauss url
		String gaussURL = lorlelin.marketingSystem.beanManagers.SiteUrls.getGaussUrl (serverURL);
		
		// check if it is empty
		// empty, means using previous log in information
		if (StringFunctions.isEmpty (pririTiaSessionName))
		{
			// it is not log in
			if (sessionManager.getUserItemID() <= 0)
			{
				// Only the login URL is logged here; the navigation itself comes from the
				// "notloggedin" forward below.
				System.out.println ("***redirect Gauss login***" + gaussURL + "/miaat/miaat.do");
				System.out.println ("***failed log in, forward to login***");
				return mapping.findForward ("notloggedin");
			}
			
			// Reaching this line means the session user ID is positive. When "p1" is present, the
			// else branch decrypts it instead and writes it to the session under "UserItemID", so
			// the parameter overrides any earlier session user.
			uid = sessionManager.getUserItemID();	// get useritemID from previous
		}
		
		// use that to check
		else
		{
			// retrieve useritemID from mio net session name and decrypt it using decryption key
			uid = PropertyFile.desDecryptInt (PropertyFile.getDataFromHexString (pririTiaSessionName));
			
			// save the uid in the userItemID position
			sessionManager.setSessionInt ("UserItemID", uid);
		}
		
		// get user status
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus (uid);
		
		// not the administrator, do not allow 
		if (! status.hasAdminStatus() && ! status.hasViewAOnlyAdminStatus())
		{
			// Both admin and view-only admin pass this check; any other status ends the request
			// before any bean work.
			System.out.println ("***not admin, forward to home***");
			return mapping.findForward ("nonadmin");
		}
		
		// bean
		lorlelin.marketingSystem.c.f varMessageDeliveryInfoBean = null;
		
		
		// request contains the new bean
		if (request.getAttribute ("varMessageDeliveryInfoBean") != null)
			varMessageDeliveryInfoBean = (lorlelin.marketingSystem.c.f) request.getAttribute ("varMessageDeliveryInfoBean");
		else
			varMessageDeliveryInfoBean = new lorlelin.marketingSystem.c.f();
		
		// A bean already placed in the request under the same attribute name is reused; otherwise
		// a new one is created, and both paths go through the same initialization.
		System.out.println ("***initialised bean***");

		// bean management
		varMessageDeliveryInfoBean = this.initializeBean (varMessageDeliveryInfoBean, sessionManager);
		
		// This size is only known after initializeBean, because that is where the available member
		// list is loaded from the database.
		System.out.println ("***availabe messagemeberIDs size: " + varMessageDeliveryInfoBean.getAllAvailableMessageMemberIDs().size());
		
		// save to request bean
		request.setAttribute ("varMessageDeliveryInfoBean", varMessageDeliveryInfoBean);
		
		return mapping.findForward ("success");
	}
	
	// initialize bean
	public lorlelin.marketingSystem.c.f initializeBean (
		lorlelin.marketingSystem.c.f varMessageDeliveryInfoBean,
		lorlelin.webTop.server.webPage.SessionManager varSessionBean)
	{
		// One timestamp feeds every field below, so year, month, day, hour and minute all describe
		// the same instant.
		long currentTime = System.currentTimeMillis();
		
		// All fields are read in the "PST" zone, and the month comes from Calendar, so it is
		// zero-based.
		int currentYear = lorlelin.db.SimpleDateFunctions.getField (currentTime, "PST", Calendar.YEAR);
		int currentMonth = lorlelin.db.SimpleDateFunctions.getField (currentTime, "PST", Calendar.MONTH);
		int currentDay = lorlelin.db.SimpleDateFunctions.getField (currentTime, "PST", Calendar.DAY_OF_MONTH);
		int currentHour = lorlelin.db.SimpleDateFunctions.getField (currentTime, "PST", Calendar.HOUR_OF_DAY);
		int currentMinute = lorlelin.db.SimpleDateFunctions.getField (currentTime, "PST", Calendar.MINUTE);
		
		// bean manager, get values, if not set, init to current values
		
		int startYear = Integer.parseInt (varSessionBean.getSessionString ("startYear", "2006"));
		// Session values are kept as strings and parsed here, so a non-numeric stored value throws
		// NumberFormatException. The start defaults to day 1, 00:00 of the current month, with the
		// year fixed at 2006.
		int startMonth = Integer.parseInt (varSessionBean.getSessionString ("startMonth", String.valueOf (currentMonth + 1)));	// 1-12
		int startDay = Integer.parseInt (varSessionBean.getSessionString ("startDay", "1"));
		int startHour = Integer.parseInt (varSessionBean.getSessionString ("startHour", "0"));
		int startMin = Integer.parseInt (varSessionBean.getSessionString ("startMin", "0"));
		
		// With nothing in the session, the end defaults to the current minute: at 10:30 on day 15
		// of the third month, endMonth is 3, endDay 15, endHour 10 and endMin 30.
		int endYear = Integer.parseInt (varSessionBean.getSessionString ("endYear", String.valueOf (currentYear)));
		int endMonth = Integer.parseInt (varSessionBean.getSessionString ("endMonth", String.valueOf (currentMonth + 1)));	// 1-12
		int endDay = Integer.parseInt (varSessionBean.getSessionString ("endDay", String.valueOf (currentDay)));
		int endHour = Integer.parseInt (varSessionBean.getSessionString ("endHour", String.valueOf (currentHour)));
		int endMin = Integer.parseInt (varSessionBean.getSessionString ("endMin", String.valueOf (currentMinute)));
		
		// set values
		
		varMessageDeliveryInfoBean.setStartYear (startYear);
		// The bean keeps months as 1-12 for display; they are converted to zero-based only for the
		// millisecond calculation below.
		varMessageDeliveryInfoBean.setStartMonth (startMonth);
		varMessageDeliveryInfoBean.setStartDay (startDay);
		varMessageDeliveryInfoBean.setStartHour (startHour);
		varMessageDeliveryInfoBean.setStartMin (startMin);
		
		varMessageDeliveryInfoBean.setEndYear (endYear);
		varMessageDeliveryInfoBean.setEndMonth (endMonth);
		varMessageDeliveryInfoBean.setEndDay (endDay);
		varMessageDeliveryInfoBean.setEndHour (endHour);
		varMessageDeliveryInfoBean.setEndMin (endMin);
		
		// get time
		
		long startTime = lorlelin.db.SimpleDateFunctions.getTimeInMilliSeconds (
											"PST",
											startYear,
											startMonth - 1,	// zero-indexed month
											startDay,
											startHour,
											startMin,
											0);
		
		// The end month 3 from the example above goes in as 2. Seconds are 0, so the end time is
		// cut to the minute.
		long endTime = lorlelin.db.SimpleDateFunctions.getTimeInMilliSeconds (
											"PST",
											endYear,
											endMonth - 1,	// zero-indexed month
											endDay,
											endHour,
											endMin,
											0);
		
		// active uers within days
		int activeWithinDays = varSessionBean.getSessionInt ("activeWithinDays", 30);
		// The default is 30 days when unset, and the same value limits the database load of
		// available members below.
		varMessageDeliveryInfoBean.setActiveWithinDays (activeWithinDays);	// accessible time
		
		// With nothing stored, every "selectAll" flag is false, so nothing is preselected.
		varMessageDeliveryInfoBean.setSelectAllMessages (varSessionBean.getSessionBoolean ("selectAllMessages", false));
		
		// select all fields
		boolean selectAllFields = varSessionBean.getSessionBoolean ("selectAllFields", false);
		varMessageDeliveryInfoBean.setSelectAllFields (selectAllFields);
		
		// select all locales
		boolean selectAllLocales = varSessionBean.getSessionBoolean ("selectAllLocales", false);
		// getSelectedLocalesFromSession reads this same session key and sets it again, so the two
		// settings always agree.
		varMessageDeliveryInfoBean.setSelectAllLocales (selectAllLocales);
		
		// check boxes
		
		// get all available message members
		varMessageDeliveryInfoBean.getAllAvailableMessageMembersFromDB (activeWithinDays);
		
		// set to bean
		varMessageDeliveryInfoBean.setDeliveryStartTime (startTime);
		// The delivery window is stored in milliseconds, after the member list has been loaded.
		varMessageDeliveryInfoBean.setDeliveryEndTime (endTime);
		
		// Session objects are cast without checks, so a stored value of another type throws
		// ClassCastException here.
		varMessageDeliveryInfoBean.setSelectedMessageMemberIDs 
			((String[]) varSessionBean.getSessionObject ("selectedMessageMemberIDs"));
		
		varMessageDeliveryInfoBean.setSelectedFieldIDs 
			((ArrayList) varSessionBean.getSessionObject ("selectedFieldIDs"));
		
		// Locale flags and the selected-locale list come from the class-wide allAvailableLocales
		// vector.
		varMessageDeliveryInfoBean.setSelectedLocales 
			(getSelectedLocalesFromSession (lorlelin.marketingSystem.c.f.allAvailableLocales, varSessionBean, varMessageDeliveryInfoBean));
		
		// exclude test account clicks
		varMessageDeliveryInfoBean.setExcludeTestAccountClicks 
			(varSessionBean.getSessionBoolean ("excludeTestAccountClicks", true));
		
		// exclude employee clicks
		varMessageDeliveryInfoBean.setExcludeEmployeeClicks 
			(varSessionBean.getSessionBoolean ("excludeEmployeeClicks", true));
		
		// Defaults for both exclusion flags are true, so test-account and employee clicks are left
		// out unless the session turns them off.
		return varMessageDeliveryInfoBean;
	}
	
	// select all check box related information from current session
	public static ArrayList getSelectedFieldIDsFromSession (
		Vector allAvailableFieldIDs, 
		lorlelin.webTop.server.webPage.SessionManager varSessionBean,
		lorlelin.marketingSystem.c.f varMessageDeliveryInfoBean)
	{
		// The vector's elements must be Integer, or the cast below fails. Each ID is checked
		// against its own session key, e.g. ID 7 reads "selectFieldID7"; if that is true, 7 is
		// added to the list and setSelectFieldID7(true) is called.
		ArrayList selectedItems = new ArrayList();
		
		int fieldID = -1;
		boolean selectEachField = false;
		
		// select field ID
		for (int i = 0; i < allAvailableFieldIDs.size(); i++)
		{
			// The ID is unboxed only to pick the switch case; the list keeps the original Integer
			// object.
			fieldID = ((Integer) allAvailableFieldIDs.get (i)).intValue();
			
			// get foot print after one page refresh
			selectEachField = varSessionBean.getSessionBoolean ("selectFieldID" + 
																	allAvailableFieldIDs.get (i).toString(), 
																false);
			
			// store select field ID to temp array
			if (selectEachField == true)
				selectedItems.add (allAvailableFieldIDs.get (i));	
			
			// set bean value
			switch (fieldID)
			{
				// Each case passes the same per-field boolean the list decision used. IDs without
				// a case change only the returned list and leave the bean's flags as they were.
				case 4:
					varMessageDeliveryInfoBean.setSelectFieldID4 (selectEachField);
					break;
				case 5:
					varMessageDeliveryInfoBean.setSelectFieldID5 (selectEachField);
					break;
				case 6:
					varMessageDeliveryInfoBean.setSelectFieldID6 (selectEachField);
					break;
				case 7:
					varMessageDeliveryInfoBean.setSelectFieldID7 (selectEachField);
					break;
				case 8:
					varMessageDeliveryInfoBean.setSelectFieldID8 (selectEachField);
					break;
				case 9:
					varMessageDeliveryInfoBean.setSelectFieldID9 (selectEachField);
					break;
				case 10:
					varMessageDeliveryInfoBean.setSelectFieldID10 (selectEachField);
					break;
				case 11:
					varMessageDeliveryInfoBean.setSelectFieldID11 (selectEachField);
					break;						
				case 12:
					varMessageDeliveryInfoBean.setSelectFieldID12 (selectEachField);
					break;					
				case 13:
					varMessageDeliveryInfoBean.setSelectFieldID13 (selectEachField);
					break;					
				case 14:
					varMessageDeliveryInfoBean.setSelectFieldID14 (selectEachField);
					break;					
				case 16:
					varMessageDeliveryInfoBean.setSelectFieldID15 (selectEachField);
					break;
			}
		}
		
		return selectedItems;
	}
	
	// select all check box related information from current session
	public static ArrayList getSelectedLocalesFromSession (
		Vector allAvailableLocales, 
		lorlelin.webTop.server.webPage.SessionManager varSessionBean,
		lorlelin.marketingSystem.c.f varMessageDeliveryInfoBean)
	{
		// Locale flags are looked up by upper-cased session key, e.g. "selectLocale" plus the
		// upper-cased locale, while the switch index comes from the lower-cased name's position in
		// allLocalesIgnoreCase.
		ArrayList selectedItems = new ArrayList();
		
		int localeIndex = -1;	
		boolean selectEachLocale = false;
			
		// When select-all is on, every locale goes into the list, but each per-locale flag still
		// follows its own session key.
		boolean selectAllLocales = varSessionBean.getSessionBoolean ("selectAllLocales", false);
		
		// retrieve footprint from one page refresh - check boxes
		varMessageDeliveryInfoBean.setSelectAllLocales (selectAllLocales);
		
		// select locales
		for (int i = 0; i < allAvailableLocales.size(); i++)
		{
			// indexOf gives -1 when the lower-cased name is absent. That, like index 0, falls to
			// the default case.
			localeIndex = lorlelin.marketingSystem.c.f.allLocalesIgnoreCase.indexOf (((String) allAvailableLocales.get (i)).toLowerCase());
			
			// get foot print after one page refresh
			selectEachLocale = varSessionBean.getSessionBoolean ("selectLocale" + 
																	((String) allAvailableLocales.get (i)).toUpperCase(), 
																false);
			
			// store select locales to temp array
			if (selectAllLocales == true)
				selectedItems.add (allAvailableLocales.get (i));
			else if (selectEachLocale == true)
				selectedItems.add (allAvailableLocales.get (i));
				
			// set bean value, anything unknown counts as EN
			switch (localeIndex)
			{
				// Indexes 1 to 9 each set one locale flag, so a given locale's flag depends on its
				// position in allLocalesIgnoreCase.
				case 1:
					varMessageDeliveryInfoBean.setSelectLocaleDE (selectEachLocale);
					break;
				case 2:
					varMessageDeliveryInfoBean.setSelectLocaleFR (selectEachLocale);
					break;
				case 3:
					varMessageDeliveryInfoBean.setSelectLocaleIT (selectEachLocale);
					break;
				case 4:
					varMessageDeliveryInfoBean.setSelectLocaleES (selectEachLocale);
					break;
				case 5:
					varMessageDeliveryInfoBean.setSelectLocaleZH_CN (selectEachLocale);
					break;
				case 6:
					varMessageDeliveryInfoBean.setSelectLocaleZH_HK (selectEachLocale);
					break;
				case 7:
					varMessageDeliveryInfoBean.setSelectLocaleZH_TW (selectEachLocale);
					break;
				case 8:
					varMessageDeliveryInfoBean.setSelectLocaleJA (selectEachLocale);
					break;
				case 9:
					varMessageDeliveryInfoBean.setSelectLocaleKO (selectEachLocale);
					break;
				// Both unmatched locales and index 0 write the EN flag, so a later locale in the
				// loop can overwrite an earlier one's value.
				default:
					varMessageDeliveryInfoBean.setSelectLocaleEN (selectEachLocale);
					break;
			}
		}
		
		// The list keeps the order of allAvailableLocales.
		return selectedItems;
	}
}
