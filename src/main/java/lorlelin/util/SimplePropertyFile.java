/*
 * Reads a name=value text file once, at construction, into a table keyed by upper-cased names, so
 * every lookup ignores case. Lines shorter than three characters, lines starting with '#', and
 * lines without '=' are skipped. Names and values lose their leading and trailing spaces. A file
 * that cannot be opened leaves the table empty, and a read error partway leaves it partly filled;
 * neither is reported.
 */
package lorlelin.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class SimplePropertyFile {

	private Hashtable hash = new Hashtable(30);
	
	public SimplePropertyFile(String fileName) {	
		parseFile(fileName);
	}
	
	private boolean parseFile(String fileName) {
		RandomAccessFile inFile = null;
		
		try {
			// RandomAccessFile.readLine turns each byte into one char, so multi-byte characters
			// are not decoded.
			inFile = new RandomAccessFile(fileName,"r");		
		}
		catch (IOException e) {
			return false;
		}
		
		try {
			// Read line from RandomAccessFile inFile
			String nextLine;
			
			do {
				nextLine = inFile.readLine();			
				
				if (nextLine == null) {
					break;						
				}
				
				// "a=b" is the shortest line that can hold a name, '=' and a value.
				if (nextLine.length() < 3) {
					continue;
				}
				
				
				boolean ignoreLine = false;
				
				// Check to see if line is a comment (starts with the '#' character)
				if (nextLine.charAt(0) == '#') {
					ignoreLine = true;					
				}				
				
				// Splits at the first '=', so "url=a=b" stores name "URL" with value "a=b".
				int offset = nextLine.indexOf('=');
				
				if (offset == -1) {
					ignoreLine = true;					
				}
				
				if (!ignoreLine) {
					String nameStr = nextLine.substring(0,offset);
					String valueStr = nextLine.substring(offset+1,nextLine.length());
					
					// Remove leading and trailing spaces if they exist
					nameStr = trimSpaces(nameStr);				
					valueStr = trimSpaces(valueStr);
					
					// A repeated name keeps the value from its last line.
					hash.put(nameStr.toUpperCase(),valueStr);
				}
			} while (nextLine != null);	
		}		
		catch (IOException e) {
		}   
     
		return true;
	}
	
	public String getStringProperty(String propertyName) {
		return (String) hash.get(propertyName.toUpperCase());
	}
	
	public int getIntProperty(String propertyName) {
		// Integer.MIN_VALUE is returned when the name is missing.
		return getIntProperty(propertyName,Integer.MIN_VALUE);
	}
	
	public int getIntProperty(String propertyName, int defaultValue) {
		String result = (String) hash.get(propertyName.toUpperCase());		
		if (result == null) {
			return defaultValue;
		}
		
		// A value that is not a number throws NumberFormatException to the caller.
		return Integer.parseInt(result);
	}
	
	/**
	 * Removes only space characters, not tabs: "  x  " gives "x", and "   " gives "".
	 */
	private String trimSpaces(String inStr) {
		if (inStr.length() == 0) {
			return inStr;
		}
		
		// Trim the leading spaces
		
		while (inStr.charAt(0) == ' ') {
			inStr = inStr.substring(1,inStr.length());
			if (inStr.length() == 0) {
				return inStr;
			}
		}
		
		while (inStr.charAt(inStr.length()-1) == ' ') {
			inStr = inStr.substring(0,inStr.length()-1);			
			if (inStr.length() == 0) {
				return inStr;
			}
		}
		
		return inStr;		
	}
}
