/*
 * Validates and holds a start/end date-time range and the download and request types chosen for a
 * public tracking report, as a Struts validator form. validate reads the date parts again as raw
 * request strings and puts the start parts into the session. It parses all ten parts and turns
 * each end of the range into milliseconds in the PST zone. Next it loads the distinct download and
 * request types from the database through setPublicDownloads and setTrackedSites, and passes them
 * to SubmitPublicTrackingAction to learn which ones the request selected. The selected-type
 * getters return lists kept in the session through SessionManager.
 */
package lorlelin.marketingSystem.c;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.a.SubmitPublicTrackingAction;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;

/**
 * validate works from the raw parameter strings rather than the int fields, so it can tell an
 * empty part from a real zero.
 */
public class w extends ValidatorForm {

    /**
     * setTrackedSites concatenates this into its SQL as the literal 72787, so it selects only
     * userrequest rows with that useritemid.
     */
    public static final int DOWNLOAD_MASTER_USERITEMID = 72787;

    private int startDay;
    /**
     * Month is 1-based here: validate passes the month minus one to SimpleDateFunctions, so 3
     * becomes 2.
     */
    private int startMonth;
    private int startYear;
    private int startHour;
    private int startMin;

    private int endDay;
    private int endMonth;
    private int endYear;
    private int endHour;
    private int endMin;

    /**
     * Stays null until setPublicDownloads runs; each call replaces it with a new list.
     */
    private Vector publicDownloads;
    /**
     * Stays null until setTrackedSites runs, which replaces it on each call.
     */
    private Vector trackedSites;

    /**
     * Holds either a copy made by setSelectedDownloadTypes or the session list returned by
     * getSelectedDownloadTypes.
     */
    private Vector selectedDownloadTypes;
    private Vector selectedRequestTypes;

    /**
     * Maps type codes to display labels. Keys starting with MIONETPUBLIC share the prefix that
     * setPublicDownloads filters on. A code with no entry gets null from get.
     */
    public static Hashtable DISPLAYNAME_LOOKUP = new Hashtable();
    static {
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC", "PririTia A1 download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_AG", "PririTia Google download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_AD", "PririTia Download.com download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_APW", "PririTia APW download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_SMC", "PririTia SMC download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_AHCC", "PririTia AHCC download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_AHCR", "PririTia AHCR download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_AWDNAS", "PririTia AWDNAS download initiated");
        DISPLAYNAME_LOOKUP.put("MIONETPUBLIC_AWDMBO", "PririTia AWDMBOFFICE download initiated");
        
        // Completion codes have their own labels, apart from the initiated codes above.
        DISPLAYNAME_LOOKUP.put("DOWNLOAD_COMPLETED", "PririTia A1 download completed");
        DISPLAYNAME_LOOKUP.put("DOWNLOAD_COMPLETED_AG", "PririTia Google download completed");
        DISPLAYNAME_LOOKUP.put("DOWNLOAD_COMPLETED_APW", "PririTia APW download completed");
        DISPLAYNAME_LOOKUP.put("DOWNLOAD_COMPLETED_SMC", "PririTia SMC download completed");
        
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_1", "VIEW TUTORIAL 1");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_2", "VIEW TUTORIAL 2");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_3", "VIEW TUTORIAL 3");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_4", "VIEW TUTORIAL 4");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_5", "VIEW TUTORIAL 5");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_6", "VIEW TUTORIAL 6");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_7", "VIEW TUTORIAL 7");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_8", "VIEW TUTORIAL 8");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_9", "VIEW TUTORIAL 9");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_10", "VIEW TUTORIAL 10");
        // Keys ending in c give the same tutorial number with the label From Client.
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_1c", "VIEW TUTORIAL 1 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_2c", "VIEW TUTORIAL 2 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_3c", "VIEW TUTORIAL 3 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_4c", "VIEW TUTORIAL 4 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_5c", "VIEW TUTORIAL 5 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_6c", "VIEW TUTORIAL 6 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_7c", "VIEW TUTORIAL 7 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_8c", "VIEW TUTORIAL 8 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_9c", "VIEW TUTORIAL 9 From Client");
        DISPLAYNAME_LOOKUP.put("VIEW_TUTORIAL_10c", "VIEW TUTORIAL 10 From Client");
        
    }


    /**
     * 
     * Day of month, 1 - 31.
     * 
     */
    public int getStartDay() {
        return startDay;
    }

    /**
     * 
     * Day of month, 1 - 31.
     * 
     */
    public void setStartDay(int day) {
        this.startDay = day;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int month) {
        this.startMonth = month;
    }
    
    
    /**
     * Hours 0, 1, 2, ..., 23 
     * 
     */
     public int getStartHour() {
     	return startHour;
     }

     /**
      * Hours 0, 1, 2, ..., 23 
      * 
      */
     public void setStartHour(int hour) {
     	this.startHour = hour;
     }
     
     /**
      * Minutes 0-59 
      * 
      */
      public int getStartMin() {
      	return startMin;
      }

      /**
      * Minutes 0-59 
      * 
      */
      public void setStartMin(int min) {
      	this.startMin = min;
      }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int year) {
        this.startYear = year;
    }

    /**
     * Day of month, 1 - 31.
     * 
     */
    public int getEndDay() {
        return endDay;
    }

    /**
     * Day of month, 1 - 31.
     * 
     */
    public void setEndDay(int day) {
        this.endDay = day;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(int month) {
        this.endMonth = month;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setEndYear(int year) {
        this.endYear = year;
    }
    
    /**
     * 
     * Hour of day, 0 - 23.
     * 
     */
    public int getEndHour() {
    	return endHour;
    }

    /**
     * 
     * Hour of day, 0 - 23.
     * 
     */
    public void setEndHour(int hour) {
    	this.endHour = hour;
    }

    /**
     * 
     * Minutes 0 -59
     * 
     */
    public int getEndMin() {
    	return endMin;
    }

    /**
     * 
     * Minutes 0 -59
     * 
     */
    public void setEndMin(int min) {
    	this.endMin = min;
    }

    /**
     * 
     * Returns a list of all unique download types initiated by the public.
     * 
     */
    public Vector getPublicDownloads() {
        return publicDownloads;
    }

    /**
     * Creates a new empty list before querying, so a failed query leaves an empty list rather than
     * the previous one or null.
     */
    public void setPublicDownloads(){
        
        // declare and initialize local variables
        publicDownloads = new Vector();
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // get the database connection
            con = ConnectionPools.getConnectionSlave();
            
            // LIKE with a trailing % matches every code that begins with the prefix, and DISTINCT
            // removes repeats. With no ORDER BY, the row order is not fixed.
            String sql = "select distinct downloadtype from userdownloadlog where downloadtype like 'MIONETPUBLIC%'";

            ps = con.prepareStatement(sql);

            rs = ps.executeQuery();

            while(rs != null && rs.next()) {

                publicDownloads.add(rs.getString(1));

            }

            // Resources are closed here only on the success path. Any Throwable, including one
            // thrown while closing, is printed and the three resources go to closeAndCatch.
            // Nothing is rethrown, so the list keeps whatever rows were added before the failure.
            rs.close();
            ps.close();
            ConnectionPools.closeConnection(con);

        }
        catch(Throwable t) { t.printStackTrace(); ConnectionPools.closeAndCatch(rs, ps, con); }
    }
    
    public Vector getTrackedSites() {
        return trackedSites;
    }
    
    /**
     * Follows the same pattern as setPublicDownloads: the list is reset first, then filled from a
     * slave connection, and failures are printed rather than thrown.
     */
    public void setTrackedSites(){
        
        // declare and initialize local variables
        trackedSites = new Vector();
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // get the database connection
            con = ConnectionPools.getConnectionSlave();
            
            String sql = "select distinct requesttype from userrequest where useritemid=" + DOWNLOAD_MASTER_USERITEMID;

            ps = con.prepareStatement(sql);

            rs = ps.executeQuery();

            while(rs != null && rs.next()) {

                trackedSites.add(rs.getString(1));

            }

            rs.close();
            ps.close();
            ConnectionPools.closeConnection(con);

        }
        catch(Throwable t) { t.printStackTrace(); ConnectionPools.closeAndCatch(rs, ps, con); }
    }
    
    /**
     * Returns the session list stored under selectedDownloadTypes and caches it in the field, or
     * returns null when the session has none. A null mgr throws NullPointerException.
     */
    public Vector getSelectedDownloadTypes(SessionManager mgr) {
        if (mgr.getSessionObject("selectedDownloadTypes") != null) {
            selectedDownloadTypes = (Vector)mgr.getSessionObject("selectedDownloadTypes");
            return selectedDownloadTypes;
        }    
        return null;
    }

    /**
     * Copies element by element, so later changes to the argument do not reach this form. A null
     * argument throws NullPointerException at size().
     */
    public void setSelectedDownloadTypes(Vector selectedTypes) {
        selectedDownloadTypes = new Vector ();
        for (int i = 0; i < selectedTypes.size(); i++) {
            selectedDownloadTypes.add(selectedTypes.get(i));
        }
    }
    
    /**
     * Returns the session list under selectedRequestTypes, or null when that attribute is absent.
     */
    public Vector getSelectedRequestTypes(SessionManager mgr) {
        if (mgr.getSessionObject("selectedRequestTypes") != null) {
            selectedDownloadTypes = (Vector)mgr.getSessionObject("selectedRequestTypes");
            return selectedDownloadTypes;
        }    
        return null;
    }

    /**
     * Makes an element-wise copy, like setSelectedDownloadTypes.
     */
    public void setSelectedRequestTypes(Vector selectedTypes) {
        selectedRequestTypes = new Vector ();
        for (int i = 0; i < selectedTypes.size(); i++) {
            selectedRequestTypes.add(selectedTypes.get(i));
        }
    }    
    
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
    	// Starts from the errors the configured validator rules produce, and adds this form's own
    	// checks to them.
    	ActionErrors errors = super.validate(mapping, request);
    	
    	// A missing parameter becomes the empty string, which the emptiness test below treats the
    	// same as a blank field.
    	String startDay = RequestParams.getParameterString("startDay", "", request);
    	String startMonth = RequestParams.getParameterString("startMonth", "", request);
    	String startYear = RequestParams.getParameterString("startYear", "", request);
    	String startHour = RequestParams.getParameterString("startHour", "", request);
    	String startMin = RequestParams.getParameterString("startMin", "", request);    	
    	String endDay = RequestParams.getParameterString("endDay", "", request);
    	String endMonth = RequestParams.getParameterString("endMonth", "", request);
    	String endYear = RequestParams.getParameterString("endYear", "", request);
    	String endHour = RequestParams.getParameterString("endHour", "", request);
    	String endMin = RequestParams.getParameterString("endMin", "", request);    	
    	
    	// Saving the dates in the session so that the jsp page can display
    	// the selected dates even if the form is invalid.
        SessionManager mgr = new SessionManager(request);
        mgr.setSessionString("startDay", startDay);
        mgr.setSessionString("startMonth", startMonth);
        mgr.setSessionString("startYear", startYear);
        mgr.setSessionString("startHour", startHour);
        mgr.setSessionString("startMin", startMin);
        mgr.setSessionString("startDay", startDay);
        mgr.setSessionString("startDay", startDay);
        mgr.setSessionString("startDay", startDay);
  	    mgr.setSessionString("startMin", startMin);  	    
    	
    	// Only check the date range when all date parts are present.
    	if (StringFunctions.isEmpty(startDay) ||
    		StringFunctions.isEmpty(startMonth) ||
    		StringFunctions.isEmpty(startYear) ||
    		StringFunctions.isEmpty(endDay) ||
    		StringFunctions.isEmpty(endMonth) ||
    		StringFunctions.isEmpty(endYear)) {
    		
    		// If any of the six day, month or year parts is blank, only the validator's errors are
    		// returned. The range, past-date and selection checks are skipped.
    		return errors;
    	}
    	
    	// Only the day, month and year parts are checked for emptiness. An empty hour or minute,
    	// or any part that is not a number, adds a form error.
    	int startDayInt, startMonthInt, startYearInt, startHourInt, startMinInt;
    	int endDayInt, endMonthInt, endYearInt, endHourInt, endMinInt;
    	try {
    	startDayInt = Integer.parseInt(startDay);
    	startMonthInt = Integer.parseInt(startMonth);
    	startYearInt = Integer.parseInt(startYear);
    	startHourInt = Integer.parseInt(startHour);
    	startMinInt = Integer.parseInt(startMin);
    	
    	endDayInt = Integer.parseInt(endDay);
    	endMonthInt = Integer.parseInt(endMonth);
    	endYearInt = Integer.parseInt(endYear);
    	endHourInt = Integer.parseInt(endHour);
    	endMinInt = Integer.parseInt(endMin);
    	} catch (NumberFormatException e) {
    		// One error covers any part that fails to parse, and the method returns before any
    		// date is compared.
    		errors.add("datePartNotNumber", new ActionMessage("errors.integer", "Date"));
    		return errors;
    	}
    	
    	// Reading the clock once makes both past-date checks compare against the same instant.
    	long now = System.currentTimeMillis();
    	
    	
    	
    	// Seconds are fixed at 0 and both ends use the PST zone. For example, day 5, month "12",
    	// year 2000, 13:30 is passed as month 11 at 13:30:00.
    	long startDateLong = SimpleDateFunctions.getTimeInMilliSeconds("PST", startYearInt, startMonthInt-1, startDayInt, startHourInt, startMinInt, 0);
    	long endDateLong = SimpleDateFunctions.getTimeInMilliSeconds("PST", endYearInt, endMonthInt-1, endDayInt, endHourInt, endMinInt, 0);
    	    	
    	// The test is strict, so a start equal to the end is allowed.
    	if (startDateLong > endDateLong) {
    		errors.add("startDGreaterThanEndD", new ActionMessage("psTracking.startDGreaterThanEndD"));
    		System.out.println("***startDGreaterThanEndD error***");
    	}
    	
    	// These checks do not return early, so one request can collect all three date errors.
    	if (startDateLong > now) {
    		errors.add("startDMustBePastD", new ActionMessage("psTracking.startDMustBePastD"));
    		System.out.println("***startDMustBePastD error***");
    	}
    	 
    	if (endDateLong > now) {
    		errors.add("endDMustBePastD", new ActionMessage("psTracking.endDMustBePastD"));
    		System.out.println("***endDMustBePastD error***");
    	}
    	
    	// Each validation that gets this far runs both database queries again to build the lists
    	// the selection lookup checks against.
    	setPublicDownloads();
    	Vector publicDownloads = getPublicDownloads();
    	setTrackedSites();
    	Vector trackedSites = getTrackedSites();

    	// The error is added only when neither list has a selection. Since size() is never
    	// negative, <= 0 works the same as == 0.
    	if (SubmitPublicTrackingAction.getSelectedDownloadTypesFromRequest(publicDownloads, request).size() <= 0 &&
    		SubmitPublicTrackingAction.getSelectedRequestTypesFromRequest(trackedSites, request).size() == 0) {
    		
    		errors.add("noItemSelected", new ActionMessage("psTracking.noItemSelected"));
    		System.out.println("***noItemSelected error***");

    	}	
    	
    	// Returns the validator errors together with any date and selection errors added above.
    	return errors;
    }
}
