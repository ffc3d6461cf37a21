package lorlelin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/** Commonly used string functions. */
public class StringFunctions {

	/** Convert a string so that it can be placed into HTML.
	 * This is specifically to prevent text in the string from being misinterpreted,
	 * e.g. "<" being read as the start of an HTML tag rather than as text.
	   returns: the converted string. */
	public static String htmlEncode(String text) {
		// "&" must come first so the '&' inside entities added for later tokens is not escaped
		// again; placed later, "<" would end up as "&amp;lt;".
		String tokens[] = {"&", "<", ">", "\\", "%", "'"};
		String replacement[] = {"&amp;", "&lt;", "&gt;", "&#92;", "&#37;", "&#39;"};
		
		StringBuffer sb = new StringBuffer(text);	
		for (int i = 0; i < tokens.length; i++) {
			int idx = 0;
			while ((idx = sb.indexOf(tokens[i], idx)) != -1) {
				sb.replace(idx, idx + tokens[i].length(), replacement[i]);
				// Searching resumes after the inserted text, so a token inside its own replacement
				// (the '&' of "&amp;") is not matched again.
				idx += replacement[i].length();
			}
		}
		text = sb.toString();	
		return text;
	}
	
	/** Write a value as one CSV field: null gives "", and a value holding a comma, quote or line
	 * break is quoted, its quotes doubled. */
	public static String toCsvField(Object value) {
		if (value == null) return "";
		String s = String.valueOf(value);
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
	
	/** Returns the index of the given string in a certain string (in which case or capitalization does not matter.
	 * Both strings are converted to uppercase, and searching begins from fromIndex. */
static public int indexOfIgnoreCase(String s1, String s2, int fromIndex) {
	s1 = s1 .toUpperCase();
	s2 = s2.toUpperCase();
	// The index is a position in the uppercased copy of s1, and uppercasing can change a string's
	// length for some characters.
	return s1.indexOf(s2, fromIndex);
}

/** Enclose a string in quotation marks */
public static String encloseInQuotes(String x) {
	return "\"" + x + "\"";
}

/** Enclose a string in single quotation marks */
public static String encloseInSingleQuotes(String x) {
		return "'" + x + "'";
}

/** Return true if the string contains a character above 0x80; false for null. */
public static boolean containsNonAsci(String x) {
	if (x == null) return false;
	int len = x.length();
	for (int i = 0; i < len; i++) {
		char c = x.charAt(i);
		if (c > 128) return true;
	}
	return false;
}


/*-------------------------------------------------------------------------*/
/** Replace the separators in the file string with the correct separator.
 @param s: the file string.
 @param ch: desired separator, '/' or '\\'. The other one of the two is replaced by it.*/
static public String replaceFileSeparators(String s, char ch) {
	// Any ch other than '\\' makes '\\' the character replaced, so ch '/' turns "a\b" into "a/b".
	char origChar = ch == '\\' ? '/' : '\\';
	return replaceAll(s, origChar, ch);
}
 /*-------------------------------------------------------------------------*/
 /** Replace the separators in the file string with the system separators.
 @param s: the file string.*/
static public String replaceFileSeparators(String s) {
	return replaceFileSeparators(s, File.separatorChar);
}


/*-------------------------------------------------------------------------*/
/** Utility function to remove the trailing slash or backslash of a string (as in statements like new File(s1) */
static public String removeTrailingSeparator(String s1) {
	// s1 must be non-empty and not a lone separator, or charAt is given -1 and throws. At most one
	// slash and then one backslash are removed, so "a\/" gives "a" but "a/\" gives "a/".
	if (s1.charAt(s1.length() - 1) == '/') { s1 = s1.substring(0, s1.length() - 1); }
	if (s1.charAt(s1.length() - 1) == '\\') { s1 = s1.substring(0, s1.length() - 1); }
	return s1;
}

/*------------------------------------------------------------------------*/
/** Determine the actual separator character of path s1
 @param s1: file path
 @return the first separator found, '\\' for drive paths, or 0 if there is none. */ 
static public char findSeparatorChar(String s1) {
	if (s1.length() >= 2) {
		// A colon in the second position, as in "C:", counts as a drive path and yields '\\' even
		// if the path holds '/'.
		if (s1.charAt(1) == ':') return '\\';	 
	}
	int i1 = s1.indexOf('/');
	int i2 = s1.indexOf('\\');
	// Returns the char with value 0, not '0', when the path has no separator.
	if ((i2 == -1) && (i1 == -1)) return 0;
	int iFound;
	if (i1 == -1) {
		iFound = i2;
	} else if (i2 == -1) {
		iFound = i1;
	} else {
		// Both kinds are present, so the one that appears first wins.
		iFound = (i1 > i2) ? i2 : i1;
	}
	
	return s1.charAt(iFound);
}

/*-------------------------------------------------------------------------*/
/** Replaces all occurances of oldChar in input string s1 with newChar.
@param s1: String to operate on.
@param oldChar: character to be replaced.
@param newChar: replacement character.
@return: String with all occurances of oldChar replaced by newChar.
*/
static public String replaceAll(String s1, char oldChar, char newChar) {
	int len = s1.length();
	StringBuffer b = new StringBuffer(s1.length());
	for (int i = 0; i < len; i++) {
		char c = s1.charAt(i);
		if (c == oldChar) c = newChar;
		b.append(c);
	}
	return b.toString();
}

/*-------------------------------------------------------------------------*/
/** Compare two files (that is, compare their paths);
@param s1: first file.
@param s2: second file.
@return: true iff the two paths are equal, ignoring case, separator style and a trailing separator.
*/
static public boolean areFilesEqual(String s1, String s2) {
	// Both paths are brought to the platform separator and lose one trailing separator, so "a/b/"
	// and "A\b" compare equal.
	s1 = replaceFileSeparators(s1);
	s1 = removeTrailingSeparator(s1);
	s2 = replaceFileSeparators(s2);
	s2 = removeTrailingSeparator(s2);
	return s1.equalsIgnoreCase(s2);
	
}
/*-------------------------------------------------------------------------*/
/** Return true if the child string file path is within the parent string file path.
@param parent: the string file path assumed to be the parent.
@param child: the string file path assumed to be the child.
*/
static public boolean isFileContainedIn(String parent, String child) {
	parent = replaceFileSeparators(parent);
	parent = removeTrailingSeparator(parent);
	child = replaceFileSeparators(child);
	child = removeTrailingSeparator(child);
	int iParentLen = parent.length();
	int iChildLen = child.length();
	if (iChildLen < iParentLen) return false;
	// A case-insensitive prefix match of the normalized strings; a child equal to the parent
	// counts as contained.
	if (iChildLen > iParentLen && child.charAt(iParentLen) != File.separatorChar) return false;
	child = child.substring(0, iParentLen);
	return parent.equalsIgnoreCase(child);

}

/*-------------------------------------------------------------------------*/
/** Determine if the getBytes array of the string looks invalid,
 * i.e. a '?' is followed by a byte with the high bit set.
 */
public static boolean isInvalidGetBytes(String x) {
	// getBytes uses the platform default charset, which writes '?' for characters it cannot map.
	byte byteData[] = x.getBytes();
	int len = byteData.length;
	// Starts at 1 because each byte is checked against the one before it.
	for (int i = 1; i < len; i++) {
		// Java bytes are signed, so a negative value means the high bit is set.
		if (byteData[i] < 0) {
			if (byteData[i-1] == '?') return true;
		}
	}
	return false;
}
/*-------------------------------------------------------------------------*/
/** Determine if a string requires conversion to HTML notation.
@param in: the string to check.
@return: true if the string contains at least one non-ASCII character.*/
static public boolean requiresConversionToHtmlNotation(String in) {
	int len = in.length();
	for (int i = 0; i < len; i++) {
		char c = in.charAt(i);
		if (c >= 0x80) return true;
	}
	return false;
}
/*-------------------------------------------------------------------------*/
/*-------------------------------------------------------------------------*/
/** Convert a string to HTML notation.  
 * This is used for displaying unicode characters correctly.  HTML notation
 * for a character is &#number; where number is the decimal
 * Unicode character number.
 @param in: the string to convert.
 @return the converted string.
*/
static public String convertToHtmlNotation(String in) {
	if ( ! requiresConversionToHtmlNotation(in)) return in;
	if (in == null) return "NULL";
	int len = in.length();
	StringBuffer out = new StringBuffer(len + 100);
	for (int i = 0; i < len; i++) {
		char c = in.charAt(i);
		if (c >= 0x80) {
			// Each char is written on its own: 'é' (0xE9) becomes "&#233;".
			out.append("&#" + (int) c + ";");
			
		} else {
			out.append(c);
		}
	}
	return out.toString();
}

static public String convertToBackslashNotation(String in) {
	int len = in.length();
	String out = "";
	for (int i = 0; i < len; i++) {
		char c = in.charAt(i);
		if (c >= 0x80) {
			out+=("\\u" + Integer.toHexString(c | 0x10000).substring(1));
			
		} else {
			out+=c;
		}
	}
	return out;
}
public static String getStringGetBytesInfo(String varName, String value) {
	byte[] byteValues = value.getBytes();
	String result = varName + ": ";
	for (int i = 0; i < byteValues.length; i++) {
		int code = byteValues[i];
		// Bytes are signed; adding 256 turns -1 into 255, so the output shows "ff" instead of
		// "ffffffff".
		if (code < 0) code += 256;
		result += (i == 0 ? "" : ", ") + Integer.toHexString(code);
		
	}
	result += "\r\n";
	return result;
}
public static String getStringCharInfo(String varName, String value) {
	String result = varName + ": ";
	for (int i = 0; i < value.length(); i++) {
		// A char is unsigned, so no adjustment is needed here.
		int code = value.charAt(i);
		result += (i == 0 ? "" : ", ") + Integer.toHexString(code);
		
	}
	result += "\r\n";
	return result;
}

static public byte[] toByteArray(String in) {
	
	int len = in.length();
	byte out[] = new byte[len];
	for (int i = 0; i < len; i++) {
		out[i] = (byte) in.charAt(i);
	}
	return out;
}

/*-------------------------------------------------------------------------*/
/** Check if a string contains any numeric characters.
@param searchStr: the string to search.
@return: true iff the string contains a number. */
static public boolean containsNumbers(String searchStr) {
	return containsAnyCharacter(searchStr, "0123456789");
}
/*-------------------------------------------------------------------------*/
/** Check if a string contains any of the indicated characters.
@param searchStr: the string to search.
@param findChars: the string containing characters to find.
@return: true iff any of the characters indicated are found.*/
static public boolean containsAnyCharacter(String searchStr, String findChars) {
	int findCount = findChars.length();
	for (int i = 0; i < findCount; i++) {
		if (searchStr.indexOf(findChars.charAt(i)) != -1) return true;
	}
	return false;
}

/*-------------------------------------------------------------------------*/
/** Read the contents of a text file (at most 10000 bytes).
 @return the file contents, or null if the file could not be read.
*/
static public String getTextFileContents(String strFilePath) {
	String buffer = null;
	int maxLen = 10000;
	try {
		byte b[] = new byte[maxLen];
		FileInputStream f = new FileInputStream(strFilePath);
		if (f == null) return null;
		try {
			// One read call fills at most maxLen bytes and may return fewer than the file holds.
			int r = f.read(b);
			if (r < 0) r = 0;
			// The bytes are decoded with the platform default charset.
			buffer = new String(b, 0, r);
		} finally {
			f.close();
		}
	} catch (IOException e) {
		return null;
	}
	
	return buffer;

}


/**
This method splits up a string into an array of strings that have been separated by a character delimiter.
For example, splitting "abcdef" on 'c' gives "ab" and "def".
Empty strings are kept for adjacent separators, so "abccdef" gives "ab", "" and "def".
@param dataStr: The string containing the data that need to be separated out.
@param separatorChar: The character to use as the delimiter.
@return A one-dimensional array of strings that results form breaking up the input string by the separator character.
@see separate
*/
static public String [] separate(String dataStr, char separatorChar) {
	Vector subStrings = new Vector(5, 10);
	while (true) {
		int foundIndex = dataStr.indexOf(separatorChar);
		if (foundIndex == -1) {
			// The piece after the last separator is always added, so "ab," gives "ab" and "", and
			// "" gives one empty string; the result is never null.
			subStrings.addElement(dataStr);
			break;
		} else {
			subStrings.addElement(dataStr.substring(0, foundIndex));
			dataStr = dataStr.substring(foundIndex + 1, dataStr.length());
		}
	}
	return getStringArray(subStrings);

}


/** Split the string at every occurrence of either separator character. */
static public String [] separate(String dataStr, char separatorChar1, char separatorChar2) {
	Vector subStrings = new Vector(5, 10);
	while (true) {
		int foundIndex1 = dataStr.indexOf(separatorChar1);
		int foundIndex2 = -1;
		foundIndex2 = dataStr.indexOf(separatorChar2);
		int foundIndex = foundIndex1;
		if (foundIndex2 == -1) {
			foundIndex = foundIndex1;
		} else if (foundIndex1 == -1) {
			foundIndex = foundIndex2;
		} else {
			// Both separators occur, so the string is cut at whichever comes first.
			foundIndex = (foundIndex1 < foundIndex2) ? foundIndex1 : foundIndex2;
		}
		if (foundIndex == -1) {
			subStrings.addElement(dataStr);
			break;
		} else {
			subStrings.addElement(dataStr.substring(0, foundIndex));
			dataStr = dataStr.substring(foundIndex + 1, dataStr.length());
		}
	}
	return getStringArray(subStrings);

}


/*-------------------------------------------------------------------------*/

static public String [] separate(String dataStr, char []separatorChars) {
	// Empty pieces are kept here.
	return separate(dataStr, separatorChars, true);
}

/** Index of the first occurrence of any of the separator characters, or -1. */
static public int getIndex(String dataStr, char []separatorChars) {
	int foundIndex =  - 1;
	for (int iSeparator = 0; iSeparator < separatorChars.length; iSeparator++) {
		char separatorChar = separatorChars[iSeparator];
		int curIndex = dataStr.indexOf(separatorChar);
		if (curIndex != -1) {
			if ((foundIndex ==  - 1) || (curIndex < foundIndex)) {
				foundIndex = curIndex;			
			}			
		}
	}
	return foundIndex;
}
static public int getIndex(String dataStr, char[] separatorChars, int startingIndex) {
	int foundIndex = -1;
	for (int iSeparator = 0; iSeparator < separatorChars.length; iSeparator++) {
		char separatorChar = separatorChars[iSeparator];
		// Searching starts at startingIndex, and the lowest index over all separators is returned.
		int curIndex = dataStr.indexOf(separatorChar, startingIndex);
		if (curIndex != -1) {
			if ((foundIndex == -1) || (curIndex < foundIndex)) {
				foundIndex = curIndex;			
			}			
		}
	}
	return foundIndex;
}


/**
This method splits up a string into an array of strings that have been separated by any of the given delimiter characters.
If allowEmptyStrings is false, empty pieces before a separator are skipped; the final piece is always added.
@param dataStr: The string containing the data that need to be separated out.
@param separatorChars: The characters to use as delimiters.
@param allowEmptyStrings: whether empty pieces are kept.
@return A one-dimensional array of strings that results form breaking up the input string by the separator characters.
@see separate
*/
static public String [] separate(String dataStr, char []separatorChars, boolean allowEmptyStrings) {
	Vector subStrings = new Vector(5, 10);
	while (true) {
		int foundIndex = getIndex(dataStr, separatorChars);
		if (foundIndex == -1) {
			subStrings.addElement(dataStr);
			break;
		} else {
			// With allowEmptyStrings false, leading and adjacent separators add nothing, but the
			// final piece is still added: "a," gives "a" and "".
			if ((allowEmptyStrings || (foundIndex > 0))) {
				subStrings.addElement(dataStr.substring(0, foundIndex));
			}
			dataStr = dataStr.substring(foundIndex + 1, dataStr.length());
		}
	}
	return getStringArray(subStrings);

}


/*-------------------------------------------------------------------------*/

/*-------------------------------------------------------------------------*/
/** Get a line of the text; a negative row counts from the end. Returns null if out of range. */
static public String getRowString(String inStr, int iRow) {
	
	// "\r\n" must be collapsed before lone "\n" is replaced, or each CRLF would give an extra
	// empty row.
	inStr = replaceAll(inStr, "\r\n", "\r");
	inStr = replaceAll(inStr, "\n", "\r");
	String [] rowStrs = separate(inStr, '\r');
	// A negative row counts from the end: -1 is the last row.
	if (iRow < 0) iRow = rowStrs.length + iRow;
	if (iRow >= rowStrs.length) return null;
	return rowStrs[iRow];

}
/*-------------------------------------------------------------------------*/
/** Get a whitespace separated column of the text, or null if out of range. */
static public String getColumnString(String inStr, int iCol) {
		
	// Trimming first keeps leading whitespace from producing an empty first column.
	inStr = inStr.trim();
	inStr = replaceAll(inStr, "\t", " ");
	// replaceAll rescans from the start after each replacement, so the two-space step collapses
	// any run of spaces to one; the four-space step only cuts the number of passes.
	inStr = replaceAll(inStr, "    ", " ");
	inStr = replaceAll(inStr, "  ", " ");
	String [] colStrs = separate(inStr, ' ');
	if (iCol >= colStrs.length) return null;
	return colStrs[iCol];

}

/*-------------------------------------------------------------------------*/
/** Provides the substring of the string before the character indicated, or the default string if the indicated character is not found.
@param dataStr: The string containing a character delimited data substring.
@param separatorChar: The character that separates out the indicated data substring.
@param defaultStr: String to return if the separator character is not found in the input string.
@return the substring of dataStr before the separator character, or the default string if the character was not found.
getStringBefore("pdq", 'd', "rst") equals "p". getStringBefore("pdq", '1', "rst") equals "rst".*/
static public String getStringBefore(String dataStr, char separatorChar, String defaultStr) {
	int foundIndex = dataStr.indexOf(separatorChar);
	if (foundIndex ==  - 1) {
		return defaultStr;
	}
	return dataStr.substring(0, foundIndex);
}
/*-------------------------------------------------------------------------*/
/** Get the substring of the input string that lies after a character contained within it.
@param dataStr: The string containing a character delimited data substring.
@param separatorChar: The character that separates out the indicated data substring.
@param defaultStr: String to return if the separator character is not found in the input string.
@return the substring of dataStr after the separator character, or the default string if the character was not found.
getStringAfter("pdq", 'd', "rst") equals "q". getStringAfter("pdq", '1', "rst") equals "rst".*/
static public String getStringAfter(String dataStr, char separatorChar, String defaultStr) {
	int foundIndex = dataStr.indexOf(separatorChar);
	if (foundIndex ==  - 1) {
		return defaultStr;
	}
	dataStr = dataStr.substring(foundIndex + 1, dataStr.length());
	return dataStr;
}


static public String getStringBefore(String dataStr, String separatorStr, String defaultStr) {
	int foundIndex = dataStr.indexOf(separatorStr);
	if (foundIndex ==  - 1) {
		return defaultStr;
	}
	return dataStr.substring(0, foundIndex);
}
static public String getStringAfter(String dataStr, String separatorStr, String defaultStr) {
	int foundIndex = dataStr.indexOf(separatorStr);
	if (foundIndex ==  - 1) {
		return defaultStr;
	}
	// The whole separator is skipped: getStringAfter("a=>b", "=>", "") gives "b".
	dataStr = dataStr.substring(foundIndex + separatorStr.length(), dataStr.length());
	return dataStr;
}
/*-------------------------------------------------------------------------*/
/** Get a string array equivalent to a vector of strings.
@param strings: a vector whose elements are strings.
@return a string array that has the same elements as the vectors.  Return null if the vector is empty.
*/
static public String [] getStringArray(Vector strings) {
	int nStrings = strings.size();
	// Returns null for an empty vector; the separate methods always add a final piece, so they
	// never get null here.
	if (nStrings == 0) return null;
	String result[] = new String[nStrings];
	for (int iString = 0; iString < nStrings; iString++) {
		result[iString] = (String) strings.elementAt(iString);
	}
	return result;
}
/*-------------------------------------------------------------------------*/
/** Replace all occurances of a given substring in an input string.
@param in: input string to apply the replacement to.
@param oldStr: substring to be replaced.
@param newStr: replacement substring.
@return the result string that has all occurances of oldStr replaced by newStr.
Bug: if newStr contains oldStr, the function returns the input string.
*/
static public String replaceAll(String in, String oldStr, String newStr) {
	// The loop below searches from the start each time, so a newStr containing oldStr would be
	// found again without end. An empty oldStr is contained in every newStr, so the input comes
	// back unchanged.
	if (newStr.indexOf(oldStr) != -1) return in;
	int oldLength = oldStr.length();
	// Replacements can form new matches that are replaced too: replacing "ab" with "b" in "aab"
	// gives "b".
	while (in.indexOf(oldStr) != -1) {
		int index = in.indexOf(oldStr);
		in = in.substring(0, index) + newStr + in.substring(index + oldLength, in.length());
	}
	return in;
}
public static String getTagContents(String tagName, String fullStr, int startingIndex) {
	int iStart = getOpenTagEndIndex(tagName, fullStr, startingIndex);
	// Both tags are searched from startingIndex independently; null if either is missing.
	int iEnd = getCloseTagStartIndex(tagName, fullStr, startingIndex);
	if ((iStart == -1) || (iEnd == -1)) return null;
	return fullStr.substring(iStart, iEnd);
}
public static int getOpenTagStartIndex(String tagName, String fullStr, int startingIndex) {
	String tagStr = "<" + tagName + ">";
	return fullStr.indexOf(tagStr, startingIndex);
	
}
public static int getOpenTagEndIndex(String tagName, String fullStr, int startingIndex) {
	String tagStr = "<" + tagName + ">";
	int result = fullStr.indexOf(tagStr, startingIndex);
	if (result >= 0) result += tagStr.length();
	return result;
		
}
public static int getCloseTagStartIndex(String tagName, String fullStr, int startingIndex) {
	String tagStr = "</" + tagName + ">";
	return fullStr.indexOf(tagStr, startingIndex);
	
}
public static int getCloseTagEndIndex(String tagName, String fullStr, int startingIndex) {
	String tagStr = "</" + tagName + ">";
	int result = fullStr.indexOf(tagStr, startingIndex);
	if (result >= 0) result += tagStr.length();
	return result;
		
}

//--------------------------------------------
/** 
*	Check to see if the string is null or empty
*	@param str - string to check
*	@return whether or not the string is null or empty
*/
public static boolean isEmpty(String str) {
	boolean retVal = false;

	// A string of only whitespace also counts as empty.
	if ((str == null) || (str.trim().length() <= 0)) {
		retVal = true;
	}
	
	return retVal;
}


public static void main(String[] args) {
}

/** Return a new string with the first letter capitalized and 
the rest of the word in lower case.*/
public static String getFirstLetterCapitalized(String str) {
	if (str == null) {
		return null;
	}
	int length = str.length();
	if (length==0) return str;
	
	// The whole string is lowercased and only its first char raised, so "hELLO wORLD" gives "Hello
	// world".
	str = str.toLowerCase();
	char c = str.charAt(0);
	c = Character.toUpperCase(c);
	return ""+c+str.substring(1);
	
}


/**
 * Decode a string produced by urlEncode: '+' becomes a space and "~hh" is a
 * hex coded byte. The resulting byte stream is decoded as UTF-8.
 */


public static String urlDecode(String s) {
  StringBuffer sbuf = new StringBuffer();
  int l = s.length();
  int ch = -1;
  int b, sumb = 0;
  int more = -1;

  for (int i = 0; i < l; i++) {

    /* Get next byte b from URL segment s */  
    switch (ch = s.charAt(i))
    {
    case '+':
      b = ' ';
      break;
    case '~':
    		// "~" must be followed by two more chars, or charAt throws.
    		i++;
        ch = s.charAt(i);
        // Digits give 0 to 9 and 'a' to 'f' (either case) give 10 to 15; the mask keeps the result
        // in 4 bits.
        int hb = (Character.isDigit((char) ch) ? ch - '0'
    	        : 10+Character.toLowerCase((char) ch)-'a') & 0xF;
    	      i++;
    	      ch = s.charAt(i);
    	       int lb = (Character.isDigit((char) ch) ? ch - '0'
                      : 10+Character.toLowerCase((char) ch) - 'a') & 0xF;
		      b = (hb << 4) | lb;
		      break;
    default:
      b = ch;
    }

    /* Decode byte b as UTF-8, sumb collects incomplete chars */
    if ((b & 0xc0) == 0x80) { // 10xxxxxx (continuation byte)
      sumb = (sumb << 6) | (b & 0x3f); // Add 6 bits to sumb
      // A char is appended only when the last expected continuation byte arrives: "~c3~a9" gives
      // 0x03, then (0x03 << 6) | 0x29 = 0xE9, 'é'.
      if (--more == 0) sbuf.append((char) sumb); // Add char to sbuf
    } else if ((b & 0x80) == 0x00) { // 0xxxxxxx (yields 7 bits)
      sbuf.append((char) b); // Store in sbuf
    } else if ((b & 0xe0) == 0xc0) { // 110xxxxx (yields 5 bits)
      sumb = b & 0x1f;
      more = 1; // Expect 1 more byte
    } else if ((b & 0xf0) == 0xe0) { // 1110xxxx (yields 4 bits)
      sumb = b & 0x0f;
      more = 2; // Expect 2 more bytes
    } else if ((b & 0xf8) == 0xf0) { // 11110xxx (yields 3 bits)
      sumb = b & 0x07;
      more = 3; // Expect 3 more bytes
    } else if ((b & 0xfc) == 0xf8) { // 111110xx (yields 2 bits)
      sumb = b & 0x03;
      more = 4; // Expect 4 more bytes
    } else { // 1111110x (yields 1 bit)
      sumb = b & 0x01;
      more = 5; // Expect 5 more bytes
    }
    /* We don't test if the UTF-8 encoding is well-formed */
  }
  return sbuf.toString();
}
/**
 * Indexed by a byte value from 0 to 255.
 */
private static final String hex[] = {
"~00","~01","~02","~03","~04","~05","~06","~07",
"~08","~09","~0a","~0b","~0c","~0d","~0e","~0f",
"~10","~11","~12","~13","~14","~15","~16","~17",
"~18","~19","~1a","~1b","~1c","~1d","~1e","~1f",
"~20","~21","~22","~23","~24","~25","~26","~27",
"~28","~29","~2a","~2b","~2c","~2d","~2e","~2f",
"~30","~31","~32","~33","~34","~35","~36","~37",
"~38","~39","~3a","~3b","~3c","~3d","~3e","~3f",
"~40","~41","~42","~43","~44","~45","~46","~47",
"~48","~49","~4a","~4b","~4c","~4d","~4e","~4f",
"~50","~51","~52","~53","~54","~55","~56","~57",
"~58","~59","~5a","~5b","~5c","~5d","~5e","~5f",
"~60","~61","~62","~63","~64","~65","~66","~67",
"~68","~69","~6a","~6b","~6c","~6d","~6e","~6f",
"~70","~71","~72","~73","~74","~75","~76","~77",
"~78","~79","~7a","~7b","~7c","~7d","~7e","~7f",
"~80","~81","~82","~83","~84","~85","~86","~87",
"~88","~89","~8a","~8b","~8c","~8d","~8e","~8f",
"~90","~91","~92","~93","~94","~95","~96","~97",
"~98","~99","~9a","~9b","~9c","~9d","~9e","~9f",
"~a0","~a1","~a2","~a3","~a4","~a5","~a6","~a7",
"~a8","~a9","~aa","~ab","~ac","~ad","~ae","~af",
"~b0","~b1","~b2","~b3","~b4","~b5","~b6","~b7",
"~b8","~b9","~ba","~bb","~bc","~bd","~be","~bf",
"~c0","~c1","~c2","~c3","~c4","~c5","~c6","~c7",
"~c8","~c9","~ca","~cb","~cc","~cd","~ce","~cf",
"~d0","~d1","~d2","~d3","~d4","~d5","~d6","~d7",
"~d8","~d9","~da","~db","~dc","~dd","~de","~df",
"~e0","~e1","~e2","~e3","~e4","~e5","~e6","~e7",
"~e8","~e9","~ea","~eb","~ec","~ed","~ee","~ef",
"~f0","~f1","~f2","~f3","~f4","~f5","~f6","~f7",
"~f8","~f9","~fa","~fb","~fc","~fd","~fe","~ff"
};


/**
* Translate a Unicode string to a UTF-8 byte stream written as URL-safe text.
* Letters, digits and the unreserved characters - _ . ! * ' ( ) are kept,
* a space becomes '+', and every other byte is written as "~hh".
*/

public static String urlEncode(String s) {
  StringBuffer sbuf = new StringBuffer();
  int ch;
  int len = s.length();
  for (int i = 0; i < len; i++) {
    ch = s.charAt(i);
    if ('A' <= ch && ch <= 'Z') { 	// 'A'..'Z'
      sbuf.append((char)ch);
    } else if ('a' <= ch && ch <= 'z') {  // 'a'..'z'
      sbuf.append((char)ch);
    } else if ('0' <= ch && ch <= '9') {  // '0'..'9'
      sbuf.append((char)ch);
    } else if (ch == ' ') {		// space, 0x20
      sbuf.append('+');
    } else if (ch == '-' || ch == '_' 	// unreserved 
            || ch == '.' || ch == '!' 
            || ch == '*' 
            || ch == '\'' || ch == '(' 
            || ch == ')') {     
        sbuf.append((char)ch);
    } else if (ch <= 0x007f) {		// other ASCII
      sbuf.append(hex[ch]);
    } else if (ch <= 0x07FF) {		// non-ASCII <= 0x7FF
      // Two bytes: 'é' (0xE9) gives 0xC0 | 3 and 0x80 | 0x29, written "~c3~a9".
      sbuf.append(hex[0xc0 | (ch >> 6)]);
      sbuf.append(hex[0x80 | (ch & 0x3F)]);
    } else {					// 0x7FF < ch <= 0xFFFF
      sbuf.append(hex[0xe0 | (ch >> 12)]);
      sbuf.append(hex[0x80 | ((ch >> 6) & 0x3F)]);
      sbuf.append(hex[0x80 | (ch & 0x3F)]);
    }
  }
  return sbuf.toString();
}


}
