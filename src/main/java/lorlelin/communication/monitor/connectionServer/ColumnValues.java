/*
 * Holds one column of a table of connection records as a list of objects in insertion order, along
 * with a display width used when the column is printed. Numbers are stored boxed as Long. For the
 * two timestamp columns, get turns stored milliseconds into a yy-MM-dd HH:mm:ss string, and any
 * lookup failure becomes the marker -NULL-. compare reads rows through that same get and tests one
 * row against an operator and a literal taken from a query predicate, numerically for Long values
 * and as text otherwise.
 */
package lorlelin.communication.monitor.connectionServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ColumnValues extends ArrayList
{
	/*data structure for each field*/
	/*field value will be stored in order of datatime stamp*/
	private static final int INITIAL_CAPACITY = 100; /*for optimization*/

    /**
     * Width used to pad cells and header dashes; the name-taking constructor replaces it with the
     * length of the name.
     */
    int maxDisplayChars = 10;
    /**
     * While this stays empty, get returns stored values without any date formatting.
     */
    String fieldname = "";

    public ColumnValues()
    {
            super(INITIAL_CAPACITY);
    }

    public ColumnValues(String colName)
    {
        super(INITIAL_CAPACITY);
        fieldname = colName;
        maxDisplayChars = colName.length();
    }

    public ColumnValues(int _maxDisplayChars)
    {
            super(INITIAL_CAPACITY);
            maxDisplayChars = _maxDisplayChars;
    }

    public void add(long longValue)
    {
            // Boxing as Long keeps numbers on the numeric branch of compare, which tests
            // instanceof Long.
            add(new Long(longValue));
    }

    public void add(int i)
    {
            // Ints are widened to Long as well, so every number stored in the column has one type.
            add(new Long(i));
    }

    public Object get(int index)
    {
        try
        {
            Object value =   super.get(index);

            // Because compare calls this method, rows of these two columns reach compare as
            // formatted strings rather than Long, and are matched on the text branch.
            if(fieldname.equals(ConnectionTable._CONNECTIONSTARTTIME) || fieldname.equals(ConnectionTable._DATATIMESTAMP))
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		return sdf.format(new Date( ((Long)value).longValue() )); /*value must be Long*/
            }
            else
                return value;
        }
        catch(Exception e)
        {
            // Any failure, such as an index past the end or a timestamp column holding a non-Long,
            // yields this marker instead of an exception.
            return "-NULL-";
        }

    }

    public int getMaxDisplayChars() { return maxDisplayChars;}

    public void setMaxDisplayChars(int num) { maxDisplayChars = num; }


    /**
     * The operator is chosen by the first positive flag in the order >=, <=, =, >, <; like is
     * consulted only on the text branch. CommandHandler passes the position where the operator was
     * found and -1 or 0 for the others.
     */
    public boolean compare(int index, int m_greaterThanOrEqualTo, int m_LessThanOrEqualTo,
            int m_equalTo, int m_greaterThan, int m_lessThan, int m_like, String string) throws Exception
    {
        Object value = get(index);
        boolean flag = false; 

    	if(value instanceof Long)
        {
            try
            {
                long value_i = ((Long)value).longValue();
                // A literal that is not a whole number, such as 5.0 or abc, raises
                // NumberFormatException, which is reported as ILLEGAL SYNTAX.
                long value_j = Long.parseLong(string);
                    

                if (m_greaterThanOrEqualTo > 0)
                    flag = (value_i >= value_j);
                else
                    if (m_LessThanOrEqualTo > 0)
                        flag = (value_i <= value_j);
                    else
                        if (m_equalTo > 0)
                            flag = (value_i == value_j);
                        else
                            if (m_greaterThan > 0)
                                flag = (value_i > value_j);
                            else
                                if (m_lessThan > 0)
                                    flag = (value_i < value_j);
                                else
                                    throw new Exception("ERROR: ILLEGAL SYNTAX");
            }	
            catch(NumberFormatException nfe){
                    throw new Exception("ERROR: ILLEGAL SYNTAX");
            }
        }
	else			/*if value is String*/
	{
            String value_i = (String)value;
            int begin = -1, end = -1;
            // Example: for the literal 'ab' with quotes, begin is 1 and end is 3, so the value is
            // compared with ab, ignoring case; begin of 0 means there was no quote.
            if (m_equalTo > 0)			/*i.e. when quiry is.... where x = 'xxx' */
            {
                begin = string.indexOf("'") + 1;
                end = string.lastIndexOf("'");
                if(begin == 0 || end == -1)
                    throw new Exception("ERROR: ILLEGAL SYNTAX");

                flag = value_i.equalsIgnoreCase(string.substring(begin, end));
            }
            else					/*when quiry is....where x like xxx*/
            {
                if (m_like > 0)
                {
                    // Example: '%abc%' gives begin 2 and end 5, so sub is abc. With or without %,
                    // matching is a case-sensitive substring search.
                    if(string.startsWith("'%"))
                        begin = string.indexOf("'%") + 2;
                    else if(string.startsWith("'"))
                            begin = string.indexOf("'") + 1;
                        else
                            throw new Exception("ERROR: ILLEGAL SYNTAX");


                    // The test against begin keeps a literal like '%' from taking a %' end that
                    // lies before begin. It falls back to the closing quote, giving an empty sub
                    // that every value contains.
                    if(string.endsWith("%'") && string.lastIndexOf("%'") >= begin)
                        end = string.lastIndexOf("%'");
                    else if(string.endsWith("'"))
                            end = string.lastIndexOf("'");
                        else
                            throw new Exception("ERROR: ILLEGAL SYNTAX");

                    String sub = string.substring(begin, end);
                    flag = (value_i.indexOf(sub) > -1);
                }
                else
                    throw new Exception("ERROR: ILLEGAL SYNTAX");
            }
	}
        return flag;
    }
}
