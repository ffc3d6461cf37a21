package lorlelin.service.textLanguage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Implements a simple keyword parser for text held in memory or read from a file.
 */
public class FileParser {
    /**
     * Index of the next unread character in buffer. Only the read methods move it; initialize does
     * not reset it to zero.
     */
    int currentIndex = 0;
    StringBuffer buffer = null; // Text being parsed
    
    public FileParser( String parseStr) {
        initialize( parseStr);
    }

    public FileParser( File file) {
        initialize( file);
    }

    /**
     * Leaves buffer null, so isEnd and every read throw NullPointerException until initialize is
     * called.
     */
    public FileParser() {
    }
    
    protected void initialize( File file){
        final int maxSize = 100000;
        byte []data = new byte[maxSize];
        try {
            FileInputStream fis = new FileInputStream( file);
            // Warning: a single read may not return all of the data.
         int size = fis.read( data);
            // Bytes are decoded with the platform default charset. Longer files are cut at 100000
            // bytes.
            String result = new String( data, 0, Math.max( size, 0));
            initialize( result);
        }
        catch( IOException e) {
            System.out.println( "Exception" + e);
            // On a read error the text becomes empty (the buffer holds just the trailing space),
            // so later reads find the end at once.
            initialize("");
        }
    }

    /**
     * Pull a string out of a string buffer The input strings are a generic
     * Java string buffer (which is a character array).
     * 
     * @param x0
     *            First character
     * @param x1
     *            Last character plus one
     * @return String data from X0 to X1 in the given buffer
     */
    public static String getSubString( StringBuffer buffer, int x0, int x1) {
        String result = "";
        // x0 equal to x1 gives "". x1 past the buffer length throws
        // StringIndexOutOfBoundsException.
        for( int i = x0; i < x1; i++) {
            result += buffer.charAt( i);
        }
        return result;
    }

    /**
     * Set the text to parse. A trailing space is appended.
     * 
     * @param parseStr
     *            text to parse
     */
    protected void initialize( String parseStr) {
        // The trailing space means the last keyword always ends on a spacer. Example: "ab" becomes
        // "ab " with length 3.
        buffer = new StringBuffer( parseStr + " ");
    }

    /**
     * Read spacer characters only.
     * 
     * @return Number of spacers read. Zero or greater.
     */
    public int readSpacers() {
        int count = 0; // Initialize return value
        // Leaves currentIndex on the first non-spacer, or at the end.
        if( isEnd()) {
            return 0;
        }
        do {
            char currentChar = buffer.charAt( currentIndex); // Get first character of stream
            if( isSpacer( currentChar) == true) {
                count++;
                currentIndex++; // Increment pointer
            }
            else {
                // Currently at the first character of a keyword or string or closing delimiter
                return count;
            }
        } while( isEnd() == false);

        return count;
    }

    /**
     * Read keywords only. Remove all spacers characters before keyword
     * DOES NOT comsume the non-spacer that ended the keyword.
     * Keyword include numbers 
     * @return Returns next keyword.
     */
    public String readKeyword() {
        readSpacers(); // Read past spacers
        // Null means only spacers were left. A stop character right here gives an empty string
        // instead.
        if( isEnd()) {
            return null;
        }            
        final int startIndex = currentIndex;
        do {
            char currentChar = buffer.charAt( currentIndex); // Get first character of stream
            // Stop characters stay unread, so the caller sees them next. Example: in "abc, d" the
            // keyword is "abc" and currentIndex rests on the comma; '(' is not a stop, so "f(x)"
            // gives "f(x".
            if( isSpacer( currentChar) == true || currentChar == ',' || currentChar == ')' || currentChar == ';'){
                break;
            }else {
                currentIndex++; // Increment pointer
            }
        } while( isEnd() == false);
        
        // Create the return value
        return getSubString( buffer, startIndex, currentIndex);
    }

    /**
     * Only these four characters count as spacers. Form feed or non-breaking space become part of
     * keywords.
     */
    static public boolean isSpacer( char c) {
        if( c == ' ' || c == '\r' || c == '\n' || c == '\t') {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isEnd() {
        return currentIndex >= buffer.length();
    }

    /**
     * Read Until Character Found
     */
    public char readUntilCharFound( char stopChar) {
        return readUntilAnyCharFound( "" + stopChar);
    }

    /**
     * Read Until Any Character in given string is found
     */
    public char readUntilAnyCharFound( String stopChars) {
        // The do loop reads charAt before its end test, so at the end of the buffer it would throw
        // StringIndexOutOfBoundsException.
        if( isEnd()) {
            return '\0'; // Note if you remove this line the do loop BLOWS UP!!!!!!!!
        }
        char currentChar = '\0'; // Initialize to NULL character
        do {
            currentChar = buffer.charAt( currentIndex); // Get first character of stream
            final boolean isStopChar = stopChars.indexOf( currentChar) != -1;
            // The stop character is not consumed; currentIndex stays on it. When none is found,
            // the last character examined is returned and currentIndex equals the buffer length.
            if( isStopChar == false) {
                currentIndex++; // Increment pointer
            }
            else {
                return currentChar;
            }
        } while( isEnd() == false);
        // If I have made it this far then I have reached the end of the stream
        return currentChar;
    }

    /**
     * 
     * @param stopChar
     * @return returns the next index +1 after the given character
     */
    public int getIndexOf( char stopChar) {
        int indexLoop = currentIndex; // Begin search at the current
        while( indexLoop < buffer.length()) {
            if( buffer.charAt( indexLoop++) == stopChar) {
                return indexLoop;
            }
        }
        return -1;
    }

    public String readConstantString() {
        return getEnclosedString( '\'', '\'');
    }

    /**
     * Get a string enclosed between the start and end char strings
     * 
     * @param startChar
     * @param endChar
     * @return String Enclosed in quotes
     */
    public String getEnclosedString( char startChar, char endChar) {
        // Read up to the first character of the string.
        readUntilCharFound( startChar);
        // Example: on "x 'ab' y " from index 0, the opening quote is at 2, getIndexOf gives 6, the
        // text is taken from 3 to 5 ("ab"), and currentIndex ends at 7. The first later endChar
        // closes the string; there is no escape.
        currentIndex++; // Get past quookie
        // finds the location of the final quotin
        final int endIndex = getIndexOf( endChar);
        // pulls from the current to 1 before the final quookie
        final String resultStr = getSubString( buffer, currentIndex, endIndex - 1);
        // moves this internal pos past the final quookie
        currentIndex = endIndex < 0 ? buffer.length() : endIndex + 1;
        return resultStr;
    }

    /**
     * ERROR checking has not been added to this method
     * 
     * @return first keyword as a long
     */
    public long readConstantLong() {
        // At the end of the text readKeyword returns null and this throws NumberFormatException.
        // "12]" also fails, since only spacers, ',', ')' and ';' end a keyword.
        String result = readKeyword();
        return Long.parseLong( result);
    }

    /**
     * ERROR checking has not been added to this method
     * 
     * @return first keyword as an int
     */
    public int readConstantInt() {
        String result = readKeyword();
        return Integer.parseInt( result);
    }

    public double readConstantDouble() {
        String result = readKeyword();
        // Null at the end of the text makes this throw NullPointerException.
        return new Double( result).doubleValue();
    }

    public float readConstantFloat() {
        String result = readKeyword();
        return new Float( result).floatValue();
    }

    /**
     * Simple test program
     * 
     * @param args
     */
    public static void main( String args[]) {
        String parseStr = "Hello world   this \r is \r\na test";
        FileParser fp = new FileParser( parseStr);
        while( fp.isEnd() == false) {
            String key = fp.readKeyword();
            System.out.println( "Keyword: '" + key + "'");
        }
        System.out.println( "Done");

    }
}
