/*
 * Holds one search's row lists, sorts them by a chosen field, and works out which columns to show
 * for all rows and for distinct users. The constructor does all of this in a fixed order. It sorts
 * both lists, copies display flags from the DisplayFieldsBean, sets the row count and builds
 * parallel ID and label lists. Unless the signup tracking bean's action is "StartSearch2", it also
 * builds windowed cumulative counts and a JFreeChart area chart saved as a JPEG. Two static maps
 * shared by every instance turn a field ID into a comparator or a column label. updateUserRowData
 * keeps the two row lists and the ID-to-row map in step when one row changes or is dropped.
 */
package lorlelin.marketingSystem.c;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.marketingSystem.b.FirstPririTiaWebLoginComparator;
import lorlelin.marketingSystem.b.LastPririTiaWebLoginComparator;
import lorlelin.marketingSystem.b.NumPririTiaLoginComparator;
import lorlelin.marketingSystem.b.NumPririTiaWebLoginComparator;
import lorlelin.marketingSystem.b.NumPaymentsComparator;
import lorlelin.marketingSystem.b.TrackingTimestampComparator;
import lorlelin.marketingSystem.b.TrackingTypeComparator;
import lorlelin.marketingSystem.b.TrackingRowCountComparator;
import lorlelin.marketingSystem.b.TrialExpirationDateComparator;
import lorlelin.marketingSystem.b.*;
import lorlelin.marketingSystem.b.FirstPririTiaClientLoginComparator;
import lorlelin.marketingSystem.b.LastPririTiaClientLoginComparator;

/**
 * Holds the sorted search results together with the fields selected for
 * display, and builds the counts time series and chart for them.
 */

public class SearchResults {

	/**
	 * Column labels for the all-rows table, in the same order as displayedFieldIDs but without an
	 * entry for the row ID column, so this list is one shorter whenever counts-only is off.
	 */
	private ArrayList displayedFieldNames;
	/**
	 * Column labels for the distinct-users table, ordered like displayedDistinctUsersFieldIDs and,
	 * like the list above, without a row ID label.
	 */
	private ArrayList displayedDistinctUsersFieldNames;
	/**
	 * Every matching row as RowData. It is sorted in place by the constructor and again by
	 * sortAndReturnResults, so its order is whatever the last sort left.
	 */
	private ArrayList searchResultsAll;
	private ArrayList searchResultsDistinctUsers;
	/**
	 * Maps a Long built from each row's useritem ID to that RowData; updateUserRowData removes and
	 * re-puts entries with that same key type.
	 */
	private HashMap userIDRowDataMap;
	/**
	 * Window start dates as "yyyy-MM-dd" strings, one per entry added to countsTimeSeriesMap. Set
	 * only when the time series is generated.
	 */
	private ArrayList countsTimeSeriesTimestamps;
	/**
	 * Maps a "yyyy-MM-dd" window start date to an Integer holding the cumulative row count reached
	 * when that window closed.
	 */
	private HashMap countsTimeSeriesMap;
	/**
	 * Field ID passed to comparatorMap when the constructor sorts; an ID with no registered
	 * comparator falls back to row ID order.
	 */
	private int sortByFieldID;
	private ArrayList displayedFieldIDs;
	private ArrayList displayedDistinctUsersFieldIDs;
	private DisplayFieldsBean displayFieldsBean;
	private x signupTrackingBean;
	/**
	 * Size of whichever list displayDistinctUsers selects, computed once by setTotalRowCount and
	 * not refreshed by later list changes.
	 */
	private int totalRowCount;
	private boolean displayCountsOnly;
	private boolean displayDistinctUsers;
	private boolean trackingSearchType;
	/**
	 * Window length in days for the counts time series and the spacing of the chart's date ticks.
	 */
	private int displayCountsFrequency;
	/**
	 * Picks the date each row is counted by: 1 uses the signup date and 3 uses the subscription
	 * date. Any other value produces no counts.
	 */
	private int timeSeriesDateType;
	private boolean displayGraphic;
	private boolean displayCountsTimeseries;
	/**
	 * Only the exact string "Y" changes behaviour, in updateUserRowData.
	 */
	private String excludeTestAccounts;
	/**
	 * Field ID to comparator, filled once when the class loads; one comparator instance per ID is
	 * shared by every SearchResults.
	 */
	private static HashMap comparatorMap = new HashMap();
	/**
	 * Field ID to column label, used by getFieldName; its labels match the strings
	 * processDisplayedFieldIDs adds.
	 */
	private static HashMap fieldNameLookUp;
	
	// add comparator to HashMap here as it is created
	static {
		// Each key is the comparator's own static getId(), so a sort ID only works if some
		// comparator reports it. If two comparators reported the same ID, the later put would
		// replace the earlier one.
		comparatorMap.put(new Integer(FirstPririTiaClientLoginComparator.getId()), new FirstPririTiaClientLoginComparator());
		comparatorMap.put(new Integer(FirstnameComparator.getId()), new FirstnameComparator());
		comparatorMap.put(new Integer(SecondEmailComparator.getId()), new SecondEmailComparator());
		comparatorMap.put(new Integer(BillingStatusComparator.getId()), new BillingStatusComparator());
		comparatorMap.put(new Integer(NumOnlineNasComparator.getId()), new NumOnlineNasComparator());
		comparatorMap.put(new Integer(SignupdateComparator.getId()), new SignupdateComparator());
		comparatorMap.put(new Integer(LastnameComparator.getId()), new LastnameComparator());
		comparatorMap.put(new Integer(FirstPririTiaWebLoginComparator.getId()), new FirstPririTiaWebLoginComparator());
		comparatorMap.put(new Integer(AllianceIdComparator.getId()), new AllianceIdComparator());
		comparatorMap.put(new Integer(NumNasComparator.getId()), new NumNasComparator());
		comparatorMap.put(new Integer(UsernameComparator.getId()), new UsernameComparator());
		comparatorMap.put(new Integer(ProductNameComparator.getId()), new ProductNameComparator());
		comparatorMap.put(new Integer(CountryComparator.getId()), new CountryComparator());
		comparatorMap.put(new Integer(LastPririTiaClientLoginComparator.getId()), new LastPririTiaClientLoginComparator());
		comparatorMap.put(new Integer(RowIdComparator.getId()), new RowIdComparator());
		comparatorMap.put(new Integer(NumPririTiaWebLoginComparator.getId()), new NumPririTiaWebLoginComparator());
		comparatorMap.put(new Integer(NumPaymentsComparator.getId()), new NumPaymentsComparator());
		comparatorMap.put(new Integer(GenerationComparator.getId()), new GenerationComparator());
		comparatorMap.put(new Integer(EmailComparator.getId()), new EmailComparator());
		comparatorMap.put(new Integer(LastPririTiaWebLoginComparator.getId()), new LastPririTiaWebLoginComparator());
		comparatorMap.put(new Integer(TrialExpirationDateComparator.getId()), new TrialExpirationDateComparator());
		comparatorMap.put(new Integer(TrackingRowCountComparator.getId()), new TrackingRowCountComparator());
		comparatorMap.put(new Integer(NumPcComparator.getId()), new NumPcComparator());
		comparatorMap.put(new Integer(NumNodesComparator.getId()), new NumNodesComparator());
		comparatorMap.put(new Integer(ReferralComparator.getId()), new ReferralComparator());
		comparatorMap.put(new Integer(StateComparator.getId()), new StateComparator());
		comparatorMap.put(new Integer(TrackingTypeComparator.getId()), new TrackingTypeComparator());
		comparatorMap.put(new Integer(TrackingTimestampComparator.getId()), new TrackingTimestampComparator());
		comparatorMap.put(new Integer(UseritemIdComparator.getId()), new UseritemIdComparator());
		comparatorMap.put(new Integer(SubscriptionDateComparator.getId()), new SubscriptionDateComparator());
		comparatorMap.put(new Integer(NumOnlinePcComparator.getId()), new NumOnlinePcComparator());
		comparatorMap.put(new Integer(NumPririTiaLoginComparator.getId()), new NumPririTiaLoginComparator());
		comparatorMap.put(new Integer(SubscriptionTypeComparator.getId()), new SubscriptionTypeComparator());
		comparatorMap.put(new Integer(LocaleComparator.getId()), new LocaleComparator());
		comparatorMap.put(new Integer(CsnameComparator.getId()), new CsnameComparator());
	}
	
	static {
		
		// Unlike processDisplayedFieldIDs, this table also labels the row ID field, so
		// getFieldName can name every ID that method can add.
		fieldNameLookUp = new HashMap();
		fieldNameLookUp.put(new Integer(RowData.ROWID_ROW_DATA_ID), "Row ID");
		fieldNameLookUp.put(new Integer(RowData.USERITEMID_ROW_DATA_ID), "UserItem ID");
		fieldNameLookUp.put(new Integer(RowData.USERNAME_ROW_DATA_ID), "Username");
		fieldNameLookUp.put(new Integer(RowData.EMAIL_ROW_DATA_ID), "Email");
		fieldNameLookUp.put(new Integer(RowData.FIRSTNAME_ROW_DATA_ID), "First Name");
		fieldNameLookUp.put(new Integer(RowData.LASTNAME_ROW_DATA_ID), "Last Name");
		fieldNameLookUp.put(new Integer(RowData.SIGNUPDATE_ROW_DATA_ID), "Signup Date");
		fieldNameLookUp.put(new Integer(RowData.TRIALEXPIRATIONDATE_ROW_DATA_ID), "Trail Expiration Date");
		fieldNameLookUp.put(new Integer(RowData.LOCALE_ROW_DATA_ID), "Locale");
		fieldNameLookUp.put(new Integer(RowData.ALLIANCEID_ROW_DATA_ID), "Alliance ID");
		fieldNameLookUp.put(new Integer(RowData.GENERATION_ROW_DATA_ID), "Generation");
		fieldNameLookUp.put(new Integer(RowData.REFERRAL_ROW_DATA_ID), "Referral");
		fieldNameLookUp.put(new Integer(RowData.CSNAME_ROW_DATA_ID), "Connection Server");
		fieldNameLookUp.put(new Integer(RowData.NUMPC_ROW_DATA_ID), "# PC");
		fieldNameLookUp.put(new Integer(RowData.NUMNAS_ROW_DATA_ID), "# Nas");
		fieldNameLookUp.put(new Integer(RowData.NUMNODES_ROW_DATA_ID), "# Nodes");
		fieldNameLookUp.put(new Integer(RowData.ONLINENUMPC_ROW_DATA_ID), "# Online PC");
		fieldNameLookUp.put(new Integer(RowData.ONLINENUMNAS_ROW_DATA_ID), "# Online Nas");
		fieldNameLookUp.put(new Integer(RowData.SUBSCRIPTIONDATE_ROW_DATA_ID), "Subscription Date");
		fieldNameLookUp.put(new Integer(RowData.COUNTRY_ROW_DATA_ID), "Country");
		fieldNameLookUp.put(new Integer(RowData.STATE_ROW_DATA_ID), "State");
		fieldNameLookUp.put(new Integer(RowData.CANCELLATIONDATE_ROW_DATA_ID), "Cancellation Effective Date");
		fieldNameLookUp.put(new Integer(RowData.SUBSCRIPTIONTYPE_ROW_DATA_ID), "Subscription Type");
		fieldNameLookUp.put(new Integer(RowData.PRODUCTNAME_ROW_DATA_ID), "Product Name");
		fieldNameLookUp.put(new Integer(RowData.NUMPAYMENTS_ROW_DATA_ID), "# Payments");
		fieldNameLookUp.put(new Integer(RowData.FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID), "1st PririTia Client Login");
		fieldNameLookUp.put(new Integer(RowData.LASTMIONETCLIENTLOGIN_ROW_DATA_ID), "last PririTia Client Login");
		fieldNameLookUp.put(new Integer(RowData.FIRSTMIONETWEBLOGIN_ROW_DATA_ID), "1st PririTia Web Login");
		fieldNameLookUp.put(new Integer(RowData.LASTMIONETWEBLOGIN_ROW_DATA_ID), "Last PririTia Web Login");
		fieldNameLookUp.put(new Integer(RowData.TIMESTAMP_ROW_DATA_ID), "Timestamp");
		fieldNameLookUp.put(new Integer(RowData.TRACKINGTYPE_ROW_DATA_ID), "Timestamp Type");
		fieldNameLookUp.put(new Integer(RowData.TRACKINGROWCOUNT_ROW_DATA_ID), "Row Count");
		fieldNameLookUp.put(new Integer(RowData.BILLINGSTATUS_ROW_DATA_ID), "Billing Status");
	}
	

	/**
	 * Every argument is used without a null check: both row lists are sorted immediately, and both
	 * beans are read while building the display and chart settings. The order of the calls below
	 * matters because later steps read fields set by earlier ones.
	 */
	public SearchResults(ArrayList searchResultsAll,
			ArrayList searchResultsDistinctUsers, HashMap userIDRowDataMap,
			int sortByFieldID, DisplayFieldsBean displayFieldsBean,
			String excludeTestAccounts,
			x signupTrackingBean) {
		super();
		this.searchResultsAll = searchResultsAll;
		this.searchResultsDistinctUsers = searchResultsDistinctUsers;
		this.userIDRowDataMap = userIDRowDataMap;
		this.sortByFieldID = sortByFieldID;
		// The sort below needs both lists and sortByFieldID, so those are assigned first.
		// displayFieldsBean is not yet set at that point and is not read by the sort.
		this.signupTrackingBean = signupTrackingBean;
		
		// sort search results
		sortAndResetResults();
		
		this.displayFieldsBean = displayFieldsBean;
		// This must come before setTotalRowCount, which picks the list to count from this flag.
		this.setDisplayDistinctUsers(this.displayFieldsBean
				.getSelectDisplayDistinctUsers());
		// This must come before processDisplayedFieldIDs, which returns empty ID and label lists
		// when counts-only is set.
		this.setDisplayCountsOnly(this.displayFieldsBean.getSelectCountsOnly());
		
		this.setTotalRowCount();
		this.setExcludeTestAccounts(excludeTestAccounts);
		// Reads signupTrackingBean's action and button type for several distinct-users columns, so
		// the bean must already be assigned, as it is above.
		processDisplayedFieldIDs();
		
		// set tracking search type boolean
		System.out.println("***signupTrackingBean.getAction(): "+signupTrackingBean.getAction());
		// The tracking flag is true only for the exact action "StartSearch2"; a null action gives
		// false.
		this.setTrackingSearchType(("StartSearch2".equals(signupTrackingBean.getAction()))?true:false);
		// Frequency and date type are stored before generateTimeSeriesAndChart runs, because that
		// method reads both through their getters.
		this.setDisplayCountsFrequency(signupTrackingBean.getDisplayCountsFrequency());
		this.setDisplayGraphic(displayFieldsBean.getSelectDisplayGraphic());
		this.setDisplayCountsTimeseries(displayFieldsBean.getSelectDisplayCountsTimeseries());
		if (!this.getTrackingSearchType()) {  // if not a tracking search
			// prepare time series display and graphics
			System.out.println("***not tracking prepare counts timeseries and graphic");
			this.setTimeSeriesDateType(signupTrackingBean.getDateRange1Type());
			// When this runs, searchResultsAll ends up re-sorted by date, which replaces the
			// sortByFieldID order set above. The distinct-users list keeps that order.
			this.generateTimeSeriesAndChart();
		}
	}

	/**
	 * @return the displayedFieldNames
	 */
	public ArrayList getDisplayedFieldNames() {
		return displayedFieldNames;
	}

	/**
	 * @param displayedFieldNames
	 *            the displayedFieldNames to set
	 */
	public void setDisplayedFieldNames(ArrayList displayedFieldNames) {
		this.displayedFieldNames = displayedFieldNames;
	}

	/**
	 * @return the displayedDistinctUsersFieldNames
	 */
	public ArrayList getDisplayedDistinctUsersFieldNames() {
		return displayedDistinctUsersFieldNames;
	}

	/**
	 * @param displayedDistinctUsersFieldNames
	 *            the displayedDistinctUsersFieldNames to set
	 */
	public void setDisplayedDistinctUsersFieldNames(
			ArrayList displayedDistinctUsersFieldNames) {
		this.displayedDistinctUsersFieldNames = displayedDistinctUsersFieldNames;
	}

	/**
	 * @return the searchResultsAll
	 */
	public ArrayList getSearchResultsAll() {
		return searchResultsAll;
	}

	/**
	 * @param searchResultsAll
	 *            the searchResultsAll to set
	 */
	public void setSearchResultsAll(ArrayList searchResultsAll) {
		this.searchResultsAll = searchResultsAll;
	}

	/**
	 * @return the searchResultsDistinctUsers
	 */
	public ArrayList getSearchResultsDistinctUsers() {
		return searchResultsDistinctUsers;
	}

	/**
	 * @param searchResultsDistinctUsers
	 *            the searchResultsDistinctUsers to set
	 */
	public void setSearchResultsDistinctUsers(
			ArrayList searchResultsDistinctUsers) {
		this.searchResultsDistinctUsers = searchResultsDistinctUsers;
	}
	
	

	public HashMap getUserIDRowDataMap() {
		return userIDRowDataMap;
	}

	public void setUserIDRowDataMap(HashMap userIDRowDataMap) {
		this.userIDRowDataMap = userIDRowDataMap;
	}

	/**
	 * @return the sortByFieldID
	 */
	public int getSortByFieldID() {
		return sortByFieldID;
	}

	/**
	 * @param sortByFieldID
	 *            the sortByFieldID to set
	 */
	public void setSortByFieldID(int sortByFieldID) {
		this.sortByFieldID = sortByFieldID;
	}
	
	public boolean getDisplayGraphic() {
		return displayGraphic;
	}
	
	public void setDisplayGraphic(boolean displayGraphic) {
		this.displayGraphic = displayGraphic;
	}

	/**
	 * Builds the field IDs and names to display, for all results and for
	 * distinct users.
	 */
	public void processDisplayedFieldIDs() {
		// Builds four lists locally and stores them only at the end, so the fields are replaced
		// together. Both ID lists follow one fixed column order, and a field is added only when
		// its select flag is on.
		ArrayList displayedFieldNames = new ArrayList();
		ArrayList displayedDistinctUsersFieldNames = new ArrayList();
		ArrayList IDs = new ArrayList();
		ArrayList IDsDistinctUsers = new ArrayList();
		
		// add user info fields
		// [ 0 AUTO_INCREMENT to show ordered row, 1 UsersitemID, 2 Username, 8
		// EMAIL, 10 FIRSTNAME, 11 LASTNAME,
		// | 3 SIGNUPDATE, 46 TRIALEXPIRATIONDATE, 12 LOCALE, | 5 ALLIANCEID, |
		// 7 GENERATION, 6 REFERRAL, 13 CSNAME, | 17 NUM_PC, 18 NUM_NAS, 16
		// NUM_NODES, 19 ONLINE_PC, 20 ONLINE_NAS, | 22 SUBSCRIPTIONDATE,
		// 28 COUNTRY, 29 STATE, | 25 EFFECTIVEDATE, 24 SUBSCRIPTIONTYPE, 21
		// PRODUCTNAME | 40 NUM_RENEWALS ]
		
		if (!this.getDisplayCountsOnly()) {
			// The row ID column is always first in both ID lists but gets no label, which keeps it
			// out of the label lists.
			IDs.add(new Integer(RowData.ROWID_ROW_DATA_ID)); // add ordered row number field
			IDsDistinctUsers.add(new Integer(RowData.ROWID_ROW_DATA_ID));
			
			if (displayFieldsBean.getSelectUserItemID()) {
				IDs.add(new Integer(RowData.USERITEMID_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.USERITEMID_ROW_DATA_ID));
				displayedFieldNames.add("UserItem ID");
				displayedDistinctUsersFieldNames.add("UserItem ID");
			}
			if (displayFieldsBean.getSelectUsername()) {
				IDs.add(new Integer(RowData.USERNAME_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.USERNAME_ROW_DATA_ID));
				displayedFieldNames.add("Username");
				displayedDistinctUsersFieldNames.add("Username");
			}
			if (displayFieldsBean.getSelectEmail()) {
				IDs.add(new Integer(RowData.EMAIL_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.EMAIL_ROW_DATA_ID));
				displayedFieldNames.add("Email");
				displayedDistinctUsersFieldNames.add("Email");
			}
			if (displayFieldsBean.getSelectFirstname()) {
				IDs.add(new Integer(RowData.FIRSTNAME_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.FIRSTNAME_ROW_DATA_ID));
				displayedFieldNames.add("First Name");
				displayedDistinctUsersFieldNames.add("First Name");
			}
			if (displayFieldsBean.getSelectLastname()) {
				IDs.add(new Integer(RowData.LASTNAME_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.LASTNAME_ROW_DATA_ID));
				displayedFieldNames.add("Last Name");
				displayedDistinctUsersFieldNames.add("Last Name");
			}
			if (displayFieldsBean.getSelectSignupDate()) {
				IDs.add(new Integer(RowData.SIGNUPDATE_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.SIGNUPDATE_ROW_DATA_ID));
				displayedFieldNames.add("Signup Date");
				displayedDistinctUsersFieldNames.add("Signup Date");
			}
			if (displayFieldsBean.getSelectTrialExpirationDate()) {
				IDs.add(new Integer(RowData.TRIALEXPIRATIONDATE_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.TRIALEXPIRATIONDATE_ROW_DATA_ID));
				displayedFieldNames.add("Trail Expiration Date");
				displayedDistinctUsersFieldNames.add("Trail Expiration Date");
			}
			if (displayFieldsBean.getSelectLocale()) {
				IDs.add(new Integer(RowData.LOCALE_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.LOCALE_ROW_DATA_ID));
				displayedFieldNames.add("Locale");
				displayedDistinctUsersFieldNames.add("Locale");
			}
			if (displayFieldsBean.getSelectAllianceID()) {
				IDs.add(new Integer(RowData.ALLIANCEID_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.ALLIANCEID_ROW_DATA_ID));
				displayedFieldNames.add("Alliance ID");
				displayedDistinctUsersFieldNames.add("Alliance ID");
			}
			if (displayFieldsBean.getSelectGeneration()) {
				IDs.add(new Integer(RowData.GENERATION_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.GENERATION_ROW_DATA_ID));
				displayedFieldNames.add("Generation");
				displayedDistinctUsersFieldNames.add("Generation");
			}
			if (displayFieldsBean.getSelectReferral()) {
				IDs.add(new Integer(RowData.REFERRAL_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.REFERRAL_ROW_DATA_ID));
				displayedFieldNames.add("Referral");
				displayedDistinctUsersFieldNames.add("Referral");
			}
			if (displayFieldsBean.getSelectCSName()) {
				IDs.add(new Integer(RowData.CSNAME_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.CSNAME_ROW_DATA_ID));
				displayedFieldNames.add("Connection Server");
				displayedDistinctUsersFieldNames.add("Connection Server");
			}
			if (displayFieldsBean.getSelectBillingStatus()) {
				IDs.add(new Integer(RowData.BILLINGSTATUS_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.BILLINGSTATUS_ROW_DATA_ID));
				displayedFieldNames.add("Billing Status");
				displayedDistinctUsersFieldNames.add("Billing Status");
			}
			if (displayFieldsBean.getSelectNumPC()) {
				IDs.add(new Integer(RowData.NUMPC_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.NUMPC_ROW_DATA_ID));
				displayedFieldNames.add("# PC");
				displayedDistinctUsersFieldNames.add("# PC");
			}
			if (displayFieldsBean.getSelectNumNas()) {
				IDs.add(new Integer(RowData.NUMNAS_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.NUMNAS_ROW_DATA_ID));
				displayedFieldNames.add("# Nas");
				displayedDistinctUsersFieldNames.add("# Nas");
			}
			if (displayFieldsBean.getSelectNumNodes()) {
				IDs.add(new Integer(RowData.NUMNODES_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.NUMNODES_ROW_DATA_ID));
				displayedFieldNames.add("# Nodes");
				displayedDistinctUsersFieldNames.add("# Nodes");
			}
			if (displayFieldsBean.getSelectOnlineNumPC()) {
				IDs.add(new Integer(RowData.ONLINENUMPC_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.ONLINENUMPC_ROW_DATA_ID));
				displayedFieldNames.add("# Online PC");
				displayedDistinctUsersFieldNames.add("# Online PC");
			}
			if (displayFieldsBean.getSelectOnlineNumNas()) {
				IDs.add(new Integer(RowData.ONLINENUMNAS_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.ONLINENUMNAS_ROW_DATA_ID));
				displayedFieldNames.add("# Online Nas");
				displayedDistinctUsersFieldNames.add("# Online Nas");
			}
			if (displayFieldsBean.getSelectSubscriptionDate()) {
				IDs.add(new Integer(RowData.SUBSCRIPTIONDATE_ROW_DATA_ID));
				displayedFieldNames.add("Subscription Date");
				// The subscription date always goes into the all-rows lists. It is left out of the
				// distinct-users lists only when the action is "StartSearch2" and the second
				// search button type is 3.
				if (!"StartSearch2".equals(signupTrackingBean.getAction()) || signupTrackingBean.getSearchButton2Type() != 3) {
					IDsDistinctUsers.add(new Integer(RowData.SUBSCRIPTIONDATE_ROW_DATA_ID));
					displayedDistinctUsersFieldNames.add("Subscription Date");
				}
			}
			if (displayFieldsBean.getSelectCountry()) {
				IDs.add(new Integer(RowData.COUNTRY_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.COUNTRY_ROW_DATA_ID));
				displayedFieldNames.add("Country");
				displayedDistinctUsersFieldNames.add("Country");
			}
			if (displayFieldsBean.getSelectState()) {
				IDs.add(new Integer(RowData.STATE_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.STATE_ROW_DATA_ID));
				displayedFieldNames.add("State");
				displayedDistinctUsersFieldNames.add("State");
			}
			if (displayFieldsBean.getSelectCancellationEffectiveDate()) {
				IDs.add(new Integer(RowData.CANCELLATIONDATE_ROW_DATA_ID));
				displayedFieldNames.add("Cancellation Effective Date");
				// Same rule as the subscription date, but the distinct-users column is dropped
				// when the button type is 4.
				if (!"StartSearch2".equals(signupTrackingBean.getAction()) || signupTrackingBean.getSearchButton2Type() != 4) {
					IDsDistinctUsers.add(new Integer(RowData.CANCELLATIONDATE_ROW_DATA_ID));
					displayedDistinctUsersFieldNames.add("Cancellation Effective Date");
				}
			}
			if (displayFieldsBean.getSelectSubscriptionType()) {
				IDs.add(new Integer(RowData.SUBSCRIPTIONTYPE_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.SUBSCRIPTIONTYPE_ROW_DATA_ID));
				displayedFieldNames.add("Subscription Type");
				displayedDistinctUsersFieldNames.add("Subscription Type");
			}
			if (displayFieldsBean.getSelectProductName()) {
				IDs.add(new Integer(RowData.PRODUCTNAME_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.PRODUCTNAME_ROW_DATA_ID));
				displayedFieldNames.add("Product Name");
				displayedDistinctUsersFieldNames.add("Product Name");
			}
			if (displayFieldsBean.getSelectNumRenewals()) {
				IDs.add(new Integer(RowData.NUMPAYMENTS_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.NUMPAYMENTS_ROW_DATA_ID));
				displayedFieldNames.add("# Payments");
				displayedDistinctUsersFieldNames.add("# Payments");
			} else if ("StartSearch2".equals(signupTrackingBean.getAction()) && signupTrackingBean.getSearchButton2Type() == 5) {
				IDsDistinctUsers.add(new Integer(RowData.NUMPAYMENTS_ROW_DATA_ID));
				displayedDistinctUsersFieldNames.add("# Payments");
			}
			
			if (displayFieldsBean.getSelectFirstPririTiaClientLoginTime()) {
				IDs.add(new Integer(RowData.FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID));
				displayedFieldNames.add("1st PririTia Client Login");
				displayedDistinctUsersFieldNames.add("1st PririTia Client Login");
			}
			if (displayFieldsBean.getSelectLastPririTiaClientLoginTime()) {
				IDs.add(new Integer(RowData.LASTMIONETCLIENTLOGIN_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.LASTMIONETCLIENTLOGIN_ROW_DATA_ID));
				displayedFieldNames.add("last PririTia Client Login");
				displayedDistinctUsersFieldNames.add("last PririTia Client Login");
			}
			if (displayFieldsBean.getSelectFirstPririTiaWebLoginTime()) {
				IDs.add(new Integer(RowData.FIRSTMIONETWEBLOGIN_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.FIRSTMIONETWEBLOGIN_ROW_DATA_ID));
				displayedFieldNames.add("1st PririTia Web Login");
				displayedDistinctUsersFieldNames.add("1st PririTia Web Login");
			}
			if (displayFieldsBean.getSelectLastPririTiaWebLoginTime()) {
				IDs.add(new Integer(RowData.LASTMIONETWEBLOGIN_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.LASTMIONETWEBLOGIN_ROW_DATA_ID));
				displayedFieldNames.add("Last PririTia Web Login");
				displayedDistinctUsersFieldNames.add("Last PririTia Web Login");
			}
			
			// Timestamp and tracking type are added to the all-rows lists only; the distinct-users
			// table never shows them.
			if (displayFieldsBean.getSelectTrackingTimestamp()) {
				IDs.add(new Integer(RowData.TIMESTAMP_ROW_DATA_ID));
				displayedFieldNames.add("Timestamp");
			}
			if (displayFieldsBean.getSelectTrackingType()) {
				IDs.add(new Integer(RowData.TRACKINGTYPE_ROW_DATA_ID));
				displayedFieldNames.add("Timestamp Type");
			}
			if (displayFieldsBean.getSelectDisplayTrackingRowCount()) {
				IDs.add(new Integer(RowData.TRACKINGROWCOUNT_ROW_DATA_ID));
				IDsDistinctUsers.add(new Integer(RowData.TRACKINGROWCOUNT_ROW_DATA_ID));
				displayedFieldNames.add("Row Count");
				displayedDistinctUsersFieldNames.add("Row Count");
			} else if ("StartSearch2".equals(signupTrackingBean.getAction())) {
				IDsDistinctUsers.add(new Integer(RowData.TRACKINGROWCOUNT_ROW_DATA_ID));
				displayedDistinctUsersFieldNames.add("Row Count");
			}
		}
		
		// set arraylists to store Field IDs being displayed
		this.setDisplayedFieldIDs(IDs);
		// In counts-only mode these four setters store empty lists, not null.
		this.setDisplayedDistinctUsersFieldIDs(IDsDistinctUsers);
		
		// set arraylists to store Field Names being displayed
		this.setDisplayedFieldNames(displayedFieldNames);
		this.setDisplayedDistinctUsersFieldNames(displayedDistinctUsersFieldNames);
	}

	/**
	 * @return the displayedFieldIDs
	 */
	public ArrayList getDisplayedFieldIDs() {
		return displayedFieldIDs;
	}

	/**
	 * @param displayedFieldIDs
	 *            the displayedFieldIDs to set
	 */
	public void setDisplayedFieldIDs(ArrayList displayedFieldIDs) {
		this.displayedFieldIDs = displayedFieldIDs;
	}

	/**
	 * @return the displayedDistinctUsersFieldIDs
	 */
	public ArrayList getDisplayedDistinctUsersFieldIDs() {
		return displayedDistinctUsersFieldIDs;
	}

	/**
	 * @param displayedDistinctUsersFieldIDs
	 *            the displayedDistinctUsersFieldIDs to set
	 */
	public void setDisplayedDistinctUsersFieldIDs(
			ArrayList displayedDistinctUsersFieldIDs) {
		this.displayedDistinctUsersFieldIDs = displayedDistinctUsersFieldIDs;
	}

	/**
	 * @return the displayFieldsBean
	 */
	public DisplayFieldsBean getDisplayFieldsBean() {
		return displayFieldsBean;
	}

	/**
	 * @param displayFieldsBean
	 *            the displayFieldsBean to set
	 */
	public void setDisplayFieldsBean(DisplayFieldsBean displayFieldsBean) {
		this.displayFieldsBean = displayFieldsBean;
	}

	/**
	 * @return the signupTrackingBean
	 */
	public x getSignupTrackingBean() {
		return signupTrackingBean;
	}

	/**
	 * @param signupTrackingBean the signupTrackingBean to set
	 */
	public void setSignupTrackingBean(x signupTrackingBean) {
		this.signupTrackingBean = signupTrackingBean;
	}
	
	/**
	 * @return the totalRowCount
	 */
	public int getTotalRowCount() {
		return this.totalRowCount;
	}

	/**
	 * Sets totalRowCount to the size of the distinct users results or of all
	 * results, depending on displayDistinctUsers.
	 */
	public void setTotalRowCount() {
		// For example, with 120 rows in searchResultsAll and 45 in the distinct list, this gives
		// 45 when the distinct flag is set and 120 otherwise. Changing the flag later does not
		// change the count until this is called again.
		if (displayDistinctUsers) {
			this.totalRowCount = this.searchResultsDistinctUsers.size();
		} else {
			this.totalRowCount = this.searchResultsAll.size();
		}
	}

	/**
	 * @return the displayCountsOnly
	 */
	public boolean getDisplayCountsOnly() {
		return displayCountsOnly;
	}
	
	/**
	 * @return the displayDistinctUsers
	 */
	public boolean getDisplayDistinctUsers() {
		return displayDistinctUsers;
	}

	/**
	 * @param displayDistinctUsers
	 *            the displayDistinctUsers to set
	 */
	public void setDisplayDistinctUsers(boolean displayDistinctUsers) {
		this.displayDistinctUsers = displayDistinctUsers;
	}

	/**
	 * @param displayCountsOnly
	 *            the displayCountsOnly to set
	 */
	public void setDisplayCountsOnly(boolean displayCountsOnly) {
		this.displayCountsOnly = displayCountsOnly;
	}
	
	/*
	 * Get Field name from Field ID
	 */
	public static String getFieldName(Integer ID) {
		// An ID with no label, including null, which HashMap accepts as a key, returns the empty
		// string rather than null.
		String fieldName = "";
		if (fieldNameLookUp.get(ID) != null)  {
			fieldName = (String) fieldNameLookUp.get(ID);
		}
		
		return fieldName;
	}

	/**
	 * @return the trackingSearchType
	 */
	public boolean getTrackingSearchType() {
		return trackingSearchType;
	}

	/**
	 * @param trackingSearchType the trackingSearchType to set
	 */
	public void setTrackingSearchType(boolean trackingSearchType) {
		System.out.println("***setTrackingSearchType() "+trackingSearchType);
		this.trackingSearchType = trackingSearchType;
	}

	/**
	 * @return the displayCountsFrequency
	 */
	public int getDisplayCountsFrequency() {
		return displayCountsFrequency;
	}

	/**
	 * @param displayCountsFrequency the displayCountsFrequency to set
	 */
	public void setDisplayCountsFrequency(int displayCountsFrequency) {
		this.displayCountsFrequency = displayCountsFrequency;
	}

	/**
	 * @return the timeSeriesDateType
	 */
	public int getTimeSeriesDateType() {
		return timeSeriesDateType;
	}

	/**
	 * @param timeSeriesDateType the timeSeriesDateType to set
	 */
	public void setTimeSeriesDateType(int timeSeriesDateType) {
		this.timeSeriesDateType = timeSeriesDateType;
	}

	/**
	 * @return the countsTimeSeriesTimestamps
	 */
	public ArrayList getCountsTimeSeriesTimestamps() {
		return countsTimeSeriesTimestamps;
	}

	/**
	 * @param countsTimeSeriesTimestamps the countsTimeSeriesTimestamps to set
	 */
	public void setCountsTimeSeriesTimestamps(ArrayList countsTimeSeriesTimestamps) {
		this.countsTimeSeriesTimestamps = countsTimeSeriesTimestamps;
	}

	/**
	 * @return the countsTimeSeriesMap
	 */
	public HashMap getCountsTimeSeriesMap() {
		return countsTimeSeriesMap;
	}

	/**
	 * @param countsTimeSeriesMap the countsTimeSeriesMap to set
	 */
	public void setCountsTimeSeriesMap(HashMap countsTimeSeriesMap) {
		this.countsTimeSeriesMap = countsTimeSeriesMap;
	}

	/**
	 * @return the displayCountsTimeseries
	 */
	public boolean getDisplayCountsTimeseries() {
		return displayCountsTimeseries;
	}

	/**
	 * @param displayCountsTimeseries the displayCountsTimeseries to set
	 */
	public void setDisplayCountsTimeseries(boolean displayCountsTimeseries) {
		this.displayCountsTimeseries = displayCountsTimeseries;
	}
	
	
	/**
	 * Sorts both lists in place with the same comparator. Collections.sort is a stable merge sort,
	 * so rows that compare equal keep their previous relative order. The setters then store the
	 * same list references again.
	 */
	public void sortAndResetResults() {
		// sort both search results all and distinct users by sortByFieldID
		ArrayList results = this.getSearchResultsAll();
		ArrayList resultsDistinctUsers = this.getSearchResultsDistinctUsers();
		// For example, an ID with no entry in comparatorMap leaves the RowIdComparator in place.
		int sortByID = this.getSortByFieldID();
		// RowIdComparator is used when no comparator is registered for the field ID.
		Comparator sortByComparator = new RowIdComparator();
		
		// use the comparator registered for the field ID, if any
		if (comparatorMap.get(new Integer(sortByID)) != null) {
			sortByComparator = (Comparator) comparatorMap.get(new Integer(sortByID));
		}
		
		// Throws NullPointerException if either list is null.
		Collections.sort(results, sortByComparator);
		Collections.sort(resultsDistinctUsers, sortByComparator);
		this.setSearchResultsAll(results);
		this.setSearchResultsDistinctUsers(resultsDistinctUsers);
		return;
	}
	
	/**
	 * Sorts searchResultsAll itself rather than a copy and returns that same list. Callers
	 * therefore also change the order seen by getSearchResultsAll, while the distinct-users list
	 * is left as it was.
	 */
	public ArrayList sortAndReturnResults(int sortByID) {
		// return search results all sorted by sortByID
		ArrayList results = this.getSearchResultsAll();
		Comparator sortByComparator = new RowIdComparator();
		
		// use the comparator registered for the field ID, if any
		if (comparatorMap.get(new Integer(sortByID)) != null) {
			sortByComparator = (Comparator) comparatorMap.get(new Integer(sortByID));
		}
		
		// For an ID with no registered comparator, the rows come back in row ID order.
		Collections.sort(results, sortByComparator);
		return results;
	}
	
	
	///////////////////begin timeseries/////////////	
	static Class dayClass;
	
	/**
	 * Builds two outputs from searchResultsAll sorted by the chosen date. The first is a table of
	 * cumulative counts at each window boundary. The second is a JFreeChart TimeSeries holding,
	 * for each calendar day, the running count at that day's last row. It then renders the series
	 * as an area chart and writes it to a JPEG file. An empty or null list produces nothing and
	 * leaves the earlier count fields untouched.
	 */
	public void generateTimeSeriesAndChart() {
		
		ArrayList users = this.getSearchResultsAll();
		
		if (users != null && users.size() > 0) {
			int timeSeriesDateType = this.getTimeSeriesDateType();
			// Stays 0 for date types other than 1 and 3. In that case the loop below adds nothing,
			// and both count structures and the chart series end up empty.
			long timestamp = 0L;

			// Each case sorts by the date it will count and starts the first window at the first
			// row's date.
			switch (timeSeriesDateType) {  // determine starting counts time series date type 
			case 1:
				users = this.sortAndReturnResults(3);  // sort list by signup date to build time series graph
				timestamp  = ((RowData) users.get(0)).getSignupdate();  // earliest signupdate
				System.out.println("***counts time series initial signup time: "+((RowData) users.get(0)).getSignupdateString());
				break;

			case 3:
				users = this.sortAndReturnResults(23);  // for subscription
				timestamp  = ((RowData) users.get(0)).getSubscriptionDateLong();  // earliest subscriptionDate (stored in timestamp format)
				System.out.println("***counts time series initial subcription time: "+timestamp);
				break;

			}
			
			// Both count structures start empty on every call, so repeated calls do not pile up
			// old windows.
			int displayCountsFrequency = this.getDisplayCountsFrequency();
			HashMap countsTimeSeriesMap = new HashMap();
			ArrayList countsTimeSeriesTimestamps = new ArrayList();

			// below line is typically where the error java.lang.NoClassDefFoundError: org/jfree/data/time/Day occurs if you do not have the jcommon and jfreechart jar file(s) 
			TimeSeries results = new TimeSeries("Search Results", ( dayClass == null ? ( dayClass = classForName("org.jfree.data.time.Day") ) : dayClass ) );  
			// The TimeSeries above is built with the JFreeChart Day class, loaded once through
			// classForName and cached in the static dayClass field. Each point therefore covers
			// one calendar day.
			RowData userRowData = null;
			// Row index i doubles as the running count: after row i, i+1 rows have been counted,
			// which relies on the sort above putting rows in date order.
			for (int i = 0; (users != null) && (i < users.size()); i++) {
				userRowData = (RowData) users.get(i);
				switch (timeSeriesDateType) {  // calendar dates based time series

				case 1:
					// Rows are grouped into windows of displayCountsFrequency days starting at the
					// earliest date. With a frequency of 7, each window is 604,800,000 ms. When a
					// row falls past the window, the cumulative count i+1 is stored under the
					// window's start date, and this count includes the current row. The timestamp
					// then moves forward by whole windows until the row falls within the current
					// one. For example, with the first
					// signup on day D, a row on D+8 at i=4 stores 5 under D and moves the
					// timestamp to D+7.
					if (userRowData.getSignupdate() > (timestamp + (86400000L*displayCountsFrequency)) ) {
						countsTimeSeriesMap.put(
								SimpleDateFunctions.getFormattedDate(
										"yyyy-MM-dd", "PST", timestamp), new Integer(i+1));
						countsTimeSeriesTimestamps.add(SimpleDateFunctions.getFormattedDate(
								"yyyy-MM-dd", "PST", timestamp));
						timestamp = timestamp + (86400000L*displayCountsFrequency);
						// The frequency guard stops the loop when the window length is zero or
						// negative, since adding zero days would never move the timestamp past the
						// row.
						while (displayCountsFrequency > 0 && userRowData.getSignupdate() > (timestamp + (86400000L*displayCountsFrequency))) {
							timestamp = timestamp + (86400000L*displayCountsFrequency);
						}
					}
					// The final row always records the count under the current window start. For
					// example, 10 rows whose last row stays in the window starting at D+7 store 10
					// under D+7.
					if (i == (users.size()-1)) {  // capture last date and cumulative count
						countsTimeSeriesMap.put(SimpleDateFunctions.getFormattedDate(
										"yyyy-MM-dd", "PST", timestamp), new Integer(i+1));
						countsTimeSeriesTimestamps.add(SimpleDateFunctions.getFormattedDate(
								"yyyy-MM-dd", "PST", timestamp));
					}

					// addOrUpdate replaces the value for a day already present, so each day keeps
					// the count from its last row. For example, three signups on one day at i=0, 1
					// and 2 leave the value 3 for that day.
					results.addOrUpdate(new Day(new Date(
							userRowData.getSignupdate())), i+1);
					break;
				case 3:
					// Mirrors the signup-date case, using the subscription date stored as a long
					// timestamp for both the window test and the chart point.
					if (userRowData.getSubscriptionDateLong() > (timestamp + (86400000L*displayCountsFrequency)) ) {
						countsTimeSeriesMap.put(
								SimpleDateFunctions.getFormattedDate(
										"yyyy-MM-dd", "PST", timestamp), new Integer(i+1));
						countsTimeSeriesTimestamps.add(SimpleDateFunctions.getFormattedDate(
								"yyyy-MM-dd", "PST", timestamp));
						timestamp  = timestamp + (86400000L*displayCountsFrequency);
						while (displayCountsFrequency > 0 && userRowData.getSubscriptionDateLong() > (timestamp + (86400000L*displayCountsFrequency))) {
							timestamp  = timestamp + (86400000L*displayCountsFrequency);
						}
					}
					if (i == (users.size()-1)) {  // capture last date and cumulative count
						countsTimeSeriesMap.put(SimpleDateFunctions.getFormattedDate(
										"yyyy-MM-dd", "PST", timestamp), new Integer(i+1));
						countsTimeSeriesTimestamps.add(SimpleDateFunctions.getFormattedDate(
								"yyyy-MM-dd", "PST", timestamp));
					}
					results.addOrUpdate(new Day(new Date(
							userRowData.getSubscriptionDateLong())), i+1);
					System.out.println("***cumulativeCount: "+(i+1)+" Date: "+userRowData.getSubscriptionDate());
					break;
				} 
			}
			
			// The map and the timestamp list are stored only after every row has been processed.
			this.setCountsTimeSeriesMap(countsTimeSeriesMap);
			// Sorts the date strings with ObjectComparator before they are stored, so callers read
			// the windows in that comparator's order rather than in insertion order.
			Collections.sort(countsTimeSeriesTimestamps, new lorlelin.marketingSystem.b.ObjectComparator());
			this.setCountsTimeSeriesTimestamps(countsTimeSeriesTimestamps);  // sort counts timestamps from past to present
							
			// Create JFreeChart time counts graph
			TimeSeriesCollection subscriberDataset = new TimeSeriesCollection(results);
			// The x axis shows dates, with a tick every displayCountsFrequency days set just
			// below. The y axis shows the cumulative row count.
			DateAxis domainAxis = new DateAxis("Date");

			// Puts each tick at the start of its date period.
			domainAxis.setTickMarkPosition(DateTickMarkPosition.START);

			DateTickUnit dateTickUnit = new DateTickUnit(2, displayCountsFrequency);  // unit 2 is days
			domainAxis.setTickUnit(dateTickUnit);

			// Range axis label for the count axis; NumberAxis auto-ranges to the series' highest
			// count.
			ValueAxis rangeAxis = new NumberAxis("# PririTia Accounts");
			XYItemRenderer renderer = new XYAreaRenderer();
			renderer.setToolTipGenerator(new StandardXYToolTipGenerator(
					StandardXYToolTipGenerator.DEFAULT_TOOL_TIP_FORMAT,
					new SimpleDateFormat("d-MMM-yyyy"), new DecimalFormat(
							"0.00")));
			// Series 0, the only series, is drawn in blue with alpha 128 out of 255, so about half
			// of what lies behind the area shows through.
			renderer.setSeriesPaint(0, new Color(0, 0, 255, 128));

			XYPlot plot = new XYPlot(subscriberDataset, domainAxis,
					rangeAxis, renderer);
			// An empty title with the default font, and the legend is shown.
			JFreeChart chartSearchResults = new JFreeChart(
					"",
					JFreeChart.DEFAULT_TITLE_FONT, plot, true); // true: show legend/key
			try{
			    // Writes a 400 by 200 pixel JPEG to a fixed path, so each run replaces the
			    // previous chart file.
			    ChartUtilities.saveChartAsJPEG(new File("C:\\charts\\chartSearchResults.jpg"), chartSearchResults, 400, 200);
			} catch (IOException e) {
			    // A write failure is only logged, so the constructor still finishes and the count
			    // fields stay set.
			    System.err.println("Problem occurred creating charts.");
			}
		}

	}

	/**
	 * @return the excludeTestAccounts
	 */
	public String getExcludeTestAccounts() {
		return excludeTestAccounts;
	}

	/**
	 * @param excludeTestAccounts the excludeTestAccounts to set
	 */
	public void setExcludeTestAccounts(String excludeTestAccounts) {
		this.excludeTestAccounts = excludeTestAccounts;
	}
	
	/**
	 * Requires the row to be present in both lists, since indexOf returns -1 for a missing row and
	 * remove(-1) throws IndexOutOfBoundsException. Matching uses RowData's equals, and the object
	 * passed in is the one re-inserted. totalRowCount is left as it was.
	 */
	public void updateUserRowData(RowData userRowData, int updateType) {
		// remove the row from the results and the ID map, and put it back in
		// place unless it is an update of type 1 while test accounts are excluded
		ArrayList resultsAll = this.getSearchResultsAll();
		ArrayList resultsDistinctUsers = this.getSearchResultsDistinctUsers();
		HashMap userIDRowDataMap = this.getUserIDRowDataMap();
		String excludeTestAccounts = this.getExcludeTestAccounts();
		System.out.println("***index of object in resultsAll: "+resultsAll.indexOf(userRowData));
		System.out.println("***index of object in resultsDistinctUsers: "+resultsDistinctUsers.indexOf(userRowData));
		// Positions are taken before removal so the row can go back into the same slot and keep
		// the current sort order.
		int indexInResultsAll = resultsAll.indexOf(userRowData);
		int indexInResultsDistinctUsers = resultsDistinctUsers.indexOf(userRowData);
		resultsAll.remove(indexInResultsAll);
		resultsDistinctUsers.remove(indexInResultsDistinctUsers);
		// The key is rebuilt as a Long from the useritem ID so it matches the key type used when
		// re-putting the row below.
		userIDRowDataMap.remove(new Long(userRowData.getUseritemID()));
		
		// The row is dropped for good only when updateType is 1 and excludeTestAccounts is exactly
		// "Y". Any other combination restores it in all three places.
		if (updateType != 1 || !("Y".equals(excludeTestAccounts))) {
			
			// Re-inserting at the old index works because the removal just shifted later elements
			// left by one. Adding back at that index shifts them right again.
			resultsAll.add(indexInResultsAll, userRowData);
			resultsDistinctUsers.add(indexInResultsDistinctUsers, userRowData);
			userIDRowDataMap.put(new Long(userRowData.getUseritemID()), userRowData);
		}
	}
	
	
	/**
	 * Loads a class by name and fails with an unchecked error instead of a checked
	 * ClassNotFoundException. The caller can then use it inside a field initializer expression
	 * without a try block.
	 */
	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException notFound) {
				// initCause returns the error itself, so the cast is safe, and the original
				// ClassNotFoundException stays attached as its cause.
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
			}
		} catch (Throwable _ex) {
			// Passes the NoClassDefFoundError above, or any other Throwable from loading, such as
			// a static initializer failure, through unchanged rather than wrapped.
			throw rethrow(_ex);
		}
	}

	/**
	 * The generic T is inferred as RuntimeException at the call site, so callers need no throws
	 * clause. The cast to T is erased at runtime, so ex is thrown with its real type. The
	 * RuntimeException return type is never produced; it only lets callers write "throw
	 * rethrow(...)" so the compiler treats that path as ending.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T) ex;
	}
}
