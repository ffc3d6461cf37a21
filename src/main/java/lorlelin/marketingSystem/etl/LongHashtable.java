/*
 * Long counterpart of the int table: keys and values are boxed as Long, and get returns -1 when
 * the key is absent.
 */
package lorlelin.marketingSystem.etl;

import java.util.Hashtable;

public class LongHashtable extends Hashtable 
{
	   void put(long key,long val)
	   {
		   put(new Long(key), new Long(val));
	   }


	   long get(long key)
	   {
		   Object obj = get(new Long(key));

		   if (obj == null)
                       return(-1);

		   return(((Long)obj).longValue());
	   }
}
