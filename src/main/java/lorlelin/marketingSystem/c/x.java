/*
 * A Struts form bean for a two-range search. It carries two start/end date ranges, each split into
 * day, month, year, hour and minute, plus search-type and display options. The constructor runs
 * four read queries through ConnectionPools.getConnectionSlave to fill the alliance,
 * connection-server, generation and locale choice lists. The alliance query also replaces the
 * static alliance-name map that every instance shares. Billing statuses are not queried: their
 * codes and labels are fixed in a static map, and a matching list is built on first request.
 * validate reads the raw request parameters, checks range 1 whenever its day, month and year
 * fields are all filled, and checks range 2 and the second search type only for the StartSearch2
 * action.
 */
package lorlelin.marketingSystem.c;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;

/**
 * Because this extends ValidatorForm, validate starts from the errors that super.validate returns
 * and only adds to them.
 */
public class x extends ValidatorForm
{
	public static final int DISPLAY_COUNT = 1;
	public static final int DISPLAY_USER_INFO = 2;
	public static final int EXPORT_TO_CSV = 3;
	
	public static final int SIGNUP_DATE_TYPE = 1;
	public static final int TRIAL_EXPIRATION_DATE_TYPE = 2;
	public static final int SUBSCRIPTION_DATE_TYPE = 3;
	public static final int CANCELLATION_EFFECTIVE_DATE_TYPE = 4;
	public static final int PAYMENT_TRANSACTION_DATE_TYPE = 5;
	public static final int SIGN_UP_FROM_WEB_DATE_TYPE = 6;
	public static final int PRIRITIA_CLIENT_LOGIN_DATE_TYPE = 7;
	public static final int PRIRITIA_WEB_LOGIN_DATE_TYPE = 8;
	public static final int VISIT_MY_ACCCOUNT_DATE_TYPE = 9;
	public static final int REGISTER_NODE_DATE_TYPE = 10;
	
	/**
	 * Range 1 parts as Struts populates them from the form. validate reads the request strings
	 * instead of these fields, which keeps an empty part distinct from 0.
	 */
	private int dateRange1Type;
	private int startDay1;
	private int startMonth1;
	private int startYear1;
	private int startHour1;
	private int startMin1;
	private int endDay1;
	private int endMonth1;
	private int endYear1;
	private int endHour1;
	private int endMin1;
	
	private int dateRange2Type;
	private int startDay2;
	private int startMonth2;
	private int startYear2;
	private int startHour2;
	private int startMin2;	
	private int endDay2;
	private int endMonth2;
	private int endYear2;
	private int endHour2;
	private int endMin2;
	
	private int searchButton1Type;
	private int searchButton2Type;
	private int displayCountsFrequency;
	private String action;
	private boolean displayDistinctUsers;
	
	/**
	 * Alliance ids as strings, in query row order. Their company names are kept in the static map
	 * below, keyed by the same id strings.
	 */
	private Vector allAvailableAllianceIDs;
	/**
	 * Static, so one map serves every instance. Each run of setAllAvailableAllianceIDs replaces it
	 * as a whole, and a form built later changes what earlier forms read.
	 */
	private static HashMap allianceNameLookUp;
	
	private Vector allAvailableConnectionServers;
	private Vector allAvailableGenerations;
	private Vector allAvailableLocales;
	
	private Vector allAvailableBillingStatuses;
	/**
	 * Keys are decimal strings, so String.valueOf(64) gives "64" and a lookup must use that string
	 * form, not an Integer. The map is public, static and mutable, so a change by any caller is
	 * seen by every form.
	 */
	public static HashMap billingStatusLookUp = new HashMap();
	static
	{
		billingStatusLookUp.put(String.valueOf(2), "Trial 30");
		billingStatusLookUp.put(String.valueOf(4096), "Trial 45");
		billingStatusLookUp.put(String.valueOf(8192), "Trial 60");
		billingStatusLookUp.put(String.valueOf(16384), "Trial 90");
		billingStatusLookUp.put(String.valueOf(524288), "Trial 365");
		billingStatusLookUp.put(String.valueOf(64), "Active");
		billingStatusLookUp.put(String.valueOf(32), "Limited");
		billingStatusLookUp.put(String.valueOf(256), "VIP");
		billingStatusLookUp.put(String.valueOf(128), "Lifetime");
		billingStatusLookUp.put(String.valueOf(4), "PririTia Employee");
	}

	/**
	 * Each construction takes four pooled connections in turn and runs four queries. A failing
	 * query is printed and leaves its list empty or partial instead of failing construction.
	 * Billing statuses are not loaded here.
	 */
	public x()
	{
		super();
		this.setAllAvailableAllianceIDs();
		this.setAllAvailableConnectionServers();
		this.setAllAvailableGenerations();
		this.setAllAvailableLocales();
	}
	
	public int getDateRange1Type() {
		return dateRange1Type;
	}
	public void setDateRange1Type(int dateRange1Type) {
		this.dateRange1Type = dateRange1Type;
	}
	public int getStartDay1() {
		return startDay1;
	}
	public void setStartDay1(int startDay1) {
		this.startDay1 = startDay1;
	}
	public int getStartMonth1() {
		return startMonth1;
	}
	public void setStartMonth1(int startMonth1) {
		this.startMonth1 = startMonth1;
	}
	public int getStartYear1() {
		return startYear1;
	}
	public void setStartYear1(int startYear1) {
		this.startYear1 = startYear1;
	}
	public int getStartHour1() {
		return startHour1;
	}
	public void setStartHour1(int startHour1) {
		this.startHour1 = startHour1;
	}
	public int getStartMin1() {
		return startMin1;
	}
	public void setStartMin1(int startMin1) {
		this.startMin1 = startMin1;
	}
	public int getEndDay1() {
		return endDay1;
	}
	public void setEndDay1(int endDay1) {
		this.endDay1 = endDay1;
	}
	public int getEndMonth1() {
		return endMonth1;
	}
	public void setEndMonth1(int endMonth1) {
		this.endMonth1 = endMonth1;
	}
	public int getEndYear1() {
		return endYear1;
	}
	public void setEndYear1(int endYear1) {
		this.endYear1 = endYear1;
	}
	public int getEndHour1() {
		return endHour1;
	}
	public void setEndHour1(int endHour1) {
		this.endHour1 = endHour1;
	}
	public int getEndMin1() {
		return endMin1;
	}
	public void setEndMin1(int endMin1) {
		this.endMin1 = endMin1;
	}
	public int getDateRange2Type() {
		return dateRange2Type;
	}
	public void setDateRange2Type(int dateRange2Type) {
		this.dateRange2Type = dateRange2Type;
	}
	public int getStartDay2() {
		return startDay2;
	}
	public void setStartDay2(int startDay2) {
		this.startDay2 = startDay2;
	}
	public int getStartMonth2() {
		return startMonth2;
	}
	public void setStartMonth2(int startMonth2) {
		this.startMonth2 = startMonth2;
	}
	public int getStartYear2() {
		return startYear2;
	}
	public void setStartYear2(int startYear2) {
		this.startYear2 = startYear2;
	}
	public int getStartHour2() {
		return startHour2;
	}
	public void setStartHour2(int startHour2) {
		this.startHour2 = startHour2;
	}
	public int getStartMin2() {
		return startMin2;
	}
	public void setStartMin2(int startMin2) {
		this.startMin2 = startMin2;
	}
	public int getEndDay2() {
		return endDay2;
	}
	public void setEndDay2(int endDay2) {
		this.endDay2 = endDay2;
	}
	public int getEndMonth2() {
		return endMonth2;
	}
	public void setEndMonth2(int endMonth2) {
		this.endMonth2 = endMonth2;
	}
	public int getEndYear2() {
		return endYear2;
	}
	public void setEndYear2(int endYear2) {
		this.endYear2 = endYear2;
	}
	public int getEndHour2() {
		return endHour2;
	}
	public void setEndHour2(int endHour2) {
		this.endHour2 = endHour2;
	}
	public int getEndMin2() {
		return endMin2;
	}
	public void setEndMin2(int endMin2) {
		this.endMin2 = endMin2;
	}
	public int getSearchButton1Type() {
		return searchButton1Type;
	}
	public void setSearchButton1Type(int searchButton1Type) {
		this.searchButton1Type = searchButton1Type;
	}
	public int getSearchButton2Type() {
		return searchButton2Type;
	}
	public void setSearchButton2Type(int searchButton2Type) {
		this.searchButton2Type = searchButton2Type;
	}
	public boolean getDisplayDistinctUsers() {
		return displayDistinctUsers;
	}
	public void setDisplayDistinctUsers(boolean displayDistinctUsers) {
		this.displayDistinctUsers = displayDistinctUsers;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	/**
	 * The alliance vector is assigned before its query runs, so after a failed load it is empty
	 * rather than null. This getter therefore does not retry a failed load on a constructed form.
	 */
	public Vector getAllAvailableAllianceIDs() 
	{
		if (allAvailableAllianceIDs == null)
		{
			this.setAllAvailableAllianceIDs();
		}
		return allAvailableAllianceIDs;
	}
	public void setAllAvailableAllianceIDs() 
	{
		//First query all the alliance ID's
		this.allAvailableAllianceIDs = new Vector();
		// Built locally and assigned to the static field only after the loop, so the shared map is
		// replaced in one step. On a query failure the rows read so far are still published.
		HashMap allianceIDLookUp = new HashMap();
		
		Connection con = null;
		String sql = "select allianceid, companyname from alliance";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			con = ConnectionPools.getConnectionSlave();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			// Each row adds its id to the list and maps that id to its company name. A duplicate
			// id therefore appears twice in the list but keeps only its last name in the map.
			while( rs != null && rs.next())
			{
				this.allAvailableAllianceIDs.add(rs.getString(1));
				allianceIDLookUp.put(rs.getString(1), rs.getString(2));
			}
			// Closing is repeated in the catch instead of a finally block, so both paths must keep
			// their own close call when this method is changed.
			ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	    catch (Throwable t) 
	    {
	      t.printStackTrace();
	      ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	    // Runs on both the success and the failure path, replacing the map shared by all instances
	    // with whatever rows were read.
	    x.setAllianceNameLookUp(allianceIDLookUp);
	}
	public static HashMap getAllianceNameLookUp() {
		return allianceNameLookUp;
	}
	/**
	 * Replaces the shared reference outright. Forms holding the old map from getAllianceNameLookUp
	 * keep reading the old one.
	 */
	public static void setAllianceNameLookUp(HashMap allianceNameLookUp) {
		x.allianceNameLookUp = allianceNameLookUp;
	}
	/**
	 * Unlike the queried lists, this one is not built by the constructor, so the first call here
	 * fills it.
	 */
	public Vector getAllAvailableBillingStatuses() 
	{
		if (this.allAvailableBillingStatuses == null)
		{
			this.setAllAvailableBillingStatuses();
		}
		return allAvailableBillingStatuses;
	}
	public void setAllAvailableBillingStatuses() 
	{
		// Holds the same ten codes as the keys put into billingStatusLookUp, in the order of the
		// static block. This list fixes display order, while the HashMap has none, so a new status
		// must be added in both places.
		this.allAvailableBillingStatuses = new Vector();
		this.allAvailableBillingStatuses.add(String.valueOf(2));
		this.allAvailableBillingStatuses.add(String.valueOf(4096));
		this.allAvailableBillingStatuses.add(String.valueOf(8192));
		this.allAvailableBillingStatuses.add(String.valueOf(16384));
		this.allAvailableBillingStatuses.add(String.valueOf(524288));
		this.allAvailableBillingStatuses.add(String.valueOf(64));
		this.allAvailableBillingStatuses.add(String.valueOf(32));
		this.allAvailableBillingStatuses.add(String.valueOf(256));
		this.allAvailableBillingStatuses.add(String.valueOf(128));
		this.allAvailableBillingStatuses.add(String.valueOf(4));
	}
	public static HashMap getBillingStatusLookUp() {
		return billingStatusLookUp;
	}
	/**
	 * As with alliances, the constructor has already assigned this vector, so a failed load is not
	 * retried by this getter.
	 */
	public Vector getAllAvailableConnectionServers() 
	{
		if (this.allAvailableConnectionServers == null)
		{
			setAllAvailableConnectionServers();
		}
		return allAvailableConnectionServers;
	}
	public void setAllAvailableConnectionServers() 
	{
		this.allAvailableConnectionServers = new Vector();
		Connection con = null;
		String sql = "select name from connectionserver";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			con = ConnectionPools.getConnectionSlave();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			// For example, a name "alpha.srv" is stored as "alpha". A name without ".s" makes
			// indexOf return -1 and substring throw. The catch then prints the trace and keeps
			// only the names read before that row.
			while( rs != null && rs.next())
			{
				//Keep only the part of the name before ".s"
				this.allAvailableConnectionServers.add(rs.getString(1).substring(0, rs.getString(1).indexOf(".s")));
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	    catch (Throwable t) 
	    {
	      t.printStackTrace();
	      ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	}
	/**
	 * Returns the field as the constructor left it, with no null check or reload, unlike the other
	 * list getters.
	 */
	public Vector getAllAvailableLocales() 
	{
		return this.allAvailableLocales;
	}
	public void setAllAvailableLocales() 
	{
		this.allAvailableLocales = new Vector();
		Connection con = null;
		// distinct yields each locale once. A NULL locale is added as null, because getString
		// returns null for SQL NULL.
		String sql = "select distinct(locale) from useritem";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			con = ConnectionPools.getConnectionSlave();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while( rs != null && rs.next())
			{
				this.allAvailableLocales.add(rs.getString(1));
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	    catch (Throwable t) 
	    {
	      t.printStackTrace();
	      ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	}
	public Vector getAllAvailableGenerations() 
	{
		if (this.allAvailableGenerations == null)
		{
			setAllAvailableGenerations();
		}
		return allAvailableGenerations;
	}
	public void setAllAvailableGenerations() 
	{
		this.allAvailableGenerations = new Vector();
		Connection con = null;
		String sql = "select distinct(generation) from userreferralinfo";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			con = ConnectionPools.getConnectionSlave();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while( rs != null && rs.next())
			{
				// getInt returns 0 for SQL NULL, so a NULL generation is listed as Integer 0, next
				// to any real 0.
				this.allAvailableGenerations.add(new Integer(rs.getInt(1)));
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	    catch (Throwable t) 
	    {
	      t.printStackTrace();
	      ConnectionPools.closeAndCatch(rs, ps, con);
	    } 
	}
	public int getDisplayCountsFrequency() {
		return displayCountsFrequency;
	}
	public void setDisplayCountsFrequency(int displayCountsFrequency) {
		this.displayCountsFrequency = displayCountsFrequency;
	}
	/**
	 * Parses one date part. A non-numeric or empty value returns 0 and adds the
	 * "datePartNotNumber" message only if that property has none yet, so ten bad parts still give
	 * one message. For example, "ab" returns 0 with one error.
	 */
	private static int parseDatePart(String value, ActionErrors errors)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			if (errors.size("datePartNotNumber") == 0)
			{
				errors.add("datePartNotNumber", new ActionMessage("errors.integer", "Date"));
			}
			return 0;
		}
	}
	/**
	 * Runs after Struts populates the bean. It reads the request itself, validates range 1 for
	 * every action, and validates range 2 only under StartSearch2.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors errors = super.validate(mapping, request);
		// All twenty parts default to "" when absent, which is what the emptiness tests below rely
		// on.
		String startDay1 = RequestParams.getParameterString("startDay1", "", request);
		String startMonth1 = RequestParams.getParameterString("startMonth1", "", request);
		String startYear1 = RequestParams.getParameterString("startYear1", "", request);
		String startHour1 = RequestParams.getParameterString("startHour1", "", request);
		String startMin1 = RequestParams.getParameterString("startMin1", "", request);
		String endDay1 = RequestParams.getParameterString("endDay1", "", request);
		String endMonth1 = RequestParams.getParameterString("endMonth1", "", request);
		String endYear1 = RequestParams.getParameterString("endYear1", "", request);
		String endHour1 = RequestParams.getParameterString("endHour1", "", request);
		String endMin1 = RequestParams.getParameterString("endMin1", "", request);
		
		String startDay2 = RequestParams.getParameterString("startDay2", "", request);
		String startMonth2 = RequestParams.getParameterString("startMonth2", "", request);
		String startYear2 = RequestParams.getParameterString("startYear2", "", request);
		String startHour2 = RequestParams.getParameterString("startHour2", "", request);
		String startMin2 = RequestParams.getParameterString("startMin2", "", request);
		String endDay2 = RequestParams.getParameterString("endDay2", "", request);
		String endMonth2 = RequestParams.getParameterString("endMonth2", "", request);
		String endYear2 = RequestParams.getParameterString("endYear2", "", request);
		String endHour2 = RequestParams.getParameterString("endHour2", "", request);
		String endMin2 = RequestParams.getParameterString("endMin2", "", request);
		// The request name here is "searchButtonType2", not the field name. The default passed is
		// -1, and the StartSearch2 branch treats -1 as no selection.
		int searchButton2Type = RequestParams.getParameterInt("searchButtonType2", -1, request);
		
		// With no "submit" parameter the action is taken as "StartSearch1", so only the range 1
		// rules apply.
		String action = RequestParams.getParameterString("submit", "StartSearch1", request);
		boolean displayTrackingTimestamp = RequestParams.getParameterBoolean("displayTrackingTimestamp", false, request);
		boolean displayTrackingType = RequestParams.getParameterBoolean("displayTrackingType", false, request);
		
		// Taken once, so every "must be in the past" check compares against the same instant.
		long now = System.currentTimeMillis();
		
		// Only day, month and year are tested for emptiness. An empty or non-numeric part adds a
		// form error.
		if (!StringFunctions.isEmpty(startDay1) && !StringFunctions.isEmpty(startMonth1) && !StringFunctions.isEmpty(startYear1) &&
				!StringFunctions.isEmpty(endDay1) && !StringFunctions.isEmpty(endMonth1) && !StringFunctions.isEmpty(endYear1))
		{
			int startDay1Int = parseDatePart(startDay1, errors);
			int startMonth1Int = parseDatePart(startMonth1, errors);
			int startYear1Int = parseDatePart(startYear1, errors);
			int startHour1Int = parseDatePart(startHour1, errors);
			int startMin1Int = parseDatePart(startMin1, errors);
			
			int endDay1Int = parseDatePart(endDay1, errors);
			int endMonth1Int = parseDatePart(endMonth1, errors);
			int endYear1Int = parseDatePart(endYear1, errors);
			int endHour1Int = parseDatePart(endHour1, errors);
			int endMin1Int = parseDatePart(endMin1, errors);
			
			// Form months are passed minus one, so a form month of 1 goes in as 0. Seconds are
			// always 0, and the zone string "PST" is passed for both ends.
			long startDate1Long = SimpleDateFunctions.getTimeInMilliSeconds("PST", startYear1Int, startMonth1Int-1, startDay1Int, startHour1Int, startMin1Int, 0);
			long endDate1Long = SimpleDateFunctions.getTimeInMilliSeconds("PST", endYear1Int, endMonth1Int-1, endDay1Int, endHour1Int, endMin1Int, 0);
		
			// Equal start and end pass; only a start strictly later than the end is an error. For
			// example, start day 5 and end day 3, in the same month and year with equal times,
			// adds startD1GreaterThanEndD1.
			if (startDate1Long > endDate1Long)
			{
				errors.add("startD1GreaterThanEndD1", new ActionMessage("suTracking.startD1GreaterThanEndD1"));
				System.out.println("***startD1GreaterThanEndD1 error***");
			}
			// A part that failed to parse enters these comparisons as 0, so they still run and may
			// add range errors beside the number error.
			if (startDate1Long > now)
			{
				errors.add("startD1MustBePastD1", new ActionMessage("suTracking.startD1MustBePastD1"));
				System.out.println("***startD1MustBePastD1 error***");
			}
			if (endDate1Long > now)
			{
				errors.add("endD1MustBePastD1", new ActionMessage("suTracking.endD1MustBePastD1"));
				System.out.println("***endD1MustBePastD1 error***");
			}
		}
		
		// The range 1 checks above run for every action. This branch only rejects the timestamp
		// and tracking-type display options, which by their message keys need the second date
		// range.
		if ("StartSearch1".equals(action))
		{
			if (displayTrackingTimestamp)
			{
				errors.add("mustSelectSecondDateRange1", new ActionMessage("suTracking.mustSelectSecondDate1"));
				System.out.println("***Must selct 2nd date range to select timestamp***");
			}
			if (displayTrackingType)
			{
				errors.add("mustSelectSecondDateRange2", new ActionMessage("suTracking.mustSelectSecondDate2"));
				System.out.println("***Must selct 2nd date range to select tracking type***");
			}
		}
		else if ("StartSearch2".equals(action))
		{
			//The second search needs one of the search types selected
			if (searchButton2Type == -1)
			{
				errors.add("searchButton2TypeEmpty", new ActionMessage("suTracking.searchButton2TypeEmpty"));
				System.out.println("***second search button type empty error***");
			}
			
			// The same parse rules apply here.
			if (!StringFunctions.isEmpty(startDay2) && !StringFunctions.isEmpty(startMonth2) && !StringFunctions.isEmpty(startYear2) &&
					!StringFunctions.isEmpty(endDay2) && !StringFunctions.isEmpty(endMonth2) && !StringFunctions.isEmpty(endYear2))
			{
				int startDay2Int = parseDatePart(startDay2, errors);
				int startMonth2Int = parseDatePart(startMonth2, errors);
				int startYear2Int = parseDatePart(startYear2, errors);
				int startHour2Int = parseDatePart(startHour2, errors);
				int startMin2Int = parseDatePart(startMin2, errors);
				
				int endDay2Int = parseDatePart(endDay2, errors);
				int endMonth2Int = parseDatePart(endMonth2, errors);
				int endYear2Int = parseDatePart(endYear2, errors);
				int endHour2Int = parseDatePart(endHour2, errors);
				int endMin2Int = parseDatePart(endMin2, errors);
				
				// Same conversion as range 1: the month is passed minus one, seconds are 0, and
				// the zone string is "PST".
				long startDate2Long = SimpleDateFunctions.getTimeInMilliSeconds("PST", startYear2Int, startMonth2Int-1, startDay2Int, startHour2Int, startMin2Int, 0);
				long endDate2Long = SimpleDateFunctions.getTimeInMilliSeconds("PST", endYear2Int, endMonth2Int-1, endDay2Int, endHour2Int, endMin2Int, 0);
			
				// As with range 1, equal start and end are accepted and each of the three checks
				// adds its own message independently.
				if (startDate2Long > endDate2Long)
				{
					errors.add("startD2GreaterThanEndD2", new ActionMessage("suTracking.startD2GreaterThanEndD2"));
					System.out.println("***startD2GreaterThanEndD2 error***");
				}
				if (startDate2Long > now)
				{
					errors.add("startD2MustBePastD2", new ActionMessage("suTracking.startD2MustBePastD2"));
					System.out.println("***startD2MustBePastD2 error***");
				}
				if (endDate2Long > now)
				{
					errors.add("endD2MustBePastD2", new ActionMessage("suTracking.endD2MustBePastD2"));
					System.out.println("***endD1MustBePastD2 error***");
				}
			}
			else
			{
				// Unlike range 1, an incomplete range 2 is itself an error, but only when the
				// action is StartSearch2.
				errors.add("2ndDatesEmpty", new ActionMessage("suTracking.2ndDatesEmpty"));
				System.out.println("***second dates empty error***");
			}
		}
		// Struts treats a non-empty result as failed validation, so any message added above blocks
		// the search.
		return errors;
	}
	
}
