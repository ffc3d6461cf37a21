/*
 * Answers text commands that start with show by dispatching on the second word to server status,
 * the column list, a row count, or a listing of chosen columns from ConnectionTable. Count and
 * listing share one filter: a boolean per record starts true, getPredicate splits the tokens after
 * where into predicates at and/or, and checkPredicate applies each predicate to every record
 * through ColumnValues.compare. All state is static. The constructor loads the column list and the
 * agent stub, and getPredicate leaves each predicate in the shared buffer for checkConditions to
 * read, so the two must run in that order.
 */
package lorlelin.communication.monitor.connectionServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CommandHandler
{
	/**
	 * Set by the constructor and read by nearly every static method here, so an instance must be
	 * built before getResponse is called.
	 */
	private static ArrayList columnsArrayList = null;
	/**
	 * Text of the predicate most recently gathered by getPredicate; when not empty it starts with
	 * a space.
	 */
	private static String buffer;
	private static ConnectionServerAgentStub csas;
	
	public CommandHandler(ConnectionServerAgentStub connectionServerAgentStub)
	{
		columnsArrayList = ConnectionTable.getFieldList();
		csas = connectionServerAgentStub;
	}
	public static String getResponse(String usercommand)
	{
		StringTokenizer stringTokenizer = new StringTokenizer(usercommand);
		String response = new String("");
		// A blank command has no first token, so StringTokenizer throws NoSuchElementException
		// here.
		String firstWord = stringTokenizer.nextToken().toLowerCase();
		String secondWord = null;
		
		if(stringTokenizer.hasMoreTokens())
		{
			// Switching the delimiters to comma and space carries over to later nextToken calls,
			// so show a,b splits into separate field names.
			secondWord = stringTokenizer.nextToken(", ").toLowerCase();
			if(firstWord.equals("show") && secondWord.equals("server"))
			{
				response = getServerInfo(stringTokenizer);
			}
			else if(firstWord.equals("show") && secondWord.equals("desc"))
			{
				response = getDesc(stringTokenizer);
			}
			else if(firstWord.equals("show") && secondWord.equals("count(*)"))
			{
				response = getCount(stringTokenizer);
			}
			else if(firstWord.equals("show"))
			{
				// Any other second word is taken as the first field name, or as * for all columns.
				response = getUserInfo(secondWord, stringTokenizer);
			}
			
			// A first word other than show yields the empty response.
			return response;
		}
		
		return "ERROR: INVALID COMMAND";
	}
	
	
	/*Get Field Names*/
	private static String[] getFields(String firstFieldName, StringTokenizer stringTokenizer)
	{
		ArrayList buffer;
		String token;
		
		// Each listed name must appear in the column list or null is returned. Tokens are
		// lowercased before the lookup, and listing stops at where, which is consumed.
		if(!firstFieldName.equals("*"))
		{
			buffer = new ArrayList();
			if(columnsArrayList.contains(firstFieldName))
				buffer.add(firstFieldName);
			else{
				System.out.println("fieldname is not valid");
				return null;
			}
			while(stringTokenizer.hasMoreTokens())
			{
				token = stringTokenizer.nextToken(", ").toLowerCase();
				if(token.equalsIgnoreCase("where"))
					break;
				if(columnsArrayList.contains(token)){
					System.out.println(token);
					buffer.add(token);
				}
				else{
					System.out.println("fieldname is not valid");
					return null;
				}
			}
		}
		else{
			// With *, the shared column list itself is used in table order, and the next token is
			// skipped as the where keyword without being checked.
			buffer = columnsArrayList;
			if(stringTokenizer.hasMoreTokens())
				stringTokenizer.nextToken(); /*to jump "where"*/
		}
		
		Object[] tmp = buffer.toArray();
		String[] fieldNames = new String[tmp.length];
		for(int i = 0; i< tmp.length; i++)
			fieldNames[i] = (String)tmp[i];
		
		return fieldNames;
	}
	
	private static synchronized String getCount(StringTokenizer stringTokenizer)
	{
		int numberOfValues = ConnectionTable.size();
		int count = 0; 
		String response = "COUNT(*)\n----------\n";
		// One flag per record; a record is counted only if its flag is still true after every
		// predicate.
		boolean[] flag = new boolean[numberOfValues];
		
		/*see where syntax*/
		if(stringTokenizer.hasMoreElements())
			if(! stringTokenizer.nextElement().equals("where"))
				return "ERROR: ILLEGAL SYNTAX";
		
		/*initialize flag array*/
		for(int i = 0; i< numberOfValues; i++)
			flag[i] = true; 
		
		/*****************************************
		 * check conditions and make flag[] true or false
		 * *********************************************/
		try{ checkConditions(flag, stringTokenizer); }
		catch(Exception e){return e.getMessage();}
		
		/*count the records*/
		for(int i = 0; i<numberOfValues; i++)
			if(flag[i])
				count++;
				
		// Example: 7 matching records give the header followed by 7 right-aligned in a field of 10
		// characters.
		return response + getFormat(10, new Integer(count));
	}
	
	/**
	 * This method is called when 'show' command is given. 
	 * @param firstfieldName
	 * @param stringTokenizer
	 * @return response string
	 */
	private static synchronized String getUserInfo(String firstfieldName, StringTokenizer stringTokenizer)
	{
		String token = "";
		StringBuffer response = new StringBuffer();
		StringBuffer columnNames = new StringBuffer("\n");
		int numberOfValues = ConnectionTable.size();
		boolean[] flag = new boolean[numberOfValues];
		
		/*initialize flag array*/
		for(int i = 0; i< flag.length; i++)
			flag[i] = true;
		
		/*get field names*/
		String[] fieldNames = getFields(firstfieldName, stringTokenizer);
		if(fieldNames == null)
			return "ERROR: field name is not valid";	
		/*****************************************
		 * check conditions and make flag[] true or false
		 * *********************************************/
		try{ checkConditions(flag, stringTokenizer); }
		catch(Exception e){return e.getMessage();} /*ERROR: ILLEGAL SYNTAX*/
		
		for(int i = 0; i<numberOfValues; i++)
		{
			if(flag[i]){
				// Cells come from ColumnValues.get, so timestamps appear formatted and unreadable
				// rows appear as -NULL-.
				for(int j = 0; j< fieldNames.length; j++)
					response.append(" "+ getFormat(ConnectionTable.getArrayList(fieldNames[j]).getMaxDisplayChars(), ConnectionTable.getArrayList(fieldNames[j]).get(i)));
			}
			// Appended for every record, so when nothing matched the buffer length equals the
			// record count exactly.
			response.append("\n");
		}
		
		/*only newlines were appended: no record matched*/
		if(response.length() == numberOfValues)
			 return "No Records Found.";
		
		/*column names*/
		for(int i = 0; i< fieldNames.length; i++){
			// Header cells use the same widths as the data, but names are strings and so are
			// left-aligned, while numeric cells are right-aligned.
			columnNames.append(" "+ getFormat(ConnectionTable.getArrayList(fieldNames[i]).getMaxDisplayChars(), fieldNames[i]));
		}
		/*column name-content distinction line*/
		columnNames.append("\n");
		for(int i = 0; i< fieldNames.length; i++){
			columnNames.append(" ");
			// Each column gets a run of dashes as wide as its display width.
			for(int j = 0; j< ConnectionTable.getArrayList(fieldNames[i]).getMaxDisplayChars(); j++)
				columnNames.append("-");
		}
		columnNames.append("\n\n");
		
		return (new String(columnNames) + new String(response));
	}
	
	/**
	 * Non-strings are right-aligned with front padding and strings are left-aligned with back
	 * padding. Example: with width 5, 42 becomes three spaces then 42, and ab becomes ab then
	 * three spaces. Strings longer than the width come back unpadded.
	 */
	private static String getFormat(int maxChars, Object value)
	{
		String frontBuffer = "";
		String backBuffer = "";
		int numSpaceFront=0;
		String stringValue = "";
		
		if(value instanceof String){
			stringValue = (String)value;
			numSpaceFront = 0;
		}
		else{
			stringValue = value.toString();
			numSpaceFront = maxChars - stringValue.length();
		}
		
		if(numSpaceFront<0){ /*if value.length() is greaterthan maxChars*/
			return stringValue;
		}
		
		/*space buffer for front value*/
		for(int i = 0; i< numSpaceFront; i++)
			frontBuffer += " ";
		
		/*space buffer for back*/
		for(int i = 0; i< maxChars - stringValue.length() - numSpaceFront; i++)
			backBuffer += " ";
		
		return (frontBuffer +stringValue+ backBuffer);
	}
	
	private static void checkConditions(boolean[] flag, StringTokenizer stringTokenizer) throws Exception
	{
		// Starting with and means the first predicate is ANDed into the all-true flags, so it
		// simply sets them.
		String prevStr = new String("and");
		String tempStr = null;
				
		
		// The and/or read after one predicate combines the next one, so predicates apply left to
		// right with no precedence: a or b and c acts as (a or b) and c.
		while((tempStr = getPredicate(stringTokenizer)) != null)
		{
			checkPredicate(prevStr, buffer, flag);
			prevStr = tempStr;
		}
		
		// For x >= 5 and y = 'a', the first call returns and with buffer x >= 5. The second call
		// runs out of tokens but returns the last token read, so the loop still applies y = 'a'.
		// Only a third call returns null, leaving an empty buffer that matches no operator and
		// changes nothing.
		if(tempStr == null){			
			/*check the predicate left in the buffer when the tokens ran out*/
			checkPredicate(prevStr, buffer, flag);
		}
	}

	/*This method initializes the buffer and fills it till it encounters "and" or "or".
	 * It returns the last token read, or null when no tokens are left*/
	private static String getPredicate(StringTokenizer stringTokenizer)
	{
		String temp = null;
		// Cleared on every call, so each predicate must be used before the next call.
		buffer = "";
		
		System.out.println("call getPredicate....");
		
		/*get a Predicate (fieldname OP value)*/
		while(stringTokenizer.hasMoreTokens())
		{
			// Uses whichever delimiters were set last, comma and space after getResponse.
			temp = stringTokenizer.nextToken();
			if(temp.equalsIgnoreCase("and") ||  temp.equalsIgnoreCase("or"))
				break;
			else
				buffer += (" " + temp);
		}
		return temp;
	}
	
	/*Applies one predicate to flag[], combining with the previous result by 'and' or 'or'*/
	private static synchronized boolean checkPredicate(String logicalOperator, String predicate, boolean[] flag) throws Exception
	{
		// Each marker ends as -1 or the operator's position. The || chain stops at the first
		// positive test, so at most one marker is positive. Because the buffer starts with a
		// space, an operator is never at position 0. Testing >= and <= first keeps x >= 5 from
		// being read as =, and like is found only when no symbol occurs.
		int m_greaterThanOrEqualTo = -1;			/*i >= j*/
		int m_LessThanOrEqualTo = -1;				/*i <= j*/
		int m_equalTo = -1;							/*i = j*/
		int m_greaterThan = -1; 					/*i > j*/
		int m_lessThan = -1; 						/*i < j*/
		int m_like =-1;								/*i like j*/
		
		
		/*get a predicate*/
		int index = -1;
		int numChars = 1;
		
			/******************************************************************
			 * check condition and make flag[] true or false both 'and' and 'or'
			 * ****************************************************************/
		if( (m_greaterThanOrEqualTo = predicate.indexOf(">=")) 	> 0 ||
			(m_LessThanOrEqualTo = predicate.indexOf("<=")) 	> 0 || 
			(m_equalTo = predicate.indexOf('=')) 				> 0 || 
			(m_greaterThan = predicate.indexOf('>')) 			> 0 ||
			(m_lessThan = predicate.indexOf('<')) 				> 0 ||
			(m_like = predicate.indexOf("like"))				> 0)
		{
			/*set index*/
			index = getIndex(m_greaterThanOrEqualTo, m_LessThanOrEqualTo, m_equalTo, 
					m_greaterThan, m_lessThan, m_like);
			numChars = getNumChars(m_greaterThanOrEqualTo, m_LessThanOrEqualTo, m_equalTo, 
					m_greaterThan, m_lessThan, m_like);
			
			// Example: for the predicate x >= 5 preceded by a space, index is 3 and numChars is 2,
			// so the column is x and the literal is 5.
			String fieldValue = predicate.substring(0, index).trim(); 		/*ColumnName*/
			String value = predicate.substring(index + numChars).trim();	/*value to compare with*/
			if(!columnsArrayList.contains(fieldValue))
				throw new Exception("ERROR: ILLEGAL SYNTAX");
			
			int size = ConnectionTable.size();
			try{
			for(int i = 0; i<size; i++)
				if(logicalOperator.equalsIgnoreCase("and")) /*if string contains and*/
					flag[i] &= ConnectionTable.getArrayList(fieldValue).compare(i, m_greaterThanOrEqualTo, m_LessThanOrEqualTo, 
							m_equalTo, m_greaterThan, m_lessThan, m_like, value);
				else
					flag[i] |= ConnectionTable.getArrayList(fieldValue).compare(i, m_greaterThanOrEqualTo, m_LessThanOrEqualTo,
							m_equalTo, m_greaterThan, m_lessThan, m_like, value);
			}
			catch(NumberFormatException nfe){
				throw new Exception("ERROR: ILLEGAL SYNTAX");
			}
		}
		
		// Also reached when no operator was found, which leaves flag unchanged; checkConditions
		// ignores the result.
		return true;
	}
	
	/**
	 * Two characters for >= and <=, four for like, and one for each single-symbol operator.
	 */
	private static int getNumChars(int m_greaterThanOrEqualTo, int m_LessThanOrEqualTo, int m_equalTo,
			int m_greaterThan, int m_lessThan, int m_like) {
		int numChars = 1;
		if(m_greaterThanOrEqualTo > 0 || m_LessThanOrEqualTo> 0)
			numChars++;
		else if(m_like > 0)
			numChars = 4;
		
		return numChars;
	}
	
	/**
	 * Same order as the chain in checkPredicate, returning the position of the chosen operator or
	 * 0 if none is positive.
	 */
	private static int getIndex(int m_greaterThanOrEqualTo, int m_LessThanOrEqualTo, int m_equalTo,
			int m_greaterThan, int m_lessThan, int m_like) {
		int index = 0;
		if(m_greaterThanOrEqualTo > 0)
			index = m_greaterThanOrEqualTo;
		else if(m_LessThanOrEqualTo> 0)
			index = m_LessThanOrEqualTo;
		else if(m_equalTo > 0)
			index = m_equalTo;
		else if(m_greaterThan > 0)
			index = m_greaterThan;
		else if(m_lessThan > 0)
			index = m_lessThan;
		else if(m_like > 0)
			index = m_like;
		return index;
	}
	
	/**
	 * Builds a newline-separated list headed by the given name, with one line per element of
	 * content.
	 */
	private static String getContentColumn(String firstfieldName, ArrayList content){
		Iterator itr = content.iterator();
		
		String response = "\n" + firstfieldName;
		while(itr.hasNext())
			response += "\n" + itr.next();
			
		return response;
	}
	
	private static String getDesc(StringTokenizer stringTokenizer)
	{			
		String fieldDescription = new String("");
		int size = columnsArrayList.size();
		int count = 1; /*number of field lists collected since the last packet*/
		
		// Builds the column list once. count never reaches 20, so no packet is written and the
		// list is returned. Exceptions from writePacket or sleep are ignored.
		for(int i = 0; i< 1; i++)
		{
			if(count == 0)
				fieldDescription = "";
			count++;
			// Each column name goes on its own line, indented by a tab.
			for(int j = 0; j< size; j++)
				fieldDescription += "\n\t" + (String)columnsArrayList.get(j);
			
			try
			{
				if(count == 20)
				{
					csas.writePacket(fieldDescription);
					fieldDescription = "";
					Thread.sleep(1000);
					count = 0;
				}
			}
			catch(Exception ioe){}
			
		}
		return fieldDescription;
	}
	
	/**
	 * Each line is a tab-indented label padded to a common width, followed by the matching
	 * ServerStatus value; the tokenizer is not read.
	 */
	private static String getServerInfo(StringTokenizer stringTokenizer){
		String serverInfo = "";
		serverInfo = "\n\tServer Current Time       : " + ServerStatus.getStringServerCurrentTime();
		serverInfo += "\n\tServer ID                 : " + ServerStatus.getServerID();
		serverInfo += "\n\tListening Port            : " + ServerStatus.getListeningPort();
		serverInfo += "\n\tMax Num of Count Handlers : " + ServerStatus.getMaxNumOfCountHandlers();
		serverInfo += "\n\tBacklog Limit             : " + ServerStatus.getBacklogLimit();
		serverInfo += "\n\tServer Start Time         : " + ServerStatus.getStringServerStartTime();
		serverInfo += "\n\tServer Run Time           : " + ServerStatus.getServerRunTime() + " sec";
		serverInfo += "\n\tTotal # of bytes written  : " + ServerStatus.getBytesWritten() + " bytes";
		serverInfo += "\n\tTotal # of bytes read     : " + ServerStatus.getBytesRead() + " bytes";
		
		return serverInfo;
	}
	

}
