/*
 * Holds a raw results map and lazily flattens it into display data: a list of all rows, a list
 * with one row per user, both counts, and a useritemid-to-RowData map. The shape of results is set
 * by isDistinctUser: true means each Long key maps to one RowData, false means it maps to a
 * HashMap of Integer keys to RowData. getDisplayRowData, getDisplayDistinctUsersRowData and
 * getTotalRowCount build this data on first use; the other getters return whatever was last set.
 */
package lorlelin.marketingSystem.beanManagers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import lorlelin.marketingSystem.c.RowData;

public class QueryResults {

	/** distinct user or not */
	private boolean isDistinctUser;
	/** hashmap key useritemID, value RowData object, or a map of the user's rows when tracking. */
	private HashMap results;
	private int totalRowCount;
	private int totalDistinctUsersRowCount;
	
	private ArrayList displayRowData;
	private ArrayList displayDistinctUsersRowData;
	
	private HashMap userIDRowDataMap;
	
	public QueryResults() {
		super();
	}

	public boolean getIsDistinctUser() {
		return isDistinctUser;
	}

	public void setIsDistinctUser(boolean distinctUser) {
		isDistinctUser = distinctUser;
	}



	public HashMap getResults() {
		return results;
	}



	public void setResults(HashMap results) {
		this.results = results;
	}



	/**
	 * Builds the display data first if needed, since the count is only set by setDisplayRowData.
	 */
	public int getTotalRowCount() {
		if(getDisplayRowData() == null) {
			setDisplayRowData();
		}
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}
	
	public int getTotalDistinctUsersRowCount() {
		return totalDistinctUsersRowCount;
	}
	public void setTotalDistinctUsersRowCount(int totalDistinctUsersRowCount) {
		this.totalDistinctUsersRowCount = totalDistinctUsersRowCount;
	}
	
	/** return display row data */
	public ArrayList getDisplayRowData() {
		if(displayRowData == null) {
			setDisplayRowData();
		}
		return displayRowData;
	}

	/** set display row data from results */
	public void setDisplayRowData() {
		// Local lists are filled and only assigned at the end, so a ClassCastException midway
		// leaves the previous display data in place.
		ArrayList RowData = new ArrayList();
		ArrayList DistinctUsersRowData = new ArrayList();
		HashMap UserIDRowDataMap = new HashMap();
		
		HashMap results = getResults();
		HashMap singleUserRows = new HashMap();
		RowData userRowData = null;
		
		if(results != null && results.size() >= 0 && results.keySet() != null) {
			Set keySet = results.keySet();
			Iterator it = keySet.iterator();
			Long userItemIDObject = null;
			
			// collect the display rows of each user
			while(it.hasNext()) {
				userItemIDObject = (Long) it.next();
				
				if(results.get(userItemIDObject) != null) {
					// isDistinctUser must match the value type in results: true means RowData, false
					// means a map. A mismatch throws ClassCastException.
					if(getIsDistinctUser()) { // display the last row of the same user
						userRowData = (RowData) results.get(userItemIDObject);
						RowData.add(userRowData);
						DistinctUsersRowData.add(userRowData);
						UserIDRowDataMap.put(new Long(userRowData.getUseritemID()), userRowData);
						
					} else { // if track multiple rows, display all rows
						
						// get single user rows
						singleUserRows = (HashMap)results.get(userItemIDObject);
						
						Set singleUserKeys = singleUserRows.keySet();
						
						if(singleUserKeys != null) {
							Iterator i = singleUserKeys.iterator();
							Integer keyObj = null;
							// Counts this user's non-null rows so that only the first in the inner
							// HashMap's iteration order, which need not be query order, goes into
							// the distinct list.
							int distinctUserCount = 0;
							while(i.hasNext()) {
								keyObj = (Integer)i.next();
								
								if(singleUserRows.get(keyObj) != null) {
									distinctUserCount ++;
									
									userRowData = (RowData)singleUserRows.get(keyObj);
									RowData.add(userRowData);
									// With several rows per user, each put replaces the last, so
									// the map ends with one row per user.
									UserIDRowDataMap.put(new Long(userRowData.getUseritemID()), userRowData);
									
									//add first row to distinct data array
									if(distinctUserCount == 1) {
										DistinctUsersRowData.add(userRowData);
									}
								}
							}
						}
						
					}
				}
				
			}
			
			
		}
		
		// Example: one user with three rows and another with one give a total of 4 and a distinct
		// count of 2; with isDistinctUser both equal the number of non-null users.
		setTotalRowCount(RowData.size());
		setTotalDistinctUsersRowCount(DistinctUsersRowData.size());
		
		setUserIDRowDataMap(UserIDRowDataMap);
		
		System.out.println("***Display data row count: "+RowData.size());
		System.out.println("***Display distinct users data row count: "+DistinctUsersRowData.size());
		
		this.displayRowData = RowData;
		setDisplayDistinctUsersRowData(DistinctUsersRowData);
	}

	/**
	 * Like getDisplayRowData, fills all display data on first call; later changes to results are
	 * not reflected until setDisplayRowData runs again.
	 */
	public ArrayList getDisplayDistinctUsersRowData() {
		if(displayDistinctUsersRowData == null) {
			setDisplayRowData();
		}
		return displayDistinctUsersRowData;
	}

	public void setDisplayDistinctUsersRowData(
			ArrayList displayDistinctUsersRowData) {
		this.displayDistinctUsersRowData = displayDistinctUsersRowData;
	}
	
	public HashMap getUserIDRowDataMap() {
		return userIDRowDataMap;
	}
	public void setUserIDRowDataMap(HashMap userIDRowDataMap) {
		this.userIDRowDataMap = userIDRowDataMap;
	}
}
