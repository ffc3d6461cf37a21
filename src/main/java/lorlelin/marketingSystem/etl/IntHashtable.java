/*
 * Hashtable with boxed int keys and values; get returns -1 for an absent key, so a stored -1 reads
 * as missing.
 */
package lorlelin.marketingSystem.etl;

import java.util.Hashtable;

class IntHashtable extends Hashtable
{
	void put(int key,
		 int val)
	{
		put(new Integer(key), new Integer(val));
	}


	int get(int key)
	{
		Object obj = get(new Integer(key));
                
		if (obj == null) return -1; // -1 marks a missing key

		return ((Integer)obj).intValue();
	}
}
