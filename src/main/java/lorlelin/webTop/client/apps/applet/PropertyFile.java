package lorlelin.webTop.client.apps.applet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * A class for reading in and writing out property files in a format similar to
 * the java Properties class.
 * This class allows one to get and set values of property settings.
 * The file format consists of key/name pairs on each line, namely "Property = Value".
 * A particular feature of this class is that the order of the keys is preserved, and maintained 
 * again when written out to a stream. Also, any comments of the file are preserved, reinserted 
 * back into the correct position when written out to a stream.
 * Required format of each line is either: comment line, or "Key = Value".
 * Not supported: key with more than one value.
 */
public class PropertyFile
{
	/** Stores the key names; comment lines are stored under COMMENT_STR. */
	Vector keyNames = null;  // store comments with a key of "<comment>"
	
	/** Stores the values associated with each key. */
	Vector keyValues = null;

	/** For internal use to mark a comment line. */
	private static final String COMMENT_STR = "<comment>";


	/**
	 * Initialize this object with contents of a stream.
	 */
	public PropertyFile( InputStream in ) throws Exception
	{		
		// Both vectors start with room for 10 entries and grow by 10. Entry i of keyNames belongs
		// to entry i of keyValues, so both must always be added to together.
		keyNames = new Vector(10,10);
		keyValues = new Vector(10,10);
		
		// read catches its own exceptions and reports failure only as false. A null or failing
		// stream leaves whatever lines were read so far, and the constructor does not throw
		// because of it.
		read( in );
	}


	/**
	 * Gets the index of the key with the specified name.
	 * Returns -1 if not found.
	 */
	private int getKeyIndex( String key )
	{
		int size = keyNames.size();
		for ( int i = 0; i < size; i++ )
		{
			String keyName = (String)keyNames.elementAt( i );
			if ( keyName != null )
			{
				// Lookup ignores case, and the first matching line wins.
				if ( keyName.equalsIgnoreCase( key ) )
					return i;
			}
		}
		return -1;  // key not found
	}


	public String getStringValue( String key, String defaultValue )
	{
		int index = getKeyIndex( key );
		if ( index == -1 )
			return defaultValue;
		
		return (String)keyValues.elementAt( index );
	}
	
	
	public int getIntValue( String key, int defaultValue )
	{
		try
		{
			String s = getStringValue( key, null );
			return Integer.parseInt( s );
		}
		catch ( Exception e )  // if key not found or cannot be converted to an integer
		{}

		return defaultValue;
	}

	/**
	 * Converts the integer value associated with key
	 * 1 corresponds to true, 0 corresponds to false
	 */
	public boolean getBooleanValue( String key, boolean defaultValue )
	{
		// Only the value 1 gives true. For example "2" gives false, while a missing or non-numeric
		// value falls back to defaultValue.
		return getIntValue( key, (defaultValue==true ? 1:0 ) )==1 ? true : false;
	}


	public long getLongValue( String key, long defaultValue )
	{
		try
		{
			String s = getStringValue( key, null );
			return Long.parseLong( s );
		}
		catch ( Exception e )  // if key not found or cannot be converted to a long
		{}

		return defaultValue;
	}


	public void setStringValue( String key, String value )
	{
		int keyIndex = getKeyIndex( key );
		
		// New keys are added at the end, after every existing line and comment.
		if ( keyIndex == -1 )  // key name doesn't exist so add it
		{
			addPropertyLine( key, value );
		}
		else
		{
			keyValues.setElementAt( value, keyIndex );
		}
	}

	
	public void setIntValue( String key, int value )
	{
		setStringValue( key, "" + value );
	}


	public void setBooleanValue( String key, boolean value )
	{
		setIntValue( key, value ? 1 : 0 );
	}


	public void setLongValue( String key, long value )
	{
		setStringValue( key, "" + value );
	}


	/**
	 * Read from this stream.
	 */
	private boolean read( InputStream in )
	{
		try
		{
			if ( in == null )
				return false;
			
			InputStreamReader inr = new InputStreamReader( in );
			LineNumberReader lnr = new LineNumberReader( inr );
			
			while ( true )  // read lines
			{
				String lineStr = lnr.readLine();  // grab the next line
				if ( lineStr == null )  // reached eof?
					break;
				addLine( lineStr );  // interpret this line and store it in our data structure
			}
		} catch ( Exception e )
		{
			return false;
		}
		return true;
	}

	
	/**
	 * Process a single line read in from the file.
	 */
	private void addLine( String lineStr )
	{
		if ( lineStr == null )
			return;
			
		// Blank lines are stored as comments so they are written back in the same place.
		if ( lineStr.trim().length() == 0 )  // empty string or whitespace-only
		{
			addCommentLine( lineStr );
			return;
		}

		if ( lineStr.trim().charAt( 0 ) == '#' )  // begins with # ?
		{
			addCommentLine( lineStr );
			return;
		}

		// this is a property line
		int index = lineStr.indexOf( '=' );
		if ( index == -1 )  // doesn't contain = 
		{
			addCommentLine( lineStr );
			return;
		}

		addPropertyLine( lineStr.substring( 0, index ), lineStr.substring( index+1, lineStr.length() ) );
	}
	
	
	private void addCommentLine( String commentStr )
	{
		// Comment text is kept untrimmed and written back exactly as read.
		keyNames.add( COMMENT_STR );
		keyValues.add( commentStr );
	}
	

	private void addPropertyLine( String keyStr, String valueStr )
	{
		keyStr = keyStr.trim();  // don't want whitespace, might mess up key name lookup
		valueStr = valueStr.trim();
		
		keyNames.addElement( keyStr );  
		keyValues.addElement( valueStr );
	}

		
	/**
	 * Writes to the given stream.
	 */
	public void write( OutputStream os )
	{
		PrintWriter pw = new PrintWriter( os );
		
		int size = keyNames.size();
		for ( int i = 0; i < size; i++ )
		{
			String keyName = (String)keyNames.elementAt( i );
			String keyValue = (String)keyValues.elementAt( i );
			if ( !keyName.equals( COMMENT_STR ) )
			{
				// Each property is written as "key = value" whatever its original spacing. For
				// example "a=1" is written back as "a = 1".
				pw.write( keyName + " = " );
			}
			// Every line ends with CRLF.
			pw.write( keyValue + "\r\n" );  // write string bytes to output stream
		}

		// Closing the PrintWriter also closes the given stream.
		pw.close();
	}

}  // end class
