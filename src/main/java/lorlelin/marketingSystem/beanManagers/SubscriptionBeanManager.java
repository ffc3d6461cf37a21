/*
 * Builds one SQL query over user subscriptions from a filter bean and a display-fields bean, runs
 * it, and loads the rows into a QueryResults. The constructor's order matters: setSelectClauses
 * decides tracking, whether referral columns are included and the column-position map;
 * setFromClauses reads that referral flag; setWhereClauses fills the bound parameters; runQueries
 * then executes. In tracking mode the referral manager's select list and field map are merged in
 * and results group several rows per user; otherwise each user keeps one row. When
 * isSubscriptionTableSelected is false every step is skipped and queryResults stays null.
 */
package lorlelin.marketingSystem.beanManagers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.c.SubscriptionFilterBean;
import lorlelin.marketingSystem.c.x;
import lorlelin.util.StringFunctions;

public class SubscriptionBeanManager extends BeanManager {
	
	/**
	 * Must already hold its own clauses: setWhereClauses reads its first where clause, and
	 * tracking mode copies its select list and field map.
	 */
	private UserReferralBeanManager userItemReferralBeanManager;
	private SubscriptionFilterBean subscriptionFilterBean;
	/**
	 * Hides the inherited field of the same name; the constructor assigns only this one.
	 */
	private lorlelin.marketingSystem.c.DisplayFieldsBean displayFieldsBean;
	private x signupTrackingBean;
	
	// contain all the selected in select clause
	private HashMap selectFieldMap;
	
	// default false get distinct user count, true get tracing user row count
	private boolean selectTracking;
	
	// default false don't get UserItemReferral fields, true get them
	private boolean selectUserItemReferralFields;
	/**
	 * The select column list without the leading "select " keyword.
	 */
	private String selectClauseForJoinQuery;
	
	// values bound to the placeholders of the where clause, in order
	private ArrayList whereParameters;

	
	/**
	 * All work, including the database query, happens here, so construction fails with a
	 * RuntimeException if the query does.
	 */
	public SubscriptionBeanManager(UserReferralBeanManager userItemReferralBeanManager,
			SubscriptionFilterBean subscriptionFilterBean,
			lorlelin.marketingSystem.c.DisplayFieldsBean displayFieldsBean,
			x signupTrackingBean) {
		
		this.userItemReferralBeanManager = userItemReferralBeanManager;
		this.displayFieldsBean = displayFieldsBean;
		this.subscriptionFilterBean = subscriptionFilterBean;
		this.signupTrackingBean = signupTrackingBean;
		
		setSelectClauses();
		setFromClauses();
		setWhereClauses();
		runQueries();
	}
	
	public void runQueries() {
		// skip the query for StartSearch2 when date range 2 type is 5
		if(!"StartSearch2".equals(signupTrackingBean.getAction()) || signupTrackingBean.getDateRange2Type() != x.PAYMENT_TRANSACTION_DATE_TYPE) {
			
			// When the query is skipped, queryResults keeps its null default, so getQueryResults
			// returns null.
			setResults(getSelectClauses(), getFromClauses(), getWhereClauses(), 
					displayFieldsBean.getSelectDisplayDistinctUsers());
			
		}
		
	}
	
	/**
	 * Each column appended increments selectCount and maps that 1-based position to a RowData
	 * field ID, so the SQL list and selectFieldMap stay aligned. Example without tracking or date
	 * constraints, showing only country: "select u.useritemid, s.subscriptionid, b.country" with
	 * map {1: USERITEMID, 2: SUBSCRIPTIONID, 3: COUNTRY}.
	 */
	public void setSelectClauses() {
		if(isSubscriptionTableSelected()) {
			selectClauses = new ArrayList();
			
			selectFieldMap = new HashMap();
			
			StringBuffer select1 = new StringBuffer("select ");
			StringBuffer select = new StringBuffer();
			
			int selectCount = 0;
			
			// get user tracking inforamtion
			if ("StartSearch2".equals(signupTrackingBean.getAction()) || signupTrackingBean.getDateRange1Type() == x.SUBSCRIPTION_DATE_TYPE) {
				setSelectTracking(true);
				
				// get all fields for UserItemReferral select clause
				select.append(userItemReferralBeanManager.getSelectClauseForJoinQuery());
				
				// copy all fields mapping from userItemReferralBeanManager
				selectFieldMap = copyFieldsMapping(userItemReferralBeanManager.getSelectFieldMap(), selectFieldMap);
				if(selectFieldMap != null) {
					// Positions continue after the copied referral columns, so subscription
					// columns are numbered from size+1.
					selectCount += selectFieldMap.size();
				}
				
				// set get UserItemReferral fields in select clause to true
				setSelectUserItemReferralFields(true);
			}
			
			// select useritemid when the UserItemReferral fields are not selected
			if(!getSelectUserItemReferralFields()) {
				// Without tracking, useritemid is column 1, which setResults uses as the lookup
				// key; with tracking, column 1 comes from the referral select list.
				selectCount ++;
				select.append("u.useritemid");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.USERITEMID_ROW_DATA_ID));
			}
			
			// set get subscriptionid in uesrsubscriptioninfo fields, but is not display field 
			selectCount ++;
			// Always selected: in tracking mode it keys each user's inner row map, and this append
			// starts with a comma, so the list before it must not be empty.
			select.append(", s.subscriptionid");
			selectFieldMap.put(new Integer(selectCount), new Integer(RowData.SUBSCRIPTIONID_ROW_DATA_ID));
			
			// if signup tracking set constrain as subscription date and not checked display subscription date in display fields
			if((signupTrackingBean.getDateRange1Type() == x.SUBSCRIPTION_DATE_TYPE 
					|| signupTrackingBean.getDateRange2Type() == x.SUBSCRIPTION_DATE_TYPE)
					&& !displayFieldsBean.getSelectSubscriptionDate()) {
				// This and the next block exclude each other through getSelectSubscriptionDate, so
				// s.subscriptiondate appears at most once.
				selectCount ++;
				select.append(", s.subscriptiondate");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.SUBSCRIPTIONDATE_ROW_DATA_ID));
			}
			if(displayFieldsBean.getSelectSubscriptionDate()) {
				selectCount ++;
				select.append(", s.subscriptiondate");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.SUBSCRIPTIONDATE_ROW_DATA_ID));			
			}
			if(displayFieldsBean.getSelectSubscriptionType()) {
				selectCount ++;
				select.append(", p.billingcycle");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.SUBSCRIPTIONTYPE_ROW_DATA_ID));			
			}
			if(displayFieldsBean.getSelectCancellationEffectiveDate() || ("StartSearch2".equals(signupTrackingBean.getAction()) && signupTrackingBean.getDateRange2Type() == x.CANCELLATION_EFFECTIVE_DATE_TYPE)) {
				// Selected for display or because StartSearch2 filters date range 2 on
				// cancellation date.
				selectCount ++;
				select.append(", s.cancellationdate");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.CANCELLATIONDATE_ROW_DATA_ID));			
			}
			if(displayFieldsBean.getSelectProductName()) {
				selectCount ++;
				select.append(", p.optionname");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.PRODUCTNAME_ROW_DATA_ID));		
			}
			if(displayFieldsBean.getSelectCountry()) {
				selectCount ++;
				select.append(", b.country");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.COUNTRY_ROW_DATA_ID));			
			}
			if(displayFieldsBean.getSelectState()) {
				selectCount ++;
				select.append(", b.state");
				selectFieldMap.put(new Integer(selectCount), new Integer(RowData.STATE_ROW_DATA_ID));			
			}
			
			// Only one clause is stored, and setResults runs only index 0.
			selectClauses.add(select1.append(select).toString());
			
			// set select clause for JoinQuery
			setSelectClauseForJoinQuery(select.toString());
		}
	}
	
	public String getSelectClauseForJoinQuery() {
		return selectClauseForJoinQuery;
	}
	public void setSelectClauseForJoinQuery(String selectClauseForJoinQuery) {
		this.selectClauseForJoinQuery = selectClauseForJoinQuery;
	}

	public HashMap getSelectFieldMap() {
		return selectFieldMap;
	}
	public void setSelectFieldMap(HashMap selectFieldMap) {
		this.selectFieldMap = selectFieldMap;
	}

	public boolean getSelectUserItemReferralFields() {
		return selectUserItemReferralFields;
	}
	public void setSelectUserItemReferralFields(boolean selectUserItemReferralFields) {
		this.selectUserItemReferralFields = selectUserItemReferralFields;
	}

	/**
	 * Tables are comma-listed and joined through conditions in setWhereClauses; it reads
	 * selectUserItemReferralFields, so it must run after setSelectClauses. Billing and payment
	 * option tables appear under the same tests that add their join conditions.
	 */
	public void setFromClauses() {
		if(isSubscriptionTableSelected()) {
			fromClauses = new ArrayList();
			StringBuffer from1 = new StringBuffer("from ");
			StringBuffer from = new StringBuffer();
			
			from.append("userItem u");
			
			if(userItemReferralBeanManager.isUserReferralInfoTableSelected() || selectUserItemReferralFields) {
				from.append(", userreferralInfo r");
			}
			
			from.append(", usersubscriptioninfo s");
			
			if(isBillingInfoTableSelected()) {
				from.append(", billingInfo b");
			}
			if(isPaymentOptionsTableSelected()) {
				from.append(", paymentoptions p");
			}
			
			fromClauses.add(from1.append(from).toString());
		}
	}
	
	public void setWhereClauses() {
		if(isSubscriptionTableSelected()) {
			whereClauses = new ArrayList();
			whereParameters = new ArrayList();
			StringBuffer where1 = new StringBuffer("where ");
			StringBuffer where = new StringBuffer();
			
			where.append("u.useritemid=s.useritemid ");
			
			// Throws if the referral manager's where list is null or empty; its clause is appended
			// directly before the next "and", so it must end with a space.
			String UserItemReferralWhereClause = ((String)userItemReferralBeanManager.getWhereClauses().get(0));
			where.append("and ").append(UserItemReferralWhereClause);
			
			if(isBillingInfoTableSelected()) {
				where.append("and b.subscriptionid=s.subscriptionid ");
			}
			if(isPaymentOptionsTableSelected()) {
				where.append("and p.paymentoptionid=s.paymentoptionid ");
			}
			
			// add restrictions
			// subscription date
			// subscription date range 1
			if(!StringFunctions.isEmpty(subscriptionFilterBean.getSubscriptionStartDate1()) && !StringFunctions.isEmpty(subscriptionFilterBean.getSubscriptionEndDate1())) {
				where.append(" and s.subscriptiondate >= ?")
					.append(" and s.subscriptiondate <= ? ");
				// Parameters are added in the order their placeholders appear; with both
				// subscription ranges set the list holds start1, end1, start2, end2 for
				// placeholders 1 to 4.
				whereParameters.add(subscriptionFilterBean.getSubscriptionStartDate1());
				whereParameters.add(subscriptionFilterBean.getSubscriptionEndDate1());
			}
			// subscription date range 2
			if(!StringFunctions.isEmpty(subscriptionFilterBean.getSubscriptionStartDate2()) && !StringFunctions.isEmpty(subscriptionFilterBean.getSubscriptionEndDate2())) {
				where.append(" and s.subscriptiondate >= ?")
					.append(" and s.subscriptiondate <= ? ");
				whereParameters.add(subscriptionFilterBean.getSubscriptionStartDate2());
				whereParameters.add(subscriptionFilterBean.getSubscriptionEndDate2());
			}
			
			// cancellation effective date range2
			if ("StartSearch2".equals(signupTrackingBean.getAction()) && signupTrackingBean.getDateRange2Type() == x.CANCELLATION_EFFECTIVE_DATE_TYPE) {
				where.append(" and s.cancellationdate is not null")
					.append(" and s.cancellationdate >= ?")
					.append(" and s.cancellationdate <= ? ");
				// These two are added without an emptiness check; a null value is later passed to
				// setString as null.
				whereParameters.add(subscriptionFilterBean.getCancellationEffectiveStartDate2());
				whereParameters.add(subscriptionFilterBean.getCancellationEffectiveEndDate2());
			}
			
			// if Choose specific prodcuts and not *ALL*
			if("Y".equals(subscriptionFilterBean.getSelectPorducts()) && subscriptionFilterBean.getSelectedProducts() != null && subscriptionFilterBean.getSelectedProducts().size() > 0) {
				where.append(" and s.paymentoptionid in (");
				
				// Product IDs are written into the SQL text rather than bound, and each must be an
				// Integer. Example: [3, 8] gives " and s.paymentoptionid in (3, 8)".
				ArrayList selectedProductIDs = subscriptionFilterBean.getSelectedProducts();
				int productID = -1;
				for(int i=0; i<selectedProductIDs.size(); i++) {
					if(i > 0) {
						where.append(", ");
					}
					productID = ((Integer)selectedProductIDs.get(i)).intValue();
					where.append(productID);
				}
				
				where.append(")");
			}
			
			// set order by useritemid
			where.append(" order by s.useritemid");
			
			// The preceding order by s.useritemid keeps each user's rows consecutive, which the
			// tracking branch of setResults needs to detect a change of user.
			whereClauses.add(where1.append(where).toString());
		} 
		
	}
	
	/**
	 * Without tracking, results maps useritemid to one RowData. With tracking, it maps useritemid to a
	 * HashMap of subscriptionID to RowData.
	 */
	public void setResults(ArrayList selectClauses, ArrayList fromClauses, ArrayList whereClauses, boolean displayDistinctUsers) {
		// Relies on selectFieldMap and whereParameters set by setSelectClauses and
		// setWhereClauses, so those must run first.
		if(isSubscriptionTableSelected()) {
			queryResults = new QueryResults();
			HashMap results = new HashMap();
			
			
			HashMap singleUserRows = new HashMap();
			
			String select = null;
			String from = null;
			String where = null;
			StringBuffer sql = new StringBuffer();
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try {
				con = lorlelin.db.connection.ConnectionPools.getConnectionSlave();
				
				// only the first clause set is run
				int i = 0;
				// fromClauses and whereClauses must hold an entry at the same index as the select
				// clause.
				if(selectClauses != null && i<selectClauses.size()) {
					select = (String)selectClauses.get(i);
					from = (String)fromClauses.get(i);
					where = (String)whereClauses.get(i);
					
					sql = sql.append(select).append(" ").append(from).append(" ").append(where);
					System.out.println("***SubscriptionBeanManager sql: "+sql);
					
					ps = con.prepareStatement(sql.toString());
					if(whereParameters != null) {
						// Each value is bound as a string at position p+1, so the list length must
						// equal the number of placeholders.
						for(int p=0; p<whereParameters.size(); p++) {
							Object value = whereParameters.get(p);
							ps.setString(p+1, value != null ? value.toString() : null);
						}
					}
					rs = ps.executeQuery();
					
					RowData userRowData = null;
					
					
					// -1 means no user seen yet; the tracking branch relies on it when comparing
					// users.
					long currentUserItemID = -1;
					long previousUserItemID = -1;
					
					HashMap previousSingleUserRows = null;
					
					int sameUserRowCount = 0;
					
					int rowCount = 0;
					
					int selectFieldID = -1;
					int key = -1;
					
					while(rs != null && rs.next()) {
						
						//row data
						userRowData = new RowData();
						
						// Without tracking, a user already seen reuses its stored RowData, so later rows
						// overwrite its fields. Column 1 is the lookup key.
						if(!getSelectTracking() && results.get(new Long(rs.getLong(1))) != null) {
							userRowData = (RowData) results.get(new Long(rs.getLong(1)));
						} else {
							System.out.println("***rs.getInt(1) useritemID: "+rs.getInt(1));
							// With tracking, or for a user not yet in results, this fetches the
							// user's existing inner map or starts a new one.
							if(results.get(new Long(rs.getInt(1))) != null) {
								System.out.println("***found single user rows object ");
								singleUserRows = (HashMap) results.get(new Long(rs.getInt(1)));
							} else {
								System.out.println("***get new single user rows object ");
								singleUserRows = new HashMap();
							}
						}
						
						// Reads positions 1 to size in order; every position must be in
						// selectFieldMap or the intValue call throws NullPointerException.
						for(int j=0; j<selectFieldMap.size(); j++) {
							key = j+1;
							//get selectFieldID from map
							selectFieldID = ((Integer)selectFieldMap.get(new Integer(key))).intValue();
							switch(selectFieldID) {
							case RowData.USERITEMID_ROW_DATA_ID:
								System.out.println("***copy userItemID "+rs.getLong(key)+" rowCount: "+ (++rowCount));
								
								// currentUserItemID changes only on a column mapped to
								// USERITEMID_ROW_DATA_ID, so that mapping must be present for user
								// changes to be seen.
								currentUserItemID = rs.getLong(key);
								userRowData.setUseritemID(rs.getLong(key));
								break;
							case RowData.PRODUCTNAME_ROW_DATA_ID:
								userRowData.setProductName(rs.getString(key));
								break;
							case RowData.SUBSCRIPTIONDATE_ROW_DATA_ID:
								userRowData.setSubscriptionDate(rs.getString(key));
								userRowData.setSubscriptionDateLong();
								break;
							case RowData.SUBSCRIPTIONTYPE_ROW_DATA_ID:
								userRowData.setSubscriptionType(rs.getString(key));
								break;
							case RowData.CANCELLATIONDATE_ROW_DATA_ID:
								userRowData.setCancellationDate(rs.getString(key));
								userRowData.setCancellationDateLong();
								break;
							case RowData.COUNTRY_ROW_DATA_ID:
								userRowData.setCountry(rs.getString(key));
								break;
							case RowData.STATE_ROW_DATA_ID:
								userRowData.setState(rs.getString(key));
								break;
							case RowData.TRACKINGROWCOUNT_ROW_DATA_ID:
								userRowData.setTrackingRowCount(rs.getInt(key));
								break;
							case RowData.SUBSCRIPTIONID_ROW_DATA_ID:
								userRowData.setSubscriptionID(rs.getInt(key));
								break;
							default:
									
							} // end swtich selectFieldID
							
							// get UserItemReferral Fields
							if(getSelectUserItemReferralFields()) {
								// Each column is also offered to the referral manager, and the RowData
								// it returns replaces userRowData.
								userRowData = userItemReferralBeanManager.setUserItemReferralFields(userRowData, selectFieldID, key, rs);
							}
							
						} // end for
						
						
						if(!getSelectTracking()) {
							System.out.println("***subscription results not tracking");
							results.put(new Long(userRowData.getUseritemID()), userRowData);
						} else {
							System.out.println("***subscription results tracking");
							// The first tracked row seeds the previous user from itself, so no
							// change is detected on it.
							if(previousSingleUserRows == null) {
								previousSingleUserRows = singleUserRows;
								previousUserItemID = currentUserItemID;
							}
							
							// On a change of user, the finished user's rows get their row total
							// and are stored again. Example for users 10, 10, 12: the count
							// reaches 2, the third row stamps 2 on user 10's rows and resets it,
							// then it becomes 1, and the stamp after the loop puts 1 on user 12's
							// row.
							if(currentUserItemID != previousUserItemID && previousUserItemID != -1) {
								
								// add the previous rows count node subtotal count to previous single user rows
								setPreviousSingleUserRowCount(previousSingleUserRows, sameUserRowCount);
								
								System.out.println("**add previous single user rows to results previousUserItemID: "+previousUserItemID);
								results.put(new Long(previousUserItemID), previousSingleUserRows);
								
								// reset previous row count to 1
								previousUserItemID = currentUserItemID;
								sameUserRowCount = 0;
							}
							
							sameUserRowCount ++;
							
							System.out.println("***add current user to single user rows subscriptionID: "+userRowData.getSubscriptionID());
							// Rows of one user with the same subscription ID replace each other
							// here, but each is still counted in sameUserRowCount.
							singleUserRows.put(new Integer(userRowData.getSubscriptionID()), userRowData);
							
							// Storing the map on every row keeps results complete even for the
							// last user, whose total is only stamped after the loop.
							results.put(new Long(userRowData.getUseritemID()), singleUserRows);
							
							previousSingleUserRows = singleUserRows;
							
							System.out.println("**add current user rows to results row counts "+results.size()+" userItemID: "+userRowData.getUseritemID());
						}
						
						
					} // end while rs
					
					// add the last user's rows count to its single user rows
					if(getSelectTracking() && previousSingleUserRows != null) {
						// No change of user follows the last group, so its total is applied here.
						setPreviousSingleUserRowCount(previousSingleUserRows, sameUserRowCount);
					}
					
					// set distinct users or not
					if(!getSelectTracking()) {
						// This flag tells QueryResults whether the values in results are RowData objects or maps.
						queryResults.setIsDistinctUser(true);
					} else {
						queryResults.setIsDistinctUser(false);
					}
					
					
					System.out.println("***subscription results row counts: "+results.size());
					queryResults.setResults(results);
				}

				// Closed here on success and in the catch block on failure; closeAndCatch receives
				// whichever of the three were opened, the others still null.
				lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
				
			} catch(Throwable t) {
				t.printStackTrace();
				lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
				// the search fails rather than report no subscriptions
				throw new RuntimeException(t);
			}
			
		}
	}
	
	public boolean getSelectTracking() {
		return selectTracking;
	}
	public void setSelectTracking(boolean selectTracking) {
		this.selectTracking = selectTracking;
	}
	
	/**
	 * Gates every step: true when subscription display fields or subscription filters are chosen.
	 */
	public boolean isSubscriptionTableSelected() {
		return (displayFieldsBean.isSubscriptionTableFieldsSelected() 
				|| subscriptionFilterBean.isSubscriptionTableFilterSelected());
	}
	
	public boolean isBillingInfoTableSelected() {
		return displayFieldsBean.isBillingInfoTableFieldsSelected();
	}
	
	public boolean isPaymentOptionsTableSelected() {
		return displayFieldsBean.isPaymentOptionsTableFieldsSelected();
	}
	
	
	/**
	 * Copies one column into userRowData by field ID and returns the same object; unknown IDs
	 * leave it unchanged. Unlike the loop in setResults, it does not call setSubscriptionDateLong
	 * or setCancellationDateLong.
	 */
	public RowData setSubscriptionFields(RowData userRowData, int selectFieldID, int key, ResultSet rs) throws Throwable {
		switch(selectFieldID) {
		case RowData.PRODUCTNAME_ROW_DATA_ID:
			userRowData.setProductName(rs.getString(key));
			break;
		case RowData.SUBSCRIPTIONDATE_ROW_DATA_ID:
			// subscription date here
			System.out.println("***copy subscription date: "+rs.getString(key));
			userRowData.setSubscriptionDate(rs.getString(key));
			break;
		case RowData.SUBSCRIPTIONTYPE_ROW_DATA_ID:
			userRowData.setSubscriptionType(rs.getString(key));
			break;
		case RowData.CANCELLATIONDATE_ROW_DATA_ID:
			System.out.println("***copy cancellation date: "+rs.getString(key));
			userRowData.setCancellationDate(rs.getString(key));
			break;
		case RowData.COUNTRY_ROW_DATA_ID:
			userRowData.setCountry(rs.getString(key));
			break;
		case RowData.STATE_ROW_DATA_ID:
			userRowData.setState(rs.getString(key));
			break;
		case RowData.TRACKINGROWCOUNT_ROW_DATA_ID:
			userRowData.setTrackingRowCount(rs.getInt(key));
			break;
		case RowData.SUBSCRIPTIONID_ROW_DATA_ID:
			userRowData.setSubscriptionID(rs.getInt(key));
			break;
		default:
				
		} // end swtich
			
		return userRowData;
	}
}
