/*
 * Maps numeric error and message codes to localized text. Callers pass a language name, a
 * SessionInfo or a language index, and every path reaches the index overload. That overload picks
 * a Locale from locales, loads the bundle family named by baseString and looks up the code as a
 * decimal string key. Each code declared here needs a matching row in the bundles, such as
 * ErrorMessage_en_US.
 */
package lorlelin.summit.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class ErrorMessage
{
	public final static int ERROR_CODE_NO_ERROR = 100;
	public final static int ERROR_CODE_DB = 101;
	public final static int ERROR_CODE_EMPTY_FIELD = 102;
	public final static int ERROR_CODE_INCORRECT_LOGIN = 103;
	public final static int ERROR_CODE_EXPIRED_SESSION = 104;
	public final static int ERROR_CODE_INVALID_SESSION = 105;
	public final static int ERROR_CODE_PASSWORD_SENT = 106;
	public final static int ERROR_CODE_USERNAME_NOT_FOUND = 107;
	public final static int ERROR_CODE_DENY_AGREEMENT = 108;
	public final static int ERROR_CODE_CREATE_ACCOUNT = 109;
	public final static int ERROR_CODE_PASSWORD_EMAILED = 110;
	public final static int ERROR_CODE_HACK_ATTEMPT = 111;
	
	public final static int ERROR_CODE_EMPTY_USERNAME_A = 201;
	public final static int ERROR_CODE_PASSWORD_EMPTY = 202;
	public final static int ERROR_CODE_PASSWORD_WRONG_OLD = 303;
	public final static int ERROR_CODE_PASSWORD_EMPTY_CONFIRM = 203;
	public final static int ERROR_CODE_PASSWORD_WRONG_CONFIRM = 206;
	public final static int ERROR_CODE_PASSWORD_SHORT = 204;
	public final static int ERROR_CODE_PASSWORD_LONG = 205;
	public final static int ERROR_CODE_PASSWORD_NUMBERS = 307;
	public final static int ERROR_CODE_PASSWORD_TOO_SIMPLE = 308;
	public final static int ERROR_CODE_USERNAME_TAKEN_A = 207;
	public final static int ERROR_CODE_SPACES_IN_USERNAME_A = 208;
	public final static int ERROR_CODE_SHORT_USERNAME_A = 209;
	public final static int ERROR_CODE_LONG_USERNAME_A = 210;
	public final static int ERROR_CODE_UPDATE_DATA_A = 211;
	public final static int ERROR_CODE_EMPTY_FIRSTNAME_A = 212;
	public final static int ERROR_CODE_EMPTY_LASTNAME_A = 213;
	public final static int ERROR_CODE_EMPTY_EMAIL_A = 214;
	
	public final static int ERROR_CODE_DB_C = 301;
	public final static int ERROR_CODE_EMPTY_FIELD_C = 302;
	
	public final static int MESSAGE_CODE_NO_USERS_CONNECTED = 400;
	
	public final static int ERROR_CODE_EMPTY_FIELD_P = 501;
	public final static int ERROR_CODE_INCORRECT_LOGIN_P = 502;
	public final static int ERROR_CODE_AUTH_ERROR_P = 503;
	
	public final static int ERROR_CODE_EMPTY_FIELD_N = 601;
	public final static int ERROR_CODE_INCORRECT_LOGIN_N = 602;
	public final static int ERROR_CODE_AUTH_ERROR_N = 603;
	public final static int ERROR_CODE_INCORRECT_AUTH = 604;
	
	public final static int ERROR_CODE_CANT_SCHEDULE = 700;

	/**
	 * ResourceBundle appends the locale suffix to this base name, so en_US resolves to the class
	 * ErrorMessage_en_US in this package.
	 */
	static final String baseString = "lorlelin.summit.util.ErrorMessage";
	
	/**
	 * Indexed by the SessionInfo language index: 0 is en_US and 1 is ja_JP. There is no entry for
	 * index 2, which is why the PDA index is remapped before the array is read.
	 */
	static Locale[] locales = 
	{
		new Locale( "en", "US"),
		new Locale( "ja", "JP"),
	};
		
	public static String getMessage( String lang, int errorCode)
	{
		// Unrecognised language names come back as index 0, so they get English.
		int languageIndex = SessionInfo.getIndexFromLanguage( lang);
		return getMessage( languageIndex, errorCode);
	}

	public static String getMessage( SessionInfo sessionInfo, int errorCode)
	{
		int languageIndex = sessionInfo.getLanguageIndex();
		return getMessage( languageIndex, errorCode);
	}

	public static String getMessage( int languageIndex, int errorCode)
	{
		// the PDA layout uses the English messages
		if ( languageIndex == SessionInfo.PDA_240x320_EN_US_LANGUAGE_INDEX)
			languageIndex = SessionInfo.EN_US_LANGUAGE_INDEX;
		
		// An index other than 0, 1 or 2 throws ArrayIndexOutOfBoundsException here.
		Locale locale = locales[languageIndex];
		// If no bundle exists for the exact locale, getBundle falls back through the default
		// locale and then the base name. If it finds none at all, it throws
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle( baseString, locale);
		// The key is the decimal text of the code; for example, 102 becomes "102". A code with no
		// row in the bundle or its parents makes getObject throw MissingResourceException instead
		// of returning a value.
		String result = (String)bundle.getObject(String.valueOf( errorCode));
		if ( result == null)
			result = "";
		return result;
	}
	
	public static void main( String[] args)
	{
		// Prints the empty-field message (code 102) for index 0 and then index 1.
		System.out.println( "Message: " + getMessage( SessionInfo.EN_US_LANGUAGE_INDEX, 102));		

		System.out.println( "Message: " + getMessage( SessionInfo.JA_JP_LANGUAGE_INDEX, 102));		
		
	}
	
}
