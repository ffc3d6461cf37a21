package lorlelin.webTop.server.allianceManagement;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;

/**
 * BatchProcessor class contains methods that are used to batch member deletion and email insertion using a file with a comma (,) separated list.
 */
public class BatchProcessor {

	/**
	 * Doubled quotes are turned into this before parsing and back afterwards. A literal ^ in the
	 * input therefore comes out as a double quote.
	 */
	private final static String TEMP_CHAR = "^";
	
	/**
	 * Method to locate the first occurance between start and the the end of the string 
	 * of a character that isn't a space or a tab.  Returns the index, or the length of 
	 * the string if all are spaces or tabs or if the method was called with a start 
	 * greater than or equal to the length of the string.
	 * 
	 * @param data data string to check for characters.
	 * @param startIndex start of the data string.
     */
	private static int skipWhiteSpace(String data, int startIndex) {
	  // Only spaces and tabs are skipped. Line breaks stop the scan, because they end a row.
	  for ( ; startIndex < data.length() ; startIndex++) {
	    char x = data.charAt(startIndex);
	    if ((x != ' ') && (x != '\t')) {
	      break;
	    }
	  }
	  return startIndex;
	}
	
	/**
	 * Method that parses a String of CSV data into a List of rows, whose element is a list of the column string data retrieved from the row.
	 *
	 * @param data String of CSV data to parse.
     */
	public static Vector parseCSVData(String data) {
		
		// A row ends at either character. A \r\n pair counts as a single break, see below.
		char[] breaks = {'\r', '\n'};
		
		//translate any internal set of two quotes into the temp char so they won't be confused.
		data = StringFunctions.replaceAll(data, "\"\"", TEMP_CHAR);
		
		//initialize the output list of rows.
		Vector lineResults = new Vector(10);
	  
		StringVector columns = new StringVector(10);
		int cellStartIndex;
		int cellEndIndex;
	  
		//initialize current Index as 0 to start the search at the beginning of the string.
		int currentIndex = 0;
	  
	    // repeat search until you've found all entries.
	    do {
	      // ignore any white space at the begining of the data.
	      currentIndex = skipWhiteSpace(data, currentIndex);
	      // nothing but spaces or tabs is left and no row is open: the data has ended.
	      if (currentIndex == data.length() && columns.size() == 0) {
	        break;
	      }
	      
	      //initialize start index as current index to go through string.
	      cellStartIndex = currentIndex;
	      
	      // move index to the end of the spreadsheet cell if the cell starts with a quote.
	      if (currentIndex < data.length() && data.charAt(currentIndex) == '"') {
	        // Jumping to the closing quote keeps commas and line breaks inside a quoted cell from
	        // being taken as delimiters. Doubled quotes were already replaced, so this finds the
	        // real closing quote.
	        currentIndex = data.indexOf('"', currentIndex + 1);
	        if (currentIndex == -1) {
	          currentIndex = cellStartIndex;
	        }
	      }
	      
	      //initialize index where spreadsheet cell ends.
	      int commaIndex = data.indexOf(',', currentIndex);
	      int breakIndex = StringFunctions.getIndex(data, breaks, currentIndex);
	      
	      // With no line break left, the rest of the data is the last row. The final row is kept
	      // even without a trailing newline.
	      if (breakIndex == -1) {
	        breakIndex = data.length();
	      }
	      
	      // The cell ends at whichever delimiter comes first. With no comma left, only a line
	      // break or the end of the data can end it.
	      boolean isBreak = (commaIndex == -1) ? true : (breakIndex < commaIndex);
	      
	      if (isBreak) {
	        cellEndIndex = breakIndex;
	        //increment current index to one past the start of the delimeter for the next iteration of spreadsheet data.
	        currentIndex = breakIndex + 1;
	        
	        //increments currentIndex past new line.
	        if (currentIndex < data.length() && data.charAt(currentIndex) == '\n') {
		        // This consumes the \n of a \r\n pair so that Windows line endings do not produce
		        // an extra row holding one empty cell.
		        currentIndex++;
		    }
	        
	      } else {
	        cellEndIndex = commaIndex;
	        //increment current index to be one past the start of the comma for next iteration of spreadsheet data.
	        currentIndex = commaIndex + 1;
	      }
	      
	      // Trimming before unquoting drops the spaces outside the quotes but keeps those inside.
	      // For example, a cell of space, "a, b", space gives a, b.
	      String cellStr = data.substring(cellStartIndex, cellEndIndex).trim();
	      int len = cellStr.length();
	      
	      //remove the quotes on the beginning and end of a cell if they exist.
	      if ((len >= 2) && (cellStr.charAt(0) == '"') && (cellStr.charAt(len - 1) == '"')) {
	        // For example, the cell "a""b" became "a^b" at the start, is a^b here, and becomes a"b
	        // below.
	        cellStr = cellStr.substring(1, len - 1);
	      }
	        
	      //translate any occurrences of temp char that were double quotes back to a double quote.
	      cellStr = StringFunctions.replaceAll(cellStr, TEMP_CHAR, "\"");
	      
	      //add the properly formatted spreadsheet cell data to the columns vector.
	      columns.add(cellStr);
	      
	      // insert the entire columns vector into the output if a new line character was found.
	      if (isBreak) {
	        // Every row holds at least one cell. The next row's vector starts with this row's size
	        // as its capacity.
	        lineResults.add(columns);
	        //create new columns vector to put next line of data.
	        columns = new StringVector(columns.size());
	      }
	      
	    } while (currentIndex < data.length() || columns.size() > 0); 
	    // if the index of the next entry is past the end of the string then
	    // return the results since the spreadsheet has been parsed.
	  
	    return lineResults;
	}
	
	/**
	 * Method to process deletions
	 * @param authUserName User deleting the accounts (this must be an "Administrator").
	 * @param authPassword Password of the user deleting the accounts.
	 * @param data String with member account data (set of rows).
	 * @return Vector of Vectors. Vector(row): Vector(3) with submitted string, username, and 1 or 0 if deletion was succdesful.
	 */
	public static Vector processDeletions (String authUserName, String authPassword, String data) {
		// There is one output row per input row, in the same order, so results line up with the
		// submitted rows. Column 0 is echoed back, and column 1 is the account to delete.
		Vector rowInput = parseCSVData(data);
		Vector rowOutput = new Vector(rowInput.size());
		
		for (int i = 0; i < rowInput.size() ; i++) {
			boolean success = false;
			StringVector inputColumns = (StringVector) rowInput.elementAt(i);
			String stamp = inputColumns.getString(0); 
			String username = inputColumns.getString(1);
			
			// try catch in case errors occur
			try {
				// A failure on one account is printed and reported as 0, and the remaining rows
				// are still processed.
				success = AllianceFunctions.deleteAccount( authUserName, authPassword, username);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Vector outputColumns = new Vector(3);
			outputColumns.addElement(stamp);
			outputColumns.addElement(username);
			outputColumns.addElement(success ? "1":"0");
			rowOutput.addElement(outputColumns);
		}

		return rowOutput;
	}
	
	/**
	 * Method that processes emails. The first row is skipped.
	 * @param data String with email data (set of rows).
	 * @return Vector with processed email info.
	 */
	public static Vector processEmails (String data) {
		Vector rowInput = parseCSVData(data);
		Vector rowOutput = new Vector(rowInput.size());
		// The loop starts at 1 to skip the header row. Column 0 is never read.
		for (int i = 1; i < rowInput.size() ; i++) {
			
			// try catch in case errors occur
			try {
				boolean success = false;
				StringVector inputColumns = (StringVector) rowInput.elementAt(i);
				int messageTextID = -1;
				// If this parse throws NumberFormatException, the row is left out of the output
				// entirely. The output can then have fewer rows than the input.
				int messageMemberID = Integer.parseInt(inputColumns.getString(1));
				String locale = inputColumns.getString(2); 
				String subject = inputColumns.getString(3);
				String message = inputColumns.getString(4); 
				String senderEmail = inputColumns.getString(5); 
  
				// insertEmail catches its own errors and returns false, so a failed insert still
				// yields an output row with 0.
				success = insertEmail (messageMemberID, locale, subject, message, senderEmail);
				StringVector outputColumns = new StringVector(3);
				// messageTextID is always reported as -1, because the inserted row's key is not
				// read back.
				outputColumns.addElement(messageTextID+"");
				outputColumns.addElement(messageMemberID+"");
				outputColumns.addElement(success ? "1":"0");
				rowOutput.addElement(outputColumns);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rowOutput;
	}
	
	
		/**
		 * Method that inserts an email in the MessageText table.
		 *
		 * @param messageMemberID
		 * @param locale Email locale.
		 * @param subject Email subject line.
		 * @param message content of email.
		 * @param senderEmail email address of the sender.
		 * @return true if successful and false otherwise.
		 */
		public static boolean insertEmail(int messageMemberID, String locale, String subject, String message, String senderEmail) {

			Connection con = null;
			PreparedStatement ps = null;
	        // messagetextid is written as null in the statement itself. The five placeholders fill
	        // the remaining columns in order.
	        String sql = "insert into messagetext (messagetextid, messagememberid, locale, subject, message, senderemail) values(null, ?,?,?,?,?)";
			try {            
				// Each email gets its own connection and commit, so rows inserted before a failing
				// one stay committed.
				con = ConnectionPools.getConnection();
				ps = con.prepareStatement(sql);
				ps.setInt(1, messageMemberID);
				ps.setString(2,  locale);
				ps.setString(3,  subject);
				ps.setString(4,  message);
				ps.setString(5,  senderEmail);
				ps.execute(); 
				con.commit();
				ConnectionPools.closeConnection(con);
				return true;
			}
			catch (Throwable t) {
				ConnectionPools.closeConnectionAndCatchExceptions(con);
				t.printStackTrace();
			}
				return false;
		}
	  
		/**
		 * Method that returns the content of a file.
		 * @param file the file to read.
		 * @return the content of the file.
		 */
		 public static String readFile(File file) {
			 FileInputStream is;
	  
		     // 100000 is only the starting capacity. The buffer grows for larger files.
		     StringBuffer buffer = new StringBuffer(100000);
	  
		     try {
		         is = new FileInputStream(file);
		         // The file is decoded as UTF-8, whatever the platform default is.
		         InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		         int dataChar;
		         while ((dataChar = isr.read()) >= 0) {
		             buffer.append((char) dataChar);
		         }
		         is.close();
		     } catch (Exception e) {
		         e.printStackTrace();
		         // Any read failure yields null rather than partial content.
		         return null;
		     }
	  
		     return buffer.toString();
		 }
	  
		 /**
		  * Prints the parsed CSV data to standard output.
		  * @param csvData String of CSV data to parse and report on.
		  */
		 public static void report(String csvData) {
		     Vector lines = BatchProcessor.parseCSVData(csvData);
		     BatchProcessor.report(lines);
		 }
	  
		 /**
		  * Prints the rows to standard output.
		  * @param lines data to report on.
		  */
		 public static void report(Vector lines) {
			 for (int i = 0 ; i < lines.size() ; i++) {
				 Vector columns = (Vector) lines.elementAt(i);
			     for (int j = 0 ; j < columns.size() ; j++) {
			    	 if (j != 0 ) {
			    		 System.out.print(", ");
				     }
			         String cellStr = (String) columns.elementAt(j);
			         // Each cell is printed in quotes with ", " between cells, and a divider line
			         // follows each row.
			         System.out.print("\"" + cellStr + "\"");
			     }
			     System.out.println("\r\n----------------------------------------------------\r\n");
			 }
		 }
	  
	    /**
	     * Main method to run on command line for test and backup. 
	     * @param args name of the file to read from the C drive.
	     */
		public static void main(String[] args) {
			// The file name is resolved against the root of drive C. Besides printing, this also
			// inserts every email row into the messagetext table.
			String csvData = readFile (new File("C:\\" + args[0]));
	        report(csvData);
	        processEmails(csvData);
	    }
}
