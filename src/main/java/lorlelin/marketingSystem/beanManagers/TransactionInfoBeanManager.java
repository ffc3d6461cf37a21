package lorlelin.marketingSystem.beanManagers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.c.TransactionInfoFilterBean;
import lorlelin.marketingSystem.c.x;

public class TransactionInfoBeanManager extends BeanManager {
    private UserReferralBeanManager userItemReferralBeanManager;
    private SubscriptionBeanManager subscriptionBeanManager;
    
    /** The beans */
    private TransactionInfoFilterBean transactionInfoFilterBean;
    private x signupTrackingBean;
    
    /** The select field map. Key is the order of the field in the select clause. Value is the field id */
    private HashMap selectFieldMap; 
    
    /** A boolean to denote if the query contains tracking information ie signup/tried date */
    private boolean selectTracking;
    
    /** Booleans to determine whether or not to select user item referral and subscription fields */
    private boolean selectUserItemReferralFields;
    private boolean selectSubscriptionFields;
    
    /** Set up the clauses for this filter and run the queries */
    public TransactionInfoBeanManager(UserReferralBeanManager userItemReferralBeanManager, SubscriptionBeanManager subscriptionBeanManager,
    			TransactionInfoFilterBean transactionInfoFilterBean, lorlelin.marketingSystem.c.DisplayFieldsBean displayFieldsBean, x signupTrackingBean) {
    	
    	this.userItemReferralBeanManager = userItemReferralBeanManager;
    	this.subscriptionBeanManager = subscriptionBeanManager;
    	this.transactionInfoFilterBean = transactionInfoFilterBean;
    	this.displayFieldsBean = displayFieldsBean;
    	this.signupTrackingBean = signupTrackingBean;
    	
    	System.out.println("***payment start date: "+transactionInfoFilterBean.getStartPaymentTimestamp2()+
    			" payment end date: "+transactionInfoFilterBean.getEndPaymentTimestamp2());
    	
    	// Order matters: setSelectClause decides whether tracking is on, and setWhereClause reads
    	// that flag to add the timestamp range or the group by, so select must run before where,
    	// and both before runQueries.
    	this.setFromClause();
    	this.setSelectClause();
    	this.setWhereClause();
    	this.runQueries();
    	
    }  //end constructor
    
    public void runQueries() {
    	this.setResults(getSelectClauses(), getFromClauses(), getWhereClauses(), displayFieldsBean.getSelectDisplayDistinctUsers());
    } //end runQueries()
    
    /** From clause is the same for all queries. */
    protected void setFromClause() {
    	// Each clause builder does nothing when the transaction table is neither filtered nor
    	// displayed, and setResults then skips the query.
    	if(this.isTransactionTableSelected()) {
	
	    	this.fromClauses = new ArrayList();
	    	
	    	//from clause
	    	StringBuffer from = new StringBuffer();
	    	from.append("from useritem u, usersubscriptioninfo s, transactioninfo t");
	    	
	    	//user referral info table fields
	    	if(userItemReferralBeanManager.isUserReferralInfoTableSelected()) {
	    		from.append(", userreferralinfo r");
	    	} 
	    	
	    	//use the same from clause for all select clauses
	    	fromClauses.add(from.toString());
    	} //end if(transaction table selected)
    } //end setFromClause()
    
    protected void setSelectClause() {
    	if(this.isTransactionTableSelected()) {
    		
    		this.selectClauses = new ArrayList();
    		this.selectFieldMap = new HashMap();
    		
    		//select clause
    		StringBuffer select = new StringBuffer();
    		int selectCount = 0;
    		select.append("select s.useritemid");
    		selectCount++;
    		// Keys are 1-based column positions in the select clause and values are field ids
    		// handled by the switch in setResults, e.g. key 1 is s.useritemid (id 1) and key 2 is
    		// t.transactioninfoid (id 50).
    		selectFieldMap.put(new Integer(selectCount),new Integer(RowData.USERITEMID_ROW_DATA_ID));
    		
    		//get transaction info id
    		selectCount++;
    		select.append(", t.transactioninfoid");
    		selectFieldMap.put(new Integer(selectCount),new Integer(RowData.TRANSACTIONINFOID_ROW_DATA_ID));
    		
    		// Tracking only applies when the action is "StartSearch2" and date range 2 type is 5;
    		// it then always pulls referral and subscription columns.
    		if("StartSearch2".equals(signupTrackingBean.getAction()) && 
    				signupTrackingBean.getDateRange2Type() == x.PAYMENT_TRANSACTION_DATE_TYPE) {
    			System.out.println("***transaction select tracking");
        		setSelectTracking(true); 
        		
        		//always select referral fields if tracking this table query
        		setSelectUserItemReferralFields(true);
        		
        		//select subscription fields
        		setSelectSubscriptionFields(true);
        		
        		select.append(", "+userItemReferralBeanManager.getSelectClauseForJoinQuery());
        		
        		//update field index and add fields to the field map
        		selectFieldMap = this.copyFieldsMapping(userItemReferralBeanManager.getSelectFieldMap(), selectFieldMap);
        		
        		//update the select count
        		if(userItemReferralBeanManager.getSelectFieldMap() != null) {
        			selectCount = selectCount + userItemReferralBeanManager.getSelectFieldMap().size();
        		}
        		
    			select.append(", " + subscriptionBeanManager.getSelectClauseForJoinQuery());
    			
    			//update field index and add fields to the field map
        		selectFieldMap = this.copyFieldsMapping(subscriptionBeanManager.getSelectFieldMap(), selectFieldMap);
        		
        		//update the select count
        		if(subscriptionBeanManager.getSelectFieldMap() != null) {
        			selectCount = selectCount + subscriptionBeanManager.getSelectFieldMap().size();
        		}
        		
        		//tracking timestamp
        		if(this.displayFieldsBean.getSelectTrackingTimestamp()) {
        			select.append(", t.timestamp");
        			selectCount++;
             		selectFieldMap.put(new Integer(selectCount),new Integer(RowData.TIMESTAMP_ROW_DATA_ID));
        		} //end if(display tracking timestamp)
        		
        		//e5 order number
        		if(this.displayFieldsBean.getSelectE5OrderNumber()) {
        			select.append(", t.rpref");
        			selectCount++;
             		selectFieldMap.put(new Integer(selectCount),new Integer(RowData.E5ORDERNUMBER_ROW_DATA_ID));
        		} //end if(display e5 order number)
        		
    		} else if(this.displayFieldsBean.getSelectNumRenewals()){
    			setSelectTracking(false);
    			
        		//number transactions/rebills
    			select.append(", count(*)");
    			selectCount++;
         		selectFieldMap.put(new Integer(selectCount),new Integer(RowData.NUMPAYMENTS_ROW_DATA_ID));	
    		}//end if(else selecting number billable rebills)
    		
    		//use the same select clause for all queries
        	selectClauses.add(select.toString());
    	} //end if(transaction table selected)
    } //end setSelectClause()
    
	public boolean getSelectUserItemReferralFields() {
		return selectUserItemReferralFields;
	}
	public void setSelectUserItemReferralFields(boolean selectUserItemReferralFields) {
		this.selectUserItemReferralFields = selectUserItemReferralFields;
	}
	
	public boolean getSelectSubscriptionFields() {
		return selectSubscriptionFields;
	}
	public void setSelectSubscriptionFields(boolean selectSubscriptionFields) {
		this.selectSubscriptionFields = selectSubscriptionFields;
	}
	
	private void setWhereClause() {
		if(this.isTransactionTableSelected()) {	
	    	this.whereClauses = new ArrayList();
	    	
	    	//where clause
	    	StringBuffer where = new StringBuffer();
	    	where.append("where u.useritemid=s.useritemid and s.subscriptionid=t.subscriptionid ");
	    	
	    	//user item referral info filters
	    	String UserItemReferralWhereClause = (String)userItemReferralBeanManager.getWhereClauses().get(0);
	    	where.append("and " + UserItemReferralWhereClause);
	    	
	    	// Tracking adds two placeholders, bound at run time to the start and end payment
	    	// timestamps, and orders rows by user so each user's rows arrive together; the row
	    	// grouping in setResults depends on that order.
	    	if(this.getSelectTracking()) {
	    		where.append("and t.timestamp >= ? and t.timestamp <= ? ");
	    		where.append("order by u.useritemid");
	    } else if(this.displayFieldsBean.getSelectNumRenewals() || this.displayFieldsBean.getSelectDisplayDistinctUsers()){
	    	where.append("group by u.useritemid");
	    }  //end if(query tracking info else)
	    	
	    	//use the same where clause for all queries
	        this.whereClauses.add(where.toString());
		}
    } //end setWhereClause()
	
	public void setResults(ArrayList selectClauses, ArrayList fromClauses, ArrayList whereClauses, boolean displayDistinctUsers) {
	    if(this.isTransactionTableSelected()) {
	    	this.queryResults = new QueryResults();
	    	RowData userRowData;
	    	
	    	//initialize user information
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
							
				//grab the query to run
				int i = 0;
				// Only the first select, from and where entry is run; the lists each hold one
				// clause.
				if(selectClauses != null && i < selectClauses.size()) {
					
					//generate sql
					select = (String)selectClauses.get(i);
					from = (String)fromClauses.get(i);
					where = (String)whereClauses.get(i);
					sql = sql.append(select).append(" ").append(from).append(" ").append(where);
					
					System.out.println("***TransactionInfoBeanManager sql: "+sql);
					
					//run query
					ps = con.prepareStatement(sql.toString());
					if(this.getSelectTracking()) {
						ps.setString(1, String.valueOf(this.transactionInfoFilterBean.getStartPaymentTimestamp2()));
						ps.setString(2, String.valueOf(this.transactionInfoFilterBean.getEndPaymentTimestamp2()));
					}
					rs = ps.executeQuery();
					
					//initialize user data
					userRowData = null;
					// -1 marks that no user has been read yet; the user-change check below skips
					// while the previous id is -1.
					long currentUserItemID = -1;
					long previousUserItemID = -1;
					RowData previousUserRowData = null;
					HashMap previousSingleUserRows = null;
					int sameUserRowCount = 0;
					
					while(rs != null && rs.next()) {
						
						//initialize user data
						userRowData = new RowData(); 
						
						//get existing user rows for this user
						if(!this.getSelectTracking() && results.get(new Long(rs.getLong(1))) != null) {
							System.out.println("***TransactionInfo not tracking ");
							userRowData = (RowData)results.get(new Long(rs.getLong(1)));		
						} else if(results.get(new Long(rs.getInt(1))) != null){
							singleUserRows = (HashMap)results.get(new Long(rs.getInt(1)));
						} else {
							singleUserRows = new HashMap();
						}
						
						//determine what fields to select based on the select map
						int selectFieldID = -1;
						int key = -1;
						// Keys are read as 1..size, so the select map must hold every column
						// position from 1 with no gaps; a missing key would fail on intValue().
						for(int j = 0; j < selectFieldMap.size(); j++) {
							key = j + 1;
							selectFieldID = ((Integer)selectFieldMap.get(new Integer(key))).intValue();
							
							//set user item and transaction table fields
				    		switch (selectFieldID) {
				    			case RowData.USERITEMID_ROW_DATA_ID:
				    				currentUserItemID = rs.getLong(key);
				    				userRowData.setUseritemID(rs.getLong(key));
				    				break;
				    			case RowData.NUMPAYMENTS_ROW_DATA_ID:
				    				userRowData.setNumPayments(rs.getInt(key));
				    				break;
				    			case RowData.TIMESTAMP_ROW_DATA_ID:			    				
									userRowData.setTrackingTimestamp(rs.getString(key));
									userRowData.setTrackingTimestampLong();
				    				break;
				    			case RowData.E5ORDERNUMBER_ROW_DATA_ID:
				    				userRowData.setE5OrderNumber(rs.getString(key));
				    				break;		
				    			case RowData.TRANSACTIONINFOID_ROW_DATA_ID:
				    				userRowData.setTransactionInfoID(rs.getInt(key));
				    				break;		
							} //end switch statement
								
							//set user item referral table fields
							if(this.getSelectUserItemReferralFields()) {
				    			// Every column is also handed to the referral and subscription
				    			// managers with its field id and column index, whatever the switch
				    			// above did with it.
				    			userRowData = userItemReferralBeanManager.setUserItemReferralFields(userRowData, selectFieldID, key, rs); 
							} //end if(select user item referral fields)
							
							//set subscription table fields
							if(this.getSelectSubscriptionFields()) {
								userRowData = subscriptionBeanManager.setSubscriptionFields(userRowData, selectFieldID, key, rs);
							}
						} //end loop to set all user information 
						
						//no tracking just add single rows to results and move on to next user	
						if(!this.getSelectTracking()) {
							// Without tracking each user keeps one RowData, reused across rows by the
							// lookup above, so later rows overwrite earlier values.
							results.put(new Long(userRowData.getUseritemID()), userRowData);
						} else { //if(tracking was selected)
						
							//very first time set up the previous user from current user
							if(previousUserRowData == null) {
								previousUserRowData = userRowData;
								previousUserItemID = currentUserItemID;
							} //end if(first user)
							
							//different user so add previous user to results and reset the row count
							if(currentUserItemID != previousUserItemID && previousUserItemID != -1) {
									
								//set the row count for all rows of the previous user
								previousSingleUserRows = this.setPreviousSingleUserRowCount(previousSingleUserRows, sameUserRowCount);
									
								System.out.println("**add previous single user rows to results previousUserItemID: "+previousUserItemID);
								
								//add user to map. User can have multiple rows
								results.put(new Long(previousUserItemID), previousSingleUserRows);
								
								//set up for next user
								previousUserItemID = currentUserItemID;
								// Reset to 0 so the increment below counts the current row as 1
								// for the new user.
								sameUserRowCount = 0;
							} //end if(check new user)
							
							//update same user row count
							sameUserRowCount++;
							
							//add current row to single user rows and user rows. single user rows set at the top of the loop
							System.out.println("***add current user to single user rows subscriptionID: "+userRowData.getTransactionInfoID());
							// With tracking a user maps to rows keyed by transaction info id; a
							// repeated id replaces the earlier row.
							singleUserRows.put(new Integer(userRowData.getTransactionInfoID()), userRowData);
							results.put(new Long(userRowData.getUseritemID()), singleUserRows);
							previousSingleUserRows = singleUserRows;
							
							System.out.println("**add current user rows to results row counts "+results.size()+" userItemID: "+userRowData.getUseritemID());
							
						} //end if(no tracking)
						
					} //end loop to collect user info
					
					//set the row count for all rows of the last user
					if(this.getSelectTracking()) {
						previousSingleUserRows = this.setPreviousSingleUserRowCount(previousSingleUserRows, sameUserRowCount);
					}
					
					//set whether results hold distinct users
					if(!displayDistinctUsers && this.getSelectTracking()) {
						this.queryResults.setIsDistinctUser(false);
					} else {
						this.queryResults.setIsDistinctUser(true);
					}
					
					//add results to results holder
					this.queryResults.setResults(results);
					
				} //end if(query to run)
					
			    lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);	
				
			} catch(Throwable t) {
				t.printStackTrace();
				// On any failure the trace is printed and result set, statement and connection are
				// closed; results are never set on the holder, and the search fails.
				lorlelin.db.connection.ConnectionPools.closeAndCatch(rs,ps,con);
				throw new RuntimeException(t);
			} //end try/catch
			
		} //end if(transaction table selected)
	} //end setResults()
	
	/** Set the number of rebills for this user. Take data from all rows to get the total number of rebills for this user */
	public HashMap setPreviousSingleUserRowCount(HashMap singleUserRows, int sameUserRowCount) {
		if(singleUserRows != null) {
			
			//get the map entries (key = transaction info id, value = RowData)
			Set keys = singleUserRows.keySet();
			Iterator i = keys.iterator();
			Integer keyObject = null;
			RowData userRowData = null;
			
			//loop through map and update user row count
			while(i != null && i.hasNext()) {
				keyObject = (Integer)i.next();
				if(singleUserRows.get(keyObject) != null) {
					userRowData = (RowData)singleUserRows.get(keyObject);
					userRowData.setTrackingRowCount(sameUserRowCount);
					userRowData.setNumPayments(sameUserRowCount);
					singleUserRows.put(keyObject, userRowData);
				} //end if(valid single
			} //end while(loop through single user rows)
		} //end if(single user rows exist)
		return singleUserRows;
	} //end setPreviousSingleUserRowCount()
	
	public boolean getSelectTracking() {
		return selectTracking;
	}
	public void setSelectTracking(boolean selectTracking) {
		this.selectTracking = selectTracking;
	}
	
	public boolean isTransactionTableSelected() {
		return transactionInfoFilterBean.isTransactionInfoTableFilterSelected() || displayFieldsBean.isTransactionInfoTableFieldsSelected();
	}
    
} //end class
