/*
 * Wraps the HttpSession of a request and keeps per-user state in it under fixed attribute names:
 * language index, character coding, category, login flag, username, person ID, timezone and
 * preferred name. Typed get and set helpers cast the stored attributes and return a default when
 * one is missing. Choosing a language sets both the index that ErrorMessage uses and the matching
 * character coding. getSessionType combines category and language into one number. isLoggedIn
 * treats an idle-expired session as logged out, and doFailedLoginForwarding sends such requests to
 * the session-expired page.
 */
package lorlelin.summit.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lorlelin.db.util.CommonDBMethods;
import lorlelin.servlet.util.RequestParams;

public class SessionInfo
{
	public static final String redirectFilename = "/main/SessionExpired.html";
	
	private HttpSession session;

	/**
	 * Spacing between language blocks in getSessionType. Categories must stay below 20, or types
	 * from different languages collide; for example, category 25 in English and category 5 in
	 * Japanese both give 25.
	 */
	public static final int gap = 20;

	public static final String EN_US_LANGUAGE = "en-us";
	public static final String JA_JP_LANGUAGE = "ja";
	public static final String PDA_240x320_EN_US_LANGUAGE = "pda240x320en-us";
	/**
	 * Indices 0 and 1 line up with ErrorMessage.locales; index 2 has no locale there and is
	 * remapped to 0 before any message lookup.
	 */
	public static final int EN_US_LANGUAGE_INDEX = 0;
	public static final int JA_JP_LANGUAGE_INDEX = 1;
	public static final int PDA_240x320_EN_US_LANGUAGE_INDEX = 2;	

	public SessionInfo( HttpServletRequest request)
	{
		// Passing true creates a session when none exists, so every SessionInfo has one to read
		// and write.
		session = request.getSession( true);
	}
	
	public void logout(){
        // Clears only the login flag; Username, language and other attributes stay in the session.
        setSessionBoolean( "IsLoggedIn", false);
    }
	
	public static String getLanguageFromIndex( int languageIndex)
	{
		// Any index outside 0 to 2 falls back to "en-us".
		String languageStr = EN_US_LANGUAGE;
		
		switch ( languageIndex)
		{
		case EN_US_LANGUAGE_INDEX:
			languageStr = EN_US_LANGUAGE;
			break;
		case JA_JP_LANGUAGE_INDEX:
			languageStr = JA_JP_LANGUAGE;
			break;
		case PDA_240x320_EN_US_LANGUAGE_INDEX:
			languageStr = PDA_240x320_EN_US_LANGUAGE;
			break;
		
		}
		return languageStr;
	}
	
	public static int getIndexFromLanguage( String languageName)
	{
		// Matching ignores case, and any unrecognised name yields index 0. A null name throws
		// NullPointerException.
		int languageIndex = 0;
		
		if (languageName.equalsIgnoreCase( EN_US_LANGUAGE))
			languageIndex = EN_US_LANGUAGE_INDEX;
		if (languageName.equalsIgnoreCase( JA_JP_LANGUAGE))
			languageIndex = JA_JP_LANGUAGE_INDEX;
		if (languageName.equalsIgnoreCase( PDA_240x320_EN_US_LANGUAGE))
			languageIndex = PDA_240x320_EN_US_LANGUAGE_INDEX;
		
		return languageIndex;
	}
	
	public String getLanguage(){
		int languageIndex = this.getLanguageIndex();
		return getLanguageFromIndex( languageIndex);
	}
	
	public void setLanguage( String languageName){
		int languageIndex = SessionInfo.getIndexFromLanguage( languageName);
		this.setLanguageIndex( languageIndex);
	}
	
	public void setLanguage( HttpServletRequest request)
	{
		// Defaults to null, so a missing parameter can be told apart from one that is present.
		String languageStr = RequestParams.getParameterString( "lang", null, request);
			
		// Windows CE devices with a 240x320 screen get the PDA layout
		String UA_OS = request.getHeader( "UA-OS");		
		String UA_pixels = request.getHeader( "UA-pixels");
						
		// UA-OS only has to contain "Windows CE", while UA-pixels must equal "240x320" ignoring
		// case.
		boolean isWindowsCE  = UA_OS != null && UA_OS.indexOf( "Windows CE") >=0;
		boolean is240x320 = UA_pixels != null && UA_pixels.equalsIgnoreCase( "240x320");
		// These headers override any lang parameter, so such a device always gets index 2.
		if ( isWindowsCE && is240x320) 
        {
			languageStr = PDA_240x320_EN_US_LANGUAGE;
        }
		// With neither a parameter nor the PDA headers, the session keeps whatever language it
		// already had.
		if ( languageStr == null)
			return;

		this.setLanguage( languageStr);
			
	}
	
	public void setLanguageIndex( int languageIndex){
	    this.setSessionInt( "lang", languageIndex);
		
	    // Index 1 gets Shift_JIS and the other two get UTF-8. An index outside 0 to 2 is stored
	    // but leaves the previous coding in place.
	    switch ( languageIndex) {
			case EN_US_LANGUAGE_INDEX:
				this.setCharacterCoding( "UTF-8");
				break;
			case JA_JP_LANGUAGE_INDEX: 
				this.setCharacterCoding( "Shift_JIS");
				break;
			case PDA_240x320_EN_US_LANGUAGE_INDEX: 
				this.setCharacterCoding( "UTF-8");
				break;
	    }
    }

	public int getLanguageIndex(){
	    return this.getSessionInt( "lang", EN_US_LANGUAGE_INDEX);
    }

	public void setCategory( int category)
	{
		this.setSessionInt( "cat", category);
	}
	
	public void setCategory( HttpServletRequest request)
	{
		int categoryIndex = RequestParams.getParameterInt( "type", -1, request);
		// -1 is both the default and the "not given" marker, so a missing or -1 type parameter
		// leaves the stored category unchanged.
		if ( categoryIndex == -1)
			return;
		
		this.setCategory( categoryIndex);
	}
	
	public int getCategory()
	{
		return this.getSessionInt( "cat", -1);
	}
	
	public void setCharacterCoding ( String characterCoding){
	    this.setSessionString( "charcoding", characterCoding);
    }

	public String getCharacterCoding(){
			//	Defaults to UTF-8 when no language has been set
	    return this.getSessionString( "charcoding", "UTF-8");    
    }

	public int getSessionType( int defaultValue)
	{
		int languageIndex = getLanguageIndex();
		int category = getCategory();
		// Without a stored category, the language is ignored and the caller's default comes back.
		// Example: category 3 with Japanese gives 3 + 20 × 1 = 23.
		if ( category < 0)
			return defaultValue;
		return category + gap * languageIndex;
	}

	public int getSessionType()
	{
		return getSessionType( -1);
	}

	public int getSessionInt( String name, int defaultValue)
	{
		int result = defaultValue;
		// An attribute stored under this name with a different type throws ClassCastException
		// here; the same holds for the String, Boolean and int[] getters.
		Integer ival = (Integer)session.getAttribute( name);
		if ( ival != null)
			result = ival.intValue();
		return result;
	}

	public void setSessionInt( String name, int value)
    {
	    Integer valueInteger = new Integer( value);
	    session.setAttribute( name, valueInteger);
    }

	public String getSessionString( String name, String defaultValue)
	{
		String result =  (String)session.getAttribute( name);
		if ( result == null)
			result = defaultValue;
		return result;
	}

	public void setSessionString( String name, String value)
	{
		session.setAttribute( name, value);
	}

	public boolean getSessionBoolean( String name, boolean defaultValue)
	{
		Boolean result =  (Boolean)session.getAttribute( name);		
		if ( result == null)
			return defaultValue;
		return result.booleanValue();
	}

	public void setSessionBoolean( String name, boolean value)
	{
		session.setAttribute( name, new Boolean( value));
	}

	public void setSessionIntArray( String name, int[] value)
	{
		session.setAttribute( name, value);	
	}

	public int[] getSessionIntArray( String name)
	{
		// Returns null when no array is stored under the name.
		return (int[])session.getAttribute( name);
	}

	/**
	 * Runs two lookups against UserPerson for the session's username and caches the timezone and
	 * preferred name in the session. getTimezone and getPreferredName read these later without
	 * touching the database.
	 */
	public void updateVariableSessionAttributes(){
		    String username = this.getUsername();
		    // quotes are doubled so the name stays a single SQL string literal
		    String escapedUsername = username.replace( "'", "''");
	    
		    // Set the timezone

	    String queryString = "select TimeZone from UserPerson where Username='" + escapedUsername + "'";
	    // "PST" is passed as the second argument, the same fallback that getTimezone uses when no
	    // Timezone is stored.
	    String timezone = CommonDBMethods.getString( queryString, "PST");

		    this.setSessionString( "Timezone", timezone);
		    
		    // Set the preferred name
		    
		    String preferredName = CommonDBMethods.getString( "select PreferredName from UserPerson where Username='" + escapedUsername + "'", "");
		    
	    // A null or empty preferred name falls back to the username, so PreferredName is never
	    // stored as null.
	    if ( preferredName == null || preferredName.length() == 0)
		    preferredName = username;
	    
		    this.setSessionString( "PreferredName", preferredName);
    }
	
	public boolean isLoggedIn()
	{
		// Expiry overwrites the stored flag, so later reads also see the user as logged out.
		if ( isExpired())
			setSessionBoolean( "IsLoggedIn", false);
		
		return getSessionBoolean( "IsLoggedIn", false);
	}

	public boolean doFailedLoginForwarding( HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		boolean isValidLogin = isLoggedIn();
		if ( isValidLogin)
			return false;
		
		// Returns true after redirecting, so callers must stop handling the request when they get
		// true.
		response.sendRedirect( redirectFilename);
		
		return true;
	}
	
	public static void redirect( HttpServletResponse response) throws IOException
	{
		response.sendRedirect( redirectFilename);		
	}
	
	public String getTimezone()
	{
		return getSessionString( "Timezone", "PST");
	}
	
	public int getPersonID()
	{
		return getSessionInt( "PersonID", 0);
	}
	
	public String getUsername()
	{
		// An empty string when no username is stored, for example before login.
		return getSessionString( "Username", "");
	}
	
	public String getPreferredName()
	{
		String preferredName = getSessionString( "PreferredName", ""); 
		return preferredName;
	}

	public boolean isExpired()
	{
		long lastActiveTime = session.getLastAccessedTime();
		// the inactive interval is in seconds, the access time in milliseconds
		long maxIdleTime = session.getMaxInactiveInterval() * 1000L;
		// A non-positive interval means no timeout, so such sessions never count as expired.
		// Example: an interval of 1800 seconds gives 1,800,000 ms, so the session expires once the
		// clock passes the last access time plus 1,800,000.
		return maxIdleTime > 0 && System.currentTimeMillis() > lastActiveTime + maxIdleTime;
	}
	
	public static void main( String[] args)
	{
		
	}
}
