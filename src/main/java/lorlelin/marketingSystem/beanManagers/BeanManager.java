/*
 * Abstract base for query managers: subclasses fill the clause lists and a QueryResults, and two
 * helpers merge column-position maps and stamp a per-user row total onto that user's RowData
 * objects.
 */
package lorlelin.marketingSystem.beanManagers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import lorlelin.marketingSystem.c.RowData;

public abstract class BeanManager {
	
	protected ArrayList fromClauses;
	protected ArrayList selectClauses;
	protected ArrayList whereClauses;
	
	protected QueryResults queryResults;
	
	protected lorlelin.marketingSystem.c.DisplayFieldsBean displayFieldsBean;
	
	public BeanManager() {
		
	}
	
	
	protected ArrayList getFromClauses() {
		return fromClauses;
	}
	
	protected ArrayList getSelectClauses() {
		return selectClauses;
	}
	

	protected ArrayList getWhereClauses() {
		return whereClauses;
	}
	
	public QueryResults getQueryResults() {
		return queryResults;
	}
	
	
	/**
	 * Puts each entry of copiedMap into targetMap, replacing equal keys, and returns targetMap;
	 * keys must be Integer or the cast throws. If either map is null, targetMap comes back
	 * unchanged.
	 */
	public HashMap copyFieldsMapping(HashMap copiedMap, HashMap targetMap) {
		if(copiedMap != null && targetMap != null) {
			Set indexes = copiedMap.keySet();
			Iterator i = indexes.iterator();
			Integer index = null;
			
			while(i.hasNext()) {
				index = (Integer)i.next();
				targetMap.put(index, copiedMap.get(index));
			}
		}
		
		return targetMap;
	}
	
	/**
	 * Sets the same count on every non-null RowData, mutating the map in place; re-putting an
	 * existing key is not a structural change, so the iteration continues.
	 */
	public HashMap setPreviousSingleUserRowCount(HashMap singleUserRows, int sameUserRowCount) {
		
		if(singleUserRows != null) {
			Set keys = singleUserRows.keySet();
			Iterator i = keys.iterator();
			Integer keyObject = null;
			RowData userRowData = null;
			
			int count = 0;
			
			while(i != null && i.hasNext()) {
				keyObject = (Integer) i.next();
				if(singleUserRows.get(keyObject) != null) {
					userRowData = (RowData)singleUserRows.get(keyObject);
					userRowData.setTrackingRowCount(sameUserRowCount);
					singleUserRows.put(keyObject, userRowData);
				}
			}
		}
		
		return singleUserRows;
	}

}
