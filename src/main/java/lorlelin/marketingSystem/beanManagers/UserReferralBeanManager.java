/*
 * Builds and runs a single SQL search over the userItem table, optionally joined to
 * userreferralinfo, and turns each result row into a RowData keyed by user item id. The
 * constructor fixes the order: setFromClause, setSelectClauses and setWhereClauses each fill one
 * inherited clause list from the filter and display beans, then runQueries may pass all three to
 * setResults. setSelectClauses also fills selectFieldMap, which setResults reads to know which
 * RowData setter each result column feeds. Billing labels come from masking the status column in
 * setUserBillingStatus, and the finished map lands in the inherited queryResults.
 */
package lorlelin.marketingSystem.beanManagers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.c.DisplayFieldsBean;
import lorlelin.marketingSystem.c.UserItemReferralFilterBean;
import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.c.x;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class UserReferralBeanManager extends BeanManager  {

	/**
	 * Supplies every WHERE condition and part of the decision to join the referral table.
	 */
	private UserItemReferralFilterBean userItemReferralFilterBean;
	/**
	 * Chooses which optional columns enter the select list and can force the referral join.
	 */
	private DisplayFieldsBean displayFieldsBean;
	/**
	 * Only its action and first date range type are read, in runQueries, to decide whether the
	 * query runs.
	 */
	private x signupTrackingBean;
	/**
	 * Extra switch for the referral join, OR'ed with the two bean checks in
	 * isUserReferralInfoTableSelected.
	 */
	private boolean  isUserReferralInfoTableSelected;
	/**
	 * Stays -1 unless a column mapped to TOTAL_ROW_COUNT_ROW_DATA_ID is read in setResults.
	 */
	private int totalRowCounts = -1;

	// maps each result column index (starting at 1) to the id of the field it holds
	private HashMap selectFieldMap;

	/**
	 * Billing labels written to RowData by setUserBillingStatus; TRIAL30 is its fallback when no
	 * listed case matches.
	 */
	public static final String TRIAL30 = "Trial30";
	public static final String TRIAL45 = "Trial45";
	public static final String TRIAL60 = "Trial60";
	public static final String TRIAL90 = "Trial90";
	public static final String TRIAL365 = "Trial365";
	public static final String PAYING = "Paying";
	public static final String VIP = "VIP";
	public static final String LIMITED = "Limited";
	public static final String LIFETIME = "Life Time";
	public static final String PRIRITIA_EMPPLOYEE = "PririTia Employee";


	/**
	 * All three clauses are built before runQueries, because setResults needs selectFieldMap and
	 * the clause lists to be ready.
	 */
	public UserReferralBeanManager(UserItemReferralFilterBean userItemReferralFilterBean,
								   DisplayFieldsBean displayFieldsBean, x signupTrackingBean) {
		this.userItemReferralFilterBean = userItemReferralFilterBean;
		this.displayFieldsBean = displayFieldsBean;
		this.signupTrackingBean = signupTrackingBean;
		setFromClause();
		setSelectClauses();
		setWhereClauses();
		runQueries();
	}


	public void runQueries() {
		// Skips the query when the action is StartSearch1 with date range 1 of
		// SUBSCRIPTION_DATE_TYPE, or when the action is StartSearch2; every other action,
		// including null, runs it.
		if ( !( "StartSearch1".equals(signupTrackingBean.getAction())  
				&& signupTrackingBean.getDateRange1Type() == x.SUBSCRIPTION_DATE_TYPE ) 
				&& !"StartSearch2".equals(signupTrackingBean.getAction())) { 
			System.out.println("***run userItemReferral table query");
			setResults(getSelectClauses(), getFromClauses(), getWhereClauses());
		}	  

	}

	/**
	 * The join is added when isUserReferralInfoTableSelected reports true; setWhereClauses checks
	 * the same test to add the matching u.useritemid=r.useritemid condition.
	 */
	protected void setFromClause() {
		fromClauses = new ArrayList();
		StringBuffer from = new StringBuffer();
		from.append("from userItem u");		
		if (this.isUserReferralInfoTableSelected()) {
			from.append(", userreferralinfo r");
		}
		fromClauses.add(from.toString());
	}	

	/**
	 * Each appended column raises selectCount and records that 1-based position in selectFieldMap,
	 * so positions match JDBC column indices. With only username and email chosen the map is 1
	 * useritemid, 2 signupdate, 3 status, 4 expiration, 5 username, 6 email.
	 */
	protected void setSelectClauses() {

		selectClauses = new ArrayList();
		selectFieldMap = new HashMap();
		StringBuffer select1 = new StringBuffer();
		StringBuffer select = new StringBuffer();

		int selectCount = 0;
		select1.append("select ");	

		// These four columns are always selected, so they always take positions 1 to 4.
		select.append("u.useritemid");
		selectCount = selectCount +1;
		selectFieldMap.put(new Integer(selectCount), new Integer(RowData.USERITEMID_ROW_DATA_ID)); 

		select.append(", r.signupdate"); 
		selectCount = selectCount +1;
		selectFieldMap.put(new Integer(selectCount), new Integer(RowData.SIGNUPDATE_ROW_DATA_ID));

		select.append(", u.status"); 
		selectCount = selectCount +1;
		selectFieldMap.put(new Integer(selectCount), new Integer(RowData.STATUS_ROW_DATA_ID));

		select.append(", u.expiration"); 
		selectCount = selectCount +1;
		selectFieldMap.put(new Integer(selectCount), new Integer(RowData.TRIALEXPIRATIONDATE_ROW_DATA_ID));

		// Optional columns follow in this fixed order; changing the order shifts later positions,
		// but the map is rebuilt to match on every call.
		if (displayFieldsBean.getSelectUsername()) {
			select.append(", u.username"); 
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.USERNAME_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectEmail()) {
			select.append(", u.email"); 
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.EMAIL_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectLastname()) {
			select.append(", u.lastname"); 
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.LASTNAME_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectFirstname()) {
			select.append(", u.firstname"); 
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.FIRSTNAME_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectCSName()) {
			select.append(", u.csname"); 
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.CSNAME_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectLocale()) {
			select.append(", u.locale");   
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.LOCALE_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectAllianceID()) {
			select.append(", r.allianceid");   
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.ALLIANCEID_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectGeneration()) {
			select.append(", r.generation");   
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.GENERATION_ROW_DATA_ID));
		}

		if (displayFieldsBean.getSelectReferral()) {
			select.append(", r.referral");   
			selectCount = selectCount +1;
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.REFERRAL_ROW_DATA_ID));
		}

		// The stored clause gets the "select " prefix; the join variant keeps only the bare column
		// list.
		selectClauses.add(select1.append(select).toString());
		setSelectClauseForJoinQuery(select.toString());
	}

	/**
	 * The column list without the leading "select ", kept for callers that build their own join
	 * around it.
	 */
	private String selectClauseForJoinQuery;

	public String getSelectClauseForJoinQuery() {
		return selectClauseForJoinQuery;
	}

	public void setSelectClauseForJoinQuery(String selectClauseForJoinQuery) {
		this.selectClauseForJoinQuery = selectClauseForJoinQuery;
	}

	/**
	 * setResults reads this map by key 1..size, so a replacement map must use consecutive keys
	 * starting at 1.
	 */
	public HashMap getSelectFieldMap() {
		return selectFieldMap;
	}

	public void setSelectFieldMap(HashMap selectFieldMap) {
		this.selectFieldMap = selectFieldMap;
	}

	/**
	 * Each filter adds "and " only when text already exists, so the first condition has no leading
	 * connector. For example, the join plus ids 5 and 7 gives " u.useritemid=r.useritemid and
	 * u.useritemid in (5, 7) ".
	 */
	protected void setWhereClauses() {
		whereClauses = new ArrayList();
		StringBuffer where = new StringBuffer();

		if (this.isUserReferralInfoTableSelected()) {
			where.append(" u.useritemid=r.useritemid ");
		}

		// The ids are read as Long objects and written as plain numbers, so they need no quoting.
		if (userItemReferralFilterBean.getSelectedUserItemIDs() != null
				&& userItemReferralFilterBean.getSelectedUserItemIDs().size() > 0) {

			long userItemID = -1;

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			where.append("u.useritemid in (");		
			for (int i = 0; i < userItemReferralFilterBean.getSelectedUserItemIDs().size(); i++) {
				userItemID = ((Long)userItemReferralFilterBean.getSelectedUserItemIDs().get(i)).longValue();
				if (i > 0) {
					where.append(", ");
				}
				where.append(userItemID);
			}	
			where.append(") ");
		}

		// A range is used only when both its start and end are positive; bounds are inclusive.
		// Start 1000 and end 2000 give "r.signupdate >= 1000 and r.signupdate <= 2000 ".
		if (userItemReferralFilterBean.getSignupStartDate1() > 0 
				&& userItemReferralFilterBean.getSignupEndDate1() > 0 ) {

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			where.append(new StringBuffer().append("r.signupdate >= ")
					.append(userItemReferralFilterBean.getSignupStartDate1())
					.append(" and r.signupdate <= ")
					.append(userItemReferralFilterBean.getSignupEndDate1())
					.append(" ")
					.toString());
		}

		// When the second range is also set it is joined with "and", so a row must fall inside
		// both ranges.
		if (userItemReferralFilterBean.getSignupStartDate2() > 0 
				&& userItemReferralFilterBean.getSignupEndDate2() > 0 ) {

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			where.append(new StringBuffer().append("r.signupdate >= ")
					.append(userItemReferralFilterBean.getSignupStartDate2())
					.append(" and r.signupdate <= ")
					.append(userItemReferralFilterBean.getSignupEndDate2())
					.append(" ")
					.toString());	
		}

		// "Y" drops rows whose username is INVITEE, "N" keeps only those rows, and an empty value
		// adds nothing.
		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getExcludeInvitee())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getExcludeInvitee())) {
				where.append("u.username != 'INVITEE' ");
			}	else if ("N".equals(userItemReferralFilterBean.getExcludeInvitee())) {
				where.append("u.username = 'INVITEE' ");
			}
		}	

		// Only the first selected username is used; it is upper-cased and matched exactly, as a
		// prefix or as a suffix.
		if (userItemReferralFilterBean.getSelectedUserNames() != null 
				&& userItemReferralFilterBean.getSelectedUserNames().size() > 0
				&& userItemReferralFilterBean.getSelectedUserNames().get(0) != null) {

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			// Every quoted value below goes through escapeSqlLiteral so a quote in the input
			// doubles rather than ending the literal.
			String selectedUsername = (String)userItemReferralFilterBean.getSelectedUserNames().get(0);

			where.append(new StringBuffer().append("(u.username = '")
					.append(escapeSqlLiteral(selectedUsername.toUpperCase()))
					.append("' or u.username like '")
					.append(escapeSqlLiteral(selectedUsername.toUpperCase()))
					.append("%' or u.username like '%")
					.append(escapeSqlLiteral(selectedUsername.toUpperCase()))
					.append("') ")
					.toString());

		}	

		// Applied only when the selectAlliances flag is "Y" and at least one alliance id is given;
		// each id becomes its own quoted entry in the IN list.
		if ("Y".equals(userItemReferralFilterBean.getSelectAlliances())
				&& userItemReferralFilterBean.getSelectedAlliances() != null
				&& userItemReferralFilterBean.getSelectedAlliances().size() > 0) {
			String selectedAllianceID = null;

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			where.append("r.allianceid in ( ");

			for (int i = 0; i < userItemReferralFilterBean.getSelectedAlliances().size(); i++) {
				selectedAllianceID = (String)userItemReferralFilterBean.getSelectedAlliances().get(i);
				if (i > 0) {
					where.append(",");
				}
				where.append(new StringBuffer().append("'").append(escapeSqlLiteral(selectedAllianceID)).append("'").toString());
			}	

			where.append(") ");

		}

		// Each server name gets ".servers.example" appended before quoting, so "cs1" becomes
		// 'cs1.servers.example'.
		if ("Y".equals(userItemReferralFilterBean.getSelectConnectionServers())
				&& userItemReferralFilterBean.getSelectedConnectionServers() != null
				&& userItemReferralFilterBean.getSelectedConnectionServers().size() > 0) {
			String selectedConnectionServer = null;

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			where.append("u.csname in (");

			for (int i = 0; i < userItemReferralFilterBean.getSelectedConnectionServers().size(); i++) {
				selectedConnectionServer = new StringBuffer().append((String)userItemReferralFilterBean.getSelectedConnectionServers().get(i)).append(".servers.example").toString();

				if (i > 0) {
					where.append(",");
				}
				where.append(new StringBuffer().append("'").append(escapeSqlLiteral(selectedConnectionServer)).append("'").toString());
			}	

			where.append(") ");

		}

		// Referral ids are Long objects written unquoted, like the user item ids above.
		if (userItemReferralFilterBean.getSelectedReferrals() != null
				&& userItemReferralFilterBean.getSelectedReferrals().size() > 0) {

			long referral = -1;

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			where.append("r.referral in (");		
			for (int i = 0; i < userItemReferralFilterBean.getSelectedReferrals().size(); i++) {
				referral = ((Long)userItemReferralFilterBean.getSelectedReferrals().get(i)).longValue();
				if (i > 0) {
					where.append(", ");
				}
				where.append(referral);
			}	
			where.append(") ");
		}	


		// With "N", the selected statuses are parsed as integers and OR'ed as bit tests.
		// ["64","256"] gives "( u.status&64 != 0  or  u.status&256 != 0  ) ". A value that is not
		// a number throws NumberFormatException out of the constructor.
		if ("N".equals(userItemReferralFilterBean.getSelectAllBillingStatuses())) {
			if (userItemReferralFilterBean.getSelectedBillingStatuses() != null
					&& userItemReferralFilterBean.getSelectedBillingStatuses().size() > 0) {
				int selectedStatus = -1;
				if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
					where.append("and ");
				}

				where.append("(");
				for (int i = 0; i < userItemReferralFilterBean.getSelectedBillingStatuses().size(); i++) {
					// Any listed bit being set is enough for the row to match.
					selectedStatus = Integer.parseInt((String)userItemReferralFilterBean.getSelectedBillingStatuses().get(i));			if (i > 0) {
						where.append(" or ");
					}
					where.append(new StringBuffer().append(" u.status&").append(selectedStatus).append(" != 0 ")
							.toString());
				}	

				where.append(" ) ");
			} 
		} else if ("EXP".equals(userItemReferralFilterBean.getSelectAllBillingStatuses())) {
			// Requires status bit 32 plus one case: a nonzero expiration earlier than now, or a
			// status bit paired with a signup date older than 30, 45, 60, 90 or 365 days. The l
			// suffixes keep the math in long; 30 days is 2,592,000,000 ms, which is above the int
			// maximum of 2,147,483,647.
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			where.append(new StringBuffer().append(" u.status&32 != 0 and ((u.expiration != 0 && u.expiration <")
					.append(System.currentTimeMillis())
					.append(") or ")
					.append("(u.status&2 != 0 and r.signupdate <=")
					.append((System.currentTimeMillis() - 1000l*60l*60l*24l*30l)) 
					.append(") or ")
					.append("(u.status&4096 != 0 and r.signupdate <=")
					.append((System.currentTimeMillis() - 1000l*60l*60l*24l*45l)) 
					.append(") or ")
					.append("(u.status&8192 != 0 and r.signupdate <=")
					.append((System.currentTimeMillis() - 1000l*60l*60l*24l*60l)) 
					.append(") or ")
					.append("(u.status&16384 != 0 and r.signupdate <=")
					.append((System.currentTimeMillis() - 1000l*60l*60l*24l*90l)) 
					.append(") or ")
					.append("(u.status&524288 != 0 and r.signupdate <=")
					.append((System.currentTimeMillis() - 1000l*60l*60l*24l*365l)) 
					.append("))")
					.toString());
		}

		// Only the first selected email is used, compared against lower(u.email) for an exact,
		// starts-with or ends-with match.
		if (userItemReferralFilterBean.getSelectedEmails() != null
				&& userItemReferralFilterBean.getSelectedEmails().size() > 0) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}
			String selectedEmail = (String)userItemReferralFilterBean.getSelectedEmails().get(0);
			where.append(new StringBuffer().append("( lower(u.email) = '")
					.append(escapeSqlLiteral(selectedEmail.toLowerCase()))
					.append("' or lower(u.email) like '")
					.append(escapeSqlLiteral(selectedEmail))
					.append("%' or lower(u.email) like '%")
					.append(escapeSqlLiteral(selectedEmail))
					.append("') ")
					.toString());

		}

		// In each Y/N filter on a status bit, "Y" requires the bit to be set and "N" requires it
		// to be clear; an empty value adds no condition.
		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectAdmin())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectAdmin())) {
				where.append("u.status&8 != 0 ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectAdmin())) {
				where.append("u.status&8 = 0 ");
			}
		}	

		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectSystemAdmin())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectSystemAdmin())) {
				where.append("u.status&2048 != 0 ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectSystemAdmin())) {
				where.append("u.status&2048 = 0 ");
			}
		}	

		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectEmployees())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectEmployees())) {
				where.append("u.status&4 != 0 ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectEmployees())) {
				where.append("u.status&4 = 0 ");
			}
		}	

		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getExcludeTestAccounts())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			// The sense here is reversed: "Y" keeps only rows whose bit 1024 is clear.
			if ("Y".equals(userItemReferralFilterBean.getExcludeTestAccounts())) {
				where.append("u.status&1024 = 0 ");
			}	else if ("N".equals(userItemReferralFilterBean.getExcludeTestAccounts())) {
				where.append("u.status&1024 != 0 ");
			}
		}	

		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectBetaStatus())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectBetaStatus())) {
				where.append("u.status&65536 != 0 ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectBetaStatus())) {
				where.append("u.status&65536 = 0 ");
			}
		}	

		// Locales come as an array, not a list, and each one is quoted and escaped into the IN
		// list.
		if ("Y".equals(userItemReferralFilterBean.getSelectLocales())
				&& userItemReferralFilterBean.getSelectedLocales() != null
				&& userItemReferralFilterBean.getSelectedLocales().length > 0) {

			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			String selectedLocale = null;

			where.append("u.locale in ( ");

			for (int i = 0; i < userItemReferralFilterBean.getSelectedLocales().length; i++) {
				selectedLocale = userItemReferralFilterBean.getSelectedLocales()[i];

				if (i > 0) {
					where.append(", ");
				}
				where.append(new StringBuffer().append("'").append(escapeSqlLiteral(selectedLocale)).append("'").toString());
			}	
			where.append(") ");
		}

		// As with email, only the first first name is used; it is lower-cased and matched exactly,
		// as a prefix or as a suffix.
		if (userItemReferralFilterBean.getSelectedFirstNames() != null
				&& userItemReferralFilterBean.getSelectedFirstNames().size() > 0) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}
			String selectedFirstname = (String)userItemReferralFilterBean.getSelectedFirstNames().get(0);
			where.append(new StringBuffer().append("(lower(u.firstname) = '")
					.append(escapeSqlLiteral(selectedFirstname.toLowerCase()))
					.append("' or lower(u.firstname) like '")
					.append(escapeSqlLiteral(selectedFirstname.toLowerCase()))
					.append("%' or u.firstname like '%")
					.append(escapeSqlLiteral(selectedFirstname.toLowerCase()))
					.append("') ")
					.toString());
		}

		// Works like the first-name filter, but on the first selected last name.
		if (userItemReferralFilterBean.getSelectedLastNames() != null
				&& userItemReferralFilterBean.getSelectedLastNames().size() > 0) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}
			String selectedFirstname = (String)userItemReferralFilterBean.getSelectedLastNames().get(0);
			where.append(new StringBuffer().append("(lower(u.lastname) = '")
					.append(escapeSqlLiteral(selectedFirstname.toLowerCase()))
					.append("' or lower(u.lastname) like '")
					.append(escapeSqlLiteral(selectedFirstname.toLowerCase()))
					.append("%' or u.lastname like '%")
					.append(escapeSqlLiteral(selectedFirstname.toLowerCase()))
					.append("') ")
					.toString());
		}

		// For the opt-out filters, "Y" matches a stored 'Y' and "N" matches a NULL column.
		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectEmailOptOut())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectEmailOptOut())) {
				where.append("u.emailoptout = 'Y' ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectEmailOptOut())) {
				where.append("u.emailoptout is null ");
			}
		}	

		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectPririTiaOptOut())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectPririTiaOptOut())) {
				where.append("u.mionetoptout = 'Y' ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectPririTiaOptOut())) {
				where.append("u.mionetoptout is null ");
			}
		}	

		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectPaymentMessageOptOut())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectPaymentMessageOptOut())) {
				where.append("u.paymessageoptout = 'Y' ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectPaymentMessageOptOut())) {
				where.append("u.paymessageoptout is null ");
			}
		}	

		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectEmailVerifiedStatus())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectEmailVerifiedStatus())) {
				where.append("u.status&512 != 0 ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectEmailVerifiedStatus())) {
				where.append("u.status&512 = 0 ");
			}
		}	

		// "Y" drops addresses matching the 'noemail%mail.example' pattern and "N" keeps only those
		// addresses.
		if (!StringFunctions.isEmpty(userItemReferralFilterBean.getExcludeInvalidEmail())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getExcludeInvalidEmail())) {
				where.append("u.email not like 'noemail%mail.example' ");
			}	else if ("N".equals(userItemReferralFilterBean.getExcludeInvalidEmail())) {
				where.append("u.email like 'noemail%mail.example' ");
			}
		}	    

	    
	    // Tests the same bit 512 as the email-verified filter, so the two filters combine on one
	    // bit.
	    if (!StringFunctions.isEmpty(userItemReferralFilterBean.getSelectAllowEmails())) {
			if (!lorlelin.util.StringFunctions.isEmpty(where.toString())) {
				where.append("and ");
			}

			if ("Y".equals(userItemReferralFilterBean.getSelectAllowEmails())) {
				where.append("u.status&512 != 0 ");
			}	else if ("N".equals(userItemReferralFilterBean.getSelectAllowEmails())) {
				where.append("u.status&512 = 0  ");
			}
		}			

		// The whole condition string goes in as a single entry, matching the single from and
		// select entries.
		whereClauses.add(where.toString());
	}	

	/**
	 * Replaces queryResults on every call, then reads rows from a connection taken with
	 * ConnectionPools.getConnectionSlave.
	 */
	public void setResults(ArrayList selectClauses, ArrayList fromClauses, ArrayList whereClauses) {
		queryResults = new QueryResults();
		HashMap results = new HashMap();
		String select = null;
		String from = null;
		String where = null;
		StringBuffer sql = new StringBuffer();

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = ConnectionPools.getConnectionSlave();

			int i = 0;
			// Only index 0 of the clause lists is run; with i fixed at 0, this is a single check
			// rather than a loop.
			if (selectClauses != null && i < selectClauses.size()) {
				select = (String)selectClauses.get(i);
				from = (String)fromClauses.get(i);
				where = (String)whereClauses.get(i);
				// The values in the WHERE text are already built into the string, so the prepared
				// statement is run with no bound parameters.
				sql = sql.append(select).append(" ").append(from).append(" where ").append(where);
				System.out.println(new StringBuffer().append("***UserReferralBeanManager sql: ").append(sql).toString());
				ps = con.prepareStatement(sql.toString());
				rs = ps.executeQuery();
				RowData userRowData = null;
				while (rs != null && rs.next()) {
					userRowData = new RowData();
					int selectFieldID = -1;
					int key = -1;
					// Walks keys 1..size of selectFieldMap, so each column is read by its JDBC
					// index and sent to the setter that the switch picks for its field id.
					for (int j = 0; j < selectFieldMap.size(); j++) { //Range, where integer starts from [1, totalColumns].
						key = j + 1;
						selectFieldID = ((Integer)selectFieldMap.get(new Integer(key))).intValue();
						switch (selectFieldID) { 
						case RowData.USERITEMID_ROW_DATA_ID:
							userRowData.setUseritemID(rs.getLong(key));
							break;
						case RowData.USERNAME_ROW_DATA_ID:
							userRowData.setUsername(rs.getString(key));
							break;	  
						case RowData.SIGNUPDATE_ROW_DATA_ID:
							userRowData.setSignupdate(rs.getLong(key));
							break;		
						case RowData.TRIALEXPIRATIONDATE_ROW_DATA_ID:
							userRowData.setTrialExpirationDate(rs.getLong(key));
							break;	
						case RowData.STATUS_ROW_DATA_ID:
							// Along with storing the raw status, this derives the billing label
							// from the same integer.
							UserStatus status = new UserStatus(rs.getInt(key));
							userRowData.setStatus(status);
							setUserBillingStatus(status, userRowData);
							break;	 
						case RowData.EMAIL_ROW_DATA_ID:
							userRowData.setEmail(rs.getString(key));
							break;	    
						case RowData.UNVERIFIEDEMAIL_ROW_DATA_ID:
							userRowData.setUnverifiedEmail(rs.getString(key));
							break;	
						case RowData.FIRSTNAME_ROW_DATA_ID:
							userRowData.setFirstname(rs.getString(key));
							break;	  
						case RowData.LASTNAME_ROW_DATA_ID:
							userRowData.setLastname(rs.getString(key));
							break;	 
						case RowData.LOCALE_ROW_DATA_ID:
							userRowData.setLocale(rs.getString(key));
							break;
						case RowData.CSNAME_ROW_DATA_ID:
							userRowData.setCsname(rs.getString(key));
							break;	 
						case RowData.ALLIANCEID_ROW_DATA_ID:
							userRowData.setAllianceID(rs.getString(key));
							break;	  
						case RowData.REFERRAL_ROW_DATA_ID:
							userRowData.setReferral(rs.getLong(key));
							break;	
						case RowData.GENERATION_ROW_DATA_ID:
							userRowData.setGeneration(rs.getInt(key));
							break;	
						// Has an effect only if selectFieldMap maps some column to the total
						// count; the shown select list never adds one.
						case RowData.TOTAL_ROW_COUNT_ROW_DATA_ID:
							setTotalRowCounts(rs.getInt(key));
							break;		
						}

					}
					// Rows are keyed by user item id, so a later row with the same id replaces the
					// earlier one.
					results.put(new Long(userRowData.getUseritemID()), userRowData);
				}		  
				// Keying by user item id leaves one entry per user, which is the case this flag
				// marks.
				queryResults.setIsDistinctUser(true);   
				queryResults.setResults(results);
			}
		  // Resources are released on the normal path here and on the failure path in the catch
		  // block.
		  ConnectionPools.closeAndCatch(rs, ps, con);
		} catch (Throwable t) {
			// The trace is printed before the cause is wrapped and rethrown.
			t.printStackTrace();
		  ConnectionPools.closeAndCatch(rs, ps, con);
		  // the search fails rather than report no referrals
		  throw new RuntimeException(t);
		}
	}

	/**
	 * Applies one column to a row by the same field id switch used in setResults, minus the
	 * USERITEMID case, so the row's id stays as it was. It returns the same RowData passed in.
	 */
	public RowData setUserItemReferralFields(RowData userRowData, 
										   int selectFieldID, int key, ResultSet rs) throws Throwable {
	   
										  
		switch (selectFieldID) {
		case RowData.USERNAME_ROW_DATA_ID:
			userRowData.setUsername(rs.getString(key));
			break;	  
		case RowData.SIGNUPDATE_ROW_DATA_ID:
			userRowData.setSignupdate(rs.getLong(key));
			break;	
		case RowData.TRIALEXPIRATIONDATE_ROW_DATA_ID:
			userRowData.setTrialExpirationDate(rs.getLong(key));
			break;	
		case RowData.STATUS_ROW_DATA_ID:
			UserStatus status = new UserStatus(rs.getInt(key));
			userRowData.setStatus(status);
			setUserBillingStatus(status, userRowData);
			break;	 
		case RowData.EMAIL_ROW_DATA_ID:
			userRowData.setEmail(rs.getString(key));
			break;	    
		case RowData.UNVERIFIEDEMAIL_ROW_DATA_ID:
		userRowData.setUnverifiedEmail(rs.getString(key));
			break;	
		case RowData.FIRSTNAME_ROW_DATA_ID:
			userRowData.setFirstname(rs.getString(key));
			break;	  
		case RowData.LASTNAME_ROW_DATA_ID:
			userRowData.setLastname(rs.getString(key));
			break;	 
		case RowData.LOCALE_ROW_DATA_ID:
			userRowData.setLocale(rs.getString(key));
			break;
		case RowData.CSNAME_ROW_DATA_ID:
			userRowData.setCsname(rs.getString(key));
			break;	 
		case RowData.ALLIANCEID_ROW_DATA_ID:
			userRowData.setAllianceID(rs.getString(key));
			break;	  
		case RowData.REFERRAL_ROW_DATA_ID:
			userRowData.setReferral(rs.getLong(key));
			break;	
		case RowData.GENERATION_ROW_DATA_ID:
			userRowData.setGeneration(rs.getInt(key));
			break;	
		case RowData.TOTAL_ROW_COUNT_ROW_DATA_ID:
			setTotalRowCounts(rs.getInt(key));
			break;	
		}
		return userRowData;
	}

	/**
	 * Masks the status and picks a label only when the masked value equals exactly one listed
	 * case. A masked value of 128 gives "Life Time". A masked value of 0, or any mix of several
	 * billing bits, falls to the default TRIAL30.
	 */
	public void setUserBillingStatus(UserStatus status, RowData rowData) {
		// mask of all status bits that describe a billing status
		int allBillingStatuses = 553446;
		switch (status.getStatus() & allBillingStatuses) {
		case 4*1024 : rowData.setBillingStatus(TRIAL45); break;
		case 8*1024 : rowData.setBillingStatus(TRIAL60); break;  
		case 16*1024 : rowData.setBillingStatus(TRIAL90); break;
		case 1024*512 : rowData.setBillingStatus(TRIAL365); break;
		case 64: rowData.setBillingStatus(PAYING); break;
		case 256: rowData.setBillingStatus(VIP); break;
		case  32 : rowData.setBillingStatus(LIMITED); break;
		case 128: rowData.setBillingStatus(LIFETIME); break;
		case 4: rowData.setBillingStatus(PRIRITIA_EMPPLOYEE); break;
		default: rowData.setBillingStatus(TRIAL30); break;
		}			
	}

	/**
	 * Calling setIsUserReferralInfoTableSelected(false) cannot turn off the join when either bean
	 * still requests referral fields or filters. setFromClause and setWhereClauses both read this
	 * result.
	 */
	public boolean isUserReferralInfoTableSelected() {
		return isUserReferralInfoTableSelected 
		|| displayFieldsBean.isUserReferralinfoFieldsSelected()
		|| userItemReferralFilterBean.isUserReferralInfoTableFiltersSelected();
	}

	public void setIsUserReferralInfoTableSelected(boolean value) {
		this.isUserReferralInfoTableSelected = value;
	}

	/**
	 * Only the first signup range's strings are exposed; the second range has no getter here.
	 */
	public String getSignupStartDateString() {
		return userItemReferralFilterBean.getSignupStartDateString1();
	}

	public String getSignupEndDateString() {
		return userItemReferralFilterBean.getSignupEndDateString1();
	}

	public int getTotalRowCounts() {
		return totalRowCounts;
	}

	public void setTotalRowCounts(int totalRowCounts) {
		this.totalRowCounts = totalRowCounts;
	}

	// escapes a value for use inside a single-quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
